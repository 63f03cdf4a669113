/*
 * Decides at launch between a stored session and the sign-in form. onCreate records the module and
 * app id in GLOBAL_SESSION and initialises it, then SignedIn checks the stored parameters. On
 * success OpenMenu starts MainActivity and finishes this screen. Otherwise loadMain_Controls wires
 * the button so that SignIn calls GLOBAL_SESSION.SignIn on an io thread and returns to the main
 * thread to open the menu or show the error.
 */
package com.solrinix.genstockadjustment;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The start: loads the settings and opens the menu when a sign-in of at most 24 hours is stored,
 * else signs the user in. Extras MODULE and APPID, when given, choose the module and app.
 */
public class SplashActivity extends MyAppActivity {
    /**
     * Set in onCreate before any other method runs; the helpers and the background callable use it
     * as the activity.
     */
    private MyAppActivity curActivity = null;
    private EditText edtUser, edtPassword;

    /**
     * Finishing this screen means Back from the menu does not return to sign-in.
     */
    void OpenMenu() {
        startActivity(new Intent(curActivity, MainActivity.class));
        curActivity.finish();
    }

    /**
     * True only when the stored parameters load with code "0", a sign-in time is stored, and
     * element 2 of getSignInDuration is at most 24; any other code, such as the "E-0002" seen for
     * a user with no stored parameters, leads to the form, and exceptions reach onCreate's catch.
     */
    boolean SignedIn() throws Exception {
        LOCAL_SESSION session = new LOCAL_SESSION(curActivity);
        SparseArray<String> response = GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        return Utils.Number_Map_String(response, 0).equals("0") && !GLOBAL_SESSION.SIGNIN_TIME.isEmpty()
                && GLOBAL_SESSION.getSignInDuration().get(2) <= 24;
    }

    void loadMain_Controls() {
        edtUser = findViewById(R.id.edtUser);
        edtPassword = findViewById(R.id.edtPassword);
        Button btnSignIn = findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(v -> SignIn());
    }

    void SignIn() {
        String userCode = edtUser.getText().toString().trim();
        // Unlike the user code, the password is not trimmed, so surrounding spaces are part of it.
        String password = edtPassword.getText().toString();
        StatusView(true, "Signing In <b>" + userCode + "</b>...");
        Observable.fromCallable(() -> {
                    SparseArray<String> response = new SparseArray<>();
                    try {
                        response = GLOBAL_SESSION.SignIn(curActivity, userCode, password);
                    } catch (Exception e) {
                        // An exception from SignIn becomes an E-0006 response carrying its
                        // message, so the subscriber reports it like any other failed code.
                        response.put(0, "E-0006");
                        response.put(1, e.getMessage());
                    }
                    return response;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The status view is hidden first, on both the success and the failure branch.
                    StatusView(false, "");
                    // Only code "0" opens the menu; any other code shows entry 1 of the response.
                    if (Utils.Number_Map_String(response, 0).equals("0")) OpenMenu();
                    else ErrorDialog(Utils.Number_Map_String(response, 1));
                }, e -> ErrorDialog(e.getMessage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;

            Bundle extras = getIntent().getExtras();
            // Without extras, or without the key, the module defaults to STKADJ and the app id to
            // this build's application id.
            GLOBAL_SESSION.CURRENT_MODULE = extras != null && extras.containsKey("MODULE") ? extras.getString("MODULE") : "STKADJ";
            GLOBAL_SESSION.CURRENT_APPID = extras != null && extras.containsKey("APPID") ? extras.getString("APPID") : BuildConfig.APPLICATION_ID;
            // Must follow the two assignments, since it is given the app id just chosen.
            GLOBAL_SESSION.ini(curActivity, GLOBAL_SESSION.CURRENT_APPID);

            // When the stored session is valid, the form controls are never wired and the method
            // returns after opening the menu.
            if (SignedIn()) {
                OpenMenu();
                return;
            }
            loadMain_Controls();
        } catch (Exception ex) {
            // Any exception in the steps above is shown in an error dialog, and the steps after
            // the failing one do not run.
            ErrorDialog(ex.getMessage());
        }
    }
}
