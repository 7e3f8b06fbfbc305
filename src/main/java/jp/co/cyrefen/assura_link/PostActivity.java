/*
 * Sets up the input screen for a new post at the latitude and longitude passed in the intent, and
 * sends it as an add action.
 */
package jp.co.cyrefen.assura_link;

import android.os.Bundle;

//地図の長押しからの新規投稿
public class PostActivity extends InputActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing extras default to 0.
		latitude = getIntent().getDoubleExtra("latitude", 0);
		longitude = getIntent().getDoubleExtra("longitude", 0);
		mapSet();
	}

	//新規投稿用パラメータを追加して送信
	@Override
	public void post(){
		params.put("action","add");
		super.post();
	}
}
