package jp.co.cyrefen.assura_link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

import jp.co.cyrefen.assura_link.Utility.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// 設定画面とユーザー登録画面
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends Support {

	static void click(SettingsActivity a, String key) {
		Preference p = a.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	static void toast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logInLogOutAndSettings() throws Exception {
		String email = "settings" + System.nanoTime() + "@example.jp";
		http("/ws/user", "action", "register", "email", email, "password", "secret", "fullname", "設定", "year_old", "40");
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity a = c.get();
		((EditTextPreference) a.findPreference("mail")).setText(email);
		((EditTextPreference) a.findPreference("pass")).setText("wrong");
		((ListPreference) a.findPreference("gps_renew")).setValue("30sec");
		((ListPreference) a.findPreference("point_filter")).setValue("over_minus_five");
		c.windowFocusChanged(true);
		assertEquals("30秒", a.findPreference("gps_renew").getSummary());
		assertEquals("-5以下評価非表示", a.findPreference("point_filter").getSummary());
		assertEquals("1.0", a.findPreference("version").getSummary());

		click(a, "login");
		toast("メールアドレスまたはパスワードが違います。");
		((EditTextPreference) a.findPreference("pass")).setText("secret");
		click(a, "login");
		toast("ログインに成功しました。");
		assertEquals(email, a.findPreference("mail").getSummary());
		assertEquals("●●●●●●", a.findPreference("pass").getSummary());
		assertFalse(a.findPreference("login").isEnabled());
		assertTrue(a.findPreference("logout").isEnabled());

		click(a, "logout");
		toast("ログアウトに成功しました。");
		assertTrue(a.findPreference("login").isEnabled());
		assertFalse(a.findPreference("logout").isEnabled());
		assertFalse(new AccountManager(a).nowLogin());

		click(a, "help");
		assertEquals(BASE + "/help", shadowOf(a).getNextStartedActivity().getDataString());
		click(a, "cacheDelete");
		assertEquals("キャッシュがありません。", ShadowToast.getTextOfLatestToast());
		new FileUtil(a).textSave("post.jpg", "x");
		new FileUtil(a).textSave("price.jpg", "x");
		click(a, "cacheDelete");
		assertEquals("削除に成功しました。", ShadowToast.getTextOfLatestToast());
		((ListPreference) a.findPreference("rotation")).setValue("landscape");
		c.windowFocusChanged(true);
		assertEquals("横方向", a.findPreference("rotation").getSummary());
		click(a, "signup");
		Intent signUp = shadowOf(a).getNextStartedActivity();
		assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Robolectric.buildActivity(SignUpActivity.class, signUp).setup().get().getRequestedOrientation());
	}

	static SignUpActivity signUp(String email, String age) {
		SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		((EditText) a.findViewById(R.id.mailaddress_textbox)).setText(email);
		((EditText) a.findViewById(R.id.password_textbox)).setText("pw");
		((EditText) a.findViewById(R.id.nickname_textbox)).setText("新人");
		((EditText) a.findViewById(R.id.age_textbox)).setText(age);
		a.findViewById(R.id.sign_up_button).performClick();
		return a;
	}

	@Test
	public void signUpRegistersAndShowsValidation() throws Exception {
		String email = "new" + System.nanoTime() + "@example.jp";
		SignUpActivity a = signUp(email, "25");
		toast("ユーザー登録に成功しました。");
		assertTrue(a.isFinishing());
		assertEquals("success", http("/ws/user", "action", "login", "data[User][email]", email, "data[User][password]", "pw").getString("status"));

		SignUpActivity again = signUp(email, "25");
		toast("このメールアドレスは登録済みです。");
		assertFalse(again.isFinishing());
		again.findViewById(R.id.rule_read_button).performClick();
		assertEquals(android.view.View.VISIBLE, again.findViewById(R.id.rules).getVisibility());
	}

	@Test
	public void ageOutside18To99IsRejectedBeforeAnyRequest() throws Exception {
		for (String age : new String[] {"17", "100", "abc"}) {
			String email = "young" + System.nanoTime() + "@example.jp";
			SignUpActivity a = signUp(email, age);
			assertEquals("年齢には18以上99以下の数値を入れてください。", ShadowToast.getTextOfLatestToast());
			run(300);
			assertEquals("error", http("/ws/user", "action", "login", "data[User][email]", email, "data[User][password]", "pw").getString("status"));
		}
	}
}
