/*
 * Drives the personal-center screens end to end under Robolectric: device and password login,
 * registration, phone binding and unbinding, password recovery and change, charge and purchase
 * records, nickname, recharge and logout with cookie login on the next start. Most tests begin at
 * personalTab, whose child activity is the login form until login swaps in the account page.
 * Robolectric records started activities without launching them, so opened takes the next recorded
 * intent, checks its class and builds that activity from the same intent so its extras arrive.
 * Login state lives in the static TempConstants fields and the stored cookie, which the restart
 * tests clear or keep on purpose. Verification codes are read from AccountApi.verifyCodes rather
 * than from any screen.
 */
package com.solletia.kuaiwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.kuaiwan.flash.NJsonObject;
import com.solletia.kuaiwan.personalcenter.*;
import com.solletia.kuaiwan.personalcenter.adapter.RecoderAdapter;
import com.solletia.kuaiwan.personalcenter.model.ChargeExpenseModel;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.personalcenter.util.SharepreferanceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import storeserver.AccountApi;

public class PersonalCenterTest extends StoreTestCase {

	/** The main screen's personal tab, once the device login of the start is done. */
	static PathActivity personalTab() {
		// The tab click comes before the wait, so the tab's child is read only after the device
		// login has set TempConstants.loginHardModel.
		TabMainActivity main = startMain();
		main.findViewById(R.id.tab_main_personal_center).performClick();
		waitFor(() -> TempConstants.loginHardModel != null);
		return child(main);
	}

	/**
	 * Fills the form that is path's current child, taps login and returns the account page once
	 * path has swapped it in. The child must be a LoginRegistActivity, or the cast fails.
	 */
	static PersonalInfoActivity login(PathActivity path, String name, String password) {
		LoginRegistActivity form = child(path);
		type(form, R.id.personal_username, name, R.id.personal_password, password);
		click(form, R.id.personal_login);
		waitFor(() -> child(path) instanceof PersonalInfoActivity);
		return child(path);
	}

