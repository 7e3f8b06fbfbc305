/*
 * Shows a popup for one map point held as JSON. It fills the popup with the point's icon,
 * category, net rating, distance, image and post date, draws a red line from the current location
 * to the point, opens a detail screen and sends good or bad votes. startNavi must run first,
 * because it stores pointJson, which the line, detail, vote and id methods all read. close hides
 * the views, removes the line and sets isClosed. Click handlers and the vote callback are bound by
 * method-name strings, so renaming those methods means changing the strings too.
 */
package jp.co.cyrefen.assura_link;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyrefen.assura_link.Utility.AzQuery;
import jp.co.cyrefen.assura_link.Utility.FileUtil;
import jp.co.cyrefen.assura_link.Utility.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationManager {

	/**
	 * The line now drawn on the map. It is null until line() first adds one, is replaced on each
	 * line() call and is removed by close().
	 */
	Polyline nowPolyline;

	// Activity
	Activity activity;

	// JSON保存用
	JSONObject pointJson;

	// ビューのクローズを判断する
	boolean isClosed = false;

	// AQ
	AzQuery aq;

	// JSONユーティリティ
	JsonUtil jsonUtil;

	// コールバック系マネージャ
	CallbackManager callbackManager;

	// アカウントマネージャ
	AccountManager accountManager;

	// ファイルマネージャ
	FileUtil fileUtil;

	/**
	 * Vote endpoint, built once in the constructor from the url_base string resource plus
	 * "/ws/vote".
	 */
	String urlVote;

	/**
	 * コンストラクタ
	 *
	 * @param act
	 */
	public NavigationManager(Activity act) {

		activity = act;

		aq = new AzQuery(activity);

		urlVote = activity.getString(R.string.url_base) + "/ws/vote";

		jsonUtil = new JsonUtil(activity);

		callbackManager = new CallbackManager(activity);

		accountManager = new AccountManager(activity);

		fileUtil = new FileUtil(activity);

	}

	/**
	 * 各種認証状態でのレイアウトを設定する
	 */
	private void layoutSet() {

		// ログインチェック
		if (accountManager.nowLogin()) {

			// The vote area is shown whether or not the user is logged in; only the buttons' state
			// differs between the two branches.
			aq.id(R.id.navi_vote_space).visible();

			aq.id(R.id.navi_good_button)
					.alpha(1.0f)
					.enabled(true)
					.clicked(NavigationManager.this, "good")
					.darkTouched();

			aq.id(R.id.navi_bad_button)
					.alpha(1.0f)
					.enabled(true)
					.clicked(NavigationManager.this, "bad")
					.darkTouched();

		} else {

			aq.id(R.id.navi_vote_space).visible();

			// Logged-out users see the buttons dimmed to 0.3 alpha and disabled on the view
			// itself.
			aq.id(R.id.navi_good_button).alpha(0.3f).getView().setEnabled(false);
			aq.id(R.id.navi_bad_button).alpha(0.3f).getView().setEnabled(false);

		}

	}

	/**
	 * ナビゲーションビュー内にポップアップする情報の設定
	 * @param distance
	 * @throws org.json.JSONException
	 */
	private void infomationSet(double distance) throws JSONException {

		/*****************************************************
		 * アイコン
		 */

		// アイコン用画像
		Bitmap bm = null;

		// アイコンIDを取得
		String icon = pointJson.getString("icon");

		// If the asset cannot be opened, the exception is only logged and balloon_icon keeps
		// whatever image it had before.
		try {

			// アイコンを取得

			InputStream is;

			// The icon value "keshiki.png" loads a different asset file; every other icon loads
			// "point_" plus its icon value.
			if (icon.equals("keshiki.png")) {
				is = activity.getResources().getAssets().open("point_toire.png");
			} else {
				is = activity.getResources().getAssets().open("point_" + icon);
			}

			bm = BitmapFactory.decodeStream(is);
			is.close();

			aq.id(R.id.balloon_icon).image(bm);

		} catch (IOException e) {

			Log.d("debug", e.toString());

		}

		/***********************************************************
		 * カテゴリーNAME
		 */

		String categoryName = pointJson.getString("category");

		aq.id(R.id.balloon_category_name).text(categoryName);


		/***************************************************************
		 * レビュー
		 */

		int review = pointJson.getInt("good_count") - pointJson.getInt("bad_count");

		// The rating is good_count minus bad_count and can be negative, e.g. 2 good and 5 bad
		// shows "(-3)".
		aq.id(R.id.balloon_review).text("(" + review + ")");


		/***************************************************************
		 * 距離
		 */

		aq.id(R.id.balloon_distance).text(String.valueOf((int) (distance * 1000)) + "m");

		/***************************************************************
		 * 画像
		 */

		String url = pointJson.getString("image");

		// An empty image string shows the bundled detail drawable instead of starting a download.
		if(!url.equals("")){

			// 画像設定
			aq.id(R.id.navi_image).image(url, false, false, 0, 0, new BitmapAjaxCallback() {

				@Override
				public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

					// The downloaded bitmap is scaled through fileUtil with a 0.5 factor before it
					// is set on the view.
					Bitmap resized = fileUtil.resizeBitmapToDisplaySize(bm, 0.5f);
					iv.setImageBitmap(resized);

				}

			});

		}else{
			aq.id(R.id.navi_image).image(R.drawable.detail);
		}

		aq.id(R.id.navi_text).text("投稿日：" + pointJson.getString("created"));

	}


	/**
	 * ナビゲーションを開始する
	 * @param pointJson JSONオブジェクト
	 * @param distance  ポイントまでの距離
	 */
	public void startNavi(JSONObject pointJson, Double distance, GoogleMap map) {

		// Clearing the flag here lets getIsClosed report false again for the newly opened point.
		isClosed = false;

		// JSONを保持
		this.pointJson = pointJson;

		// 各種レイアウトの設定
		layoutSet();

		// ビューを表示
		aq.id(R.id.navi_frame).visible().clicked(this, "detail");

		aq.id(R.id.balloon).visible();

		//吹き出しタッチ時
		aq.id(R.id.balloon).getView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				//ナビゲーションを閉じる
				close();

				// Returning false leaves the touch unconsumed, so other handling of the event
				// still runs after close().
				return false;
			}

		});

		//ナビゲーションの評価ボタンを設定
		aq.id(R.id.navi_good_button).clicked(NavigationManager.this, "good");
		aq.id(R.id.navi_bad_button).clicked(NavigationManager.this, "bad");
		aq.id(R.id.navi_close).clicked(NavigationManager.this,"close");

		// 各種情報の設定
		try {

			// The distance is taken as kilometres and shown as truncated metres, e.g. 0.4567
			// becomes "456m". A missing JSON key stops filling at that field, and the fields set
			// before it stay on screen.
			infomationSet(distance);

		} catch (JSONException e) {

			Log.d("debug", e.toString());

		}

	}

	/**
	 * ナビゲーションを閉じる
	 */
	public void close() {
		// ビューを非表示に
		aq.id(R.id.balloon).gone();
		aq.id(R.id.navi_frame).gone();

		// ライン削除
		if (nowPolyline != null) {
			// The reference is kept after removal, so a later line() call removes the same
			// polyline again before it adds a new one.
			nowPolyline.remove();
		}

		isClosed = true;
	}

	/**
	 * ナビゲーションが閉じられたかどうかを判断する
	 *
	 * @return
	 */
	public boolean getIsClosed() {

		return isClosed;

	}

	/**
	 * 現在開いているポイントIDを取得する
	 *
	 * @return ポイントID
	 */
	public int getPointId() {

		// Returns 0 when no point has been opened (a null pointJson throws NullPointerException,
		// which is caught) or when the id key is missing.
		int num = 0;

		try {

			num = pointJson.getInt("id");

		} catch (JSONException e) {

		}catch(NullPointerException e){

		}

		return num;

	}

	/**
	 * 現在地からポイントまでをラインで表示
	 */
	public void line(GoogleMap map) {

		try {

			//すでに線があれば消す
			if(nowPolyline != null){
				// The old line is removed first so that at most one line is shown. If the location
				// is unavailable, no new line is drawn and none remains.
				nowPolyline.remove();
			}

			//ライン設定
			PolylineOptions op = new PolylineOptions();

			//現在地を取得
			Location myLoc = ((MainActivity)activity).getLastLocation();

			//現在地が取れていれば
			if(myLoc != null){

				//ライン座標設定
				LatLng myLatLng = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
				// This step needs the activity to be a MainActivity, because of the cast above.
				LatLng navi =
						new LatLng(pointJson.getDouble("latitude"),
								pointJson.getDouble("longitude"));
				op.add(myLatLng, navi);

				//ライン色と幅
				op.color(Color.RED);
				op.width(4);

				//線追加
				nowPolyline = map.addPolyline(op);

			}

		} catch (JSONException e) {

			Log.e("debug", e.toString());

		}

	}

	/**
	 * 詳細情報を表示
	 */
	public void detail() {

		try {

			Intent intent = new Intent(activity, DetailActivity.class);
			// The id is sent as a string here, while getPointId and paramsSet read it as an int.
			intent.putExtra("pointId", pointJson.getString("id"));


			String category = pointJson.getString("category");
			intent.putExtra("category", category);

			// The two price extras are added only for the gas-station category, and both price
			// keys must exist or the detail screen is not opened.
			if(category.equals("ガソリンスタンド")){
				intent.putExtra("price1", pointJson.getInt("price_1"));
				intent.putExtra("price2", pointJson.getInt("price_2"));
			}

			activity.startActivity(intent);

		} catch (JSONException e) {

			Log.e("debug", e.toString());

		}

	}

	public void good() {

		// パラメータ設定
		Map<String, Object> params = paramsSet();
		// The vote type is 1 for good and 0 for bad.
		params.put("type", 1);

		// 評価
		aq.ajax(urlVote, params, JSONObject.class,
				this, "voteCallback");

	}

	public void bad() {

		// パラメータ設定
		Map<String, Object> params = paramsSet();
		params.put("type", 0);

		// 評価
		aq.ajax(urlVote, params, JSONObject.class,
				this, "voteCallback");

	}

	/**
	 * 評価APIのパラメータ作成
	 *
	 * @return
	 */
	private Map<String, Object> paramsSet() {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", "add");

		try {

			// If any lookup throws, the map is still returned with only the keys added so far, and
			// the request is sent anyway.
			params.put("id", pointJson.getInt("id"));

			// The user id comes from data.user.id and the token from data.token in the saved
			// account file.
			JSONObject userJson = jsonUtil.fileReadToJSON("UserAccount.json");
			params.put("user_id",
					userJson.getJSONObject("data").getJSONObject("user").getString("id"));
			params.put("token_id", userJson.getJSONObject("data").getString("token"));

		} catch (JSONException e) {

			Log.e("debug", e.toString());

		}

		return params;

	}

	/**
	 * 評価時のコールバック
	 *
	 * @param url
	 * @param json
	 * @param status
	 */
	public void voteCallback(String url, JSONObject json, AjaxStatus status) {

		callbackManager.toastWithCallbackWithError(json, "評価に成功しました。", "評価に失敗しました。");

	}

}
