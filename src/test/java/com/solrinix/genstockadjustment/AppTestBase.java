package com.solrinix.genstockadjustment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.STKDocDetail;
import com.solrinix.genstockadjustment.view.DetailActionActivity;
import com.solrinix.genstockadjustment.view.NewDocumentActivity;
import com.solrinix.genstockadjustment.view.SelectBranchActivity;
import com.solrinix.genstockadjustment.view.SelectWHActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import erpstub.ErpServer;

/** Starts the ERP server stand-in for each test and drives the app's screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ErpServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = ErpServer.start(0);
        context = RuntimeEnvironment.getApplication();
        GLOBAL_SESSION.SETTINGS.clear();
        // As the launcher sets it, so that a screen opened on its own reads the same settings.
        GLOBAL_SESSION.CURRENT_APPID = BuildConfig.APPLICATION_ID;
        context.getSharedPreferences(BuildConfig.APPLICATION_ID, Context.MODE_PRIVATE).edit().putString("SERVER_URL", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while background work lands. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static void click(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The message of the latest dialog shown, or "" when it has none. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null || !dialog.isShowing() ? "" : message.getText().toString();
    }

    /** The text of the latest dialog's view R.id.message or R.id.title, as the app's own dialogs name them. */
    protected static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        TextView title = dialog.findViewById(R.id.message) != null ? dialog.findViewById(R.id.message) : dialog.findViewById(R.id.title);
        return title == null ? "" : title.getText().toString();
    }

    /** Whether the "please wait" view, a plain Dialog, is showing. */
    protected static boolean waiting() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getClass() == Dialog.class && dialog.isShowing()) return true;
        }
        return false;
    }

    /** Builds the screen that the activity started last, which must be of the given class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return screen;
    }

    /** Hands the finished screen's result back to the screen that launched it. */
    protected static void back(Activity to, Activity from) throws InterruptedException {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    /** Row i of the screen's list, bound as the list binds it. */
    protected static View row(Activity activity, int i) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.lstEvents);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        settle();
        return holder.itemView;
    }

    protected static int rows(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.lstEvents)).getAdapter().getItemCount();
    }

    /** Types the word into the search box and presses Enter. */
    protected static void search(Activity activity, String word) throws InterruptedException {
        TextView words = activity.findViewById(R.id.edtWords);
        words.setText(word);
        words.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    /** The texts of the pager's buttons. */
    protected static List<String> pager(Activity activity) {
        ViewGroup pager = activity.findViewById(R.id.pagePager);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) texts.add(text(pager.getChildAt(i)));
        return texts;
    }

    /** Clicks the button of row i of the list in the latest dialog. */
    protected static void pickInDialog(int i, int buttonId) throws InterruptedException {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lstResults);
        list.getAdapter().getView(i, null, list).findViewById(buttonId).performClick();
        settle();
    }

    protected <T extends Activity> T launch(Class<T> type) throws InterruptedException {
        T screen = Robolectric.buildActivity(type).setup().get();
        settle();
        return screen;
    }

    /** The quantity dialog, once it shows. */
    protected static Dialog quantityDialog() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.spAdjustType) != null);
        return ShadowDialog.getLatestDialog();
    }

    protected static void enter(Dialog dialog, String quantity, int adjustType) throws InterruptedException {
        ((EditText) dialog.findViewById(R.id.txtQty)).setText(quantity);
        ((Spinner) dialog.findViewById(R.id.spAdjustType)).setSelection(adjustType);
        dialog.findViewById(R.id.button).performClick();
        settle();
    }

    protected void scan(String barcode) throws InterruptedException {
        context.sendBroadcast(new Intent(MyAppActivity.SCAN_ACTION).putExtra(MyAppActivity.SCAN_DATA, barcode));
        settle();
    }

    protected static List<STKDocDetail> storedLines(int docNo) {
        return GLOBAL_SESSION.myDB.getStkDocDet("01", "HQ", "STKADJ", docNo);
    }

    protected static NewDocumentActivity openForm(MainActivity menu) throws InterruptedException {
        click(menu, R.id.btnNewStockAdjustment);
        return next(menu, NewDocumentActivity.class);
    }

    /** Picks the branch and warehouse in the given rows and returns the warehouse list, not yet handed back. */
    protected static SelectWHActivity pickBranchThenWarehouse(NewDocumentActivity form, int branchRow, int whRow) throws InterruptedException {
        SelectBranchActivity branches = next(form, SelectBranchActivity.class);
        waitFor(() -> rows(branches) == 12);
        row(branches, branchRow).findViewById(R.id.btnSelect).performClick();
        back(form, branches);
        SelectWHActivity warehouses = next(form, SelectWHActivity.class);
        waitFor(() -> rows(warehouses) > 0);
        row(warehouses, whRow).findViewById(R.id.btnSelect).performClick();
        return warehouses;
    }

    /** Makes a new document for the branch and warehouse in the given rows, from the menu, and returns the detail screen opened on it. */
    protected DetailActionActivity newDocument(MainActivity menu, int branchRow, int whRow) throws InterruptedException {
        NewDocumentActivity form = openForm(menu);
        back(form, pickBranchThenWarehouse(form, branchRow, whRow));
        waitFor(() -> dialogTitle().contains("Adjustment Reason"));
        pickInDialog(0, R.id.btn);
        click(form, R.id.btnDone);
        waitFor(form::isFinishing);
        back(menu, form);
        DetailActionActivity detail = next(menu, DetailActionActivity.class);
        waitFor(() -> text(detail, R.id.txtHeader).startsWith("Document:"));
        return detail;
    }

    /** Signs in through the sign-in screen and returns the menu it opens. */
    protected MainActivity signIn() throws InterruptedException {
        SplashActivity splash = launch(SplashActivity.class);
        ((TextView) splash.findViewById(R.id.edtUser)).setText("ADMIN");
        ((TextView) splash.findViewById(R.id.edtPassword)).setText("admin123");
        click(splash, R.id.btnSignIn);
        waitFor(splash::isFinishing);
        MainActivity menu = next(splash, MainActivity.class);
        waitFor(() -> text(menu, R.id.txtTitle).endsWith("MENU"));
        return menu;
    }
}