	static Intent started() {
		// A one-element array lets the lambda store the intent it polled, since it cannot assign a
		// local variable.
		Intent[] next = new Intent[1];
		// Each getNextStartedActivity call removes the intent it returns, so two calls in a row
		// read two different starts, in the order they were made.
		waitFor(() -> (next[0] = shadowOf((Application) app()).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Fails on the class check before building anything, so a wrong screen is reported as a name
	 * mismatch rather than as a cast error later.
	 */
	static <T extends Activity> T opened(Class<T> cls) {
		Intent next = started();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Types into fields: id, text, id, text… */
	static void type(Activity a, Object... fields) {
		// Fields come in id and text pairs. An odd count throws ArrayIndexOutOfBoundsException,
		// and each id must be passed as an int so it is boxed to Integer.
		for (int i = 0; i < fields.length; i += 2) {
			((TextView) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void waitForToast(int resId) {
		// Matches only the app's custom toast layout whose R.id.toast_content shows that string.
		// The reset afterwards means a later wait for the same message cannot be satisfied by this
		// toast.
		waitFor(() -> ShadowToast.showedCustomToast(app().getString(resId), R.id.toast_content));
		ShadowToast.reset();
	}

	/** The code sent to the phone, as the phone shows it. */
	static String codeSentTo(String mobile) {
		// Waits only until the server has some code under that number, then returns whatever the
		// map holds at that moment.
		waitFor(() -> AccountApi.verifyCodes.containsKey(mobile));
		return AccountApi.verifyCodes.get(mobile);
	}

	@Test
	public void logInShowsNameAvatarAndBalance() {
		PersonalInfoActivity page = login(personalTab(), "player1", "secret1");
		assertEquals("player1", text(page, R.id.personal_info_username));
		// The balance line is the formatted string with "0" for a fresh account, and the avatar
		// arrives later, so it is polled.
		assertEquals(app().getString(R.string.personal_info_balance, "0"), text(page, R.id.personal_info_balance));
		waitFor(() -> ((ImageView) page.findViewById(R.id.personal_info_icon)).getDrawable() != null);
		assertTrue(TempConstants.IS_LOGIN);
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsTheMappedServerErrors() {
		PathActivity path = personalTab();
		LoginRegistActivity form = child(path);
		// With both fields empty, the first refusal is the missing name.
		click(form, R.id.personal_login);
		waitForToast(R.string.personal_error_no_name);
		// the fields are checked again when the device login answers: the wait ends with them
		type(form, R.id.personal_username, "player1", R.id.personal_password, "secret1");
		click(form, R.id.personal_login);
		type(form, R.id.personal_password, "");
		waitForToast(R.string.personal_error_no_password);
		// The refused attempt leaves the latest dialog closed rather than left on screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A known name with a wrong password and an unknown name map to two different messages,
		// and the form stays in the tab throughout.
		type(form, R.id.personal_password, "secret9");
		click(form, R.id.personal_login);
		waitForToast(R.string.personal_error_user_password_not_match);
		type(form, R.id.personal_username, "nobody");
		click(form, R.id.personal_login);
		waitForToast(R.string.personal_error_user_not_exist);
		assertTrue(child(path) instanceof LoginRegistActivity);
	}

	@Test
	public void quickRegisterTakesTheServersNameAndThenOffersToBindAPhone() {
		click(child(personalTab()), R.id.personal_quick_regist);
		RegisterActivity register = opened(RegisterActivity.class);
		String name = text(register, R.id.personal_username);
		// The register page opens already filled with a name the server proposed, which starts
		// with "wanjia".
		assertTrue(name.startsWith("wanjia"));
		type(register, R.id.personal_password, "abc123");
		click(register, R.id.personal_login);
		BindPhoneActivity bind = opened(BindPhoneActivity.class);
		// Registering finishes the register page and opens the phone binding page, and the
		// proposed name becomes the logged-in account.
		assertTrue(register.isFinishing());
		assertEquals(name, TempConstants.personInfo.username);
		click(bind, R.id.personal_bind_phone_later);
		assertTrue(bind.isFinishing());
	}

	@Test
	public void aNameTypedWithSpacesAroundIsRegisteredAndLoggedInWithout() {
		click(child(personalTab()), R.id.personal_quick_regist);
		RegisterActivity register = opened(RegisterActivity.class);
		// The surrounding spaces are trimmed before the name is registered and before it is stored
		// as the saved account.
		type(register, R.id.personal_username, " newplayer7 ", R.id.personal_password, "abc123");
		click(register, R.id.personal_login);
		opened(BindPhoneActivity.class);
		assertEquals("newplayer7", TempConstants.personInfo.username);
		assertEquals("newplayer7", SharepreferanceUtil.getAccount(app()));
	}

	@Test
	public void registerSuggestsMailNamesAndRefusesBadOrTakenNames() {
		// Built directly, with no tab and no device login.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.personal_username, "bad name", R.id.personal_password, "abc123");
		click(register, R.id.personal_login);
		waitForToast(R.string.personal_error_special_name);
		type(register, R.id.personal_username, "player1");
		// The first suggestion for a typed name is that name with "@qq.com" appended.
		assertEquals("player1@qq.com", ((AutoCompleteTextView) register.findViewById(R.id.personal_username))
				.getAdapter().getItem(0));
		// leaving the name for the password asks whether the name is free
		register.findViewById(R.id.personal_password).requestFocus();
		// A 1500 ms wall-clock pause gives the name check, started by the focus change, time to
		// answer before login is tapped. waitFor serves only as the loop here.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
		click(register, R.id.personal_login);
		waitForToast(R.string.personal_error_username_exist);
	}

	@Test
	public void bindAPhoneWithItsCodeThenUnbindIt() {
		PersonalInfoActivity page = login(personalTab(), "player1", "secret1");
		click(page, R.id.personal_info_mgr_item);
		click(opened(PersonalInfoMgrActivity.class), R.id.personal_info_mgr_bind);
		BindPhoneActivity bind = opened(BindPhoneActivity.class);
		type(bind, R.id.personal_phone_num, "13912345678");
		click(bind, R.id.personal_get_auth_code);
		// Idling the main looper runs the countdown's first tick, so the button reads the "reget"
		// text with 59.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(R.string.personal_reget, 59), text(bind, R.id.personal_get_auth_code));
		type(bind, R.id.personal_auth_code, codeSentTo("13912345678"));
		click(bind, R.id.personal_do_bind_now);
		waitFor(bind::isFinishing);

		click(page, R.id.personal_info_mgr_item);
		PersonalInfoMgrActivity mgr = opened(PersonalInfoMgrActivity.class);
		assertEquals(app().getString(R.string.personal_info_mgr_binded), text(mgr, R.id.personal_info_mgr_bind_state2));
		click(mgr, R.id.personal_info_mgr_bind);
		PersonalInfoMgrUnbindActivity unbind = opened(PersonalInfoMgrUnbindActivity.class);
		// The unbind page masks the last four digits: "13912345678" is shown as "1391234****".
		assertEquals(app().getString(R.string.personal_info_mgr_binded2, "player1", "1391234****"),
				text(unbind, R.id.personal_info_mgr_unbind_account));
		type(unbind, R.id.personal_info_mgr_unbind_phone_num, "13912345678");
		click(unbind, R.id.personal_info_mgr_unbind_get_auth_code);
		type(unbind, R.id.personal_info_mgr_unbind_auth_code, codeSentTo("13912345678"));
		click(unbind, R.id.personal_info_mgr_unbind_unbind_now);
		waitForToast(R.string.personal_ok_unbind);
		// After unbinding, the account's mobile is the empty string, not null.
		assertEquals("", TempConstants.personInfo.mobile);
	}

	@Test
	public void aLostPasswordIsSetAgainWithThePhonesCode() {
		PathActivity path = personalTab();
		click(child(path), R.id.personal_find_password);
		FindPasswordActivity find = opened(FindPasswordActivity.class);
		type(find, R.id.personal_find_password_phone_num, "13800000002");
		click(find, R.id.personal_find_password_get_auth_code);
		// once the countdown is over, a tap on the number puts the cursor there again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(app().getString(R.string.personal_get_auth_code), text(find, R.id.personal_find_password_get_auth_code));
		View phone = find.findViewById(R.id.personal_find_password_phone_num);
		// A down and an up event at (1,1) make a tap on the number field.
		phone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		phone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(phone.isFocused());
		type(find, R.id.personal_auth_code, codeSentTo("13800000002"));
		click(find, R.id.personal_submit);
		// The result page names the account bound to that phone, which is player2.
		FindPasswordResultActivity reset = opened(FindPasswordResultActivity.class);
		assertEquals("player2", text(reset, R.id.personal_username));
		// "again22" and "again2" differ, so the first save is refused and the page stays open.
		type(reset, R.id.personal_new_password, "again22", R.id.personal_confirm_new_password, "again2");
		click(reset, R.id.personal_save);
		waitForToast(R.string.personal_error_two_password_disaccord);
		type(reset, R.id.personal_confirm_new_password, "again22");
		click(reset, R.id.personal_save);
		waitForToast(R.string.personal_ok_reset_password);
		assertTrue(reset.isFinishing());
		// Logging in from the same tab with the new password confirms the reset reached the
		// server.
		assertEquals("player2", text(login(path, "player2", "again22"), R.id.personal_info_username));
	}

	@Test
	public void aLostPasswordByEmailShowsTheMailPage() {
		click(child(personalTab()), R.id.personal_find_password);
		FindPasswordActivity find = opened(FindPasswordActivity.class);
		// Choosing email shows the email section in place of the phone form.
		click(find, R.id.personal_radioEmail);
		assertEquals(View.VISIBLE, find.findViewById(R.id.personal_email_way).getVisibility());
		type(find, R.id.personal_editText, "player1@example.com");
		click(find, R.id.personal_submit);
		FindPasswordResultActivity mail = opened(FindPasswordResultActivity.class);
		click(mail, R.id.personal_back);
		assertTrue(mail.isFinishing());
	}

	@Test
	public void theChargeAndPurchaseRecordsFromBillingAreEmptyAndARowShowsItsPaymentAsWritten() throws Exception {
		PersonalInfoActivity page = login(personalTab(), "player1", "secret1");
		click(page, R.id.personal_info_recharge_item);
		RecordBaseActivity charges = opened(ChargeRecoderAcitiviy.class);
		click(page, R.id.personal_info_expense_item);
		RecordBaseActivity purchases = opened(ExpenseRecordActivity.class);
		for (RecordBaseActivity records : new RecordBaseActivity[] { charges, purchases }) {
			// For both pages, the list is read only after the loading view is GONE, and each has
			// zero rows.
			waitFor(() -> records.findViewById(R.id.loading_center).getVisibility() == View.GONE);
			assertEquals(0, ((ListView) records.findViewById(R.id.recommend_listview)).getCount());
		}
		// billing pays nothing here, so the purchase row is handed to the list as its reply would be
		ListView list = purchases.findViewById(R.id.recommend_listview);
		((RecoderAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).addData(new ArrayList<>(List.of(
				new ChargeExpenseModel(new NJsonObject("{amount:'90',time:'2013-07-12 09:30:00',payment:'九折10%',game_name:'水果忍者'}")))));
		// Row 0 is built through the list's adapter. The description joins payment, "消费 ", amount
		// and " 游戏币": "九折10%" and "90" give "九折10%消费 90 游戏币".
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("九折10%消费 90 游戏币", ((TextView) row.findViewById(R.id.personal_recoder_desc)).getText().toString());
	}

	@Test
	public void theNicknameIsSavedAndAnEmptyOneRefused() {
		click(login(personalTab(), "player1", "secret1"), R.id.personal_info_mgr_item);
		PersonalInfoMgrActivity mgr = opened(PersonalInfoMgrActivity.class);
		// The delete button empties the nickname field, so the following save is refused.
		click(mgr, R.id.personal_info_mgr_del);
		click(mgr, R.id.personal_info_mgr_save);
		waitForToast(R.string.personal_error_no_nickname);
		type(mgr, R.id.personal_info_mgr_nickname, "新的昵称");
		click(mgr, R.id.personal_info_mgr_save);
		waitForToast(R.string.personal_ok_save);
		assertEquals("新的昵称", TempConstants.personInfo.nick);
	}

	@Test
	public void thePasswordIsChangedWithTheOldOne() {
		click(login(personalTab(), "player1", "secret1"), R.id.personal_info_mgr_item);
		PersonalInfoMgrActivity mgr = opened(PersonalInfoMgrActivity.class);
		changePassword(mgr, "secret9", "changed1");
		waitForToast(R.string.personal_error_user_password_not_match);
		// The method reference is bound to the form returned by this call, and waitFor polls
		// isFinishing on that form. The failed attempt's form is not waited on.
		waitFor(changePassword(mgr, "secret1", "changed1")::isFinishing);
		// the way back proves the change: the server takes the new one as the old one
		waitFor(changePassword(mgr, "changed1", "secret1")::isFinishing);
	}

	/**
	 * Opens the change form from the manage page, types the old password and the new one twice,
	 * and taps save. It returns the form without waiting, so each caller chooses what to wait for.
	 */
	static Activity changePassword(PersonalInfoMgrActivity mgr, String old, String password) {
		click(mgr, R.id.personal_info_mgr_reset);
		FindPasswordResultActivity form = opened(FindPasswordResultActivity.class);
		type(form, R.id.personal_old_password, old, R.id.personal_new_password, password,
				R.id.personal_confirm_new_password, password);
		click(form, R.id.personal_save);
		return form;
	}

	@Test
	public void rechargeOpensTheChoiceOfAlipayOrPhoneCardAndNothingIsPaid() {
		click(login(personalTab(), "player1", "secret1"), R.id.personal_info_recharge);
		PersonalInfoMgrRechargeChooseActivity choose = opened(PersonalInfoMgrRechargeChooseActivity.class);
		click(choose, R.id.personal_info_recharge_alipay);
		// The choice page only starts the Alipay and phone-card activities. started() consumes
		// each intent, and neither is built, so the balance stays "0".
		assertEquals(AlipayRechargeAcitiviy.class.getName(), started().getComponent().getClassName());
		click(choose, R.id.personal_info_recharge_phone);
		assertEquals(PhoneRechargeAcitiviy.class.getName(), started().getComponent().getClassName());
		assertEquals("0", TempConstants.personInfo.kuaibi);
	}

	@Test
	public void logOutAfterConfirmingShowsTheLoginForm() {
		PathActivity path = personalTab();
		click(login(path, "player1", "secret1"), R.id.personal_info_logout_item);
		// Logging out needs the dialog's positive button. Until then, the tab keeps the account
		// page.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		waitFor(() -> child(path) instanceof LoginRegistActivity);
		waitForToast(R.string.personal_ok_logout);
		assertFalse(TempConstants.IS_LOGIN);

		// the next start's cookie login is refused, and the tab shows the form again
		TempConstants.loginHardModel = null;
		TabMainActivity main = startMain();
		// Waits for both the cookie being emptied and the device login being done, so the tab is
		// opened only after the refused cookie login.
		waitFor(() -> SharepreferanceUtil.getCookie(app()).isEmpty() && TempConstants.loginHardModel != null);
		main.findViewById(R.id.tab_main_personal_center).performClick();
		assertFalse(TempConstants.IS_LOGIN);
		// The first child is the tab's path activity, and its own child is the form.
		assertTrue(child(child(main)) instanceof LoginRegistActivity);
	}

	@Test
	public void aCookieAcceptedAtTheNextStartLeavesTheTabOnTheAccountPage() {
		login(personalTab(), "player1", "secret1");
		// the app starts again, with the cookie that login stored
		TempConstants.IS_LOGIN = false;
		TempConstants.personInfo = null;
		TempConstants.loginHardModel = null;
		TabMainActivity main = startMain();
		waitFor(() -> TempConstants.IS_LOGIN);
		main.findViewById(R.id.tab_main_personal_center).performClick();
		// The tab's path activity holds the account page directly, with no login form in between.
		PersonalInfoActivity page = child(child(main));
		assertEquals("player1", text(page, R.id.personal_info_username));
	}
}
