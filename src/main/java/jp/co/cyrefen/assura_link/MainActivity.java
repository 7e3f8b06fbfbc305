/*
 * Runs the main map screen. onCreate builds a Google map, loads the stored point list JSON on a
 * background task, and connects a location client. The first location fix in follow mode starts a
 * Timer that asks the server for point diffs. MapManager draws each diff, which is then filtered
 * by review score and colour flags and appended to pointListJson. Later fixes use that list for
 * navigation and a sound cue. Follow mode keeps the camera on the user with the orientation-sensor
 * heading, while tap mode frees scrolling. Preferences are re-read in onResume, and the follow
 * flag and camera target are saved in onDestroy for the next start.
 */
package jp.co.cyrefen.assura_link;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyrefen.assura_link.Utility.AzQuery;
import jp.co.cyrefen.assura_link.Utility.FileUtil;
import jp.co.cyrefen.assura_link.Utility.JsonUtil;
import jp.co.cyrefen.assura_link.Utility.MapManager;
import jp.co.cyrefen.assura_link.Utility.PointColor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The orientation sensor listener is registered in onResume and unregistered in onPause; only the
 * heading is kept.
 */
public class MainActivity extends Activity implements SensorEventListener {

AccountManager accountManager;
DashBoard dashboard;
AudioManager audioManager;	
MapManager mapManager;
/**
 * Time cursor sent as the time parameter of every diff request. It starts from the intent extra
 * "time" and is replaced by each diff response's "time" field.
 */
int apiTime;
/**
 * Stays null until JsonReadTask finishes, and stays null if the read failed. Diff entries are
 * appended to its "data" array, which navigation reads on each fix.
 */
JSONObject pointListJson;
Timer diffTimer;
private SoundPool soundPool;
private int soundButtonId;
private int soundPointId;
GoogleMap map;
String url;
SharedPreferences pref;	
	private JsonReadTask jsonReadTask;
	AzQuery aq = new AzQuery(this);
	/**
	 * A true flag means markers of that colour are shown. The filter buttons toggle these flags,
	 * and diffCallback reapplies them after every diff.
	 */
	boolean red = true;
	boolean yellow = true;
	boolean blue = true;
	
	 FileUtil fileUtil = new FileUtil(this);
	 JsonUtil jsonUtil;
	 private SensorManager sensorManager;
	 /**
	  * True while the camera tracks the user. In tap mode, location updates are ignored entirely,
	  * so myLocation is not refreshed.
	  */
	 boolean followMyLoc = true;
	 LatLng myLocation;
	 /**
	  * Latest azimuth in degrees from the orientation sensor, used as the map bearing.
	  */
	 float head;
	 /**
	  * Set while animateCamera runs, so the camera-change listener does not react to the moves
	  * that animation causes.
	  */
	 boolean nowAnimating = false;
	 /**
	  * Becomes true when getDiff starts the timer, so only one timer is started from location
	  * updates; it also gates markerNarrowOnReview.
	  */
	 boolean isFirst = false;
	 /**
	  * Milliseconds between diff requests, and also the location request interval at connect time;
	  * intervalSet derives it from a preference.
	  */
	 int diffInterval = 10000;
	 
	 /**
	  * Created on the UI thread, so Runnables posted from the Timer thread run on the UI thread,
	  * where aq.ajax is called.
	  */
	 Handler diffHandler = new Handler();

	private LocationClient mLocationClient;

	/**
	 * doInBackground reads the file off the UI thread, and onPostExecute then draws the points on
	 * the UI thread. The integer result is not checked, so pointSet runs even after a failed read.
	 */
	public class JsonReadTask extends AsyncTask<Integer, Integer, Integer>{
			
			@Override
		protected Integer doInBackground(Integer... params){
			
			    try{
			    Log.d("debug", "json_parse_start");
			    	//読み込み時の処理
			    	pointListJson = jsonUtil.fileReadToJSON("PointList.json");
			    	Log.d("debug","json_parse_end");
			    	return 0;
			    }
			    catch(Exception e){
			    	Log.d("debug", "exception in jsonread");
			    	return 1;
			    }
			}
			
