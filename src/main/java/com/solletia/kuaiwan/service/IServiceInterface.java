package com.solletia.kuaiwan.service;

import com.solletia.kuaiwan.data.Comment;
import com.solletia.kuaiwan.data.LocalApp;

import java.util.ArrayList;

/**
 * Most calls return void and take a caller-chosen requestId, so no result comes back from the call
 * itself. clearCache and getMovedList take no requestId.
 */
public interface IServiceInterface {

	/**
	 * 获取热门游戏列表
	 * 
	 * @param pageNum
	 * @param pageSize
	 * @param urlString
	 */
	void getHotGameList(int pageNum, int pageSize, String urlString, int requestId);

	/**
	 * 获取最新游戏列表
	 * 
	 * @param pageNum
	 * @param pageSize
	 * @param urlString
	 */
	void getNewGameList(int pageNum, int pageSize, String urlString, int requestId);

	/**
	 * 获取游戏专辑列表
	 * 
	 * @param urlString
	 */
	void getAlbumList(String urlString, int requestId);

	/**
	 * 获取游戏专辑详情列表
	 * 
	 * @param pageNum
	 *            页码
	 * @param pageSize
	 * @param urlString
	 */
	void getAlbumItemList(int pageNum, int pageSize, String urlString,
			int requestId);

	/**
	 * 获取专题游戏列表
	 * 
	 * @param urlString
	 */
	void getSpecialRecommendList(String urlString, int requestId);

	/**
	 * 获取推荐游戏
	 * 
	 * @param pageNum
	 * @param pageSize
	 * @param urlString
	 */
	void getRecommendList(int pageNum, int pageSize, String urlString, int requestId);

	/**
	 * 获取总下载数最多游戏列表
	 * 
	 * @param urlString
	 */
	void getTopList(String urlString, int requestId);

	/**
	 * 获取内容列表（游戏内容/相关游戏）
	 * 
	 * @param id
	 * @param pageNum
	 */
	void getTopContentList(String id, int pageNum, int pageSize, String urlString,
			int requestId);

	/**
	 * 获取更新列表
	 */
	void getUpdateList(ArrayList<LocalApp> localAppList,String urlString, int requestId);

	/**
	 * 游戏更新
	 */
	void updateApp(ArrayList<LocalApp> localAppList,String urlString, int requestId);

	/**
	 * 获取游戏详情
	 * 
	 * @param appID
	 * @param url
	 */
	void getGameDetail(int appID, String url, int requestId);

	/**
	 * 搜索游戏攻略
	 */
	void getSearchGuideList(int pageNum, int pageSize, String keyword, String urlString,
			int requestId);

	/**
	 * 获取某游戏攻略列表
	 * 
	 * @param appID
	 */
	void getGuideListForGameDetail(int appID, int pageNum, int pageSize,
			String urlString, int requestId);

	/**
	 * 获取全部游戏攻略列表
	 */
	void getGuideListForSearch(int pageNum, int pageSize, String keyWord, String urlString,
			int requestId);
	
	/**
	 * Takes the same paging and url arguments as getGuideListForSearch, without a search key.
	 */
	void getGuideList(int pageNum, int pageSize, String urlString,
			int requestId);

	/**
	 * 获取评论列表
	 * 
	 * @param pageNum
	 * @param appId
	 * @param urlString
	 */
	void getCommentList(int pageNum, int pageSize, int appId, String urlString,
			int requestId);

	/**
	 * 发表评论
	 * 
	 * @param hwid
	 * @param online_token
	 * @param appId
	 * @param urlString
	 */
	void submitComment(Comment comment, String hwid, String online_token,
			int appId, String urlString, int requestId);

	/**
	 * 热门搜索
	 * 
	 * @param urlString
	 */
	void getPopularKeyWords(String urlString, int requestId);

	/**
	 * 搜索游戏
	 * 
	 * @param keyword
	 * @param pageNum
	 * @param pageSize
	 * @param skeyword
	 * @param suggestOnly
	 * @param urlString
	 */
	void getSearchGameList(int pageNum, int pageSize, String keyword, String skeyword,
			String suggestOnly, String urlString, int requestId);

	/**
	 * 一码得游戏
	 * 
	 * @param twoCodeUrl
	 * @param urlString
	 */
	void queryGameInfoByTwoCode(String twoCodeUrl, String urlString, int requestId);

	/**
	 * 热搜词
	 * 
	 * @param text
	 * @param urlString
	 */
	void getSearchWords(String text, String urlString, int requestId);

	/**
	 * 反馈
	 * 
	 * @param content
	 * @param qq
	 * @param email
	 * @param hwid
	 * @param online_token
	 * @param device_name
	 */
	void feedback(String content, String qq, String email, String hwid,
			String online_token, String device_name, String urlString, int requestId);

	/**
	 * 检查账号是否存在
	 * 
	 * @param account
	 * @param urlString
	 */
	void checkAccount(String account, String urlString, int requestId);

	/**
	 * 注册
	 * 
	 * @param username
	 * @param password
	 * @param urlString
	 */
	void regist(String username, String password, String urlString, int requestId);

