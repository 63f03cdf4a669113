/*
 * Shows a searchable, paged list of branches fetched through GLOBAL_SESSION.connection, and in
 * selectable mode hands the tapped branch back to the calling activity as its result. onCreate
 * reads the launch extras, builds the empty view, header and footer, then loadMain_Controls fills
 * the search box and fires the first RefreshMethod(1). RefreshMethod runs GetBranches on an io
 * thread and, back on the main thread, rebuilds the pager buttons, the footer text and the list
 * adapter. The fields query, last_page, SELECTABLE and EXTRA_OPTION are shared by the search box,
 * swipe refresh, pager buttons and item taps. While the screen is resumed, a broadcast receiver
 * swaps the cloud icon to match server reachability.
 */
package com.solrinix.genstockadjustment.view;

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
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genstockadjustment.R;
import com.solrinix.genstockadjustment.SplashActivity;
import com.solrinix.genstockadjustment.view.widget.RecyclerBranchAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SelectBranchActivity extends MyAppActivity {
    private TextInputEditText edtWords;
    private RecyclerView listDoc;
    private LinearLayout vwPager;
    private RecyclerBranchAdapter objAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View EmptyView;
    private TextView MessageEmpty;
    private ImageView imgLogo;
    private LOCAL_SESSION session;
    /**
     * Rows requested per page, passed to GetBranches on every fetch.
     */
    private final int pagemax=12;

    TextView txtFooter;
    /**
     * Set in onCreate before any other setup runs; every helper below dereferences it, so it must
     * be assigned first.
     */
    private MyAppActivity curActivity = null;
    /**
     * Defaults to true unless the launcher passes SELECTABLE; it picks the header word and decides
     * whether tapping a row returns a result.
     */
    private boolean SELECTABLE = true;
    /**
     * Search text sent to GetBranches; it starts from the WORD extra and is replaced when Enter or
     * Search is pressed in the search box.
     */
    private String query="";
    private String EXTRA_OPTION = "";
    /**
     * Page most recently requested, kept so that swipe-to-refresh reloads the same page with the
     * current query.
     */
    private int last_page=1;
    /**
     * Returns RESULT_OK with Status "0" but no BRANCH extra, so a caller can tell leaving apart
     * from choosing by the missing branch. Used by both the power button and the back key.
     */
    void Out() {
        Intent intent = new Intent();
        intent.putExtra("Status", "0");
        setResult(RESULT_OK, intent);
        curActivity.finish();
    }

    /**
     * Must run after session is created, because a reload of the global session reads
     * session.USERCODE. When GLOBAL_SESSION.SETTINGS is empty, the global session is initialised
     * and local parameters are loaded before the first fetch.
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
        if (GLOBAL_SESSION.SETTINGS.size()==0) {
            GLOBAL_SESSION.ini(curActivity,GLOBAL_SESSION.CURRENT_APPID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);
        }
    }

    /**
     * The footer later shows either "page/total" or a record count, written by RefreshMethod.
     */
    void loadFooter_Controls() {
        txtFooter = findViewById(R.id.txtFooter);
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        // For example, SELECTABLE false gives the header "View Branch".
        String strMsg = (SELECTABLE?"Select":"View")+" Branch";
        txtHeader.setText(Utils.fromHtml(strMsg));
        ImageButton btnPower=findViewById(R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());
        imgLogo=findViewById(R.id.imgLogo);
        // Sets only the starting icon; later network_status broadcasts replace it while the screen
        // is resumed.
        if (Utils.isNetworkConnected(curActivity)) {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        } else {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }
    }
    void loadEmpty_Controls(){
        EmptyView=findViewById(R.id.EmptyForm);
        MessageEmpty=findViewById(R.id.txtEmpty);
        ImageView imgEmpty=findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity,GLOBAL_SESSION.Full_IMAGE_URL_360,imgEmpty);
    }
    /**
     * Switches between the list and the empty view; passing false shows the "No Record Found!!"
     * panel instead of the list.
     */
    private void ShowRecords(boolean isviewList){
        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));
        if (isviewList) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after DB_INI, because it copies query into the box and immediately requests page 1
     * with it.
     */
    void loadMain_Controls() {
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout=findViewById(R.id.swiperefresh);
        // Properties
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        // The pull spinner is cleared at once because RefreshMethod shows its own loading status;
        // the reload keeps the current page and query.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });
        edtWords.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down events count, so one Enter press triggers one search rather than two.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_SEARCH:
                    case KeyEvent.KEYCODE_ENTER:
                        // Trimmed text becomes the new query and results restart at page 1;
                        // returning true consumes the key, while other keys return false so normal
                        // typing still works.
                        query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                        RefreshMethod(1);
                        return true;
                    default:
                        break;
                }
            }
            return false;
        });
        edtWords.setText(query);
        // Initial load; edtWords already holds the WORD extra, which is the same value as query.
        RefreshMethod(1);
        edtWords.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the binding and window flags come first, then curActivity and
        // session, then DB_INI, and only then the views that read its results. Any exception shows
        // a "Window Error" toast and leaves the screen partly built.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_branch);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session=new LOCAL_SESSION(this);
            DB_INI();
            loadEmpty_Controls();
            loadHeader_Controls();
            loadFooter_Controls();
            loadMain_Controls();
        } catch (Exception e){
            e.fillInStackTrace();
            Toast.makeText(this,"Window Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The receiver listens only for the "network_status" action. On API 33 and later the
            // exported flag is passed explicitly, while older versions use the two-argument form.
            // NetworkCheckService is started alongside it.
            IntentFilter filter = new IntentFilter("network_status");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver,filter,RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, filter);
            }
            startService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this,"[onResume]: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        // Undoes onResume, so the receiver and NetworkCheckService are active only while the
        // screen is in front. unregisterReceiver throws if registration failed earlier, and that
        // case ends in the toast.
        super.onPause();
        try {
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this,"[onPause]: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase("network_status")) {
                    // A missing server_reachable extra counts as unreachable, giving the crossed
                    // cloud.
                    boolean isServerReachable = intent.getBooleanExtra("server_reachable", false);
                    if (isServerReachable) {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                     } else {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                    }
                }
            }
        }
    };
    @Override
    public void onBackPressed() {
        // Back returns a result through Out instead of a plain cancel.
        Out();
    }
    /**
     * Records the page, shows the loading status and fetches off the main thread. Any exception
     * from GetBranches is swallowed inside the callable and yields an empty list, so onNext runs
     * with no rows rather than onError.
     */
    private void RefreshMethod(int i_page) {
        last_page=i_page;
        StatusView(true,"Loading Records...");
        Observable.fromCallable(() -> {
            List<SysBranch> branches = new ArrayList<>();
            try {
                // query is read when the callable runs on the io thread, so a search submitted
                // before it starts is the one sent.
                branches = GLOBAL_SESSION.connection.GetBranches(query, i_page,pagemax, true);
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            return branches;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SysBranch>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }
                    @Override
                    public void onNext(@NonNull List<SysBranch> result) {
                        StatusView(false,"");
                        try {
                            // A positive TOTAL_PAGES means the connection returned paging data, so
                            // the footer shows PAGE_NUM/TOTAL_PAGES and the pager is rebuilt from
                            // scratch.
                            if (GLOBAL_SESSION.connection.TOTAL_PAGES>0) {
                                txtFooter.setText(Utils.fromHtml("<b>"+GLOBAL_SESSION.connection.PAGE_NUM+"/"+GLOBAL_SESSION.connection.TOTAL_PAGES+"</b>"));
                                vwPager.removeAllViews();
                                // Every pager button is 200 pixels wide with small margins.
                                LinearLayout.LayoutParams btn_params =new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
                                btn_params.setMargins(10, 5, 10, 5);
                                //PRINT_PAGES
                                if ((GLOBAL_SESSION.connection.TOTAL_PAGES>0) && (GLOBAL_SESSION.connection.TOTAL_PAGES!=1) && (i_page<=GLOBAL_SESSION.connection.TOTAL_PAGES)) {
                                    // Neighbour pages shown on each side of the current one. With
                                    // 1, page 5 of 9 gives "<< 4 5 6 >>", page 1 of 3 gives "1 2
                                    // >>", and page 3 of 3 gives "<< 2 3".
                                    int num_pages = 1;
                                    if (i_page>1) {
                                        Button btn_first = new Button(curActivity);
                                        btn_first.setLayoutParams(btn_params);
                                        btn_first.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        // Each button's tag holds its target page, and the click
                                        // handler reads the tag back and calls RefreshMethod with
                                        // it.
                                        btn_first.setTag(1);
                                        btn_first.setText("<<");
                                        btn_first.setHint("First Page");
                                        btn_first.setOnClickListener((view) -> {
                                            int tag = (int) view.getTag();
                                            RefreshMethod(tag);
                                        });
                                        vwPager.addView(btn_first);
                                        for (int count = i_page-num_pages; count < i_page; count++) {
                                            // Keeps previous-page numbers positive if the
                                            // neighbour window is made wider than the current
                                            // page.
                                            if (count>0) {
                                                Button btn = new Button(curActivity);
                                                btn.setLayoutParams(btn_params);
                                                btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btn.setTag(count);
                                                btn.setText(String.valueOf(count));
                                                btn.setHint("Page " + count);
                                                btn.setOnClickListener((View view) -> {
                                                    int tag = (int) view.getTag();
                                                    RefreshMethod(tag);
                                                });
                                                vwPager.addView(btn);
                                            }
                                        }
                                        // The current page uses the button_normal background and
                                        // gets no click listener, so it cannot be requested again
                                        // from the pager.
                                        if (i_page==GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btn = new Button(curActivity);
                                            btn.setLayoutParams(btn_params);
                                            btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            btn.setTag(i_page);
                                            btn.setText(String.valueOf(i_page));
                                            btn.setHint("Page " + i_page);
                                            vwPager.addView(btn);
                                        } else {
                                            Button btn = new Button(curActivity);
                                            btn.setLayoutParams(btn_params);
                                            btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            btn.setTag(i_page);
                                            btn.setText(String.valueOf(i_page));
                                            btn.setHint("Page " + i_page);
                                            vwPager.addView(btn);
                                        }
                                    } else {
                                        Button btn = new Button(curActivity);
                                        btn.setLayoutParams(btn_params);
                                        btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                        btn.setTag(i_page);
                                        btn.setText(String.valueOf(i_page));
                                        btn.setHint("Page " + i_page);
                                        vwPager.addView(btn);
                                    }
                                    // Following pages, up to num_pages of them, stopping at
                                    // TOTAL_PAGES.
                                    for (int count=i_page+1;count<(i_page+num_pages+1);count++) {
                                        if (count<=GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btn = new Button(curActivity);
                                            btn.setLayoutParams(btn_params);
                                            btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btn.setTag(count);
                                            btn.setText(String.valueOf(count));
                                            btn.setHint("Page "+count);
                                            btn.setOnClickListener((view) -> {
                                                int tag = (int) view.getTag();
                                                RefreshMethod(tag);
                                            });
                                            vwPager.addView(btn);
                                        }
                                    }
                                    // The ">>" button appears only when the current page is not
                                    // the last one.
                                    if (i_page<GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        Button btn_last = new Button(curActivity);
                                        btn_last.setLayoutParams(btn_params);
                                        btn_last.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        btn_last.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                        btn_last.setText(">>");
                                        btn_last.setHint("Last Page");
                                        btn_last.setOnClickListener((view) -> {
                                            int tag = (int) view.getTag();
                                            RefreshMethod(tag);
                                        });
                                        vwPager.addView(btn_last);
                                    }
                                }
                            } else {
                                // With no paging information, the old page buttons go and the
                                // footer shows the number of rows returned by this fetch.
                                vwPager.removeAllViews();
                                txtFooter.setText(Utils.fromHtml("Records <b>"+result.size()+"</b>"));
                            }
                            // A fresh adapter is built for each fetch, carrying SELECTABLE so rows
                            // match the mode.
                            objAdapter = new RecyclerBranchAdapter(result,SELECTABLE);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnActionListener(new RecyclerBranchAdapter.ActionListener() {
                                @Override
                                public void onEdit(View view, int position) {
                                }
                                @Override
                                public void onItemView(View view, int position) {
                                    SysBranch branch=result.get(position);
                                    try {
                                        if ((branch!=null) && (!branch.Branch.isEmpty())) {
                                            if (SELECTABLE) {
                                                Intent intent = new Intent();
                                                intent.putExtra("Status","0");
                                                intent.putExtra("EXTRA_OPTION",EXTRA_OPTION);
                                                intent.putExtra("BRANCH",branch);
                                                setResult(RESULT_OK, intent);
                                                curActivity.finish();
                                            }
                                        } else {
                                            StatusView(false,"");
                                            Utils.MessageDialog(curActivity,"Error","Invalid Record!!",1).show();
                                        }
                                    } catch (Exception e) {
                                        StatusView(false,"");
                                        Utils.MessageDialog(curActivity,"Error",e.getMessage(),1).show();
                                    }
                                }
                            });
                            // An empty page shows the empty view instead of the list.
                            ShowRecords(!result.isEmpty());
                            // Checked after the rows are drawn, so a message left on the
                            // connection is reported through FatalError even when some rows
                            // arrived.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                                FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(),true);
                            }
                        } catch (Exception e) {
                            // A failure while building the page clears the list and status and
                            // reports code "X-0013" with the exception message.
                            ShowRecords(false);
                            StatusView(false,"");
                            FatalError("X-0013",e.getMessage(),true);
                        }
                    }
                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Reached only by failures outside the callable, since its own exceptions
                        // become an empty list.
                        FatalError(e.getMessage(),true);
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }
}
