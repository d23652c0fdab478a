/*
 * Turns app-level calls into HTTP requests and sends the parsed results back to one Handler. Each
 * public request method fills a KWHttpRequest with named parameters plus a "url" entry.
 * execHttpRequest then sends it as a form POST for two fixed host prefixes, or as a GET with a
 * query string for any other host. A MyAjaxCallBack made for each request carries the request ID
 * back: it routes the response text to completed on success, or to exception when the transfer or
 * the JSON parse fails. completed picks a parser by request ID and posts a Message whose what is
 * that ID and whose obj is the parsed result; failures arrive as what 4098 with the ID in arg1.
 * The request ID is the only link between a call and its result, so callers must switch on the
 * same ID in their Handler.
 */
package com.solletia.kuaiwan.service;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Album;
import com.solletia.kuaiwan.data.AlbumItem;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.Comment;
import com.solletia.kuaiwan.data.CommentSubmitModel;
import com.solletia.kuaiwan.data.FeedbackSubmitModel;
import com.solletia.kuaiwan.data.Guide;
import com.solletia.kuaiwan.data.LocalApp;
import com.solletia.kuaiwan.data.Rank;
import com.solletia.kuaiwan.flash.NJsonObject;
import com.solletia.kuaiwan.net.KWHttpListener;
import com.solletia.kuaiwan.net.KWHttpRequest;
import com.solletia.kuaiwan.net.KWHttpResponse;
import com.solletia.kuaiwan.personalcenter.model.BaseModel;
import com.solletia.kuaiwan.personalcenter.model.ChargeExpenseModel;
import com.solletia.kuaiwan.personalcenter.model.FindPasswordByMobile;
import com.solletia.kuaiwan.personalcenter.model.FindPasswordModel;
import com.solletia.kuaiwan.personalcenter.model.GenerateAccountModel;
import com.solletia.kuaiwan.personalcenter.model.LoginHardModel;
import com.solletia.kuaiwan.personalcenter.model.LogoutAndLoginHard;
import com.solletia.kuaiwan.personalcenter.model.PersonInfoMode;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.utils.LogUtil;
import com.solletia.kuaiwan.utils.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the request interface and the KWHttpListener callbacks. The instance that issues
 * a request also receives its response, because MyAjaxCallBack calls completed or exception on
 * this outer object.
 */
public class KuaiWanService implements IServiceInterface,KWHttpListener{

	private static final String TAG = "KuaiWanService";
	CacheService cacheService = null;
	/**
	 * Every result and error message goes here. completed and exception call obtainMessage on it
	 * without a null check, so it must be non-null before any response arrives.
	 */
	Handler handler = null;

	/**
	 * Keeps the caller's Handler. Results are delivered on that Handler's thread through
	 * sendToTarget, so handleMessage code can update views directly.
	 */
	public KuaiWanService(Handler handler) {
		this.handler = handler;
	}

	/*
	 * 执行http请求
	 */
	private void execHttpRequest(KWHttpRequest aRequest) {
		//获取url
		String url = (String) aRequest.remove("url");
		//根据不同的模块选择是用get还是post方式
		FinalHttp fh = new FinalHttp();

		//判断是登陆请求还是注册还是绑定等基础请求
		if(url.startsWith("http://dyn2.mobi.gamestore.example")||url.startsWith("http://user.dyn.mobi.gamestore.example")){
			//Post
			Log.e("", "------"+url);
			// The "url" entry was removed from the request just above, so it is not sent as a form
			// field, and every remaining parameter is stringified into the body. The request must
			// hold a "url" string, or the startsWith checks throw a NullPointerException.
			HashMap<String, String> paramsMap = buildHttpPostParams(aRequest);
			fh.post(url, new AjaxParams(paramsMap), new MyAjaxCallBack(aRequest));
		}
		else{
			//Get 
			url = buildHttpGetUrl(url, aRequest);
			// Any other host uses GET, with the parameters appended as a query string. For
			// example, base ".../list" with pagenum=1 and pagesize=20 gives
			// ".../list?pagenum=1&pagesize=20", with the pairs in the request map's iteration
			// order.
			Log.e("", "------"+url);
			// A new FinalHttp and a new callback are made for each call. The callback holds this
			// request, so the response can be matched to its request ID.
			fh.get(url, new MyAjaxCallBack(aRequest));
		}
	}
	
	//http get方式
	private String buildHttpGetUrl(String url, KWHttpRequest aRequest) {
		// Adds "?" only when at least one parameter exists, so a request with no parameters
		// returns the url unchanged. queryGameInfoByTwoCode depends on this: it puts its own
		// "?url=" into the url and adds no other parameters. Values pass through String.valueOf
		// and Uri.encode; keys are appended as they are.
		Map<String, Object> requestParams = aRequest.getRequestParams();
		Iterator<Map.Entry<String, Object>> iter = requestParams.entrySet().iterator(); 
		if (iter.hasNext()) {
			url += "?";
		}
		while (iter.hasNext()) { 
			Map.Entry<String, Object> entry = iter.next(); 
			String key = entry.getKey(); 
			String val = String.valueOf(entry.getValue());
			// Each pair ends with "&". For example, id=7 and keyword "a b" give
			// "id=7&keyword=a%20b&" before the last separator is trimmed. A null value becomes the
			// text "null".
			url += key+"="+Uri.encode(val)+"&";
		}

		// Strips the single trailing "&" left by the loop, so "...?id=7&" becomes "...?id=7". With
		// no parameters there is nothing to strip.
		if(url.endsWith("&")){
			return url.substring(0, url.length()-1);
		}else{
			return url;
		}
	}

