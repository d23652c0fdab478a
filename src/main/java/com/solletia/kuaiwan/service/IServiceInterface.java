package com.solletia.kuaiwan.service;

import com.solletia.kuaiwan.data.Comment;
import com.solletia.kuaiwan.data.LocalApp;

import java.util.ArrayList;

/**
 * Most calls return void and take a caller-chosen requestId, so no result comes back from the call
 * itself. clearCache, getMovedList, startDownload, uploadSpeedInfo and updateKuaiWan take no
 * requestId. Argument order is not uniform. getAlbumItemList puts the album id before page,
 * getCommentList puts game_id first, getSearchGameList puts the search text after pagerows, and
 * the guide searches put key after sort. Match each signature rather than a common pattern. ot is
 * an int in login and loginHard but a String in updateKuaiWan.
 */
public interface IServiceInterface {

	/**
	 * 获取热门游戏列表
	 * 
	 * @param page
	 * @param pagerows
	 * @param sort
	 */
	void getHotGameList(int page, int pagerows, String sort, int requestId);

	/**
	 * 获取最新游戏列表
	 * 
	 * @param page
	 * @param pagerows
	 * @param sort
	 */
	void getNewGameList(int page, int pagerows, String sort, int requestId);

	/**
	 * 获取游戏专辑列表
	 * 
	 * @param sort
	 */
	void getAlbumList(String sort, int requestId);

	/**
	 * 获取游戏专辑详情列表
	 * 
	 * @param page
	 *            页码
	 * @param albumitem_id
	 *            专辑id
	 * @param sort
	 */
	void getAlbumItemList(int albumitem_id, int page, String sort,
			int requestId);

	/**
	 * 获取专题游戏列表
	 * 
	 * @param special
	 */
	void getSpecialRecommendList(String special, int requestId);

	/**
	 * 获取推荐游戏
	 * 
	 * @param page
	 * @param pagerows
	 * @param sort
	 */
	void getRecommendList(int page, int pagerows, String sort, int requestId);

	/**
	 * 获取总下载数最多游戏列表
	 * 
	 * @param order
	 */
	void getTopList(String order, int requestId);

	/**
	 * 获取内容列表（游戏内容/相关游戏）
	 * 
	 * @param type
	 * @param page
	 */
	void getTopContentList(String type, int page, int pageRows, String order,
			int requestId);

	/**
	 * 获取更新列表
	 */
	void getUpdateList(ArrayList<LocalApp> movedList,String version, int requestId);

	/**
	 * 游戏更新
	 */
	void updateApp(ArrayList<LocalApp> installedAppList,String os, int requestId);

	/**
	 * 获取游戏详情
	 * 
	 * @param game_id
	 * @param pack_code
	 */
	void getGameDetail(int game_id, String pack_code, int requestId);

	/**
	 * 搜索游戏攻略
	 */
	void getSearchGuideList(int page, int pageSize, String sort, String key,
			int requestId);

	/**
	 * 获取某游戏攻略列表
	 * 
	 * @param game_id
	 */
	void getGuideListForGameDetail(int game_id, int page, int pageSize,
			String sort, int requestId);

	/**
	 * 获取全部游戏攻略列表
	 */
	void getGuideListForSearch(int page, int pageSize, String sort, String key,
			int requestId);
	
	/**
	 * Takes the same paging and sort arguments as getGuideListForSearch, without a search key.
	 */
	void getGuideList(int page, int pageSize, String sort,
			int requestId);

	/**
	 * 获取评论列表
	 * 
	 * @param game_id
	 * @param page
	 * @param sort
	 */
	void getCommentList(int game_id, int page, int pageRows, String sort,
			int requestId);

	/**
	 * 发表评论
	 * 
	 * @param user_id
	 * @param token
	 * @param game_id
	 * @param content
	 */
	void submitComment(Comment comment, String user_id, String token,
			int game_id, String content, int requestId);

	/**
	 * 热门搜索
	 * 
	 * @param num
	 */
	void getPopularKeyWords(String num, int requestId);

	/**
	 * 搜索游戏
	 * 
	 * @param content
	 * @param page
	 * @param pagerows
	 * @param sort
	 * @param category_tag_id
	 * @param cp_tag_id
	 */
	void getSearchGameList(int page, int pagerows, String content, String sort,
			String category_tag_id, String cp_tag_id, int requestId);

	/**
	 * 一码得游戏
	 * 
	 * @param scanData
	 * @param type
	 */
	void queryGameInfoByTwoCode(String scanData, String type, int requestId);

	/**
	 * 热搜词
	 * 
	 * @param key
	 * @param num
	 */
	void getSearchWords(String key, String num, int requestId);

	/**
	 * 反馈
	 * 
	 * @param email
	 * @param content
	 * @param type
	 * @param pi_version
	 * @param pi_os
	 * @param pi_device
	 */
	void feedback(String email, String content, String type, String pi_version,
			String pi_os, String pi_device, String pi_extra, int requestId);

