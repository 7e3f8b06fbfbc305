/*
 * Decides login state from the locally stored UserAccount.json rather than the server. A user
 * counts as logged in when the file's status is "success" and it holds a data object. isMyId also
 * compares data.user.id with the given id.
 */
package jp.co.cyrefen.assura_link;

import android.app.Activity;
import android.util.Log;

import jp.co.cyrefen.assura_link.Utility.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

	Activity activity = null;
	JsonUtil jsonUtil = null;

	public AccountManager(Activity act){
        this.activity = act;
        jsonUtil = new JsonUtil(activity);
	}

	//サーバーへのアクセスよりApp内ステータス優先
	public boolean nowLogin(){

		try {
			JSONObject json = jsonUtil.fileReadToJSON("UserAccount.json");
			if (json != null && json.getString("status").equals("success") && json.getJSONObject("data") != null){
    			return true;
    		} else {
    			return false;
    		}
		} catch (JSONException e) {
			if(BuildConfig.DEBUG)Log.d("debug",e.toString());
			return false;
		}
	}

	//サーバーへのアクセスよりApp内ステータス優先
	public boolean isMyId(int id){
		try {
			JSONObject json = jsonUtil.fileReadToJSON("UserAccount.json");
			// nowLogin reads the file a second time. Any missing key throws JSONException, which
			// ends in false.
			if (json != null && nowLogin() && json.getJSONObject("data").getJSONObject("user").getInt("id") == id){
    			return true;
    		} else {
    			return false;
    		}
		} catch (JSONException e) {}

		return false;
	}
}
