/*
 * Checks the personal centre's input validators from StringUtils and the ErrorMsgUtil map from
 * server error codes to string resources, with plain calls and no screens. Each method pairs
 * accepted and rejected inputs right at a rule's edge.
 */
package com.solletia.kuaiwan;

import static com.solletia.kuaiwan.utils.StringUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solletia.kuaiwan.personalcenter.util.ErrorMsgUtil;

import org.junit.Test;

/** The account checks the personal centre's forms make before they call the server. */
public class AccountRulesTest {

	@Test
	public void namesAndPasswordsAreLettersDigitsOrUnderscores() {
		assertTrue(checkNoSpecialUsername("wanjia_10001"));
		assertFalse(checkNoSpecialUsername(""));
		assertFalse(checkNoSpecialUsername("tom@qq.com"));
		assertTrue(checkNoSpecialPassword("abc123"));
		// Five characters fail where six pass, so by these cases six is the shortest accepted
		// password.
		assertFalse(checkNoSpecialPassword("abc12"));
		assertFalse(checkNoSpecialPassword("abc 123"));
	}

	@Test
	public void nicknamesHaveOneToTenCharactersAndPhonesElevenDigits() {
		// The ten-character nickname passes and the eleven-character one fails, which pins the
		// upper limit; whitespace-only input fails too.
		assertTrue(checkNickName("十个字的昵称正好十个"));
		assertFalse(checkNickName("十一个字的昵称多了一个"));
		assertFalse(checkNickName("  "));
		assertTrue(checkMobile("13800000002"));
		assertFalse(checkMobile("1380000000"));
		// Eleven digits alone are not enough: this number, with its 154 prefix, is rejected.
		assertFalse(checkMobile("15412345678"));
	}

	@Test
	public void serverReasonsMapToTheirMessagesAndOthersStayRaw() {
		assertEquals(R.string.personal_error_user_password_not_match,
				(int) ErrorMsgUtil.errorHashMap.get("ERR.USER_PASSWORD_NOT_MATCH"));
		assertEquals(R.string.personal_error_wrong_mobile_verify,
				(int) ErrorMsgUtil.errorHashMap.get("ERR.WRONG_MOBILE_VERIFY"));
		// A code with no entry gives null from get, so only the listed reasons map to resources.
		assertNull(ErrorMsgUtil.errorHashMap.get("ERR.SOMETHING_NEW"));
	}
}
