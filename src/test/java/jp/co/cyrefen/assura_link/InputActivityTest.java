/*
 * Robolectric tests that drive the posting and editing forms through their views and then check
 * what the server stored. Helpers select spinner entries, type prices on the calculator dialog
 * and, after a post, fetch the newest point from the contribution list. Cases cover a speed camera
 * reached by a long press on the map, a gas station with prices and a photo, and an edit that must
 * keep the same point id.
 */
package jp.co.cyrefen.assura_link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// 投稿画面と編集画面
@RunWith(RobolectricTestRunner.class)
public class InputActivityTest extends Support {

	static void select(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		// Idling the main looper lets the selection callback run, so kindSelected has updated the
		// layouts before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 電卓で価格を打って閉じ、画面にフォーカスが戻る
	static void price(ActivityController<? extends InputActivity> c, int view, int... digits) {
		// Digit buttons are found by resource name calc_<digit>, so digits 1, 4, 8 enter 148.
		// windowFocusChanged(true) mimics focus returning to the form, which is when InputActivity
		// reads the calculator prices.
		c.get().findViewById(view).performClick();
		Dialog calc = ShadowDialog.getLatestDialog();
		for (int d : digits) calc.findViewById(c.get().getResources().getIdentifier("calc_" + d, "id", c.get().getPackageName())).performClick();
		calc.findViewById(R.id.calc_ok).performClick();
		c.windowFocusChanged(true);
	}

	static JSONObject posted(Activity a) throws Exception {
		waitFor(() -> a.isFinishing());
		assertEquals("投稿しました。", ShadowToast.getTextOfLatestToast());
		JSONObject list = http("/ws/contribution?latitude=0&longitude=0&action=init");
		// Treats the last entry of the list as the point just posted.
		int id = list.getJSONArray("data").getJSONObject(list.getJSONArray("data").length() - 1).getInt("id");
		return view(id).getJSONObject("data").getJSONObject("point");
	}

	@Test
	public void longPressPostsASpeedCameraWithDirection() throws Exception {
		JSONObject account = login();
		addPoint(account, 32.001, 131.0, "3");
		MainActivity map = openMap(32.0, 131.0).get();
		View mapView = map.findViewById(R.id.map);
		// A one-second press at the map centre should start PostActivity at the centre's
		// coordinates.
		touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 1000);
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(32.0, intent.getDoubleExtra("latitude", 0), 1e-6);

		PostActivity a = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
		// Position 4 is the "1|4" kind, so only the compass layout shows.
		select(a, R.id.spinner_point_kind, 4);
		assertEquals(View.VISIBLE, a.findViewById(R.id.lh_system_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.gas_station_layout).getVisibility());
		View compass = a.findViewById(R.id.compass);
		// A touch 20 px right of the compass at its vertical centre should turn it to 90°, and the
		// post must store that angle.
		touch(a.findViewById(R.id.lh_system_layout), compass.getRight() + 20, compass.getTop() + compass.getHeight() / 2f, 10);
		assertEquals(90f, (compass.getRotation() + 360) % 360, 0.01f);
		// Road position 1 is expected to be stored as 高速道路.
		select(a, R.id.spinner_road_kind, 1);
		((TextView) a.findViewById(R.id.message)).setText("速度注意");
		a.findViewById(R.id.post_button).performClick();

		JSONObject point = posted(a);
		assertEquals("速度取締機", point.getString("category"));
		assertEquals("LHシステム", point.getString("machine_type"));
		assertEquals("高速道路", point.getString("road_type"));
		assertEquals(90, (point.getInt("angle") + 360) % 360);
		assertEquals("速度注意", point.getString("description"));
		assertEquals(32.0, point.getDouble("latitude"), 1e-6);
	}

	@Test
	public void postsAGasStationWithPricesAndPhoto() throws Exception {
		login();
		Intent intent = new Intent().putExtra("latitude", 32.1).putExtra("longitude", 131.1);
		// Before startUp the list files are absent, so the kind spinner has no entries.
		assertEquals(0, ((Spinner) Robolectric.buildActivity(PostActivity.class, intent).setup().get().findViewById(R.id.spinner_point_kind)).getCount());
		startUp(32.1, 131.1);
		ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class, intent).setup();
		PostActivity a = c.get();
		// Position 11 maps to category 6, the gas station kind.
		select(a, R.id.spinner_point_kind, 11);
		assertEquals(View.VISIBLE, a.findViewById(R.id.gas_station_layout).getVisibility());
		select(a, R.id.spinner_brand_kind, 1);
		// Prices 148 and 159 are entered; the list entry, not the point view, is where they are
		// checked.
		price(c, R.id.price_1_textview, 1, 4, 8);
		price(c, R.id.price_2_textview, 1, 5, 9);
		assertEquals("148 円/1L", text(a, R.id.price_1_textview));

		a.findViewById(R.id.photo_select_button).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File photo = File.createTempFile("photo", ".png");
		// An asset copied to a temp file and returned as a file URI exercises the decode, resize
		// and save path.
		Files.copy(Paths.get("src/main/assets/96_point_ev.png"), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		a.findViewById(R.id.post_button).performClick();

		JSONObject point = posted(a);
		assertEquals("ガソリンスタンド", point.getString("category"));
		assertEquals("出光", point.getString("brand"));
		JSONObject list = http("/ws/contribution?latitude=0&longitude=0&action=init");
		JSONObject listed = list.getJSONArray("data").getJSONObject(list.getJSONArray("data").length() - 1);
		assertEquals(148, listed.getInt("price_1"));
		assertEquals(159, listed.getInt("price_2"));
		// The stored image URL must serve a non-empty body.
		try (InputStream in = new URL(point.getString("image")).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	@Test
	public void editShowsSavedValuesAndSavesUnderTheSameId() throws Exception {
		int id = addPoint(login(), 32.2, 131.2, "6", "brand", "3", "price_1", "140", "price_2", "150", "description", "旧");
		startUp(32.2, 131.2);
		Intent detail = new Intent().putExtra("pointId", "" + id).putExtra("category", "ガソリンスタンド").putExtra("price1", 140).putExtra("price2", 150);
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
		waitFor(() -> text(d, R.id.header_category_name).length() > 0);
		d.findViewById(R.id.move_to_edit_button).performClick();
		Intent intent = shadowOf(d).getNextStartedActivity();

		ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class, intent).setup();
		// Focus is given so the form shows the saved prices as text.
		c.windowFocusChanged(true);
		EditActivity a = c.get();
		// Saved category 6 and brand id "3" should preselect positions 11 and 2.
		assertEquals(11, ((Spinner) a.findViewById(R.id.spinner_point_kind)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) a.findViewById(R.id.spinner_brand_kind)).getSelectedItemPosition());
		assertEquals("140 円/1L", text(a, R.id.price_1_textview));
		assertEquals("旧", text(a, R.id.message));
		((TextView) a.findViewById(R.id.message)).setText("新");
		a.findViewById(R.id.post_button).performClick();
		waitFor(() -> a.isFinishing());

		// Viewing the original id shows the new description, so the edit changed that point rather
		// than adding one.
		JSONObject point = view(id).getJSONObject("data").getJSONObject("point");
		assertEquals("新", point.getString("description"));
		assertEquals("コスモ石油", point.getString("brand"));
	}
}
