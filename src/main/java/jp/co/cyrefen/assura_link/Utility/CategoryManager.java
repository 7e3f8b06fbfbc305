/*
 * Holds the category list read from the saved CategoryList.json and turns a category's index into
 * the file name of its icon. If the file cannot be read or parsed, data stays an empty array.
 */
package jp.co.cyrefen.assura_link.Utility;

import android.app.Activity;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoryManager {
	Activity activity;
	JsonUtil jsonUtil;
	JSONArray data = new JSONArray();
	public CategoryManager(Activity act){
		activity = act;
		jsonUtil = new JsonUtil(activity);
		try {
			data = jsonUtil.fileReadToJSON("CategoryList.json").getJSONArray("data");
		} catch (JSONException | NullPointerException e) {
			Log.e("debug",e.toString());
		}
	}
	/**
	 * Returns the number after the first '|', so "c|12" gives 12; it throws if there is no '|' or
	 * the text there is not an integer.
	 */
	public static int categoryIdStringToInt(String categoryId){
		int id = Integer.parseInt(categoryId.split("\\|")[1]);
		return id;
	}

	/**
	 * categoryId is used as a position in the array, not as a key. If the lookup fails, url stays
	 * empty and the method returns an empty string.
	 */
	public String getIconName(int categoryId){
		String url="";
		try {
			url = data.getJSONObject(categoryId).getString("icon");
		} catch (JSONException e) {
			Log.e("debug",e.toString());
		}
		String[] array = url.split("/");
		String iconName = array[array.length-1];
		if(iconName.equals("keshiki.png"))
			iconName="toire.png";
		return iconName;
	}
}
