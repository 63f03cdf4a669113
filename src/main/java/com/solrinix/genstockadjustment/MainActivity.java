/*
 * Runs the stock-adjustment home screen. onCreate loads global settings if needed, builds the
 * header, footer and menu controls, and then loads local parameters off the main thread before
 * showing the user's menu. Every child screen is started through one result launcher. Its callback
 * re-reads the local session and acts on the returned Status extra: it shows a dialog, imports a
 * chosen document, reopens details, finishes, or restarts at the splash screen. A network
 * receiver, active between onResume and onPause, swaps the logo between two cloud icons.
 */
package com.solrinix.genstockadjustment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.solrinix.genesis_core.ConnectionsActivity;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.ActionListenerCallback;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.STKDocDetail;
import com.solrinix.genesis_core.model.STKDocHead;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genstockadjustment.view.AvailableActivity;
import com.solrinix.genstockadjustment.view.DetailActionActivity;
import com.solrinix.genstockadjustment.view.NewDocumentActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

public class MainActivity extends MyAppActivity {
    private Button  btnContinue;
    /**
     * Replaced with a fresh LOCAL_SESSION each time a child screen returns, so USERCODE and
     * CURRENT_DOCNO are read again after a child may have changed them.
     */
    private LOCAL_SESSION session;
    private ImageView imgLogo,picMain;
    private TextView txtTitle;
    /**
     * Set to this in onCreate; the receiver, launcher callback, dialogs and loaders all use it, so
     * they depend on onCreate having run first.
     */
    private MyAppActivity curActivity = null;
    // Background loads still running; disposed when this screen is destroyed.
    private final CompositeDisposable loads = new CompositeDisposable();
    /**
     * Acts only on broadcasts whose action equals network_status, ignoring case; a missing
     * server_reachable extra counts as false and shows the crossed cloud.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")){
                    boolean isInternetAvailable = intent.getBooleanExtra("server_reachable", false);
                    if(isInternetAvailable){
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));

                    } else {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                    }
                }
            }catch (Exception ex) {
                ex.fillInStackTrace();
            }
        }
    };
    /**
     * Registered as a field initializer, so it is in place before the activity starts, as the
     * Activity Result API requires; because every child screen goes through it, one callback
     * handles all returns.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    // Runs on every return, whatever the result code, so the Continue button
                    // follows CURRENT_DOCNO even after a child was cancelled.
                    session = new LOCAL_SESSION(curActivity);
                    btnContinue.setVisibility(session.CURRENT_DOCNO.isEmpty() ? View.GONE : View.VISIBLE);

                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Bundle args = data.getExtras();
                            String Status = "";
                            String Message = "";
                            STKDocHead docHead = null;
                            if (args != null) {
                                if (args.containsKey("Status")) Status = args.getString("Status");
                                if (args.containsKey("Message")) Message = args.getString("Message");
                                // When both Message and MSG are present, MSG wins because it is
                                // read last.
                                if (args.containsKey("MSG")) Message = args.getString("MSG");
                            }


                            // Status defaults to empty, which matches no case, so nothing more
                            // happens; lower-casing lets X and XX reach the lower-case cases.
                            switch (Objects.requireNonNull(Status).toLowerCase()) {
                                case "1":
                                    if (!Objects.requireNonNull(Message).isEmpty()) ErrorDialog(Message);
                                    break;
                                case "0":
                                    if (!Objects.requireNonNull(Message).isEmpty()) SuccessDialog(Message);

                                    // With Status 0, a STKDOCHEAD extra is treated as a chosen
                                    // document header, which is imported locally and then opened
                                    // on the detail screen.
                                    if(args != null && args.containsKey("STKDOCHEAD")){
                                        docHead = (STKDocHead) args.get("STKDOCHEAD");
                                        if(docHead != null) ImportDocument(docHead);
                                    }
                                    break;
                                case "7":
                                    // An expired sign-in signs out here and opens no document.
                                    if (!ProcessSignInTimer()) break;
                                    RefreshWindow();
                                    Intent intent = new Intent(curActivity, DetailActionActivity.class);
                                    launchActivity.launch(intent);
                                    break;
                                case "x":
                                    curActivity.finish();
                                    break;
                                case "xx":
                                    // Reloads global settings only if they are empty before
                                    // handing control back to the splash screen and finishing.
                                    DB_INI();
                                    intent = new Intent(curActivity, SplashActivity.class);
                                    startActivity(intent);
                                    curActivity.finish();
                                    break;
                            }
                        }
                    }

                }
            });

    /**
     * Builds a two-button closing dialog. Close just finishes this activity, Logout signs out and
     * restarts at the splash screen with the current module and app id, and the close icon only
     * dismisses the dialog.
     */
    void Out()
    {
        BoldDialog dlg = new BoldDialog(curActivity, Gravity.CENTER);
        dlg.setContentView(R.layout.dialog_query);
        TextView title = dlg.findViewById(R.id.title);
        TextView message = dlg.findViewById(R.id.message);

        ImageButton btnClose = dlg.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> dlg.dismiss());

