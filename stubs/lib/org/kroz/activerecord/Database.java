/*
 * Stand-in for the ActiveRecord library for Android (org.kroz.activerecord), which no registry
 * serves: only the members the app calls, over android.database.sqlite.
 */
package org.kroz.activerecord;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

/**
 * One SQLite database laid out by the builder set before createInstance. A new version drops
 * and recreates every table.
 */
public class Database {

	private static DatabaseBuilder builder;

	private final SQLiteOpenHelper helper;
	SQLiteDatabase db;

	public static void setBuilder(DatabaseBuilder databaseBuilder) {
		builder = databaseBuilder;
	}

	public static Database createInstance(Context context, String name, int version) {
		return new Database(context, name, version, builder);
	}

	private Database(Context context, String name, int version, final DatabaseBuilder schema) {
		helper = new SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (Class<? extends ActiveRecordBase> type : schema.classes) {
					StringBuilder sql = new StringBuilder("CREATE TABLE " + tableName(type) + " ("
							+ ActiveRecordBase.KEY + " INTEGER PRIMARY KEY AUTOINCREMENT");
					for (Field field : ActiveRecordBase.columns(type))
						sql.append(", ").append(CamelNotationHelper.toSQLName(field.getName()))
								.append(' ').append(sqlType(field.getType()));
					db.execSQL(sql.append(')').toString());
				}
				for (DatabaseBuilder.Index index : schema.indexes) {
					StringBuilder columns = new StringBuilder();
					for (String column : index.columns)
						columns.append(columns.length() == 0 ? "" : ", ").append(CamelNotationHelper.toSQLName(column));
					db.execSQL("CREATE INDEX " + index.name + " ON " + tableName(index.type) + " (" + columns + ")");
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				for (Class<? extends ActiveRecordBase> type : schema.classes)
					db.execSQL("DROP TABLE IF EXISTS " + tableName(type));
				onCreate(db);
			}
		};
	}

	static String tableName(Class<?> type) {
		return CamelNotationHelper.toSQLName(type.getSimpleName());
	}

	private static String sqlType(Class<?> type) {
		if (type == long.class || type == int.class)
			return "INTEGER";
		if (type == double.class)
			return "REAL";
		return "TEXT";
	}

	public void open() throws ActiveRecordException {
		try {
			db = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			throw new ActiveRecordException(e);
		}
	}

	public void execute(String sql) {
		db.execSQL(sql);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}
}
