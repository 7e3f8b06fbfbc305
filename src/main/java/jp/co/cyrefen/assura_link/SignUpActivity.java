/*
 * Collects mail, password, nickname and age, checks that the age is a whole number from 18 to 99,
 * and posts a "register" action to the same user web service the settings screen uses. The reply
 * comes back by name to jsonCallback, which shows validation messages or, on success, closes the
 * screen. A WebView loads the terms of service, and the rule-read button makes it visible.
 */
package jp.co.cyrefen.assura_link;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;

import jp.co.cyrefen.assura_link.Utility.AzQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration screen that follows the same rotation preference as the settings screen.
 */
public class SignUpActivity extends Activity {
	AzQuery aq;

	SharedPreferences pref;
	String url;

	/**
	 * The preference is read again on each resume, so a rotation change made in settings applies
	 * on return.
	 */
	@Override
	protected void onResume() {
		//SharedPreference読み込み
		pref= PreferenceManager.getDefaultSharedPreferences(this);
		//レイアウトの向き設定
		if(pref.getString("rotation", "portrait").equals("portrait")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		url = getString(R.string.url_base) +"/ws/user";
    	aq = new AzQuery(this);
        // Buttons are bound to public methods by name, so renaming SignUp or RuleRead would break
        // the click handling.
        aq.id(R.id.sign_up_button).clicked(this,"SignUp");
        aq.id(R.id.rule_read_button).clicked(this,"RuleRead");

		WebView webView = (WebView)findViewById(R.id.rules);
        // WebViewClient の設定
        webView.setWebViewClient(new WebViewClient());

        // 表示するページのURLを指定
        webView.loadUrl("http://service.example/tos");
	}

	public void SignUp() {

		String mailAddress=String.valueOf(aq.id(R.id.mailaddress_textbox).getText());
		String passWord=String.valueOf(aq.id(R.id.password_textbox).getText());
		String nickName=String.valueOf(aq.id(R.id.nickname_textbox).getText());
		String age=String.valueOf(aq.id(R.id.age_textbox).getText());

		//年齢の数値チェック
		int ageInt=0;
		// Text that isn't a number, such as "abc" or an empty field, makes valueOf throw and
		// leaves ageInt at 0, which fails the check below.
		try{
			ageInt = Integer.valueOf(age);
		}catch(Exception e){
			//数値でない場合は0のまま
		}
		// Inclusive range: "18" and "99" pass, while "17" and "100" are rejected before any
		// request is sent.
		if(ageInt < 18 || ageInt > 99){
			Toast.makeText(this, "年齢には18以上99以下の数値を入れてください。", Toast.LENGTH_SHORT).show();
			return ;
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", mailAddress);
		params.put("password", passWord);
		params.put("action", "register");
		params.put("fullname", nickName);
		// The age goes to the server as the original text; the parsed value is used only for the
		// range check.
		params.put("year_old", age);
        aq.ajax(url, params, JSONObject.class,this,"jsonCallback");
	}

	public void	jsonCallback(String url, JSONObject json,	AjaxStatus status){
		if(json != null){
	        try{
	            // Only "fail" and "success" are handled; any other status does nothing.
	            if(json.getString("status").equals("fail")){
	            	Log.d("debug",json.toString());
	            	JSONArray array = json.getJSONArray("validation");
	            	for(int i=0;i<array.length();i++){
	            		Toast.makeText(this, ""+array.getString(i), Toast.LENGTH_LONG).show();
	            	}
	            } else if (json.getString("status").equals("success")){
	            	Log.d("debug",json.toString());
	            	Toast.makeText(this, "ユーザー登録に成功しました。", Toast.LENGTH_LONG).show();
	            	// Closes the screen after a successful registration and returns to the
	            	// previous activity.
	            	finish();
	            }


	        }catch(JSONException e){
	        	Log.e("debug", e.toString());
	        	Toast.makeText(this, "通信エラー", Toast.LENGTH_LONG).show();
	        }
        } else {
			//ajax error
        	Log.d("debug","ajax error");
        	Toast.makeText(this, "通信エラー", Toast.LENGTH_LONG).show();
        }
	}

	public void RuleRead() {
        // Makes the WebView loaded in onCreate visible.
        aq.id(R.id.rules).visible();

	}


}
