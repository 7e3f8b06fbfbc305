package jp.co.cyrefen.assura_link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import jp.co.cyrefen.assura_link.Utility.JsonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 起動画面: 最初の位置で init を送り、リストを保存して地図画面へ
@RunWith(RobolectricTestRunner.class)
public class WakeUpActivityTest extends Support {

	@Test
	public void startUpSavesListsAndOpensMap() throws Exception {
		int id = addPoint(login(), 34.001, 135.0, "8");
		WakeUpActivity wake = wakeUp();
		fix(34.0, 135.0);
		Intent intent = opened(wake);
		int full = wake.findViewById(R.id.loading_window).getWidth();
		assertTrue(full > 0);
		assertEquals(full, wake.findViewById(R.id.progress_bar).getLayoutParams().width);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(34.0, intent.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(135.0, intent.getDoubleExtra("longitude", 0), 1e-9);

		JsonUtil json = new JsonUtil(Robolectric.buildActivity(WakeUpActivity.class).get());
		JSONObject list = json.fileReadToJSON("PointList.json");
		assertEquals(list.getInt("time"), intent.getIntExtra("time", 0));
		assertNotNull(json.pickJsonObject(list.getJSONArray("data"), "id", "" + id));
		assertEquals(13, json.fileReadToJSON("CategoryList.json").getJSONArray("data").length());
		assertEquals("一般道", json.fileReadToJSON("RoadTypeList.json").getJSONArray("data").getJSONObject(0).getString("name"));
		assertEquals("ENEOS", json.fileReadToJSON("BrandList.json").getJSONArray("data").getJSONObject(0).getString("name"));

		WakeUpActivity offline = wakeUp();
		offline.url = "http://localhost:1/ws/contribution";
		fix(34.2, 135.2);
		assertEquals(34.2, opened(offline).getDoubleExtra("latitude", 0), 1e-9);
	}

	@Test
	public void withoutGpsFallsBackToNetworkThenTokyoStation() throws Exception {
		WakeUpActivity network = wakeUp();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(34.5);
		loc.setLongitude(135.5);
		LocationManager lm = (LocationManager) network.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(loc);
		assertEquals(34.5, opened(network).getDoubleExtra("latitude", 0), 1e-9);

		WakeUpActivity tokyo = wakeUp();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		Intent intent = opened(tokyo);
		assertEquals(35.681382, intent.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(139.766084, intent.getDoubleExtra("longitude", 0), 1e-9);
	}
}
