/*
 * Shows one game guide as a web page inside the app and lets the user download, install or open
 * the game it belongs to. The guide and a display flag arrive as intent extras; the UI is built
 * from them, then a background CheckThread sends an HTTP HEAD request to the guide URL and reports
 * back through mHandler, which either loads the page or shows a retryable error view. The download
 * buttons read the game's current install state from AppStateUtils and pick an action: start a
 * download, launch the installed app, or install a stored package. Lifecycle callbacks keep the
 * app-wide activity list, the shared Config.currentContext and a service notification in step.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.components.SystemNotifierManager;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.data.Guide;
import com.solletia.kuaiwan.net.KWNetUtils;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.ui.view.MarqueeTextView;
import com.solletia.kuaiwan.ui.view.NetErrorCenterView;
import com.solletia.kuaiwan.ui.view.SystemMsgDialogThreeButton;
import com.solletia.kuaiwan.utils.AppInstallUtil;
import com.solletia.kuaiwan.utils.AppStateUtils;
import com.solletia.kuaiwan.utils.LogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class GuideDetailActivity extends Activity implements View.OnClickListener {
  private static final String TAG = "GuideDetailActivity";

  private ImageButton btnBack = null;
  private MarqueeTextView titleView = null;
  private WebView webView = null;
  private FrameLayout webViewLayout = null;
  private View errorView = null;
  private RelativeLayout footerLayout = null;
  private LinearLayout btnLayout = null;
  private LinearLayout progressLayout = null;
  private Button btn_detail = null;
  private Button btn_download = null;
  private Button btn_download_single = null;
  private Guide guide;
  /**
   * Stays -1 until getData reads the "flag" extra; initUi shows the single download button only
   * when it equals 123.
   */
  private int flag = -1;
  private KuaiWanAdapter adapter = null;
  /**
   * Records which of the two download buttons was last pressed.
   */
  Button downloadButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.layout_guide_detail_activity);
    // Later code (onClick, startDownload) reaches the package manager and application context
    // through this shared static, so it is set here and again in onResume.
    Config.currentContext = this;
    adapter = new KuaiWanAdapter(mHandler);
    // Order matters: getData must fill guide and flag before initUi reads them, and the views must
    // exist before the check thread's result reaches mHandler.
    getData();
    initUi();
    checkAndloadData();
  }

  private void getData() {
    Intent intent = getIntent();
    // Expects the extras to carry a serializable Guide under "data" and an int under "flag".
    guide = (Guide) intent.getExtras().getSerializable("data");
    flag = intent.getExtras().getInt("flag");
    LogUtil.i("guideDetail", "getData", "guide.appName = " + guide.appName);
    LogUtil.i("guideDetail", "getData", "guide.appId = " + guide.appId);
    LogUtil.i("guideDetail", "getData", "guide.appSize = " + guide.appSize);
    LogUtil.i("guideDetail", "getData", "guide.pkgName = " + guide.packageName);
    LogUtil.i("guideDetail", "getData", "guide.title = " + guide.title);
    LogUtil.i("guideDetail", "getData", "guide.guideId = " + guide.guideId);
    LogUtil.i("guideDetail", "getData", "guide.httpUrl = " + guide.httpUrl);
    LogUtil.i("guideDetail", "getData", "guide.icon_url = " + guide.icon_url);

  }

  private void initUi() {
    btnBack = (ImageButton) findViewById(R.id.btn_guide_back);
    btnBack.setOnClickListener(this);
    titleView = (MarqueeTextView) findViewById(R.id.title);
    titleView.setText(guide.title);

    webView = (WebView) findViewById(R.id.webView1);
    WebSettings webSettings = webView.getSettings();
    webSettings.setAppCacheEnabled(false);
    webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

    // The loading overlay stays visible until the page reports full progress, then it is hidden.
    webView.setWebChromeClient(new WebChromeClient() {
      public void onProgressChanged(WebView view, int newProgress) {

        LogUtil.d(TAG, "newProgress = " + newProgress);

        if (newProgress == 100) {

          progressLayout.setVisibility(View.GONE);
        }
        super.onProgressChanged(view, newProgress);
      }

    });

    webViewLayout = (FrameLayout) findViewById(R.id.webView_Layout);
    footerLayout = (RelativeLayout) findViewById(R.id.footerLayout);
    btnLayout = (LinearLayout) findViewById(R.id.btnLayout);
    progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
    errorView = findViewById(R.id.net_error_center);
    ((NetErrorCenterView) errorView).setOnRefreshListener(new NetErrorCenterView.OnRefreshListener() {
      public void onRefresh() {
        errorView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        retryLoadData();
      }
    });

    btn_detail = (Button) findViewById(R.id.btn_gamedetail);
    btn_download = (Button) findViewById(R.id.btn_download);
    btn_download_single = (Button) findViewById(R.id.btn_download_single);

    btn_detail.setOnClickListener(this);
    btn_download.setOnClickListener(this);
    btn_download_single.setOnClickListener(this);

    // Flag 123 hides the two-button bar (detail plus download) and shows a lone download button
    // instead.
    if (flag == 123) {
      btnLayout.setVisibility(View.GONE);
      btn_download_single.setVisibility(View.VISIBLE);
    } else {
      btnLayout.setVisibility(View.VISIBLE);
      btn_download_single.setVisibility(View.GONE);
    }

    // Element 0 is a numeric state code and element 1 its label; state 0 has its label replaced by
    // a fixed download caption, so both buttons show the same text and style.
    String[] appState = AppStateUtils.getAppStateTextByPackageName(guide.toAsset());
    int appStateFlag = Integer.parseInt(appState[0]);
    String appStateText = appState[1];
    if (appStateFlag == 0) {
      appStateText = "下载游戏";
    }

    btn_download.setText(appStateText);
    btn_download_single.setText(appStateText);
    AppStateUtils.changeButtonStyle(btn_download, appStateFlag);
    AppStateUtils.changeButtonStyle(btn_download_single, appStateFlag);
  }

  /**
   * Created during construction on the main thread, so handleMessage runs there and may touch
   * views; the check thread only posts a "validResponse" boolean to it.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      boolean validResponse = msg.getData().getBoolean("validResponse");
      if (validResponse) {
        loadWebView();
      } else {
        progressLayout.setVisibility(View.GONE);
        handlerError();
      }
      // A valid result loads the page, leaving the overlay to be hidden by the progress callback;
      // an invalid one hides the overlay here and shows the error view.
      super.handleMessage(msg);
    }

  };

  private void retryLoadData() {
    checkAndloadData();
  }

  private void checkAndloadData() {
    // Each call starts a fresh thread, so every retry performs a new HEAD request.
    new CheckThread().start();
  }

  /**
   * Keeps the network check off the main thread and passes only its boolean result back through
   * mHandler.
   */
  public class CheckThread extends Thread {
    public void run() {
      boolean ifValid = validStatusCode(guide.guideUrl);
      Message msg = new Message();
      Bundle bundle = new Bundle();
      bundle.putBoolean("validResponse", ifValid);
      msg.setData(bundle);
      mHandler.sendMessage(msg);
    }
  }

  private void loadWebView() {
    webView.loadUrl(guide.guideUrl);
  }

  private void handlerError() {

    if (errorView != null) {
      errorView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns true for any status not starting with 4 or 5: 404 gives "404", which starts with "4",
   * so false; 200 or 302 give true. Any exception leaves valid false.
   */
  private boolean validStatusCode(String url) {
    boolean valid = false;
    HttpClient mHttpClient = new DefaultHttpClient();
    try {
      HttpHead httpHead = new HttpHead(url);
      HttpResponse response = mHttpClient.execute(httpHead);
      int statusCode = response.getStatusLine().getStatusCode();
      String statusCodeText = String.valueOf(statusCode);
      if (statusCodeText.startsWith("4") || statusCodeText.startsWith("5")) {
        valid = false;
      } else {
        valid = true;
      }
    } catch (Exception e) {
      LogUtil.e(TAG, e.getMessage());
    } finally {
      // Each call builds its own client, so its connection manager is shut down on every path,
      // including failure.
      mHttpClient.getConnectionManager().shutdown();
    }
    return valid;
  }

  /**
   * Recomputes the button labels and styles from the current app state so that changes made while
   * this screen was in the background show up on return.
   */
  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
    KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
    // Paired with removeActivity in onPause; onWindowFocusChanged reads the resulting count.
    application.addActivity(this);
    Config.currentContext = this;

    String[] appState = AppStateUtils.getAppStateTextByPackageName(guide.toAsset());
    int appStateFlag = Integer.parseInt(appState[0]);
    String appStateText = appState[1];
    if (appStateFlag == 0) {
      appStateText = "下载游戏";
    }

    btn_download.setText(appStateText);
    btn_download_single.setText(appStateText);
    AppStateUtils.changeButtonStyle(btn_download, appStateFlag);
    AppStateUtils.changeButtonStyle(btn_download_single, appStateFlag);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LogUtil.e(TAG, "onDestroy");

    // Drops the page history and cached files when the screen is destroyed, alongside the app
    // cache turned off in initUi.
    webView.clearHistory();
    webView.clearCache(true);

  }

  @Override
  protected void onPause() {
    super.onPause();

    MobclickAgent.onPause(this);
    KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
    application.removeActivity(this);

  }

  /**
   * Opens the game detail screen with the given asset and origin flag, then finishes this activity
   * so it is not left on the back stack.
   */
  private void startDetailActivity(Asset asset, int flag) {
    Intent intent = new Intent(this, GameDetailActivity.class);
    Bundle bundle = new Bundle();
    bundle.putInt("from_flag", flag);
    bundle.putSerializable("data", asset);
    intent.putExtras(bundle);
    startActivity(intent);
    finish();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_guide_back:
        finish();
        break;
      case R.id.btn_download:
      case R.id.btn_download_single: {
        // Builds an Asset from the guide's fields so the state lookup and DownloadService can work
        // with the same type as elsewhere.
        Asset asset = new Asset();
        asset.appId = guide.appId;
        asset.p2pUrl = guide.p2pUrl;
        asset.httpUrl = guide.httpUrl;
        asset.appName = guide.appName;
        asset.size = guide.appSize;
        asset.iconUrl = guide.icon_url;
        asset.pkgName = guide.packageName;
        asset.versionCode = guide.versionCode;
        if (v.getId() == R.id.btn_download) {
          downloadButton = btn_download;
        } else if (v.getId() == R.id.btn_download_single) {
          downloadButton = btn_download_single;
        }
        // State 0 or 2 starts a download, 9 launches the installed app, 4 or 7 installs a stored
        // package; any other state does nothing.
        int appStateFlag = Integer.parseInt(AppStateUtils.getAppStateTextByPackageName(asset)[0]);
        if (appStateFlag == 0
            || appStateFlag == 2) {
          // When the "only_wifi_download" setting is on and Wi-Fi is unavailable, a dialog is
          // shown instead of starting the download.
          boolean only_wifi_download = KuaiWanPrefs.getInstance(this).getBooleanValueForSetting(
              "only_wifi_download");
          if (only_wifi_download && !KWNetUtils.wiFiIsValiable()) {
            new SystemMsgDialogThreeButton(this).show();
          } else {
            // The clicked view is passed on so the download callback updates the button that was
            // pressed.
            startDownload(asset, (Button) v);
          }
        } else if (appStateFlag == 9) {
          PackageManager pm = Config.currentContext.getPackageManager();
          // The launch intent is null when the package has no launchable activity, and in that
          // case nothing happens.
          Intent intent = pm.getLaunchIntentForPackage(asset.pkgName);
          if (intent != null) {
            Config.currentContext.startActivity(intent);
          }
        } else if (appStateFlag == 4
            || appStateFlag == 7) {
          // Installs from the file URL stored for this app id; if none is recorded, the click does
          // nothing.
          String installUrl = KuaiWanDb.getInstance(this).getFileUrlByAppId(asset.appId);
          if (installUrl != null) {
            AppInstallUtil.install(Config.currentContext, installUrl);
          }
        }
      }
        break;

      case R.id.btn_gamedetail:
        // Only the app id is filled in, and the detail screen is opened with origin flag 114.
        Asset asset = new Asset();
        asset.appId = guide.appId;
        startDetailActivity(asset, 114);
        break;
      default:
        break;
    }

  }

  private void startDownload(Asset asset, final Button btn) {

    KuaiWanApplication kuaiwanApp = (KuaiWanApplication) Config.currentContext
        .getApplicationContext();
    DownloadService downloadService = kuaiwanApp.getDownloadService();
    DownloadApp downloadApp = new DownloadApp(asset);
    // Each state change reported by the service rewrites the button's text and style to match that
    // state.
    downloadService.startDownload(downloadApp, new DownloadService.AppDownloadCallBackListener() {
      @Override
      public void appStateChanged(String apkUrl, int state) {
        String text = AppStateUtils.getAppStateText(state);
        btn.setText(text);
        AppStateUtils.changeButtonStyle(btn, state);
      }
    }, true);

  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
    // Losing focus while no activity is registered (this one having left the list in onPause)
    // shows the service notification; regaining focus with one or more registered activities
    // cancels it.
    if (!hasFocus && application.getActivitySize() == 0) {
      SystemNotifierManager.getInstance(this).showServiceNotification();
    } else if (hasFocus && application.getActivitySize() > 0) {
      SystemNotifierManager.getInstance(this).cancleNotification(SystemNotifierManager.NOTIFY_SERVICE);
    }
  }

}
