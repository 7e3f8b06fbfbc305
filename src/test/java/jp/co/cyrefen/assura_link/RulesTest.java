/*
 * Robolectric tests of the rules the screens depend on: distance on the earth, navigation target
 * choice, applying diffs, the review border, kind and icon tables, list lookup, login state and
 * callback toasts. Some run without a server; navigation, diffs, categories and accounts use
 * Support helpers against the live web service.
 */
package jp.co.cyrefen.assura_link;

import static org.junit.Assert.*;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import jp.co.cyrefen.assura_link.Utility.CategoryManager;
import jp.co.cyrefen.assura_link.Utility.FileUtil;
import jp.co.cyrefen.assura_link.Utility.JsonUtil;
import jp.co.cyrefen.assura_link.Utility.MapManager;
import jp.co.cyrefen.assura_link.Utility.PointColor;
import jp.co.cyrefen.assura_link.Utility.PointManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// 仕事が頼る規則
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Support {

	@Test
	public void distanceInKilometres() {
		// One degree of latitude is 111.32 km; along the 60° parallel a degree of longitude
		// shrinks by cos 60° = 0.5 to about 55.66 km; a null end gives 0.
		assertEquals(111.32, MapManager.distance(new LatLng(35, 139), new LatLng(36, 139)), 0.01);
		assertEquals(111.32 * Math.cos(Math.toRadians(60)), MapManager.distance(new LatLng(60, 10), new LatLng(60, 11)), 0.01);
		assertEquals(0, MapManager.distance(null, new LatLng(60, 11)), 0);
	}

	@Test
	public void navigationChoosesNearestVisibleOpenPointAheadWithin5Km() throws Exception {
		JSONObject account = login();
		// Here 40.003 is a red point hidden by the filter, 39.995 lies behind, and 40.06 is about
		// 6.7 km away, past 5 km, so 40.01 is chosen.
		int hidden = addPoint(account, 40.003, 141.0, "1", "machine_type", "1");
		int nearest = addPoint(account, 40.01, 141.0, "3");
		int next = addPoint(account, 40.02, 141.0, "3");
		addPoint(account, 39.995, 141.0, "3");
		addPoint(account, 40.06, 141.0, "3");
		MainActivity a = openMap(40.0, 141.0).get();
		a.dashboard.filters[0].performClick();
		assertFalse(point(a, hidden).getVisibility());
		LatLng here = new LatLng(40.0, 141.0);
		assertEquals(nearest, a.mapManager.getNavigationPointId(here));

		assertTrue(a.mapManager.navigation(here, a.pointListJson));
		// Once the balloon is closed, navigation skips that point and moves on to 40.02.
		a.findViewById(R.id.navi_close).performClick();
		a.mapManager.navigation(here, a.pointListJson);
		assertEquals(next, a.mapManager.getNavigationPointId(here));
	}

	@Test
	public void diffTakesOffDeletedPointAfterChangedOnes() throws Exception {
		JSONObject account = login();
		int changed = addPoint(account, 44.001, 142.0, "3");
		int also = addPoint(account, 44.003, 142.0, "3");
		int deleted = addPoint(account, 44.002, 142.0, "3");
		MainActivity a = openMap(44.0, 142.0).get();
		JSONArray live = http("/ws/contribution?latitude=0&longitude=0&action=init").getJSONArray("data");
		JsonUtil json = new JsonUtil(a);
		JSONArray data = new JSONArray().put(json.pickJsonObject(live, "id", "" + changed)).put(json.pickJsonObject(live, "id", "" + also))
				.put(json.pickJsonObject(live, "id", "" + deleted).put("status", "delete"));
		// The diff marks the third entry as deleted; it must be taken off while the two entries
		// before it stay.
		a.diffCallback("", new JSONObject().put("status", "success").put("time", 1).put("data", data), null);
		waitFor(() -> point(a, deleted) == null);
		assertNotNull(point(a, changed));
		assertNotNull(point(a, also));
	}

	@Test
	public void reviewBorderHidesAtOrBelowIt() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		MapManager manager = new MapManager(new GoogleMap(), activity);
		manager.markerSet(new LatLng(1, 1), "rest.png", "1", -5, "休憩施設");
		manager.markerSet(new LatLng(1, 2), "rest.png", "2", -4, "休憩施設");
		// With border -5 the point at -5 is hidden and the one at -4 stays visible, so the border
		// itself hides.
		manager.markersVisibilityOnReview(-5);
		java.util.List<PointOnMap> points = (java.util.List<PointOnMap>) field(manager, "points");
		assertFalse(points.get(0).getVisibility());
		assertTrue(points.get(1).getVisibility());
	}

	@Test
	public void pointManagerKindRules() {
		assertEquals(PointColor.red, PointManager.iconStringToColor("orbis.png"));
		assertEquals(PointColor.red, PointManager.iconStringToColor("nhsys.png"));
		assertEquals(PointColor.blue, PointManager.iconStringToColor("keshiki.png"));
		assertEquals(PointColor.yellow, PointManager.iconStringToColor("tori.png"));
		// Unknown icon names fall back to red; Nシステム has no machine id and gives an empty string.
		assertEquals(PointColor.red, PointManager.iconStringToColor("unknown.png"));
		assertEquals("1|4", PointManager.machineTypeToId("LHシステム"));
		assertEquals("1|6", PointManager.machineTypeToId("信号無視監視機"));
		assertEquals("", PointManager.machineTypeToId("Nシステム"));
		PointManager manager = new PointManager(null);
		// Positions 1 to 6 all map to category 1 and later ones count up to 7; the first and last
		// positions map to 0.
		int[] expected = {0, 1, 1, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 0};
		for (int position = 0; position < expected.length; position++)
			assertEquals(expected[position], manager.getCategoryId(position));
	}

	@Test
	public void categoryIconNamesAndMachineNumbers() throws Exception {
		// The server's category list is saved to CategoryList.json first, the same file
		// InputActivity loads.
		new FileUtil(null).textSave("CategoryList.json", http("/ws/contribution-maint?action=category").toString());
		CategoryManager manager = new CategoryManager(Robolectric.setupActivity(Activity.class));
		assertEquals("orbis.png", manager.getIconName(1));
		assertEquals("toire.png", manager.getIconName(9));
		assertEquals("ev.png", manager.getIconName(12));
		// The number after the bar is returned, so "1|6" gives 6.
		assertEquals(6, CategoryManager.categoryIdStringToInt("1|6"));
	}

	@Test
	public void numberJsonObjectFallsBackToZero() throws Exception {
		JsonUtil json = new JsonUtil(Robolectric.setupActivity(Activity.class));
		JSONArray list = new JSONArray("[{\"name\":\"一般道\"},{\"name\":\"高速道路\"}]");
		assertEquals(1, json.numberJsonObject(list, "name", "高速道路"));
		// A missing value gives 0, the same as a match at the first index.
		assertEquals(0, json.numberJsonObject(list, "name", "農道"));
	}

	@Test
	public void accountFollowsLogInAndLogOut() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AccountManager account = new AccountManager(activity);
		assertFalse(account.nowLogin());
		JSONObject saved = login();
		int id = saved.getJSONObject("data").getJSONObject("user").getInt("id");
		assertTrue(account.nowLogin());
		assertTrue(account.isMyId(id));
		assertFalse(account.isMyId(id + 1));
		JSONObject out = http("/ws/user", "action", "logout", "token", saved.getJSONObject("data").getString("token"));
		// Saving the logout answer over UserAccount.json ends both the logged-in state and the id
		// match.
		new FileUtil(activity).textSave("UserAccount.json", out.toString());
		assertFalse(account.nowLogin());
		assertFalse(account.isMyId(id));
	}

	@Test
	public void callbackToastsSuccessErrorAndNoAnswer() throws Exception {
		CallbackManager callback = new CallbackManager(Robolectric.setupActivity(Activity.class));
		callback.toastWithCallbackWithError(new JSONObject("{\"status\":\"success\"}"), "成功", "失敗");
		assertEquals("成功", ShadowToast.getTextOfLatestToast());
		callback.toastWithCallbackWithError(new JSONObject("{\"status\":\"error\",\"message\":\"理由\"}"), "成功", "失敗");
		assertEquals("理由", ShadowToast.getTextOfLatestToast());
		// Unlike toastWithCallbackWithError, toastWithCallback shows the fixed failure text
		// instead of the server's message.
		callback.toastWithCallback(new JSONObject("{\"status\":\"error\",\"message\":\"理由\"}"), "成功", "失敗");
		assertEquals("失敗", ShadowToast.getTextOfLatestToast());
		// A null answer shows the failure text.
		callback.toastWithCallbackWithError(null, "成功", "通信失敗");
		assertEquals("通信失敗", ShadowToast.getTextOfLatestToast());
	}
}
