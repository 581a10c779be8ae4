/*
 * Keeps map points (coordinates, name, photo, type, state and time) as ActiveRecord rows reached
 * through App.activeRecordBase. Lookups go by the stored id column, not by the row id that equals
 * uses. store and del first call get to find the row for a point's id, then save or delete it
 * inside an App.database transaction. makeId picks an unused id before a new point is stored, and
 * clear empties the whole table.
 */
package com.evvalor.compass;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.kroz.activerecord.ActiveRecordBase;
import org.kroz.activerecord.ActiveRecordException;
import org.kroz.activerecord.CamelNotationHelper;

public class PointModel extends ActiveRecordBase {

	public long id;
	public double latitude, longitude;
	public int state = 1;
	public String name, photo;
	public int type;
	public long time;

	public PointModel() {}
	
	/**
	 * Missing keys take the optXxx defaults: id, type, state and time become 0, latitude and
	 * longitude become NaN, and name and photo become empty strings, so state drops from its field
	 * default of 1 to 0.
	 */
	public PointModel(JSONObject jp) {
		id   = jp.optLong("id");
		latitude = jp.optDouble("latitude");
		longitude = jp.optDouble("longitude");
		type = jp.optInt("type");		
		name = jp.optString("name");		
		photo = jp.optString("photo");		
		state = jp.optInt("state");	
		time = jp.optLong("time");
	}

	public String toString() {
		return "Point " + id + ": " + name;
	}
	
	public boolean equals(Object o) {
		if (o == null)				return false;
		if (!(o instanceof PointModel)) 	return false;
		// Compares ActiveRecord row ids from getID(), not the public id field, so two objects with
		// the same id field but different rows are not equal.
		return getID() == ((PointModel)o).getID();
	}

	public static List<PointModel> getAll() {
		ActiveRecordBase ar = App.activeRecordBase;
		List<PointModel> ls = null;
		try {
			ls = ar.findAll(PointModel.class);			
			// An empty table is reported as null, the same as a failed query, so callers check for
			// null and never get an empty list.
			if (ls.isEmpty()) ls = null;
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		}
		
		return ls;			
	}

	public static long[] getIds() {
		List<PointModel> list = getAll();
		if (list == null) return null;
		long[] ids = new long[list.size()];
		int i = 0;
		for (PointModel e : list)
			ids[i++] = e.id;
				
		return ids;
	}

	public static PointModel get(long id) {
		ActiveRecordBase ar = App.activeRecordBase;
		List<PointModel> ls = null;
		
		try {
			// The column name is derived from the field name "id", and the id is passed as a
			// decimal string; if several rows match, the first one found wins.
			ls = ar.findByColumn(PointModel.class, CamelNotationHelper.toSQLName("id"), id+"");
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		}
			
		if (ls == null || ls.size() == 0) return null;
		return ls.get(0);
	}
	
	public static long[] getIdsByType(int type) {
		ActiveRecordBase ar = App.activeRecordBase;
		List<PointModel> ls = null;
		
		try {
			ls = ar.findByColumn(PointModel.class, CamelNotationHelper.toSQLName("type"), type+"");
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		}
		// A failed query gives null, as getIds does.
		if (ls == null) return null;
			
		// No matching rows give an empty array here, while getIds gives null for an empty table.
		long[] ids = new long[ls.size()];
		int i = 0;
		for (PointModel e : ls)  ids[i++] = e.id;
		
		return ids;
	}
	
	public static void store(PointModel e) {
		App.database.beginTransaction();

		ActiveRecordBase ar = App.activeRecordBase;
		try {
			// Reusing an existing row for this id makes store an update rather than a second row
			// with the same id.
			PointModel record = get(e.id);
			if (record == null) {
				record = ar.newEntity(PointModel.class);
			}
			
			record.id = e.id; 
			record.type = e.type;
			record.name = e.name;
			record.photo = e.photo;
			record.latitude = e.latitude;
			record.longitude = e.longitude;
			record.state = e.state;
			record.time = e.time;
			
			record.save();
		} catch (ActiveRecordException ex) {
			ex.printStackTrace();
			Log.e("+++", "RoomModel:: Error adding record " + ex.getMessage());
		}

		App.database.setTransactionSuccessful();
		App.database.endTransaction();		
	}

	public static void del(PointModel e) {
		App.database.beginTransaction();
				
		try {
			PointModel record = get(e.id);			
			if (record != null) record.delete();
		} catch (ActiveRecordException ex) {
			ex.printStackTrace();
		}
		
		App.database.setTransactionSuccessful();
		App.database.endTransaction();		
	}
	public static void clear() {
		App.database.beginTransaction();
		
		try {	
			// Builds the table name from the class's simple name in SQL notation; "WHERE 1"
			// matches every row.
			String query = "DELETE FROM " + 
					CamelNotationHelper.toSQLName(PointModel.class.getSimpleName()) +
					" WHERE 1";		
			App.database.execute(query);
			// Marked successful only when execute did not throw, so a failed delete is rolled back
			// by endTransaction.
			App.database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}			
		
		App.database.endTransaction();
	}	
	
	public static long makeId() {
		long id;
		try{
			id = System.currentTimeMillis();
			// Steps up past ids already taken: if 5000 and 5001 are stored and the clock reads
			// 5000, the result is 5002; any exception gives 0.
			if (id < 0) id = -id;
			while (get(id) != null) id++;
					
		} catch (Exception e) {
			e.printStackTrace();
			id = 0;
		}

		return id;	
	}


}