        Button btnLogout,btnExit;
        btnLogout = dlg.findViewById(R.id.btnYes);
        btnExit  = dlg.findViewById(R.id.btnNo);
        btnExit.setOnClickListener(view -> {
            dlg.dismiss();
            curActivity.finish();
        });

        btnLogout.setOnClickListener(v -> {
            try {
                // The success and error callbacks both go to the splash screen, so a failed
                // sign-out still leaves this screen.
                GLOBAL_SESSION.SignOut(curActivity,GLOBAL_SESSION.CURRENT_APPID, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> response) {
                        Intent intent = new Intent(curActivity,SplashActivity.class);
                        intent.putExtra("MODULE",GLOBAL_SESSION.CURRENT_MODULE);
                        intent.putExtra("APPID",GLOBAL_SESSION.CURRENT_APPID);
                        startActivity(intent);
                        curActivity.finish();
                    }

                    @Override
                    public void onActionError(Throwable err) {
                        Intent intent = new Intent(curActivity,SplashActivity.class);
                        intent.putExtra("MODULE",GLOBAL_SESSION.CURRENT_MODULE);
                        intent.putExtra("APPID",GLOBAL_SESSION.CURRENT_APPID);
                        startActivity(intent);
                        curActivity.finish();
                    }
                });
            }catch (Exception ex) {
                Toast.makeText(curActivity,"Button Close: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            // Dismissed as soon as SignOut has been started, without waiting for either callback.
            dlg.dismiss();
        });

        btnExit.setText("[Close]");
        btnLogout.setText("[Logout]");
        title.setText(Utils.fromHtml("Closing"));
        message.setText(Utils.fromHtml("Select Closing Method:"));


