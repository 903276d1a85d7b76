/*
 * Tests LoginActivity against the panel server: the update check it runs on opening, and the
 * sign-in button. The update check stores the server's settings in AppPreferences and shows either
 * a one-time news message or, for a newer version, a blocking update prompt. Sign-in covers a
 * blank name, unknown and refused accounts, and a successful login that caches the account and
 * opens MainActivity.
 */
package com.landetra.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends PanelTest {

    @Test
    public void updateCheckStoresConfigAndShowsNewsOnce() throws Exception {
        LoginActivity login = openLogin();
        // AppPreferences reads back the settings the update check stored while the activity
        // opened.
        AppPreferences config = new AppPreferences(login);
        assertEquals("http://localhost:25461", config.getMainUrl());
        assertEquals("AtlasPlayer/1.0", config.getUserAgent());
        assertEquals("atlas2026", config.getLoginPassword());
        assertDialog("Welcome to Atlas", latestDialog());
        assertEquals("Two new sports channels were added this week.",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().dismiss();

        // A second open shows no news dialog, so the message is shown only once.
        openLogin();
        assertFalse(latestDialog() instanceof AlertDialog && latestDialog().isShowing());
    }

    @Test
    public void versionAboveOneAsksForTheUpdate() throws Exception {
        // A panel version above 1 makes the update check show the update prompt instead of the
        // news.
        panel.config.put("Version", "2");
        LoginActivity login = openLogin();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertDialog("Important!", dialog);
        assertEquals("Update Now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Update Now opens the download link with ACTION_VIEW and finishes the login screen, so
        // the old version cannot be used.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent update = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://atlas.example/download/atlas.apk", update.getDataString());
        assertTrue(login.isFinishing());
    }

    @Test
    public void refusedUpdateCheckOnlyLogs() throws Exception {
        // The panel is restarted with a different auth value, which makes it refuse the update
        // check.
        panel.stop();
        startPanel("Basic other");
        LoginActivity login = openLogin();
        assertFalse(latestDialog().isShowing());
        // Nothing was stored after the refusal, so getLoginPassword returns an empty string.
        assertEquals("", new AppPreferences(login).getLoginPassword());
    }

    @Test
    public void signInBranches() throws Exception {
        LoginActivity login = openLogin();
        TextInputLayout usernameLayout = login.findViewById(R.id.textinputlayout_username);

        // A name of only spaces counts as blank and sets an error on the username field without
        // asking the panel.
        signIn(login, "  ");
        assertEquals("Please Enter Username", usernameLayout.getError().toString());

        signIn(login, "nobody");
        // A real name clears the earlier field error before the request is sent.
        assertFalse(usernameLayout.isErrorEnabled());
        assertEquals(login.getString(R.string.invalid_user_pass), ShadowToast.getTextOfLatestToast());
        // Each refused account status has its own toast message.
        for (String[] refused : new String[][]{{"banned", "This account has been banned"},
                {"disabled", "This account has been disabled"}, {"expired", "This account has expired"}}) {
            signIn(login, refused[0]);
            assertEquals(refused[1], ShadowToast.getTextOfLatestToast());
        }
        // No failed attempt starts an activity.
        assertNull(shadowOf(login).getNextStartedActivity());

        signIn(login, "demo");
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // A successful sign-in caches the account JSON, including the username, under dataCache.
        assertTrue(prefs().getString("dataCache", "").contains("\"username\":\"demo\""));

        LoginActivity again = openLogin();
        // A fresh login screen fills in the last username that signed in.
        assertEquals("demo", ((EditText) again.findViewById(R.id.edittext_username)).getText().toString());
    }
}
