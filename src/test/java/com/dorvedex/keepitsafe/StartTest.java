/*
 * Checks where the launcher sends the user: to set-up when no passphrase is stored or the stored
 * one has expired, otherwise to Login. The expiry is forced by rewriting the stored timestamp
 * directly in the table.
 */
package com.dorvedex.keepitsafe;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.dorvedex.keepitsafe.constant.Global;
import com.dorvedex.keepitsafe.storage.table.PassphraseTable;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

public class StartTest extends AppTest {

    @Test
    public void launcherAsksForSetUpUntilAValidPassphraseIsStored() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        next(home, SettingsActivity.class);
        assertTrue(home.isFinishing());

        db().savePassphrase(PASSKEY);
        next(Robolectric.buildActivity(HomeActivity.class).setup().get(), LoginActivity.class);

        ContentValues expired = new ContentValues();
        // Sets the timestamp one day past the limit, so the strict isDateExpired check is true.
        expired.put(PassphraseTable.COLUMN_TIMESTAMP, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Global.MAX_EXPIRATION_DAYS + 1));
        // A null where clause updates every row of the table.
        db().getWritableDatabase().update(PassphraseTable.TABLE_NAME, expired, null, null);
        next(Robolectric.buildActivity(HomeActivity.class).setup().get(), SettingsActivity.class);
    }
}
