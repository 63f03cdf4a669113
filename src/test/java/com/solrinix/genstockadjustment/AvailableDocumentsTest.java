/*
 * Checks the list of open adjustment documents opened from the menu: twelve-row paging, word
 * search, and importing a chosen document into the local store. Each test signs in against the
 * base class's test server and waits on the row count before asserting, because the rows load in
 * the background.
 */
package com.solrinix.genstockadjustment;

import static org.junit.Assert.assertEquals;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.model.STKDocDetail;
import com.solrinix.genstockadjustment.view.AvailableActivity;
import com.solrinix.genstockadjustment.view.DetailActionActivity;

import org.junit.Test;

import java.util.Collections;

public class AvailableDocumentsTest extends AppTestBase {
    private AvailableActivity openList(MainActivity menu) throws InterruptedException {
        click(menu, R.id.btnAvailableAdjustment);
        AvailableActivity list = next(menu, AvailableActivity.class);
        // A full first page has twelve rows, so waiting for them means the first load has landed.
        waitFor(() -> rows(list) == 12);
        return list;
    }

    @Test
    public void openDocumentsArePagedTwelveAtATime() throws Exception {
        AvailableActivity list = openList(signIn());
        assertEquals("Select Adjustment Document", text(list, R.id.txtHeader));
        // The footer reads page/pages; 14 documents give two pages of 12 and 2 rows.
        assertEquals("1/2", text(list, R.id.txtFooter));
        assertEquals("1 - Stock Adjustment", text(row(list, 0).findViewById(R.id.txtTitle)));

        // Pager buttons are tagged with their page number.
        list.findViewById(R.id.pagePager).findViewWithTag(2).performClick();
        waitFor(() -> rows(list) == 2);
        assertEquals("2/2", text(list, R.id.txtFooter));
        assertEquals("14 - Stock Adjustment", text(row(list, 1).findViewById(R.id.txtTitle)));
    }

    @Test
    public void wordSearchFindsOneDocumentOrNone() throws Exception {
        AvailableActivity list = openList(signIn());
        // A lowercase word still finds the document whose reference is COUNT-007.
        search(list, "count-007");
        waitFor(() -> rows(list) == 1);
        assertEquals("7 - Stock Adjustment", text(row(list, 0).findViewById(R.id.txtTitle)));
        assertEquals("Reference COUNT-007\nNotes Monthly count", text(row(list, 0).findViewById(R.id.txtBody)).trim());

        // A word with no match empties the list and shows the empty text.
        search(list, "count-015");
        waitFor(() -> rows(list) == 0);
        assertEquals("No Record Found!!", text(list, R.id.txtEmpty));
    }

    @Test
    public void selectedDocumentIsImportedWithItsLinesAndOpened() throws Exception {
        MainActivity menu = signIn();
        // A local line for document 3 is stored first, so the later count of two shows that the
        // import replaced the local lines instead of adding to them.
        STKDocDetail stale = new STKDocDetail();
        stale.CO = "01";
        stale.Branch = "HQ";
        stale.TxTp = "STKADJ";
        stale.DocNo = 3;
        stale.StockCode = "STP001";
        GLOBAL_SESSION.myDB.createStkDocDet(Collections.singletonList(stale));

        AvailableActivity list = openList(menu);
        // Row 2 of page one is document 3.
        row(list, 2).findViewById(R.id.btnSelect).performClick();
        back(menu, list);
        DetailActionActivity detail = next(menu, DetailActionActivity.class);
        waitFor(() -> rows(detail) == 2);

        // The chosen number goes into the local session, and the local lines become the server's
        // PAP001 and PEN001 in that order, without the STP001 line stored earlier.
        assertEquals("3", new LOCAL_SESSION(menu).CURRENT_DOCNO);
        assertEquals(2, storedLines(3).size());
        assertEquals("PAP001", storedLines(3).get(0).StockCode);
        assertEquals("PEN001", storedLines(3).get(1).StockCode);
        assertEquals("Document: Stock Adjustment", text(detail, R.id.txtHeader));
    }
}
