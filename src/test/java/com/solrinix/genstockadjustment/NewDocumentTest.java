/*
 * Walks the new-document form from the menu. The branch picker opens as the form starts, the
 * warehouse picker follows, and the reason dialog appears once the warehouse is handed back; then
 * Done is pressed and the test checks what the server and the local store hold. Other tests cover
 * picker paging, the empty view, a reason without a code, and a reason list that fails to load.
 */
package com.solrinix.genstockadjustment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.model.STKDocHead;
import com.solrinix.genstockadjustment.view.DetailActionActivity;
import com.solrinix.genstockadjustment.view.NewDocumentActivity;
import com.solrinix.genstockadjustment.view.SelectBranchActivity;
import com.solrinix.genstockadjustment.view.SelectWHActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

public class NewDocumentTest extends AppTestBase {
    @Test
    public void newDocumentIsNumberedStoredAndOpened() throws Exception {
        MainActivity menu = signIn();
        NewDocumentActivity form = openForm(menu);

        // The form starts the branch picker itself as it opens.
        SelectBranchActivity branches = next(form, SelectBranchActivity.class);
        waitFor(() -> rows(branches) == 12);
        View jhb = row(branches, 1);
        assertEquals("JHB - Johannesburg", text(jhb.findViewById(R.id.txtTitle)));
        jhb.findViewById(R.id.btnSelect).performClick();
        back(form, branches);
        // The branch button shows only the name, without the code.
        assertEquals("Johannesburg", text(form, R.id.btnBranch));

        SelectWHActivity warehouses = next(form, SelectWHActivity.class);
        waitFor(() -> rows(warehouses) == 1);
        row(warehouses, 0).findViewById(R.id.btnSelect).performClick();
        back(form, warehouses);
        assertEquals("Johannesburg Main Store", text(form, R.id.btnWH));

        // The reason dialog opens by itself once the warehouse is handed back.
        waitFor(() -> dialogTitle().contains("Adjustment Reason"));
        pickInDialog(1, R.id.btn);
        // The reason button shows the picked code, not its description.
        assertEquals("CNT", text(form, R.id.btnReason));

        ((TextView) form.findViewById(R.id.txtRef)).setText("REF-77");
        ((TextView) form.findViewById(R.id.txtNotes)).setText("Shelf recount");
        click(form, R.id.btnDone);
        waitFor(form::isFinishing);
        back(menu, form);

        DetailActionActivity detail = next(menu, DetailActionActivity.class);
        waitFor(() -> text(detail, R.id.txtHeader).equals("Document: Stock Adjustment"));

        // The server's last document is the new one, numbered 16, holding the picked warehouse
        // code and the typed reference.
        JSONArray docs = server.data.getJSONArray("documents");
        JSONObject saved = docs.getJSONObject(docs.length() - 1);
        assertEquals(16, saved.getInt("DocNo"));
        assertEquals("JHB-MAIN", saved.getString("FromWH"));
        assertEquals("REF-77", saved.getString("Reference"));
        LOCAL_SESSION session = new LOCAL_SESSION(menu);
        assertEquals("16", session.CURRENT_DOCNO);
        // Looked up under company 01 and branch HQ, the local header still holds the picked branch
        // JHB and reason CNT.
        STKDocHead local = GLOBAL_SESSION.myDB.getStkDocHdr("01", "HQ", "STKADJ", 16);
        assertNotNull(local);
        assertEquals("JHB", local.Branch);
        assertEquals("CNT", local.AdjReason);
    }

    @Test
    public void pickerPagesTwelveRowsAtATime() throws Exception {
        // Launched directly, without signing in; the base class has already pointed the app at the
        // test server.
        SelectBranchActivity branches = launch(SelectBranchActivity.class);
        waitFor(() -> rows(branches) == 12);
        assertEquals("1/2", text(branches, R.id.txtFooter));
        // The first page has no << button and, once on the last page, there is no >>.
        assertEquals(Arrays.asList("1", "2", ">>"), pager(branches));

        branches.findViewById(R.id.pagePager).findViewWithTag(2).performClick();
        waitFor(() -> rows(branches) == 2);
        assertEquals("2/2", text(branches, R.id.txtFooter));
        assertEquals(Arrays.asList("<<", "1", "2"), pager(branches));
        assertEquals("RUS - Rustenburg", text(row(branches, 0).findViewById(R.id.txtTitle)));
    }

    @Test
    public void wordWithNoMatchShowsTheEmptyView() throws Exception {
        SelectBranchActivity branches = launch(SelectBranchActivity.class);
        waitFor(() -> rows(branches) == 12);
        // A partial lowercase word narrows the list to one branch.
        search(branches, "durb");
        waitFor(() -> rows(branches) == 1);
        search(branches, "nowhere");
        waitFor(() -> rows(branches) == 0);
        // With no rows, the empty form replaces the list.
        assertEquals(View.VISIBLE, branches.findViewById(R.id.EmptyForm).getVisibility());
        assertEquals(View.GONE, branches.findViewById(R.id.lstEvents).getVisibility());
        assertEquals("No Record Found!!", text(branches, R.id.txtEmpty));
    }

    @Test
    public void reasonWithoutCodeIsRefused() throws Exception {
        // A reason with an empty code is added on the server and is picked as row 4 of the dialog.
        server.data.getJSONArray("reasons").put(new JSONObject().put("CODE", "").put("DESCRIPTION", "No Code"));
        NewDocumentActivity form = openForm(signIn());
        back(form, pickBranchThenWarehouse(form, 0, 0));
        waitFor(() -> dialogTitle().contains("Adjustment Reason"));
        pickInDialog(4, R.id.btn);
        assertEquals("Invalid Record!!", dialogMessage());
        // The reason button keeps its prompt.
        assertTrue(text(form, R.id.btnReason).startsWith("Click To Select"));
    }

    @Test
    public void aFailedReasonListIsReportedAndHidesTheWaitView() throws Exception {
        NewDocumentActivity form = openForm(signIn());
        SelectWHActivity warehouses = pickBranchThenWarehouse(form, 0, 0);
        // Stopped after the warehouse pick but before it is handed back, so only the reason list
        // load fails.
        server.stop();
        back(form, warehouses);
        waitFor(() -> !dialogMessage().isEmpty());
        // The wait view is hidden on failure as well, not left showing behind the error.
        assertFalse(waiting());
    }
}
