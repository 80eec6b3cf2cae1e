/*
 * Opens a writable database through SqliteHelper on construction and shares it with subclasses as
 * db; close releases it for this object.
 */
package com.android.ctcf.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class SqliteDaoImp<T> implements SqliteDao<T> {
	
	protected SQLiteDatabase db;
	
	public SqliteDaoImp(Context context) {
		SqliteHelper helper = new SqliteHelper(context);
		db = helper.getWritableDatabase();
	}
	
	public abstract List<T> queryAll();
	
	public void close(){
		db.close();
	}
	
}