	/**
	 * 登陆
	 * 
	 * @param create_cookie
	 * @param password
	 * @param request_token
	 * @param t
	 * @param s
	 * @param account
	 * @param cookie
	 */
	void login(String account, String cookie, int create_cookie,
			String password, String request_token, String t, String s, String urlString,
			int requestId);

	/**
	 * 另一种登陆
	 * 
	 * @param login
	 * @param t
	 * @param s
	 * @param urlString
	 * @param channel
	 * @param hwid
	 */
	void loginHard(String channel, String hwid, int login, String t,
			String s, String urlString, int requestId);

	/**
	 * 查看个人消费记录
	 * 
	 * @param urlString
	 * @param online_token
	 * @param pageNum
	 * @param pageSize
	 */
	void getPersonalExpenseList(int pageNum, int pageSize, String urlString,
			String online_token, int requestId);

	/**
	 * 查看个人充值记录
	 * 
	 * @param urlString
	 * @param online_token
	 * @param pageNum
	 * @param pageSize
	 */
	void getPersonalRechargeList(int pageNum, int pageSize, String urlString,
			String online_token, int requestId);

	/**
	 * 退出登陆
	 * 
	 * @param online_token
	 * @param urlString
	 */
	void logout(String online_token, String urlString, int requestId);

	/**
	 * 重置登陆凭证
	 * 
	 * @param online_token
	 * @param urlString
	 */
	void logoutAndLoginHard(String online_token, String urlString, int requestId);

	/**
	 * 快速注册及创建账号
	 * 
	 * @param urlString
	 */
	void generateAccount(String urlString, int requestId);

	/**
	 * 绑定或解绑手机
	 * 
	 * @param online_token
	 * @param mobile
	 * @param mobile_verify
	 * @param urlString
	 */
	void bindPhoneOrUnbindPhone(boolean unbind, String online_token,
			String mobile, String mobile_verify, String urlString,
			int requestId);

	/**
	 * 注册时获取手机验证码
	 * 
	 * @param mobile
	 */
	void getMobileVerify(String online_token, String mobile, String urlString,
			int requestId);

	/**
	 * 修改昵称
	 * 
	 * @param nick
	 * @param online_token
	 * @param urlString
	 */
	void modifyNickname(String nick, String online_token, String urlString,
			int requestId);

	/**
	 * 修改密码
	 * 
	 * @param old_password
	 * @param new_password
	 * @param online_token
	 * @param urlString
	 */
	void modifyPassword(String old_password, String new_password, String online_token,
			String urlString, int requestId);

	/**
	 * 通过手机找回密码
	 * 
	 * @param account
	 * @param reset_verify
	 * @param password
	 */
	void resetPasswordByMobile(String account, String user_id, String password,
			String reset_verify, String urlString, int requestId);

	/**
	 * 找回密码--24小时内生效的reset_verify
	 * 
	 * @param mobile
	 * @param email
	 * @param mobile_verify
	 */
	void findPassword(String email, String mobile, String mobile_verify,
			String urlString, int requestId);

	/**
	 * 获取流行游戏列表
	 * 
	 * @param pageNum
	 * @param pageSize
	 * @param urlString
	 */
	void getFlashGameList(int pageNum, int pageSize, String urlString, int requestId);

	/**
	 * 获取街机游戏列表
	 * 
	 * @param pageNum
	 * @param pageSize
	 * @param urlString
	 */
	void getRomGameList(int pageNum, int pageSize, String urlString, int requestId);

	/**
	 * 获取PSP游戏列表
	 * 
	 * @param pageNum
	 * @param pageSize
	 * @param urlString
	 */
	void getPSPGameList(int pageNum, int pageSize, String urlString, int requestId);

	/**
	 * 查询游戏全部信息
	 * 
	 * @param appID
	 * @param url
	 */
	void getGameAllInfo(int appID, String url, int requestId);

	/**
	 * Takes the same arguments as getGameAllInfo.
	 */
	void getRelativeRecommendList(int appId, String urlString, int requestId);

	/**
	 * 清理缓存
	 */
	void clearCache();

	/**
	 * 获取移动应用列表
	 */
	ArrayList<LocalApp> getMovedList();
	
	/**
	 * 下载任务创建，供上报
	 * 
	 * @param appId
	 * @param url
	 */
	void startDownload(int appId, String url, int requestId);

	/**
	 * 下载任务完成，供上报
	 * 
	 * @param urlString
	 */
	void finishDownload(String appId, String downloadId,
			String urlString, int requestId);

	/**
	 * 下载取消，供上报
	 * 
	 * @param url
	 */
	void cancelDownload(String appId, String downloadId, String url,
			int requestId);
	
	/**
	 * 上传测速信息
	 */
	void uploadSpeedInfo(String speedInfo, String urlString, int requestId);
	
	/**
	 * 更新快玩自身的版本信息
	 * @param versionCode
	 * @param urlString
	 */
	void updateKuaiWan(int versionCode, String urlString, int requestId);

}
