/*
 * Stand-in for the ActiveRecord library for Android (org.kroz.activerecord), which no registry
 * serves: only the members the app calls, over android.database.sqlite.
 */
package org.kroz.activerecord;

/**
 * One naming rule for tables and columns: PointModel becomes POINT_MODEL, id becomes ID.
 */
public class CamelNotationHelper {

	public static String toSQLName(String javaName) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < javaName.length(); i++) {
			char c = javaName.charAt(i);
			if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(javaName.charAt(i - 1)))
				sb.append('_');
			sb.append(Character.toUpperCase(c));
		}
		return sb.toString();
	}
}
