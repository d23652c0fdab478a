/*
 * Declares every request the UI can make against the game store backend: catalogue and ranking
 * lists, search, comments, downloads, client and game updates, and account operations. Every
 * method except getMovedList returns void, so a caller gets no result from the call itself. Paged
 * lists take pageNum and pageSize, but the extra key's position varies: getTopContentList and
 * getGuideListForGameDetail put it first, while getCommentList puts appId last.
 */
package com.solletia.kuaiwan.adapter;

import com.solletia.kuaiwan.data.Comment;
import com.solletia.kuaiwan.data.LocalApp;

import java.util.ArrayList;

public interface IUiInterface {

	public void getSpecialRecommendList();	
	
	public void getRecommendList(int pageNum, int pageSize);

    public void getAlbumItemList(int pageNum, int pageSize, String item);
	
	public void getNewGameList(int pageNum, int pageSize);
	
	/** 消费列表*/
	public void getPersonalExpenseList(int pageNum, int pageSize, String online_token);
	
	/** 充值列表*/
	public void getPersonalRechargeList(int pageNum, int pageSize, String online_token);

    /**反馈**/
    public void feedback(String content,String qq,String email,String hwid,String online_token,String device_name,int requestID);

	public void getFlashGameList(int pageNum, int pageSize);
	
	public void getPSPGameList(int pageNum, int pageSize);
	
	public void getRomGameList(int pageNum, int pageSize);
	
	/**
	 * Takes the partial keyword being typed, while getPopularKeyWords takes none.
	 */
	public void getSearchWords(String keyWord);
	public void getHotGameList(int pageNum, int pageSize);
	
	public void getTopList();

    public void getAlbumList();
	
	public void getTopContentList(String id, int pageNum, int pageSize);

    public void getGuideList(int pageNum, int pageSize);
	
	public void getRelativeRecommendList(int appId);
	public void getCommentList(int pageNum, int pageSize, int appId);
	/**
	 * keyword, skeyword and suggest are three separate strings, and implementations receive them
	 * in this order.
	 */
	public void getSearchGameList(int pageNum, int pageSize, String keyword,
			String skeyword, String suggest);
	public void getSearchGuideList(int pageNum, int pageSize, String keyword);
	public void getUpdateList(ArrayList<LocalApp> localAppList);
	/**
	 * This is the only method that hands data back directly rather than issuing a request.
	 */
	public ArrayList<LocalApp> getMovedList();
	public void updateApp(ArrayList<LocalApp> localAppList);
	public void submitComment(Comment comment,String hwid,String online_token,int appId);
	public void clearCache();
	public void getPopularKeyWords();
	public void getGameDetail(int appID);
	public void getGameAllInfo(int appID);
	public void getGuideListForGameDetail(int appID, int pageNum, int pageSize);
	public void getGuideListForSearch(int pageNum, int pageSize,
			String keyword);
	public void updateKuaiWan(int versionCode);
	public void startDownload(int appID);
	public void cancelDownload(String appId,String downloadId);
	public void finishDownload(String appId,String downloadId);
	/* account */
	
	public void loginHard(String channel, String hwid, int login, String t, String sn);
	/**
	 * The implementation shown here does not forward sn and sends its own locally computed
	 * signature instead.
	 */
	public void login(String account, String cookie, int create_cookie,
			String password, String request_token, String t, String sn);
	public void logout(String online_token);
	public void logoutAndLoginHard(String online_token);
	public void regist(String account, String password);
	public void checkAccount(String account);
	public void generateAccount();
	public void findPassword(String email, String mobile, String mobile_verify);
	public void resetPasswordByMobile(String account, String user_id,
			String password, String reset_verify);
	public void modifyPassword(String old_password, String new_password,
			String online_token);
	public void modifyNickname(String nick, String online_token);
	/**
	 * The boolean picks the direction of the operation, so one method covers both binding and
	 * unbinding.
	 */
	public void bindPhoneOrUnbindPhone(boolean unbind, String online_token,
			String mobile, String mobile_verify);
	public void getMobileVerify(String online_token, String mobile);
	
	public void uploadSpeedInfo(String infos);

	public void queryGameInfoByTwoCode(String url);
}
