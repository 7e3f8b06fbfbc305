package jp.co.cyrefen.assura_link;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import jp.co.cyrefen.assura_link.Utility.FileUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.WebService;

// テスト共通: 代役サーバの起動、ルーパーを回しながらの待ち、位置の送信、ログイン
@SuppressWarnings("unchecked")
public abstract class Support {
	static final String BASE = "http://localhost:8080";
	static int users = 0;

	@BeforeClass
	public static void server() throws Exception {
		WebService.start(8080);
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 実時間で待ちながらルーパーを回す
	static void run(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	static void fix(double latitude, double longitude) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static JSONObject http(String path, String... kv) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			body.append(i > 0 ? "&" : "").append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		if (kv.length > 0) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	// 新しいユーザーを登録してログインし、アプリと同じく UserAccount.json に保存する
	static JSONObject login() throws Exception {
		String email = "driver" + (++users) + "-" + System.nanoTime() + "@example.jp";
		http("/ws/user", "action", "register", "email", email, "password", "pw", "fullname", "運転手" + users, "year_old", "30");
		JSONObject account = http("/ws/user", "action", "login", "data[User][email]", email, "data[User][password]", "pw");
		new FileUtil(null).textSave("UserAccount.json", account.toString());
		return account;
	}

	// 地点を投稿して id を返す
	static int addPoint(JSONObject account, double latitude, double longitude, String categoryId, String... more) throws Exception {
		JSONObject d = account.getJSONObject("data");
		List<String> kv = new ArrayList<String>(Arrays.asList("action", "add", "latitude", "" + latitude, "longitude", "" + longitude,
				"category_id", categoryId, "road_type", "1", "user_id", d.getJSONObject("user").getString("id"), "token_id", d.getString("token")));
		kv.addAll(Arrays.asList(more));
		return http("/ws/contribution-maint", kv.toArray(new String[0])).getJSONObject("data").getInt("id");
	}

	static void vote(JSONObject account, int id, String type) throws Exception {
		JSONObject d = account.getJSONObject("data");
		http("/ws/vote", "action", "add", "id", "" + id, "type", type, "user_id", d.getJSONObject("user").getString("id"), "token_id", d.getString("token"));
	}

	static JSONObject view(int id) throws Exception {
		return http("/ws/contribution-maint?action=view&id=" + id);
	}

	static String text(android.app.Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void touch(View v, float x, float y, long duration) {
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(down, down + duration, MotionEvent.ACTION_UP, x, y, 0));
	}

	// 地図上の地点をタップする
	static void tapAt(MainActivity a, double latitude, double longitude) {
		Point p = a.map.getProjection().toScreenLocation(new LatLng(latitude, longitude));
		touch(a.findViewById(R.id.map), p.x, p.y, 50);
	}

	// 起動画面から地図画面まで
	static ActivityController<MainActivity> openMap(double latitude, double longitude) throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, startUp(latitude, longitude)).setup();
		c.windowFocusChanged(true);
		MainActivity a = c.get();
		waitFor(() -> a.pointListJson != null && !points(a).isEmpty());
		return c;
	}

	static List<PointOnMap> points(MainActivity a) throws Exception {
		return new ArrayList<PointOnMap>((List<PointOnMap>) field(a.mapManager, "points"));
	}

	static PointOnMap point(MainActivity a, int id) throws Exception {
		for (PointOnMap p : points(a)) if (p.getId() == id) return p;
		return null;
	}

	// 起動画面から地図画面の intent まで (リストの保存も待つ)
	static Intent startUp(double latitude, double longitude) throws Exception {
		WakeUpActivity a = wakeUp();
		fix(latitude, longitude);
		return opened(a);
	}

	static WakeUpActivity wakeUp() {
		return Robolectric.buildActivity(WakeUpActivity.class).setup().windowFocusChanged(true).get();
	}

	static Intent opened(WakeUpActivity a) throws Exception {
		final Intent[] next = new Intent[1];
		FileUtil files = new FileUtil(null);
		waitFor(() -> (next[0] != null || (next[0] = shadowOf(a).getNextStartedActivity()) != null)
				&& new File(files.getPath("CategoryList.json")).exists() && new File(files.getPath("RoadTypeList.json")).exists()
				&& new File(files.getPath("BrandList.json")).exists());
		return next[0];
	}
}
