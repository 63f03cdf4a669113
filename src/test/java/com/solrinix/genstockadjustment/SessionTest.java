/*
 * Covers session handling around the menu: resetting settings, changing the server address,
 * closing and logging out, expiry of a stored sign-in, and the server status icon. The tests act
 * through screens with AppTestBase's helpers. They check results in three places: the activity
 * started next, read through Robolectric shadows; the local session and database; and the test
 * server's sessions set. The expiry test rewrites the stored sign-in time before launching a menu.
 * The status test runs NetworkCheckService itself and reads the broadcasts it sends.
 */
package com.solrinix.genstockadjustment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.solrinix.genesis_core.ConnectionsActivity;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genstockadjustment.view.AvailableActivity;
import com.solrinix.genstockadjustment.view.DetailActionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import erpstub.ErpServer;

public class SessionTest extends AppTestBase {
    @Test
    public void settingsResetClearsTheCurrentDocumentAndRestartsAtTheSplash() throws Exception {
        MainActivity menu = signIn();
        DetailActionActivity detail = newDocument(menu, 0, 0);
        click(detail, R.id.btnBack);
        back(menu, detail);

        click(menu, R.id.btnSettings);
        SettingsActivity settings = next(menu, SettingsActivity.class);
        // The settings text includes the running test server's URL, showing which connection
        // setting is in use.
        assertTrue(text(settings, R.id.txtSettings).contains("SERVER_URL: " + server.url()));
        click(settings, R.id.btnReset);
        back(menu, settings);

        // Reset finishes the menu and starts the splash. It also clears the current document and
        // removes document 16's header from the local database.
        assertTrue(menu.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", new LOCAL_SESSION(menu).CURRENT_DOCNO);
        assertNull(GLOBAL_SESSION.myDB.getStkDocHdr("01", "HQ", "STKADJ", 16));
    }

    @Test
    public void aNewServerAddressIsStoredAndUsedAfterTheRestart() throws Exception {
        MainActivity menu = signIn();
        click(menu, R.id.btnDB);
        ConnectionsActivity connections = next(menu, ConnectionsActivity.class);
        EditText address = connections.findViewById(R.id.edtServer);
        assertEquals(server.url(), address.getText().toString());

        // An empty address is refused with an error on the field, and the screen stays open.
        address.setText("");
        click(connections, R.id.btnSave);
        assertEquals("Please Enter Server Address..", address.getError().toString());
        assertFalse(connections.isFinishing());

        // A second server on a free port; once the first is stopped, the later list can only come
        // from the new address.
        ErpServer other = ErpServer.start(0);
        server.stop();
        address.setText(other.url());
        ((EditText) connections.findViewById(R.id.edtDatabase)).setText("BRANCHDB");
        click(connections, R.id.btnSave);
        back(menu, connections);
        // Saving a connection restarts at the splash, which goes on to the menu without a new
        // sign-in.
        SplashActivity splash = next(menu, SplashActivity.class);
        MainActivity restarted = next(splash, MainActivity.class);
        // The header ends with the database name just entered.
        assertEquals("Stock Adjustment //BRANCHDB", text(restarted, R.id.txtHeader));
        click(restarted, R.id.btnAvailableAdjustment);
        AvailableActivity list = next(restarted, AvailableActivity.class);
        // The server's page() gives 12 rows for a first page when MAX is 12 or absent and at least
        // 12 entries match, so this shows the list came from the new server.
        waitFor(() -> rows(list) == 12);
        other.stop();
    }

    @Test
    public void closeFinishesTheMenuAndLogoutEndsTheSession() throws Exception {
        MainActivity menu = signIn();
        // Back opens a dialog instead of closing; that dialog's No button then finishes the menu.
        menu.onBackPressed();
        assertFalse(menu.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertTrue(menu.isFinishing());

        MainActivity again = launch(MainActivity.class);
        click(again, R.id.btnPower);
        Dialog closing = ShadowDialog.getLatestDialog();
        assertEquals("[Logout]", text(closing.findViewById(R.id.btnYes)));
        closing.findViewById(R.id.btnYes).performClick();
        waitFor(again::isFinishing);
        // Peeking does not consume the started intent, unlike getNextStartedActivity, so next()
        // below can still take it; the splash is started with the module code.
        Intent intent = shadowOf(again).peekNextStartedActivity();
        assertEquals("STKADJ", intent.getStringExtra("MODULE"));
        SplashActivity splash = next(again, SplashActivity.class);
        assertFalse(splash.isFinishing());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnSignIn).getVisibility());
        // Logout reached the server, whose SignOut call removed ADMIN from sessions.
        assertFalse(server.sessions.contains("ADMIN"));
    }

