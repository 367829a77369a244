/*
 * Wraps either a persistence Row or a plain HashMap behind one get/set interface, so conversion
 * code can handle both kinds of record. It also carries a delete flag that convertRows reads to
 * drop a record. The type field decides which of row and map is in use, and the other stays null.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.persistence.Row;

import java.util.HashMap;

public class MickeyOrMap {
	HashMap map = null;
	Row row = null;
	int type = MICKEY_TYPE;
	public static final int MICKEY_TYPE = 1;
	public static final int SCHEMA_TYPE = 2;
	String tableName = "";

	public boolean isDeleteRowSet() {
		return deleteRow;
	}

	public void setDeleteRow(boolean setDeleteRow) {
		this.deleteRow = setDeleteRow;
	}

	private boolean deleteRow = false;

	/**
	 * The record type follows the object's runtime class; anything other than a Row or HashMap is
	 * rejected with an exception.
	 */
	public MickeyOrMap(Object obj, String tableName) throws Exception {
		if (obj instanceof Row) {
			this.row = (Row) obj;
		} else if (obj instanceof HashMap) {
			this.map = (HashMap) obj;
			this.type = SCHEMA_TYPE;
		} else {
			throw new Exception("The provided type is invalid please provide a valid data");
		}
		this.tableName = tableName;
	}

	/**
	 * Creates an empty record of the given type: a new Row for tableName, or an empty map.
	 */
	public MickeyOrMap(int type, String tableName) throws Exception {
		if (type == MICKEY_TYPE) {
			this.row = new Row(tableName);
		} else if (type == SCHEMA_TYPE) {
			this.map = new HashMap();
			this.type = SCHEMA_TYPE;
		} else {
			throw new Exception("The provided type is invalid please provide a valid data");
		}
		this.tableName = tableName;
	}

	public Object get(String key) throws Exception {
		if (this.type == MICKEY_TYPE) {
			return this.row.get(key);
		}
		if (this.type == SCHEMA_TYPE) {
			return this.map.get(key);
		}
		return null;
	}

	public void set(String key, Object value) throws Exception {
		if (this.type == MICKEY_TYPE) {
			this.row.set(key, value);
		} else if (this.type == SCHEMA_TYPE) {
			this.map.put(key, value);
		}
	}

	/**
	 * Returns the wrapped Row or map itself, so changes made through set are visible in it.
	 */
	public Object getValue() {
		if (this.type == MICKEY_TYPE) {
			return this.row;
		}
		if (this.type == SCHEMA_TYPE) {
			return this.map;
		}
		return null;
	}

	public int getType() {
		return this.type;
	}

	public String getTableName() {
		return this.tableName;
	}

	public String toString() {
		if (this.type == MICKEY_TYPE) {
			return "Row value ={" + this.row + "}";
		}
		if (this.type == SCHEMA_TYPE) {
			return "Row value ={" + this.map + "}";
		}
		return "";
	}
}