	//http post方式
	private HashMap<String, String> buildHttpPostParams(KWHttpRequest aRequest) {
		// Copies each remaining request parameter into a String map for AjaxParams. Values go
		// through String.valueOf, so ints become decimal text, booleans become "true" or "false",
		// and null becomes "null". "url" is not included because execHttpRequest removed it first.
		HashMap<String, String> result = new HashMap<String, String>();
		Map<String, Object> requestParams = aRequest.getRequestParams();
		Iterator<Map.Entry<String, Object>> iter = requestParams.entrySet().iterator(); 
		while (iter.hasNext()) { 
			Map.Entry<String, Object> entry = iter.next(); 
			String key = entry.getKey(); 
			String val = String.valueOf(entry.getValue());
			result.put(key, val);
		}

		return result;
	}


	/*
	 * HTTPListener接口
	 */
	//不同的处理类型
	@Override
	public void completed(KWHttpResponse aResponse, int requestID) {
		// Reached only from MyAjaxCallBack.onSuccess, after the body parsed into a non-null
		// jsonResult. The parsers rely on this, since they call results.toString() without a null
		// check. The Message takes the request ID as what, so the Handler switches on the same ID
		// that was passed to the request method.
		Message msg = handler.obtainMessage();
		msg.what = requestID;
		//json结果
		NJsonObject results = aResponse.jsonResult;
		
		// Chooses the parser by request ID, not by URL, so one ID must be used consistently in the
		// request method, in this switch and in the Handler. Parsers catch JSONException and
		// return what they built so far, so obj may be an empty or partly filled result rather
		// than an error.
		switch (requestID) {
		//推荐类游戏列表
		case 1:
		// All of these IDs expect the same response shape, data.games as an array of game objects,
		// and so share one list parser.
		case 3:
		case 4:
		case 6:
		case 11:
		case 259:
		case 260:
		case 279:
			msg.obj = parseRecommendGameList(results);
			break;
		//专题推荐游戏列表
		case 2:
			msg.obj = parseSpecialRecommendGameList(results);
			break;
		//排行榜
		case 5:
			msg.obj = parseRankList(results);
			break;
			//攻略列表
		case 7:
			msg.obj = parseGuideList(results);
			break;
			//游戏对应的相关推荐游戏列表
		case 8:
			msg.obj = parseRelativeRecommendGameList(results);
			break;
			//评论列表
		case 9:
			msg.obj = parseCommentList(results);
			break;
		//游戏详情页攻略列表
		case 10:
			msg.obj = parseGuideListForGameDetail(results);
			break;
		//搜索界面攻略列表
		case 12:
			msg.obj = parseGuideListForSearch(results);
			break;
			//提交评论
		case 13:
			// Comment and feedback replies are handed whole to model constructors instead of being
			// parsed here, so reading ok or data is left to those classes.
			msg.obj = new CommentSubmitModel(results);
			break;
		//提交反馈
		case 14:
			msg.obj = new FeedbackSubmitModel(results);
			break;
			//热词
		case 15:
			msg.obj = parsePopularKeyWords(results);
			break;
		//下载游戏
		case 17:
			{
				// A download start puts no obj in the message. Instead, each
				// game_id-to-download-id pair is written to the local database. The map has at
				// most one entry and is empty when data, game_id or id is missing; then nothing is
				// written, but the message is still sent.
				HashMap<Integer, String> downloadIdInfo = parseDownloadApp(results);
				Iterator<Integer> iterator = downloadIdInfo.keySet().iterator();
				while(iterator.hasNext()){
					int appId = iterator.next().intValue();
					String downloadId = downloadIdInfo.get(appId);
					KuaiWanDb kuaiWanDb = KuaiWanDb.getInstance(Config.currentContext);
					kuaiWanDb.updateDownloadIdByAppId(appId, downloadId);
				}
				break;
			}
		//升级
		case 18:
			msg.obj = parseGetUpdateAppList(results);
			break;
		//游戏详情
		case 19:
			msg.obj = parseGameDetail(results);
			break;
		//游戏所有信息
		case 20:
			msg.obj = parseGameAllInfo(results);
			break;
		//升级快玩
		case 21:
			msg.obj = parseGetUpdateKuaiWanResult(results);
			break;
		//搜索提示
		case 261:
			msg.obj = parseSearchWords(results);
			break;
		//专辑列表
		case 277:
			msg.obj = parseAlbumList(results);
			break;
		//专辑
		case 278:
			msg.obj = parseAlbumItemList(results);
			break;
		//游戏信息
		case 280:
			msg.obj = parseGameInfo(results);
			break;
			
		//快速登录
		case 8193:
			msg.obj = new LoginHardModel(results);
			break;
		//获取个人中心基础信息
		case 8194:
			msg.obj = new PersonInfoMode(results);
			break;
		//登出并快速登录
		case 8195:
			msg.obj = new LogoutAndLoginHard(results);
			break;
		//注册
		case 8196:
			// Several account replies (register, logout, account check, password, nickname, phone
			// binding, verify code) share BaseModel, so their Handler cases can read the same
			// fields.
			msg.obj = new BaseModel(results);
			break;
		//登出
		case 8197:
			msg.obj = new BaseModel(results);
			break;
		//生成账号
		case 8198:
			msg.obj = new GenerateAccountModel(results);
			break;
		//找回密码
		case 8199:
			msg.obj = new FindPasswordModel(results);
			break;
		//根据手机号设置新密码
		case 8200:
			msg.obj = new FindPasswordByMobile(results);
			break;
		//检查快玩号的可用性
		case 8201:
			msg.obj = new BaseModel(results);
			break;
		//修改密码
		case 8208:
			msg.obj = new BaseModel(results);
			break;
		//修改昵称
		case 8209:
			msg.obj = new BaseModel(results);
			break;
		//绑定手机号换绑手机号解绑手机号
		case 8210:
			msg.obj = new BaseModel(results);
			break;
		//获取手机验证码
		case 8211:
			msg.obj = new BaseModel(results);
			break;
		//充值/消费记录
		case 8212:
		case 8213:
			// Both record requests go through one parser that merges purchases and charges into a
			// single list.
			msg.obj = parseChargeExpenseList(results);
			break;
		case 12290:
			msg.obj = new PersonInfoMode(results);
			break;
		// Unlisted IDs still reach the Handler, with obj left null.
		default:
			break;
		}

		// Sent for every ID, including 17 and unlisted ones, so every request that completes
		// produces a message.
		msg.sendToTarget();
	}
	//判断返回是否成功
	private boolean responseIsOk(NJsonObject results) {
		// Reads the top-level "ok" flag. A null response counts as not ok instead of throwing.
		boolean ok = false;
		if (results != null) {
			ok = results.getBoolean("ok");
		}
		return ok;
	}

