/*
 * Shows a searchable, paged list of open stock adjustment document headers, and when selection is
 * allowed it hands the tapped document back to the calling activity as its result. onCreate reads
 * the launch extras, wires up the header, footer, empty view and list, and then loads page 1.
 * Every load goes through RefreshMethod, which fetches one page on an IO thread and rebuilds the
 * adapter, footer and page buttons on the main thread. The search words, the current page and the
 * selectable flag live in fields that the key listener, swipe refresh and page buttons all reuse.
 * A broadcast receiver, registered only between onResume and onPause, swaps the cloud icon as the
 * network check service reports whether the server is reachable.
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
import android.view.ViewGroup;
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
import com.solrinix.genesis_core.model.STKDocHead;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genstockadjustment.R;
import com.solrinix.genstockadjustment.SplashActivity;
import com.solrinix.genstockadjustment.view.widget.RecyclerStkDocHdrAdapter;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AvailableActivity extends MyAppActivity {

    /**
     * Page size passed as the rows-per-page argument of every search; the page count shown in the
     * footer is read back from the connection after each call, not worked out here.
     */
    private final int pagemax = 12;
    /* Activity Object */
    private MyAppActivity curActivity = null;
    private TextInputEditText edtWords;
    private TextView MessageEmpty;

    private RecyclerView listDoc;
    private ImageView imgLogo;
    private View EmptyView;
    private LOCAL_SESSION session;

    TextView txtFooter;
    private RecyclerStkDocHdrAdapter objAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout vwPager;
    /**
     * Defaults to true, so a launch without the SELECTABLE extra lets a tap return the document;
     * when false the header reads View and taps on valid rows do nothing.
     */
    private boolean SELECTABLE = true;
    /**
     * Current search words: taken from the WORD extra at start, replaced by the trimmed edit text
     * on each Enter or Search key, and reused by swipe refresh and the page buttons.
     */
    private String query = "";
    /**
     * Taken from the launch extras and returned unchanged alongside a selected document.
     */
    private String EXTRA_OPTION = "";
    /**
     * Page of the most recent load, kept so that a swipe refresh reloads the same page rather than
     * page 1.
     */
    private int last_page = 1;
    /**
     * Follows the network_status broadcast and treats a missing server_reachable extra as
     * unreachable; it uses imgLogo and curActivity, which are only set in onCreate, so it is
     * registered in onResume after both exist.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equalsIgnoreCase("network_status")) {

                boolean isConnected = intent.getBooleanExtra(
                        "server_reachable", false);

                if (isConnected) {
                    imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                } else {
                    imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                }
            }
        }
    };

    /**
     * Returns RESULT_OK, the same code a selection uses. The caller can only tell a plain exit
     * apart by the missing STKDOCHEAD extra.
     */
    void Out() {
        Intent intent = new Intent();
        intent.putExtra("Status", "0");
        setResult(RESULT_OK, intent);
        curActivity.finish();
    }

    /**
     * Copies the launch extras into query, EXTRA_OPTION and SELECTABLE, keeping the field defaults
     * for any key that is absent; it must run before loadHeader_Controls and loadMain_Controls,
     * which read SELECTABLE and query.
     */
    void DB_INI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("WORD")) {
                query = extras.getString("WORD");
            }
            if (extras.containsKey("EXTRA_OPTION")) {
                EXTRA_OPTION = extras.getString("EXTRA_OPTION");
            }
            if (extras.containsKey("SELECTABLE")) {
                SELECTABLE = extras.getBoolean("SELECTABLE");
            }
        }
        // Global settings are loaded only when they are still empty, so later screens in the same
        // process skip this step; the user code comes from session, so the LOCAL_SESSION has to
        // exist before this method runs.
        if (GLOBAL_SESSION.SETTINGS.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, GLOBAL_SESSION.CURRENT_APPID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }

    void loadFooter_Controls() {
        txtFooter = findViewById(R.id.txtFooter);
    }

    @SuppressLint("SetTextI18n")
    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        // The title follows SELECTABLE, for example Select Adjustment Document when the screen is
        // opened for a pick.
        txtHeader.setText(Utils.fromHtml((SELECTABLE ? "Select" : "View") + " Adjustment Document"));
        ImageButton btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(
                view -> {
                    Out();
                });

        imgLogo = findViewById(R.id.imgLogo);
        // Starting icon from a local connectivity check; later network_status broadcasts overwrite
        // it.
        if (Utils.isNetworkConnected(curActivity)) {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        } else {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    /**
     * Switches between the list and the empty form: true shows the list and hides the empty form,
     * false does the reverse; the empty message is reset on every call, so other text placed there
     * does not survive.
     */
    private void ShowRecords(boolean status) {
        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));
        if (status) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /*****************************************
     * Main Page Controls                    *
     * ***************************************/

    void loadMain_Controls() {
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        // The spinner is stopped at once, and busy feedback comes from StatusView inside the
        // reload instead; last_page keeps the user on the page they were viewing.
        swipeRefreshLayout.setOnRefreshListener(() ->
        {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });
        // Enter, numpad Enter and Search on key-down take the trimmed text as the new query and
        // restart at page 1, because the old page number may not exist for new words; returning
        // true consumes the key so no other action follows.
        edtWords.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    ((keyCode == KeyEvent.KEYCODE_ENTER)
                            || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                            || (keyCode == KeyEvent.KEYCODE_SEARCH))) {
                query = (Objects.requireNonNull(edtWords.getText())).toString().trim();
                RefreshMethod(1);

                return true;
            }
            return false;
        });

        // Shows any WORD extra in the box and starts the first load with it.
        edtWords.setText(query);
        RefreshMethod(1);


        edtWords.requestFocus();
    }

