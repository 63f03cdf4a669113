/*
 * Shows a searchable, paged list of warehouses for a branch and, in selectable mode, returns the
 * tapped warehouse to the calling activity. onCreate reads the launch extras, makes sure the
 * shared session settings are loaded, binds the views and loads page 1. Each load runs GetWHes on
 * an IO thread, then rebuilds the list adapter, the footer and the row of page buttons on the main
 * thread. The fields query, BRANCH, last_page and SELECTABLE are shared by the search box, the
 * pull-to-refresh handler, the page buttons and the row tap handler. A broadcast receiver,
 * registered from onResume to onPause, switches the cloud logo to match server reachability.
 */
package com.solrinix.genstockadjustment.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genstockadjustment.R;
import com.solrinix.genstockadjustment.SplashActivity;
import com.solrinix.genstockadjustment.view.widget.RecyclerWHAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Every exit path ends the activity with RESULT_OK and Status "0". Only a tap on a valid row in
 * selectable mode adds the SYSWH and EXTRA_OPTION extras.
 */
public class SelectWHActivity extends MyAppActivity {
    //region COMPONENTS
    TextView txtFooter;
    private TextInputEditText edtWords;
    private View EmptyView;
    private TextView MessageEmpty;
    private RecyclerView listDoc;
    private RecyclerWHAdapter objAdapter;
    private ImageView imgLogo;
    private LOCAL_SESSION session;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout vwPager;
    //endregion
    private final int pagemax = 12;
    /**
     * Set to this in onCreate before any loader runs. The lambdas, dialogs, buttons and the
     * receiver use it as their Context.
     */
    private MyAppActivity curActivity = null;
    /**
     * When false, the header reads "View Warehouse" and tapping a row returns nothing.
     */
    private boolean SELECTABLE = true;
    private String query = "";
    private String EXTRA_OPTION = "";
    private String BRANCH = "";
    /**
     * Page of the most recent load, so pull-to-refresh reloads the page being viewed instead of
     * jumping back to page 1.
     */
    private int last_page = 1;

    //region START INITIALIZE
    void Out() {
        Intent result = new Intent();
        result.putExtra("Status", "0");
        setResult(RESULT_OK, result);
        curActivity.finish();
    }

