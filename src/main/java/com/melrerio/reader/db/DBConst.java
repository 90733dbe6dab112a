package com.melrerio.reader.db;

/**
 * Schema version and table-creation prefix shared by both database helpers.
 */
public class DBConst {
	public static final int DB_VERSION = 2;
	public static final String CREATE_PREFIX = "CREATE TABLE IF NOT EXISTS ";
}
