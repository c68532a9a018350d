/*
 * Robolectric tests that drive the account screens through real clicks and their background tasks:
 * password and third-party login, registration with an SMS code, password reset, changing the
 * password and phone, and refusals of bad input. Flows wait on isFinishing or on a queued activity
 * start, because results arrive only after the AsyncTasks complete. ThirdPartySignIn.user is
 * static and shared across tests, so it is restored after each one. Helpers inherited from AppTest
 * do the typing, clicking and waiting.
 */
package com.ixberix.cmaflashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixberix.cmaflashcard.activity.AccountSecurityActivity;
import com.ixberix.cmaflashcard.activity.BindAccountActivity;
import com.ixberix.cmaflashcard.activity.ForgetPwdActivity;
import com.ixberix.cmaflashcard.activity.LoginActivity;
import com.ixberix.cmaflashcard.activity.MsgVerificationActivity;
import com.ixberix.cmaflashcard.activity.RegisterActivity;
import com.ixberix.cmaflashcard.activity.SettingActivity;
import com.ixberix.cmaflashcard.activity.SubmitNewPwdActivity;
import com.ixberix.cmaflashcard.activity.UpdateUserInfoActivity;
import com.ixberix.cmaflashcard.activity.UserAgreementActivity;
import com.ixberix.cmaflashcard.util.TextUtil;
import com.ixberix.cmaflashcard.webservice.Webservice;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import signin.ThirdPartySignIn;

/** Jobs 7 to 13: login, third-party login, register, forgotten password, account security. */
public class AccountTest extends AppTest {

	/**
	 * Phone-number account the tests log in with; it also passes TextUtil.isCellphone.
	 */
	private static final String DEMO = "13800138000";

