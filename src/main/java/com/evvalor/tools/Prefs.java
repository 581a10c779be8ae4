/*
 * Static wrapper over one private SharedPreferences store named ApplicationPrefs. init(Context)
 * must be called first. Each accessor then opens the store and one shared editor on first use, and
 * each write commits at once. Lists are kept as a key_size count plus one string per index under
 * key_0, key_1 and so on.
 */
package com.evvalor.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Prefs {
	
	public static final String STORAGE_NAME = "ApplicationPrefs";
	
	private static Context context;
	/**
	 * One editor is reused for every write, and each commit saves whatever it holds.
	 */
	private static SharedPreferences.Editor editor;
	private static SharedPreferences settings;
	
	public static void init(Context ctx){
		context = ctx;
	}
	
	/**
	 * Needs the context from init(Context); without it this throws NullPointerException.
	 */
	private static void init(){
		settings = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
	}
	
	public static void addStringProperty(String key, String value) {

		if (settings == null || editor == null) init();
		
		editor.putString(key, value);
		editor.commit();
	}

	public static String getStringProperty(String key) {

		if (settings == null || editor == null) init();
		
		return settings.getString(key, null);
	}
	
	public static void addIntProperty(String key, Integer value) {

		if (settings == null || editor == null) init();
		
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * Missing keys read as null, 0, false, 0f or 0L, so use containsKey to tell a stored zero from
	 * a missing key.
	 */
	public static int getIntProperty(String key) {
		
		if (settings == null || editor == null) init();
		
		return settings.getInt(key, 0);
	}
	
	public static void addBooleanProperty(String key, Boolean value){
		
		if (settings == null || editor == null) init();
		
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static boolean getBooleanProperty(String key){
		
		if (settings == null || editor == null) init();
		
		return settings.getBoolean(key, false);
	}

	public static void addFloatProperty(String key, Float value) {

		if (settings == null || editor == null) init();
		
		editor.putFloat(key, value);
		editor.commit();
	}

	public static float getFloatProperty(String key) {

		if (settings == null || editor == null) init();
		
		return settings.getFloat(key, 0f);
	}

	public static void addLongProperty(String key, Long value) {

		if (settings == null || editor == null) init();
		
		editor.putLong(key, value);
		editor.commit();
	}

	public static long getLongProperty(String key) {
		
		if (settings == null || editor == null) init();
		
		return settings.getLong(key, 0l);
	}

	public static boolean containsKey(String key) {
		
		if (settings == null || editor == null) init();
		
		return settings.contains(key);
	}

	public static void deleteKey(String key) {
		// containsKey opens the store, so editor is set before remove.
		if (containsKey(key)) {
			editor.remove(key).commit();
		}
	}

	public static void clear(){
		if (settings == null || editor == null) init();

		editor.clear().commit();
	}

	public static void saveArray(List<String> listToSave, String key) {
		// Old entries are removed first, so a shorter list leaves no stale items; for example,
		// saving 2 items over 3 drops key_2.
		if (containsKey(key + "_size")) {
			clearArray(key);
		}
		// addIntProperty commits the size on its own; the strings are then committed together.
		addIntProperty(key + "_size", listToSave.size());
		for (int i = 0; i < listToSave.size(); i++) {
			editor.putString(key + "_" + i, listToSave.get(i));
		}
		editor.commit();
	}

	public static List<String> loadArray(String key) {
		List<String> loadedList = new ArrayList<String>();
		if (containsKey(key + "_size")) {
			int count = getIntProperty(key + "_size");
			// An element that is missing reads back as null.
			for (int i = 0; i < count; i++) {
				loadedList.add(
						getStringProperty(key + "_" + i)
				);
			}
		}
		return loadedList;
	}

	public static void clearArray(String key) {
		if (!containsKey(key + "_size")){
			return;
		}
		int count = getIntProperty(key + "_size");
		for (int i = 0; i < count; i++) {
			// The elements go first, and the size key is dropped last through deleteKey.
			editor.remove(key + "_" + i);
		}
		editor.commit();
		deleteKey(key + "_size");
	}
}
