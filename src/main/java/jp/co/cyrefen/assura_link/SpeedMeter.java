/*
 * Draws a speedometer needle over the map's button frame and drives it from location updates. One
 * timer fires every measureInterval seconds, turns the distance since the last fix into an hourly
 * rate and clamps it into speed. A second timer, every 100 ms, eases the needle's value toward
 * that speed, and point turns the value into a rotation angle. Both timers post to Handlers
 * created with the object, so the work runs on the constructing thread; destroy cancels both.
 */
package jp.co.cyrefen.assura_link;

import android.app.Activity;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyrefen.assura_link.Utility.AzQuery;
import jp.co.cyrefen.assura_link.Utility.MapManager;

/**
 * Must be constructed on the UI thread: the Handlers bind to the current thread's Looper, and the
 * posted work touches views.
 */
public class SpeedMeter{

	/**
	 * Speed the needle shows right now; it trails speed because of the smoothing in setPointer.
	 */
	double nowPointingSpeed = 0;
	int measureInterval = 5;
	double speed;
	Handler meterHandler = new Handler();
	Handler drawHandler = new Handler();
	Timer meterTimer;
	Timer drawTimer;
	/**
	 * These flags keep measure and setPointer from starting a second timer.
	 */
	boolean meterFlag = true;
	boolean drawFlag = true;
	GoogleMap map;
	Activity activity;
	LatLng oldMyLoc;
	float frameWidth;
	AzQuery aq;
	ImageView pointer;
	ImageView center;
	public SpeedMeter(GoogleMap map, Activity act, float frameWidth){
		// Started before the fields are assigned; this works because the first run comes after a
		// measureInterval delay.
		measure();
		this.map = map;
		this.activity = act;
		// Assumes the activity is a MainActivity; the first fix may be null.
		this.oldMyLoc = locationToLatLng(((MainActivity) activity).getLastLocation());
		this.frameWidth = frameWidth;
		//aqueryのインスタンス化
		aq = new AzQuery(activity);

		//速度メーターのpointerを設定
		initializePointer();
		//画像設定
		aq.id(pointer).image(R.drawable.meter_pointer_android);
		aq.id(center).image(R.drawable.meter_center);

		setPointer();

	}


	/**
	 * Every measureInterval seconds, measures the distance moved since the previous fix and stores
	 * it in speed as a rate per hour.
	 */
	public void measure(){
		if(meterFlag){
			meterFlag = false;
			meterTimer = new Timer();
			meterTimer.schedule(new TimerTask(){
				@Override
				public void run(){
					meterHandler.post(new Runnable(){

						@Override
						public void run() {

							LatLng myLoc = locationToLatLng(((MainActivity) activity).getLastLocation());
							double dist = MapManager.distance(oldMyLoc, myLoc);
							if (myLoc != null){
								// When there is no fix, the old position stays, so the next
								// distance spans the missed interval.
								oldMyLoc = new LatLng(myLoc.latitude, myLoc.longitude);
							}
							// Distance over 5 s times 3600/5; e.g. 0.1 gives 0.1 × 720 = 72, per
							// hour in the unit MapManager.distance returns.
							speed = dist * 60 * 60 / measureInterval;
							// Clamped to the dial's 0–180 range, and values under 10 are treated
							// as standing still.
							if (speed > 180.0) speed = 180.0;
							if (speed < 10.0) speed = 0;

							Log.d("speedmeter", String.valueOf(speed));
						}
					});
				}
			}, measureInterval * 1000, measureInterval * 1000);
		}
	}

	public static LatLng locationToLatLng(Location loc){
		return loc != null ? new LatLng(loc.getLatitude(), loc.getLongitude()) : null;
	}

	//PointerのImageViewを初期化し、位置調節
	@SuppressWarnings("deprecation")
	private void initializePointer(){

		int size, sizeCenter;
		Configuration config = activity.getResources().getConfiguration();
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			// E.g. portrait with frameWidth 720: 720 × 0.49 = 352.8, truncated to a 352 px needle.
			size = (int)(frameWidth * 0.49f);
		} else {
			size = (int)(frameWidth * 0.53f);
		}

