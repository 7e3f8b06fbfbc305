/*
 * Builds and manages a map overlay of image views: three colour filters, location and settings
 * buttons, a current-location marker and a speed-meter background, each added to the buttons_frame
 * layout. buttonSet must run before filterPushed, followMode or tapMode, because those read the
 * arrays it fills. Sizes and positions are fractions of the screen width in portrait or of the
 * height in landscape, and each view is placed by its centre through margins. destroy clears the
 * images and array slots and calls destroy on the SpeedMeter if one was made.
 */
package jp.co.cyrefen.assura_link;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

import jp.co.cyrefen.assura_link.Utility.AzQuery;

public class DashBoard {
	Activity activity = null;
	AzQuery aq = null;
	private final int wrapContent = FrameLayout.LayoutParams.WRAP_CONTENT;

	ImageView[] buttons = null; //地図ボタン群
	ImageView[] currentLoc = null;
	ImageView[] filters = null; //フィルタ
	ImageView[] speedMeterBackGround = null;
	SpeedMeter speedMeter = null;
	GoogleMap map = null;

	public DashBoard(Activity act,GoogleMap map){
		this.activity = act;
		this.aq = new AzQuery(activity);
		this.map = map;
	}

	//ボタンの張り付け
	//いったんサイズは端末の縦横を見て決めることにする
	public void buttonSet(float width,float height){

		filters = new ImageView[3];
		buttons = new ImageView[3];
		currentLoc = new ImageView[1];
		speedMeterBackGround = new ImageView[1];

		Configuration config = activity.getResources().getConfiguration();

		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

			for (int i = 0; i < 3; i++){
				// Portrait filters sit side by side, 0.155 width apart; with width 1000, filter 1
				// is 140 px square, centred at x 765 and 200 up from the bottom.
				setViewsHorizontal(i,width,filters,0.14f,0.61f,0.20f);
			}
			for (int i = 0; i < 2; i++){
				setViewsHorizontal(i,width,buttons,0.11f,0.686f,0.07f);
			}

			setViewsHorizontal(0,width,speedMeterBackGround,0.49f,0.28f,0.22f);
			setViewsHorizontal(0,width,currentLoc,0.1f,0.5f,0.60f);
			aq.id(speedMeterBackGround[0]).image(R.drawable.background_meter_h);
        }

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	for (int i = 0; i < 3; i++){
				setViewsVertical(i,height,filters,0.16f,0.227f,0.091f,0.166f);
			}
			for (int i = 0; i < 2; i++){
				setViewsVertical(i,height,buttons,0.120f,0.08f,0.165f,0.195f);
			}

