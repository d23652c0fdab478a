/*
 * Logs a handset into a Wi-Fi captive portal and out again, keeping the portal URLs and the last
 * result codes in one shared singleton. loginPortal fetches the given redirect page. If the body
 * contains the online marker, it treats the network as already open. Otherwise it scrapes a login
 * URL out of the page, following one Refresh link first if there is one, and hands it to
 * loginWithRetry, which calls login up to three times. login posts the decrypted credentials,
 * reads the ResponseCode and, on code 50, saves the LogoffURL that logoutPortal uses; both public
 * calls are synchronized on the instance.
 */
package com.dallario.wifi.network.portal;

import android.content.Context;

import com.dallario.wifi.DES;
import com.dallario.wifi.HandsetUtil;
import com.dallario.wifi.IChinaNetWifiCallback;
import com.dallario.wifi.IConstants;
import com.dallario.wifi.ILogger;
import com.dallario.wifi.PingUtil;
import com.dallario.wifi.Utils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class PortalWebCaller implements IConstants {
	/**
	 * Account of the last successful login; only loginWithRetry sets it, and loginPortal uses it
	 * to skip logging the same account in again.
	 */
	private String currentAccountCode;
	private String logoutUrl;
	private String loginUrl;
	/**
	 * Reset to empty at the start of every login call; afterwards it holds the reply's
	 * ResponseCode text, or "50"/"100" chosen by the ping fallback.
	 */
	private String loginCode = "";
	private String logoutCode;
	/**
	 * Stored by loginPortal so that login can ping it when the portal reply gives no success code.
	 */
	private String pingNetUrl;
	private ILogger logger;
	
	
	/**
	 * Private, so the static instance returned by getInstance is the only one and all callers
	 * share its URLs and codes.
	 */
	private PortalWebCaller() {
	}
	
	private void log(String s) {
		if (logger != null) {
			logger.log(s);
		}
	}
	
	public void setLogger(ILogger logger) {
		this.logger = logger;
	}
	
	private static PortalWebCaller instance = new PortalWebCaller();
	
	public static PortalWebCaller getInstance() {
		return instance;
	}
	
	/**
	 * Restores the logout URL that setLogoutUrl persisted under the same key, so logoutPortal can
	 * use it without a fresh login.
	 */
	public void init(Context context) {
		this.logoutUrl = Utils.get(context, "com.dallario.wifi.portal_logout_url");
	}
	
	/**
	 * Unlike setLogoutUrl, this keeps the URL in memory only; the context argument is not used.
	 */
	void setLoginUrl(Context context, String url) {
		this.loginUrl = url;
	}
	
	/**
	 * Also persists the URL under the key that init reads back.
	 */
	void setLogoutUrl(Context context, String url) {
		this.logoutUrl = url;
		Utils.save(context, "com.dallario.wifi.portal_logout_url", url);
	}
	
	public String getLoginCode() {
		return loginCode;
	}
	
	public String getLogoutCode() {
		return logoutCode;
	}
	
	/**
	 * 主动获取登录URL、登录。
	 * <br>注意，需要在非UI线程执行本方法
	 * @return 1:在线；3:网络不通；0:其它失败
	 */
	public synchronized int loginPortal(Context context, String redirectURL,
			IChinaNetWifiCallback cb, String account, String passwd, String pingNetUrl) {
		int result = 0;	// 还没连接
		if (Utils.isEmpty(account) 
					|| Utils.isEmpty(passwd)) {
			return result;
		}

		this.pingNetUrl = pingNetUrl;
		cb.onConnectProgress(70, "尝试连接网络");
		HttpGet httpGet = new HttpGet(redirectURL);
		// 设置User-Agent
		httpGet.addHeader("User-Agent", "CDMA+WLAN");
		HttpClient client = Caller.getNewHttpClient();
		client.getParams().setParameter("http.connection.timeout", 3000);
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 20*1000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 20*1000);
		HttpResponse httpResp = null;
		
		try {
			log("try to connect baidu");
			httpResp = client.execute(httpGet);
			int statusCode = httpResp.getStatusLine().getStatusCode();
			log("connect baidu, response code = " + statusCode);
			if (statusCode == 200) {
				String strResult = EntityUtils.toString(httpResp.getEntity());
				// Strips newlines and tabs so the single-line regexes below, whose .* cannot cross
				// line breaks, can match across the whole page.
				strResult = strResult.replaceAll("\n", "");
				strResult = strResult.replaceAll("\t", "");
				log("first access baidu return: " + strResult);
				
				// 访问百度的情况
				if (strResult.contains("baidu")) {
					log("access baidu success");
					
					// 如果是相同的账号，直接退出
					if (currentAccountCode != null && currentAccountCode.equals(account)) {
						return 1;
					}
					
					// 否则，需要先登录一次
					if (loginUrl != null) {
						loginWithRetry(context, account, passwd);
					}
					return 1;
				}
				// 返回其它Refresh页面的情况
				else {
					// The groups are greedy, so group 3 runs from the last <a href=" after
					// "Refresh" up to the final "> in the page.
					String rexString1 = "(.*Refresh.*)(<a href=\")(.*)(\">)(.*)";
					cb.onConnectProgress(80, "获取登录url");
					Pattern pattern1 = Pattern.compile(rexString1);
					Matcher matcher1 = pattern1.matcher(strResult);
					if (matcher1.find()) {
						MatchResult mResult = matcher1.toMatchResult();

						String url = mResult.group(3);
						log("get redirect url: " + url);

						httpGet.setURI(URI.create(url));
						// 设置User-Agent
						httpGet.addHeader("User-Agent", "CDMA+WLAN");
						httpResp = client.execute(httpGet);
						
						log("response getStatusCode: "
								+ httpResp.getStatusLine().getStatusCode());
						if (httpResp.getStatusLine().getStatusCode() != 200) {
							log("get redirect content failed " + strResult);
							return 0;
						}
						// This body is not stripped of newlines, so the LoginURL pattern below
						// matches only if the opening and closing tags sit on one line.
						strResult = EntityUtils.toString(httpResp.getEntity());
						log("get redirect content: " + strResult);
					}
					
					// 继续访问登录
					String rexString2 = "(.*)(<LoginURL>)(.*)(</LoginURL>)(.*)";

					Pattern pattern2 = Pattern.compile(rexString2);
					Matcher matcher2 = pattern2.matcher(strResult);
					if (matcher2.find()) {
						cb.onConnectProgress(90, "登录服务器");
						MatchResult mResult = matcher2.toMatchResult();
						
						String url = mResult.group(3);
						setLoginUrl(context, url);
						log("get last login url: " + url);
					} else {
						// Fallback when there is no LoginURL tag: it rebuilds the URL around the
						// first occurrence of the marker text in an attribute value.
						String rexString3 = "(ct10000.*)";
						Pattern pattern3 = Pattern.compile(rexString3);
						Matcher matcher3 = pattern3.matcher(strResult);
						if (matcher3.find()) {
							int index = strResult.indexOf("ct10000");
							if (index == -1) {
								log("get login url error ");
								return 0;
							} else {
								String beforeString = strResult.substring(0, index);
								String endString = strResult.substring(index, strResult.length());
								String beforTmp = beforeString.substring(beforeString.lastIndexOf("=") + 1, beforeString.length());
								if(beforTmp.startsWith("\"")||beforTmp.startsWith("'")){
									beforTmp = beforTmp.substring(1);
								}
								String endTmp = endString.split("\"")[0];
								if(endTmp.indexOf("'") != -1){
									endTmp = endTmp.split("'")[0];
								}
								String url = beforTmp + endTmp;
								setLoginUrl(context, url);
								log("get last login url: " + url);
							}
						} else {
							return 0;
						}
					}
					
					// loginUrl不为空才login
					if (loginUrl != null) {
						// 需要重试
						boolean ok = loginWithRetry(context, account, passwd);
						if (ok) {
							return 1;
						} else {
							return 0;
						}
					}
					return 0;
				}
			} else {
				log("server response error, return code = " + statusCode);
				result = 0;
			}
		}  catch (Exception e) {
			String err = e.toString();
			log(err);
			// 只要不是访问不通，则都认为解析失败
			if (err != null && err.length() > 0) {
				err = err.toLowerCase();
				if (err.indexOf("unknownhostexception") > -1
						|| err.indexOf("unable to resolve host") > -1) {
					return 3;
				} else if (err.indexOf("refused") > -1
						|| err.indexOf("timed out") > -1) {
					return 3;
				}
			}
		} finally {
			// Runs on every exit, including the early returns of 1 and 3, so each call releases
			// its own client.
			client.getConnectionManager().shutdown();
		}
		
		// Reached only after a non-200 first response or an unclassified exception. Clearing
		// loginUrl here means the online branch will not reuse a stale URL.
		setLoginUrl(context, null);			// 登陆失败后将LoginUrl置为null，全部重新拉取

		return result;
	}
	
	/**
	 * Stops at the first success, after at most three attempts; each login call builds a fresh
	 * client. The account is recorded only on success, so a failed account is retried on the next
	 * loginPortal call.
	 */
	private boolean loginWithRetry(Context context, String account, String passwd) {
		boolean ok = false;
		for (int i = 0; i < 3; i++) {
			if (ok) {
				break;
			}
			ok = login(context, loginUrl, account, passwd);
		}
		
		// 登陆成功才记录
		if (ok) {
			currentAccountCode = account;
		}
		
		return ok;
	}
	
	/**
	 * 访问注销URL，进行注销
	 * @return true:登出成功；false:登出失败
	 */
	public synchronized boolean logoutPortal(String account, String passwd) {
		boolean result = false;
		// Falls back to a fixed portal logout address when nothing was saved or restored.
		String logoutURL = logoutUrl;
		if (Utils.isEmpty(logoutURL)) {
			logoutURL = "https://wlan.ct10000.com/portal2/ClientLogout.do";
		}
		
		// 如果帐号密码为空，则不注销
		if (Utils.isEmpty(account) 
				|| Utils.isEmpty(passwd)) {
			return result;
		}
		
		log("logout portal,url=" + logoutURL);
		HttpClient httpclient = Caller.getNewHttpClient();
		HttpGet httpget = new HttpGet(logoutURL);
			// 设置User-Agent
		httpget.addHeader("User-Agent", "CDMA+WLAN");
		try {
			HttpResponse httpResponse = httpclient.execute(httpget);

			String strResult = EntityUtils.toString(httpResponse.getEntity());
			// 返回注销成功XML
			log("portal function logout return string: " + strResult);
			String rexString = "(.*)(<ResponseCode>)(.*)(</ResponseCode>)(.*)";
			Pattern pattern = Pattern.compile(rexString);
			Matcher matcher = pattern.matcher(strResult);
			if (matcher.find()) {
				MatchResult mResult = matcher.toMatchResult();
				String responseCode = mResult.group(3);
				// Only ResponseCode 150 counts as logged out; a missing tag, another code or an
				// IOException leaves false.
				if ("150".equals(responseCode)) {
					result = true;
				}
			}

		} catch (IOException e1) {
		}
		
		return result;
	}

	
	/**
	 * 
	 * @param url 登录地址
	 * @param account 登录帐号
	 * @param passwd 登录密码
	 * @return true:login 成功；false:login 失败
	 */
	boolean login(Context context, String url, String account, String passwd) {
		// Resetting first means a return before any reply leaves getLoginCode empty rather than
		// showing a stale code.
		loginCode = "";
		// 如果帐号密码为空，则不登录
		if (Utils.isEmpty(url) 
				|| Utils.isEmpty(account)
				|| Utils.isEmpty(passwd)) {
			return false;
		}
	
		HttpClient client = Caller.getNewHttpClient();
		HttpPost httppost = new HttpPost(url);
		// 设置User-Agent
		httppost.addHeader("User-Agent", "CDMA+WLAN");
		
		List <NameValuePair> params = new ArrayList<NameValuePair>();  
		// Account and password arrive DES-encrypted and are decrypted only to build the form body.
		params.add(new BasicNameValuePair("UserName", DES.decrypt(account)));
		params.add(new BasicNameValuePair("Password", DES.decrypt(passwd)));
		params.add(new BasicNameValuePair("button", "Login"));
		params.add(new BasicNameValuePair("FNAME", "0"));
		params.add(new BasicNameValuePair("bVersion", "3.0.0.1"));
		params.add(new BasicNameValuePair("OriginatingServer", "http://www.baidu.com"));

		HttpResponse response = null;
		try {
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			response = client.execute(httppost);
			String strResult = EntityUtils.toString(response.getEntity());
			log("portal function login url: " + url + "; return string: "
					+ strResult);
			if (strResult != null) {
				String rexString = "(.*)(<ResponseCode>)(.*)(</ResponseCode>)(.*)";  
				Pattern pattern = Pattern.compile(rexString);  
				Matcher matcher = pattern.matcher(strResult);
				
				if (matcher.find()) {
					MatchResult mResult = matcher.toMatchResult();

					// The raw group text is compared as-is, without trimming, so a value such as "
					// 50" would not count as success.
					loginCode = mResult.group(3);

					if ("50".equals(loginCode)) {
						// 登录成功后，保存服务器返回的logoutURL
						rexString = "(.*)(<LogoffURL>)(.*)(</LogoffURL>)(.*)"; 
						pattern = Pattern.compile(rexString);
						matcher = pattern.matcher(strResult);

						if (matcher.find()) {
							mResult = matcher.toMatchResult();
							String logoutURL = mResult.group(3);
							setLogoutUrl(context, logoutURL);
						}
						return true;
					}
				}
				// When the reply has no ResponseCode, or a code other than 50, success is judged
				// by connectivity. If HandsetUtil.isConnectedChinaNet is true and pingNetUrl
				// answers within 3000 ms, the code is forced to "50"; otherwise it is set to
				// "100".
				if (HandsetUtil.isConnectedChinaNet(context)) {
					boolean hasConn = PingUtil.isReachable(pingNetUrl, 3000);
					if (hasConn) {
						loginCode = "50";
						return true;
					} else {
						loginCode = "100";
					}
				}
				return false;
			}
			// This is the same ping fallback for a null body, but an unreachable ping here leaves
			// loginCode empty instead of "100".
			if (HandsetUtil.isConnectedChinaNet(context)) {
				boolean hasConn = PingUtil.isReachable(pingNetUrl, 3000);
				if (hasConn) {
					loginCode = "50";
					return true;
				}
			}
			log("login portal fail: the server return null ");
		} catch (Exception e) {
			String err = e.toString();
			log(err);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return false;
	}
}