			@Override
		    protected void onPostExecute(Integer result)
			{	try{
				Log.d("debug","point_set_start");
				pointSet();
				Log.d("debug","point_set_end");
				super.onPostExecute(result);
			}
			catch(Exception e){
				Log.d("debug", "exception in pointset");
			}
		}
}
	 
	
	 
	 /**
	  * Schedules at a fixed rate: the first request waits one interval, then one is sent every
	  * interval. For example, with diffInterval 30000 the first request goes out 30 s after the
	  * call.
	  */
	 public void getDiff(){
	    // Set before scheduling, so the location listener's check stops later fixes from creating
	    // a second timer.
	    isFirst = true;

		diffTimer = new Timer();
		diffTimer.schedule(new TimerTask(){

			@Override
			public void run() {
				diffHandler.post(new Runnable(){

					@Override
					public void run() {
					            
					            // Produces url?latitude=..&longitude=..&action=diff&time=apiTime
					            // from the last follow-mode position.
					            String diffUrl = url + "?latitude=" + myLocation.latitude + "&longitude=" + myLocation.longitude + "&action=diff&time=" + apiTime;
					            
					            // aq is nulled in onDestroy; this check skips a Runnable that was
					            // still queued at that point. The string must match the
					            // diffCallback method name.
					            if(aq != null)aq.ajax(diffUrl, JSONObject.class, MainActivity.this, "diffCallback");    
					    }		
				});
				
			}}, diffInterval, diffInterval);
		
	}
	    	 
	/**
	 * A null json, meaning the request failed, returns early with apiTime unchanged, so the next
	 * request repeats the same time. New markers are drawn before both filters run, so they obey
	 * the current filter settings.
	 */
	public void diffCallback(String url, JSONObject json, AjaxStatus status){
		if(json == null)return;
		mapManager.pointSet(json, true);
		markerNarrowOnReview();
		markerNarrowOnColor();
		try{
			// If "time" is missing, getInt throws before the merge below. The markers are already
			// drawn, but pointListJson and apiTime stay unchanged.
			apiTime = json.getInt("time");
	    	JSONArray diffPointArray = json.getJSONArray("data");
	    	
	    	if(pointListJson != null){
	    		for(int i = 0; i < diffPointArray.length(); i++){
	    			// Appends each diff entry so that navigation on later fixes also sees the new
	    			// points.
	    			pointListJson.getJSONArray("data").put(diffPointArray.get(i));
	    		}
	    	}
	    	
	    	Log.d("diff", "json");
	    }
	    catch(JSONException e){
	    	Log.e("diff", e.toString());
	    }
	}
	
		@Override
	 protected void onResume(){
	    // pref must be loaded before the helpers below, which all read it. When returning from
	    // settings, intervalSet may restart the timer and rotationFix may change orientation.
	    super.onResume();
	    
	    pref = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    intervalSet();
	    
	    markerNarrowOnReview();
	    
	    rotationFix();
	    
	    // The SoundPool is rebuilt here because onPause releases it.
	    soundRead();
	    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
	    
	    // The hint text depends on whether the user is logged in, since posting requires login.
	    if(accountManager.nowLogin()){
	    	aq.id(R.id.blue_text).text("投稿したい地点を長押しすると投稿モードになります。");
	    }
	    else{
	    	aq.id(R.id.blue_text).text("ポイントの投稿はユーザー登録が必要です。");
	    }
	    
	}
	
	/**
	 * Called once from layoutSet. It restores the mode saved in onDestroy. In tap mode it animates
	 * to the saved camera target, and a value of 0 in either coordinate counts as "not saved".
	 */
	private void modeSet() {
	    
	    boolean isFollowMode =  pref.getBoolean("isFollowMode", true);
	    if(isFollowMode)followModeSetting();
	    else{
	    	tapModeSetting();
	    	
	    	//もし初期位置がlatitude,longitudeに保存されていれば
	    	Location loc = new Location("");
	    	float latitude = pref.getFloat("latitude", 0);
	    	float longitude = pref.getFloat("longitude", 0);
	    	if(latitude != 0 && longitude != 0){
	    		loc.setLatitude(latitude);
	    		loc.setLongitude(longitude);
	    		moveMapWithAnim(loc);
	    	}
	    }
		
	}

