/*
 * Builds the form for posting or editing a map point: kind, road, brand, two prices, compass
 * direction, message and photo, all sent as one request to the contribution-maint web service.
 * onCreate fills three spinners from JSON list files and binds views to methods by name through
 * AzQuery, so kindSelected, price1Show, price2Show, photoSelect, post and finish are found by name
 * and must keep their names and signatures. Picking a kind shows the matching sub-form and redraws
 * the single marker. The calculators, compass and photo picker leave their results in fields, and
 * post reads those fields together with the spinner positions.
 */
package jp.co.cyrefen.assura_link;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyrefen.assura_link.Utility.AzQuery;
import jp.co.cyrefen.assura_link.Utility.Calculator;
import jp.co.cyrefen.assura_link.Utility.CategoryManager;
import jp.co.cyrefen.assura_link.Utility.FileUtil;
import jp.co.cyrefen.assura_link.Utility.JsonUtil;
import jp.co.cyrefen.assura_link.Utility.MapManager;
import jp.co.cyrefen.assura_link.Utility.MathUtil;
import jp.co.cyrefen.assura_link.Utility.PointManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//投稿・編集の入力フォーム
public class InputActivity extends Activity {

	JsonUtil jsonUtil;
	AzQuery aq;
	/**
	 * Each holds the "data" array of its list file; spinner positions index straight into these
	 * arrays, so their order must match the adapters built from them.
	 */
	JSONArray categoryIds = new JSONArray();
	JSONArray roadTypeIds = new JSONArray();
	JSONArray brandIds = new JSONArray();
	/**
	 * Id of the selected kind as a string; a value with a bar such as "1|4" carries a machine
	 * number after the bar, and "6" marks the gas station kind.
	 */
	String categoryIdString = "0";
	double latitude;
	double longitude;
	int price1;
	int price2;
	Calculator calc1;
	Calculator calc2;
	/**
	 * Compass rotation from the last touch, sent as "angle" only for kind "1|4".
	 */
	float angle;
	/**
	 * Kept across posts, which is why post removes the kind-specific keys each time before filling
	 * it again.
	 */
	Map<String, Object> params = new HashMap<String, Object>();

