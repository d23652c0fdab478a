/*
 * Forwards each UI request to a KuaiWanService and adds the fixed endpoint URL and numeric request
 * id that belong to that operation. The Handler given to the constructor goes only to the service,
 * and the adapter never uses it itself. Most methods pass their arguments through untouched. The
 * two login methods first build and sign a parameter string. A few methods map different inputs
 * onto one service call.
 */
package com.solletia.kuaiwan.adapter;

import android.os.Handler;
import android.util.Log;

import com.solletia.kuaiwan.data.Comment;
import com.solletia.kuaiwan.data.LocalApp;
import com.solletia.kuaiwan.personalcenter.util.EncrypteDecrypteUtil;
import com.solletia.kuaiwan.service.IServiceInterface;
import com.solletia.kuaiwan.service.KuaiWanService;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Holds no state besides mService. Each adapter creates its own service, so adapters built with
 * different handlers never share one.
 */
public class KuaiWanAdapter implements IUiInterface{
	
	private IServiceInterface mService = null;
	
	/**
	 * Creating the service here means every method below can use mService without a null check,
	 * and it is never reassigned.
	 */
	public KuaiWanAdapter(Handler handler) {
		mService = new KuaiWanService(handler);
	}
	
	@Override
	public void getSpecialRecommendList() {
		// Takes no paging arguments, so the service receives only the URL and id 2.
		mService.getSpecialRecommendList(
				"http://stc2.mobi.gamestore.example/game/special/", 
				2);
	}
	
	@Override
	public void getRecommendList(int pageNum, int pageSize) {
		mService.getRecommendList(
				pageNum, 
				pageSize, 
				"http://stc2.mobi.gamestore.example/game/recommend/", 
				1);
	}

    @Override
    public void getAlbumItemList(int pageNum, int pageSize, String item){
        // The album key is concatenated as a path segment, so item "abc" gives .../album/abc/.
        // item is not URL-encoded, and a null item produces the segment "null".
        mService.getAlbumItemList(
                pageNum,
                pageSize,
                "http://stc2.mobi.gamestore.example/album/" + item + "/",
                278);
    }
	
	@Override
	public void getNewGameList(int pageNum, int pageSize) {
		mService.getNewGameList(
				pageNum, 
				pageSize, 
				"http://stc2.mobi.gamestore.example/game/latest/", 
				3);
	}
	
	@Override
	public void getPersonalExpenseList(int pageNum, int pageSize,
			String online_token) {
		// Goes through the service's recharge-list method, and only the purchase-list URL and id
		// 8212 distinguish it from getPersonalRechargeList below.
		mService.getPersonalRechargeList(
				pageNum, 
				pageSize, 
				"http://pay.gamestore.example/mobile/user/purchase/list/", 
				online_token,
				8212);
	}

	@Override
	public void getPersonalRechargeList(int pageNum, int pageSize,
			String online_token) {
		mService.getPersonalRechargeList(
				pageNum, 
				pageSize, 
				"http://pay.gamestore.example/mobile/kuaibi/charge/list/", 
				online_token,
				8213);
	}

	@Override
	public void getFlashGameList(int pageNum, int pageSize) {
		mService.getFlashGameList(
				pageNum, 
				pageSize, 
				"http://stc2.mobi.gamestore.example/game/flash/list/", 
				259);
	}
	
	@Override
	public void getPSPGameList(int pageNum, int pageSize) {
		mService.getPSPGameList(
				pageNum, 
				pageSize, 
				"http://stc2.mobi.gamestore.example/game/psp/list/", 
				279);

	}

	@Override
	public void getRomGameList(int pageNum, int pageSize) {
		mService.getRomGameList(
				pageNum, 
				pageSize, 
				"http://stc2.mobi.gamestore.example/game/rom/list/", 
				260);

	}
	
	@Override
	public void getSearchWords(String keyWord) {
		// Suggestions use the dyn3 host, while the other search calls use dyn2.
		mService.getSearchWords(
				keyWord, 
				"http://dyn3.gamestore.example/search/suggest/kw3/", 
				261);
	}

