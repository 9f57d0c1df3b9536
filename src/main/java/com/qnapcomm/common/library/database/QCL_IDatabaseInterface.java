package com.qnapcomm.common.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Two-step upgrade hook of a database helper. beforeUpgradeVersion saves the rows to keep into
 * the list (one map per row, keyed by column name) and readies the schema; afterUpgradeVersion
 * writes them back. The helper calls the second step only when the first returns true.
 */
public interface QCL_IDatabaseInterface {

    boolean beforeUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> managerList, int oldVersion, int newVersion);

    boolean afterUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> managerList, int oldVersion, int newVersion);
}
