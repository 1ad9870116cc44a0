/*
 * Walks the account jobs through the real screens: register, password reset through a relative's
 * phone, the first-login profile, password change, profile edits, the avatar and skin photo flows,
 * and log out. Robolectric only queues started activities, so the helpers take the next started
 * activity, fill EditTexts, click views and hand finished activities' results back by hand.
 * Several tests also call the backend directly with post and login, either to set up accounts or
 * to check what the app saved there. openMain sets the mobile field and main, which later steps
 * read.
 */
package com.dorlatix.packetloss.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.ui.activity.*;
import com.dorlatix.packetloss.ui.dialog.DialogTakePhoto;
import com.dorlatix.packetloss.utils.PreferencesUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.TagStandIn;

/** Register, lost password, first-login profile, password, user info, avatar, log out, skin. */
public class ProfileJobsTest extends JobBase {
	/**
	 * Phone number of the account under test; each test sets it before logIn or editProfile reads
	 * it.
	 */
	private String mobile;

	/** Types texts into fields: id, text, id, text... */
	static void type(Activity a, Object... fields) {
		// fields alternates an Integer view id and a String text, so its length must be even.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	String started() {
		// Takes the next started activity off the queue, so each call sees a different start.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	static void typeInDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_input)).setText(text);
		d.findViewById(R.id.dialog_warm2_sure).performClick();
	}

