/*
 * Shows the connection profile GLOBAL_SESSION currently holds and saves edits to the preferences
 * named by the app id, where GLOBAL_SESSION.ini reads them back; the caller learns the outcome
 * only from the Status extra.
 */
package com.solrinix.genesis_core;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;

/**
 * Edits the connection profile: the ERP server's address and the database name. Saving returns
 * Status "xx", so that the caller re-initialises with the new profile; leaving returns "0".
 */
public class ConnectionsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connections);

        EditText edtServer = findViewById(R.id.edtServer);
        EditText edtDatabase = findViewById(R.id.edtDatabase);
        edtServer.setText(GLOBAL_SESSION.CurrentProfile.SERVER_URL);
        edtDatabase.setText(GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME);

        findViewById(R.id.btnSave).setOnClickListener(v -> {
            String server = edtServer.getText().toString().trim();
            // An empty server address is refused, but an empty database name is saved as it is.
            if (server.isEmpty()) {
                edtServer.setError("Please Enter Server Address..");
                return;
            }
            // commit writes synchronously, so the new values are stored before the caller receives
            // "xx" and re-reads them.
            getSharedPreferences(GLOBAL_SESSION.CURRENT_APPID, MODE_PRIVATE).edit()
                    .putString("SERVER_URL", server)
                    .putString("DB_NAME", edtDatabase.getText().toString().trim()).commit();
            // Empty SETTINGS is the session's "not loaded" mark, so GLOBAL_SESSION.SignOut, for
            // one, calls ini again before using the connection.
            GLOBAL_SESSION.SETTINGS.clear();
            Finish("xx");
        });
        findViewById(R.id.btnBack).setOnClickListener(v -> Finish("0"));
    }

    /**
     * The result code is always RESULT_OK; only Status tells a save ("xx") from leaving ("0").
     */
    private void Finish(String status) {
        setResult(RESULT_OK, new Intent().putExtra("Status", status));
        finish();
    }
}
