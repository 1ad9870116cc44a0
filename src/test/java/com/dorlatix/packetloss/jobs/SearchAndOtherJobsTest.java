/*
 * Covers the crowd search screens, the storage box list with paging and upload, feedback, the
 * about and other screens, and the double back press that exits. Each test logs in through main(),
 * moves between activities with open(), and polls views with waitFor while the backend answers.
 * open() clicks a view and takes the next started activity. Small readers turn list rows into
 * strings, so a wait can compare a row's button text and colour or an item's description.
 */
package com.dorlatix.packetloss.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import com.amap.api.maps2d.MapView;
import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.entity.*;
import com.dorlatix.packetloss.ui.activity.*;
import com.dorlatix.packetloss.ui.dialog.DialogTakePhoto;
import com.dorlatix.packetloss.utils.*;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Lost-tag search, storage box, feedback, about/other, exit. */
public class SearchAndOtherJobsTest extends JobBase {

	private MainActivity main() throws Exception {
		storedAccount();
		launch();
		idleFor(2000);
		MainActivity main = next(MainActivity.class);
		// Waits for the backend login, with a session cookie and a positive user id, before any
		// test posts with that cookie.
		waitFor(() -> app.getRawCookies() != null && app.getId() > 0);
		return main;
	}

	private <T extends Activity> T open(Activity from, int id, Class<T> c) {
		from.findViewById(id).performClick();
		return next(c);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Button text and colour of the first report row. */
	private static String row(ListView l) {
		View r = l.getChildAt(0);
		// Gives the button text and the row background's colour in hex, such as Search 0 for
		// colour 0. While the list has no row it gives an empty string, so waitFor can poll before
		// the list fills.
		return r == null ? "" : ((TextView) r.findViewById(R.id.tv_device_find)).getText() + " " + Integer.toHexString(((ColorDrawable) r.getBackground()).getColor());
	}

	/** Taps the row's button, confirms, and returns the question asked. */
	private static String tapAndConfirm(ListView l) {
		l.getChildAt(0).findViewById(R.id.tv_device_find).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.dialog_warm2_sure).performClick();
		// The title is read after OK, from the dialog's own view.
		return ((TextView) d.findViewById(R.id.dialog_warm2_txt_title)).getText().toString();
	}

	/** Whether the seeded red photo is shown; lets Volley's batched image delivery (100 ms) run. */
	private static boolean red(View v) {
		idleFor(100);
		Drawable d = ((ImageView) v).getDrawable();
		// Anything but a bitmap reads as pixel 0, which fails the check below, so a placeholder
		// counts as not red.
		int p = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(10, 10) : 0;
		// The thresholds leave room for small colour shifts in the loaded image.
		return Color.red(p) > 200 && Color.green(p) < 60;
	}

	private static String item(ListView l, int i) {
		Storage s = (Storage) l.getAdapter().getItem(i);
		// Null when the adapter returns no Storage at i.
		return s == null ? null : s.getDescription();
	}

	@Test
	public void reportTagLostSeeWhereFoundAndCancel() throws Exception {
		MainActivity main = main();
		String mac = "C0:31:00:00:00:31";
		// The account gets two tags on the backend, so the list has rows for both; only the first
		// row is checked.
		post("user.setinfo", app.getRawCookies(), "device", "[{\"deviceid\":\"" + mac + "\"},{\"deviceid\":\"C0:31:00:00:00:32\"}]");
		ReportSearchActivity rs = open(main, R.id.iv_tab_1, ReportSearchActivity.class);
		ListView l = open(rs, R.id.ll_send_reportsearch, MyReportSearchActivity.class).findViewById(R.id.lv_device_list);
		waitFor(() -> row(l).equals("Search 0"));
		assertEquals(text(R.string.report_search_send), tapAndConfirm(l));
		// After the confirm, the first row offers to cancel and gets a coloured background.
		waitFor(() -> row(l).equals("Cancel search 99ff0000"));
		// The backend receives a sighting of the first tag with status 1 at 22.5, 113.9.
		post("retrieve.scanning", app.getRawCookies(), "deviceid", mac, "status", "1", "longitude", "113.9", "latitude", "22.5", "addr", "x");

		// The list is opened again from the search screen so it reloads the backend state. The
		// found tag's row is back to Search, with another colour.
		ListView found = open(rs, R.id.ll_send_reportsearch, MyReportSearchActivity.class).findViewById(R.id.lv_device_list);
		waitFor(() -> row(found).equals("Search ff009688"));
		found.getAdapter().getView(1, null, found);
		// Clicks row 0 until a map activity is queued; its marker must sit at the reported
		// sighting.
		waitFor(() -> found.getChildAt(0).performClick() && shadowOf(app).peekNextStartedActivity() != null);
		MapView map = next(ReportSearchMapActivity.class).findViewById(R.id.myMapView);
		assertEquals("lat/lng: (22.5,113.9)", map.getMap().getMapScreenMarkers().get(0).getPosition().toString());

		// The row is searched again, then the second confirm asks the cancel question and returns
		// the row to Search 0.
		tapAndConfirm(found);
		waitFor(() -> row(found).startsWith("Cancel search"));
		assertEquals(text(R.string.report_search_will_cancle), tapAndConfirm(found));
		waitFor(() -> row(found).equals("Search 0"));
	}

