/*
 * Shows one posted point, fetched from the server by the id in the starting Intent, and lets the
 * user rate it, delete it, edit it or view the poster's other posts. onCreate sends the view
 * request and shows a blocking spinner. callback then saves the raw response to PointView.json for
 * EditActivity and feeds the same JSON through a chain of setters that fill the header, poster
 * line, reviews, map, photo and gas-station fields. paramsSet builds vote and delete requests from
 * the stored UserAccount.json. A vote fetches the view again, while a delete or a failed fetch
 * finishes the activity.
 */
package jp.co.cyrefen.assura_link;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyrefen.assura_link.Utility.AzQuery;
import jp.co.cyrefen.assura_link.Utility.FileUtil;
import jp.co.cyrefen.assura_link.Utility.JsonUtil;
import jp.co.cyrefen.assura_link.Utility.MapManager;
import jp.co.cyrefen.assura_link.Utility.PointManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends Activity{
	
	AzQuery aq;
	ProgressDialog dialog;
	JsonUtil jsonUtil;
	/**
	 * url is the view request and urlVote and urlDelete take the params from paramsSet. urlUserLog
	 * stays null until callback finds a poster id.
	 */
	String url,urlVote,urlDelete,urlUserLog;
	FileUtil fileUtil;
	AccountManager accountManager;
	CallbackManager callbackManager;
	
	GoogleMap map;
	MapManager mapManager;
	
	/**
	 * Parsed in onCreate from a string extra, so the starting Intent must carry "pointId" as
	 * decimal text or parseInt throws. edit() passes it on as an int extra.
	 */
	int pointId;
	SharedPreferences pref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//idをセット
		pointId = Integer.parseInt(getIntent().getStringExtra("pointId"));
		//urlセット
		url = getString(R.string.url_base) + "/ws/contribution-maint" + "?action=view&id=" + pointId;
		// With pointId 42 the view request above becomes url_base +
		// "/ws/contribution-maint?action=view&id=42". Delete uses the same endpoint but sends its
		// action as a parameter.
		urlVote = getString(R.string.url_base) + "/ws/vote";
		urlDelete = getString(R.string.url_base) + "/ws/contribution-maint";
		//インスタンス生成
		accountManager = new AccountManager(this);
		jsonUtil = new JsonUtil(this);
		fileUtil = new FileUtil(this);
		callbackManager = new CallbackManager(this);
		aq = new AzQuery(this);
		//json取得
		aq.ajax(url,JSONObject.class,this,"callback");		
		
		//ボタンセット
		aq.id(R.id.good_button).clicked(this,"good").darkTouched();
		aq.id(R.id.bad_button).clicked(this,"bad").darkTouched();
		aq.id(R.id.post_user_textview).clicked(this,"userLog");
		
		// Guests lose the voting and edit controls here. postUserTextSet can also hide them later
		// for a poster with no id.
		if(accountManager.nowLogin()){
			aq.id(R.id.move_to_edit_button).clicked(this,"edit").darkTouched();
		}else{
			aq.id(R.id.vote_space).gone();
			aq.id(R.id.move_to_edit_button).gone();
			aq.id(R.id.move_to_edit_text).gone();
		}
		
		aq.id(R.id.detail_cancel_button).clicked(this,"cancel").darkTouched();
		
		//地図初期設定
		mapManager = new MapManager(map,this);
		mapManager.mapInitialize(R.id.map);
		mapManager.zoomButtonNotEnable();
		
		//通信中プログレスダイアログの設定
		progressDialogSet();
	}
	
	/**
	 * The dialog cannot be cancelled, so the user stays blocked until callback dismisses it.
	 */
	private void progressDialogSet(){
		dialog = new ProgressDialog(this);
    dialog.setMessage("読み込み中");
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dialog.setCancelable(false);
    dialog.show();
	}

	//ユーザー投稿履歴ボタン
	public void userLog(){
		// Does nothing until callback has stored the poster's history URL. For posts whose poster
		// id is null that URL is never set.
		if(urlUserLog == null)return;
		aq.ajax(urlUserLog, JSONObject.class , this, "userLogCallback");
	}

	//情報修正画面へボタン
	public void edit(){
		// Prices and category are read from the extras this activity was started with, with prices
		// defaulting to 0, and are passed on unchanged.
		int price1 = getIntent().getIntExtra("price1", 0);
		int price2 = getIntent().getIntExtra("price2", 0);
		String category = getIntent().getStringExtra("category");
		
		Intent intent = new Intent(this , EditActivity.class);
		intent.putExtra("pointId",pointId);
		intent.putExtra("price1",price1);
		intent.putExtra("price2",price2);
		intent.putExtra("category",category);
		
		startActivity(intent);
		// finish removes this detail screen, so leaving the editor does not come back to it.
		finish();
	}
	
	@Override
	protected void onResume() {
		//画面の向き設定
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the exact value "portrait", which is also the default when the key is unset, locks
		// portrait. Any other value locks landscape.
		if (pref.getString("rotation", "portrait").equals("portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onResume();
	}	
	
	//成功したら各項目で必要なものを切り取ってセット、失敗したらエラー出してfinish
	public void callback(String url,JSONObject json,AjaxStatus status){
		// Runs for the first view request and again after each vote. All setters share one try, so
		// a missing key in any of them throws JSONException, skips the setters after it and
		// finishes the activity through error.
		if (json != null) {
			try{
				if (json.getString("status").equals("success")) {
	        
					// The response is saved to PointView.json before any setter can throw, so the
					// file holds the whole response for EditActivity.
					Log.d("debug", json.toString());
					
					//編集画面用にデータをファイル保存
					fileUtil.textSave("PointView.json", json.toString());

					//削除ボタン
					deleteButtonSet(json);
					//ヘッダー部のセット
					headerSet(json);
					//投稿者名セット
					postUserTextSet(json);
					//ユーザー履歴url読み込み
					userLogUrlSet(json);
					//最近の評価5つセット
					reviewsSet(json);
					//コメントのセット
					commentSet(json);
					//位置のセット
					mapSet(json);
					//画像セット
					imageSet(json);
					//日付のセット
					dateSet(json);
					//ガソリン時にブランドのセット
					brandSet(json);
					//ガソリン時に値段のセット		
					priceSet(json);
					
				} else {
					error(json.toString());
				}
			} catch (JSONException e) {
				error(e.toString());
			}
		} else {
			error("ajax error");
		}
		// Reached on every path, so the spinner is closed whether or not the fetch succeeded.
		dialog.dismiss();
	}

	/**
	 * userLogCallback also sends its failures here, so a failed history fetch shows this same
	 * message and closes the detail screen.
	 */
	private void error(String log){
		Log.d("debug",log);
		Toast.makeText(this, "詳細情報の取得に失敗しました。", Toast.LENGTH_LONG).show();
		finish();
	}	

	//削除ボタンのセット
	private void deleteButtonSet(JSONObject json) throws JSONException{
		final JSONObject user = json.getJSONObject("data").getJSONObject("user");
		
		// With a null poster id neither branch runs and the delete button keeps its layout state.
		// Otherwise only the poster can delete, and everyone else sees the button dimmed to 20%
		// and not clickable.
		if (!user.isNull("id")) {
			int id = user.getInt("id");
			
	    if (accountManager.isMyId(id)) {
	      aq.id(R.id.detail_delete_button).clicked(this, "delete").darkTouched();
	    } else {
	      aq.id(R.id.detail_delete_button).alpha(0.2f).clickable(false);
	    }
		}
	}
	
	//ヘッダー部のセット(アイコン、カテゴリ名、クチコミ、道路)
	private void headerSet(JSONObject json) throws JSONException{
		JSONObject point = json.getJSONObject("data").getJSONObject("point");
		
		String icon = point.getString("icon");
		try{
			Bitmap bm;
			// The keshiki icon uses the point_toire asset and gas stations get a marker drawn from
			// the price1 extra. Every other icon maps to the asset "point_" + icon, e.g. "x.png"
			// becomes "point_x.png".
			if(icon.equals("keshiki.png")){
				InputStream is = getResources().getAssets().open("point_toire.png");
				bm = BitmapFactory.decodeStream(is);
				is.close();
			}else if(icon.equals("gass.png")){
				PointManager pointManager = new PointManager(this);
				int price = getIntent().getIntExtra("price1", 0);
				bm = pointManager.gasMarkerCreate(price);			
			}else{
				InputStream is = getResources().getAssets().open("point_" + icon);
				bm = BitmapFactory.decodeStream(is);
				is.close();
			}
			aq.id(R.id.header_icon).image(bm);
		}catch(IOException e){
			Log.d("debug",e.toString());
		}
		String categoryName = point.getString("category");
    aq.id(R.id.header_category_name).text(categoryName);
    int good = point.getInt("good_count");
    int bad = point.getInt("bad_count");
    // Net score, e.g. 7 good and 3 bad shows "(4)". It can be negative.
    int review = good - bad;
    aq.id(R.id.header_review).text("("+review+")");
    String road = point.getString("road_type");
    aq.id(R.id.header_road).text(road);
    
	}
	
	//投稿者のセット
	private void postUserTextSet(JSONObject json) throws JSONException{
		JSONObject user = json.getJSONObject("data").getJSONObject("user");
		
		String fullname = user.getString("fullname");
		String user_id = user.getString("id");//値無しの時は"null"がとれる
		
		// A poster without an id gets a fixed score of 0 and, like a guest, no edit or vote
		// controls, even when logged in.
		if(user_id.equals("null")){
			aq.id(R.id.post_user_textview).text(fullname + " (評価："+ 0 + ")");
			aq.id(R.id.move_to_edit_button).gone();
			aq.id(R.id.move_to_edit_text).gone();
			aq.id(R.id.vote_space).gone();
		}else{
			int good = user.getInt("good_count");
			int bad = user.getInt("bad_count");
			int review = good - bad;
			aq.id(R.id.post_user_textview).text(fullname + " (評価："+ review + ")");
		}
	}
	
	//ユーザー投稿履歴取得用ＵＲＬ生成
	private void userLogUrlSet(JSONObject json) throws JSONException{
		JSONObject user = json.getJSONObject("data").getJSONObject("user");
		String user_id = user.getString("id");//値無しの時は"null"がとれる
		
		// urlUserLog is set only when the poster has an id, which keeps userLog a no-op for
		// anonymous posts.
		if(!user_id.equals("null")){
			int id = user.getInt("id");
			urlUserLog = getString(R.string.url_base) + "/ws/user?action=getPoint&id=" + id;
		}
	}
	
	//reviewのセット
	private void reviewsSet(JSONObject json) throws JSONException{
		// Cleared first because callback runs again after every vote and addText appends.
		aq.id(R.id.reviews_textview).text("");
		JSONArray reviews = json.getJSONObject("data").getJSONArray("reviews");
		
		int l = reviews.length();
		// Only the first five entries are shown, in the order the server sent them, e.g. 8 reviews
		// show indices 0 to 4.
		if(l>5){l=5;}
		//ループで分割して表示
		for(int i=0;i<l;i++){
			JSONObject review = reviews.getJSONObject(i);
			
			String goodOrBad;
			// A "good" value of "1" is shown as good and any other value as bad.
			if(review.getString("good").equals("1")){goodOrBad = "good";}
			else{goodOrBad = "bad";}
			aq.id(R.id.reviews_textview).addText(review.getString("created") + " " + goodOrBad + "\n").textSize(10);
		}
	}
	
	//コメントのセット
	private void commentSet(JSONObject json) throws JSONException{
		String comment = json.getJSONObject("data").getJSONObject("point").getString("description");
    if(comment != null && !comment.equals("null")){//値無しのときは"null"
    	aq.id(R.id.message_textview).text(comment);
    }
	}
	
	//位置のセット
	private void mapSet(JSONObject json) throws JSONException{
		JSONObject point = json.getJSONObject("data").getJSONObject("point");
		
		Double latitude = point.getDouble("latitude");
    Double longitude = point.getDouble("longitude");
    mapManager.moveCamera(latitude, longitude, 18.1f);
    // Gas stations get a price marker built from the two price extras, e.g. 150 and 160 become
    // "150" and "160". Other points get the plain marker for their icon.
    if(point.getString("icon").equals("gass.png")){
    	int price1 = getIntent().getIntExtra("price1",0);
    	int price2 = getIntent().getIntExtra("price2",0);
    	mapManager.gasPriceMarkerSet(
    			new LatLng(latitude, longitude), "", String.valueOf(price1), String.valueOf(price2), 0, "");
    }else{
    	mapManager.markerSet(new LatLng(latitude, longitude), point.getString("icon"),"",0,"");
    }
	}
	
	//画像のセット
	private void imageSet(JSONObject json) throws JSONException{
		JSONObject point = json.getJSONObject("data").getJSONObject("point");
		
		// An empty image string leaves the photo view as laid out, and anything else is handed to
		// aq as the image source.
		if(!point.getString("image").equals("")){
			aq.id(R.id.photo).image(point.getString("image"));	
		}
	}
	
	//日付のセット
	private void dateSet(JSONObject json) throws JSONException{
		JSONObject point = json.getJSONObject("data").getJSONObject("point");
		
		aq.id(R.id.post_date).text("投稿日：" + point.getString("modified"));
	}
	
	//ブランド
	private void brandSet(JSONObject json) throws JSONException{
		JSONObject point = json.getJSONObject("data").getJSONObject("point");
		
		// The brand view and the price views are made visible only for gas stations. For other
		// points they keep their layout visibility.
		if(point.getString("icon").equals("gass.png")){
			String brand = json.getJSONObject("data").getJSONObject("point").getString("brand");
	    aq.id(R.id.brand).text(brand).visible();
		}
	}
	
	//値段	
	private void priceSet(JSONObject json) throws JSONException{
		JSONObject point = json.getJSONObject("data").getJSONObject("point");
		
		if(point.getString("icon").equals("gass.png")){
			
	  	int price1 = getIntent().getIntExtra("price1",0);
	    	int price2 = getIntent().getIntExtra("price2",0);
	    	
	  	// E.g. a price1 of 150 shows "150 円/1L".
	  	aq.id(R.id.price_1).text(price1 + " 円/1L").visible();
	  	aq.id(R.id.price_2).text(price2 + " 円/1L").visible();
	  	aq.id(R.id.price_1_title).visible();
	  	aq.id(R.id.price_2_title).visible();
		}
	}
	
	//評価ボタン
	public void good(){
		Map<String, Object> params = paramsSet("add"); 
		// The vote type is 1 for good here and 0 in bad().
		params.put("type",1);
		aq.ajax(urlVote, params, JSONObject.class, this, "voteCallback");
	}
	public void bad(){
		Map<String, Object> params = paramsSet("add");
		params.put("type",0);
		aq.ajax(urlVote, params, JSONObject.class, this, "voteCallback");
	}
	
	//評価・削除用パラメータ作成
	private Map<String,Object> paramsSet(String action){
		// A vote ("add") sends the point as id, while delete sends it as point_id. If
		// UserAccount.json does not have the expected layout, the exception is logged and the
		// request goes out without user_id and token_id.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action",action);
		if(action.equals("add")){
			params.put("id",pointId);
		}else{
			params.put("point_id",pointId);
		}
		
		try {
			JSONObject userJson = jsonUtil.fileReadToJSON("UserAccount.json");
			params.put("user_id", userJson.getJSONObject("data").getJSONObject("user")
					.getString("id"));
			params.put("token_id", userJson.getJSONObject("data").getString("token"));
		} catch (JSONException e) {
			Log.e("debug", e.toString());
		}
		return params;
	}
	
	//評価送信後のコールバック、詳細を再取得
	public void voteCallback(String url,JSONObject json,AjaxStatus status){
		// Fetches the view again whatever the vote result, so the score and review list are
		// refreshed.
		callbackManager.toastWithCallbackWithError(json,"評価しました。","評価に失敗しました。");
		aq.ajax(this.url,JSONObject.class,this,"callback");
	}
	
	//削除確認ダイアログを出して、はいなら削除
  public void delete() {
    // Only "はい" goes on to send the delete request, and "いいえ" or a cancel just closes the dialog.
    new AlertDialog.Builder(this)
            .setMessage("本当に削除しますか？")
            .setCancelable(true)
            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	deletePost();
                }
            }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .show();
	}
	
  //削除リクエスト送信
  private void deletePost() {
    // Uses the "delete" branch of paramsSet, so the point goes out as point_id.
    Map<String, Object> params = paramsSet("delete");
  	aq.ajax(urlDelete, params, JSONObject.class, this, "deleteCallback");
  }
	
	//削除後のコールバック　finish()
	public void deleteCallback(String url,JSONObject json,AjaxStatus status){
		callbackManager.toastWithCallback(
				json
			 ,"削除しました。"
			 ,"削除に失敗しました。");
		// Finishes after the toast whether the delete succeeded or not.
		finish();
	}
	
	//キャンセルボタン
	public void cancel(){
		finish();
	}	
	
	//投稿履歴取得のコールバック
	public void userLogCallback(String url,JSONObject json,AjaxStatus status){
		// On success the poster's history is shown in a cancellable dialog over this screen.
		if (json != null) {
			try{
				if (json.getString("status").equals("success")) {
	        
					Log.d("debug", json.toString());
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle("投稿履歴");
					alertDialogBuilder.setMessage(getPointLog(json));
					alertDialogBuilder.setCancelable(true);
					
					AlertDialog alertDialog = alertDialogBuilder.create();
		      alertDialog.show();
					
				} else {
					error(json.toString());
				}
			} catch (JSONException e) {
				error(e.toString());
			}
		} else {
			error("ajax error");
		}
	}
	
	
  /**
   * Each entry adds "category / address \n created  id \n ", e.g. "A", "B", "C", 9 gives "A / B \n
   * C  9 \n ". An empty array gives an empty message.
   */
  private String getPointLog(JSONObject json) throws JSONException { // 履歴リスト取得
  	JSONArray array = json.getJSONArray("data");
  	String log = "";
  	for (int i=0; i < array.length();i++) {
  		JSONObject data = array.getJSONObject(i);
  		log += data.getString("category");
  		log += " / ";
  		log += data.getString("address");
  		log += " \n ";
  		log += data.getString("created");
  		log += "  ";
  		log += data.getString("id");
  		log += " \n ";
  	}
		
  	return log;
  	
  }
}