/*****************************************
 * Activity Support                      *
 * ***************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available);

        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The order matters: curActivity and session must exist before DB_INI, DB_INI must run
            // before the header and list read its flags, and the empty and footer views must be
            // found before loadMain_Controls starts the first load, whose callback fills them.
            curActivity = this;
            session = new LOCAL_SESSION(curActivity);
            DB_INI();

            loadEmpty_Controls();
            loadHeader_Controls();
            loadFooter_Controls();
            loadMain_Controls();
        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            IntentFilter intentFilter = new IntentFilter("network_status");
            // From API 33 (TIRAMISU) the overload that takes an export flag is used with
            // RECEIVER_EXPORTED; older releases use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, intentFilter);
            }
            // Start NetworkCheckService
            Intent serviceIntent = new Intent(this, NetworkCheckService.class);
            // This screen starts the service on each resume and stops it on each pause, so checks
            // run for it only while it is in front.
            startService(serviceIntent);
        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the registration in onResume; if that registration failed, unregistering
            // throws, and the catch below shows it as a toast.
            unregisterReceiver(networkStatusReceiver);
            Intent serviceIntent = new Intent(this, NetworkCheckService.class);
            stopService(serviceIntent);
        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(this, "[onPause]: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the power button and returns RESULT_OK without a document.
        Out();
    }

    /**
     * *****************************************************************************
     * <<<<<<<<<<<<<<<<<<<<<<DATA SERVICE<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
     * ******************************************************************************
     */

    private void RefreshMethod(int pageNumber) {
        // Stored before the load starts, so a swipe refresh repeats this page.
        last_page = pageNumber;
        StatusView(true, "Loading Records...");
        // The search runs on an IO thread; any exception is swallowed and yields an empty list, so
        // the screen then shows the empty form and relies on the connection's ErrorMessage to
        // report the cause.
        Observable.fromCallable(() -> {
                    List<STKDocHead> data = new ArrayList<>();
                    try {
                        // Searches document type STKADJ for the query words, limited to status
                        // code O, at the requested page with pagemax rows per page.
                        data = GLOBAL_SESSION.connection.SearchStockDocument("STKADJ", query, new String[]{"O"}, pageNumber, pagemax, true);
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                    return data;

                })
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<STKDocHead>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull List<STKDocHead> result) {
                        StatusView(false, "");
                        try {
                            // A positive page count shows PAGE_NUM/TOTAL_PAGES in the footer, for
                            // example 3/5, and the page buttons are rebuilt from an empty strip.
                            if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {
                                txtFooter.setText(Utils.fromHtml("<b>" + GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                                vwPager.removeAllViews();

                                // Each page button is 200 pixels wide with small margins.
                                final LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT);
                                parms.setMargins(10, 5, 10, 5);

                                // Buttons are drawn only when there is more than one page and the
                                // requested page is in range; with a single page the strip stays
                                // empty.
                                if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0 && GLOBAL_SESSION.connection.TOTAL_PAGES != 1 && pageNumber <= GLOBAL_SESSION.connection.TOTAL_PAGES) {


                                    // Example: page 3 of 5 gives << 2 3 4 >>, page 1 of 5 gives 1
                                    // 2 >>, and page 5 of 5 gives << 4 5.
                                    if (pageNumber > 1) {
                                        Button firstBtn = new Button(curActivity);
                                        firstBtn.setLayoutParams(parms);
                                        firstBtn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        firstBtn.setTag(1);
                                        firstBtn.setText("<<");
                                        firstBtn.setHint("First Page");
                                        firstBtn.setOnClickListener(
                                                view -> {
                                                    // Each button's tag holds the page to load; it is
                                                    // set as an int and read back as an Integer here.
                                                    int pageNum = (Integer) view.getTag();
                                                    RefreshMethod(pageNum);
                                                }

                                        );
                                        vwPager.addView(firstBtn);
                                    }

                                    // Runs exactly once, for the page before the current one, and
                                    // adds nothing on page 1, where that would be page 0.
                                    for (int i = (pageNumber - 1); i < pageNumber; i++) {

                                        if (i > 0) {
                                            Button btnTag = new Button(curActivity);
                                            btnTag.setLayoutParams(parms);
                                            btnTag.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btnTag.setTag(i);
                                            btnTag.setText(String.valueOf(i));
                                            btnTag.setHint("Page " + i);
                                            btnTag.setOnClickListener(
                                                    view -> {
                                                        int pageNum = (Integer) view.getTag();
                                                        RefreshMethod(pageNum);
                                                    }

                                            );
                                            vwPager.addView(btnTag);
                                        }
                                    }
                                    // The current page gets the button_normal background and no
                                    // click listener, so tapping it does nothing.
                                    if (pageNumber == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        Button btnTag = new Button(curActivity);
                                        btnTag.setLayoutParams(parms);
                                        btnTag.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                        btnTag.setTag(pageNumber);
                                        btnTag.setText(String.valueOf(pageNumber));
                                        btnTag.setHint("Page " + pageNumber);
                                        vwPager.addView(btnTag);
                                    } else {
                                        Button btnTag = new Button(curActivity);
                                        btnTag.setLayoutParams(parms);
                                        btnTag.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                        btnTag.setTag(pageNumber);
                                        btnTag.setText(String.valueOf(pageNumber));
                                        btnTag.setHint("Page " + pageNumber);
                                        vwPager.addView(btnTag);
                                    }

                                    // Runs once, for the page after the current one, and adds
                                    // nothing when the current page is the last.
                                    for (int i = (pageNumber + 1); i < (pageNumber + 2); i++) {
                                        if (i <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btnTag = new Button(curActivity);
                                            btnTag.setLayoutParams(parms);
                                            btnTag.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btnTag.setTag(i);
                                            btnTag.setText(String.valueOf(i));
                                            btnTag.setHint("Page " + i);
                                            btnTag.setOnClickListener(
                                                    view -> {
                                                        int pageNum = (Integer) view.getTag();
                                                        RefreshMethod(pageNum);
                                                    }

                                            );


                                            vwPager.addView(btnTag);
                                        }
                                    }
                                    // The >> button jumps straight to the last page and is left
                                    // out when that page is already showing.
                                    if (pageNumber < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        Button lastBtn = new Button(curActivity);
                                        lastBtn.setLayoutParams(parms);
                                        lastBtn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        lastBtn.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                        lastBtn.setText(">>");
                                        lastBtn.setHint("Last Page");
                                        lastBtn.setOnClickListener(
                                                view -> {
                                                    int pageNum = (Integer) view.getTag();
                                                    RefreshMethod(pageNum);
                                                }

                                        );
                                        vwPager.addView(lastBtn);
                                    }


                                }
                            } else {
                                // With no page count, the old page buttons go and the footer shows
                                // how many records this load returned.
                                vwPager.removeAllViews();
                                // Example: a search with no page count that returns 7 headers
                                // shows Records 7.
                                txtFooter.setText(Utils.fromHtml("Records <b>" + result.size() + "</b>"));
                            }
                            // A new adapter is built for each load, so the list holds only this
                            // page's rows.
                            objAdapter = new RecyclerStkDocHdrAdapter(result, SELECTABLE);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnActionListener(new RecyclerStkDocHdrAdapter.ActionListener() {
                                @Override
                                public void onItemView(View view, int position) {
                                    // result is the same list handed to the adapter, so the
                                    // position indexes the tapped header directly.
                                    STKDocHead Item = result.get(position);
                                    try {
                                        // Only headers with a positive DocNo count as real
                                        // documents; a null or zero-numbered row shows Invalid
                                        // Record, and when SELECTABLE is false a valid tap does
                                        // nothing.
                                        if (Item != null && Item.DocNo > 0) {
                                            if (SELECTABLE) {
                                                // The caller receives RESULT_OK with Status 0, the
                                                // EXTRA_OPTION it sent, and the chosen header under
                                                // STKDOCHEAD; that extra is what separates a pick
                                                // from a plain exit.
                                                Intent intent = new Intent();
                                                intent.putExtra("Status", "0");
                                                intent.putExtra("EXTRA_OPTION", EXTRA_OPTION);
                                                intent.putExtra("STKDOCHEAD", Item);
                                                setResult(RESULT_OK, intent);
                                                curActivity.finish();
                                            }
                                        } else {
                                            StatusView(false, "");
                                            ErrorDialog("Invalid Record!!");
                                        }
                                    } catch (Exception e) {
                                        StatusView(false, "");
                                        ErrorDialog(e.getMessage());
                                    }

                                }

                                @Override
                                public void onEdit(View view, int position) {
                                }
                            });
                            // Called after the adapter is set; an empty page, including one caused
                            // by a swallowed search error, switches to the empty form.
                            ShowRecords((!result.isEmpty()));
                            // Any message left on the shared connection is raised as a fatal
                            // error, even when rows were returned.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                                FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(), true);
                            }

                        } catch (Exception ex) {
                            // A failure while building the page hides the list and reports it
                            // under code X-0013.
                            ShowRecords(false);
                            StatusView(false, "");
                            FatalError("X-0013", ex.getMessage(), true);
                        }
                    }


                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Failures of the stream itself are shown in a plain error dialog.
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }


}
