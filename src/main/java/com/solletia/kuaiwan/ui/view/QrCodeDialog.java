/*
 * Wraps an Android Dialog that shows an asset's icon, name and version, a title and up to three
 * buttons. The setters only store values, and show() applies them to the views and displays the
 * dialog once, guarded by mShowing. The window is sized as a fraction of the screen in initDialog,
 * and button clicks are forwarded to the stored listeners with the Dialog and a BUTTON_ constant.
 */
package com.solletia.kuaiwan.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.data.Asset;

public class QrCodeDialog {
	/**
	 * Set by the first show() and never cleared here, so later show() calls do nothing.
	 */
	private boolean mShowing;
	private CharSequence mPositiveButtonText;
	private CharSequence mNegativeButtonText;
	private CharSequence mMiddleButtonText;
	private Button negativeButton;
	private Button positiveButton;
	private Button middleButton;
	private Dialog mDialog;
	public static final int BUTTON_POSITIVE = 1;
	public static final int BUTTON_NEGATIVE = 2;
	public static final int BUTTON_MIDDEN = 3;
	private Context mContext;
	private GameIconView gamelist_item_icon ;
	private TextView gamelist_item_name;
	private TextView gamelist_item_version;
	/**
	 * Fractions of the screen's width and height for the window; a value of 0 is replaced by a
	 * default in initDialog.
	 */
	private float ratioWidth;
	private float ratioHeight;
	private boolean showMiddleButton = false;
	private OnDialogButtonClickListener mPositiveButtonListener;
	private OnDialogButtonClickListener mNegativeButtonListener;
	private OnDialogButtonClickListener mMiddleButtonListener;
	private CharSequence content;
	private CharSequence title;
	private Asset asset;
	private TextView titleView;

	/**
	 * Must be called before show(), which reads iconUrl, appName and versionName from the asset.
	 */
	public void setAsset(Asset asset) {
		this.asset = asset;
	}

	public QrCodeDialog(Context context) {
		mShowing = false;
		this.mContext = context;
		initDialog();
	}

	public QrCodeDialog(Context c, float ratioWidth, float ratioHeight) {
		mShowing = false;
		this.mContext = c;
		this.ratioWidth = ratioWidth;
		this.ratioHeight = ratioHeight;
		initDialog();
	}

	/**
	 * The middle-button flag is read only inside initDialog, so it must be set here rather than
	 * afterwards.
	 */
	public QrCodeDialog(Context c, float ratioWidth, float ratioHeight,
			boolean showMiddleButton) {
		mShowing = false;
		this.mContext = c;
		this.ratioWidth = ratioWidth;
		this.ratioHeight = ratioHeight;
		this.showMiddleButton = showMiddleButton;
		initDialog();
	}

	private void initDialog() {
		// 加载布局
		View mView = LayoutInflater.from(mContext).inflate(
				R.layout.layout_system_qrcode_dialog, null);
		mDialog = new Dialog(mContext);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(mView);
		Window mWindow = mDialog.getWindow();
		// 设置透明背景
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		// 设置宽度
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		DisplayMetrics outMetrics = new DisplayMetrics();
		mWindow.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int screenWidth = outMetrics.widthPixels;
		int screenHeight = outMetrics.heightPixels;
		// Defaults are 0.9 and 0.4, e.g. a 1080x1920 screen gives a 972x768 window.
		if (ratioWidth == 0)
			ratioWidth = 0.9f;
		if (ratioHeight == 0)
			ratioHeight = 0.4f;
		lp.width = (int) (screenWidth * ratioWidth);
		lp.height = (int) (screenHeight * ratioHeight);// 设置高度
		mWindow.setAttributes(lp);

		// 加载控件
		positiveButton = ((Button) mView.findViewById(R.id.positive_button));
		negativeButton = ((Button) mView.findViewById(R.id.negative_button));
		middleButton = ((Button) mView.findViewById(R.id.middle_button));
		gamelist_item_icon = ((GameIconView) mView.findViewById(R.id.gamelist_item_icon));
		gamelist_item_name = ((TextView) mView.findViewById(R.id.gamelist_item_name));
		gamelist_item_version = ((TextView) mView.findViewById(R.id.gamelist_item_version));
		// With the middle button shown, the negative and middle buttons share one params object
		// with a 10 px left margin.
		if (showMiddleButton) {
			middleButton.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 0, 0, 0);
			negativeButton.setLayoutParams(params);
			middleButton.setLayoutParams(params);
		}
		titleView = ((TextView) mView.findViewById(R.id.title));

		// Each click handler reads its listener field at click time, so listeners set after
		// construction still take effect; the dialog is not dismissed here.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPositiveButtonListener != null)
					mPositiveButtonListener.onClick(mDialog, BUTTON_POSITIVE);
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNegativeButtonListener != null)
					mNegativeButtonListener.onClick(mDialog, BUTTON_NEGATIVE);
			}
		});
		middleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMiddleButtonListener != null)
					mMiddleButtonListener.onClick(mDialog, BUTTON_MIDDEN);

			}

		});
	}

	public void setCancelAble(boolean cancelable) {
		mDialog.setCancelable(cancelable);
	}

	/**
	 * The text is applied only in show(); a null listener makes show() hide this button.
	 */
	public void setNegativeButton(CharSequence text,
			OnDialogButtonClickListener listener) {
		this.mNegativeButtonListener = listener;
		this.mNegativeButtonText = text;

	}

	public void setPositiveButton(CharSequence text,
			OnDialogButtonClickListener listener) {
		this.mPositiveButtonListener = listener;
		this.mPositiveButtonText = text;
	}

	public void setMiddleButton(CharSequence text,
			OnDialogButtonClickListener listener) {
		this.mMiddleButtonListener = listener;
		this.mMiddleButtonText = text;
	}

	public void setContent(CharSequence content) {
		this.content = content;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
	}

	public void show() {
		if (!mShowing) {
			mShowing = true;
			titleView.setText(title);
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The drawable returned now may be replaced later by the callback when the icon
			// finishes loading.
			Drawable drawable = imageLoader.loadImage(0,
					asset.iconUrl, 0,
					new ImageLoader.ImageLoaderCallbackListener() {

						@Override
						public void loadImageCompleted(String imageUrl,
								int resource, Drawable drawable) {
							if (gamelist_item_icon != null)
								gamelist_item_icon.setIcon(drawable);
						}

					});// 加载游戏icon图片
			gamelist_item_name.setText(asset.appName);
			gamelist_item_version.setText(asset.versionName);
			gamelist_item_icon.setIcon(drawable);
			// A button with no listener is set to GONE and never becomes visible again in this
			// class.
			if (mPositiveButtonListener != null) {
				positiveButton.setText(mPositiveButtonText);
			} else
				positiveButton.setVisibility(View.GONE);
			if (mNegativeButtonListener != null)
				negativeButton.setText(mNegativeButtonText);
			else
				negativeButton.setVisibility(View.GONE);
			// Only the text is set; the middle button's visibility depends on the constructor
			// flag, not on this listener.
			if (mMiddleButtonListener != null) {
				middleButton.setText(mMiddleButtonText);
			}

			mDialog.show();
		}
	}

	/**
	 * which is one of BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_MIDDEN.
	 */
	public interface OnDialogButtonClickListener {
		public void onClick(Dialog dialog, int which);
	}
}
