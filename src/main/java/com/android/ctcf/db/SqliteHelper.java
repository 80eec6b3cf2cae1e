package com.android.ctcf.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

/**
 * Opens the bundled city database (res/raw/loan), which DatabaseTools copies out on first use.
 */
public class SqliteHelper extends SQLiteOpenHelper {

	public SqliteHelper(Context context) {
		super(context, prepare(context), null, DatabaseTools.VERSION);
	}

	/** Copies the database out if it is missing and gives its absolute path. */
	private static String prepare(Context context) {
		File file = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/com.android.ctcf/databases", DatabaseTools.DATABASE_NAME);
		file.getParentFile().mkdirs();
		DatabaseTools.init(context);
		return file.getAbsolutePath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