	/** The host hands the finished activity's result back to the one that started it. */
	static void returnResult(Activity to, Activity from) {
		// Robolectric matches from's starting intent against the intents that to started, to find
		// the request code it passes to onActivityResult.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static String login(String mobile, String psw) throws Exception {
		// Logs in outside the app by posting the form to the backend's user.login service, and
		// returns the raw Set-Cookie header as the session.
		HttpURLConnection c = (HttpURLConnection) new URL("https://203.0.113.10:9527?service=user.login").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("mobile=" + mobile + "&password=" + psw).getBytes("UTF-8"));
		return c.getHeaderField("Set-Cookie");
	}

	private void logIn(LoginActivity login, String psw) {
		type(login, R.id.et_name, mobile, R.id.et_psw, psw);
		click(login, R.id.tv_login);
		// peek leaves the started activity queued for the caller's next() or started().
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
	}

	private void openMain() throws Exception {
		mobile = storedAccount();
		launch();
		idleFor(2000);
		main = next(MainActivity.class);
		// Waits until the app has logged in to the backend, with a session cookie and a positive
		// user id.
		waitFor(() -> app.getRawCookies() != null && app.getId() > 0);
	}

	/** Main's menu name → UserMessage, unlocked for editing with the password. */
	private UserMessageActivity editProfile() throws Exception {
		openMain();
		click(main, R.id.tv_user_name);
		UserMessageActivity um = next(UserMessageActivity.class);
		// The name field reads u followed by the mobile once the profile has loaded, so the edit
		// step does not race the load.
		waitFor(() -> ("u" + mobile).equals(((TextView) um.findViewById(R.id.tv_user_name)).getText().toString()));
		click(um, R.id.tv_base_title_right_edit);
		// The unlock dialog gets 123456, the password these tests register and expect.
		typeInDialog("123456");
		return um;
	}

	@Test
	public void registerReturnsToLoginWhichLogsIn() {
		mobile = newPhone();
		// Login is set up directly, with no stored account, so it shows the login form.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.tv_regist);
		RegistActivity regist = next(RegistActivity.class);
		type(regist, R.id.et_phone, mobile, R.id.et_psw, "abc123", R.id.et_psw_c, "abc123");
		click(regist, R.id.tv_get_auth_code);
		waitFor(() -> text(R.string.regist_auth_code_sendok).equals(toast()));
		// The code the server issued for this phone is typed in as a user would.
		type(regist, R.id.et_auth_code, server.verifyCode(mobile));
		click(regist, R.id.tv_regist);
		// Registering finishes RegistActivity. Its result is passed to Login by hand, which then
		// logs in and starts FirstGetDataActivity for the new account.
		waitFor(regist::isFinishing);
		returnResult(login, regist);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		next(FirstGetDataActivity.class);
		assertTrue(app.getRawCookies() != null && mobile.equals(PreferencesUtils.getString(app, "user_id")));
	}

	@Test
	public void lostPasswordResetByRelativePhoneThenLogIn() throws Exception {
		mobile = newPhone();
		register(mobile, "123456");
		// The account gets one relative phone through the backend, so the reset can ask for it.
		post("user.setinfo", login(mobile, "123456"), "relative", "[{\"phone_num\":\"13700000007\"}]");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.tv_find_psw);
		FindPassword fp = next(FindPassword.class);
		type(fp, R.id.et_phone, mobile, R.id.et_phone_or_email, "13700000007");
		click(fp, R.id.tv_get_auth_code);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first dialog after asking for the code is dismissed with OK. The same Dialog object
		// is shown again after submit, which is why it is kept.
		dialog.findViewById(R.id.btn_dialog_ok).performClick();
		type(fp, R.id.et_auth_code, server.resetCode(mobile), R.id.et_password, "654321", R.id.et_repeat, "654321");
		click(fp, R.id.btn_submit);
		waitFor(dialog::isShowing);
		dialog.findViewById(R.id.btn_dialog_ok).performClick();
		// OK on the second showing finishes FindPassword; the new password then logs in to Main.
		assertTrue(fp.isFinishing());
		logIn(login, "654321");
		assertEquals(MainActivity.class.getName(), started());
	}

	@Test
	public void firstLoginProfileSavesPlacesAndRelativesThenMain() throws Exception {
		mobile = newPhone();
		register(mobile, "123456");
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "123456");
		// A new account's first login lands on FirstGetDataActivity, and its save leads to
		// SettingPlaceActivity.
		next(FirstGetDataActivity.class).findViewById(R.id.tv_save).performClick();
		SettingPlaceActivity place = next(SettingPlaceActivity.class);
		type(place, R.id.et_family_place, "Home", R.id.et_phone_1, "13700000001", R.id.et_phone_2, "13700000002",
				R.id.et_email_place, "me@example.com");
		click(place, R.id.tv_done);
		waitFor(place::isFinishing);
		assertEquals(MainActivity.class.getName(), started());
		String info = post("user.getinfo", app.getRawCookies(), "userid", "0");
		// The backend must hold the email followed by the two relatives in the order typed, and
		// the next login must report isFirst 0.
		assertTrue(info, info.contains("\"me@example.com\",\"relative\":[{\"phone_num\":\"13700000001\"},{\"phone_num\":\"13700000002\"}]"));
		assertTrue(post("user.login", null, "mobile", mobile, "password", "123456").contains("\"isFirst\":0"));
	}

	@Test
	public void changePasswordThenLogsInWithIt() throws Exception {
		editProfile().findViewById(R.id.ll_change_psw).performClick();
		ChangePassword cp = next(ChangePassword.class);
		// Kept to show that the password change replaced the session cookie.
		String session = app.getRawCookies();
		type(cp, R.id.et_original, "123456", R.id.et_password, "abcdef", R.id.et_repeat, "abcdef");
		click(cp, R.id.btn_submit);
		waitFor(cp::isFinishing);
		// Both the stored preference and the backend take the new password, and logging in with it
		// answers code 0.
		assertEquals("abcdef", PreferencesUtils.getString(app, "user_psw"));
		assertNotEquals(session, app.getRawCookies());
		assertTrue(post("user.login", null, "mobile", mobile, "password", "abcdef").contains("\"code\":0"));
	}

	@Test
	public void editUserInfoIsSaved() throws Exception {
		UserMessageActivity um = editProfile();
		// Each field is changed through the same input dialog used to unlock editing; the title's
		// right button saves and closes the screen.
		click(um, R.id.tv_user_name);
		typeInDialog("Bob");
		click(um, R.id.tv_phone_1);
		typeInDialog("13800000001");
		click(um, R.id.tv_email);
		typeInDialog("bob@example.com");
		click(um, R.id.tv_base_title_right);
		waitFor(um::isFinishing);
		String info = post("user.getinfo", app.getRawCookies(), "userid", "0");
		assertTrue(info, info.contains("\"username\":\"Bob\",\"email\":\"bob@example.com\",\"relative\":[{\"phone_num\":\"13800000001\"}]"));
	}

	@Test
	public void avatarFromGalleryCroppedIsSentAndShownAgain() throws Exception {
		// The photo flow needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserMessageActivity um = editProfile();
		click(um, R.id.ci_head);
		DialogTakePhoto photo = next(DialogTakePhoto.class);
		click(photo, R.id.user_info_browsing);
		// The gallery pick returns a content Uri. DialogTakePhoto then starts a crop, whose result
		// carries the bitmap in the data extra.
		Intent pick = shadowOf(app).getNextStartedActivity();
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(app).getNextStartedActivity();
		Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xFF00FF00);
		shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// DialogTakePhoto's result goes to the profile screen, and the toast confirms the change.
		returnResult(um, photo);
		waitFor(() -> text(R.string.um_change_ok).equals(toast()));
		// A fresh UserMessageActivity must load the avatar back, 100 px wide and in the fill
		// colour of the crop.
		click(main, R.id.tv_user_name);
		ImageView head = (ImageView) next(UserMessageActivity.class).findViewById(R.id.ci_head);
		waitFor(() -> ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 100); // the layout's own icon shows first
		assertEquals(0xFF00FF00, ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(50, 50));
	}

	@Test
	public void logOutDisconnectsTheTagAndOpensLogin() throws Exception {
		// connectedTag leaves main open with the tag linked.
		TagStandIn tag = connectedTag();
		click(main, R.id.ll_menu_setting);
		click(next(SettingActivity.class), R.id.rl_change_user);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_warm2_sure).performClick();
		next(LoginActivity.class);
		// Logging out drops the link and finishes Main.
		waitFor(() -> !tag.connected());
		assertTrue(main.isFinishing());
		for (int i = 0; i < 20; i++) { // the tag stays in reach, but is not relinked
			idleFor(1000);
			tag.advertise();
		}
		assertFalse(tag.connected());
	}

	@Test
	public void skinFromCameraBecomesTheMenuBackground() throws Exception {
		// The camera flow also needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openMain();
		click(main, R.id.iv_skin);
		DialogTakePhoto photo = next(DialogTakePhoto.class);
		click(photo, R.id.user_info_take_photo);
		Intent capture = shadowOf(app).getNextStartedActivity();
		// The camera intent names the file to write. The test writes a 40 x 60 JPEG there, as the
		// camera would, and returns OK with no data.
		String shot = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		try (OutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, null);
		returnResult(main, photo);
		// The skin path is stored, and the menu background becomes a bitmap as wide as the screen.
		assertEquals(shot, PreferencesUtils.getString(app, "skin-path"));
		Bitmap background = ((BitmapDrawable) main.findViewById(R.id.slidingMenu).getBackground()).getBitmap();
		assertEquals(main.getResources().getDisplayMetrics().widthPixels, background.getWidth());
	}
}
