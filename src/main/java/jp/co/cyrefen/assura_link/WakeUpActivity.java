/*
 * Startup screen that finds the device position, sends it to the server's contribution service,
 * saves the returned point list and opens MainActivity with the server time and coordinates.
 * Location requests escalate over time: GPS at once, the network provider after 10 seconds, and a
 * fixed Tokyo Station coordinate 10 seconds after that. Whichever comes first calls post, and
 * isPosted makes sure only one request is sent. Meanwhile a timer animates a progress bar, and
 * three reference lists are fetched and saved regardless of when they arrive.
 */
package jp.co.cyrefen.assura_link;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyrefen.assura_link.Utility.AzQuery;
import jp.co.cyrefen.assura_link.Utility.FileUtil;
import jp.co.cyrefen.assura_link.Utility.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WakeUpActivity extends Activity implements LocationListener {
	AzQuery aq;
	/**
	 * Set by the first post call; every later location fix and every fallback runnable checks it
	 * and does nothing once it is set.
	 */
	boolean isPosted = false;
	FileUtil fileUtil;
	JsonUtil jsonUtil;
	AudioManager audioManager;
	SharedPreferences pref;
	LocationManager mLocationManager;
	Timer progressTimer;
	/**
	 * Width in pixels of the loading window, used as the full length of the progress bar.
	 */
	float progressMax;
	float progress = 0;
	/**
	 * Base endpoint that post extends once with the query string.
	 */
	String url;
	String urlMaint;
	Handler handler = new Handler();
	private SoundPool soundPool;
	private int soundWakeId;
	/**
	 * Makes sure the progress timer is started only on the first focus change.
	 */
	boolean isWakeUp = true;
	Double latitude;
	Double longitude;
	/**
	 * Runs 10 seconds after the GPS request; if no fix has arrived, it adds the network provider
	 * and schedules the fixed-coordinate fallback 10 seconds later.
	 */
	Runnable netWorkRunnable = new Runnable(){
		@Override
		public void run() {
			if(!isPosted){
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						0, 0,WakeUpActivity.this);
				Log.d("debug","network_request");
				
				
				handler.postDelayed(tokyoStaRunnable, 10000);
			}
			
		}
		};
		
	// Falls back to Tokyo Station when no location fix has arrived
	Runnable tokyoStaRunnable = new Runnable(){
		@Override
		public void run() {
			if(!isPosted){
				Log.d("debug","tokyo_request");
				// post sets isPosted, so any real fix that arrives after this is ignored.
				post(new LatLng(35.681382,139.766084));
			}
		}
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wakeup);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		url = getString(R.string.url_base)+"/ws/contribution";
		urlMaint = getString(R.string.url_base)+"/ws/contribution-maint";
		fileUtil = new FileUtil(this);
		jsonUtil = new JsonUtil(this);
		aq = new AzQuery(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		pref =  PreferenceManager.getDefaultSharedPreferences(this);
		
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				0, 0,this);
		Log.d("debug","gps_request");
		handler.postDelayed(netWorkRunnable, 10000);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The "rotation" setting locks the screen orientation, defaulting to portrait.
		pref=  PreferenceManager.getDefaultSharedPreferences(this);
		if(pref.getString("rotation", "portrait").equals("portrait"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);



		// A new pool is created on each resume because onPause releases it.
		soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
			@Override
			public void onLoadComplete(SoundPool soundPool,int sampleId,int status){
				// Status 0 means the sample loaded, and it plays only if the "sound" setting is on
				// and the ringer is in normal mode.
				if(status == 0){
					int ringerMode = audioManager.getRingerMode();
					if(pref.getBoolean("sound", true)&&ringerMode == AudioManager.RINGER_MODE_NORMAL){


						soundPool.play(soundWakeId,1.0f,1.0f,0,0,1.0f);
					}
				}
			}
		});

		soundWakeId = soundPool.load(this, R.raw.wakeup, 1);
		// Turns follow mode on and clears any stored latitude and longitude before a new position
		// is taken.
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isFollowMode",true);
		editor.remove("latitude");
		editor.remove("longitude");
		editor.commit();
	}
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// The window width is known only after layout, so it is read here rather than in onCreate.
		progressMax = aq.id(R.id.loading_window).getView().getWidth();
		if(this.isWakeUp){ 
			this.isWakeUp = false; 
			progressTimer = new Timer();
			progressTimer.schedule(new TimerTask(){
				public void run() {
					// The timer runs on a background thread, so the view updates are posted to the
					// main thread.
					handler.post(new Runnable(){
						@Override
						public void run() {
							// Each 100 ms tick adds 1% of the width until about 98% is reached;
							// with a 500 px window it adds 5 px per tick and stops at 490 px, so
							// the bar waits near 98% until the server answers.
							if(progress<progressMax*0.98)
								progress += progressMax * 0.01;
							aq.id(R.id.progress_bar).width((int)progress,false);
							aq.id(R.id.progress_text).text(""+(int)(progress/progressMax*100)+"% "+"ASSURA+Link クラウドサーバに接続しています");
						}
					});
				}
			},100,100);
		}
	}
	
	/**
	 * AQuery calls this by name, so the name and parameters must stay as they are. It stops the
	 * timer, fills the bar, saves PointList.json when a response came back and hands time,
	 * latitude and longitude to MainActivity. On an error it still moves on, but without saving
	 * and without the time.
	 */
	public void pointListCallback(String url,JSONObject json,AjaxStatus status){
		if(json != null) Log.d("debug",json.toString());
		else Log.d("debug","ajax error");
		progressTimer.cancel();
		progressTimer.purge();
		progressTimer = null;
		progress = this.progressMax;
		aq.id(R.id.progress_bar).width((int)progress,false);
		if(json != null) fileUtil.textSave("PointList.json", json.toString());
		Intent intent = new Intent(this,MainActivity.class);
		try {
			if(json != null) intent.putExtra("time",json.getInt("time"));
		} catch (JSONException e) {
			Log.e("debug",e.toString());
		}
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		System.gc();
		startActivity(intent);
		finish();
	}
	public void categoryListCallback(String url,JSONObject json,AjaxStatus status){
		// The list callbacks only save their files, showing the given message when the response is
		// not usable.
		jsonUtil.jsonJudgeAndSave(json, "CategoryList.json","カテゴリリストの取得に失敗しました。");
	}
	public void brandListCallback(String url,JSONObject json,AjaxStatus status){
		jsonUtil.jsonJudgeAndSave(json, "BrandList.json","ブランド名リストの取得に失敗しました。");
	}
	public void roadTypeListCallback(String url,JSONObject json,AjaxStatus status){
		jsonUtil.jsonJudgeAndSave(json, "RoadTypeList.json","道路区分リストの取得に失敗しました。");
	}
	@Override
	public void onLocationChanged(Location location) {
		LatLng latlng = new LatLng(location.getLatitude(),location.getLongitude());
		post(latlng);
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	/**
	 * Runs once, whichever source delivers first, and stops all location updates.
	 */
	public void post(LatLng loc){
		if(!isPosted){
			isPosted=true;
			mLocationManager.removeUpdates(this);
			this.latitude = loc.latitude;
			this.longitude = loc.longitude;
			String action = "init";
			// The query string is built as, for example,
			// ?latitude=35.681382&longitude=139.766084&action=init.
			url += "?";
			url += "latitude";
			url += "=";
			url += latitude;
			url += "&";
			url += "longitude";
			url += "=";
			url += longitude;
			url += "&";
			url += "action";
			url += "=";
			url += action;

            Log.d("debug","lat = " + latitude + "lon = " + longitude + " is posted.");
			aq.ajax(url,JSONObject.class,this,"pointListCallback");
			//リストは画面を閉じた後に届いても保存する
			AzQuery listAq = new AzQuery(getApplicationContext());
			listAq.ajax(urlMaint + "?action=category",JSONObject.class,this,"categoryListCallback");
			listAq.ajax(urlMaint + "?action=roadType",JSONObject.class,this,"roadTypeListCallback");
			listAq.ajax(urlMaint + "?action=brand",JSONObject.class,this,"brandListCallback");
		}
	}
	@Override
	protected void onPause() {
		// The sound pool is released and location updates are stopped whenever the screen leaves
		// the foreground.
		soundPool.release();
		super.onPause();
		mLocationManager.removeUpdates(this);
	}
}
