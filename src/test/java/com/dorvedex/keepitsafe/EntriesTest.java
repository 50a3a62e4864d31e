/*
 * Covers entries from Home's side: the listing and its masking, adding with validation, editing,
 * revealing a password, the strength bar and pictures from the camera. Each test logs in through
 * the real screens and then checks both the views and the database through db, so it confirms that
 * a UI action reached storage. Raw rows are read to check that name and password are stored only
 * in encrypted form. Picture persistence is checked across a simulated restart made by
 * newDatabase.
 */
package com.dorvedex.keepitsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvedex.keepitsafe.bean.PassSafe;
import com.dorvedex.keepitsafe.constant.Global;
import com.dorvedex.keepitsafe.utils.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class EntriesTest extends AppTest {

    @Test
    public void homeListsOneMaskedDatedCardPerEntryNewestFirst() {
        HomeActivity home = loginToHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvHomeEmptyList).getVisibility());
        addEntry(home, "Mail", "abc123");
        // Added second, so it must show first: the list runs newest first.
        addEntry(home, "Bank", "Str0ng!Passw0rd");

        assertEquals(View.GONE, home.findViewById(R.id.tvHomeEmptyList).getVisibility());
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.homeScreenCardLayout)).getAdapter().getItemCount());
        assertEquals("Bank", text(card(home, 0), R.id.tvName));
        // "Str0ng!Passw0rd" has 15 characters and shows as 15 asterisks, so the mask keeps the
        // length.
        assertEquals("***************", text(card(home, 0), R.id.tvPassword));
        assertEquals("Mail", text(card(home, 1), R.id.tvName));
        assertEquals("******", text(card(home, 1), R.id.tvPassword));
        // The date is shown as day-month-year with a four-digit year and a 24-hour-style time.
        assertTrue(text(card(home, 1), R.id.tvDateModified).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void addEntryRejectsEachMissingFieldThenSavesItEncrypted() {
        HomeActivity home = loginToHome();
        PassSafeActivity screen = openNewEntry(home);
        // Opening the description area disables its button, so it can be opened only once.
        click(screen, R.id.btnAddDescription);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llAddDescription).getVisibility());
        assertFalse(screen.findViewById(R.id.btnAddDescription).isEnabled());

        // The checks run in a fixed order, name, password, confirmation and then match, and each
        // click reports only the first one that fails.
        click(screen, R.id.fab);
        assertEquals("Please enter some name", snackbar(screen));
        type(screen, R.id.etName, "Mail");
        click(screen, R.id.fab);
        assertEquals("Please enter password", snackbar(screen));
        type(screen, R.id.etPassword, "abc123");
        click(screen, R.id.fab);
        assertEquals("Please confirm password", snackbar(screen));
        type(screen, R.id.etPasswordRetype, "abc124");
        click(screen, R.id.fab);
        assertEquals("Passwords do not match", snackbar(screen));
        // No failed attempt wrote a row.
        assertTrue(db().getAllPassSafe().isEmpty());

        type(screen, R.id.etPasswordRetype, "abc123");
        click(screen, R.id.fab);
        returnTo(home, screen);
        assertEquals("Mail", text(card(home, 0), R.id.tvName));
        // Reads the raw table to show that what is stored equals the deterministic encryption and
        // not the plain text.
        Cursor row = db().getReadableDatabase().query("storage_table", null, null, null, null, null, null);
        row.moveToFirst();
        String key = context.getString(R.string.constant_storage_key);
        assertEquals(AppUtils.encryptString("Mail", key), row.getString(row.getColumnIndex("name")));
        assertEquals(AppUtils.encryptString("abc123", key), row.getString(row.getColumnIndex("passphrase")));
        assertNotEquals("abc123", row.getString(row.getColumnIndex("passphrase")));
        row.close();

        screen = openNewEntry(home);
        type(screen, R.id.etName, "Draft");
        // Leaving with unsaved input asks first; the negative button drops the draft and closes
        // the screen, so the count stays at one.
        screen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Save", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(1, db().getAllPassSafe().size());
    }

    @Test
    public void editingAnEntryStoresTheChangeAndHomeShowsIt() {
        HomeActivity home = loginToHome();
        addEntry(home, "Mail", "abc123");
        // The card's update button passes the whole entry as a Serializable extra; only that extra
        // is checked, and the started activity is never built.
        card(home, 0).findViewById(R.id.btnUpdate).performClick();
        assertEquals("Mail", ((PassSafe) shadowOf(home).getNextStartedActivity().getSerializableExtra(Global.EXTRA_PASS_SAFE)).getName());

        // Tapping the card opens the same entry screen filled with the decrypted values.
        card(home, 0).performClick();
        PassSafeActivity screen = next(home, PassSafeActivity.class);
        assertEquals("Mail", text(screen.getWindow().getDecorView(), R.id.etName));
        assertEquals("abc123", text(screen.getWindow().getDecorView(), R.id.etPassword));
        type(screen, R.id.etName, "Email");
        type(screen, R.id.etPassword, "xyz789");
        type(screen, R.id.etPasswordRetype, "xyz789");
        click(screen, R.id.fab);
        returnTo(home, screen);

        assertEquals("Email", text(card(home, 0), R.id.tvName));
        // An edit replaces the entry in place instead of adding a second one.
        assertEquals(1, db().getAllPassSafe().size());
        PassSafe stored = db().getAllPassSafe().get(0);
        assertEquals("Email", stored.getName());
        assertEquals("xyz789", stored.getPasskey());
    }

    @Test
    public void tappingTheMaskedPasswordShowsIt() {
        HomeActivity home = loginToHome();
        addEntry(home, "Mail", "abc123");
        // The tap replaces the mask with the real password in the same card.
        card(home, 0).findViewById(R.id.tvPassword).performClick();
        assertEquals("abc123", text(card(home, 0), R.id.tvPassword));
    }

    @Test
    public void strengthBarRatesEachCardsPassword() {
        HomeActivity home = loginToHome();
        addEntry(home, "Weak", "abc");
        addEntry(home, "Strong", "Str0ng!Passw0rd");
        // Card 0 is "Strong" because the list runs newest first.
        ContentLoadingProgressBar strong = card(home, 0).findViewById(R.id.progressBarPasswordStrength);
        ContentLoadingProgressBar weak = card(home, 1).findViewById(R.id.progressBarPasswordStrength);
        assertTrue(weak.getProgress() > 0);
        assertTrue(strong.getProgress() > weak.getProgress());
        // Only the order and the differing colours are asserted, so changes to the rating's scale
        // or exact colours would not break this.
        assertNotEquals(((ColorDrawable) weak.getBackground()).getColor(), ((ColorDrawable) strong.getBackground()).getColor());
    }

    @Test
    public void cameraPictureIsStoredWithTheEntryAndShownAfterARestart() {
        HomeActivity home = loginToHome();
        addEntry(home, "Mail", "abc123");
        card(home, 0).findViewById(R.id.ibAddImage).performClick();
        // The card starts the camera for a result and is handed the picture back as a small bitmap
        // in the "data" extra.
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        idle();
        assertEquals(View.VISIBLE, card(home, 0).findViewById(R.id.ivAddImagePassKey).getVisibility());
        assertNotNull(db().getAllPassSafe().get(0).getPassSafeImageScreenshot());

        // Clears the helper and logs in again, so the picture is read back from storage and not
        // from memory.
        newDatabase();
        home = loginToHome();
        assertEquals(View.VISIBLE, card(home, 0).findViewById(R.id.ivAddImagePassKey).getVisibility());

        addEntry(home, "Bank", "xyz789");
        RecyclerView list = home.findViewById(R.id.homeScreenCardLayout);
        // One holder bound first to the entry with a picture (position 1, "Mail") and then to one
        // without (position 0, "Bank") must hide the image, so a rebind resets the visibility left
        // by an earlier entry.
        RecyclerView.ViewHolder reused = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(reused, 1);
        list.getAdapter().bindViewHolder(reused, 0);
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.ivAddImagePassKey).getVisibility());
    }
}