	/**
	 * A value other than the three known ones leaves diffInterval unchanged. Example: switching
	 * from 10sec to 60sec while the timer runs cancels it and calls getDiff, so the next request
	 * comes 60 s later.
	 */
	private void intervalSet(){
		//GPSから取得するタイミング
		int before = diffInterval;
		String interval = pref.getString("gps_renew", "10sec");
		if(interval.equals("10sec"))diffInterval = 10000;
		if(interval.equals("30sec"))diffInterval = 30000;
		if(interval.equals("60sec"))diffInterval = 60000;
		//取得中に変わったら新しい間隔で取り直す
		if(diffTimer != null && diffInterval != before){diffTimer.cancel(); getDiff();}
		
	}
	
	/**
	 * Does nothing until the diff timer has started. "over_minus_five" passes -5 as the threshold;
	 * any other setting passes -10000.
	 */
	private void markerNarrowOnReview(){
		if(!isFirst)return;
		
		//マーカーを絞り込み
		String need = pref.getString("point_filter", "all");
		if(need.equals("over_minus_five")){
			mapManager.markersVisibilityOnReview(-5);
		}
		else{
			mapManager.markersVisibilityOnReview(-10000);
		}
	}
	
	/**
	 * Reapplies all three colour flags to the current markers.
	 */
	private void markerNarrowOnColor(){
		if(mapManager == null)return;
		mapManager.markersVisibilityOnColor(PointColor.red, red);
		mapManager.markersVisibilityOnColor(PointColor.blue, blue);
		mapManager.markersVisibilityOnColor(PointColor.yellow, yellow);
		
	}
	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION){
			
			// For TYPE_ORIENTATION, values[0] is the azimuth in degrees.
			head = event.values[0];
			
		}
	}
	
	private void rotationFix() {
		
		// Any value other than "portrait" locks the screen to landscape.
		if(pref.getString("rotation", "portrait").equals("portrait"))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    url = getString(R.string.url_base) + "/ws/contribution";
	    // getExtras() must be non-null and hold "time"; otherwise this line throws.
	    apiTime = getIntent().getExtras().getInt("time");
	    
	    accountManager =  new AccountManager(this);
	    jsonUtil = new JsonUtil(this);
	    jsonReadTask = new JsonReadTask();
	    // The argument is not read by doInBackground.
	    jsonReadTask.execute(1);//jsonReadTaskに渡したい引数を渡す
	    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    audioManager = (AudioManager)getSystemService(Service.AUDIO_SERVICE); 
	    adUrlSet();
	    
	    aq.id(R.id.ad).clicked(this, "adClicked");
		
		// getMap() returns null when Play services cannot provide a map. In that case the Play
		// services store page is opened, the activity finishes, and the setup block below is
		// skipped.
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		
		if(map == null){
			Toast.makeText(this, "マップの初期化に失敗しました。Google Play開発者サービスをご確認下さい。", Toast.LENGTH_LONG).show();
			//再インストール
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
			startActivity(intent);
			finish();
			
		}
		
		if(map != null){
		try {
		     MapsInitializer.initialize(this);
		} catch (Exception e) {
		     Log.d("debug", "Initialize failed");
		     Toast.makeText(this, "マップの初期化に失敗しました。Google Play開発者サービスをご確認下さい。", Toast.LENGTH_LONG).show();
		     
		     finish();
		}
		
		dashboard = new DashBoard(this,map);
		
		mapManager = new MapManager(map,this);
		mapManager.naviInitialize();
		mapManager.mapInitialize(R.id.map);
		
		// The built-in location layer and its buttons are turned off, because the camera is
		// positioned by this class.
		map.setMyLocationEnabled(false);
		map.clear();
		UiSettings settings = map.getUiSettings();
		settings.setCompassEnabled(false);
		settings.setMyLocationButtonEnabled(false);
		settings.setTiltGesturesEnabled(false);
		settings.setZoomControlsEnabled(false);
		settings.setScrollGesturesEnabled(true);
		
		// In follow mode, any camera move not made by moveMapWithAnim that leaves the centre off
		// the last location animates the camera back. The coordinates are compared exactly.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
	        @Override
	        public void onCameraChange(CameraPosition position) {
	            if(followMyLoc && !nowAnimating){
	            	Location mapCenter = new Location("");
	                mapCenter.setLatitude(position.target.latitude);
	                mapCenter.setLongitude(position.target.longitude);
	            	
	                Location lastLocation = getLastLocation();
	                
	            	if(lastLocation != null && (mapCenter.getLatitude() != lastLocation.getLatitude() || mapCenter.getLongitude() != lastLocation.getLongitude())){
	            		moveMapWithAnim(lastLocation);
	            	}
	            	
	            }
	            
	        }
	    });
	

		// A long press opens posting for that point; a single tap switches to tap mode.
		map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

			@Override
			public void onMapLongClick(LatLng loc) {
				positionLongTouched(loc);
		
				
			}
		});
		
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng loc) {
				
				positionTouched();
			}
		});
		
		// Created only when the map exists. onStart connects the client and onStop disconnects it.
		mLocationClient = new LocationClient(this, mConnectionCallbacks, mOnConnectionFailedListener);
		
		}
			
	    
		
	}
	
	
	/*
	onCreateメソッド内で、LocationClientインスタンスを生成します。インスタンスを生成する際には、
	Context 接続コールバック(ConnectionCallbacks)オブジェクト、
	接続失敗時リスナー(OnConnectionFailedListener)オブジェクトを引数として指定してください。 
	*/
	@Override
    protected void onStart() {
        super.onStart();
        
        // LocationClientを接続する
        mLocationClient.connect();
	}
	
	@Override
    protected void onStop() {
        super.onStop();

        // 位置情報の更新をやめて、LocationClientを切断する
        mLocationClient.disconnect();
    }


	// LocationClientに接続すると呼び出される
    private GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks
            = new GooglePlayServicesClient.ConnectionCallbacks() {
        
		// Requests high-accuracy fixes every diffInterval ms. Each fix in follow mode moves the
		// map with the current heading. The first fix starts the diff timer. When navigation
		// reports a hit against pointListJson, the point sound plays.
		@Override
        public void onConnected(Bundle bundle) {
        	
        	// ロケーションを取得
    		LocationRequest locationRequest = LocationRequest.create()
    		        .setInterval(diffInterval)         // 更新間隔をミリ秒単位で指定
    		        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // 位置情報の種類

    		// LocationListener インスタンス生成
    		LocationListener locationListener  = new LocationListener() {
    			// 現在地を引数で受け取って、地図上の座標をアニメーションしながら変更する。
    			public void onLocationChanged(Location loc) {

    				// 現在地が更新された通知を受け取る
    				if(map == null || mapManager == null)return;
    				
    				if(followMyLoc){
    					
    					myLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
    					
    					mapManager.follow(loc,head);
    					   					    					
    					//データを初回だけつける
    					if(!isFirst)getDiff();
    					
    					//ナビがついてる場合の読み込み
    				    if(pointListJson != null && mapManager.navigation(myLocation, pointListJson)){
    				        pointSound();
    				    }
    				
    				}

    			}
    		};
    		
            
    		// ロケーションのリクエスト
    		mLocationClient.requestLocationUpdates(
    		        locationRequest,
    		        locationListener
    		);
         }

        	@Override
        public void onDisconnected() {
        }
    };

    
    // 接続に失敗したときに呼び出される
    private GooglePlayServicesClient.OnConnectionFailedListener mOnConnectionFailedListener
            = new GooglePlayServicesClient.OnConnectionFailedListener() {

                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                }
           };

           
           /**
            * Prefers the last follow-mode position. Otherwise it falls back to the client's last
            * known fix, and returns null while the client is disconnected.
            */
           public Location getLastLocation(){
        	   
        	   if(myLocation != null){
        		   
        		   Location loc = new Location("HereWeAre");
        		   loc.setLatitude(myLocation.latitude);
        		   loc.setLongitude(myLocation.longitude);
        		   return loc;
        		   
        	   }
        	   else{
        		   if(mLocationClient.isConnected())return mLocationClient.getLastLocation();
        		   
        		   return null;
        		   
        	   }
           }
    
	
	@SuppressWarnings("deprecation")
	private void soundRead(){
		
		// At most 2 streams play at once; both clips are loaded with priority 1.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		
		    soundButtonId = soundPool.load(this, R.raw.button, 1);
		    soundPointId = soundPool.load(this, R.raw.point, 1);
	}
	
	
	  @Override
	  protected void onPause() {
	    super.onPause(); 
	    // Released here and recreated in onResume, so the sound helpers must only run between
	    // those two calls.
	    soundPool.release();
	    sensorManager.unregisterListener(this);
	  }
	  
	  
	  @Override
	  protected void onDestroy() {
		  
		  // Saves the follow flag and camera target that modeSet reads on the next layout.
		  if(pref != null && map != null){
		  SharedPreferences.Editor editor = pref.edit();
		  editor.putBoolean("isFollowMode", followMyLoc);
		  
		  CameraPosition cameraPosition = map.getCameraPosition();        
		  LatLng target = cameraPosition.target;
		  
		  editor.putFloat("latitude", (float) target.latitude);
		  editor.putFloat("longitude", (float) target.longitude);
		  
		  editor.commit();
		  }
		  
		  if(dashboard != null)dashboard.destroy();
		  
		  // The timer is cancelled before aq is nulled, so no new diff tasks are posted
		  // afterwards.
		  if(diffTimer != null){
			  diffTimer.cancel();
			  diffTimer.purge();
			  diffTimer = null;
		  }
		  
		//再起的にビューを削除
		  cleanupView(findViewById(R.id.main_frame));
		  
	    if(map != null){
	    	map.clear();
	    	map.setOnMapLongClickListener(null);
	    	map = null;	    	
	    }
	    
	    
	    aq = null;
	    sensorManager = null;
	    fileUtil = null;
	    jsonUtil = null;
	    if(mapManager != null){
	    	mapManager.destroy();
	    	mapManager = null;
	    }
	    dashboard = null;
	    pref = null;
	    audioManager = null;
	    accountManager = null;
	    
	    System.gc();
	    super.onDestroy();
	    
	  }
	
	@SuppressWarnings("deprecation")
	private void pointSet(){
	    
	    // Draws the whole stored list; the flag is false here, where diffCallback passes true.
	    if(mapManager != null)mapManager.pointSet(pointListJson,false);
	}
	
	
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
	    
	    // Layout runs only once, on first focus, because buttons_frame has zero size before
	    // layout.
	    if (!isLayoutSet) {
	        isLayoutSet = true;
	        layoutSet();
	      }
	  }

	/**
	 * Starts PostActivity with the pressed coordinates; does nothing when logged out.
	 */
	public void positionLongTouched(LatLng loc){
		if(accountManager.nowLogin()){
    			Intent intent = new Intent(this, PostActivity.class);
    			intent.putExtra("latitude", loc.latitude);
    			intent.putExtra("longitude", loc.longitude);

    			System.gc();
    			
    			startActivity(intent);
    	
		}
	}
	
	public void positionTouched(){
		
		tapModeSetting();
	}
	
