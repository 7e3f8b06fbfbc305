/*
 * Lets the user log in to and out of a web account, open sign-up and help, read the app version
 * and delete cached images, all from one preference screen. Login sends the stored mail and
 * password to the user web service, and on success writes the whole response to UserAccount.json.
 * Logout reads the token back from that file, sends it, and then overwrites the file with the
 * logout response. AQuery delivers each reply by method name to logInCallback or logOutCallback.
 * Each focus change, and each successful reply, calls summaryAndEnableSet to refresh summaries and
 * enable only the actions that fit the current login state.
 */
package jp.co.cyrefen.assura_link;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyrefen.assura_link.Utility.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preference screen for account and display settings; the layout and preference XML both have to
 * define the keys looked up here.
 */
public class SettingsActivity extends PreferenceActivity {

	SharedPreferences pref;
	AccountManager accountManager;
	String url;
	AQuery aq;
	/**
	 * Created during field initialisation with the activity as its context; it serves both the
	 * token read in LogOut and the file writes in the callbacks.
	 */
	FileUtil fileUtil = new FileUtil(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aq = new AQuery(this);

		//SharedPreference読み込み
		pref = PreferenceManager
		.getDefaultSharedPreferences(this);
		accountManager = new AccountManager(this);
		// When not logged in, stored credentials are cleared on each launch, so the mail and
		// password fields start empty.
		if (!accountManager.nowLogin()) {
			//SharedPreference初期化
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("mail");
			editor.remove("pass");
			editor.commit();
		}

		setContentView(R.layout.activity_settings);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    addPreferencesFromResource(R.layout.activity_settings_preferences);
	    // One endpoint handles both login and logout; the "action" parameter tells the server
	    // which one to perform.
	    url = getString(R.string.url_base) +"/ws/user";

	    // ヘルプ
	    Preference helpPref = findPreference("help");
	    helpPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

	    	@Override
	    	public boolean onPreferenceClick(Preference preference) {
	    		help();
	    		// Returning false marks the click as not consumed, so the framework's default
	    		// handling also runs.
	    		return false;
	    	}
	    });

	    // バージョン
	    Preference versionPref = findPreference("version");
	    versionPref.setSummary(getVersionName(this));

	    // キャッシュ削除
	    Preference cachePref = findPreference("cacheDelete");
	    cachePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

	    	@Override
	    	public boolean onPreferenceClick(Preference preference) {
	    		cacheDelete();
	    		return false;
	    	}
	    });

	    // ログイン
	    Preference loginPref = findPreference("login");
	    loginPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

	    	@Override
	    	public boolean onPreferenceClick(Preference preference) {
	    		LogIn();
	    		return false;
	    	}
	    });

	    // ログアウト
	    Preference logoutPref = findPreference("logout");
	    logoutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

	    	@Override
	    	public boolean onPreferenceClick(Preference preference) {
	    		LogOut();
	    		return false;
	    	}
	    });

	    // ユーザ登録
	    Preference signupPref = findPreference("signup");
	    signupPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

	    	@Override
	    	public boolean onPreferenceClick(Preference preference) {
	    		SignUp();
	    		return false;
	    	}
	    });
	}

	@Override
	protected void onResume() {
		//レイアウトの向き設定
		if(pref.getString("rotation", "portrait").equals("portrait")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d("debug","hoge");
		// Runs on each focus change, including when an EditTextPreference dialog closes, so newly
		// typed text shows in the summaries.
		summaryAndEnableSet();
        super.onWindowFocusChanged(hasFocus);
    }

	/**
	 * Fills each summary from the current preference values, then enables mail, password, login
	 * and sign-up only when logged out, and logout only when logged in.
	 */
	private void summaryAndEnableSet() {
        //外観情報の取得

        EditTextPreference mail = (EditTextPreference) getPreferenceScreen().findPreference("mail");
        EditTextPreference pass = (EditTextPreference) getPreferenceScreen().findPreference("pass");
        Preference login = getPreferenceScreen().findPreference("login");
        Preference logout = getPreferenceScreen().findPreference("logout");
        Preference signup = getPreferenceScreen().findPreference("signup");
        Preference gps = getPreferenceScreen().findPreference("gps_renew");
        Preference filter = getPreferenceScreen().findPreference("point_filter");
        Preference rotate = getPreferenceScreen().findPreference("rotation");


        // メールアドレス
        mail.setSummary(mail.getText());

        //パスワードの●化
        String passStr=pass.getText();
        // A null password (never set) leaves len at 0, giving an empty summary.
        int len = 0;
        if(passStr != null){
        	len = passStr.length();
        }
        String sum = "";
        // One mask character per password character, e.g. "abcd" becomes "●●●●".
        for(int i=0; i < len; i++){
        	sum+='●';
        }
        pass.setSummary(sum);

        //地点のフィルタ状態を取得
        String borderSetting = pref.getString("point_filter", "all");
        // Only "over_minus_five" gets the filtered label; any other value shows as "show all".
        if (borderSetting.equals("over_minus_five")) {
            filter.setSummary("-5以下評価非表示");
        } else {
        	filter.setSummary("全て表示");
        }

        //GPSの更新間隔
        String interval = pref.getString("gps_renew", "10sec");
        // A value outside these three leaves the summary unchanged.
        if (interval.equals("10sec")) {
    		gps.setSummary("10秒");
    	} else if (interval.equals("30sec")) {
    		gps.setSummary("30秒");
    	} else if (interval.equals("60sec")) {
    		gps.setSummary("60秒");
    	}

        //画面の方向(ボタン配置方法)
        String rotation = pref.getString("rotation", "縦方向");
    	// The default string matches neither branch, so with no stored value the summary from the
    	// preference XML stays.
    	if (rotation.equals("portrait")) {
    		rotate.setSummary("縦方向");
    	} else if (rotation.equals("landscape")){
    		rotate.setSummary("横方向");
    	}

    	//ログイン状態に応じて選択可否を設定
    	boolean enable = accountManager.nowLogin();
    	//ログインしている場合は選択できない
    	mail.setEnabled(!enable);
    	pass.setEnabled(!enable);
    	login.setEnabled(!enable);
    	logout.setEnabled(enable);
    	signup.setEnabled(!enable);

    }

	/**
	 * Sends the credentials saved by the mail and pass EditTextPreferences; missing values are
	 * sent as empty strings. The reply is handled by logInCallback.
	 */
	public void LogIn(){
		Map<String, Object> params = new HashMap<String, Object>();
		String mailAddress=pref.getString("mail","");
		String passWord=pref.getString("pass","");
		params.put("data[User][email]", mailAddress);
		params.put("data[User][password]", passWord);
		params.put("action", "login");
        // AQuery calls logInCallback on this activity by name, so that method must stay public
        // with the (String, JSONObject, AjaxStatus) signature.
        aq.ajax(url, params, JSONObject.class,this,"logInCallback");
	}

	public void LogOut(){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "logout");
		//ユーザートークン設定
		String json = "";
		// If the file can't be read, json stays empty and the JSON parse below throws, so the
		// request goes out without a token.
		try{
			json = fileUtil.fileToString(new File(fileUtil.getPath("UserAccount.json")));
		} catch (IOException e) {
			Log.e("debug", e.toString());
		}
		try {
			// The token is taken from data.token in the login response that logInCallback saved.
			params.put("token",
					new JSONObject(json).getJSONObject("data").getString("token"));
		} catch (JSONException e) {
			Log.e("debug", e.toString());
		}
		aq.ajax(url, params, JSONObject.class,this,"logOutCallback");

	}

	public void SignUp(){
		Intent intent = new Intent(this, SignUpActivity.class);
		startActivity(intent);
	}

	/**
	 * Reports success when at least one of the two cached images was deleted.
	 */
	public void cacheDelete(){
		FileUtil util = new FileUtil(this);

		boolean success = false;
		if(util.delete("price.jpg")){
			success = true;
		}
		if(util.delete("post.jpg")){
			success = true;
		}
		if(success){
			Toast.makeText(this, "削除に成功しました。", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, "キャッシュがありません。", Toast.LENGTH_SHORT).show();
		}
	}

		/**
		 * Opens the help page in whatever app handles ACTION_VIEW for that URL.
		 */
		public void help(){
		String helpUrl = getString(R.string.help_url);
		Uri uri = Uri.parse(helpUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

    /**
     * Returns the versionName from this package's PackageInfo, or an empty string if the package
     * lookup fails.
     */
    public String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
	}

	///////////Callback/////////////
	public void	logInCallback(String url, JSONObject json,	AjaxStatus status){
		// A null json means the request or the JSON parse failed.
		if(json != null){
	        try{
		        if(json.getString("status").equals("error")){
	            	Log.d("debug",json.toString());
	            	Toast.makeText(this, ""+json.getString("message"), Toast.LENGTH_LONG).show();
	            }else if(json.getString("status").equals("fail")){
		        	Log.d("debug",json.toString());
	            	// "fail" carries an array of validation messages, each shown as its own toast.
	            	JSONArray array = json.getJSONArray("validation");
	            	for(int i=0;i<array.length();i++){
	            		Toast.makeText(this, ""+array.getString(i), Toast.LENGTH_LONG).show();
	            	}
	            }else if(json.getString("status").equals("success")){
	            	//レスポンスにはトークンが含まれるためログには出さない
	            	Log.d("debug","login success");
	            	// The saved response is what LogOut later reads the token from.
	            	Toast.makeText(this, "ログインに成功しました。", Toast.LENGTH_LONG).show();
	            	//UserAccountファイルに保存
					fileUtil.textSave("UserAccount.json", json.toString());
	            	//ボタン(サマリ含む)の設定
	            	summaryAndEnableSet();
	            }
	        }catch(JSONException e){
	        	// Also hit when the response has no "status" field; nothing is shown to the user
	        	// then.
	        	Log.e("debug", e.toString());
	        }
        } else {
			//ajax error
        	Log.d("debug","ajax error");
        	Toast.makeText(this, "通信エラー", Toast.LENGTH_LONG).show();
        }
	}

	public void	logOutCallback(String url, JSONObject json,	AjaxStatus status){
		if(json != null){
	        try{
		        if(json.getString("status").equals("error")){
	            	Log.d("debug",json.toString());
	            	Toast.makeText(this, ""+json.getString("message"), Toast.LENGTH_LONG).show();
	            }else if(json.getString("status").equals("fail")){
		        	Log.d("debug",json.toString());
	            	// Here validation is read with getString, so if it is an array, its JSON text
	            	// is shown as one toast.
	            	Toast.makeText(this, ""+json.getString("validation"), Toast.LENGTH_LONG).show();
	            }else if(json.getString("status").equals("success")){
	            	Log.d("debug",json.toString());
	            	Toast.makeText(this, "ログアウトに成功しました。", Toast.LENGTH_LONG).show();
	            	//UserAccountファイルに保存
					fileUtil.textSave("UserAccount.json", json.toString());
	            	//ボタン(サマリ含む)の設定
	            	summaryAndEnableSet();

	            }
	        }catch(JSONException e){
	        	Log.e("debug", e.toString());
	        }
        } else {
			//ajax error
        	Log.d("debug","ajax error");
        	Toast.makeText(this, "通信エラー", Toast.LENGTH_LONG).show();
        }
	}
}
