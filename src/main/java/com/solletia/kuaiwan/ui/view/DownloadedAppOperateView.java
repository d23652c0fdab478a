/*
 * Builds a drop-down popup with two rows for a downloaded app: one starts the app and the other
 * opens its detail screen. Each row swaps its button image on press and release, and acts on
 * release after first closing the popup. menuShowFlag guards show and close, so repeated calls
 * neither stack nor re-dismiss the window. The back key or a touch outside the content also closes
 * it.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.solletia.kuaiwan.GameDetailActivity;
import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.utils.LogUtil;

public class DownloadedAppOperateView implements View.OnTouchListener {

    private Context mContext;
    
    private DownloadApp downloadedApp;

    private LayoutInflater inflater = null;
    private View view = null;
    private View startAppLayout;
    private View commentAppLayout;
    private Button btnStartApp;
    private Button btnCommentApp;
    private PopupWindow window;
    private int position;

    private Handler mHandler;

    /**
     * The view and the popup are built once here; position is only stored.
     */
    public DownloadedAppOperateView(Context context, DownloadApp downloadedApp, int position) {

        mContext = context;

        this.downloadedApp = downloadedApp;
        
        this.position = position;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initView();

        setListener();
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public View getView() {
        return view;
    }

    public void initView() {
        // Inflated without a parent, so the root's own layout params are ignored and the popup
        // sizes set below apply.
        view = inflater.inflate(R.layout.layout_downloadedapp_operate, null);
        btnStartApp = (Button) view.findViewById(R.id.btn_start_app);
        btnCommentApp = (Button) view.findViewById(R.id.btn_comment_app);

        startAppLayout = view.findViewById(R.id.layout_start_app);
        commentAppLayout = view.findViewById(R.id.layout_comment_app);
        
        window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup receives key events, which lets the content view's key listener see
        // the back key.
        window.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Coordinates are relative to the content view, so a negative value or one beyond
                // its size means a touch outside; returning false leaves the event to normal
                // handling.
                if (event.getX() < 0 || event.getY() < 0
                        || event.getX() > view.getWidth()
                        || event.getY() > view.getHeight()) {
                    close();
                }
                return false;
            }
        });
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    close();
                }
                return false;
            }
        });
        // The row layouts' touch listeners carry the actions, not the buttons.
        btnStartApp.setFocusable(false);
        btnCommentApp.setFocusable(false);
        // Popup width is the configured device width less 30 pixels, so 720 gives 690.
        window.setWidth(Config.DEVICE_WITHD - 30);
    }

    /** 标志窗口是否是展开状态 **/
    private boolean menuShowFlag = false;

    /**
     * Ignored while already shown, so a second call neither re-anchors nor stacks the window.
     */
    public void show(View anchor, int xoff, int yoff) {
        if (!menuShowFlag) {
            menuShowFlag = true;
            window.showAsDropDown(anchor, xoff, yoff);
        }
    }

    public void close() {
        if (menuShowFlag) {
            window.dismiss();
            menuShowFlag = false;
        }
    }

    private void setListener() {
        startAppLayout.setOnTouchListener(this);
        commentAppLayout.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        int action = event.getAction();
        // Down and up are consumed so the row keeps getting the gesture; other actions return
        // false and leave the button image unchanged.
        boolean flag = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                LogUtil.i(getClass(), "onTouch", "ACTION_DOWN");
                changeButtonBg(id, true);
                flag = true;
                break;
            case MotionEvent.ACTION_UP:
                LogUtil.i(getClass(), "onTouch", "ACTION_UP");
                changeButtonBg(id, false);
                go(id);
                flag = true;
                break;
        }
        return flag;
    }

    /**
     * Ids other than the two rows are ignored.
     */
    private void changeButtonBg(int id, boolean down) {
        switch (id) {
            case R.id.layout_start_app:
                if (down) {
                    btnStartApp
                            .setBackgroundResource(R.drawable.ic_startgame_pressed);
                } else {
                    btnStartApp
                            .setBackgroundResource(R.drawable.ic_startgame_norm);
                }
                break;
            case R.id.layout_comment_app:
                if (down) {
                    btnCommentApp
                            .setBackgroundResource(R.drawable.ic_comment_pressed);
                } else {
                    btnCommentApp
                            .setBackgroundResource(R.drawable.ic_comment_norm);
                }
                break;
        }
    }

    private void go(int id) {
        // The popup closes before the null check, so a tap dismisses it even when nothing is
        // launched.
        close();
        if (downloadedApp == null || mContext == null) {
            return;
        }
        switch (id) {
            case R.id.layout_start_app:
                PackageManager pm = mContext
                        .getPackageManager();
                Intent intent;
                // getLaunchIntentForPackage returns null when the package has no launcher entry or
                // is not installed, and then nothing starts.
                intent = pm
                        .getLaunchIntentForPackage(downloadedApp.packageName);
                if (intent != null) {
                    mContext.startActivity(intent);
                }
                break;
            case R.id.layout_comment_app:
                Intent mIntent = new Intent(mContext,GameDetailActivity.class);
                Bundle mBundle = new Bundle();
                // The detail screen gets from_flag 116 and a minimal Asset that holds only the app
                // id and package name.
                mBundle.putInt("from_flag", 116);
                Asset data = new Asset();
                data.appId = downloadedApp.appId;
                data.pkgName = downloadedApp.packageName;
                mBundle.putSerializable("data", data);
                mIntent.putExtras(mBundle);
                mContext.startActivity(mIntent);
                break;
        }
    }
}
