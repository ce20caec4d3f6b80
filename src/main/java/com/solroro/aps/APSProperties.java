/*
 * Reads and writes booleans and string lists in one named SharedPreferences file. Each write is
 * committed synchronously, so a later read through any instance sees it.
 */
package com.solroro.aps;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Named values kept in the app's SharedPreferences of the given name. A list is stored as one
 * value, the JSON text of an array of strings.
 */
public class APSProperties {

	private final SharedPreferences preferences;

	public APSProperties(Context ctx, String name, boolean secure) {
		preferences = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public boolean getBool(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public void setBool(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	/**
	 * Returns defaultValue both when the key is absent and when the stored text is not a JSON
	 * array; a JSON null item comes back as a null entry.
	 */
	public String[] getList(String key, String[] defaultValue) {
		String text = preferences.getString(key, null);
		if (text == null) {
			return defaultValue;
		}
		try {
			JSONArray array = new JSONArray(text);
			String[] list = new String[array.length()];
			for (int i = 0; i < list.length; i++) {
				list[i] = array.isNull(i) ? null : array.getString(i);
			}
			return list;
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	/**
	 * value must not be null, since the loop iterates over it; the whole list replaces any earlier
	 * one under the key.
	 */
	public void setList(String key, String[] value) {
		JSONArray array = new JSONArray();
		for (String item : value) {
			array.put(item);
		}
		preferences.edit().putString(key, array.toString()).commit();
	}
}
