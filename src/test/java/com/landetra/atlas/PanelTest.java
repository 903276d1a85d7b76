/*
 * Base class for the app's Robolectric tests: it starts a PanelServer before each test and stops
 * it after, so each test works against its own server. Its static helpers carry the shared flow:
 * openLogin, signIn and start lead to signInToMain, which returns once the live fragment is shown.
 * Panel answers arrive on other threads, so the waits alternate between running the main looper
 * and sleeping. Helpers read the default shared preferences, the latest dialog and the current
 * fragment that the tests assert on.
 */
package com.landetra.atlas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import panel.PanelServer;

/**
 * Runs each test against a fresh panel stand-in on the port the app's update check names.
 */
public abstract class PanelTest {
    /**
     * Replaced when a test restarts the server, so stopPanel always stops the latest one.
     */
    PanelServer panel;

    @Before
    public void startPanel() throws Exception {
        startPanel(PanelServer.DEFAULT_AUTH);
    }

    void startPanel(String auth) throws Exception {
        // The auth value is handed to the server; LoginTest passes a different one to have the
        // update check refused.
        panel = new PanelServer("localhost", 25461, Paths.get("stubs/panel/panel-data.tsv"), auth);
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    /** Runs the main looper, letting network answers and delayed work arrive, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Bounded at 1000 rounds of 50 ms looper time and 10 ms of real sleep; if done never
        // holds, the method returns anyway and the test's own assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // A final idle runs any work the last answer posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no "Please Wait" dialog shows, that is, until the pending request is answered. */
    static void waitForAnswer() throws InterruptedException {
        // The short sleep gives the request time to start before the dialog check begins.
        Thread.sleep(50);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    static LoginActivity openLogin() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitForAnswer();
        return login;
    }

    static void signIn(LoginActivity login, String username) throws InterruptedException {
        ((EditText) login.findViewById(R.id.edittext_username)).setText(username);
        login.findViewById(R.id.button_signin).performClick();
        waitForAnswer();
    }

    /** Signs in as the user and starts the MainActivity that the sign-in asks for, with its channels loaded. */
    static MainActivity signInToMain(String username) throws InterruptedException {
        LoginActivity login = openLogin();
        signIn(login, username);
        // Sign-in records the MainActivity intent on the login activity, and start builds it.
        MainActivity main = (MainActivity) start(login);
        waitFor(() -> current(main) instanceof MainFragment2);
        return main;
    }

    /** Starts the activity that the given one asked for last, as the system would. */
    static Activity start(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // The activity is built with the recorded intent so it sees the extras; a class name
            // that cannot be loaded fails the test as an AssertionError.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static SharedPreferences prefs() {
        // These default preferences are the ones the app reads, so tests can write locks and
        // favourites before sign-in.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Fragment current(MainActivity main) {
        // The drawer and search swap fragments in fragment_holder, so this returns whichever
        // screen is current.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /** Clicks the view and runs what the click posts, as dialog buttons do. */
    static void click(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the latest dialog. */
    static void press(int button) {
        // The latest dialog must be an AppCompat AlertDialog, whose buttons getButton can return.
        click(((android.support.v7.app.AlertDialog) latestDialog()).getButton(button));
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void assertDialog(String title, Dialog dialog) {
        // Titles are read from the AppCompat alertTitle view, so only AppCompat alert dialogs can
        // be checked this way.
        assertEquals(title, ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }
}