	/**
	 * Runs after every test, so a test that changes the third-party user, as the bind test does,
	 * does not affect the next one.
	 */
	@After
	public void signInAsDemo() {
		ThirdPartySignIn.user = "demo";
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Screens start the next activity from an async callback, so the test waits until a start is
	 * queued before reading it.
	 */
	private static void waitStarted(Activity a) {
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
	}

	/** Clicks and waits for the toast the click gives. */
	private static void expect(Activity a, int button, int message) {
		// Toasts are reset first, so a toast left from an earlier step cannot satisfy the wait.
		ShadowToast.reset();
		click(a, button);
		waitForToast(string(message));
	}

	/**
	 * ids and texts pair by index; texts must have at least as many entries as ids.
	 */
	private static void fill(Activity a, int[] ids, String... texts) {
		for (int i = 0; i < ids.length; i++) {
			type(a, ids[i], texts[i]);
		}
	}

	/**
	 * Waits on isFinishing because a successful login finishes the screen in saveLogin; a refused
	 * login leaves it open.
	 */
	private static void login(LoginActivity login, String account, String password) {
		fill(login, new int[] { R.id.usercounts, R.id.userPassword }, account, password);
		click(login, R.id.btn_login);
		waitUntil(login::isFinishing);
	}

	private static void login(String account, String password) {
		// Builds a fresh LoginActivity, for tests that only need the stored login state.
		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), account, password);
	}

	/** Types the code last sent to the phone on the verification screen and confirms it. */
	private MsgVerificationActivity verify(Activity from, String function, String phone) {
		waitStarted(from);
		MsgVerificationActivity msg = next(from, MsgVerificationActivity.class);
		// The verification screen learns its purpose from the "function" extra, checked here as
		// "reset" or "update".
		assertEquals(function, msg.getIntent().getStringExtra("function"));
		type(msg, R.id.authCodeEditText, backend.lastCode(phone));
		click(msg, R.id.confimBtn1);
		waitUntil(msg::isFinishing);
		return msg;
	}

	/**
	 * Taps the hotline, confirms the dialog, and checks that a dial intent with a tel: address
	 * starts; idling the looper lets the click's posted work run.
	 */
	private static void dialsHotline(Activity a) {
		click(a, R.id.calPphone);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel: 4001234567", dial.getDataString());
	}

	@Test
	public void loginWithPhoneThenWithEmailAfterLogout() {
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity set = c.get();
		// Logout is hidden while no user is stored.
		assertEquals(View.GONE, set.findViewById(R.id.btn_LogOut).getVisibility());
		click(set, R.id.accountsManagerView);
		login(next(set, LoginActivity.class), DEMO, "demo123");
		waitForToast(string(R.string.login_success));
		// Values written by saveLogin; "demo123" mixes digits and letters, so the stored strength
		// is "中".
		assertEquals("1", sp().getString("user_userid", ""));
		assertEquals("demo@example.com", sp().getString("user_mail", ""));
		assertEquals("中", sp().getString("user_pwd_strength", ""));
		// The pause and resume cycle makes the settings screen show the logged-in name.
		c.pause().resume();
		assertEquals("demo", text(set, R.id.userAccounts));

		// Logout clears the stored user id and opens the login screen; an email is then accepted
		// as the account.
		click(set, R.id.btn_LogOut);
		assertEquals("", sp().getString("user_userid", ""));
		LoginActivity login = next(set, LoginActivity.class);
		login(login, "demo@example.com", "demo123");
		assertEquals(DEMO, sp().getString("user_mobile", ""));
		assertTrue(sp().getString("user_sessionid", "").length() > 0);
	}

	@Test
	public void thirdPartyLoginBindsAnAccountThenGoesStraightIn() {
		// An openId with no bound account, so otherLogin opens the bind screen.
		ThirdPartySignIn.user = "newbie";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.sinaBtn);
		waitUntil(login::isFinishing);
		BindAccountActivity bind = next(login, BindAccountActivity.class);
		assertEquals("sina_newbie", bind.getIntent().getStringExtra("openId"));
		assertEquals("sina", bind.getIntent().getStringExtra("platform"));
		// Chooses to bind an existing account, which shows the account and password fields.
		click(bind, R.id.registed_bind);
		assertEquals(View.VISIBLE, bind.findViewById(R.id.bindLayoutView).getVisibility());
		fill(bind, new int[] { R.id.bindAccountsText, R.id.bindPwdText }, DEMO, "demo123");
		click(bind, R.id.bindConfimBtn);
		waitUntil(bind::isFinishing);
		waitForToast(string(R.string.bind_success));
		assertEquals("demo", text(next(bind, SettingActivity.class), R.id.userAccounts));
		assertEquals("1", sp().getString("user_userid", ""));

		// Stored data is cleared so the second sign-in must come from the server. The openId is
		// bound now, so ret is "100", saveLogin finishes the screen, and no activity starts.
		sp().edit().clear().commit();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.sinaBtn);
		waitUntil(login::isFinishing);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("1", sp().getString("user_userid", ""));
	}

	@Test
	public void registerWithResentCodeLandsLoggedInOnSettings() {
		// Stored hotline number that the dial checks expect.
		sp().edit().putString("hotline", "4001234567").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_register_new_account_textView);
		RegisterActivity reg = next(login, RegisterActivity.class);
		click(reg, R.id.agreement);
		// The agreement link opens UserAgreementActivity showing the raw resource text.
		assertTrue(text(next(reg, UserAgreementActivity.class), R.id.tv).startsWith("用户协议"));
		dialsHotline(reg);
		CheckBox agree = (CheckBox) reg.findViewById(R.id.agreementCheckBox);
		// Unticking the agreement box makes the register button unclickable; ticking it again
		// makes it clickable.
		agree.performClick();
		assertFalse(reg.findViewById(R.id.btn_register).isClickable());
		agree.performClick();
		assertTrue(reg.findViewById(R.id.btn_register).isClickable());
		fill(reg, new int[] { R.id.phoneEditText, R.id.userRegNickName, R.id.registerPwdEdText,
				R.id.userConfirmPassword }, "13900139000", "newbie", "abc123", "abc123");
		click(reg, R.id.btn_register);
		waitStarted(reg);
		MsgVerificationActivity msg = next(reg, MsgVerificationActivity.class);
		assertEquals(string(R.string.your_tel) + "13900139000", text(msg, R.id.phoneNumberView));
		dialsHotline(msg);
		// One second in, the resend button is still disabled; after 60 more seconds it is enabled
		// again.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(msg.findViewById(R.id.resendMsgBtn).isClickable());
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertTrue(msg.findViewById(R.id.resendMsgBtn).isClickable());
		expect(msg, R.id.resendMsgBtn, R.string.send_msg_success);
		// The code is read after the resend, so it is the latest one sent.
		type(msg, R.id.authCodeEditText, backend.lastCode("13900139000"));
		click(msg, R.id.confimBtn1);
		waitUntil(msg::isFinishing);
		waitForToast(string(R.string.register_success));
		SettingActivity set = next(msg, SettingActivity.class);
		assertEquals("newbie", text(set, R.id.userAccounts));
		assertEquals("13900139000", sp().getString("user_mobile", ""));
		// "abc123" has digits and letters, so the strength is "中".
		assertEquals("中", sp().getString("user_pwd_strength", ""));
	}

	@Test
	public void forgottenPasswordIsResetWithSmsCode() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.forgetPwd);
		ForgetPwdActivity forget = next(login, ForgetPwdActivity.class);
		type(forget, R.id.forgerPhoneNumberEidtText, DEMO);
		click(forget, R.id.nextBtn);
		// The reset flow passes "reset" to the verification screen and then opens
		// SubmitNewPwdActivity.
		MsgVerificationActivity msg = verify(forget, "reset", DEMO);
		SubmitNewPwdActivity submit = next(msg, SubmitNewPwdActivity.class);
		fill(submit, new int[] { R.id.newPwd, R.id.confirmPassword }, "new!pass1", "new!pass1");
		click(submit, R.id.submitBtn);
		waitUntil(submit::isFinishing);
		waitForToast(string(R.string.change_pwd_success));
		// "new!pass1" has digits, letters and "!", so three kinds give "强"; the login that follows
		// shows the new password is in effect.
		assertEquals("强", sp().getString("user_pwd_strength", ""));
		login(DEMO, "new!pass1");
		assertEquals("1", sp().getString("user_userid", ""));
	}

	@Test
	public void accountSecurityShowsMaskedPhoneLastLoginAndColouredStrength() {
		login(DEMO, "demo123");
		SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(set, R.id.accountSecurityView);
		AccountSecurityActivity sec = next(set, AccountSecurityActivity.class);
		// The masked phone keeps the first three and the last four digits.
		assertEquals("138xxxx8000", text(sec, R.id.userPhoneNumber));
		assertEquals("demo@example.com", text(sec, R.id.userMail));
		// The last-login time is shown as TextUtil.getDateString of the stored milliseconds.
		assertEquals(TextUtil.getDateString(sp().getLong("user_lastlogin", 0)), text(sec, R.id.userLoginLastTime));
		TextView strength = (TextView) sec.findViewById(R.id.userPwdStrengthen);
		assertEquals("中", strength.getText().toString());
		// Medium strength is drawn in yellow; strong uses the guidgreen colour, as the next test
		// checks.
		assertEquals(Color.YELLOW, strength.getCurrentTextColor());
	}

	@Test
	public void changePasswordSavesStrengthAndTheNewPasswordLogsIn() {
		login(DEMO, "demo123");
		ActivityController<AccountSecurityActivity> c = Robolectric.buildActivity(AccountSecurityActivity.class).setup();
		click(c.get(), R.id.editPwd);
		UpdateUserInfoActivity upd = next(c.get(), UpdateUserInfoActivity.class);
		fill(upd, new int[] { R.id.userPwd, R.id.userNewPwd, R.id.userNewConfirmPwd }, "demo123", "abc!2345", "abc!2345");
		click(upd, R.id.confirmButton);
		waitUntil(upd::isFinishing);
		waitForToast(string(R.string.change_pwd_success));
		// Resumed so the security screen rereads the new strength.
		c.pause().resume();
		TextView strength = (TextView) c.get().findViewById(R.id.userPwdStrengthen);
		assertEquals("强", strength.getText().toString());
		assertEquals(c.get().getResources().getColor(R.color.guidgreen), strength.getCurrentTextColor());
		login(DEMO, "abc!2345");
	}

	@Test
	public void changePhoneWithPasswordAndCodeSavesTheNewNumber() {
		login(DEMO, "demo123");
		ActivityController<AccountSecurityActivity> c = Robolectric.buildActivity(AccountSecurityActivity.class).setup();
		click(c.get(), R.id.editPhoneNumber);
		UpdateUserInfoActivity upd = next(c.get(), UpdateUserInfoActivity.class);
		fill(upd, new int[] { R.id.userPwd, R.id.phoneTextView }, "demo123", "13700137000");
		click(upd, R.id.confirmButton);
		// Changing the phone needs the current password, then an SMS code sent to the new number,
		// with function "update".
		verify(upd, "update", "13700137000");
		waitForToast(string(R.string.change_tel_success));
		assertEquals("13700137000", sp().getString("user_mobile", ""));
		c.pause().resume();
		// Masking also applies to the newly saved number.
		assertEquals("137xxxx7000", text(c.get(), R.id.userPhoneNumber));
		login("13700137000", "demo123");
	}

	@Test
	public void wrongOrShortCodeIsRefused() {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(reg, new int[] { R.id.phoneEditText, R.id.userRegNickName, R.id.registerPwdEdText,
				R.id.userConfirmPassword }, "13900139000", "newbie", "abc123", "abc123");
		click(reg, R.id.btn_register);
		waitStarted(reg);
		MsgVerificationActivity msg = next(reg, MsgVerificationActivity.class);
		// Picks a six-digit code that differs from the one sent: 111111 if the real code is
		// 000000, otherwise 000000.
		String wrong = backend.lastCode("13900139000").equals("000000") ? "111111" : "000000";
		type(msg, R.id.authCodeEditText, wrong);
		expect(msg, R.id.confimBtn1, R.string.error_authcode);
		// A three-digit code is refused with the length message.
		type(msg, R.id.authCodeEditText, "123");
		expect(msg, R.id.confimBtn1, R.string.authcodelength);
		// Both refusals keep the verification screen open.
		assertFalse(msg.isFinishing());

		ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		type(forget, R.id.forgerPhoneNumberEidtText, DEMO);
		click(forget, R.id.nextBtn);
		waitStarted(forget);
		msg = next(forget, MsgVerificationActivity.class);
		wrong = backend.lastCode(DEMO).equals("000000") ? "111111" : "000000";
		type(msg, R.id.authCodeEditText, wrong);
		expect(msg, R.id.confimBtn1, R.string.error_authcode);
		assertFalse(msg.isFinishing());
	}

	@Test
	public void registeredPhoneCannotRegisterAndUnknownPhoneCannotReset() {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(reg, new int[] { R.id.phoneEditText, R.id.userRegNickName, R.id.registerPwdEdText,
				R.id.userConfirmPassword }, DEMO, "another", "abc123", "abc123");
		// An already registered phone is refused, and the null lastCode shows no code was sent.
		expect(reg, R.id.btn_register, R.string.already_registered);
		assertNull(backend.lastCode(DEMO));
		ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		type(forget, R.id.forgerPhoneNumberEidtText, "13900139000");
		// An unregistered phone cannot reset its password, and no screen starts.
		expect(forget, R.id.nextBtn, R.string.already_unregistered);
		assertNull(shadowOf(forget).getNextStartedActivity());
	}

	/**
	 * Type "1" fills the password-change fields and any other type fills the phone-change fields;
	 * texts follow the same order as the ids.
	 */
	private static UpdateUserInfoActivity update(String type, String... texts) {
		UpdateUserInfoActivity upd = Robolectric.buildActivity(UpdateUserInfoActivity.class,
				new Intent().putExtra("type", type)).setup().get();
		fill(upd, type.equals("1") ? new int[] { R.id.userPwd, R.id.userNewPwd, R.id.userNewConfirmPwd }
				: new int[] { R.id.userPwd, R.id.phoneTextView }, texts);
		return upd;
	}

	@Test
	public void wrongOldPasswordIsRefused() {
		login(DEMO, "demo123");
		// A wrong old password gives update_failed for a password change but pwd_uncorrect for a
		// phone change, and no code goes to the new number.
		expect(update("1", "wrong12", "abc!2345", "abc!2345"), R.id.confirmButton, R.string.update_failed);
		expect(update("2", "wrong12", "13700137000"), R.id.confirmButton, R.string.pwd_uncorrect);
		assertNull(backend.lastCode("13700137000"));
	}

	@Test
	public void expiredSessionOpensLogin() {
		login(DEMO, "demo123");
		// A second login made directly through Webservice, outside the app. The test relies on it
		// making the stored session stale, so the change is refused with login_exceed and the
		// login screen opens.
		Webservice.Login(DEMO, "demo123");
		UpdateUserInfoActivity upd = update("1", "demo123", "abc!2345", "abc!2345");
		click(upd, R.id.confirmButton);
		waitUntil(upd::isFinishing);
		waitForToast(string(R.string.login_exceed));
		next(upd, LoginActivity.class);
		// A phone change with the stale session also ends on the login screen.
		upd = update("2", "demo123", "13700137000");
		click(upd, R.id.confirmButton);
		waitUntil(upd::isFinishing);
		next(upd, LoginActivity.class);

		login(DEMO, "demo123");
		upd = update("2", "demo123", "13700137000");
		click(upd, R.id.confirmButton);
		waitStarted(upd);
		MsgVerificationActivity msg = next(upd, MsgVerificationActivity.class);
		// The session goes stale after the code was sent; confirming the code then opens login,
		// and the stored phone stays unchanged.
		Webservice.Login(DEMO, "demo123");
		type(msg, R.id.authCodeEditText, backend.lastCode("13700137000"));
		click(msg, R.id.confimBtn1);
		waitUntil(msg::isFinishing);
		next(msg, LoginActivity.class);
		assertEquals(DEMO, sp().getString("user_mobile", ""));
	}

	@Test
	public void loginAndRegisterRefuseBadInput() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Checks run in this order: empty fields, then password length ("12345" is five
		// characters), then account format ("demo"), then the server reply for a wrong password,
		// which leaves the screen open.
		expect(login, R.id.btn_login, R.string.prompt_info_unfilled);
		fill(login, new int[] { R.id.usercounts, R.id.userPassword }, DEMO, "12345");
		expect(login, R.id.btn_login, R.string.prompt_user_passwordlong);
		fill(login, new int[] { R.id.usercounts, R.id.userPassword }, "demo", "demo123");
		expect(login, R.id.btn_login, R.string.prompt_email_error);
		fill(login, new int[] { R.id.usercounts, R.id.userPassword }, DEMO, "wrong123");
		expect(login, R.id.btn_login, R.string.error_login);
		assertFalse(login.isFinishing());

		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		int[] ids = { R.id.phoneEditText, R.id.userRegNickName, R.id.registerPwdEdText, R.id.userConfirmPassword };
		// "12345" is not a valid phone; next, "abc124" does not match "abc123"; neither case
		// starts another screen.
		fill(reg, ids, "12345", "newbie", "abc123", "abc123");
		expect(reg, R.id.btn_register, R.string.prompt_phone_error);
		fill(reg, ids, "13900139000", "newbie", "abc123", "abc124");
		expect(reg, R.id.btn_register, R.string.prompt_pwd_inconsistent);
		assertNull(shadowOf(reg).getNextStartedActivity());
	}
}
