/*
 * Basic data-access operations for one entity type, keyed by a string.
 */
package com.android.ctcf.db;

public interface SqliteDao<T> {
	public abstract T query(String keyword);

	public abstract void add(T t);

	public abstract void delete(String keyword);

	public abstract void update();

}
