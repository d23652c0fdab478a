/*
 * Shows one ad for an ad space in a WebView that is built on first use. setParameters is the entry
 * point: its first call builds the WebView and loads either a cached snapshot ad or a bundled
 * default image. setCurrentAdInfo loads an ad on the UI thread and prefers its local cache file. A
 * touch on the WebView opens the ad's click link and flags the ad as clicked.
 */
package com.dallario.wifi.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dallario.wifi.Utils;

public class AdView extends RelativeLayout {

	/**
	 * In centred mode the WebView is 250 dp tall; in banner mode it is 50 dp.
	 */
	public static int DISPLAY_MODE_CENTER = 0;

	public static int DISPLAY_MODE_BANNER = 1;

	private String spaceId;

	private int displayMode = DISPLAY_MODE_BANNER;

	private WebView webView;

	AdInfo currentAdInfo;

	public AdView(Context context) {
		super(context);

	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	/**
	 * adInfo must not be null, because its display time is set before anything else runs. The load
	 * is posted to the view's message queue so that the WebView is used only on the UI thread.
	 */
	public void setCurrentAdInfo(AdInfo adInfo) {
		this.currentAdInfo = adInfo;
		currentAdInfo.setDisplayTime(Utils.dateFormat());
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					if (webView == null) {
						createWebView();
					}
					final String adUrl = currentAdInfo.getAdUrl();
					if (AdUtils.fileExist(getContext(), adUrl)) {
						webView.loadUrl("file://" + AdUtils.getAdCachePath(getContext(), adUrl));
					} else {
						webView.loadUrl(adUrl);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		post(run);
	}

	public int getDisplayMode() {
		return displayMode;
	}

	/**
	 * Only the first setParameters call reads this flag, so set it before that call to suppress
	 * the default image.
	 */
	private boolean isShowDefaultAd = true;

	public void setParameters(int displayMode, String spaceCode) {
		// The mode is stored before createWebView because the WebView height is fixed from it at
		// creation; later calls change the field but never resize the view.
		this.displayMode = displayMode;
		this.spaceId = spaceCode;
		if (webView == null) {
			createWebView();
			final AdInfo adInfo = AdCacheManager.getInstance().getSnapshot(getContext(), spaceId);
			if (adInfo == null) {
				// 显示默认图片。
				if (isShowDefaultAd) {
					if (displayMode == DISPLAY_MODE_CENTER) {
						webView.loadUrl("file:///android_asset/chinanet_default250.jpg");
					} else {
						webView.loadUrl("file:///android_asset/chinanet_default50.jpg");
					}
				}
			} else {
				setCurrentAdInfo(adInfo);
				// 将广告数据加入到加载失败的列表里
				AdCacheManager.getInstance().putFailedAdInfo(adInfo);
			}
		}
	}

	private void createWebView() {
		final Context context = getContext();
		webView = new WebView(context);
		// Sizes are in dp, scaled to pixels: at density 2.0 a banner is 640 x 100 px and a centred
		// ad is 640 x 500 px.
		final float scale = this.getResources().getDisplayMetrics().density;
		final int adWidth = (int) (320 * scale);
		final int adHeight;
		if (displayMode == DISPLAY_MODE_BANNER) {
			adHeight = (int) (50 * scale);
		} else {
			adHeight = (int) (250 * scale);
		}
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adWidth, adHeight);
		// -1 is RelativeLayout.TRUE, so this rule centres the WebView.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		addView(webView, params);

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (currentAdInfo != null) {
						if (!Utils.isEmpty(currentAdInfo.getClickUrl())) {
							final Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(currentAdInfo.getClickUrl()));
							getContext().startActivity(intent);
						}
						// The ad is marked clicked on any press, even when it has no click link.
						currentAdInfo.setClicked(true);
					}
				}
				// Returning false leaves the event for the WebView to handle as well.
				return false;
			}
		});
	}

	public String getSpaceId() {
		return spaceId;
	}

	public boolean isShowDefaultAd() {
		return isShowDefaultAd;
	}

	public void setShowDefaultAd(boolean isShowDefaultAd) {
		this.isShowDefaultAd = isShowDefaultAd;
	}
}
