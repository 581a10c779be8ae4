/*
 * Stand-in for the ActiveRecord library for Android (org.kroz.activerecord), which no registry
 * serves: only the members the app calls, over android.database.sqlite.
 */
package org.kroz.activerecord;

/**
 * Any failure of the database or of a record's reflection.
 */
public class ActiveRecordException extends Exception {

	public ActiveRecordException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