	@Test
	public void browseStorageBoxByPages() throws Exception {
		MainActivity main = main();
		Bitmap b = Bitmap.createBitmap(255, 255, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		String f = new File(app.getCacheDir(), "seed.jpg").getPath();
		BitmapUtil.save(b, f);
		// Eleven uploads under the same session; the newest, item 10, comes first.
		for (int i = 0; i < 11; i++) { // others' uploads
			UploadUtil.post(Map.of("Cookie", app.getRawCookies()), "https://203.0.113.10:9527?service=retrieve.uploadstorage", Map.of("description", "item " + i), new FormFile(f, "image", "image/jpeg"));
		}
		ListView l = open(open(main, R.id.iv_tab_1, ReportSearchActivity.class), R.id.ll_chuwuxiang, BoxDetilsActivity.class).findViewById(R.id.lv_boxdetils);
		waitFor(() -> "item 10".equals(item(l, 0)) && red(l.getChildAt(0).findViewById(R.id.iv_image)));
		// The first page holds ten items and one footer.
		assertEquals(11, l.getAdapter().getCount()); // ten and the footer
		long t = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i <= 41; i++) { // drag the list up to its end
			// 42 events 100 ms apart: a down at y 400, forty moves up 60 px each to y -2000, then
			// an up at the last point. This drags past the end of the list and loads the next
			// page.
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, i == 0 ? MotionEvent.ACTION_DOWN : i == 41 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, 400 - Math.min(i, 40) * 60, 0));
			idleFor(100);
		}
		// Position 10 holds the eleventh item once the next page is appended.
		waitFor(() -> "item 0".equals(item(l, 10)));
		// Tapping the first visible row opens its picture full size, which must load red.
		l.performItemClick(l.getChildAt(0), l.getFirstVisiblePosition(), 0);
		LookImageActivity look = next(LookImageActivity.class);
		waitFor(() -> red(look.findViewById(R.id.tiv_image)));
	}

	@Test
	public void uploadStorageItem() throws Exception {
		BoxDetilsActivity box = open(open(main(), R.id.iv_tab_1, ReportSearchActivity.class), R.id.ll_chuwuxiang, BoxDetilsActivity.class);
		UploadStorageActivity up = open(box, R.id.tv_base_title_right, UploadStorageActivity.class);
		// 101 characters is over the description limit and is refused before the photo check. A
		// valid text without a photo is refused next.
		type(up, R.id.et_send_content, "a".repeat(101));
		up.findViewById(R.id.tv_upload).performClick();
		assertEquals(text(R.string._100_), toast());
		type(up, R.id.et_send_content, "black umbrella");
		up.findViewById(R.id.tv_upload).performClick();
		assertEquals(text(R.string.img_select), toast());

		DialogTakePhoto photo = open(up, R.id.iv_add, DialogTakePhoto.class);
		photo.findViewById(R.id.user_info_browsing).performClick();
		// the host's gallery, then its crop app
		shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Bitmap crop = Bitmap.createBitmap(255, 255, Bitmap.Config.ARGB_8888);
		shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", crop));
		// The cropped photo is handed from DialogTakePhoto back to the upload screen by hand.
		shadowOf(up).receiveResult(photo.getIntent(), shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		up.findViewById(R.id.tv_upload).performClick();
		waitFor(up::isFinishing);
		assertEquals(text(R.string.send_ok), toast());
		// The box reloads on the upload's result and shows the new item first.
		shadowOf(box).receiveResult(up.getIntent(), shadowOf(up).getResultCode(), null);
		ListView l = box.findViewById(R.id.lv_boxdetils);
		waitFor(() -> "black umbrella".equals(item(l, 0)));
	}

	@Test
	public void sendFeedbackNotEmpty() throws Exception {
		FeedbackActivity fb = open(main(), R.id.ll_menu_feedback, FeedbackActivity.class);
		fb.findViewById(R.id.tv_update).performClick();
		// Empty content is refused first.
		assertEquals(text(R.string.feedback_input), toast());
		type(fb, R.id.et_feed_content, "The alarm is too quiet");
		// A contact of only spaces counts as missing.
		type(fb, R.id.et_feed_contact, "  ");
		fb.findViewById(R.id.tv_update).performClick();
		assertEquals(text(R.string.feedback_link_type), toast());
		type(fb, R.id.et_feed_contact, "me@example.com");
		fb.findViewById(R.id.tv_update).performClick();
		waitFor(() -> text(R.string.feedback_feedback_ok).equals(toast()));
		// The server must record the feedback with both fields.
		assertTrue(server.feedback().toString().contains("contact=me@example.com, content=The alarm is too quiet"));
	}

	@Test
	public void aboutAndOtherFunctions() throws Exception {
		MainActivity main = main();
		// innerText gathers the text of the views in the about window.
		String about = shadowOf(open(main, R.id.ll_menu_about, AboutActivity.class).getWindow().getDecorView()).innerText();
		assertTrue(about.contains(text(R.string.app_name)) && about.contains(text(R.string.app_version)));
		ListView l = open(main, R.id.ll_menu_orther, OrtherActivity.class).findViewById(R.id.lv_ortherdetils);
		// The first item of the other list is the box entry, which opens BoxActivity.
		assertEquals(text(R.string.box_box), ((TextView) l.getChildAt(0)).getText().toString());
		l.performItemClick(l.getChildAt(0), 0, 0);
		next(BoxActivity.class);
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		MainActivity main = main();
		FeedbackActivity fb = open(main, R.id.ll_menu_feedback, FeedbackActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		// The first back press only warns with a toast.
		assertEquals(text(R.string.main_tryagan_exit), toast());
		// Real time passes the two-second window, so the next back press counts as a first press
		// again and starts nothing.
		Thread.sleep(2100);
		main.dispatchKeyEvent(back);
		assertNull(shadowOf(app).peekNextStartedActivity());
		// A third back press within the window starts the home screen and finishes the open
		// activities, feedback included.
		main.dispatchKeyEvent(back);
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(fb.isFinishing() && main.isFinishing());
	}
}