		sizeCenter = (int)(frameWidth * 0.1f);
		pointer = new ImageView(activity);
		center = new ImageView(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
		FrameLayout.LayoutParams paramsCenter = new FrameLayout.LayoutParams(sizeCenter, sizeCenter);

		//レイアウトパラメータを重力に則って設定
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			params.gravity = Gravity.BOTTOM;
			paramsCenter.gravity = Gravity.BOTTOM;
		} else{				//画面が横
			params.gravity = Gravity.RIGHT;
			paramsCenter.gravity = Gravity.RIGHT;
		}

		//pointerにlayoutパラメータ設定
		aq.id(pointer).joinById(R.id.buttons_frame).setLayoutParams(params);
		aq.id(center).joinById(R.id.buttons_frame).setLayoutParams(paramsCenter);

		//画面の向きによって位置調整方法を変える
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			if(frameWidth<= 720.0f){
				// Portrait at 720: centre 201.6 px from the left and 144 px from the bottom, so a
				// 352 px needle gets margins of 25.6 and −32.
				marginByCenterFromLeftDown(pointer,frameWidth*0.28f,frameWidth*0.2f);
				marginByCenterFromLeftDown(center,frameWidth*0.28f,frameWidth * 0.2f);
			}else {
				marginByCenterFromLeftDown(pointer,frameWidth*0.28f,frameWidth*0.199f);
				marginByCenterFromLeftDown(center,frameWidth*0.28f, frameWidth*0.199f);
			}
		}else{
			if(frameWidth<=720.0f){
				marginByCenterFromRightUp(pointer,frameWidth*0.23f,frameWidth*0.78f);
				marginByCenterFromRightUp(center,frameWidth*0.23f, frameWidth*0.78f);
			}else {
				marginByCenterFromRightUp(pointer,frameWidth*0.23f,frameWidth*0.776f);
				marginByCenterFromRightUp(center,frameWidth*0.23f, frameWidth*0.776f);
			}
		}

		//速度メーターのpointerを0にする。
		point(0.0);
	}

		/**
		 * Every 100 ms, moves the shown value 3% of the way toward speed, so a jump from 0 to 100
		 * shows 3 after one tick and about 95 after 100 ticks (10 s).
		 */
		private void setPointer(){

			if(drawFlag){
				drawFlag = false;
				drawTimer = new Timer();
				drawTimer.schedule(new TimerTask(){
					@Override
					public void run(){
						drawHandler.post(new Runnable(){
							@Override
							public void run() {
								point(((speed * 3) + nowPointingSpeed * 97)/100);
							}
						});
					}
				}, 100, 100);
			}
		}

//ImageViewに対してフレームからのボトム(中心まで),レフトの値を設定する
		public void marginByCenterFromLeftDown(View v, float x, float turnY){
			int width = v.getLayoutParams().width/2;
			int height = v.getLayoutParams().height/2;

			aq.id(v).marginPix(x - width, 0, 0, turnY - height);
		}

//ImageViewに対してフレームからのトップ(円盤中心一致),ライトの値を設定する
		public void marginByCenterFromRightUp(View v, float x, float y){
			int width = v.getLayoutParams().width/2;
			int height = v.getLayoutParams().height/2;

			aq.id(v).marginPix(0, y - height, x - width, 0);
		}

//PointerのImageViewを指定のスピードに応じた値に移動させる
		@SuppressWarnings("deprecation")
		private void point(double pointSpeed){
			Configuration config = activity.getResources().getConfiguration();
			if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
				// 1.5° per unit: 0 gives −134.45° and 180 gives 135.55°, a 270° sweep.
				pointer.setRotation((float)(pointSpeed * 1.5 - 134.45));
			} else{     //画面が横
				pointer.setRotation((float)(pointSpeed * 1.5 - 134.45));
			}
			// Saved so the next smoothing step starts from the value just drawn.
			nowPointingSpeed = pointSpeed;
		}

		/**
		 * Requires both timers to exist, which the constructor ensures by starting both.
		 */
		public void destroy(){
			meterTimer.cancel();
			meterTimer.purge();
			meterTimer = null;

			drawTimer.cancel();
			drawTimer.purge();
			drawTimer = null;
		}
}
