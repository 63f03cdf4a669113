package com.solrinix.genesis_core.model;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.solrinix.genesis_core.control.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Base of every screen: the "please wait" view, message dialogs, and the barcode scanner. The
 * scanner is a device; it hands each scan to the app as a broadcast of SCAN_ACTION with the
 * scanned text in the extra SCAN_DATA.
 */
public class MyAppActivity extends AppCompatActivity {
    public static final String SCAN_ACTION = "com.solrinix.genesis_core.SCAN";
    public static final String SCAN_DATA = "SCAN_DATA";

    public AlertDialog msgDialog;
    private Class<?> startScreen;
    private Dialog statusDialog;
    private TextView statusText;
    private OnScanListner onScanListner;

    public interface OnScanListner {
        void onScan(String msg, String DATE_TIME);
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (onScanListner != null) {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                onScanListner.onScan(Objects.toString(intent.getStringExtra(SCAN_DATA), ""), time);
            }
        }
    };

    /** Remembers the screen a restart goes back to, and listens to the scanner. */
    public void Binding(Class<?> startScreen) {
        this.startScreen = startScreen;
        IntentFilter filter = new IntentFilter(SCAN_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(scanReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (startScreen != null) unregisterReceiver(scanReceiver);
    }

    public void setOnScanListner(OnScanListner listener) {
        onScanListner = listener;
    }

    /** Shows or hides the modal "please wait" view with its message. */
    public void StatusView(boolean show, String html) {
        if (statusDialog == null) {
            statusText = new TextView(this);
            statusText.setPadding(48, 48, 48, 48);
            statusDialog = new Dialog(this);
            statusDialog.setCancelable(false);
            statusDialog.setContentView(statusText);
        }
        statusText.setText(Utils.fromHtml(html));
        if (show) statusDialog.show();
        else statusDialog.dismiss();
    }

    /** Changes the "please wait" message; callable from any thread. */
    public void publishStatus(String html) {
        runOnUiThread(() -> {
            if (statusText != null) statusText.setText(Utils.fromHtml(html));
        });
    }

    public void ErrorDialog(String msg) {
        msgDialog = Utils.MessageDialog(this, "Error", msg, 1);
        msgDialog.show();
    }

    public void SuccessDialog(String msg) {
        msgDialog = Utils.MessageDialog(this, "Success", msg, 0);
        msgDialog.show();
    }

    private void Fatal(String title, String msg, Runnable afterwards) {
        msgDialog = Utils.MessageDialog(this, title, msg, 1);
        msgDialog.setCancelable(false);
        msgDialog.setOnDismissListener(dialog -> afterwards.run());
        msgDialog.show();
    }

    /** Shows the error, then restarts at the start screen. */
    public void FatalError(String code, String msg) {
        Fatal(("Error " + code).trim(), msg, () -> {
            startActivity(new Intent(this, startScreen));
            finish();
        });
    }

    public void FatalError(String msg, boolean close) {
        FatalError("", msg, close);
    }

    /** Shows the error, then closes this screen when close is set. */
    public void FatalError(String code, String msg, boolean close) {
        Fatal(("Error " + code).trim(), msg, () -> {
            if (close) finish();
        });
    }

    /** Shows why the app is blocked; unless the user may go on, closing it closes the app. */
    public void BlockDialog(String msg, boolean flag) {
        Fatal("Blocked", msg, () -> {
            if (!flag) finishAffinity();
        });
    }
}
