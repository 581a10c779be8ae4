/*
 * Stand-in for the ActiveRecord library for Android (org.kroz.activerecord), which no registry
 * serves: only the members the app calls, over android.database.sqlite.
 */
package org.kroz.activerecord;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of the table named after its class: one column per public non-static field, plus the
 * row's own key. Rows are found in the order they were inserted.
 */
public class ActiveRecordBase {

	static final String KEY = "_id";

	Database database;
	long rowId = 0;

	public static ActiveRecordBase createInstance(Database database) {
		ActiveRecordBase base = new ActiveRecordBase();
		base.database = database;
		return base;
	}

	static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Field field : type.getFields())
			if (!Modifier.isStatic(field.getModifiers()))
				fields.add(field);
		return fields;
	}

	public <T extends ActiveRecordBase> T newEntity(Class<T> type) throws ActiveRecordException {
		try {
			T entity = type.getDeclaredConstructor().newInstance();
			entity.database = database;
			return entity;
		} catch (ReflectiveOperationException e) {
			throw new ActiveRecordException(e);
		}
	}

	public <T extends ActiveRecordBase> List<T> findAll(Class<T> type) throws ActiveRecordException {
		return find(type, null, null);
	}

	public <T extends ActiveRecordBase> List<T> findByColumn(Class<T> type, String column, String value)
			throws ActiveRecordException {
		return find(type, column + " = ?", new String[]{value});
	}

	private <T extends ActiveRecordBase> List<T> find(Class<T> type, String where, String[] args)
			throws ActiveRecordException {
		List<T> list = new ArrayList<>();
		try (Cursor cursor = database.db.query(Database.tableName(type), null, where, args, null, null, KEY)) {
			while (cursor.moveToNext()) {
				T entity = newEntity(type);
				entity.rowId = cursor.getLong(cursor.getColumnIndexOrThrow(KEY));
				for (Field field : columns(type)) {
					int index = cursor.getColumnIndexOrThrow(CamelNotationHelper.toSQLName(field.getName()));
					Class<?> fieldType = field.getType();
					if (fieldType == long.class)
						field.setLong(entity, cursor.getLong(index));
					else if (fieldType == int.class)
						field.setInt(entity, cursor.getInt(index));
					else if (fieldType == double.class)
						field.setDouble(entity, cursor.getDouble(index));
					else
						field.set(entity, cursor.getString(index));
				}
				list.add(entity);
			}
		} catch (RuntimeException | IllegalAccessException e) {
			throw new ActiveRecordException(e);
		}
		return list;
	}

	/**
	 * Inserts the row the first time, then updates it.
	 */
	public void save() throws ActiveRecordException {
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(getClass())) {
				Object value = field.get(this);
				String column = CamelNotationHelper.toSQLName(field.getName());
				if (value == null)
					values.putNull(column);
				else if (value instanceof Double)
					values.put(column, (Double) value);
				else if (value instanceof Number)
					values.put(column, ((Number) value).longValue());
				else
					values.put(column, value.toString());
			}
			String table = Database.tableName(getClass());
			if (rowId == 0)
				rowId = database.db.insertOrThrow(table, null, values);
			else
				database.db.update(table, values, KEY + " = ?", new String[]{String.valueOf(rowId)});
		} catch (RuntimeException | IllegalAccessException e) {
			throw new ActiveRecordException(e);
		}
	}

	public void delete() throws ActiveRecordException {
		try {
			database.db.delete(Database.tableName(getClass()), KEY + " = ?", new String[]{String.valueOf(rowId)});
		} catch (RuntimeException e) {
			throw new ActiveRecordException(e);
		}
		rowId = 0;
	}

	public long getID() {
		return rowId;
	}
}
