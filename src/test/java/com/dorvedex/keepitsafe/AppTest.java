/*
 * Base class for the Robolectric tests: it drives real activities through their intents and
 * results instead of calling screen code directly. Each step hands control on explicitly: next
 * builds the activity the last one started, the UI helpers act and then drain the main looper, and
 * returnTo delivers a finished screen's result to its caller. db gives direct access to storage
 * for setting up and checking state. loginToHome chains these steps in the order the app needs:
 * store a passkey, launch Home, go through Login and return.
 */
package com.dorvedex.keepitsafe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvedex.keepitsafe.storage.DatabaseHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Shared steps of the tests: each test gets its own database, and walks the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Mixes lower case, upper case, a digit and a symbol; the set-up tests also reuse it as a
     * valid passkey.
     */
    static final String PASSKEY = "Secret#1";
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newDatabase() {
        // Clears the cached singleton so that the next db call builds a new helper. Tests also
        // call this in the middle of a run to act as an app restart while the stored data stays.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "ourInstance", null);
    }

    DatabaseHelper db() {
        return DatabaseHelper.getInstance(context);
    }

    static void idle() {
        // Runs all tasks queued on the main looper, so posted work and result handling finish
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that {@code from} started last, started with its intent, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails early if the wrong screen was started, before the activity is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void returnTo(Activity caller, Activity finished) {
        // Only the result code is passed on, with null data, so callers here react to the code
        // alone.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), null);
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The text of the Snackbar on screen; then lets it time out, so that the next one shows at once. */
    static String snackbar(Activity activity) {
        idle();
        String text = text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        // Moves the clock past the Snackbar's display time; without this a second Snackbar would
        // queue behind the first and the next read would see old text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return text;
    }

    /** Launches the app with a passkey stored and logs in with it. */
    HomeActivity loginToHome() {
        // The passkey must be stored before Home is built, or Home would open set-up instead of
        // Login.
        db().savePassphrase(PASSKEY);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LoginActivity login = next(home, LoginActivity.class);
        type(login, R.id.etEnterPasskey, PASSKEY);
        click(login, R.id.btnLogin);
        returnTo(home, login);
        return home;
    }

    /** Opens the entry screen from Home's floating button. */
    static PassSafeActivity openNewEntry(HomeActivity home) {
        click(home, R.id.fab);
        return next(home, PassSafeActivity.class);
    }

    static void addEntry(HomeActivity home, String name, String password) {
        PassSafeActivity screen = openNewEntry(home);
        type(screen, R.id.etName, name);
        type(screen, R.id.etPassword, password);
        type(screen, R.id.etPasswordRetype, password);
        click(screen, R.id.fab);
        returnTo(home, screen);
    }

    static View card(HomeActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.homeScreenCardLayout);
        // Finds only holders that are laid out; a position that is not on screen gives null and
        // throws here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
