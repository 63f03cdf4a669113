/*
 * Builds the header of a new stock adjustment document by leading the user through branch,
 * warehouse and adjustment reason, then saves it through the global connection. CheckTask is the
 * hub: it creates the STKDocHead on its first run, refreshes the button labels and icons, and
 * opens the next missing selection in the order branch, warehouse, reason. The branch and
 * warehouse screens report back through launchActivity, which copies their extras into mRECORD and
 * calls CheckTask again, and the reason dialog calls it when dismissed. The auto_check flag
 * decides whether each of these calls may prompt again. SaveRecord runs the remote save on an io
 * thread and, on success, records the new document number and finishes with Status "7".
 */
package com.solrinix.genstockadjustment.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.STKAdjReasons;
import com.solrinix.genesis_core.model.STKDocHead;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genstockadjustment.R;
import com.solrinix.genstockadjustment.SplashActivity;
import com.solrinix.genstockadjustment.view.widget.ListAdjustReasonSelectAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class NewDocumentActivity extends MyAppActivity {


    /**
     * Set to this in onCreate; used as the context for intents, dialogs and resources, and as the
     * activity that is finished.
     */
    private MyAppActivity curActivity = null;

    /**
     * Created in onCreate and again at the start of every activity result; DB_INI reads its
     * USERCODE.
     */
    private LOCAL_SESSION session;


    TextInputEditText txtRef, txtNotes;
    TextView txtHeader;
    Button btnOk, btnReason, btnWH, btnBranch;
    /**
     * Stays null until the first CheckTask run. Every selection and both text fields are written
     * into this one object, which SaveRecord sends as it stands.
     */
    STKDocHead mRECORD;


    /**
     * Gates CheckTask. It starts true, so opening the screen begins the prompting. It is set true
     * by each selection entry point and false at the start of each activity result, and set true
     * again only for a status "0" result. A cancelled or failed selection therefore leaves the
     * screen idle instead of reopening the same picker.
     */
    boolean auto_check = true;

    /**
     * Used by the back button and by system back. The caller always gets RESULT_OK with Status
     * "0", never RESULT_CANCELED.
     */
    void Out() {

        Intent output = new Intent();
        output.putExtra("Status", "0");

        setResult(RESULT_OK, output);
        curActivity.finish();


    }

    /**
     * Loads the global settings and the local parameters for the current user only when SETTINGS
     * is empty, so repeated calls do no work.
     */
    void DB_INI() {
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(curActivity, GLOBAL_SESSION.CURRENT_APPID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }

    /**
     * Must run before loadMain_Controls, because btnOk is assigned here and only gets its click
     * listener there.
     */
    void loadHeader_Controls() {

        txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("New Adjustment Document"));


        btnOk = findViewById(R.id.btnDone);
        btnOk.setText("Save");

        Button btnBack = findViewById(R.id.btnBack);

        btnBack.setOnClickListener(view -> Out());


    }

    void loadMain_Controls() {

        btnReason = findViewById(R.id.btnReason);
        btnWH = findViewById(R.id.btnWH);
        btnBranch = findViewById(R.id.btnBranch);

        txtRef = findViewById(R.id.txtRef);
        txtNotes = findViewById(R.id.txtNotes);


        btnWH.setOnClickListener(view -> SelectWH());
        btnBranch.setOnClickListener(view -> SelectBranch());
        btnReason.setOnClickListener(view -> SelectReason());

        btnOk.setOnClickListener(view -> SaveTask());


        // Copies the text into the record when the field loses focus. SaveTask copies both fields
        // again, so an edit that still has focus is saved too.
        txtNotes.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                mRECORD.Notes = Objects.requireNonNull(txtNotes.getText()).toString();
            }
        });


        txtRef.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                mRECORD.Reference = Objects.requireNonNull(txtRef.getText()).toString();
            }
        });

        // auto_check is still true here, so this first run creates mRECORD and, with no branch set
        // yet, opens the branch screen right away.
        CheckTask();

    }

    /**
     * Puts both text fields into the record before the save. StatusView shows a message that
     * SaveRecord's callback clears.
     */
    void SaveTask() {

        auto_check = true;

        mRECORD.Notes = Objects.requireNonNull(txtNotes.getText()).toString();
        mRECORD.Reference = Objects.requireNonNull(txtRef.getText()).toString();

        this.StatusView(true, "Saving....");
        SaveRecord();

    }

    /**
     * The result comes back through launchActivity, which fills the branch fields from the
     * "BRANCH" extra.
     */
    void SelectBranch() {

        auto_check = true;

        Intent newIntent = new Intent(curActivity, SelectBranchActivity.class);
        newIntent.putExtra("TYPE", "FILTER");
        launchActivity.launch(newIntent);

    }

    /**
     * Passes the current FromBranch as the "BRANCH" extra. Does nothing while mRECORD is null.
     */
    void SelectWH() {

        if (mRECORD != null) {
            auto_check = true;
            Intent newIntent = new Intent(curActivity, SelectWHActivity.class);
            newIntent.putExtra("BRANCH", mRECORD.FromBranch);
            newIntent.putExtra("TYPE", "FILTER");
            launchActivity.launch(newIntent);
        }


    }

    /**
     * Shows a status message and fetches the reasons. The list dialog opens from the fetch
     * callback, not here.
     */
    void SelectReason() {

        auto_check = true;

        this.StatusView(true, "Getting Adjustment Reason....");

        AdjReasonCodes();

    }


    //region Activity Result Listener
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {

                // Clearing auto_check first means the CheckTask call at the end changes nothing
                // unless the status "0" case turns it back on. For example, backing out of the
                // branch screen with RESULT_CANCELED skips the switch and leaves the picker
                // closed.
                session = new LOCAL_SESSION(curActivity);
                auto_check = false;


                if (result.getResultCode() == RESULT_OK) {

                    Intent data = result.getData();
                    if (data != null) {

                        Bundle bundle = data.getExtras();

                        String STATUS = "";
                        String MSG = "";

                        SysBranch BRANCH = null;
                        SYSWH WH = null;

                        if (bundle != null) {
                            // Both a missing bundle and a missing key give an empty status, which
                            // matches no case, so only the closing CheckTask runs.
                            STATUS = bundle.containsKey("Status") ? bundle.getString("Status") : "";

                            MSG = bundle.containsKey("Message") ? bundle.getString("Message") : "";
                            // When both keys are present, "MSG" wins over "Message".
                            MSG = bundle.containsKey("MSG") ? bundle.getString("MSG") : MSG;


                        }

                        //region Action Section

                        switch (Objects.requireNonNull(STATUS).toLowerCase()) {

                            case "0"://Success
                                if (!Objects.requireNonNull(MSG).isEmpty()) {
                                    SuccessDialog(MSG);
                                }

                                //Branch
                                if (bundle != null && bundle.containsKey("BRANCH")) {
                                    BRANCH = (SysBranch) bundle.get("BRANCH");

                                    if (BRANCH != null) {
                                        // One branch fills Branch, FromBranch and ToBranch, so the
                                        // adjustment stays within a single location; a different
                                        // branch clears the warehouse, which is then picked again.
                                        if (!BRANCH.Branch.equals(mRECORD.FromBranch)) {
                                            mRECORD.FromWH = "";
                                            mRECORD.ToWH = "";
                                        }
                                        mRECORD.Branch = BRANCH.Branch;
                                        mRECORD.FromBranch = BRANCH.Branch;
                                        mRECORD.ToBranch = BRANCH.Branch;
                                        mRECORD.FromBranch_Desc = BRANCH.BRName;
                                        mRECORD.ToBranch_Desc = BRANCH.BRName;
                                    }
                                }

                                //WH
                                if (bundle != null && bundle.containsKey("SYSWH")) {
                                    // One warehouse fills both the from and to sides, just as the
                                    // branch does.
                                    WH = (SYSWH) bundle.get("SYSWH");

                                    if (WH != null) {
                                        mRECORD.FromWH = WH.WH;
                                        mRECORD.FromWH_Desc = WH.WHNAME;
                                        mRECORD.ToWH = WH.WH;
                                        mRECORD.ToWH_Desc = WH.WHNAME;
                                    }
                                }

                                // Lets the closing CheckTask move on to the next missing field,
                                // e.g. from branch to warehouse.
                                auto_check = true;
                                break;
                            // Shows the error and leaves auto_check false, so no picker is
                            // reopened.
                            case "1"://Error
                                if (!Objects.requireNonNull(MSG).isEmpty()) {
                                    ErrorDialog(MSG);
                                }
                                break;
                            case "x"://Cancel
                                // Finishes without calling setResult.
                                curActivity.finish();
                                break;
                            case "xx"://Restart
                                // Reloads the global settings if they are empty, then starts the
                                // splash screen in place of this one.
                                DB_INI();

                                //Restarting Application
                                Intent intent = new Intent(curActivity, SplashActivity.class);
                                startActivity(intent);
                                curActivity.finish();
                                break;
                        }

                        //endregion


                    }


                }


                // Runs for every result, including RESULT_CANCELED and a null data intent, but
                // does something only when auto_check is true.
                CheckTask();


            });
    //endregion

    void CheckTask() {

        // When auto_check is false, nothing is created or refreshed, not even the button labels.
        if (auto_check) {

            if (mRECORD == null) {
                // Defaults for a new open document: company and branch come from the logged-in
                // account, and TranDate and AP are both taken from the current date through the
                // Utils formats, with AP turned into an int.
                mRECORD = new STKDocHead();
                mRECORD.CO = GLOBAL_SESSION.ACCOUNT_COMPANY;
                mRECORD.Branch = GLOBAL_SESSION.ACCOUNT_BRANCH;
                mRECORD.TxTp = "STKADJ";
                mRECORD.Details = "Stock Adjustment";
                mRECORD.Status = "O";
                mRECORD.StockTake = "N";
                mRECORD.TranDate = Utils.dateFormat.format(new Date());
                mRECORD.AP = Utils.String2Int(Utils.APFormat.format(new Date()));
            }

            // Branch is checked first. The warehouse and reason steps are reached only once
            // FromBranch is set, so one call opens at most one picker.
            if (mRECORD.FromBranch != null && !mRECORD.FromBranch.isEmpty()) {

                btnBranch.setText(mRECORD.FromBranch_Desc);
                btnBranch.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_depot_48px), null, curActivity.getResources().getDrawable(R.drawable.ok_32px), null);

                //WH
                if (mRECORD.FromWH == null || mRECORD.FromWH.isEmpty()) {
                    btnWH.setText("Click To Select Warehouse");
                    btnWH.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_warehouse_48px), null, curActivity.getResources().getDrawable(R.drawable.icons8_no_entry_48px), null);
                    // Returning here keeps the reason fetch from starting while the warehouse
                    // screen is open. The reason step runs on the CheckTask that follows the
                    // warehouse result.
                    SelectWH();
                    return;
                } else {
                    btnWH.setText(mRECORD.FromWH_Desc);
                    btnWH.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_warehouse_48px), null, curActivity.getResources().getDrawable(R.drawable.ok_32px), null);
                }

                //REASON
                if (mRECORD.AdjReason == null || mRECORD.AdjReason.isEmpty()) {

                    btnReason.setText("Click To Select Adjustment Reason");
                    btnReason.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_adjust_48px), null, curActivity.getResources().getDrawable(R.drawable.icons8_no_entry_48px), null);

                    // Once the reason is set, a later CheckTask only refreshes the labels.
                    SelectReason();
                } else {
                    btnReason.setText(mRECORD.AdjReason);
                    btnReason.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_adjust_48px), null, curActivity.getResources().getDrawable(R.drawable.ok_32px), null);
                }

            }
            else {
                btnBranch.setText("Click To Select Branch");
                btnBranch.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_depot_48px), null, curActivity.getResources().getDrawable(R.drawable.icons8_no_entry_48px), null);
                // Opens the branch screen whenever FromBranch is null or empty, which is how the
                // screen starts.
                SelectBranch();
            }

        }

    }

    //region Activity Code


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the control loaders, because they look views up with
        // findViewById.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_document);

        try {
            Binding(SplashActivity.class);


            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);


            //region Set Super

            this.curActivity = this;
            // curActivity and session are set before DB_INI and the loaders, since both use them.
            session = new LOCAL_SESSION(this);
            //endregion


            DB_INI();

            loadHeader_Controls();
            loadMain_Controls();


        } catch (Exception ex) {
            // Any setup failure, including a missing view, is shown as a toast and the activity
            // stays open.
            ex.fillInStackTrace();

            Toast.makeText(this, "Window Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();

        }


    }


    @Override
    public void onBackPressed() {
        // Routes system back through Out so the caller gets the same Status "0" result as from the
        // back button.
        Out();
    }
    //endregion

    //region Rest API Run




    @SuppressLint("CheckResult")
    private void AdjReasonCodes() {

        // Calls GetAdjReasons with an empty string on an io thread and handles the list on the
        // main thread. Nothing keeps the subscription, so it is never disposed.
        Observable.fromCallable(() -> GLOBAL_SESSION.connection.GetAdjReasons("")).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<STKAdjReasons>>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<STKAdjReasons> values) {

                // Clears the "Getting Adjustment Reason" status set by SelectReason.
                StatusView(false, "");

                try {
                    BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                    dialog.setContentView(R.layout.dialog_select_object);
                    ImageButton done = dialog.findViewById(R.id.btnClose);
                    TextView lblMessage = dialog.findViewById(R.id.message);
                    ListView lvResults = dialog.findViewById(R.id.lstResults);

                    lblMessage.setText(Utils.fromHtml("Please Select <b>Adjustment Reason</b>"));

                    // Clearing auto_check before dismissing makes the dismiss listener's CheckTask
                    // do nothing. Without it, closing a dialog with no reason chosen would fetch
                    // and open the list again.
                    done.setOnClickListener(view -> {
                        auto_check = false;
                        dialog.dismiss();
                    });


                    ListAdjustReasonSelectAdapter adapter = new ListAdjustReasonSelectAdapter(curActivity, values);
                    lvResults.setAdapter(adapter);


                    // Tapping a row reports its position, which indexes the same list the adapter
                    // shows.
                    adapter.setOnManipulateListener((view, position) -> {

                        STKAdjReasons reason = values.get(position);

                        try {


                            // A valid pick stores the code and dismisses. auto_check is still true
                            // from SelectReason, so the dismiss listener's CheckTask shows the
                            // code on the reason button.
                            if (reason != null && !reason.CODE.isEmpty()) {

                                mRECORD.AdjReason = reason.CODE;
                                dialog.dismiss();

                            } else {
                                StatusView(false, "");
                                ErrorDialog("Invalid Record!!");

                            }


                        } catch (Exception ex) {
                            StatusView(false, "");
                            ErrorDialog(ex.getMessage());
                        }


                    });

                    // Both ways out of the dialog, close button or pick, go through this listener.
                    dialog.setOnDismissListener(dialogInterface -> CheckTask());

                    // A leftover message on the connection is shown as an error, but the reason
                    // list is still shown after it.
                    if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                        ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString());
                    }


                    dialog.show();


                } catch (Exception ex) {
                    StatusView(false, "");

                    ErrorDialog(ex.getMessage());
                }


            }

            @Override
            public void onError(Throwable e) {
                StatusView(false, "");
                ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });

    }

    private void SaveRecord() {

        // A failing save is turned into the same SparseArray shape, code "E-0006" at key 0 and the
        // message at key 1, so onNext handles both outcomes the same way.
        Observable.fromCallable(() -> {

            SparseArray<String> output = new SparseArray<>();

            try {
                output = GLOBAL_SESSION.connection.SaveSTKDocHeader(mRECORD, new ArrayList<>());
            } catch (Exception ex) {
                ex.fillInStackTrace();

                output.put(0, "E-0006");
                output.put(1, ex.getMessage());
            }


            return output;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(SparseArray<String> values) {

                // Clears the "Saving...." status set by SaveTask, whatever the outcome.
                StatusView(false, "");

                try {
                    //Success
                    if (Utils.Number_Map_String(values, 0).equalsIgnoreCase("0")) {

                        String docNo = Utils.Number_Map_String(values, 2);


                        // The returned number becomes the record's DocNo before the local header
                        // is updated, so the local copy carries the number the save assigned.
                        mRECORD.DocNo = Utils.String2Int(docNo);
                        GLOBAL_SESSION.myDB.updateStkDocHdr(mRECORD);
                        // Removes any local detail rows stored under the same company, branch,
                        // type and number.
                        GLOBAL_SESSION.myDB.deleteStkDocDet(mRECORD.CO, mRECORD.Branch, mRECORD.TxTp, String.valueOf(mRECORD.DocNo));

                        // Stores the transaction type and the document number in the app's private
                        // preferences, named after app_name, under CURRENT_TXTP and CURRENT_DOCNO.
                        SharedPreferences sharedPreferences = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("CURRENT_TXTP", mRECORD.TxTp);
                        editor.putString("CURRENT_DOCNO", docNo);
                        editor.apply();

                        Intent output = new Intent();
                        // Status "7" tells the caller a document was created, unlike the Status
                        // "0" that Out returns.
                        output.putExtra("Status", "7");

                        setResult(RESULT_OK, output);
                        curActivity.finish();
                    }
                    //Error
                    else {

                        // The record stays on screen with its fields, so the user can retry the
                        // save.
                        ErrorDialog(Utils.Number_Map_String(values, 1));
                    }


                } catch (Exception ex) {

                    ErrorDialog(ex.getMessage());
                }


            }

            @Override
            public void onError(Throwable e) {
                // Errors outside the callable, such as one thrown in onNext, end up here.
                ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });

    }


    //endregion


}