	String url;
	FileUtil fileUtil;
	CallbackManager callbackManager;
	CategoryManager categoryManager;
	File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_post);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		url = getString(R.string.url_base) + "/ws/contribution-maint";
		aq = new AzQuery(this);
		jsonUtil = new JsonUtil(this);
		fileUtil = new FileUtil(this);
		callbackManager = new CallbackManager(this);
		categoryManager = new CategoryManager(this);
		calc1 = new Calculator(this);
		calc2 = new Calculator(this);

		//起動時に保存したリストを読み込み
		try {
			// If any read fails, the arrays read before it keep their data and the rest stay
			// empty, so the spinners are built with no entries rather than the screen failing; the
			// tests see zero kinds before the lists are saved.
			categoryIds = jsonUtil.fileReadToJSON("CategoryList.json").getJSONArray("data");
			roadTypeIds = jsonUtil.fileReadToJSON("RoadTypeList.json").getJSONArray("data");
			brandIds = jsonUtil.fileReadToJSON("BrandList.json").getJSONArray("data");
		} catch (JSONException | NullPointerException e) {
			Log.e("debug", e.toString());
		}
		spinnerSet(R.id.spinner_point_kind, categoryIds);
		spinnerSet(R.id.spinner_road_kind, roadTypeIds);
		spinnerSet(R.id.spinner_brand_kind, brandIds);
		// Only the kind spinner has a listener; road and brand positions are read when posting.
		aq.id(R.id.spinner_point_kind).itemSelected(this, "kindSelected");

		//コンパスを指でまわす
		aq.id(R.id.lh_system_layout).getView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// The centre is taken in the parent layout's coordinates, matching the touch
				// position the layout receives; returning true keeps the gesture, so every move
				// re-rolls the compass. A touch level with the centre and to its right passes
				// atan2(0, negative) = π to floatAtan.
				View compass = aq.id(R.id.compass).getView();
				float cx = compass.getLeft() + compass.getWidth() / 2f;
				float cy = compass.getTop() + compass.getHeight() / 2f;
				angle = MathUtil.floatAtan(Math.atan2(e.getY() - cy, cx - e.getX()));
				aq.id(R.id.compass).roll(angle);
				return true;
			}
		});

		aq.id(R.id.price_1_textview).clicked(this, "price1Show");
		aq.id(R.id.price_2_textview).clicked(this, "price2Show");
		aq.id(R.id.photo_select_button).clicked(this, "photoSelect");
		aq.id(R.id.post_button).clicked(this, "post");
		aq.id(R.id.post_cancel_button).clicked(this, "finish");
	}

	private void spinnerSet(int id, JSONArray list){
		// Shows each entry's "name" field in array order.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner, jsonUtil.jsonToStringArray(list, "name"));
		aq.id(id).adapter(adapter);
	}

	private int selected(int id){
		return ((Spinner) aq.id(id).getView()).getSelectedItemPosition();
	}

	@Override
	protected void onResume() {
		//画面の向き設定
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Read on every resume, so a changed rotation setting applies on return to the form; any
		// value other than "portrait" gives landscape.
		if (pref.getString("rotation", "portrait").equals("portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onResume();
	}

	//種類の選択：LHシステムは方向、ガソリンスタンドはブランドと価格
	public void kindSelected(AdapterView<?> parent, View v, int position, long id){
		try {
			// On a bad entry the previous id is kept and the layouts below follow it.
			categoryIdString = categoryIds.getJSONObject(position).getString("id");
		} catch (JSONException e) {
			Log.e("debug", e.toString());
		}
		// Exact matches: only "1|4" shows the compass and only "6" shows brand and prices; any
		// other kind hides both.
		if(categoryIdString.equals("1|4"))aq.id(R.id.lh_system_layout).visible();
		else aq.id(R.id.lh_system_layout).gone();
		if(categoryIdString.equals("6"))aq.id(R.id.gas_station_layout).visible();
		else aq.id(R.id.gas_station_layout).gone();
		// Redrawn so the marker icon follows the chosen kind.
		mapSet();
	}

	//電卓
	public void price1Show(){
		calc1.alertShow();
	}
	public void price2Show(){
		calc2.alertShow();
	}

	//電卓を閉じたら価格を表示
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus gain, not only after a calculator closes, so the text shows both
		// calculators' current values; the price fields are set nowhere else.
		if(hasFocus){
			price1 = calc1.getPrice();
			price2 = calc2.getPrice();
			aq.id(R.id.price_1_textview).text(price1 + " 円/1L");
			aq.id(R.id.price_2_textview).text(price2 + " 円/1L");
		}
	}

	//写真選択
	public void photoSelect(){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty pick leaves the previous photo in place. The request code is not
		// checked, so any OK result with data is handled as a picked image.
		if(resultCode != RESULT_OK || data == null)return;
		try {
			InputStream is = getContentResolver().openInputStream(data.getData());
			// The picked image is decoded, passed to resizeBitmapToDisplaySize with factor 0.5 and
			// saved as post.jpg, overwriting any earlier pick; photoFile then points at that file,
			// which post sends as "image".
			Bitmap bm = fileUtil.resizeBitmapToDisplaySize(BitmapFactory.decodeStream(is), 0.5f);
			is.close();
			fileUtil.jpegSave("post.jpg", bm);
			photoFile = new File(fileUtil.getPath("post.jpg"));
			aq.id(R.id.photo).image(bm);
		} catch (IOException e) {
			Log.e("debug", e.toString());
		}
	}

	//地図に選んだ種類のマーカーを置く
	public void mapSet(){
		GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		// Clearing first leaves only one marker; the camera moves to the latitude and longitude
		// fields at zoom 17.
		map.clear();
		MapManager mapManager = new MapManager(map, this);
		mapManager.moveCamera(latitude, longitude, 17f);
		// The icon comes from the kind spinner position, the same position post turns into a
		// category id.
		mapManager.markerSet(new LatLng(latitude, longitude), categoryManager.getIconName(selected(R.id.spinner_point_kind)), "0", 0, "");
	}

	//フォームをパラメータにして送信
	public void post(){
		int kind = selected(R.id.spinner_point_kind);
		//前に送った種類の値を残さない
		params.keySet().removeAll(Arrays.asList("machine_type", "brand", "price_1", "price_2", "angle"));
		try {
			params.put("latitude", latitude);
			params.put("longitude", longitude);
			// Positions map to server ids, for example position 4 gives 1 and position 11 gives 6.
			params.put("category_id", new PointManager(this).getCategoryId(kind));
			// For "1|4" categoryIdStringToInt yields 4, sent as machine_type beside category 1.
			if(categoryIdString.contains("|"))params.put("machine_type", CategoryManager.categoryIdStringToInt(categoryIdString));
			params.put("road_type", roadTypeIds.getJSONObject(selected(R.id.spinner_road_kind)).getString("id"));
			if(categoryIdString.equals("6")){
				params.put("brand", brandIds.getJSONObject(selected(R.id.spinner_brand_kind)).getString("id"));
				params.put("price_1", price1);
				params.put("price_2", price2);
			}
			if(categoryIdString.equals("1|4"))params.put("angle", angle);
			params.put("description", String.valueOf(aq.id(R.id.message).getText()));
			if(photoFile != null)params.put("image", photoFile);
			// user_id and token_id come from the saved account file at data.user.id and
			// data.token.
			JSONObject userJson = jsonUtil.fileReadToJSON("UserAccount.json");
			params.put("user_id", userJson.getJSONObject("data").getJSONObject("user").getString("id"));
			params.put("token_id", userJson.getJSONObject("data").getString("token"));
		} catch (JSONException e) {
			Log.e("debug", e.toString());
		}
		aq.ajax(url, params, JSONObject.class, this, "postCallback");
	}

	public void postCallback(String url, JSONObject json, AjaxStatus status){
		// Shows the success text, the server's message on an error status, or the failure text
		// when json is null.
		callbackManager.toastWithCallbackWithError(json, "投稿しました。", "投稿に失敗しました。");
		try {
			// Only a success status closes the form; otherwise the entered values stay for another
			// try.
			if(json != null && json.getString("status").equals("success"))finish();
		} catch (JSONException e) {
			Log.e("debug", e.toString());
		}
	}
}