    /**
     * Backdates the stored sign-in time by the given hours and launches a menu, which reacts to
     * that time on start. The time uses the same pattern as the footer's Last Login. For 25 hours
     * it is 25 × 3,600,000 = 90,000,000 ms earlier, and the L suffix keeps the product in long.
     */
    private MainActivity menuSignedInHoursAgo(int hours) throws InterruptedException {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - hours * 3600_000L));
        // commit() writes synchronously, so the menu launched next reads the new value.
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString("SIGNIN_TIME", time).commit();
        return launch(MainActivity.class);
    }

    /**
     * At 23 hours the menu stays; at 25 hours it goes back to the splash and signs out on the
     * server, so the cut-off lies between them.
     */
    @Test
    public void aSignInOlderThanADaySignsOut() throws Exception {
        // Signing in first means a stored session exists and only its time differs between the two
        // launches.
        signIn();
        MainActivity fresh = menuSignedInHoursAgo(23);
        assertEquals("Admin's MENU", text(fresh, R.id.txtTitle));
        assertFalse(fresh.isFinishing());

        MainActivity stale = menuSignedInHoursAgo(25);
        waitFor(stale::isFinishing);
        assertEquals(SplashActivity.class.getName(), shadowOf(stale).getNextStartedActivity().getComponent().getClassName());
        assertFalse(server.sessions.contains("ADMIN"));
    }

    /**
     * Reads server_reachable from the most recent broadcast, false when the extra is absent. It
     * fails on an empty list, so callers wait for a broadcast first.
     */
    private static boolean lastReachable(Context context) {
        List<Intent> sent = shadowOf((android.app.Application) context).getBroadcastIntents();
        return sent.get(sent.size() - 1).getBooleanExtra("server_reachable", false);
    }

    @Test
    public void serverStatusIconFollowsTheNetworkCheck() throws Exception {
        MainActivity menu = signIn();
        // The menu starts the check on its own; the test builds its own instance below so it can
        // wait for that instance's broadcast.
        assertEquals(NetworkCheckService.class.getName(), shadowOf(menu).getNextStartedService().getComponent().getClassName());
        ImageView logo = menu.findViewById(R.id.imgLogo);

        ServiceController<NetworkCheckService> check = Robolectric.buildService(NetworkCheckService.class).create().startCommand(0, 1);
        waitFor(() -> !shadowOf((android.app.Application) context).getBroadcastIntents().isEmpty());
        assertTrue(lastReachable(context));
        // The icon is compared only after settle, so the menu has had its chance to handle the
        // broadcast.
        settle();
        // The icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.cloud, shadowOf(logo.getDrawable()).getCreatedFromResId());
        check.destroy();

        // With the server stopped the next check has to report unreachable. Old broadcasts are
        // cleared so the wait and lastReachable see only the new one.
        server.stop();
        shadowOf((android.app.Application) context).clearBroadcastIntents();
        check = Robolectric.buildService(NetworkCheckService.class).create().startCommand(0, 1);
        waitFor(() -> !shadowOf((android.app.Application) context).getBroadcastIntents().isEmpty());
        assertFalse(lastReachable(context));
        settle();
        assertEquals(R.drawable.cloud_cross, shadowOf(logo.getDrawable()).getCreatedFromResId());
        check.destroy();
    }
}
