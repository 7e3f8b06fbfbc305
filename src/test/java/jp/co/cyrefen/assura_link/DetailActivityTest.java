/*
 * Robolectric tests of the detail screen against a live web service: loading every field of a
 * point, voting, deleting one's own point after a confirmation dialog, and the poster's history
 * dialog. Each test creates its own points through Support helpers and opens DetailActivity with
 * the same extras the map screen passes.
 */
package jp.co.cyrefen.assura_link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// 詳細画面: 表示、評価、自分の地点の削除、投稿履歴
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest extends Support {

	/**
	 * pointId goes in as a string while prices are ints; the caller gets the activity only after
	 * the header category name is filled, which marks the detail answer as loaded.
	 */
	static DetailActivity open(int id, String category, int price1, int price2) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
		intent.putExtra("pointId", "" + id);
		intent.putExtra("category", category);
		intent.putExtra("price1", price1);
		intent.putExtra("price2", price2);
		DetailActivity a = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		waitFor(() -> text(a, R.id.header_category_name).length() > 0);
		return a;
	}

	@Test
	public void showsEveryFieldOfAGasStation() throws Exception {
		JSONObject poster = login();
		int id = addPoint(poster, 33.0, 130.0, "6", "brand", "2", "price_1", "150", "price_2", "160", "description", "見晴らし良好");
		// Four good and two bad votes; the header and poster line expect the net of 2.
		for (int i = 0; i < 6; i++) vote(poster, id, i < 4 ? "1" : "0");
		DetailActivity a = open(id, "ガソリンスタンド", 150, 160);

		assertEquals("ガソリンスタンド", text(a, R.id.header_category_name));
		assertEquals("(2)", text(a, R.id.header_review));
		assertEquals("一般道", text(a, R.id.header_road));
		assertTrue(text(a, R.id.post_user_textview).endsWith(" (評価：2)"));
		assertEquals(5, text(a, R.id.reviews_textview).split("\n").length);
		assertEquals("見晴らし良好", text(a, R.id.message_textview));
		assertTrue(text(a, R.id.post_date).startsWith("投稿日：20"));
		// Brand id "2" is expected to be shown by its name.
		assertEquals("出光", text(a, R.id.brand));
		assertEquals("150 円/1L", text(a, R.id.price_1));
		assertEquals("160 円/1L", text(a, R.id.price_2));
	}

	@Test
	public void voteIsSentAndDetailReloaded() throws Exception {
		int id = addPoint(login(), 33.01, 130.0, "3");
		login();
		DetailActivity a = open(id, "休憩施設", 0, 0);
		// The counter starts at (0) and must reach (1) after the good button, with the toast
		// confirming the vote.
		assertEquals("(0)", text(a, R.id.header_review));
		a.findViewById(R.id.good_button).performClick();
		waitFor(() -> text(a, R.id.header_review).equals("(1)"));
		assertEquals("評価しました。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyThePosterDeletesAfterConfirming() throws Exception {
		int others = addPoint(login(), 33.02, 130.0, "3");
		int own = addPoint(login(), 33.03, 130.0, "3");
		DetailActivity other = open(others, "休憩施設", 0, 0);
		// A point added under another login leaves the delete button unclickable.
		assertFalse(other.findViewById(R.id.detail_delete_button).isClickable());

		DetailActivity a = open(own, "休憩施設", 0, 0);
		a.findViewById(R.id.detail_delete_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("本当に削除しますか？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> a.isFinishing());
		assertEquals("削除しました。", ShadowToast.getTextOfLatestToast());
		// After deletion, viewing the point answers with an error status.
		assertEquals("error", view(own).getString("status"));
	}

	@Test
	public void posterNameShowsTheirHistory() throws Exception {
		JSONObject poster = login();
		addPoint(poster, 33.04, 130.0, "5");
		int id = addPoint(poster, 33.05, 130.0, "3");
		JSONObject answer = view(id);
		// A real answer with the user id cleared is fed to callback directly, giving a detail with
		// no poster; tapping the name must then leave the screen open.
		answer.getJSONObject("data").getJSONObject("user").put("id", JSONObject.NULL);
		DetailActivity guest = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("pointId", "" + id)).create().get();
		guest.callback("", answer, null);
		guest.findViewById(R.id.post_user_textview).performClick();
		run(500);
		assertFalse(guest.isFinishing());
		DetailActivity a = open(id, "休憩施設", 0, 0);
		a.findViewById(R.id.post_user_textview).performClick();
		waitFor(() -> "投稿履歴".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		String log = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// History lists the newer point first, with coordinates to four decimals; category "5" is
		// expected to appear as Nシステム.
		assertTrue(log.startsWith("休憩施設 / 北緯33.0500 東経130.0000"));
		assertTrue(log.contains("Nシステム / 北緯33.0400"));
	}
}