	@Override
	public void getHotGameList(int pageNum, int pageSize) {
		mService.getHotGameList(
				pageNum, 
				pageSize, 
				"http://stc2.mobi.gamestore.example/game/hottest/", 
				4);
	}

	@Override
	public void getTopList() {
		mService.getTopList(
				"http://stc2.mobi.gamestore.example/ranking/list/", 
				5);
	}

    @Override
    public void getAlbumList() {
        mService.getAlbumList(
                "http://stc2.mobi.gamestore.example/album/list/",
                277);
    }

	@Override
	public void getTopContentList(String id, int pageNum, int pageSize) {
		// The ranking id is passed separately from the base URL, and the service decides how to
		// combine the two.
		mService.getTopContentList(
				id,
				pageNum, 
				pageSize, 
				"http://stc2.mobi.gamestore.example/ranking/", 
				6);
	}

    @Override
    public void getGuideList(int pageNum, int pageSize) {
        mService.getGuideList(
                pageNum,
                pageSize,
                "http://stc2.mobi.gamestore.example/guide/recommend/",
                7);
    }

	@Override
	public void getRelativeRecommendList(int appId) {
		mService.getRelativeRecommendList(
				appId,
				"http://stc2.mobi.gamestore.example/game/relative_recommends/", 
				8);
	}
	
	@Override
	public void getCommentList(int pageNum, int pageSize, int appId) {
		// Comments are keyed by the numeric appId and paged like the catalogue lists, but they
		// come from the dyn2 host.
		mService.getCommentList(
				pageNum, 
				pageSize, 
				appId,
				"http://dyn2.mobi.gamestore.example/comment/list/", 
				9);
	}

	@Override
	public void getSearchGameList(int pageNum, int pageSize, String keyword,String skeyword,String suggest) {
		mService.getSearchGameList(
				pageNum, 
				pageSize, 
				keyword,
				skeyword,
				suggest,
				"http://dyn2.mobi.gamestore.example/search/game/", 
				11);
	}
	
	@Override
	public void getSearchGuideList(int pageNum, int pageSize, String keyword) {
		// Sends the same URL and id 12 as getGuideListForSearch, so nothing in the request tells
		// the two apart.
		mService.getSearchGuideList(
				pageNum, 
				pageSize, 
				keyword,
				"http://dyn2.mobi.gamestore.example/search/guide/", 
				12);
	}
	
	@Override
	public void getUpdateList(ArrayList<LocalApp> localAppList) {
		// The whole local app list is handed to the service in one call.
		mService.getUpdateList(
				localAppList, 
				"http://dyn2.mobi.gamestore.example/update/game/", 
				18);
	}

	@Override
	public ArrayList<LocalApp> getMovedList() {
		// This pass-through returns the service's list directly and uses no URL or id.
		return mService.getMovedList();
	}

	@Override
	public void updateApp(ArrayList<LocalApp> localAppList) {
	}

	@Override
	public void submitComment(Comment comment,String hwid,String online_token,int appId) {
		mService.submitComment(comment, 
				hwid,
				online_token,
				appId,
				"http://dyn2.mobi.gamestore.example/comment/comment/", 
				13);
	}

    @Override
    public void feedback(String content,String qq,String email,String hwid,String online_token, String device_name,int requestID) {
        mService.feedback(content,qq,email,hwid,online_token,device_name,
                "http://dyn2.mobi.gamestore.example/comment/feedback/",14);
    }

    @Override
	public void clearCache() {
		// Delegated entirely to the service, and the adapter sends no request here.
		mService.clearCache();
	}

	@Override
	public void getPopularKeyWords() {
		mService.getPopularKeyWords(
				"http://stc2.mobi.gamestore.example/keyword/list/", 
				15);
		
	}
	
	@Override
	public void getGameDetail(int appID) {
		mService.getGameDetail(appID, 
				"http://stc2.mobi.gamestore.example/game/detail/", 
				19);
		
	}
	
	@Override
	public void getGameAllInfo(int appID) {
		// Uses the bare /game/ base, while getGameDetail uses /game/detail/ with id 19; both take
		// the same app id.
		mService.getGameAllInfo(appID, 
				"http://stc2.mobi.gamestore.example/game/", 
				20);
		
	}
	
