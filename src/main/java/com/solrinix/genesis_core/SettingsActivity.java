/*
 * Lists the signed-in user and the loaded settings as HTML text, and optionally offers a reset
 * that deletes the local SQLite store and forgets the stored current document. Both buttons finish
 * with RESULT_OK and a Status extra.
 */
package com.solrinix.genesis_core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Shows the settings and, with SHOW_RESET, resets the local data: the stored documents and the
 * current document. Returns Status "xx" after a reset, so that the caller re-initialises, else "0".
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // USERCODE comes from the starting intent; when it is absent, concatenation shows it as
        // "null".
        StringBuilder text = new StringBuilder("User: <b>" + getIntent().getStringExtra("USERCODE") + "</b>");
        // Copying into a TreeMap lists the settings sorted by key, e.g. DB_NAME before SERVER_URL,
        // whatever the HashMap's order.
        for (Map.Entry<String, String> setting : new TreeMap<>(GLOBAL_SESSION.SETTINGS).entrySet()) {
            text.append("<br>").append(setting.getKey()).append(": <b>").append(setting.getValue()).append("</b>");
        }
        ((TextView) findViewById(R.id.txtSettings)).setText(Utils.fromHtml(text.toString()));

        Button btnReset = findViewById(R.id.btnReset);
        // The reset button stays hidden unless the caller passes SHOW_RESET as true.
        btnReset.setVisibility(getIntent().getBooleanExtra("SHOW_RESET", false) ? View.VISIBLE : View.GONE);
        btnReset.setOnClickListener(v -> {
            // The helper is closed before its file is deleted; myDB keeps pointing at the closed
            // helper until ini creates a new one.
            GLOBAL_SESSION.myDB.close();
            deleteDatabase(GLOBAL_SESSION.myDB.getDatabaseName());
            // The current document keys live in the preferences named by the app name, the file
            // LOCAL_SESSION reads, not in the app-id file that holds the profile.
            getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit()
                    .remove("CURRENT_TXTP").remove("CURRENT_DOCNO").commit();
            GLOBAL_SESSION.SETTINGS.clear();
            Finish("xx");
        });
        findViewById(R.id.btnBack).setOnClickListener(v -> Finish("0"));
    }

    private void Finish(String status) {
        setResult(RESULT_OK, new Intent().putExtra("Status", status));
        finish();
    }
}
