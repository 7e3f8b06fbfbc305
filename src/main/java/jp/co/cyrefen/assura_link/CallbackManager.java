/*
 * Shows a long toast reporting the result of a server JSON response, using the activity given at
 * construction. A status of "success" shows the caller's success text. A null response is logged
 * as an ajax error in debug builds and shows the error text. The two methods differ only for other
 * statuses: the first shows the error text, the second shows the response's own "message" field.
 */
package jp.co.cyrefen.assura_link;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackManager {

	Activity activity = null;

	public CallbackManager(Activity act){
        this.activity = act;
	}

	public void toastWithCallback(JSONObject json,String success,String error){
		if (json != null){
    		try {
    			if(json.getString("status").equals("success")){
    				if(BuildConfig.DEBUG)Log.d("debug",json.toString());
                    Toast.makeText(activity,success,Toast.LENGTH_LONG).show();
    			} else {
    				if(BuildConfig.DEBUG)Log.d("debug",json.toString());
                    Toast.makeText(activity,error,Toast.LENGTH_LONG).show();
    			}
			} catch (JSONException e) {
				if(BuildConfig.DEBUG)Log.e("debug", e.toString());
			}

    	} else {
			if(BuildConfig.DEBUG)Log.d("debug","ajax error");
            Toast.makeText(activity,error,Toast.LENGTH_LONG).show();
		}
	}

	public void toastWithCallbackWithError(JSONObject json,String success,String error){
		if (json != null){
    		try {
    			if(json.getString("status").equals("success")){
    				if(BuildConfig.DEBUG)Log.d("debug",json.toString());
                    Toast.makeText(activity,success,Toast.LENGTH_LONG).show();
    			} else {
    				if(BuildConfig.DEBUG)Log.d("debug",json.toString());
                    // If "message" is absent, the JSONException skips the toast entirely and only
                    // logs in debug builds.
                    String message = json.getString("message");
                    Toast.makeText(activity,message,Toast.LENGTH_LONG).show();
    			}
			} catch (JSONException e) {
				if(BuildConfig.DEBUG)Log.e("debug", e.toString());
			}

    	} else {
			if(BuildConfig.DEBUG)Log.d("debug","ajax error");
            Toast.makeText(activity,error,Toast.LENGTH_LONG).show();
		}
	}

}
