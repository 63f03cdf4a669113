/*
 * Checks sign-in from the splash screen against the test server: a good sign-in reaches the menu,
 * a wrong password stays on the splash with the server's message, and a stored sign-in skips the
 * form.
 */
package com.solrinix.genstockadjustment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class SignInTest extends AppTestBase {
    @Test
    public void signInReachesTheMenu() throws Exception {
        MainActivity menu = signIn();
        assertEquals("Admin's MENU", text(menu, R.id.txtTitle));
        assertEquals("Stock Adjustment //GENESIS", text(menu, R.id.txtHeader));
        // The footer shows the app version and the sign-in time in yyyy-MM-dd HH:mm:ss form,
        // matched by pattern because the time varies.
        assertTrue(text(menu, R.id.txtFooter).matches("v: 5\\.33\\.51 \\| Last Login: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.GONE, menu.findViewById(R.id.btnContinue).getVisibility());
        // The server's SignIn recorded the user code in its sessions.
        assertTrue(server.sessions.contains("ADMIN"));
    }

    @Test
    public void wrongPasswordStaysAtTheSignInWithTheServersMessage() throws Exception {
        // Typed straight into the fields instead of using signIn, so the password can be wrong.
        SplashActivity splash = launch(SplashActivity.class);
        ((TextView) splash.findViewById(R.id.edtUser)).setText("ADMIN");
        ((TextView) splash.findViewById(R.id.edtPassword)).setText("wrong");
        click(splash, R.id.btnSignIn);
        waitFor(() -> !dialogMessage().isEmpty());
        // The dialog shows the server's E-0401 refusal text unchanged.
        assertEquals("Invalid User Code or Password!!", dialogMessage());
        assertFalse(splash.isFinishing());
        // No activity was started, so the app did not move past sign-in.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aStoredSignInOpensTheMenuAtOnce() throws Exception {
        // signIn leaves a stored sign-in, so the next splash finishes at once and starts the menu.
        signIn();
        SplashActivity splash = launch(SplashActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
