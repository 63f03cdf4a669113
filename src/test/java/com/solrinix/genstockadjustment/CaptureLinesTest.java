/*
 * Drives the detail screen of a newly made document, which gets number 16, capturing lines by word
 * search and by scanner broadcast. It then checks the lines the local store keeps and how the rows
 * show them. Quantity entry goes through the dialog helpers of the base class.
 */
package com.solrinix.genstockadjustment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.solrinix.genesis_core.model.STKDocDetail;
import com.solrinix.genstockadjustment.view.DetailActionActivity;

import org.junit.Test;

import java.util.List;

public class CaptureLinesTest extends AppTestBase {
    @Test
    public void linesFromTheStockBrowserAndTheScannerAreStoredWithTheirTotals() throws Exception {
        // Rows 0 and 0 pick the first branch and the first warehouse listed.
        DetailActionActivity detail = newDocument(signIn(), 0, 0);

        search(detail, "PEN");
        waitFor(() -> dialogTitle().equals("Stocks: PEN"));
        pickInDialog(0, R.id.btnSelect);
        Dialog dialog = quantityDialog();
        assertEquals("CODE: 6001000000035", text(dialog.findViewById(R.id.title)));
        assertTrue(text(dialog.findViewById(R.id.message)).contains("OnHand: 10.0"));
        // Spinner position 1 is type A (Add to Onhand), 2 is S and 3 is U, as the adjust_types
        // entries decode.
        enter(dialog, "3", 1);

        scan("6001000000011");
        enter(quantityDialog(), "2", 2);
        waitFor(() -> rows(detail) == 2);

        List<STKDocDetail> lines = storedLines(16);
        assertEquals(2, lines.size());
        STKDocDetail pens = lines.get(0);
        assertEquals("PEN001", pens.StockCode);
        assertEquals("A", pens.AdjustType);
        assertEquals(3f, pens.Quantity, 0);
        // For 3 units totalling 72 excl, VAT is 10.8, which is 15 percent, and incl is 72 + 10.8 =
        // 82.8; LinkQty 36 is twelve times the quantity of 3.
        assertEquals(72f, pens.TotalExcl, 0.001);
        assertEquals(82.8f, pens.TotalIncl, 0.001);
        assertEquals(10.8f, pens.TotalVAT, 0.001);
        assertEquals(36f, pens.LinkQty, 0);
        assertEquals("S", lines.get(1).AdjustType);
        // The scanned line has 2 units at 50 excl each, which makes 100.
        assertEquals(100f, lines.get(1).TotalExcl, 0.001);
        assertTrue(text(row(detail, 0).findViewById(R.id.txtDesc)).contains("Adjust Type: Add to Onhand"));
        assertEquals("2.00", text(row(detail, 1).findViewById(R.id.txtCost)));
    }

    @Test
    public void aLineIsEditedWithItsAdjustTypeReadBackAndDeleted() throws Exception {
        DetailActionActivity detail = newDocument(signIn(), 0, 0);
        scan("6001000000011");
        enter(quantityDialog(), "2", 3);
        waitFor(() -> rows(detail) == 1);

        // Editing reopens the quantity dialog with the stored adjust type and quantity read back
        // into it.
        row(detail, 0).findViewById(R.id.btnEdit).performClick();
        Dialog dialog = quantityDialog();
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.spAdjustType)).getSelectedItemPosition());
        assertEquals("2", text(dialog.findViewById(R.id.txtQty)));
        enter(dialog, "5", 3);
        // Scanning the same item again updates its one line instead of adding a second: after 5
        // and then 6 with type A, the single line holds 6 and A.
        scan("6001000000011");
        enter(quantityDialog(), "6", 1);
        assertEquals(1, storedLines(16).size());
        assertEquals(6f, storedLines(16).get(0).Quantity, 0);
        assertEquals("A", storedLines(16).get(0).AdjustType);

        // Deleting removes the line from both the store and the list.
        row(detail, 0).findViewById(R.id.btnDelete).performClick();
        settle();
        assertEquals(0, storedLines(16).size());
        assertEquals(0, rows(detail));
    }

    @Test
    public void unknownWordAndZeroQuantityAreRefused() throws Exception {
        DetailActionActivity detail = newDocument(signIn(), 0, 0);
        // The message of an unknown word names the word.
        search(detail, "XYZ");
        waitFor(() -> dialogMessage().equals("Sorry, Product[XYZ] Not Found!!"));

        scan("6001000000011");
        Dialog dialog = quantityDialog();
        // A zero quantity sets an error on the field, keeps the dialog open and stores nothing.
        enter(dialog, "0", 0);
        assertEquals("Please Enter Quantity..", ((EditText) dialog.findViewById(R.id.txtQty)).getError().toString());
        assertTrue(dialog.isShowing());
        assertEquals(0, storedLines(16).size());
    }
}