	@Override
	public void getGuideListForGameDetail(int appID, int pageNum, int pageSize) {
		mService.getGuideListForGameDetail(appID, pageNum, pageSize, 
				"http://stc2.mobi.gamestore.example/game/guides/", 
				10);
	}
	
	@Override
	public void getGuideListForSearch(int pageNum, int pageSize, String keyWord) {
		// Duplicates getSearchGuideList in URL and id, so callers can use either name for the same
		// request.
		mService.getGuideListForSearch(pageNum, pageSize, keyWord,
				"http://dyn2.mobi.gamestore.example/search/guide/", 
				12);
	}

	@Override
	public void updateKuaiWan(int versionCode) {
		// The installed client's versionCode is forwarded as an int together with the
		// client-update URL.
		mService.updateKuaiWan(versionCode, 
				"http://stc2.mobi.gamestore.example/update/client/", 
				21);
	}

	@Override
	public void startDownload(int appID) {
		// Start takes the numeric app id, while cancel and finish below take string app and
		// download ids.
		mService.startDownload(appID,
				"http://dyn2.mobi.gamestore.example/download/start/", 
				17);
	}
	@Override
	public void cancelDownload(String appId, String downloadId) {
		mService.cancelDownload(appId, downloadId,
				"http://dyn2.mobi.gamestore.example/download/cancel/", 
				23);
	}
	
	@Override
	public void finishDownload(String appId, String downloadId) {
		mService.finishDownload(appId, downloadId,
				"http://dyn2.mobi.gamestore.example/download/finish/", 
				24);
	}
	
	/* account */

	@Override
	public void loginHard(String channel, String hwid, int login, String t, String sn) {
		// The signature is computed locally over the encoded parameters plus a salt
		StringBuffer buffer  = new StringBuffer();
		// Builds channel=...&hwid=...&login=...&t=... with each string value URL-encoded and login
		// appended as an int, then appends the salt straight after t with no separator. For
		// example, channel "a b", hwid "h", login 1 and t "9" give channel=a+b&hwid=h&login=1&t=9
		// followed by the salt. Keys are in alphabetical order, so reordering or adding fields
		// changes the string and therefore the signature. URLEncoder.encode(String) uses the
		// platform default charset, and a null argument throws NullPointerException before any
		// request is sent.
		buffer.append("channel=").append(URLEncoder.encode(channel)).append("&")
		.append("hwid=").append(URLEncoder.encode(hwid)).append("&")
		.append("login=").append(login).append("&")
		.append("t=").append(URLEncoder.encode(t))
		.append("SIGN_SALT_PLACEHOLDER");
		
		String content = buffer.toString();
		// The signature comes from EncrypteDecrypteUtil.enrypteS over the whole salted string. The
		// caller's sn is never used, and this value is sent in its place.
		String sign = EncrypteDecrypteUtil.enrypteS(content);
		Log.e("", "s1------------->" + sign);
		// The service receives the raw, unencoded values together with the signature.
		mService.loginHard(channel, hwid, login ,t, sign,
				"http://user.dyn.mobi.gamestore.example/account/prelog/",
				8193);
		
		
	}
	
	@Override
	public void login(String account, String cookie, int create_cookie,
			String password, String request_token, String t, String sn) {
		
		// The signature is computed locally over the encoded parameters plus a salt
		StringBuffer buffer  = new StringBuffer();
		// Uses the same scheme as loginHard over account, cookie, create_cookie, password,
		// request_token and t. Keys are again alphabetical, create_cookie is appended as an int,
		// and the salt follows t with no separator. A null string among these throws
		// NullPointerException here.
		buffer.append("account=").append(URLEncoder.encode(account)).append("&")
		.append("cookie=").append(URLEncoder.encode(cookie)).append("&")
		.append("create_cookie=").append(create_cookie).append("&")
		.append("password=").append(URLEncoder.encode(password)).append("&")
		.append("request_token=").append(URLEncoder.encode(request_token)).append("&")
		.append("t=").append(URLEncoder.encode(t))
		.append("SIGN_SALT_PLACEHOLDER");	
		String content  =  buffer.toString();
		
		// As in loginHard, sn is ignored and this computed value is sent instead.
		String sign = EncrypteDecrypteUtil.enrypteS(content);
		Log.e("", "s2------------->" + sign);
		
		mService.login(account, cookie, create_cookie, password, request_token, t, sign, 
				"http://user.dyn.mobi.gamestore.example/account/login/", 
				8194);
		
	}

