/*
 * Keeps the app's data in one SQLite database with two tables: passphrase rows (encrypted
 * passphrase and save time) and storage rows (encrypted name and passkey, timestamp and optional
 * image). Callers take the single shared instance from getInstance, which also records the Context
 * whose string resource supplies the key for every encrypt and decrypt call, so it must be called
 * before any other method. The passphrase row with the highest id is the current one for
 * validation, expiry and reads. Failures are caught and printed, so methods return false, empty
 * strings, empty beans or lists instead of throwing.
 */
package com.dorvedex.keepitsafe.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dorvedex.keepitsafe.R;
import com.dorvedex.keepitsafe.bean.PassSafe;
import com.dorvedex.keepitsafe.constant.Global;
import com.dorvedex.keepitsafe.storage.table.PassphraseTable;
import com.dorvedex.keepitsafe.utils.AppUtils;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored on disk, and a lower stored version
     * triggers onUpgrade, which only acts when that stored version is 1.
     */
    private static final int DBVersion = 2;
    private static final String dbName = "KeepItSafeDB";
    /**
     * Created lazily by getInstance and reused afterwards, so the database is always opened with
     * the Context from the first call.
     */
    private static DatabaseHelper ourInstance = null;

    /**
     * IF NOT EXISTS lets onCreate run without failing when the table already exists; the column
     * names must match the PassphraseTable constants used in the queries below.
     */
    private static final String CREATE_TABLE_PASSPHRASE = "CREATE TABLE IF NOT EXISTS passphrase_table(id Numeric PRIMARY KEY ,passphrase TEXT ,timestamp Numeric);";
    /**
     * Fresh installs get the image column here directly, while databases created at version 1 get
     * it through upgradeDatabaseFromVersion1; the names must match PassSafe_Table.
     */
    private static final String CREATE_TABLE_STORAGE = "CREATE TABLE IF NOT EXISTS storage_table(id Numeric PRIMARY KEY ,name TEXT ,passphrase TEXT ,timestamp Numeric ,image BLOB);";

    private static final String FIELD_TYPE_BLOB = "BLOB";
    private static final String FIELD_TYPE_NUMERIC = "Numeric";
    private static final String FIELD_TYPE_INTEGER = "INTEGER";
    private static final String FIELD_TYPE_DOUBLE = "DOUBLE";
    private static final String FIELD_TYPE_TEXT = "TEXT";
    private static final String FIELD_COMMA = ",";
    private static final String FIELD_SPACE = " ";

    /**
     * Read by every method that encrypts or decrypts, to fetch the storage key resource; it holds
     * whichever Context was passed to the latest getInstance call.
     */
    private static Context mContext;

    public static DatabaseHelper getInstance(Context context) {
        // The Context is replaced on every call, even when the instance already exists.
        mContext = context;
        if (ourInstance == null) {
            ourInstance = new DatabaseHelper(context);
        }
        return ourInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, dbName, null, DBVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so both tables are created at the
        // current schema and no upgrade step follows.
        db.execSQL(CREATE_TABLE_PASSPHRASE);
        db.execSQL(CREATE_TABLE_STORAGE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Branches on the stored version: a version 1 database only lacks the image column, and
        // any other old version is left unchanged.
        switch (oldVersion) {
            case 1:
                upgradeDatabaseFromVersion1(db);
                break;

            default:
                //do nothing
                break;
        }
    }

    /**
     * Saves the passphrase to the database
     *
     * @param passphrase
     * @return
     */
    public boolean savePassphrase(String passphrase) {
        boolean status = false;
        // A passphrase matching any stored row, not only the latest, is refused with false, so
        // every entry in the passphrase history stays unique.
        if (!isPassphraseAlreadyPresent(passphrase)) {
            ContentValues contentValues = new ContentValues();
            // The id is the row count plus one; with 3 rows the new id is 4, which makes it the
            // newest row for the id-descending queries.
            contentValues.put(PassphraseTable.COLUMN_ID, getNextID(PassphraseTable.TABLE_NAME));
            contentValues.put(PassphraseTable.COLUMN_PASSPHRASE, AppUtils.encryptString(passphrase, mContext.getString(R.string.constant_storage_key)));
            // This save time is what isPassphraseAvailableAndValid later measures against
            // MAX_EXPIRATION_DAYS.
            contentValues.put(PassphraseTable.COLUMN_TIMESTAMP, System.currentTimeMillis());
            // insert returns -1 when the row could not be written, which becomes false here.
            status = getWritableDatabase().insert(PassphraseTable.TABLE_NAME, null, contentValues) != -1;
        }
        return status;
    }

    /**
     * Checks if the passphrase is valid or not
     *
     * @return
     */
    public boolean isPassphraseAvailableAndValid() {
        boolean status = false;
        Cursor cursor = null;
        try {
            // Only the newest row is read (id descending, limit 1); an empty table or any
            // exception leaves the result false.
            cursor = getReadableDatabase().query(PassphraseTable.TABLE_NAME, null, null, null, null, null, PassphraseTable.COLUMN_ID + " DESC", "1");
            if (cursor != null && cursor.moveToFirst()) {
                String passCode = cursor.getString(cursor.getColumnIndex(PassphraseTable.COLUMN_PASSPHRASE));
                long timeStamp = cursor.getLong(cursor.getColumnIndex(PassphraseTable.COLUMN_TIMESTAMP));
                // Valid means the stored value is non-empty and its timestamp is not expired
                // according to AppUtils.isDateExpired over MAX_EXPIRATION_DAYS days; older rows
                // are never consulted.
                if (!TextUtils.isEmpty(passCode) && !AppUtils.isDateExpired(Global.MAX_EXPIRATION_DAYS, timeStamp)) {
                    status = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                if (!cursor.isClosed()) {
                    cursor.close();
                }
        }

        return status;
    }

    /**
     * Gets the current passphrase
     *
     * @return
     */
    public String getCurrentPassphrase() {
        String latestPassphrase = "";
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(PassphraseTable.TABLE_NAME, null, null, null, null, null, PassphraseTable.COLUMN_ID + " DESC", "1");
            if (cursor != null && cursor.moveToFirst()) {
                // Returns the decrypted newest passphrase, or the initial empty string when the
                // table is empty or the read or decryption throws.
                latestPassphrase = AppUtils.decryptString(cursor.getString(cursor.getColumnIndex(PassphraseTable.COLUMN_PASSPHRASE)), mContext.getString(R.string.constant_storage_key));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return latestPassphrase;
    }

    /**
     * Checks if a given passphrase is present in the database
     *
     * @param passphrase
     * @return
     */
    public boolean isPassphraseAlreadyPresent(String passphrase) {
        boolean status = false;
        Cursor cursor = null;
        try {
            // Every row is fetched because a match with any earlier passphrase counts as already
            // present.
            cursor = getReadableDatabase().query(PassphraseTable.TABLE_NAME, null, null, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                for (int counter = 0; counter < cursor.getCount(); counter++) {
                    cursor.moveToPosition(counter);
                    String passCode = cursor.getString(cursor.getColumnIndex(PassphraseTable.COLUMN_PASSPHRASE));
                    // The match is made on encrypted text, so it relies on encryptString producing
                    // the same output for the same input and key; once a match sets true, later
                    // rows cannot reset it.
                    if (AppUtils.encryptString(passphrase, mContext.getString(R.string.constant_storage_key)).equals(passCode)) {
                        status = true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return status;
    }

    /**
     * Validates a given pass phrase against the current pass phrase
     *
     * @param passphrase
     * @return
     */
    public boolean validatePassphrase(String passphrase) {
        boolean status = false;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(PassphraseTable.TABLE_NAME, null, null, null, null, null, PassphraseTable.COLUMN_ID + " DESC", "1");
            if (cursor != null && cursor.moveToFirst()) {
                String passCode = cursor.getString(cursor.getColumnIndex(PassphraseTable.COLUMN_PASSPHRASE));
                // Only the latest passphrase is accepted, so a match with an older row still
                // returns false; a null stored value makes equals throw, which is caught and
                // leaves false.
                if (passCode.equals(AppUtils.encryptString(passphrase, mContext.getString(R.string.constant_storage_key)))) {
                    status = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return status;
    }

    /**
     * Saves a single pass safe
     *
     * @param passSafe
     * @return
     */
    public boolean savePassSafe(PassSafe passSafe) {
        boolean status = false;
        // A null bean returns false without touching the database.
        if (passSafe != null) {
            try {
                // The row id comes from the bean itself rather than from getNextID, so the caller
                // has to set it before saving.
                status = getWritableDatabase().insert(PassSafe_Table.TABLE_NAME, null, getContentValues(passSafe)) != -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Updates the passsafe name and key
     *
     * @param id
     * @param name
     * @param passKey
     * @return
     */
    public boolean updatePassSafe(int id, String name, String passKey) {
        boolean status = false;
        try {
            // When both name and passKey are empty nothing is written and false is returned;
            // otherwise only the non-empty fields are encrypted and replaced, so the other column
            // keeps its old value.
            if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(passKey)) {
                ContentValues contentValues = new ContentValues();
                if (!TextUtils.isEmpty(name)) {
                    contentValues.put(PassSafe_Table.COLUMNS.NAME, AppUtils.encryptString(name, mContext.getString(R.string.constant_storage_key)));
                }

                if (!TextUtils.isEmpty(passKey)) {
                    contentValues.put(PassSafe_Table.COLUMNS.PASSPHRASE, AppUtils.encryptString(passKey, mContext.getString(R.string.constant_storage_key)));
                }

                // True only when at least one row with this id changed; the timestamp column is
                // left as it was.
                status = getWritableDatabase().update(PassSafe_Table.TABLE_NAME, contentValues, PassSafe_Table.COLUMNS.ID + "=?", new String[]{String.valueOf(id)}) > 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return status;
    }

    /**
     * Updates the image of the passsafe
     *
     * @param id
     * @param passSafeImage
     * @return
     */
    public boolean updatePassSafeImage(int id, byte[] passSafeImage) {
        boolean status = false;
        // A null image returns false; otherwise only the image column of the row with this id is
        // replaced.
        if (passSafeImage != null) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PassSafe_Table.COLUMNS.IMAGE, passSafeImage);
                status = getWritableDatabase().update(PassSafe_Table.TABLE_NAME, contentValues, PassSafe_Table.COLUMNS.ID + "=?", new String[]{String.valueOf(id)}) > 0;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Gets a single pass safe based on id
     *
     * @param id
     * @return
     */
    public PassSafe getPassSafe(int id) {
        // Starts from an empty bean, so callers always get a non-null PassSafe, even when no row
        // has this id or the query fails.
        PassSafe passSafe = new PassSafe();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(PassSafe_Table.TABLE_NAME, null, PassSafe_Table.COLUMNS.ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                passSafe = getPassSafeFromCursor(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return passSafe;
    }

    /**
     * Gets all the passSafes as an arraylist
     *
     * @return
     */
    public ArrayList<PassSafe> getAllPassSafe() {
        ArrayList<PassSafe> passSafeArrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Distinct query ordered by id descending, so the highest id comes first in the
            // returned list; each row is decrypted through getPassSafeFromCursor.
            cursor = getReadableDatabase().query(true, PassSafe_Table.TABLE_NAME, null, null, null, null, null, PassSafe_Table.COLUMNS.ID + " DESC", null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                for (int counter = 0; counter < cursor.getCount(); counter++) {
                    cursor.moveToPosition(counter);
                    Log.i(Global.TAG, "Retrieving data from cursor");
                    passSafeArrayList.add(getPassSafeFromCursor(cursor));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return passSafeArrayList;
    }

    /**
     * Get the next id to saved to the database
     *
     * @return
     */
    public int getNextID(String tableName) {
        Cursor cursor = null;
        int nextID = Global.INVALID_ID;
        try {
            cursor = getReadableDatabase().query(tableName, null, null, null, null, null, null);
            if (cursor != null) {
                // The next id is the current row count plus one: an empty table gives 1 and five
                // rows give 6.
                nextID = cursor.getCount() + 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                if (!cursor.isClosed()) {
                    cursor.close();
                }
        }

        return nextID;
    }

    /**
     * Creates a new content value to be stored into the database
     *
     * @param passSafe
     * @return
     */
    private ContentValues getContentValues(PassSafe passSafe) {
        // Write-side counterpart of getPassSafeFromCursor: name and passkey are encrypted with the
        // storage key, while id, timestamp and image bytes are stored as given.
        ContentValues contentValues = new ContentValues();
        contentValues.put(PassSafe_Table.COLUMNS.ID, passSafe.getId());
        contentValues.put(PassSafe_Table.COLUMNS.NAME, AppUtils.encryptString(passSafe.getName(), mContext.getString(R.string.constant_storage_key)));
        contentValues.put(PassSafe_Table.COLUMNS.PASSPHRASE, AppUtils.encryptString(passSafe.getPasskey(), mContext.getString(R.string.constant_storage_key)));
        contentValues.put(PassSafe_Table.COLUMNS.TIMESTAMP, passSafe.getDateModified());
        contentValues.put(PassSafe_Table.COLUMNS.IMAGE, passSafe.getPassSafeImageScreenshot());
        return contentValues;
    }

    /**
     * Creates a new PassSafe Bean from the cursor
     *
     * @param cursor
     * @return
     */
    private PassSafe getPassSafeFromCursor(Cursor cursor) {
        // Reads the cursor's current row, so the caller must position the cursor first.
        PassSafe passSafe = new PassSafe();
        if (cursor != null) {
            // If a column read or a decryption throws, fields set before that point are kept and
            // the remaining ones stay unset.
            try {
                passSafe.setId(cursor.getInt(cursor.getColumnIndex(PassSafe_Table.COLUMNS.ID)));
                passSafe.setName(AppUtils.decryptString(cursor.getString(cursor.getColumnIndex(PassSafe_Table.COLUMNS.NAME)), mContext.getString(R.string.constant_storage_key)));
                passSafe.setPasskey(AppUtils.decryptString(cursor.getString(cursor.getColumnIndex(PassSafe_Table.COLUMNS.PASSPHRASE)), mContext.getString(R.string.constant_storage_key)));
                passSafe.setDateModified(cursor.getLong(cursor.getColumnIndex(PassSafe_Table.COLUMNS.TIMESTAMP)));
                passSafe.setPassSafeImageScreenshot(cursor.getBlob(cursor.getColumnIndex(PassSafe_Table.COLUMNS.IMAGE)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return passSafe;

    }

    /**
     * Adds the image column to the storage table
     *
     * @param db
     */
    protected void upgradeDatabaseFromVersion1(SQLiteDatabase db) {
        try {
            // Existing rows get NULL in the new image column; an exception, for example when the
            // column already exists, is caught and printed, so onUpgrade still returns normally.
            db.execSQL("ALTER TABLE " + PassSafe_Table.TABLE_NAME + " ADD COLUMN " + PassSafe_Table.COLUMNS.IMAGE + " " + FIELD_TYPE_BLOB + ";");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Database tables
    //Password storage table
    //PassSafe table
    private static class PassSafe_Table {
        /**
         * Must match the table name in CREATE_TABLE_STORAGE.
         */
        public static final String TABLE_NAME = "storage_table";

        /**
         * Column names used by every storage-table query and by the upgrade step; they must match
         * CREATE_TABLE_STORAGE.
         */
        public static class COLUMNS {
            public static final String ID = "id";

            public static final String NAME = "name";

            public static final String PASSPHRASE = "passphrase";

            public static final String TIMESTAMP = "timestamp";

            public static final String IMAGE = "image";
        }
    }
}
