/*
 * Checks each account screen's input rules and the toasts that report the server's refusals, using
 * helpers from ProfileJobsTest and JobBase. Each check types into fields, clicks and compares the
 * latest toast. Earlier typed text stays in place, so each check changes only the fields needed to
 * break the next rule. Local rules fail before any request, and server refusals are awaited.
 */
package com.dorlatix.packetloss.jobs;

import static com.dorlatix.packetloss.jobs.ProfileJobsTest.click;
import static com.dorlatix.packetloss.jobs.ProfileJobsTest.login;
import static com.dorlatix.packetloss.jobs.ProfileJobsTest.type;
import static com.dorlatix.packetloss.jobs.ProfileJobsTest.typeInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dorlatix.packetloss.R;
import com.dorlatix.packetloss.ui.activity.ChangePassword;
import com.dorlatix.packetloss.ui.activity.FindPassword;
import com.dorlatix.packetloss.ui.activity.RegistActivity;
import com.dorlatix.packetloss.ui.activity.SettingPlaceActivity;
import com.dorlatix.packetloss.ui.activity.UserMessageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The input checks and server error codes that the account jobs rest on. */
public class AccountRulesTest extends JobBase {

	/** Types the fields (id, text...), clicks, and expects this toast, shown at once or on the server's answer. */
	private void check(Activity a, int button, int expected, Object... fields) {
		type(a, fields);
		// The toast history is cleared first, so waitFor stops at the toast from this click and
		// not at one left by an earlier check.
		ShadowToast.reset();
		click(a, button);
		waitFor(() -> toast() != null);
		assertEquals(text(expected), toast());
	}

	@Test
	public void registerChecksInputAndMapsServerCodes() throws Exception {
		// Fresh numbers are used because the backend keeps its users for the whole run; taken is
		// registered so the server refuses it.
		String taken = newPhone(), fresh = newPhone();
		register(taken, "123456");
		RegistActivity r = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(r, R.id.et_phone, fresh, R.id.et_psw, "123456", R.id.et_psw_c, "123456", R.id.et_auth_code, "1234");
		check(r, R.id.tv_regist, R.string.regist_10_20, R.id.et_nick_name, "宝宝宝宝宝宝宝宝宝宝宝"); // 22 GBK bytes
		// The nickname is cleared to remove the earlier error's cause, and the phone now has ten
		// digits.
		check(r, R.id.tv_regist, R.string.regist_11, R.id.et_nick_name, "", R.id.et_phone, "1390000000");
		check(r, R.id.tv_regist, R.string.regist__6_12, R.id.et_phone, fresh, R.id.et_psw, "12345");
		check(r, R.id.tv_regist, R.string.regist_psw_deff, R.id.et_psw, "123457");
		check(r, R.id.tv_regist, R.string.regist_authcode, R.id.et_psw, "123456", R.id.et_auth_code, "123");

		// From here the input passes the local rules, so the toasts come from the server's
		// answers.
		check(r, R.id.tv_regist, R.string.regist_is_registed, R.id.et_phone, taken, R.id.et_auth_code, "1234");
		// No verify code has been requested for fresh at this point.
		check(r, R.id.tv_regist, R.string.authcode_losttome, R.id.et_phone, fresh);
		post("user.sendverifycode", null, "mobile", fresh);
		// Picks a code the server did not issue: 1111 if it issued 0000, otherwise 0000.
		String wrong = "0000".equals(server.verifyCode(fresh)) ? "1111" : "0000";
		check(r, R.id.tv_regist, R.string.regist_auth_error, R.id.et_auth_code, wrong);
		assertFalse(r.isFinishing());
	}

