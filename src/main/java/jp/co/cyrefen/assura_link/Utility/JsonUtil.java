/*
 * Checks JSON responses, saves them through FileUtil, reads them back, and searches arrays of
 * objects by one key. A response is saved only when its "status" is "success"; otherwise a Toast
 * shows the given message. Read and parse failures are logged, not thrown.
 */
package jp.co.cyrefen.assura_link.Utility;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	Context context;
	FileUtil fileUtil;
	Activity activity;
	public JsonUtil(Activity activity){
		context = activity.getApplicationContext();
		this.activity = activity;
		fileUtil = new FileUtil(activity);
	}

	public void jsonJudgeAndSave(JSONObject json,String fileName,String errorMessage){
		try {
			// A missing "status" makes getString throw, so it reaches the catch and shows the same
			// toast as a failed status.
			if(json == null || !json.getString("status").equals("success")){
				Toast.makeText(context,errorMessage,Toast.LENGTH_LONG).show();
				return;
			}
			fileUtil.textSave(fileName,json.toString());
			Log.d("debug",fileName+"is correctly saved.");
		} catch (JSONException e) {
			Toast.makeText(context,errorMessage,Toast.LENGTH_LONG).show();
			Log.e("debug",e.toString());
		}
	}
	public JSONObject fileReadToJSON(String fileName){
		JSONObject json=null;
		// If the read fails, the empty string makes the JSONObject constructor throw, so null is
		// returned.
		String str="";
		try{
		String path = fileUtil.getPath(fileName);
		File file = new File(path);
			str = fileUtil.fileToString(file);
		}catch(IOException e){Log.e("debug",e.toString());}
		try {
			json = new JSONObject(str);
		} catch (JSONException e) {
			Log.e("debug",e.toString());
		}
		return json;
	}
	public List<String> jsonToStringArray(JSONArray json,String name){
		int length = json.length();
		List<String> str = new ArrayList<String>();
		for(int i=0;i<length;i++){
			try {
				// Elements that lack the key are logged and skipped, so the list can be shorter
				// than the array.
				str.add(json.getJSONObject(i).getString(name));
			} catch (JSONException e) {
				Log.e("debug",e.toString());
			}
		}
		return str;
	}
	public JSONObject pickJsonObject(JSONArray array,String key,String value) throws JSONException{
		JSONObject json;
		for(int i=0;i<array.length();i++){
			json = array.getJSONObject(i);
			if(json.optString(key).equals(value))
				return json;
		}
		return null;
	}
	public int numberJsonObject(JSONArray array,String key,String value) throws JSONException{
		JSONObject json;
		for(int i=0;i<array.length();i++){
			json = array.getJSONObject(i);
			if(json.getString(key).equals(value))
				return i;
		}
		// No match also returns 0, the same value as a match at index 0.
		return 0;
	}
}
