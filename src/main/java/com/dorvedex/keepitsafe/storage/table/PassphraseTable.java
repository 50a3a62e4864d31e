package com.dorvedex.keepitsafe.storage.table;

import android.provider.BaseColumns;

/**
 * Facade class to provide column names and table name
 */

public class PassphraseTable implements BaseColumns {
    public static final String TABLE_NAME = "passphrase_table";
    /**
     * This "id" column is separate from the inherited BaseColumns._ID, which is "_id".
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PASSPHRASE = "passphrase";
    public static final String COLUMN_TIMESTAMP = "timestamp";
}