	@Test
	public void findPasswordChecksInputAndRefusedContacts() throws Exception {
		String mobile = newPhone();
		register(mobile, "123456");
		FindPassword fp = Robolectric.buildActivity(FindPassword.class).setup().get();
		int send = R.id.tv_get_auth_code, submit = R.id.btn_submit;
		// The phone has seven digits while the contact field holds an eleven-digit number, so only
		// the phone breaks a rule.
		check(fp, send, R.string.findpsw_phone, R.id.et_phone, "1390000", R.id.et_phone_or_email, "13700000007");
		check(fp, send, R.string.findpsw_f_p_1, R.id.et_phone, mobile, R.id.et_phone_or_email, "me@example");
		check(fp, send, R.string.findpsw_send_code_error, R.id.et_phone_or_email, "13700000007");
		// After the refused send, the code button stays enabled, so the user can send again.
		assertTrue(fp.findViewById(send).isEnabled());
		check(fp, send, R.string.findpsw_send_email_error, R.id.et_phone_or_email, "me@example.com");

		// Five-digit passwords break the length rule; the next checks fix one field at a time.
		check(fp, submit, R.string.findpsw_psw_error, R.id.et_password, "12345", R.id.et_repeat, "12345");
		check(fp, submit, R.string.findpsw_psw_deff, R.id.et_password, "123456", R.id.et_repeat, "123457");
		check(fp, submit, R.string.findpsw_not_input_authcode, R.id.et_repeat, "123456", R.id.et_auth_code, "12");
	}

	@Test
	public void changePasswordChecksInputAndWrongOriginal() throws Exception {
		String mobile = newPhone();
		register(mobile, "123456");
		// The cookie returned by login() is put on the application so that the screen's requests
		// carry a session.
		app.setRawCookies(login(mobile, "123456"));
		ChangePassword cp = Robolectric.buildActivity(ChangePassword.class).setup().get();
		type(cp, R.id.et_password, "abcdef", R.id.et_repeat, "abcdef");
		check(cp, R.id.btn_submit, R.string.change_password_6_12, R.id.et_original, "12345");
		check(cp, R.id.btn_submit, R.string.change_password_two_error, R.id.et_original, "123456", R.id.et_repeat, "abcdeg");
		// A wrong original password passes the local rules and is refused by the server.
		check(cp, R.id.btn_submit, R.string.change_password_chenge_error, R.id.et_original, "000000", R.id.et_repeat, "abcdef");
		assertFalse(cp.isFinishing());
	}

	@Test
	public void settingPlaceChecksPhonesAndEmailAndShowsSaveError() {
		SettingPlaceActivity place = Robolectric.buildActivity(SettingPlaceActivity.class).setup().get();
		check(place, R.id.tv_done, R.string.place_p_1, R.id.et_phone_1, "137");
		check(place, R.id.tv_done, R.string.place_p_2, R.id.et_phone_1, "13700000001", R.id.et_phone_2, "137");
		check(place, R.id.tv_done, R.string.place_must_1, R.id.et_phone_1, "", R.id.et_phone_2, "");
		check(place, R.id.tv_done, R.string.place_email_error, R.id.et_phone_1, "13700000001", R.id.et_email_place, "me@");
		// All fields now pass, so this toast comes from the failed save.
		check(place, R.id.tv_done, R.string.place_save_error, R.id.et_email_place, ""); // no session
		assertFalse(place.isFinishing());
	}

	@Test
	public void userInfoEditIsPasswordGatedAndChecksPhoneAndEmail() throws Exception {
		String mobile = storedAccount();
		app.setRawCookies(login(mobile, "123456"));
		UserMessageActivity um = Robolectric.buildActivity(UserMessageActivity.class).setup().get();
		waitFor(() -> ("u" + mobile).equals(((TextView) um.findViewById(R.id.tv_user_name)).getText().toString()));
		click(um, R.id.ll_change_psw);
		// Before the password dialog the screen is not editable, so this tap starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		click(um, R.id.tv_base_title_right_edit);
		typeInDialog("000000");
		assertEquals(text(R.string.um_psw_err), toast());
		// A wrong password keeps the title's right view hidden, while the right password shows it.
		assertEquals(View.GONE, um.findViewById(R.id.tv_base_title_right).getVisibility());

		click(um, R.id.tv_base_title_right_edit);
		typeInDialog("123456");
		assertEquals(View.VISIBLE, um.findViewById(R.id.tv_base_title_right).getVisibility());
		click(um, R.id.tv_phone_1);
		typeInDialog("1380000");
		assertEquals(text(R.string.um_p_e), toast());
		// The refused phone number is not written into the field.
		assertEquals("", ((TextView) um.findViewById(R.id.tv_phone_1)).getText().toString());
		click(um, R.id.tv_email);
		typeInDialog("bob@");
		assertEquals(text(R.string.um_email_error), toast());
	}
}