    /**
     * Each extra is optional. A missing key keeps the field default: an empty search, an empty
     * branch, an empty option, and selectable mode.
     */
    void DB_INI() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("WORD")) query = b.getString("WORD");
            if (b.containsKey("BRANCH")) BRANCH = b.getString("BRANCH");
            if (b.containsKey("EXTRA_OPTION")) EXTRA_OPTION = b.getString("EXTRA_OPTION");
            if (b.containsKey("SELECTABLE")) SELECTABLE = b.getBoolean("SELECTABLE");
        }
        // An empty settings list means the shared session holds no settings, so it is initialised
        // again and the local parameters are loaded for the stored user. This reads session, which
        // onCreate creates just before calling here.
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(curActivity, GLOBAL_SESSION.CURRENT_APPID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }

    void loadFooter_Controls() {
        txtFooter = findViewById(R.id.txtFooter);
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        // For example, SELECTABLE true gives the header "Select Warehouse".
        String Title = SELECTABLE ? "Select" : "View";
        txtHeader.setText(Utils.fromHtml(Title + " " + "Warehouse"));
        ImageButton btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());
        imgLogo = findViewById(R.id.imgLogo);
        // This sets only the initial logo. networkStatusReceiver replaces it whenever a status
        // broadcast arrives.
        if (Utils.isNetworkConnected(curActivity)) imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        else imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    /**
     * Switches between the list and the empty form. The empty message is set on every call, so the
     * empty form always has its text.
     */
    private void ShowRecords(boolean show) {
        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));
        if (show) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    void loadMain_Controls() {
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        // The swipe spinner is stopped at once because RefreshMethod shows loading progress
        // through StatusView.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });
        edtWords.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down is handled, so one Enter press starts one search, not two. Returning
            // true consumes the key.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                // A new search always restarts at page 1 with the trimmed text.
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1); return true;
            }
            return false;
        });
        // Fills the box with the WORD extra, then loads the first page with that filter.
        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_whactivity);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.curActivity = this;
            session = new LOCAL_SESSION(this);
            // Order matters here. DB_INI must follow the session creation. The empty, header and
            // footer views must be found before loadMain_Controls, because it starts the first
            // load, and that load's result handler writes to txtFooter, EmptyView and
            // MessageEmpty.
            DB_INI();
            loadEmpty_Controls();
            loadHeader_Controls();
            loadFooter_Controls();
            loadMain_Controls();
        } catch (Exception ex) {
            ex.fillInStackTrace();
            // Any setup failure is shown as a toast and the activity stays open, possibly with
            // some views still unbound.
            Toast.makeText(this, "Window Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    //region START OVERRIDE
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Matches the action that networkStatusReceiver checks.
            IntentFilter intentFilter = new IntentFilter("network_status");
            // From Android 13, a receiver registered at runtime must declare whether it is
            // exported. Older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                        networkStatusReceiver,  // BroadcastReceiver implementation
                        intentFilter,
                        Context.RECEIVER_EXPORTED
                );
            } else registerReceiver(networkStatusReceiver, intentFilter);
            //Start network status service
            startService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregister the BroadcastReceiver
            unregisterReceiver(networkStatusReceiver);
            // Paired with onResume, so the receiver and NetworkCheckService run only while the
            // activity is in the foreground. The catch turns errors, such as unregistering a
            // receiver that is not registered, into a toast.
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "[onPause]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any intent whose action is not network_status; the comparison ignores case.
            if (intent == null || intent.getAction() == null || !intent.getAction().equalsIgnoreCase("network_status"))
                return;
            // A missing extra counts as unreachable, so the crossed cloud is shown.
            boolean isReachable = intent.getBooleanExtra("server_reachable", false);
            if (isReachable) {
                imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
            } else {
                imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
            }
        }
    };

    @Override
    public void onBackPressed() {
        Out();
    }
    //endregion

    //region BACKGROUND PROCESS
    private void RefreshMethod(int PageNumber) {
        // Stored before the request, so a swipe refresh during or after this load repeats this
        // page.
        last_page = PageNumber;
        StatusView(true, "Loading Records...");
        // The callable runs on an IO thread and always returns a list. If GetWHes throws, the
        // empty list is returned instead, and the screen falls through to the empty form.
        Observable.fromCallable(() -> {
            List<SYSWH> objList = new ArrayList<>();
            try {
                objList = GLOBAL_SESSION.connection.GetWHes(
                        BRANCH,
                        query,
                        PageNumber,
                        pagemax,
                        true
                );
            } catch (Exception ignore) {
                ignore.fillInStackTrace();
            }
            return objList;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Observer<List<SYSWH>>() {
                    // The disposable is not kept, so nothing here cancels the request when the
                    // activity closes.
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {}

                    @Override
                    public void onNext(@NonNull List<SYSWH> result) {
                        StatusView(false, "");
                        try {
                            //Page Footer
                            if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {
                                txtFooter.setText(Utils.fromHtml("<b>" + GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                                vwPager.removeAllViews();
                                // Every page button is 200 pixels wide, with 10 pixel side margins
                                // and 5 pixel top and bottom margins.
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
                                lp.setMargins(10, 5, 10, 5);
                                // A single page gets a footer but no buttons. For example,
                                // TOTAL_PAGES 5 with PageNumber 3 gives tmpEnd 5 and the row "<<",
                                // "2", "3", "4", ">>". Page 1 gives "1", "2", ">>". Page 5 gives
                                // "<<", "4", "5".
                                if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0 && GLOBAL_SESSION.connection.TOTAL_PAGES != 1 && PageNumber <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                    // Exclusive bound for the forward loop, so at most one
                                    // following page number is shown.
                                    int tmpEnd = PageNumber + 2;
                                    if (PageNumber > 1) {
                                        // The "<<" button stores page 1 in its tag. Every
                                        // clickable page button reads its target page from its
                                        // tag.
                                        Button btnFirst = new Button(curActivity);
                                        btnFirst.setLayoutParams(lp);
                                        btnFirst.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        btnFirst.setTag(1);
                                        btnFirst.setText("<<");
                                        btnFirst.setHint("First Page");
                                        btnFirst.setOnClickListener(view -> {
                                            int selNum = (int) view.getTag();
                                            RefreshMethod(selNum);
                                        });
                                        vwPager.addView(btnFirst);
                                        // The loop runs once and adds the previous page. The tmpi
                                        // > 0 check always passes here because PageNumber is above
                                        // 1.
                                        for (int tmpi = PageNumber - 1; tmpi < PageNumber; tmpi++) {
                                            if (tmpi > 0) {
                                                Button btnAdd = new Button(curActivity);
                                                btnAdd.setLayoutParams(lp);
                                                btnAdd.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btnAdd.setTag(tmpi);
                                                btnAdd.setText(String.valueOf(tmpi));
                                                btnAdd.setHint("Page " + tmpi);
                                                btnAdd.setOnClickListener(view -> {
                                                    int selNum = (int) view.getTag();
                                                    RefreshMethod(selNum);
                                                });
                                                vwPager.addView(btnAdd);
                                            }
                                        }
                                        // The current page is drawn with the normal background and
                                        // has no click listener, so it cannot be reloaded from the
                                        // pager.
                                        if (PageNumber == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btnAdd = new Button(curActivity);
                                            btnAdd.setLayoutParams(lp);
                                            btnAdd.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            btnAdd.setTag(PageNumber);
                                            btnAdd.setText(String.valueOf(PageNumber));
                                            btnAdd.setHint("Page " + PageNumber);
                                            vwPager.addView(btnAdd);
                                        } else {
                                            Button btnAdd = new Button(curActivity);
                                            btnAdd.setLayoutParams(lp);
                                            btnAdd.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            btnAdd.setTag(PageNumber);
                                            btnAdd.setText(String.valueOf(PageNumber));
                                            btnAdd.setHint("Page " + PageNumber);
                                            vwPager.addView(btnAdd);
                                        }
                                    } else {
                                        // On page 1, the row starts with the current page and has
                                        // no "<<" button.
                                        Button btnAdd = new Button(curActivity);
                                        btnAdd.setLayoutParams(lp);
                                        btnAdd.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                        btnAdd.setTag(PageNumber);
                                        btnAdd.setText(String.valueOf(PageNumber));
                                        btnAdd.setHint("Page " + PageNumber);
                                        vwPager.addView(btnAdd);
                                    }
                                    for (int tmpi = PageNumber + 1; tmpi < tmpEnd; tmpi++) {
                                        // Stops a forward button from pointing past the last page.
                                        if (tmpi <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btnAdd = new Button(curActivity);
                                            btnAdd.setLayoutParams(lp);
                                            btnAdd.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btnAdd.setTag(tmpi);
                                            btnAdd.setText(String.valueOf(tmpi));
                                            btnAdd.setHint("Page " + tmpi);
                                            btnAdd.setOnClickListener(view -> {
                                                int selNum = (int) view.getTag();
                                                RefreshMethod(selNum);
                                            });
                                            vwPager.addView(btnAdd);
                                        }
                                    }
                                    // The ">>" button is tagged with TOTAL_PAGES and is left out
                                    // when already on the last page.
                                    if (PageNumber < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        Button btnLast = new Button(curActivity);
                                        btnLast.setLayoutParams(lp);
                                        btnLast.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        btnLast.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                        btnLast.setText(">>");
                                        btnLast.setHint("Last Page");
                                        btnLast.setOnClickListener(view -> {
                                            int selNum = (int) view.getTag();
                                            RefreshMethod(selNum);
                                        });
                                        vwPager.addView(btnLast);
                                    }
                                }
                            } else {
                                // Without page counts, the footer shows how many records came
                                // back, for example "Records 7".
                                vwPager.removeAllViews();
                                txtFooter.setText(Utils.fromHtml("Records <b>" + result.size() + "</b>"));
                            }
                            // A new adapter is built per load. The listener closes over this
                            // load's result list, so tapped positions map to the rows now shown.
                            objAdapter = new RecyclerWHAdapter(result, SELECTABLE);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnActionListener(new RecyclerWHAdapter.ActionListener() {
                                @Override
                                public void onEdit(View v, int position) {}

                                @Override
                                public void onItemView(View v, int position) {
                                    // Read before the inner Intent of the same name is declared,
                                    // so result here is still the warehouse list.
                                    final SYSWH warehouse = result.get(position);
                                    try {
                                        // A null row or an empty WH code shows an error dialog
                                        // instead of being returned.
                                        if (warehouse == null || warehouse.WH.isEmpty()) {
                                            StatusView(false, "");
                                            Utils.MessageDialog(curActivity, "Error", "Invalid Record!!", 1).show();
                                        } else{
                                            // In view mode, a valid tap is ignored.
                                            if (SELECTABLE) {
                                                Intent result = new Intent();
                                                result.putExtra("Status", "0");
                                                result.putExtra("EXTRA_OPTION", EXTRA_OPTION);
                                                result.putExtra("SYSWH", warehouse);
                                                // EXTRA_OPTION is returned unchanged from the launch
                                                // extras, next to the chosen warehouse.
                                                setResult(RESULT_OK, result);
                                                curActivity.finish();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        StatusView(false, "");
                                        Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1).show();
                                    }
                                }
                            });
                            // An empty result shows the empty form.
                            ShowRecords(!result.isEmpty());
                            // Even when rows are shown, a non-empty ErrorMessage left on the
                            // connection is raised through FatalError.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty())
                                FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(), true);
                        } catch (Exception e) {
                            ShowRecords(false);
                            StatusView(false, "");
                            // Any failure while building the pager or the adapter hides the list
                            // and reports error code X-0013.
                            FatalError("X-0013", e.getMessage(), true);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // GetWHes exceptions are caught inside the callable, so this handles other
                        // errors raised by the stream.
                        FatalError(e.getMessage(), true);
                    }

                    @Override
                    public void onComplete() {}
                }
        );
    }
    //endregion
}
