/*
 * Drives a stock adjustment document through the app and checks both the screens and what the test
 * server stored in its data. The first test saves two scanned lines and reads the stored header
 * and lines back. The second leaves a document unsaved and reopens it through Continue on a newly
 * launched menu. The third deletes the server's copy before saving so the save is refused. Each
 * test starts from signIn and newDocument, so document number 16 recurs in the messages.
 */
package com.solrinix.genstockadjustment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genstockadjustment.view.DetailActionActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SaveDocumentTest extends AppTestBase {
    @Test
    public void savedDocumentHoldsItsLinesAndTotalsOnTheServer() throws Exception {
        MainActivity menu = signIn();
        DetailActionActivity detail = newDocument(menu, 0, 0);
        scan("6001000000011");
        enter(quantityDialog(), "2", 2);
        scan("6001000000035");
        enter(quantityDialog(), "3", 1);
        // Both scans must show as rows before Done, or the save could go out with fewer lines.
        waitFor(() -> rows(detail) == 2);

        // The save result is read on the menu, after the detail screen has finished and control is
        // back there.
        click(detail, R.id.btnDone);
        waitFor(detail::isFinishing);
        back(menu, detail);

        assertEquals("Document 16 Saved", dialogMessage());
        assertEquals(View.GONE, menu.findViewById(R.id.btnContinue).getVisibility());
        // After a successful save no document is current locally and Continue is hidden; the
        // refusal test below checks the opposite.
        assertEquals("", new LOCAL_SESSION(menu).CURRENT_DOCNO);
        JSONArray docs = server.data.getJSONArray("documents");
        // The new document is the last entry of the server's documents list, and saving a nonzero
        // DocNo updates that entry in place rather than adding one.
        JSONObject saved = docs.getJSONObject(docs.length() - 1);
        assertEquals(2, saved.getJSONArray("LINES").length());
        // The server keeps lines in the order sent, numbering RecID 1 and 2, so index 1 is the
        // second scanned item.
        assertEquals("PEN001", saved.getJSONArray("LINES").getJSONObject(1).getString("StockCode"));
        assertEquals(2, saved.getInt("DetailLines"));
        // The three totals agree: 197.8 − 172.0 = 25.8 VAT, which is 15% of 172.0.
        assertEquals(172.0, saved.getDouble("TotalExcl"), 0.001);
        assertEquals(197.8, saved.getDouble("TotalIncl"), 0.001);
        assertEquals(25.8, saved.getDouble("DocVAT"), 0.001);
    }

    @Test
    public void continueReopensTheUnsavedDocument() throws Exception {
        MainActivity menu = signIn();
        DetailActionActivity detail = newDocument(menu, 0, 0);
        scan("6001000000011");
        enter(quantityDialog(), "2", 2);
        // Leaving with Back instead of Done keeps the document current, so the menu offers
        // Continue.
        click(detail, R.id.btnBack);
        back(menu, detail);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnContinue).getVisibility());

        // The new menu has to find the unsaved document again from the stored session, not from
        // the first menu's state.
        MainActivity restarted = launch(MainActivity.class);
        waitFor(() -> restarted.findViewById(R.id.btnContinue).getVisibility() == View.VISIBLE);
        click(restarted, R.id.btnContinue);
        DetailActionActivity reopened = next(restarted, DetailActionActivity.class);
        // The reopened screen shows its list only once the one saved line has loaded.
        waitFor(() -> reopened.findViewById(R.id.lstEvents).getVisibility() == View.VISIBLE && rows(reopened) == 1);
        assertEquals("Document: Stock Adjustment", text(reopened, R.id.txtHeader));
    }

    @Test
    public void aSaveTheServerRefusesKeepsTheDocumentCurrent() throws Exception {
        MainActivity menu = signIn();
        DetailActionActivity detail = newDocument(menu, 0, 0);
        // Removing the last server document, the one created for this test, makes Done's save of
        // DocNo 16 hit the server's E-0404 refusal.
        JSONArray docs = server.data.getJSONArray("documents");
        docs.remove(docs.length() - 1);

        click(detail, R.id.btnDone);
        waitFor(() -> dialogMessage().equals("Document 16 Not Found!!"));
        // A refused save leaves the detail screen open and document 16 still current, so the work
        // is not lost.
        assertFalse(detail.isFinishing());
        assertEquals("16", new LOCAL_SESSION(menu).CURRENT_DOCNO);
    }
}
