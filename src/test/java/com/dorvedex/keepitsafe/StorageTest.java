/*
 * Checks storage below the screens: the upgrade of a version 1 database, the cipher's round trip,
 * the expiry boundary and the strength rating. The upgrade test builds an old-schema file by hand
 * under the app's database name and then lets the app open it through the normal login. Both the
 * old row and new rows must remain after a simulated restart, including a picture.
 */
package com.dorvedex.keepitsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.ContentLoadingProgressBar;

import com.dorvedex.keepitsafe.utils.AppUtils;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class StorageTest extends AppTest {

    @Test
    public void version1DatabaseIsUpgradedAndEntriesStayAcrossRestarts() {
        String key = context.getString(R.string.constant_storage_key);
        // The same file name as the app's database, so the app opens this file instead of creating
        // a new one.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("KeepItSafeDB"), null);
        v1.execSQL("CREATE TABLE passphrase_table(id Numeric PRIMARY KEY ,passphrase TEXT ,timestamp Numeric);");
        // The version 1 entry table has no picture column, so the upgrade must add one before
        // pictures can be stored.
        v1.execSQL("CREATE TABLE storage_table(id Numeric PRIMARY KEY ,name TEXT ,passphrase TEXT ,timestamp Numeric);");
        ContentValues row = new ContentValues();
        row.put("id", 1);
        row.put("name", AppUtils.encryptString("Old mail", key));
        row.put("passphrase", AppUtils.encryptString("abc123", key));
        row.put("timestamp", System.currentTimeMillis());
        v1.insert("storage_table", null, row);
        // A lower version than the app's own makes the helper run its upgrade path when it opens
        // the file.
        v1.setVersion(1);
        v1.close();

        HomeActivity home = loginToHome();
        assertEquals("Old mail", text(card(home, 0), R.id.tvName));
        addEntry(home, "Bank", "xyz789");
        // Id 1 is the migrated row, so a picture can be attached to an entry that existed before
        // the upgrade.
        assertTrue(db().updatePassSafeImage(1, new byte[]{1, 2, 3}));

        newDatabase();
        home = loginToHome();
        assertEquals("Bank", text(card(home, 0), R.id.tvName));
        assertEquals("Old mail", text(card(home, 1), R.id.tvName));
        // Index 1 is "Old mail", since the newer "Bank" sorts first.
        assertEquals(3, db().getAllPassSafe().get(1).getPassSafeImageScreenshot().length);
    }

    @Test
    public void storageCipherIsDeterministicAndRoundTrips() {
        String key = context.getString(R.string.constant_storage_key);
        // Non-ASCII text exercises the UTF-8 handling on both sides.
        String stored = AppUtils.encryptString("pässwörd 1", key);
        assertEquals(stored, AppUtils.encryptString("pässwörd 1", key));
        assertNotEquals(stored, AppUtils.encryptString("pässwörd 2", key));
        assertFalse(stored.contains("pässwörd"));
        assertEquals("pässwörd 1", AppUtils.decryptString(stored, key));
        assertEquals("", AppUtils.decryptString("", key));
    }

    @Test
    public void passphraseExpiresOnlyAfterTheGivenDays() {
        long day = TimeUnit.DAYS.toMillis(1);
        long minute = TimeUnit.MINUTES.toMillis(1);
        // One minute on either side of exactly 30 days checks the strict boundary.
        assertFalse(AppUtils.isDateExpired(30, System.currentTimeMillis() - 30 * day + minute));
        assertTrue(AppUtils.isDateExpired(30, System.currentTimeMillis() - 30 * day - minute));
    }

    @Test
    public void strengthGrowsWithLengthAndMixedKinds() {
        ContentLoadingProgressBar bar = new ContentLoadingProgressBar(context);
        // A bar left indeterminate ignores setProgress, so getProgress would not show the rating.
        bar.setIndeterminate(false);
        // "abc" scores 25 and "aB1" 45, both under 50 and so red; the extra kinds raise the score
        // at the same length.
        assertEquals(Color.RED, ((ColorDrawable) AppUtils.calculatePasswordStrength(bar, "abc")).getColor());
        int lowerOnly = bar.getProgress();
        assertEquals(Color.RED, ((ColorDrawable) AppUtils.calculatePasswordStrength(bar, "aB1")).getColor());
        assertTrue(bar.getProgress() > lowerOnly);
        // "abcdefghij" scores 10*5+10=60, in the 50 to 79 band that is neither red nor green.
        ColorDrawable medium = (ColorDrawable) AppUtils.calculatePasswordStrength(bar, "abcdefghij");
        assertNotEquals(Color.RED, medium.getColor());
        assertNotEquals(Color.GREEN, medium.getColor());
        // Twelve characters of all four kinds reach the top score of 100.
        assertEquals(Color.GREEN, ((ColorDrawable) AppUtils.calculatePasswordStrength(bar, "abcDEF123!@#")).getColor());
    }
}
