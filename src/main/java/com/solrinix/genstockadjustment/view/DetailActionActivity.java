/*
 * Edits the detail lines of one stock adjustment document and then uploads it. On start, the
 * header is loaded on a background thread from the local database, using the document type and
 * number held in LOCAL_SESSION, and its lines are listed from the same database. Typed or scanned
 * text runs a server stock search, and a picked item opens a quantity dialog that writes the line
 * back to the local database and reloads the list. Saving totals the stored lines into HEADER,
 * sends header and lines through GLOBAL_SESSION.connection, rewrites the local records with the
 * returned document number and finishes with RESULT_OK. Background work runs on the RxJava io
 * scheduler, results are handled on the main thread, and HEADER, LINE_ITEMS, query and PRICECODE
 * are shared across these steps.
 */
package com.solrinix.genstockadjustment.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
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
import com.solrinix.genesis_core.model.STKBalance;
import com.solrinix.genesis_core.model.STKDocDetail;
import com.solrinix.genesis_core.model.STKDocHead;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genesis_core.view.StockItemOnHandAdapter;
import com.solrinix.genstockadjustment.R;
import com.solrinix.genstockadjustment.SplashActivity;
import com.solrinix.genstockadjustment.view.widget.RecyclerStkDocDetAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DetailActionActivity extends MyAppActivity {
    /**
     * Stays null until onCreate assigns this, so Out, the dialogs and the scan listener need
     * onCreate to have run first.
     */
    private MyAppActivity curActivity = null;
    private View EmptyView;
    private TextView MessageEmpty;
    private RecyclerView listDoc;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Price code passed to SearchStock; DB_INI fills it once from entry 6 of
     * GLOBAL_SESSION.BR_Param, or with "01" when that entry is empty.
     */
    private String PRICECODE = "";
    private TextInputEditText edtWords;
    private BoldDialog dialog_browser;
    private Button btnOk;
    private LOCAL_SESSION session;
    TextView txtHeader;

    /**
     * Loaded by SetupPage on an io thread; every detail lookup keys on its CO, Branch, TxTp and
     * DocNo, and SaveDocument overwrites its totals and DocNo.
     */
    private STKDocHead HEADER;
    /**
     * RefreshWindow and SaveDocument replace this whole list from the local database rather than
     * changing it in place; the adapter's edit and delete callbacks index into it by position.
     */
    List<STKDocDetail> LINE_ITEMS = new ArrayList<>();
    /**
     * Last search text, seeded from the WORD extra, shown in edtWords and replaced by each typed
     * or scanned search.
     */
    private String query = "";

    /**
     * Closes without uploading; lines already written by updateStkDocDet stay in the local
     * database.
     */
    void Out() {
        curActivity.finish();
    }

    /**
     * Needs session to exist already, because the settings fallback reads session.USERCODE.
     */
    void DB_INI() {

        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("WORD")) {
                query = b.getString("WORD");
            }
        }
        // Settings load only when GLOBAL_SESSION.SETTINGS is empty, so settings already loaded in
        // the process are reused as they are.
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            //Initialize Settings
            GLOBAL_SESSION.ini(curActivity, GLOBAL_SESSION.CURRENT_APPID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
        // After the first call PRICECODE is non-empty, so this lookup runs at most once per
        // activity instance.
        if (PRICECODE.isEmpty()) {
            PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 6);
            if (PRICECODE.isEmpty()) {
                PRICECODE = "01";
            }
        }
    }

    /**
     * Has to run before loadMain_Controls, which attaches the save handler to the btnOk bound
     * here.
     */
    void loadHeader_Controls() {
        txtHeader = findViewById(R.id.txtHeader);
        btnOk = findViewById(R.id.btnDone);
        btnOk.setText("Save");
        Button btnExit = findViewById(R.id.btnBack);
        btnExit.setOnClickListener(v -> Out());
    }

    /**
     * Binds the empty-state views that ShowRecords toggles, so it must run before the first
     * RefreshWindow.
     */
    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);

        ImageView sadSmile = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(
                curActivity,
                GLOBAL_SESSION.Full_IMAGE_URL_360,
                sadSmile);
    }

    /**
     * Exactly one of the list and the empty-state view is visible after this call, chosen by
     * hasRows.
     */
    private void ShowRecords(boolean hasRows) {
        MessageEmpty.setText(Utils.fromHtml("No Record Found!!"));
        if (hasRows) {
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
        swipeRefreshLayout = findViewById(R.id.swiperefresh);

        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        // Pull-to-refresh stops the spinner at once, because RefreshWindow reads the local
        // database synchronously on the main thread.
        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    swipeRefreshLayout.setRefreshing(false);
                    RefreshWindow();
                });

        // Only the key-down of Enter or Search runs a search; returning true consumes the key so
        // the field gets no newline, and other keys fall through to default handling.
        edtWords.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_SEARCH:
                        query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                        ScanRecords(query);
                        return true;
                    default:
                        break;
                }
            }
            return false;
        });
        // A WORD extra is placed in the box without being searched; a search runs only on Enter,
        // Search or a scan.
        edtWords.setText(query);

        btnOk.setOnClickListener(v -> SaveDocument());

        // Scanner input replaces query and searches at once; empty scan messages are ignored.
        curActivity.setOnScanListner((msg, DATE_TIME) -> {
            if (!msg.isEmpty()) {
                query = msg;
                ScanRecords(query);
            }
        });

        // HEADER stays null until SetupPage's callback has run; searches, edits and saves all read
        // it. This call also needs listDoc, txtHeader and the empty-view controls bound first.
        SetupPage();
    }

    /**
     * Shows search results in a dialog. The work is posted to the main looper, so callers on any
     * thread can use it, and the search box is cleared before the dialog opens.
     */
    void StockBrowser(final List<StkMaster> list, final String Query) {
        Handler h = new Handler(Looper.getMainLooper());

        h.post(() -> {
            try {
                edtWords.setText("");
                dialog_browser = new BoldDialog(curActivity, Gravity.CENTER);
                dialog_browser.setContentView(R.layout.dialog_list);

                TextView tvHeader = dialog_browser.findViewById(R.id.title);
                ListView listView = dialog_browser.findViewById(R.id.lstResults);
                ImageButton btnClose = dialog_browser.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(c -> dialog_browser.dismiss());

                StockItemOnHandAdapter adapter = new StockItemOnHandAdapter(curActivity, list);
                listView.setAdapter(adapter);
                // A pick reuses the document's stored line for that StockCode and LinkCode when
                // one exists, so its saved quantity and adjust type are preset; otherwise
                // Utils.GetDocDetail builds a new line from the master record.
                adapter.setOnBtnClickListener((view, position) -> {
                    try {
                        STKDocDetail item;
                        StkMaster result = list.get(position);
                        if (result != null) {
                            // Rows with an empty StockCode do nothing when picked.
                            if (!result.StockCode.isEmpty()) {
                                item = GLOBAL_SESSION.myDB.getStkDocDet(
                                        HEADER.CO,
                                        HEADER.Branch,
                                        HEADER.TxTp,
                                        HEADER.DocNo,
                                        result.StockCode,
                                        result.LinkCode);

                                EditItem(item == null ? Utils.GetDocDetail(result) : item);
                            }
                        }
                    } catch (Exception ex) {
                        // An exception during a pick is recorded on the exception only, and the
                        // browser stays open.
                        ex.fillInStackTrace();
                    }
                });

                tvHeader.setText(Utils.fromHtml("Stocks: <b>" + Query + "</b>"));
                // Closing the browser, by its close button or when EditItem dismisses it, returns
                // focus to the search box for the next scan.
                dialog_browser.setOnDismissListener(dialogInterface -> edtWords.requestFocus());

                // Clears the busy indicator before the list appears.
                StatusView(false, "");
                dialog_browser.show();

            } catch (Exception ex) {
                ErrorDialog(ex.getMessage());
                StatusView(false, "");
                edtWords.requestFocus();
            }
        });
    }

    /**
     * Refreshes the item's on-hand figure from the server on an io thread, then builds the
     * quantity dialog on the main thread; the dialog's save writes the line to the local database.
     */
    void EditItem(final STKDocDetail stk) {

        StatusView(true, "Please Wait...");

        Observable.fromCallable(() -> {
            SparseArray<String> res = new SparseArray<>();
            try {
                // OnHand is divided by stk.Units for display: an OnHand of 36 with Units 12 shows
                // 3. A null balance leaves stk.Onhand unchanged.
                STKBalance stkBal = GLOBAL_SESSION.connection.getSTKBalance(stk.StockCode, HEADER.FromWH, 0);
                if (stkBal != null) {
                    stk.Onhand = stkBal.OnHand / stk.Units;
                }
                // "0" marks success. The catch path returns "E-0006" with the exception message,
                // and onNext shows any code other than "0" as an error.
                res.put(0, "0");
                res.put(1, "Done!!");
            } catch (Exception ex) {
                ex.fillInStackTrace();
                res.put(0, "E-0006");
                res.put(1, ex.getMessage());
            }
            return res;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {

            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull SparseArray<String> res) {
                StatusView(false, "");
                try {
                    String ErrorCode = Utils.Number_Map_String(res, 0);
                    String ErrorMsg = Utils.Number_Map_String(res, 1);
                    if (!ErrorCode.isEmpty()) {
                        if (ErrorCode.equalsIgnoreCase("0")) {

                            // Handler.post queues the dialog build to run after the current onNext
                            // returns, even though onNext is already on the main thread.
                            Handler h = new Handler(Looper.getMainLooper());
                            h.post(() -> {
                                try {
                                    if (stk != null) {
                                        // dialog_browser keeps its last value after it closes, so
                                        // this may dismiss a browser that is already closed.
                                        if (dialog_browser != null) {
                                            dialog_browser.dismiss();
                                        }
                                        edtWords.setText("");
                                        //Assign Defaults
                                        String StockCode = stk.StockCode;
                                        // The dialog title shows LinkCode when it is set and
                                        // StockCode otherwise.
                                        StockCode = stk.LinkCode == null || stk.LinkCode.isEmpty()
                                                ? StockCode : stk.LinkCode;

                                        StringBuilder builder = new StringBuilder();
                                        builder.append("<b>").append(stk.Description1).append("</b><br>");
                                        builder.append("<br/>OnHand: <b>");

                                        BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                                        dialog.setContentView(R.layout.dialog_qty);
                                        TextView title = dialog.findViewById(R.id.title);
                                        EditText txtQty = dialog.findViewById(R.id.txtQty);
                                        Spinner spAdjustType = dialog.findViewById(R.id.spAdjustType);
                                        TextView msg = dialog.findViewById(R.id.message);
                                        builder.append(stk.Onhand).append("</b>");
                                        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
                                        btnClose.setOnClickListener(c -> dialog.dismiss());

                                        msg.setText(Utils.fromHtml(builder.toString()));

                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(txtQty, InputMethodManager.SHOW_IMPLICIT);

                                        Button save = dialog.findViewById(R.id.button);
                                        // The current quantity is preloaded and selected on focus,
                                        // so typing replaces it.
                                        txtQty.setText(Utils.formatWeight(stk.Quantity));
                                        txtQty.setSelectAllOnFocus(true);
                                        // Maps the stored code to a spinner position: A to 1, S to
                                        // 2, U to 3, anything else to 0. On save, the code is read
                                        // back from the selected item's text through StripCode.
                                        switch (stk.AdjustType) {
                                            case "A":
                                                spAdjustType.setSelection(1);
                                                break;
                                            case "S":
                                                spAdjustType.setSelection(2);
                                                break;
                                            case "U":
                                                spAdjustType.setSelection(3);
                                                break;
                                            default:
                                                spAdjustType.setSelection(0);
                                                break;
                                        }

                                        msg.setText(Utils.fromHtml(builder.toString()));

                                        // The Save button and the keyboard's Done action run the
                                        // same steps, so a change to one must be copied to the
                                        // other.
                                        save.setOnClickListener(v -> {
                                            //Process Save
                                            try {
                                                float Qty = Utils.String2Float(txtQty.getText().toString());
                                                String AdjType = Utils.StripCode(spAdjustType.getSelectedItem().toString());
                                                // A quantity of zero or below writes nothing and
                                                // leaves the dialog open with a field error.
                                                if (Qty > 0) {
                                                    stk.Quantity = Qty;
                                                    stk.AdjustType = AdjType;
                                                    stk.CaptureType = AdjType;
                                                    // After the totals are filled, the header's keys are
                                                    // copied onto the line so that a new line joins this
                                                    // document when updateStkDocDet stores it.
                                                    STKDocDetail item = CalculateLineTotal(stk);
                                                    if (item != null) {
                                                        //Assign RefCode
                                                        item.CO = HEADER.CO;
                                                        item.Branch = HEADER.Branch;
                                                        item.TxTp = HEADER.TxTp;
                                                        item.DocNo = HEADER.DocNo;
                                                        item.AP = HEADER.AP;
                                                        item.TranDate = HEADER.TranDate;

                                                        GLOBAL_SESSION.myDB.updateStkDocDet(item);
                                                        dialog.dismiss();
                                                    }
                                                } else {
                                                    txtQty.setError("Please Enter Quantity..");
                                                }
                                                // Reloads the list after every attempt, including a
                                                // rejected quantity, so the screen matches the local
                                                // database.
                                                RefreshWindow();
                                            } catch (Exception ex) {
                                                // A failure shows a message and closes the quantity
                                                // dialog; the line is not retried.
                                                msgDialog = Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1);
                                                msgDialog.show();
                                                dialog.dismiss();
                                            }
                                        });

                                        // Only IME_ACTION_DONE is handled and consumed here; other
                                        // actions return false and get default handling.
                                        txtQty.setOnEditorActionListener((v, actionId, event) -> {
                                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                //Process Save
                                                try {
                                                    float Qty = Utils.String2Float(txtQty.getText().toString());
                                                    String AdjType = Utils.StripCode(spAdjustType.getSelectedItem().toString());
                                                    if (Qty > 0) {
                                                        stk.Quantity = Qty;
                                                        stk.AdjustType = AdjType;
                                                        stk.CaptureType = AdjType;
                                                        STKDocDetail item = CalculateLineTotal(stk);
                                                        if (item != null) {
                                                            //Assign RefCode
                                                            item.CO = HEADER.CO;
                                                            item.Branch = HEADER.Branch;
                                                            item.TxTp = HEADER.TxTp;
                                                            item.DocNo = HEADER.DocNo;
                                                            item.AP = HEADER.AP;
                                                            item.TranDate = HEADER.TranDate;

                                                            GLOBAL_SESSION.myDB.updateStkDocDet(item);
                                                            dialog.dismiss();
                                                        }
                                                    } else {
                                                        txtQty.setError("Please Enter Quantity..");
                                                    }
                                                    RefreshWindow();
                                                } catch (Exception ex) {
                                                    msgDialog = Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1);
                                                    msgDialog.show();
                                                    dialog.dismiss();
                                                }
                                                return true;
                                            }
                                            return false;
                                        });
                                        title.setText(Utils.fromHtml("CODE: " + StockCode));

                                        // Clears the indicator set at the start of EditItem before
                                        // the dialog shows.
                                        StatusView(false, "");
                                        dialog.show();
                                    } else {
                                        ErrorDialog("Invalid Stock Selected");
                                        StatusView(false, "");
                                    }
                                } catch (Exception ex) {
                                    ErrorDialog(ex.getMessage());
                                    StatusView(false, "");
                                }
                            });
                        } else {
                            ErrorDialog(ErrorMsg);
                        }
                    } else {
                        ErrorDialog(ErrorMsg);
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Changes stk in place and returns the same object. For Excl 10, Incl 11.5, Quantity 3 and
     * Units 12 it sets TotalExcl 30, TotalIncl 34.5, TotalVAT 4.5 and LinkQty 36. VAT is taken as
     * the difference of the two totals, not from a rate.
     */
    STKDocDetail CalculateLineTotal(STKDocDetail stk) {
        // CaptureQty copies the quantity as entered.
        stk.CaptureQty = stk.Quantity;
        stk.TotalExcl = stk.Excl * stk.Quantity;
        stk.TotalIncl = stk.Incl * stk.Quantity;
        stk.TotalVAT = stk.TotalIncl - stk.TotalExcl;
        stk.LinkQty = stk.Units * stk.Quantity;

        return stk;
    }

    /**
     * Removes the line from the local database by RecID and reloads the list; on error a message
     * appears and the list is not reloaded.
     */
    void deleteItem(STKDocDetail doc) {
        try {
            GLOBAL_SESSION.myDB.deleteStkDocDet(doc.RecID);
            RefreshWindow();
        } catch (Exception ex) {
            msgDialog = Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1);
            msgDialog.show();
        }
    }

    /**
     * Setup order matters: session must exist before DB_INI reads USERCODE, and the empty and
     * header controls must be bound before loadMain_Controls uses btnOk and starts SetupPage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_action);

        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            curActivity = this;
            session = new LOCAL_SESSION(this);
            DB_INI();
            loadEmpty_Controls();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception ex) {
            // Any setup exception leaves the activity open and shows a toast instead of closing
            // it.
            ex.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The hardware back key leaves without uploading, like btnBack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Out();
    }

    /**
     * Reads the lines of the current document from the local database on the calling thread and
     * binds a new adapter on each call; HEADER must already have been loaded by SetupPage.
     */
    private void RefreshWindow() {
        LINE_ITEMS = GLOBAL_SESSION.myDB.getStkDocDet(
                HEADER.CO,
                HEADER.Branch,
                HEADER.TxTp,
                HEADER.DocNo);

        RecyclerStkDocDetAdapter adapter = new RecyclerStkDocDetAdapter(curActivity, LINE_ITEMS);
        listDoc.setAdapter(adapter);
        adapter.setOnActionListener(new RecyclerStkDocDetAdapter.ActionListener() {
            @Override
            public void onItemView(View view, int position) {
            }

            @Override
            public void onEdit(View view, int position) {
                // Position indexes LINE_ITEMS, the list this adapter was built from; a line with
                // an empty StockCode is refused as invalid.
                final STKDocDetail item = LINE_ITEMS.get(position);
                try {
                    if (item != null) {
                        if (!item.StockCode.isEmpty()) {
                            EditItem(item);
                        } else {
                            StatusView(false, "");
                            ErrorDialog("Invalid Record!!");
                        }
                    } else {
                        StatusView(false, "");
                        ErrorDialog("Invalid Record!!");
                    }
                } catch (Exception x) {
                    StatusView(false, "");
                    ErrorDialog(x.getMessage());
                }
            }

            @Override
            public void onDelete(View view, int position) {
                // Applies the same checks as onEdit before the line is deleted.
                final STKDocDetail item = LINE_ITEMS.get(position);
                try {
                    if (item != null) {
                        if (!item.StockCode.isEmpty()) {
                            deleteItem(item);
                        } else {
                            StatusView(false, "");
                            ErrorDialog("Invalid Record!!");
                        }
                    } else {
                        StatusView(false, "");
                        ErrorDialog("Invalid Record!!");
                    }
                } catch (Exception x) {
                    StatusView(false, "");
                    ErrorDialog(x.getMessage());
                }
            }
        });

        // Runs after the adapter is set, so an empty document shows the empty-state view instead
        // of a blank list.
        ShowRecords(!LINE_ITEMS.isEmpty());
    }

    /**
     * Loads HEADER on an io thread by company and branch from GLOBAL_SESSION plus the session's
     * type and number, converting CURRENT_DOCNO with String2Int. It returns "0" when found, "NULL"
     * when no header matches and "EX" on an exception; only "0" fills the title and lists the
     * lines.
     */
    private void SetupPage() {
        Observable.fromCallable(() -> {

            SparseArray<String> res = new SparseArray<>();
            try {
                //Initialize Document Header
                HEADER = GLOBAL_SESSION.myDB.getStkDocHdr(
                        GLOBAL_SESSION.ACCOUNT_COMPANY,
                        GLOBAL_SESSION.ACCOUNT_BRANCH,
                        session.CURRENT_TXTP,
                        Utils.String2Int(session.CURRENT_DOCNO)
                );
                if (HEADER != null) {
                    res.put(0, "0");
                    res.put(1, "Done");
                } else {
                    res.put(0, "NULL");
                    res.put(1, "Invalid Document");
                }

            } catch (Exception ex) {
                res.put(0, "EX");
                res.put(1, ex.getMessage());
            }

            return res;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {

            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull SparseArray<String> res) {
                StatusView(false, "");
                try {
                    String ErrorCode = res.get(0);
                    String ErrorMS = res.get(1);
                    if (ErrorCode.equalsIgnoreCase("0")) {
                        // HEADER is assigned on the io thread and read here only after the result
                        // reaches the main thread.
                        txtHeader.setText(Utils.fromHtml("Document: <b>" + HEADER.Details + "</b>"));
                        RefreshWindow();
                    } else {
                        ErrorDialog(ErrorMS);
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Searches server stock for Word in HEADER.FromWH at PRICECODE on an io thread. An exception
     * is rethrown so onError reports it, and a returned list goes to onNext.
     */
    private void ScanRecords(String Word) {
        StatusView(true, "Searching <b>" + Word + "</b>..");

        Observable.fromCallable(() -> {

            List<StkMaster> list = new ArrayList<>();
            try {
                list = GLOBAL_SESSION.connection.SearchStock(
                        session.ACCOUNT_NO,
                        PRICECODE, HEADER.FromWH,
                        Word, true, false, true, false, false, true, 0, 100, true);

            } catch (Exception ex) {
                // A failed search goes on to onError, which shows its own message.
                ex.fillInStackTrace();
                throw ex;
            }
            return list;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<StkMaster>>() {

            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull List<StkMaster> list) {
                StatusView(false, "");
                try {
                    // A single match goes to EditItem, reusing the document's stored line for that
                    // stock code when there is one.
                    if (list.size() == 1) {
                        StkMaster stc = list.get(0);
                        STKDocDetail item = GLOBAL_SESSION.myDB.getStkDocDet(
                                HEADER.CO,
                                HEADER.Branch,
                                HEADER.TxTp,
                                HEADER.DocNo,
                                stc.StockCode,
                                stc.LinkCode);
                        item = item == null ? Utils.GetDocDetail(stc) : item;
                        EditItem(item);
                    }
                    // A non-empty result goes to StockBrowser; an empty one clears the search box
                    // and reports the word as not found.
                    if (!list.isEmpty()) {
                        StockBrowser(list, Word);
                    } else {
                        edtWords.setText("");
                        ErrorDialog("Sorry, Product[" + Word + "] Not Found!!");
                    }
                    // The connection can leave a message in ErrorMessage without throwing, so the
                    // message is shown after the result has been handled.
                    if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                        ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString());
                    }
                } catch (Exception ex) {
                    ShowRecords(false);
                    StatusView(false, "");
                    ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                StatusView(false, "");
                ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Totals and uploads the document in one background step, then rewrites the local header and
     * lines with the document number from the server.
     */
    private void SaveDocument() {
        StatusView(true, "Saving..");

        Observable.fromCallable(() -> {

            SparseArray<String> res = new SparseArray<>();
            try {
                //Assign Totals
                LINE_ITEMS = GLOBAL_SESSION.myDB.getStkDocDet(
                        HEADER.CO,
                        HEADER.Branch,
                        HEADER.TxTp,
                        HEADER.DocNo);

                HEADER.TotalExcl = 0f;
                HEADER.TotalIncl = 0f;

                // The totals restart at zero on every save. Lines of 30/34.5 and 20/23 give
                // DetailLines 2, TotalExcl 50, TotalIncl 57.5 and DocVAT 7.5.
                HEADER.DetailLines = 0;
                for (STKDocDetail stk : LINE_ITEMS) {
                    HEADER.DetailLines++;
                    HEADER.TotalExcl += stk.TotalExcl;
                    HEADER.TotalIncl += stk.TotalIncl;
                }

                // Only DocVAT is rounded to two places; the summed line totals stay unrounded.
                HEADER.DocVAT = Utils.sg_RoundTo(HEADER.TotalIncl - HEADER.TotalExcl, 2);

                //Upload Data
                res = GLOBAL_SESSION.connection.SaveSTKDocHeader(HEADER, LINE_ITEMS);

                // On code "0", entry 2 of the reply holds the document number; the header and each
                // line are rewritten with it so later lookups by DocNo find them.
                String ErrorCode = Utils.Number_Map_String(res, 0);
                if (ErrorCode.equalsIgnoreCase("0")) {
                    //Updated With DocNo
                    HEADER.DocNo = Utils.String2Int(Utils.Number_Map_String(res, 2));
                    //Update Header Records
                    GLOBAL_SESSION.myDB.updateStkDocHdr_ID(HEADER);

                    for (STKDocDetail stk : LINE_ITEMS) {
                        stk.DocNo = HEADER.DocNo;
                        GLOBAL_SESSION.myDB.updateStkDocDet_ID(stk);
                    }
                }

            } catch (Exception ex) {
                // res may already hold the server reply, so an exception after the upload replaces
                // its code and message with "EX" and the exception text.
                res.put(0, "EX");
                res.put(1, ex.getMessage());
            }
            return res;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {

            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull SparseArray<String> res) {
                StatusView(false, "");
                try {
                    String ErrorCode = Utils.Number_Map_String(res, 0);
                    String ErrorMessage = Utils.Number_Map_String(res, 1);

                    // Success clears the stored CURRENT_TXTP and CURRENT_DOCNO, returns Status "0"
                    // and the server message to the caller, and closes the screen. Any other code
                    // keeps the screen open and shows the message.
                    if (ErrorCode.equalsIgnoreCase("0")) {
                        //Clear the current document reference
                        SharedPreferences.Editor editor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE).edit();
                        editor.putString("CURRENT_TXTP", "");
                        editor.putString("CURRENT_DOCNO", "");
                        editor.apply();


                        Intent intent = new Intent();
                        intent.putExtra("Status", "0");
                        intent.putExtra("MSG", ErrorMessage);
                        setResult(RESULT_OK, intent);

                        // setResult runs before finish so the caller receives the status and
                        // message.
                        curActivity.finish();
                    } else {
                        ErrorDialog(ErrorMessage);
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

}
