/*
 * Checks shared helpers and session rules: Utils parsing and rounding, parameter loading per user,
 * and how a picker behaves when the server cannot be reached.
 */
package com.solrinix.genstockadjustment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.SparseArray;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genstockadjustment.view.SelectBranchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GenesisCoreTest extends AppTestBase {
    @Test
    public void adjustTypeCodesAndNumberRules() {
        String[] entries = context.getResources().getStringArray(R.array.adjust_types);
        // StripCode takes the code out of each adjust_types entry; entry 0 is left out here.
        assertEquals("A", Utils.StripCode(entries[1]));
        assertEquals("S", Utils.StripCode(entries[2]));
        assertEquals("U", Utils.StripCode(entries[3]));
        // Text that does not parse as a number gives 0 instead of throwing, and String2Int trims
        // spaces.
        assertEquals(0f, Utils.String2Float("3,x"), 0);
        assertEquals(12, Utils.String2Int(" 12 "));
        // 115.004 - 100 carries float error; rounding to 2 places gives exactly 15.0.
        assertEquals(15.0f, Utils.sg_RoundTo(115.004f - 100.0f, 2), 0);
        // A missing key reads as an empty string, not null.
        assertEquals("", Utils.Number_Map_String(new SparseArray<>(), 2));
    }

    @Test
    public void parametersLoadOnlyForTheSignedInUser() throws Exception {
        MainActivity menu = signIn();
        assertEquals("01", Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 6));
        assertEquals("HQ", GLOBAL_SESSION.ACCOUNT_BRANCH);
        // Parameters stored when ADMIN signed in do not load for CLERK, which gets E-0002.
        assertEquals("E-0002", GLOBAL_SESSION.LoadLocalParameters(menu, "CLERK").get(0));
        assertEquals("0", GLOBAL_SESSION.LoadLocalParameters(menu, "ADMIN").get(0));
    }

    @Test
    public void aPickerThatCannotReachTheServerReportsAndCloses() throws Exception {
        // With the server stopped first, the picker's load fails with a refused connection.
        server.stop();
        SelectBranchActivity branches = launch(SelectBranchActivity.class);
        waitFor(() -> dialogMessage().contains("refused"));
        assertTrue(GLOBAL_SESSION.connection.ErrorMessage.length() > 0);
        Dialog error = ShadowDialog.getLatestDialog();
        // Dismissing the error dialog finishes the picker.
        error.dismiss();
        settle();
        assertTrue(branches.isFinishing());
    }
}