	@Override
	public void logout(String online_token) {
		// Goes to /account/offline/ with id 12290, which is outside the 8193–8213 range the other
		// account calls use.
		mService.logout(online_token,
				"http://user.dyn.mobi.gamestore.example/account/offline/", 
				12290);
	}
	
	@Override
	public void logoutAndLoginHard(String online_token){
		// Uses /account/logout/ with id 8195, which differs from logout above. The adapter makes
		// no loginHard call itself afterwards.
		mService.logoutAndLoginHard(online_token,
				"http://user.dyn.mobi.gamestore.example/account/logout/", 
				8195);
		
	}
	
	@Override
	public void regist(String account, String password) {
		// Sends account and password as given, unlike the login methods, which add no signature
		// here.
		mService.regist(account, password, 
				"http://user.dyn.mobi.gamestore.example/account/register/", 
				8196);
	}
	
	@Override
	public void checkAccount(String account) {
		mService.checkAccount(account,
				"http://user.dyn.mobi.gamestore.example/account/check/", 
				8197);
	}
	
	@Override
	public void generateAccount() {
		mService.generateAccount(
				"http://user.dyn.mobi.gamestore.example/account/generate/", 
				8198);
	}
	
	@Override
	public void findPassword(String email, String mobile, String mobile_verify) {
		mService.findPassword(email, mobile, mobile_verify,
				"http://user.dyn.mobi.gamestore.example/account/password/find/", 
				8199);
	}
	
	@Override
	public void resetPasswordByMobile(String account, String user_id,
			String password, String reset_verify) {
		mService.resetPasswordByMobile(account, user_id, password, reset_verify,
				"http://user.dyn.mobi.gamestore.example/account/password/mobile/reset/", 
				8200);
	}
	
	@Override
	public void modifyPassword(String old_password, String new_password,
			String online_token) {
		mService.modifyPassword(old_password, new_password, online_token, 
				"http://user.dyn.mobi.gamestore.example/account/password/change/", 
				8201);
	}
	
	@Override
	public void modifyNickname(String nick, String online_token) {
		mService.modifyNickname(nick, online_token, 
				"http://user.dyn.mobi.gamestore.example/account/profile/edit/", 
				8208);
	}
	
	@Override
	public void bindPhoneOrUnbindPhone(boolean unbind, String online_token,
			String mobile, String mobile_verify) {
		// Both branches send the same bind URL and the same arguments, including unbind itself.
		// Only the id differs: 8210 when unbind is true and 8209 otherwise.
		if(unbind){
			mService.bindPhoneOrUnbindPhone(unbind, online_token, mobile, mobile_verify, 
					"http://user.dyn.mobi.gamestore.example/account/mobile/bind/", 
					8210);
		}else{
			mService.bindPhoneOrUnbindPhone(unbind, online_token, mobile, mobile_verify, 
					"http://user.dyn.mobi.gamestore.example/account/mobile/bind/", 
					8209);
		}

	}
	
	@Override
	public void getMobileVerify(String online_token, String mobile) {
		// Takes the online token and mobile number and requests a verification code from the fixed
		// mobile-verify endpoint with id 8211.
		mService.getMobileVerify(online_token, mobile, 
				"http://user.dyn.mobi.gamestore.example/account/mobile/verify/get/", 
				8211);
	}
	
	@Override
	public void uploadSpeedInfo(String infos) {
		// infos is forwarded as one prebuilt string to the download-info endpoint.
		mService.uploadSpeedInfo(infos, 
				"http://dyn2.mobi.gamestore.example/download/info/", 
				12288);
	}
	
	@Override
	public void queryGameInfoByTwoCode(String url){
		// The url argument is data for the query and is distinct from the fixed endpoint URL that
		// follows it.
		mService.queryGameInfoByTwoCode(url, 
				"http://stc2.mobi.gamestore.example/game/qrcode/query/",
				280);
	}

}