	//解析专题推荐的游戏列表
	private ArrayList<Asset> parseSpecialRecommendGameList(NJsonObject results) {
		// Walks data.games the same way as parseRecommendGameList but fills each Asset through
		// setSpecialRecommendGameInfos. A missing data or games key, or a bad element, ends the
		// loop and returns the items built so far.
		ArrayList<Asset> gameList = new ArrayList<Asset> ();
		LogUtil.e(results.toString());
		
		try {
			JSONArray arr = results.getJSONObject("data").getJSONArray("games");
				int length = arr.length();
				for(int i = 0; i < length; i++) {
					//获取游戏列表
					NJsonObject obj = new NJsonObject(arr.getJSONObject(i));
					//游戏详情
					Asset asset = new Asset();
					asset.setSpecialRecommendGameInfos(obj);
					gameList.add(asset);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return gameList;
	}

	//解析推荐的游戏列表
	private ArrayList<Asset> parseRecommendGameList(NJsonObject results) {
		// Builds one Asset per element of data.games using setRecommendGameInfos. JSON errors are
		// caught and printed, so the caller always gets a list. It is empty when data or games is
		// missing, or cut short at the first element that is not an object.
		ArrayList<Asset> gameList = new ArrayList<Asset> ();
		LogUtil.i(getClass(), "parseRecommendGameList", results.toString());

		try {
			JSONArray arr = results.getJSONObject("data").getJSONArray("games");
				int length = arr.length();
				for(int i = 0; i < length; i++) {
					//获取游戏列表
					NJsonObject obj = new NJsonObject(arr.getJSONObject(i));
					//游戏详情
					Asset asset = new Asset();
					asset.setRecommendGameInfos(obj);
					gameList.add(asset);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return gameList;
	}
	//游戏信息的解析，没有data时返回null
	private Asset parseGameInfo(NJsonObject results) {

		// Unlike the other single-game parsers, this returns null instead of an empty Asset when
		// data is absent or parsing fails. Handler code for ID 280 must check obj for null.
		Asset asset = new Asset();
		try {
			// optJSONObject serves as a presence test that does not throw. The throwing
			// getJSONObject runs only when data exists as an object.
			if (results.optJSONObject("data") == null) {
				asset = null;
			} else {
				NJsonObject jsObj = results.getJSONObject("data");
				asset.setRecommendGameInfos(jsObj);
			}	
		} catch (JSONException e) {
			e.printStackTrace();
			asset = null;
		}
		return asset;
	}
	/**
	 * Merges two arrays into one list: first every entry of data.purchases, then every entry of
	 * data.charges. Both go through ChargeExpenseModel, and nothing here marks which array an
	 * entry came from. For example, 2 purchases and 3 charges give 5 items, with the purchases at
	 * indexes 0 and 1.
	 */
	private ArrayList<ChargeExpenseModel> parseChargeExpenseList(NJsonObject results) {
		ArrayList<ChargeExpenseModel> chargeExpenseList = new ArrayList<ChargeExpenseModel> ();
		LogUtil.i(getClass(), "parseChargeExpenseList", results.toString());

		try {
				//获取data
				NJsonObject jsObj = results.getJSONObject("data");
				//获取消费列表
				JSONArray arr = jsObj.getJSONArray("purchases");
				int i = 0, length = arr.length();
				for(; i < length; i++) {
					//记录项
					NJsonObject obj = new NJsonObject(arr.getJSONObject(i));
					chargeExpenseList.add(new ChargeExpenseModel(obj));
				}
				
				//获取充值列表
				arr = jsObj.getJSONArray("charges");
				i = 0;
				length = arr.length();
				for(; i < length; i++) {
					//记录项
					NJsonObject obj = new NJsonObject(arr.getJSONObject(i));
					chargeExpenseList.add(new ChargeExpenseModel(obj));
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return chargeExpenseList;
	}
	
	//游戏详情
	private Asset parseGameDetail(NJsonObject results) {
		// Always returns a non-null Asset. When data is missing or setGameDetailInfo throws
		// JSONException, the caller gets it with only the fields filled before the failure.
		Asset asset = new Asset();
		LogUtil.i(getClass(), "parseGameDetail", results.toString());

		try {
				//获取data
				NJsonObject jsObj = results.getJSONObject("data");
				//游戏详情
				asset.setGameDetailInfo(jsObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return asset;
	}
	//解析相关游戏推荐列表
	private ArrayList<Asset> parseRelativeRecommendGameList(NJsonObject results) {
		// Parses data.games for related games through setRelativeRecommendGameInfos. A failure
		// gives an empty or shortened list, never null.
		ArrayList<Asset> gameList = new ArrayList<Asset> ();
		LogUtil.i(getClass(), "parseRelativeRecommendGameList", results.toString());

		try {
				//推荐游戏列表
				JSONArray arr = results.getJSONObject("data").getJSONArray("games");
				
				int i = 0, length = arr.length();
				for(; i < length; i++) {
					//获取游戏列表
					NJsonObject obj = new NJsonObject(arr.getJSONObject(i));
					//游戏详情
					Asset asset = new Asset();
					asset.setRelativeRecommendGameInfos(obj);
					gameList.add(asset);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return gameList;
	}
	/**
	 * Collects data.words as plain strings. It catches any Exception, not only JSONException, and
	 * returns the words read before a failure.
	 */
	private ArrayList<String> parseSearchWords(NJsonObject results) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			JSONArray arr = results.getJSONObject("data").getJSONArray("words");
			int len = arr.length();
			for (int i = 0; i < len; i++) {
				String text = arr.getString(i);
				list.add(text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	//游戏所有信息
	private Asset parseGameAllInfo(NJsonObject results) {
		// Same flow as parseGameDetail, but fills the Asset through setGameAllInfos. The result is
		// never null, though it may be unfilled.
		Asset asset = new Asset();
		LogUtil.i(getClass(), "parseGameAllInfo", results.toString());

		try {
				//获取data
				NJsonObject jsObj = results.getJSONObject("data");
				//游戏详情
				asset.setGameAllInfos(jsObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return asset;
	}
	//解析排行
	private ArrayList<Rank> parseRankList(NJsonObject results) {
		LogUtil.i(getClass(), "parseRankList", results.toString());
		ArrayList<Rank> rankList = new ArrayList<Rank>();

		try {
			// Rankings live under data.rankings, and each object goes to the Rank constructor. A
			// failure stops the loop and keeps the ranks built before it.
			JSONArray arr = results.getJSONObject("data").getJSONArray("rankings");
				int i = 0, length = arr.length();
				for(; i < length; i++) {
					//排行榜信息
					JSONObject obj = arr.getJSONObject(i);
					Rank rank = new Rank(obj);
					rankList.add(rank);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rankList;
	}
	//解析专辑列表
	private ArrayList<Album> parseAlbumList(NJsonObject results) {
		LogUtil.i(getClass(), "parseAlbumList", results.toString());
		ArrayList<Album> albumList = new ArrayList<Album>();

		try {
			// Here data itself is the album array, not an object wrapping one. A response shaped
			// like the game lists would therefore give an empty list.
			JSONArray arr = results.getJSONArray("data");
				int i = 0, length = arr.length();
				for(; i < length; i++) {
					//专辑信息
					JSONObject obj = arr.getJSONObject(i);
					Album album = new Album(obj);
					albumList.add(album);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return albumList;
	}
	//专辑详情页
	private AlbumItem parseAlbumItemList(NJsonObject results) {
		LogUtil.i(getClass(), "parseAlbumList", results.toString());
		// Starts as null, so a response without a data object returns null instead of an empty
		// AlbumItem.
		AlbumItem album = null;

		try {
			JSONObject obj = results.getJSONObject("data");
				//专辑信息
				album = new AlbumItem(obj);
				
				// The album's games come from the same response through parseRecommendGameList,
				// which reads data.games again. A failure inside it is caught there and leaves
				// games empty or shortened, while the AlbumItem is still returned.
				album.games = parseRecommendGameList(results);
				
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return album;
	}
	//解析攻略列表，返回攻略列表和总数
	private Vector parseGuideList(NJsonObject results) {
		LogUtil.i(getClass(), "parseGuideList", results.toString());
		// Returns a two-element Vector: index 0 is the ArrayList of Guide and index 1 is the
		// Integer data.total_number. Both are added only after the whole loop succeeds, so after
		// any JSON error the Vector is empty and the Handler must check its size before indexing.
		// For example, 10 guides out of 57 give [list of 10, 57].
		Vector v = new Vector();
		ArrayList<Guide> guideList = new ArrayList<Guide>();

		try {
				//获取data
				JSONObject jobj = results.getJSONObject("data");
				JSONArray arr = jobj.getJSONArray("guides");
				int totalNum = jobj.getInt("total_number");
				int i = 0, length = arr.length();
				for(; i < length; i++) {
					//攻略信息
					JSONObject obj = arr.getJSONObject(i);
					Guide guide = new Guide();
					guide.setGuideInfos(obj);
					guideList.add(guide);
				}
				v.add(guideList);
				v.add(totalNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return v;
	}
	//解析游戏详情页攻略列表
	private ArrayList<Guide> parseGuideListForGameDetail(NJsonObject results) {
		LogUtil.i(getClass(), "parseGuideListForGameDetail", results.toString());
		ArrayList<Guide> guideList = new ArrayList<Guide>();

		try {
			// Parses guides the same way as parseGuideList but returns only the list from
			// data.guides, without the total count.
			JSONArray arr = results.getJSONObject("data").getJSONArray("guides");
				int i = 0, length = arr.length();
				for(; i < length; i++) {
					//攻略信息
					JSONObject obj = arr.getJSONObject(i);
					Guide guide = new Guide();
					guide.setGuideInfos(obj);
					guideList.add(guide);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return guideList;
	}
	//解析搜索界面攻略列表
	private ArrayList<Guide> parseGuideListForSearch(NJsonObject results) {
		LogUtil.i(getClass(), "parseGuideListForSearch", results.toString());
		ArrayList<Guide> guideList = new ArrayList<Guide>();

		try {
			// Parses exactly like parseGuideListForGameDetail. ID 12 dispatches here and ID 10
			// goes there.
			JSONArray arr = results.getJSONObject("data").getJSONArray("guides");
				int i = 0, length = arr.length();
				for(; i < length; i++) {
					//攻略信息
					JSONObject obj = arr.getJSONObject(i);
					Guide guide = new Guide();
					guide.setGuideInfos(obj);
					guideList.add(guide);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return guideList;
	}
	//解析评论列表
	private ArrayList<Comment> parseCommentList(NJsonObject results) {
		LogUtil.i(getClass(), "parseCommentList", results.toString());
		ArrayList<Comment> commentList = new ArrayList<Comment>();

		try {
			// Each element of data.comments goes to the Comment constructor. Errors leave an empty
			// or shortened list.
			JSONArray arr = results.getJSONObject("data").getJSONArray("comments");
				int i = 0, length = arr.length();
				for(; i < length; i++) {
					//评论信息
					JSONObject obj = arr.getJSONObject(i);
					Comment comment = new Comment(obj);
					commentList.add(comment);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return commentList;
	}
	//解析热词
	private ArrayList<String> parsePopularKeyWords(NJsonObject results) {
		LogUtil.i(getClass(), "parsePopularKeyWords", results.toString());
		// Starts as null and is created only once data is known to be an array. A response without
		// a data array therefore returns null, not an empty list, and the Handler for ID 15 must
		// allow for that.
		ArrayList<String> keywordList = null;

		try {
			JSONArray arr = results.getJSONArray("data");

				int length = arr.length();
				// Sized to the array length up front. A non-string element stops the loop and
				// leaves a shorter list that is not null.
				keywordList = new ArrayList<String>(length);
				for(int i = 0; i < length; i++) {
					keywordList.add(arr.getString(i));

				}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return keywordList;
	}
	//处理评论回调
	private Object[] parseSumbitCommentCallback(NJsonObject results) {
		LogUtil.i(getClass(), "parseSumbitCommentCallback", results.toString());
		// Packs the submit-comment reply by position: index 0 holds data.time as a string and
		// index 1 the top-level ok flag. Slots not reached before a JSON error stay null.
		Object[] callbackResults = new Object[results.length()];

		try {
				//获取data
				callbackResults[0] = results.getJSONObject("data").getString("time");
				callbackResults[1] = results.getBoolean("ok");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return callbackResults;
	}

	//解析需要更新的app
	private ArrayList<LocalApp> parseGetUpdateAppList(NJsonObject results) {
		LogUtil.i(getClass(), "parseGetUpdateAppList", results.toString());
		// Every entry of data.games must have package_name, version_code, version_name, url and
		// id. The first entry missing any of these ends parsing, and only the apps before it are
		// kept.
		ArrayList<LocalApp> needUpdateLocalAppList = new ArrayList<LocalApp>();
		try {
			//获取data
			NJsonObject jsObj = results.getJSONObject("data");
			JSONArray jsArray = jsObj.getJSONArray("games");
			int length = jsArray.length();
			for(int i = 0; i < length; i++) {
				JSONObject jsObject = jsArray.getJSONObject(i);
				LocalApp localApp = new LocalApp();
				localApp.packageName = jsObject.getString("package_name");
				localApp.versionCode = jsObject.getInt("version_code");
				localApp.versionName = jsObject.getString("version_name");
				localApp.appUrl = jsObject.getString("url");
				localApp.id = jsObject.getInt("id");
				needUpdateLocalAppList.add(localApp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return needUpdateLocalAppList;
	}

	//解析下载游戏的downloadid
	private HashMap<Integer, String> parseDownloadApp(NJsonObject results) {
		LogUtil.i(getClass(), "parseDownloadApp", results.toString());
		// Reads data.game_id as the key and data.id as the download ID. The pair is stored only
		// after both reads succeed, so the map holds either one complete entry or nothing.
		HashMap<Integer, String> downloadIdInfo = new HashMap<Integer, String>();
		try {
			//获取data
			NJsonObject jsObj = results.getJSONObject("data");
			int appId = jsObj.getInt("game_id");
			String downloadId = jsObj.getString("id");
			downloadIdInfo.put(appId, downloadId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return downloadIdInfo;
	}

	//解析升级快玩的信息
	private HashMap<String, String> parseGetUpdateKuaiWanResult(NJsonObject results) {
		LogUtil.i(getClass(), "parseGetUpdateKuaiWanResult", results.toString());
		// Every field is read before anything is stored, so the map is all or nothing: it has all
		// twelve keys, or it is empty if any field is missing or cannot be converted.
		// psp_version_code is read as an int and stored as text (12 becomes "12"), so every value
		// is a string.
		HashMap<String, String> resultMap = new HashMap<String, String>();
		try {
			//获取data
			NJsonObject jsObj = results.getJSONObject("data");
			String update_url = jsObj.getString("update_url");
			String version_code = jsObj.getString("version_code");
			String update_log = jsObj.getString("update_log");
			String ion_p2p_url = jsObj.getString("ion_p2p_url");
			String rom_p2p_url = jsObj.getString("rom_p2p_url");
			String ion_version_code = jsObj.getString("ion_version_code");
			String rom_version_code = jsObj.getString("rom_version_code");
			String force_update = jsObj.getString("force_update");
			String client_p2p_url = jsObj.getString("client_p2p_url");
			String client_size = jsObj.getString("client_size");
			String psp_p2p_url = jsObj.getString("psp_p2p_url");
			int psp_version_code = jsObj.getInt("psp_version_code");
			resultMap.put("update_url", update_url);
			resultMap.put("version_code", version_code);
			resultMap.put("ion_version_code", ion_version_code);
			resultMap.put("rom_version_code", rom_version_code);
			resultMap.put("update_log", update_log);
			resultMap.put("ion_p2p_url", ion_p2p_url);
			resultMap.put("rom_p2p_url", rom_p2p_url);
			resultMap.put("force_update", force_update);
			resultMap.put("client_p2p_url", client_p2p_url);
			resultMap.put("client_size", client_size);
			resultMap.put("psp_p2p_url", psp_p2p_url);
			resultMap.put("psp_version_code", psp_version_code+"");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultMap;
	}

	@Override
	public void exception(Exception e, int netState, int requestID) {
		LogUtil.i(getClass(), "exception", e.getMessage());
		// Only net states 4097, 4098 and 4099 are forwarded. All three become one Handler message
		// with what 4098 and the failing request ID in arg1, so the Handler cannot tell them
		// apart. MyAjaxCallBack passes 4098 for transfer failures and 4099 when the body did not
		// parse; any other state is only logged.
		if(netState == 4098
				|| netState == 4097
				|| netState == 4099) {
			Message msg = handler.obtainMessage();
			msg.what = 4098;
			msg.arg1 = requestID;
			msg.sendToTarget();
		}
	}

	@Override
	public void netStatus(String netStatus, int requestID) {
		// Only logs. No message reaches the Handler for status updates.
		LogUtil.i(getClass(), "netStatus", netStatus);
	}

	//专题推荐游戏列表
	@Override
	public void getSpecialRecommendList(String urlString, int requestID) {
		LogUtil.i(getClass(), "getSpecialRecommendList", "urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		// Every request method follows the same pattern: create a KWHttpRequest carrying the ID,
		// put the named parameters and "url", then call execHttpRequest. Where the url is put does
		// not matter, because execHttpRequest removes it before building the parameters.
		request.putString("url", urlString);
		addResolutionFilter(request);
		//执行请求
		execHttpRequest(request);
	}
		
	//首页推荐游戏列表
	@Override
	public void getRecommendList(int pageNum, int pageSize, String urlString, int requestID) {
		LogUtil.i(getClass(), "getRecommendList", "pageNum=" + pageNum + ",pageSize=" + pageSize + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		// Paged list requests use the names pagenum and pagesize. The values are ints that become
		// decimal text, so page 2 of size 20 adds pagenum=2&pagesize=20.
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		addResolutionFilter(request);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	//专辑详情页
	@Override
	public void getAlbumItemList(int pageNum, int pageSize, String urlString, int requestID) {
		LogUtil.i(getClass(), "getAlbumItemList", "pageNum=" + pageNum + ",pageSize=" + pageSize + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		// The album detail request sends page and page_size, not the pagenum and pagesize names
		// that the other list requests use.
		request.putInt("page", pageNum);
		request.putInt("page_size", pageSize);
		addResolutionFilter(request);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}
	//最新游戏列表
	@Override
	public void getNewGameList(int pageNum, int pageSize, String urlString,int requestID) {
		LogUtil.i(getClass(), "getNewGameList", "pageNum=" + pageNum + ",pageSize=" + pageSize + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		addResolutionFilter(request);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	//个人中心充值
	@Override
	public void getPersonalRechargeList(int pageNum, int pageSize,
			String urlString, String online_token,int requestID) {
		LogUtil.i(getClass(), "getPersonalRechargeList", "pageNum=" + pageNum + ",pageSize=" + pageSize + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		// The caller's online_token is sent along with the paging parameters.
		request.putString("online_token", online_token);
		addResolutionFilter(request);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}
	
	//个人中心 消费记录
	@Override
	public void getPersonalExpenseList(int pageNum, int pageSize, String urlString, String online_token, int requestID) {
		LogUtil.i(getClass(), "getPersonalExpenseList", "pageNum=" + pageNum + ",pageSize=" + pageSize + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		request.putString("online_token", online_token);
		addResolutionFilter(request);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}
	
	//最热游戏列表
	@Override
	public void getHotGameList(int pageNum, int pageSize, String urlString,int requestID) {
		LogUtil.i(getClass(), "getHotGameList", "pageNum=" + pageNum + ",pageSize=" + pageSize + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		addResolutionFilter(request);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}
	
	//排行榜
	@Override
	public void getTopList(String urlString, int requestID) {
		LogUtil.i(getClass(), "getHotGameList", "urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("url", urlString);
		addResolutionFilter(request);
		//执行请求
		execHttpRequest(request);
	}
	
	//专辑列表
	@Override
	public void getAlbumList(String urlString, int requestID) {
		LogUtil.i(getClass(), "getAlbumList", "urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("url", urlString);
		addResolutionFilter(request);
		//执行请求
		execHttpRequest(request);
	}
	
	//排行内容
	@Override
	public void getTopContentList(String id,int pageNum, int pageSize, String urlString,int requestID) {
		LogUtil.i(getClass(), "getTopContentList", "pageNum=" + pageNum + ",pageSize=" + pageSize + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		// The ranking is named by the string id parameter, sent alongside the paging values.
		request.putString("id", id);
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		addResolutionFilter(request);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	//攻略列表
	@Override
	public void getGuideList(int pageNum, int pageSize, String urlString, int requestID) {
		LogUtil.i(getClass(), "getGuideList", "pageNum=" + pageNum + ",pageSize=" + pageSize + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	//相关推荐游戏列表
	@Override
	public void getRelativeRecommendList(int appId, String urlString, int requestID) {
		LogUtil.i(getClass(), "getRelativeRecommendList", "appId=" + appId + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putInt("id", appId);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	//评论列表
	@Override
	public void getCommentList(int pageNum, int pageSize, int appId, String urlString, int requestID) {
		LogUtil.i(getClass(), "getCommentList", "appId=" + appId + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putInt("id", appId);
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		request.putString("url", urlString);
		addResolutionFilter(request);
		//执行请求
		execHttpRequest(request);
	}

	//搜索界面
	@Override
	public void getSearchGameList(int pageNum, int pageSize, String keyword, String skeyword, String suggestOnly, String urlString, int requestID) {
		LogUtil.i(getClass(), "getSearchGameList", "keyword=" + keyword + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("keyword", keyword);
		// skeyword and suggest are added only when not blank. An empty value leaves the key out
		// entirely instead of sending an empty parameter.
		if (!StringUtils.isBlank(skeyword)) {
			request.putString("skeyword", skeyword);
		}

		if (!StringUtils.isBlank(suggestOnly)) {
			request.putString("suggest", suggestOnly);
		}
		//已登陆
		if(!StringUtils.isBlank(TempConstants.account_online_token)){
			request.putString("online_token", TempConstants.account_online_token);
		}

		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		request.putString("url", urlString);
		addResolutionFilter(request);
		//执行请求
		execHttpRequest(request);
	}
	//搜索界面攻略列表
	@Override
	public void getSearchGuideList(int pageNum, int pageSize, String keyword, String urlString, int requestID) {
		LogUtil.i(getClass(), "getSearchGuideList", "keyword=" + keyword + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("keyword", keyword);
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		request.putString("url", urlString);

		//执行请求
		execHttpRequest(request);
	}

	//检测可以更新的游戏列表
	@Override
	public void getUpdateList(ArrayList<LocalApp> localAppList, String urlString, int requestID) {
		LogUtil.i(getClass(), "getUpdateList", "size=" + localAppList.size() + ",urlString=" + urlString + ",requestID=" + requestID);
		//拼接包名，以逗号分隔
		StringBuffer packageNames = new StringBuffer();
		int size = localAppList.size();
		for(int i = 0; i < size; i++) {
			LocalApp localApp = localAppList.get(i);
			LogUtil.i(getClass(), "getUpdateList", "package_name=" + localApp.packageName + ",version_code=" + localApp.versionCode);
			if(i < size-1)
				packageNames.append(localApp.packageName + ",");
			else packageNames.append(localApp.packageName);
		}
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("package_names", packageNames.toString());
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	//App迁移队列
	@Override
	public ArrayList<LocalApp> getMovedList() {
		return null;
	}

	//更新App
	@Override
	public void updateApp(ArrayList<LocalApp> localAppList, String urlString, int requestID) {
	}

	//更新快玩
	@Override
	public void updateKuaiWan(int versionCode, String urlString, int requestID) {
		LogUtil.i(getClass(), "updateKuaiWan", "versionCode=" + versionCode + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putInt("version_code", versionCode);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	//提交评论
	@Override
	public void submitComment(Comment comment, String hwid, String online_token, int appId, String urlString, int requestID) {
		LogUtil.i(getClass(), "submitComment", "comment=" + comment.toString() + ",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		// Author, device name and content come from the Comment object; hwid and the login token
		// are separate arguments. Rating is sent as an int.
		request.putInt("id", appId);
		request.putString("author", comment.author);
		request.putString("device_name", comment.device_name);
		request.putString("hwid", hwid);
		request.putString("online_token", online_token);
		request.putString("content", comment.content);
		request.putInt("rating", comment.rating);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	//意见反馈
	@Override
	public void feedback(String content, String qq, String email, String hwid, String online_token, String device_name, String urlString, int requestID) {
		LogUtil.i(getClass(), "feedback", "content=" + content + ",qq=" + qq + ",email=" + email + ",hwid" + hwid +",device_name"+device_name+",urlString=" + urlString + ",requestID=" + requestID);
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		// Unlike the search request, no field is skipped when blank; every argument is put exactly
		// as given.
		request.putString("content", content);
		request.putString("qq", qq);
		request.putString("email", email);
		request.putString("hwid", hwid);
		request.putString("online_token", online_token);
		request.putString("device_name", device_name);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void clearCache() {
	}

	//热词
	@Override
	public void getPopularKeyWords(String urlString, int requestID) {
		LogUtil.i(getClass(), "getPopularKeyWords",  ",urlString=" + urlString + ",requestID=" + requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	//游戏详情
	@Override
	public void getGameDetail(int appID, String url, int requestID){
		LogUtil.i(getClass(), "getGameDetail",  ",urlString=" + url + ",requestID=" + requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("url", url);
		request.putInt("id", appID);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void getGameAllInfo(int appID, String url, int requestID) {
		LogUtil.i(getClass(), "getGameAllInfo",  ",urlString=" + url + ",requestID=" + requestID);
		// Builds exactly the same parameters as getGameDetail. Only the request ID decides, in
		// completed, whether the reply fills the Asset through setGameDetailInfo or
		// setGameAllInfos.
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("url", url);
		request.putInt("id", appID);
		//执行请求
		execHttpRequest(request);
	}

	//游戏详情页攻略列表
	@Override
	public void getGuideListForGameDetail(int appID, int pageNum, int pageSize, String urlString, int requestID) {
		LogUtil.i(getClass(), "getGuideListForGameDetail",  ",urlString=" + urlString + ",requestID=" + requestID + "; appID=" + appID);
		// Combines the game id with paging parameters.
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("url", urlString);
		request.putInt("id", appID);
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		//执行请求
		execHttpRequest(request);
	}

	//搜索界面攻略列表
	@Override
	public void getGuideListForSearch(int pageNum, int pageSize, String keyWord, String urlString, int requestID) {
		LogUtil.i(getClass(), "getGuideListForGameDetail",  ",urlString=" + urlString + ",requestID=" + requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("url", urlString);
		request.putString("keyword", keyWord);
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		addResolutionFilter(request);
		//执行请求
		execHttpRequest(request);
	}
	//分辨率
	private void addResolutionFilter(KWHttpRequest request) {
	}

	//下载游戏
	@Override
	public void startDownload(int appId, String url, int requestID) {
		LogUtil.i(getClass(), "startDownload",  ",urlString=" + url + ",requestID=" + requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("url", url);
		request.putInt("id", appId);
		//执行请求
		execHttpRequest(request);
	}
	//取消下载游戏
	@Override
	public void cancelDownload(String appId, String downloadId, String url, int requestID) {
		LogUtil.i(getClass(), "cancleDownload",  ",urlString=" + url + ",requestID=" + requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("url", url);
		// Here id carries the download ID, not the game ID as in startDownload; the game goes
		// under game_id, both as strings.
		request.putString("id", downloadId);
		request.putString("game_id", appId);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void finishDownload(String appId, String downloadId,
			String urlString, int requestID) {
		LogUtil.i(getClass(), "finishDownload",  ",urlString=" + urlString + ",requestID=" + requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("url", urlString);
		request.putString("id", downloadId);
		request.putString("game_id", appId);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void loginHard(String channel, String hwid, int login, String t, String s, String urlString, int requestID) {
		LogUtil.e(channel, login, hwid, t, s, urlString,requestID);
		// Whether these fields travel as a POST body or a GET query depends only on the host
		// prefix of urlString, which execHttpRequest checks.
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("channel", "android");
		request.putInt("login", login);
		request.putString("hwid", hwid);
		request.putString("t", t);
		request.putString("s", s);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void login(String account, String cookie, int create_cookie, String password, String request_token, String t, String s, String urlString, int requestID) {
		LogUtil.e(account, create_cookie, t, s, urlString, requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("account", account);
		request.putString("cookie", cookie);
		request.putInt("create_cookie", 1);
		request.putString("password", password);
		request.putString("request_token", request_token);
		request.putString("t", t);
		request.putString("s", s);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void logout(String online_token, String urlString, int requestID) {
		LogUtil.e(urlString, requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("online_token", online_token);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void logoutAndLoginHard(String online_token, String urlString, int requestID) {
		LogUtil.e(urlString, requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("online_token", online_token);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void regist(String username, String password, String urlString, int requestID) {
		LogUtil.e(username, urlString, requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("account", username);
		request.putString("password", password);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void checkAccount(String account, String urlString, int requestID) {
		LogUtil.e(account, urlString, requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("account", account);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void generateAccount(String urlString, int requestID) {
		LogUtil.e(urlString, requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void findPassword(String email, String mobile, String mobile_verify, String urlString, int requestID) {
		LogUtil.e(email, mobile, urlString, requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("email", email);
		request.putString("mobile", mobile);
		request.putString("mobile_verify", mobile_verify);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void resetPasswordByMobile(String account, String user_id, String password, String reset_verify, String urlString, int requestID) {
		LogUtil.e(account, user_id, urlString, requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("account", account);
		request.putString("user_id", user_id);
		request.putString("password", password);
		request.putString("reset_verify", reset_verify);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void modifyPassword(String old_password, String new_password, String online_token, String urlString, int requestID) {
		LogUtil.e(urlString, requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("old_password", old_password);
		request.putString("new_password", new_password);
		request.putString("online_token", online_token);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void modifyNickname(String nick, String online_token, String urlString, int requestID) {
		LogUtil.e(nick, urlString, requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("nick", nick);
		request.putString("online_token", online_token);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void bindPhoneOrUnbindPhone(boolean unbind, String online_token, String mobile, String mobile_verify, String urlString, int requestID) {
		LogUtil.e(unbind, mobile, urlString, requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		// The boolean becomes "true" or "false" through String.valueOf in the parameter builders,
		// so one request serves both binding and unbinding.
		request.putBoolean("unbind", unbind);
		request.putString("online_token", online_token);
		request.putString("mobile", mobile);
		request.putString("mobile_verify", mobile_verify);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void getMobileVerify(String online_token, String mobile, String urlString, int requestID) {
		LogUtil.e(mobile, urlString, requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putString("online_token", online_token);
		request.putString("mobile", mobile);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	@Override
	public void uploadSpeedInfo(String speedInfo, String urlString, int requestID) {
		LogUtil.e(speedInfo, urlString, requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		//编码
		request.putString("speedInfo", URLEncoder.encode(speedInfo));
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	//Flash游戏
	@Override
	public void getFlashGameList(int pageNum, int pageSize, String urlString, int requestID) {
		LogUtil.i(getClass(), "getFlashGameList", "pageNum=" + pageNum + ",pageSize=" + pageSize + ",urlString=" + urlString + ",requestID=" + requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		addResolutionFilter(request);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	//PSP游戏
	@Override
	public void getPSPGameList(int pageNum, int pageSize, String urlString, int requestID) {
		LogUtil.i(getClass(), "getPSPGameList", "pageNum=" + pageNum + ",pageSize=" + pageSize + ",urlString=" + urlString + ",requestID=" + requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		addResolutionFilter(request);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}

	//Rom游戏
	@Override
	public void getRomGameList(int pageNum, int pageSize, String urlString, int requestID) {
		LogUtil.i(getClass(), "getFlashGameList", "pageNum=" + pageNum + ",pageSize=" + pageSize + ",urlString=" + urlString + ",requestID=" + requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		request.putInt("pagenum", pageNum);
		request.putInt("pagesize", pageSize);
		addResolutionFilter(request);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}
	
	//搜索提示
	@Override
	public void getSearchWords(String text, String urlString, int requestID) {
		LogUtil.i(getClass(), "getSearchWords", "text="+ text + ", urlString=" + urlString + ",requestID=" + requestID);
		KWHttpRequest request = new KWHttpRequest(requestID);
		// The typed text is sent under the key q.
		request.putString("q", text);
		addResolutionFilter(request);
		request.putString("url", urlString);
		//执行请求
		execHttpRequest(request);
	}
	
	//二维码游戏信息查询
	@Override
	public void queryGameInfoByTwoCode(String twoCodeUrl,String urlString, int requestID) {
		//构造request
		KWHttpRequest request = new KWHttpRequest(requestID);
		addResolutionFilter(request);
		// The scanned URL is encoded and placed directly in the base url instead of being a
		// request parameter. Since no other parameters are added, buildHttpGetUrl appends no
		// second "?": base ".../info" with code text "a b" gives ".../info?url=a%20b".
		request.putString("url", urlString+"?url="+Uri.encode(twoCodeUrl));
		//执行请求
		execHttpRequest(request);
	}

	
	/**
	 * Connects the FinalHttp callbacks for one request back to this service. It keeps the
	 * KWHttpRequest only to recover its requestID when the response or failure arrives.
	 */
	class MyAjaxCallBack<T> extends AjaxCallBack<T>{

		private KWHttpRequest mRequest;

		public MyAjaxCallBack(KWHttpRequest request) {
			this.mRequest = request;
		}

		@Override
		public void onStart() {}

		@Override
		public void onSuccess(T t) {
			//http返回数据处理
			KWHttpResponse response = new KWHttpResponse(t+"");
			// The body is turned into text with t+"" (a null body becomes "null") and parsed by
			// KWHttpResponse. When that gives no JSON, the request is reported as failure state
			// 4099 instead of reaching completed, so the parsers never receive a null object.
			if(response != null) {
				if(response.jsonResult==null) {
					exception(new Exception("parse data error,please get send request again~~"),
							4099,
							this.mRequest.requestID);
				} else {
					completed(response, this.mRequest.requestID);
				}
			}
		}

		@Override
		public void onLoading(long count, long current) {}

		@Override
		public void onFailure(Throwable t, String strMsg) {
			//异常处理
			super.onFailure(t, strMsg);
			Log.e("", "onFailure"+strMsg);
			exception(new Exception(strMsg+""),
					4098,
					this.mRequest.requestID);
		}
	}
}
