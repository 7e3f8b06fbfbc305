/*
 * Robolectric tests of the map screen against a live web service: markers and price data,
 * following location fixes and picking up added and deleted points, the navigation balloon, colour
 * and review filters, tap mode across a restart, the speed meter and the ad banner. Each test uses
 * its own coordinates and Support helpers to log in, add points and push location fixes.
 */
package jp.co.cyrefen.assura_link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import jp.co.cyrefen.assura_link.Utility.FileUtil;
import jp.co.cyrefen.assura_link.Utility.MapManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// 地図画面の仕事: 地点表示、追従と差分、ナビ、フィルタ、タップモード、速度計、広告、長押し投稿
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Support {

	@Test
	public void pointsOnMapWithPriceMarkerAndDashboard() throws Exception {
		JSONObject account = login();
		int orbis = addPoint(account, 36.003, 140.0, "1", "machine_type", "1");
		int gas = addPoint(account, 36.0, 140.003, "6", "brand", "1", "price_1", "151", "price_2", "162");
		MainActivity a = openMap(36.0, 140.0).get();
		assertNotNull(point(a, orbis));
		assertEquals(151, point(a, gas).getPrice1());
		// At least nine children are expected in the buttons frame once the map is open.
		assertTrue(((android.view.ViewGroup) a.findViewById(R.id.buttons_frame)).getChildCount() >= 9);

		// Tapping the gas station marker opens the detail screen with its id, category name and
		// second price as extras.
		tapAt(a, 36.0, 140.003);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(String.valueOf(gas), detail.getStringExtra("pointId"));
		assertEquals("ガソリンスタンド", detail.getStringExtra("category"));
		assertEquals(162, detail.getIntExtra("price2", 0));
	}

	@Test
	public void followsFixesAndAppliesDiffs() throws Exception {
		JSONObject account = login();
		int old = addPoint(account, 37.001, 138.0, "3");
		MainActivity a = openMap(37.0, 138.0).get();
		// While following, each fix recentres the camera exactly on the new position.
		fix(37.002, 138.001);
		assertEquals(37.002, a.map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(138.001, a.map.getCameraPosition().target.longitude, 1e-9);

		int added = addPoint(account, 37.004, 138.0, "5");
		JSONObject d = account.getJSONObject("data");
		// A point added and another deleted on the server after the map opened must appear and
		// disappear without reopening it.
		http("/ws/contribution-maint", "action", "delete", "point_id", "" + old, "user_id", d.getJSONObject("user").getString("id"), "token_id", d.getString("token"));
		waitFor(() -> point(a, added) != null && point(a, old) == null);
	}

	@Test
	public void navigationBalloonToNearestPointAhead() throws Exception {
		JSONObject account = login();
		addPoint(account, 38.005, 140.0, "2");
		int id = addPoint(account, 38.01, 140.0, "3");
		addPoint(account, 37.995, 140.0, "7");
		// Deleting the saved account logs out, so the balloon's good button starts disabled.
		new FileUtil(null).delete("UserAccount.json");
		MainActivity a = openMap(38.0, 140.0).get();
		fix(38.0, 140.0);
		waitFor(() -> a.findViewById(R.id.balloon).getVisibility() == View.VISIBLE);
		assertFalse(a.findViewById(R.id.navi_good_button).isEnabled());
		a.findViewById(R.id.navi_close).performClick();
		login();
		// Ten seconds of idle time pass before the next fix, after which the balloon must show
		// again.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		fix(38.0, 140.0);
		waitFor(() -> a.findViewById(R.id.balloon).getVisibility() == View.VISIBLE);
		assertTrue(a.findViewById(R.id.navi_good_button).isEnabled());

		assertEquals("休憩施設", ((TextView) a.findViewById(R.id.balloon_category_name)).getText().toString());
		// The shown distance is the kilometre distance times 1000, cut to whole metres.
		int meters = (int) (MapManager.distance(new LatLng(38.0, 140.0), new LatLng(38.01, 140.0)) * 1000);
		assertEquals(meters + "m", ((TextView) a.findViewById(R.id.balloon_distance)).getText().toString());
		Object navi = field(a.mapManager, "navigationManager");
		assertNotNull(((NavigationManager) navi).nowPolyline);
		// Showing the balloon also draws a polyline and plays the point sound.
		assertTrue(shadowOf((SoundPool) field(a, "soundPool")).wasResourcePlayed(R.raw.point));

		a.findViewById(R.id.navi_good_button).performClick();
		// The good button must raise the point's good_count to 1.
		waitFor(() -> view(id).getJSONObject("data").getJSONObject("point").getInt("good_count") == 1);
		waitFor(() -> "評価に成功しました。".equals(ShadowToast.getTextOfLatestToast()));

		a.findViewById(R.id.navi_frame).performClick();
		assertEquals(String.valueOf(id), shadowOf(a).getNextStartedActivity().getStringExtra("pointId"));
		a.findViewById(R.id.navi_close).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.balloon).getVisibility());
	}

	@Test
	public void colourFiltersAndReviewFilter() throws Exception {
		JSONObject account = login();
		int red = addPoint(account, 39.001, 141.0, "1", "machine_type", "2");
		int blue = addPoint(account, 39.0, 141.001, "3");
		int bad = addPoint(account, 39.0, 141.002, "5");
		for (int i = 0; i < 5; i++) vote(account, bad, "0");
		ActivityController<MainActivity> c = openMap(39.0, 141.0);
		MainActivity a = c.get();

		// Sound is switched off first, so the filter click must not play the button sound.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("sound", false).commit();
		// The first filter hides red points and swaps to its selected drawable; a second click
		// restores both.
		a.dashboard.filters[0].performClick();
		assertFalse(shadowOf((SoundPool) field(a, "soundPool")).wasResourcePlayed(R.raw.button));
		assertFalse(point(a, red).getVisibility());
		assertTrue(point(a, blue).getVisibility());
		assertEquals(R.drawable.filter_red_selected, shadowOf(a.dashboard.filters[0].getDrawable()).getCreatedFromResId());
		a.dashboard.filters[0].performClick();
		assertTrue(point(a, red).getVisibility());
		assertEquals(R.drawable.filter_red, shadowOf(a.dashboard.filters[0].getDrawable()).getCreatedFromResId());

		// over_minus_five hides the point with five bad votes once preferences are read again on
		// resume.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("point_filter", "over_minus_five").commit();
		fix(39.0, 141.0);
		c.pause().resume();
		assertFalse(point(a, bad).getVisibility());
		assertTrue(point(a, blue).getVisibility());
	}

	@Test
	public void tapModeAndBackKeptAcrossReopen() throws Exception {
		addPoint(login(), 41.001, 141.0, "3");
		ActivityController<MainActivity> c = openMap(41.0, 141.0);
		MainActivity a = c.get();
		View map = a.findViewById(R.id.map);
		// A short touch near the bottom-left corner turns off following and hides the
		// current-location marker.
		touch(map, 10, map.getHeight() - 10, 50);
		assertFalse(a.followMyLoc);
		assertEquals(View.INVISIBLE, a.dashboard.currentLoc[0].getVisibility());

		// The first dashboard button resumes following and recentres on 41.0.
		a.dashboard.buttons[0].performClick();
		assertTrue(a.followMyLoc);
		assertEquals(41.0, a.map.getCameraPosition().target.latitude, 1e-9);

		touch(map, 10, map.getHeight() - 10, 50);
		LatLng kept = a.map.getCameraPosition().target;
		SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		// The sensor listener is registered while resumed and removed on pause.
		assertTrue(shadowOf(sensors).hasListener(a));
		c.pause();
		assertFalse(shadowOf(sensors).hasListener(a));
		c.stop().destroy();
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, a.getIntent()).setup();
		again.windowFocusChanged(true);
		assertFalse(again.get().followMyLoc);
		// A new activity from the same intent keeps tap mode and the camera position to within
		// 1e-4 degrees.
		assertEquals(kept.latitude, again.get().map.getCameraPosition().target.latitude, 1e-4);
	}

	@Test
	public void speedMeterTurnsWithDistanceMoved() throws Exception {
		addPoint(login(), 42.001, 143.0, "3");
		MainActivity a = openMap(42.0, 143.0).get();
		fix(42.0, 143.0);
		run(5500);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		fix(42.001, 143.0);
		// Pointer rotation at rest; after moving 0.001° north, about 111 m, the pointer must turn
		// more than 10° past it.
		float still = -134.45f;
		waitFor(() -> a.dashboard.speedMeter.pointer.getRotation() > still + 10);
	}

	@Test
	public void adBannerOpensFetchedLink() throws Exception {
		addPoint(login(), 43.001, 140.0, "3");
		MainActivity a = openMap(43.0, 140.0).get();
		// The banner link arrives asynchronously; a click must open BASE + /ad/landing as an
		// ACTION_VIEW intent.
		waitFor(() -> a.adUrl != null);
		a.findViewById(R.id.ad).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(BASE + "/ad/landing", intent.getDataString());
	}
}