boolean isLayoutSet = false;	
	
	
	  private void moveMapWithAnim(Location loc) {
		  try{
	        // Keeps the current zoom and sets the bearing to the heading plus the display
	        // rotation. A null loc, such as getLastLocation before any fix, throws here and is
	        // only logged.
	        CameraPosition.Builder builder = new CameraPosition.Builder(map.getCameraPosition());
	        
	        float zoomLevel = map.getCameraPosition().zoom;
	        CameraPosition cp = builder
	        		.zoom(zoomLevel)
	        		.target(new LatLng(loc.getLatitude(), loc.getLongitude()))
	        		.bearing(head + mapManager.getDisplayRotation())
	        		.build();

	        
	        	CameraUpdate update = CameraUpdateFactory.newCameraPosition(cp);
	        

	        // 地図を動かす
	        nowAnimating = true;
	        // nowAnimating is cleared on both finish and cancel, so an interrupted animation does
	        // not leave the camera listener disabled.
	        map.animateCamera(update, new GoogleMap.CancelableCallback() {
	        	@Override
	        	public void onFinish() {
	        		nowAnimating = false;
	        	}

	        	@Override
	        	public void onCancel() {
	        		nowAnimating =false;
	        	}

	        	
	        });
		  } catch (NullPointerException e){
			  Log.e("diff", e.toString());
		  }
		  
		  
	    }
	  
	
	  /**
	   * Locks scroll and rotate gestures, hides the hint and animates to the last known position.
	   */
	  private void followModeSetting(){
		  followMyLoc = true;
		  
		  dashboard.followMode();
		  
		  UiSettings settings = map.getUiSettings();
		  
		  settings.setScrollGesturesEnabled(false);
		  settings.setRotateGesturesEnabled(false);
		  
		  aq.id(R.id.blue_text).gone();
		
		  //地図を現在地にアニメーションしながら移動
		  Location loc = getLastLocation();
		  moveMapWithAnim(loc);
		 
	  }
	  
	  /**
	   * Re-enables scroll and rotate gestures and shows the hint; the camera listener stops
	   * snapping back.
	   */
	  private void tapModeSetting(){
		  followMyLoc = false;
		  dashboard.tapMode();
		  mapManager.tapMode();
		  
		  UiSettings settings = map.getUiSettings();
		  
		  settings.setScrollGesturesEnabled(true);
		  settings.setRotateGesturesEnabled(true);
		  
		 aq.id(R.id.blue_text).visible();
	
	  }
	  
	
	
	/**
	 * Sizes the dashboard buttons and the map from buttons_frame. Portrait example: width 1000 and
	 * height 1200 give top and bottom padding of 1200-750=450 and a map height of
	 * (1200-600)*2=1200. Landscape example: width 1000 and height 600 give side padding 100, top
	 * and bottom padding 480, and a map height of 1080.
	 */
	public void layoutSet(){
			
		float frameWidth = aq.id(R.id.buttons_frame).getView().getWidth();
		float frameHeight = aq.id(R.id.buttons_frame).getView().getHeight();
		
		
		dashboard.buttonSet(frameWidth, frameHeight);
		
		//マップの上下に黒帯を作成して黒塗りするときに使う
		int topDip=0;
		
		
		
	    Configuration config = getResources().getConfiguration();
	    //画面の向きで分岐
	    if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
	    
	    	//マップを四角形にし上下に黒帯を表示
		    map.setPadding(0, (int) (frameHeight - (frameWidth * 0.75)), 0, (int) (frameHeight - (frameWidth * 0.75)));
		    aq.id(R.id.map).height((int) (frameHeight - (frameWidth * 0.6))*2, false);
		    
		    
		    
			aq.id(R.id.ad).image("http://media.example/advertise/ad_iphone_v.jpg");
			
			try{
				//広さの長い方の幅を取得
				topDip = getResources().getDimensionPixelSize(R.dimen.activity_long_side);
				// The black strip is shown only for a positive dimension; a missing resource is
				// caught and the strip stays as laid out.
				if(topDip > 0 )aq.id(R.id.map_hider).margin(0, topDip, 0, 0).visibility(View.VISIBLE);
			}
			catch(Resources.NotFoundException e){
			}
			
	    }
	    else{	
	    	//マップを四角形にし左右に黒帯を表示
	    	map.setPadding((int) (frameWidth *0.1), (int) (frameHeight * 0.8), (int) (frameWidth *0.1), (int) (frameHeight * 0.8));
	    	aq.id(R.id.map).height((int) (frameHeight * 1.8), false);
	    	
	    	
	    	aq.id(R.id.ad).image("http://media.example/advertise/ad_iphone_h.jpg");
	    	
	    	try{
		    	//広さの短い方の幅を取得
	    		topDip = getResources().getDimensionPixelSize(R.dimen.activity_short_side);
		    	if(topDip > 0 )aq.id(R.id.map_hider).margin(0, topDip, 0, 0).visibility(View.VISIBLE);
	    	}
	    	catch(Resources.NotFoundException e){
			}
	    	
	    }
	    
	    //マップの位置を座標をもとに決定
	    Intent intent = getIntent();
	    
	    
	    
	    // Jumps without animation to zoom 15 at the intent's coordinates, or at the defaults when
	    // they are absent. modeSet may then animate elsewhere.
	    CameraPosition cameraPosition = new CameraPosition.Builder(map.getCameraPosition())
		.zoom(15).target(new LatLng(intent.getDoubleExtra("latitude", 35.681382), intent.getDoubleExtra("longitude", 139.766084))).build();
        

        // 地図を動かす
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
        
        map.moveCamera(update);
        
        modeSet();
	}
	

	
	public void filterRed(){
		// filterPushed receives the state before the toggle, so the dashboard sees the old value.
		filterPushed(red, 0);
		red  = !red;
		
		mapManager.markersVisibilityOnColor(PointColor.red, red);
		
	}
	public void filterYellow(){
		
		filterPushed(yellow, 1);
		yellow = !yellow;
		
		mapManager.markersVisibilityOnColor(PointColor.yellow, yellow);
	}
	public void filterBlue(){
		filterPushed(blue, 2);
		blue = !blue;
		
		mapManager.markersVisibilityOnColor(PointColor.blue, blue);
	}
	
	private void filterPushed(boolean isActive,int filterNum){
		buttonSound();
		dashboard.filterPushed(isActive, filterNum);
	}
	
	
	public void location(){
		buttonSound();
		
		followModeSetting();
		
	}
	public void settings(){
		buttonSound();
		
		//設定画面へ
		Intent intent = new Intent(this, SettingsActivity.class);
		 
		System.gc();
		
		startActivity(intent);
		 
	}
	
	/**
	 * Plays only when the "sound" preference is on and the ringer is in normal mode.
	 */
	private void buttonSound(){
		int ringer_mode = audioManager.getRingerMode();

		if(pref.getBoolean("sound", true) && ringer_mode == AudioManager.RINGER_MODE_NORMAL ) {
			soundPool.play(soundButtonId, 1.0f, 1.0f, 0, 0, 1.0f);
		}
		
	}
	private void pointSound(){
		int ringer_mode = audioManager.getRingerMode();

		if(pref.getBoolean("sound", true) && ringer_mode == AudioManager.RINGER_MODE_NORMAL ) {
			soundPool.play(soundPointId, 1.0f, 1.0f, 0, 0, 1.0f);
		}
		
	}
	
	
	String adUrl;

	/**
	 * adUrl stays null until adCallBack has returned, so early taps do nothing.
	 */
	public void adClicked(){
		if(adUrl == null)return;
		Uri uri = Uri.parse(adUrl);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		
		System.gc();
		
		startActivity(i);
	}
	

	public void adUrlSet(){
		
		
        aq.ajax(getString(R.string.ad_url), String.class, this, "adCallBack");
		
		
	}
	
	/**
	 * Called by name from adUrlSet; the raw response body becomes the link.
	 */
	public void adCallBack(String url, String result,AjaxStatus status){
		adUrl = result;
	}
	
	//再帰的に子要素までのすべてを削除
	  public static final void cleanupView(View view) {
	        // Clears the drawable of ImageButtons and other ImageViews, clears every view's
	        // background, and recurses depth-first into each ViewGroup's children.
	        if(view instanceof ImageButton) {
	            ImageButton ib = (ImageButton) view;
	             ib.setImageDrawable(null);
	            
	        } else if(view instanceof ImageView) {
	            ImageView iv = (ImageView) view;
	            iv.setImageDrawable(null);
	            
	        }
	        
	        view.setBackgroundDrawable(null);

	        if(view instanceof ViewGroup) {
	            ViewGroup vg = (ViewGroup) view;
	            int size = vg.getChildCount();
	            for(int i=0; i < size; i++) {
	                cleanupView(vg.getChildAt(i));
	            }
	            
	         }
	    }
	  
	  
	  @Override
	  public void onBackPressed() {
		finish();
	    super.onBackPressed();
	  }

}