	/**
	 * 检查账号是否存在
	 * 
	 * @param account
	 * @param email
	 */
	void checkAccount(String account, String email, int requestId);

	/**
	 * 注册
	 * 
	 * @param username
	 * @param password
	 * @param email
	 */
	void regist(String username, String password, String email, int requestId);

	/**
	 * 登陆
	 * 
	 * @param ot
	 * @param platform
	 * @param mac
	 * @param imei
	 * @param nick
	 * @param username
	 * @param password
	 */
	void login(String username, String password, int ot,
			String platform, String mac, String imei, String nick, String callback,
			int requestId);

	/**
	 * 另一种登陆
	 * 
	 * @param ot
	 * @param platform
	 * @param mac
	 * @param imei
	 * @param api_key
	 * @param online_token
	 */
	void loginHard(String api_key, String online_token, int ot, String platform,
			String mac, String imei, int requestId);

	/**
	 * 查看个人消费记录
	 * 
	 * @param user_id
	 * @param token
	 * @param page
	 * @param pagerows
	 */
	void getPersonalExpenseList(int page, int pagerows, String user_id,
			String token, int requestId);

	/**
	 * 查看个人充值记录
	 * 
	 * @param user_id
	 * @param token
	 * @param page
	 * @param pagerows
	 */
	void getPersonalRechargeList(int page, int pagerows, String user_id,
			String token, int requestId);

	/**
	 * 退出登陆
	 * 
	 * @param user_id
	 * @param token
	 */
	void logout(String user_id, String token, int requestId);

	/**
	 * 重置登陆凭证
	 * 
	 * @param user_id
	 * @param token
	 */
	void logoutAndLoginHard(String user_id, String token, int requestId);

	/**
	 * 快速注册及创建账号
	 * 
	 * @param prefix
	 */
	void generateAccount(String prefix, int requestId);

	/**
	 * 绑定或解绑手机
	 * 
	 * @param mobile
	 * @param old_username
	 * @param new_username
	 * @param password
	 */
	void bindPhoneOrUnbindPhone(boolean isBind, String mobile,
			String old_username, String new_username, String password,
			int requestId);

	/**
	 * 注册时获取手机验证码
	 * 
	 * @param mobile
	 */
	void getMobileVerify(String mobile, String type, String username,
			int requestId);

	/**
	 * 修改昵称
	 * 
	 * @param user_id
	 * @param token
	 * @param new_nick
	 */
	void modifyNickname(String user_id, String token, String new_nick,
			int requestId);

	/**
	 * 修改密码
	 * 
	 * @param user_id
	 * @param token
	 * @param old_password
	 * @param new_password
	 */
	void modifyPassword(String user_id, String token, String old_password,
			String new_password, int requestId);

	/**
	 * 通过手机找回密码
	 * 
	 * @param mobile
	 * @param verify
	 * @param password
	 */
	void resetPasswordByMobile(String mobile, String verify, String user_id,
			String username, String password, int requestId);

	/**
	 * 找回密码--24小时内生效的reset_verify
	 * 
	 * @param mobile
	 * @param email
	 * @param verify
	 */
	void findPassword(String mobile, String email, String username,
			String verify, int requestId);

	/**
	 * 获取流行游戏列表
	 * 
	 * @param page
	 * @param size
	 * @param sort
	 */
	void getFlashGameList(int page, int size, String sort, int requestId);

	/**
	 * 获取街机游戏列表
	 * 
	 * @param page
	 * @param size
	 * @param sort
	 */
	void getRomGameList(int page, int size, String sort, int requestId);

	/**
	 * 获取PSP游戏列表
	 * 
	 * @param page
	 * @param size
	 * @param sort
	 */
	void getPSPGameList(int page, int size, String sort, int requestId);

	/**
	 * 查询游戏全部信息
	 * 
	 * @param gameId
	 * @param packCode
	 */
	void getGameAllInfo(int gameId, String packCode, int requestId);

	/**
	 * Takes the same arguments as getGameAllInfo.
	 */
	void getRelativeRecommendList(int gameId, String packCode, int requestId);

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
	 * @param gameId
	 * @param url
	 */
	void startDownload(int gameId, String url, int type);

	/**
	 * 下载任务完成，供上报
	 * 
	 * @param url
	 */
	void finishDownload(String userId, String token,
			String url, int requestId);

	/**
	 * 下载取消，供上报
	 * 
	 * @param url
	 */
	void cancelDownload(String userId, String token, String url,
			int requestId);
	
	/**
	 * 上传测速信息
	 */
	void uploadSpeedInfo(String name, String speed, int type);
	
	/**
	 * 更新快玩自身的版本信息
	 * @param versionCode
	 * @param ot 0 android; 1 wp; 2 ios
	 * @param type 0 检查更新，返回最新版本信息; 1 版本更新通知，返回执行结果
	 */
	void updateKuaiWan(int versionCode, String ot, int type);

}
