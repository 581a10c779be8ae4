/*
 * Stand-in for the ActiveRecord library for Android (org.kroz.activerecord), which no registry
 * serves: only the members the app calls, over android.database.sqlite.
 */
package org.kroz.activerecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The schema: the record classes that get a table each, and the indexes on them.
 */
public class DatabaseBuilder {

	final List<Class<? extends ActiveRecordBase>> classes = new ArrayList<>();
	final List<Index> indexes = new ArrayList<>();

	/**
	 * Database.createInstance names the database; this name is not used.
	 */
	public DatabaseBuilder(String name) {
	}

	public void addClass(Class<? extends ActiveRecordBase> type) {
		classes.add(type);
	}

	public void addIndex(Index index) {
		indexes.add(index);
	}

	public static class Index {
		final Class<? extends ActiveRecordBase> type;
		final String name;
		final String[] columns;

		/**
		 * Columns are given by their field names.
		 */
		public Index(Class<? extends ActiveRecordBase> type, String name, String... columns) {
			this.type = type;
			this.name = name;
			this.columns = columns;
		}
	}
}
