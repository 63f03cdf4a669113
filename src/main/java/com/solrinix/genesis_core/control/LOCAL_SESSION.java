package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrinix.genesis_core.R;

/**
 * The signed-in user and the current document, read from the preferences named by the app's name.
 */
public class LOCAL_SESSION {
    public String USERCODE, USERNAME, ACCOUNT_NO, CURRENT_TXTP, CURRENT_DOCNO;

    public LOCAL_SESSION(Context context) {
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        USERCODE = sp.getString("USERCODE", "");
        USERNAME = sp.getString("USERNAME", "");
        ACCOUNT_NO = sp.getString("ACCOUNT_NO", "");
        CURRENT_TXTP = sp.getString("CURRENT_TXTP", "");
        CURRENT_DOCNO = sp.getString("CURRENT_DOCNO", "");
    }
}