			setViewsVertical(0,height,speedMeterBackGround,0.53f,0.23f,0.76f,0.165f);
			// Passing (width/2)/height as x makes x*height equal width/2, so the marker's centre
			// lies half the screen width in from the right edge.
			setViewsVertical(0,height,currentLoc,0.1f,(width/2)/height,0.90f,0.165f);
			aq.id(speedMeterBackGround[0]).image(R.drawable.background_meter_v);
        }

		aq.id(currentLoc[0]).image(R.drawable.current_location);

		aq.id(filters[0]).image(R.drawable.filter_red).clicked(activity,"filterRed");
		aq.id(filters[1]).image(R.drawable.filter_yellow).clicked(activity,"filterYellow");
		aq.id(filters[2]).image(R.drawable.filter_blue).clicked(activity,"filterBlue");

		aq.id(buttons[0]).image(R.drawable.button_location).clicked(activity,"location");
		aq.id(buttons[1]).image(R.drawable.button_settings).clicked(activity,"settings");

		// The SpeedMeter gets the same dimension the views above were scaled by: width in
		// portrait, height in landscape.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			speedMeter = new SpeedMeter(map,activity,width);
		} else {
			speedMeter = new SpeedMeter(map,activity,height);
		}

	}

	// 縦向き画面の時はこちらが呼ばれる
	private void setViewsHorizontal(int i,float width,ImageView[] views,float scale,float x,float bottom){

		// The size is truncated to whole pixels and used for both sides, so every view is square.
		int size = (int)(width * scale);
		views[i] = new ImageView(activity);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // BOTTOM gravity makes the bottom margin count up from the frame's bottom edge, while the
        // left margin counts from its left edge.
        params.gravity = Gravity.BOTTOM;

        aq.id(views[i]).joinById(R.id.buttons_frame).setLayoutParams(params);
        // The margin helper reads the size from the layout params, so it must run after
        // setLayoutParams.
        marginByCenterFromLeftDown(views[i],(x + 0.155f * i)*width,width * bottom);
	}

	// 横向き画面の時はこちらが呼ばれる
	@SuppressWarnings("deprecation")
	private void setViewsVertical(int i,float height,ImageView[] views,float scale,float x,float top,float interval){

		int size = (int)(height * scale);
		views[i] = new ImageView(activity);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // RIGHT gravity makes the right margin count in from the frame's right edge and the top
        // margin from its top.
        params.gravity = Gravity.RIGHT;

        aq.id(views[i]).joinById(R.id.buttons_frame).setLayoutParams(params);
        // With height 800, filter 1 gets a centre 181.6 px from the right and 205.6 px down, since
        // top plus one interval is 0.257.
        marginByCenterFromRightUp(views[i],x*height, height * (top + interval * i));
	}

    // ボタン位置のプロパティ設定（基準点は画像中心の左下）
    public void marginByCenterFromLeftDown(View v,float x,float y){
    	// Half the view's size is taken off each margin so that (x, y) becomes the image centre
    	// rather than its corner.
    	int w = v.getLayoutParams().width / 2;
        int h = v.getLayoutParams().height / 2;
        aq.id(v).marginPix(x - w, 0, 0, y - h);
    }

    public void marginByCenterFromRightUp(View v,float x,float y){
    	int w = v.getLayoutParams().width / 2;
        int h = v.getLayoutParams().height / 2;

        aq.id(v).marginPix(0, y - h, x - w, 0);
    }

    // フィルタボタンの押下後配色変化処理
    public void filterPushed(boolean selected,int number){
    	// show is 0 for a selected filter, which loads the selected drawable; a number outside 0
    	// to 2 changes nothing.
    	int show = 0;
    	if(selected){
    		show = 0;
    	} else {
    		show = 1;
    	}

    	switch (number){
    		case 0:
    				if(show == 0){
    					aq.id(filters[0]).image(R.drawable.filter_red_selected);
    				} else {
    					aq.id(filters[0]).image(R.drawable.filter_red);
    				}
    				break;
    		case 1:
    				if(show == 0){
    					aq.id(filters[1]).image(R.drawable.filter_yellow_selected);
    				} else {
    					aq.id(filters[1]).image(R.drawable.filter_yellow);
    				}
    				break;
    		case 2:
    				if(show == 0){
    					aq.id(filters[2]).image(R.drawable.filter_blue_selected);
    				} else {
    					aq.id(filters[2]).image(R.drawable.filter_blue);
    				}
    				break;
    	}
    }

    public void destroy(){
    	imageViewsKill(buttons);
    	imageViewsKill(currentLoc);
    	imageViewsKill(filters);
    	imageViewsKill(speedMeterBackGround);
    	if(speedMeter != null){
    		speedMeter.destroy();
    	}
    }

    //フォローモードの場合にもと戻るボタンを表示
    public void followMode(){
    	aq.id(currentLoc[0]).visible();
    }

    //タップモードの場合にはボタンを非表示
    public void tapMode(){
    	aq.id(currentLoc[0]).invisible();
    }

    /**
     * Null arrays are skipped, so destroy also works before buttonSet; the arrays stay allocated,
     * with every slot set to null.
     */
    private void imageViewsKill(ImageView[] imageviews){
    	if (imageviews != null){
    		for(int i=0;i<imageviews.length;i++){
    			if(imageviews[i] != null){
    				imageviews[i].setImageDrawable(null);
    			}
    			imageviews[i] = null;
    		}
    	}
    }
}
