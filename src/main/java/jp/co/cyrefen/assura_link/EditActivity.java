/*
 * Opens the point editor, filled in from PointView.json, the response DetailActivity.callback
 * saved, and from the pointId, price and category extras DetailActivity.edit passed. onCreate
 * fills the location, spinners, photo, compass angle, optional brand and prices, and description
 * in that order. A JSONException or NullPointerException shows a failure toast and finishes before
 * the map is set up. post adds the edit action and the point id to the shared request parameters
 * before the inherited send.
 */
package jp.co.cyrefen.assura_link;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import jp.co.cyrefen.assura_link.Utility.AzQuery;
import jp.co.cyrefen.assura_link.Utility.PointManager;

import org.json.JSONException;
import org.json.JSONObject;

public class EditActivity extends InputActivity{

	JSONObject viewJson;
	int pointId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stays 0 if the extra is absent.
		pointId = getIntent().getIntExtra("pointId", 0);
		
    try {
    	viewJson = jsonUtil.fileReadToJSON("PointView.json");
			locationSet();
			pointSpinnerSet();
      roadSpinnerSet();
      imageSet();
      angleSet();
			// categoryIdString is set by pointSpinnerSet above, so that call must stay before this
			// check. Category id "6" adds the brand spinner and the prices.
			if (categoryIdString.equals("6")) {
				brandSpinnerSet();
				priceSet();
	    }
			descriptionSet();
    } catch (JSONException | NullPointerException e) {
      Log.e("debug", e.toString());
      Toast.makeText(this, "詳細情報の取得に失敗しました。", Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    mapSet();
	}
	
	//地点の種類スピナーセット（マシンタイプ取得も）
	private void pointSpinnerSet() throws JSONException{
		String categoryName = getIntent().getStringExtra("category");
		// Speed cameras take their category id from the point's machine_type, and other categories
		// are looked up by name in categoryIds. The position of the resulting id in categoryIds
		// then picks the spinner row.
		if(categoryName.equals("速度取締機")){
			String machine = viewJson.getJSONObject("data").getJSONObject("point")
					.getString("machine_type");				
			categoryIdString = PointManager.machineTypeToId(machine);
		}else{
			int n = jsonUtil.numberJsonObject(categoryIds, "name", categoryName);
			categoryIdString = categoryIds.getJSONObject(n).getString("id");
		}
		
		int kindnum = jsonUtil.numberJsonObject(categoryIds,"id", categoryIdString);
		
		aq.id(R.id.spinner_point_kind).setSelection(kindnum);
	}
	
	private void roadSpinnerSet() throws JSONException {
		String roadTypeString 
			= viewJson.getJSONObject("data").getJSONObject("point").getString("road_type");
		int roadnum = jsonUtil.numberJsonObject(roadTypeIds, "name", roadTypeString);
		aq.id(R.id.spinner_road_kind).setSelection(roadnum);
	}

	private void brandSpinnerSet() throws JSONException{
		String brandString 
			= viewJson.getJSONObject("data").getJSONObject("point").getString("brand");
		int brandnum = jsonUtil.numberJsonObject(brandIds,"name",brandString);
		
		aq.id(R.id.spinner_brand_kind).setSelection(brandnum);
	}
	
	private void descriptionSet() throws JSONException {
		String message = viewJson.getJSONObject("data").getJSONObject("point").getString("description");
  if(message != null && !message.equals("null")){//値無しのときは"null"
  	aq.id(R.id.message).text(message);
  }
	}
	
	private void locationSet() throws JSONException{
		JSONObject point = viewJson.getJSONObject("data").getJSONObject("point");
		latitude = point.getDouble("latitude");
    longitude = point.getDouble("longitude");
	}
	
	private void priceSet() throws JSONException{
  	// The prices come from the extras, not the saved JSON, and default to 0.
  	price1 = getIntent().getIntExtra("price1",0);
    price2 = getIntent().getIntExtra("price2",0);
    
		calc1.setPrice(price1);
	  calc2.setPrice(price2);
	}
	
	private void imageSet() throws JSONException {
		JSONObject point = viewJson.getJSONObject("data").getJSONObject("point");
		if(!point.getString("image").equals("")){
			aq.id(R.id.photo).image(point.getString("image"));	
		}
	}
	
	private void angleSet() throws JSONException{
  	// A null angle leaves angle and the compass as they are.
  	if(!viewJson.getJSONObject("data").getJSONObject("point")
  			.isNull("angle")){
    	angle = viewJson.getJSONObject("data").getJSONObject("point")
  		.getInt("angle");
    	aq.id(R.id.compass).roll(angle);
  	}
	}
	
	//編集用パラメータを追加して送信
	@Override
	public void post(){
		// Added on top of the inherited params so the inherited send carries action=edit and this
		// point's id.
		params.put("action","edit");
		params.put("id",pointId);
		super.post();
	}
}
