/*
 * Fixed names and the schema version for the local SQLite database, plus the upgrade starting
 * version recorded at runtime.
 */
package com.syrerex.mob.xiaohua.sql;

public class Configuration {
	public static final String SQL_NAME="test.sql";
	public static final String DB_NAME="test.db";
	public static final String TAB_NAME="books";
	public static final int DB_VERSION=1;

	/**
	 * Stays -1 unless DBHelper.onUpgrade runs, which stores the version being upgraded from.
	 */
	public static int oldVersion=-1;
}