        dlg.show();
    }

    /**
     * Initializes global settings only when SETTINGS is empty, so calling it on every create or
     * restart does not reload settings already held.
     */
    void DB_INI()
    {
        if(GLOBAL_SESSION.SETTINGS.size() == 0)
        {
            GLOBAL_SESSION.ini(curActivity, GLOBAL_SESSION.CURRENT_APPID);
        }
    }

    /**
     * The header shows the bold app name followed by the current profile's primary database name.
     * The logo's first icon comes from a direct connectivity check and is later updated by the
     * network receiver.
     */
    void loadHeader_Controls() {
        TextView txt = findViewById(R.id.txtHeader);
        Spanned s = Utils.fromHtml("<b>" + getResources().getString(R.string.app_name) + "</b>" + " //" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME);
        txt.setText(s);
        ImageButton btn = findViewById(R.id.btnPower);
        btn.setOnClickListener(v -> Out());
        imgLogo = findViewById(R.id.imgLogo);
        if(Utils.isNetworkConnected(curActivity))
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        else
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
    }

    /**
     * The footer shows the app version and the sign-in time. The settings and connections screens
     * both receive the user code and return through the shared launcher, so their results pass
     * through the same Status switch.
     */
    void loadFooter_Controls()
    {
        TextView txt = findViewById(R.id.txtFooter);

        Spanned s = Utils.fromHtml(" v: <b>" + Utils.getMyVersion(curActivity)  + "</b>" + " | Last Login: <b>" + GLOBAL_SESSION.SIGNIN_TIME + "</b>");
        txt.setText(s);

        ImageButton btnSettings = findViewById(R.id.btnSettings);
        ImageButton btnDB = findViewById(R.id.btnDB);

        btnSettings.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(curActivity, SettingsActivity.class);
                intent.putExtra("USERCODE",session.USERCODE);
                intent.putExtra("SHOW_RESET",true);
                launchActivity.launch(intent);
            } catch (Exception e)
            {
                Toast.makeText(curActivity,"Button OK: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        btnDB.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(curActivity, ConnectionsActivity.class);
                intent.putExtra("USERCODE",session.USERCODE);
                launchActivity.launch(intent);
            } catch (Exception e)
            {
                Toast.makeText(curActivity,"Button OK: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Finds the menu views, including btnContinue, which the launcher callback and RefreshWindow
     * later use. SetupPage is called last so that every view it updates is already assigned.
     */
    void loadMain_Controls() {


        picMain = findViewById(R.id.picMain);
        txtTitle = findViewById(R.id.txtTitle);

        Button btnNewStockAdjustment = findViewById(R.id.btnNewStockAdjustment);
        Button btnAvailableAdjustment = findViewById(R.id.btnAvailableAdjustment);
        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(v -> {
            Intent intent = new Intent(curActivity, DetailActionActivity.class);
            launchActivity.launch(intent);
        });

        btnNewStockAdjustment.setOnClickListener(v -> NewDocument());

        btnAvailableAdjustment.setOnClickListener(view -> {
            Intent intent = new Intent(curActivity, AvailableActivity.class);
            // The list screen is opened with SELECTABLE set to true; whatever it returns is
            // handled by the shared callback.
            intent.putExtra("SELECTABLE",true);
            launchActivity.launch(intent);
        });

        SetupPage();
    }

    void NewDocument()
    {
        Intent intent = new Intent(curActivity, NewDocumentActivity.class);
        launchActivity.launch(intent);
    }

    /**
     * Returns false and starts sign-out when no sign-in time is recorded or when the third element
     * of getSignInDuration is above 24. For example, 25 triggers sign-out but 24 does not. If
     * reading that element throws, the method still returns true.
     */
    boolean ProcessSignInTimer()
    {
        try {
            List<?> hours = GLOBAL_SESSION.getSignInDuration();
            long duration = (Long) hours.get(2);
            if(GLOBAL_SESSION.SIGNIN_TIME.isEmpty() || duration > 24)
            {
                GLOBAL_SESSION.SignOut(curActivity, GLOBAL_SESSION.CURRENT_APPID, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> response) {
                        Intent intent = new Intent(curActivity, SplashActivity.class);
                        intent.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                        intent.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                        startActivity(intent);
                        curActivity.finish();
                    }

                    @Override
                    public void onActionError(Throwable err) {
                        Intent intent = new Intent(curActivity, SplashActivity.class);
                        intent.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                        intent.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                        startActivity(intent);
                        curActivity.finish();
                    }
                });
                // Returns before the sign-out callback fires, so callers stop at once while
                // navigation to the splash screen happens later.
                return false;
            }
        }catch (Exception ex) {
            ex.fillInStackTrace();
        }
        return true;
    }

    /**
     * Does nothing more when sign-in has expired. Otherwise it loads the profile image, titles the
     * menu with the user name, and shows Continue only when a current document number is stored.
     */
    void RefreshWindow()
    {
        try {
            if(!ProcessSignInTimer()) return;

            Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360,picMain);

            txtTitle.setText(session.USERNAME + "'s MENU");

            btnContinue.setVisibility(session.CURRENT_DOCNO.isEmpty() ? View.GONE : View.VISIBLE);

        } catch (Exception ex){
            ErrorDialog(ex.getMessage());
        }
    }

    /**
     * Runs in order: curActivity and session are set before the loaders because they read both.
     * Settings are ensured before the header reads the current profile. Any exception skips the
     * remaining steps and shows its message.
     */
    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            curActivity = this;
            session = new LOCAL_SESSION(this);



            DB_INI();

            loadHeader_Controls();

            loadFooter_Controls();

            loadMain_Controls();



        } catch (Exception e)
        {
            e.fillInStackTrace();
            ErrorDialog(e.getMessage());
        }
    }

    /**
     * The receiver and NetworkCheckService are started here and stopped in onPause, so logo
     * updates arrive only while the screen is in the foreground. From Android 13 (TIRAMISU) the
     * exported flag must be given when registering, and older versions use the two-argument form.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            IntentFilter filter = new IntentFilter("network_status");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, filter);
            }
            Intent dataSyncIntent = new Intent(this, NetworkCheckService.class);
            startService(dataSyncIntent);

        } catch (Exception ex)
        {
            ex.fillInStackTrace();
            ErrorDialog(ex.getMessage());
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        try {
            // Pairs with registration in onResume. Unregistering a receiver that is not registered
            // throws IllegalArgumentException, which the catch shows as an error dialog.
            unregisterReceiver(networkStatusReceiver);
            Intent dataSyncIntent = new Intent(this, NetworkCheckService.class);
            stopService(dataSyncIntent);
        } catch (Exception ex)
        {
            ex.fillInStackTrace();
            ErrorDialog(ex.getMessage());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loads.dispose();
    }

    /**
     * Back opens the closing dialog instead of finishing directly.
     */
    @Override
    public void onBackPressed() {
        Out();
    }

    /**
     * Shows a wait status, then loads local parameters for the user on an io thread. The resulting
     * SparseArray is handled on the main thread, with key 0 as the code and key 1 as the message.
     */
    private void SetupPage()
    {
        StatusView(true,"Please Wait...");
        Observable.fromCallable(() -> {
                    SparseArray<String> response = new SparseArray<>();

                    try {

                        publishStatus("Getting Parameters...");
                        response = GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);

                    } catch (Exception e) {
                        e.fillInStackTrace();
                        // An exception during loading becomes code E-0006 with its message, so
                        // onNext handles it through FatalError rather than onError.
                        response.put(0,"E-0006");
                        response.put(1,e.getMessage());
                    }

                    return response;
                })
                .subscribeOn(Schedulers.io()) // Run in background thread
                .observeOn(AndroidSchedulers.mainThread()) // Show result on the main thread
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        loads.add(d);
                    }

                    @Override
                    public void onNext(@NonNull SparseArray<String> response) {
                        // The wait status is cleared before the code is checked, so it disappears
                        // on every outcome that reaches onNext.
                        StatusView(false,"");
                        try {
                            String code = Utils.Number_Map_String(response, 0);
                            String message = Utils.Number_Map_String(response, 1);

                            // Code 0 refreshes the window. 707 and 808 call BlockDialog with
                            // false, 707.1 calls it with true, and any other code goes to
                            // FatalError with both values.
                            if(code.equalsIgnoreCase("0"))
                            {
                                RefreshWindow();
                           } else if(code.equalsIgnoreCase("707") || code.equalsIgnoreCase("808")) {
                                BlockDialog(message, false);
                            } else if(code.equalsIgnoreCase("707.1")) {
                                BlockDialog(message, true);
                            } else {
                                FatalError(code, message);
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
     * Fetches detail rows for the header's transaction type and document number through the
     * connection. It then updates the local header, replaces that document's local detail rows,
     * and stores the type and number as current in preferences named after the app.
     */
    private void ImportDocument(STKDocHead docHead)
    {
        StatusView(true,"Importing <b>" + docHead.DocNo + "</b>...");
        Observable.fromCallable(() -> {
                    List<STKDocDetail> details;
                    SparseArray<String> response = new SparseArray<>();

                    try {
                        // Details are fetched before any local write, so a failed fetch leaves the
                        // local header, rows and preferences unchanged.
                        details = GLOBAL_SESSION.connection.SearchStkDocDetails( docHead.TxTp,  docHead.DocNo);
                        if(GLOBAL_SESSION.myDB.updateStkDocHdr(docHead))
                        {
                            // Deleting first and then creating means the local rows end up exactly
                            // as the fetched list. Rows are matched by company, branch,
                            // transaction type and document number.
                            GLOBAL_SESSION.myDB.deleteStkDocDet(docHead.CO,docHead.Branch,docHead.TxTp, String.valueOf(docHead.DocNo));
                            GLOBAL_SESSION.myDB.createStkDocDet(details);
                            SharedPreferences sp;
                            SharedPreferences.Editor spe;
                            sp = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                            spe = sp.edit();
                            spe.putString("CURRENT_TXTP", docHead.TxTp);
                            spe.putString("CURRENT_DOCNO", String.valueOf(docHead.DocNo));
                            // apply writes to disk in the background, so the values are visible in
                            // memory at once without blocking the io thread.
                            spe.apply();
                            response.put(0,"0");
                            response.put(1,"Success");
                        }
                        else
                        {
                            // When the header update returns false, detail rows and preferences
                            // are left as they were, and E-0001 is reported.
                            response.put(0,"E-0001");
                            response.put(1,"Failed To Save Local Document");
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                        response.put(0,"E-0006");
                        response.put(1,e.getMessage());
                    }

                    return response;
                })
                .subscribeOn(Schedulers.io()) // Run in background thread
                .observeOn(AndroidSchedulers.mainThread()) // Show result on the main thread
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        loads.add(d);
                    }

                    @Override
                    public void onNext(@NonNull SparseArray<String> response) {
                        StatusView(false,"");
                        try {
                            String code = Utils.Number_Map_String(response, 0);
                            String message = Utils.Number_Map_String(response, 1);

                            // On success the detail screen opens through the shared launcher,
                            // whose callback later re-reads the session and updates Continue. Any
                            // other code shows its message.
                            if(code.equalsIgnoreCase("0"))
                            {
                                Intent intent = new Intent(curActivity, DetailActionActivity.class);
                                launchActivity.launch(intent);

                            } else {
                                ErrorDialog(message);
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
