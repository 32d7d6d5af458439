package com.lannolor.agave.system;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannolor.agave.IData;

/**
 * Each record is a string preference keyed by its number, so records outlive this instance.
 */
public class AndroidData implements IData {

	private SharedPreferences prefs;

	public AndroidData(Context ctx, String storeName) {
		prefs = ctx.getSharedPreferences(storeName, Context.MODE_PRIVATE);
	}

	@Override
	public String loadAsString(int recordId) {
		// Missing keys give "" as IData requires; record 3 is stored under the key "3".
		return prefs.getString(String.valueOf(recordId), "");
	}

	@Override
	public void save(String data, int recordId) {
		// commit() writes synchronously, so the record is stored when save returns.
		prefs.edit().putString(String.valueOf(recordId), data).commit();
	}
}
