/*
 * Collects a comment text and star rating in a dialog and posts them through a KuaiWanAdapter,
 * which sends its results back as messages to this dialog's handler. Submit builds a Comment and
 * sends it. The handler then closes the dialog and passes the comment to GameDetailActivity, or
 * shows an error, or, on an expired token, logs in again and submits once more. isCommiting blocks
 * repeated taps while a request is pending, and app_id is sent with each request, so setAppId must
 * be called before submitting or 0 is sent.
 */
package com.solletia.kuaiwan.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Toast;

import com.solletia.kuaiwan.GameDetailActivity;
import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Comment;
import com.solletia.kuaiwan.data.CommentSubmitModel;
import com.solletia.kuaiwan.personalcenter.model.LoginHardModel;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.personalcenter.util.SharepreferanceUtil;
import com.solletia.kuaiwan.utils.DeviceUtils;
import com.solletia.kuaiwan.utils.LogUtil;

public class CommentDialog extends Dialog {
    private static final String TAG = "CommentDialog";
    private Context mContext;
    private GameDetailActivity mActivity;
    private int app_id;
    private KuaiWanAdapter adapter = null;
    private EditText et_conent = null;
    private Button btn_submit = null;
    private Button btn_cancel = null;
    private RatingBar ratingBar = null;
    private ProgressBar progressBar = null;
    /**
     * True from a submit until the handler settles its reply; the submit button checks it.
     */
    private boolean isCommiting = false;
    private Comment comment = null;

    public CommentDialog(Context context, int theme, GameDetailActivity activity) {
        super(context, theme);
        mContext = context;
        this.mActivity = activity;
    }

    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            LogUtil.d(TAG, "handleMessage", "msg.what = " + msg.what);
            // What 13 carries a CommentSubmitModel; on success the server time is copied into the
            // local comment before the comment is handed to the activity.
            if (msg.what == 13) {
                CommentSubmitModel model = (CommentSubmitModel) msg.obj;
                if (model.ok) {
                    Toast.makeText(mContext, "评论发表成功!", Toast.LENGTH_SHORT).show();
                    comment.time = model.time;
                } else {
                    if (model.reason.equals("INVALID_TOKEN")) {
                        // token expired: log in again, then resubmit
                        preLogin();
                        // Returns without clearing isCommiting, so the submit button stays blocked
                        // and the progress bar stays shown until the login reply arrives.
                        return;
                    } else if (model.reason.equals("ERR.MUZZLEDUSER")) {
                        Toast.makeText(mContext, R.string.error_comment_silent,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "评论发表失败!", Toast.LENGTH_SHORT).show();
                    }
                    // Any other failure keeps the dialog open for another try.
                    progressBar.setVisibility(View.GONE);
                    isCommiting = false;
                    return;
                }
                // Reached on success only; comment.time is the server's.
                mActivity.onSubmitCommentResult(comment);
                dismiss();
            } else if (msg.what == 4098) {
                // What 4098 hides the progress bar and falls through to clear isCommiting, so the
                // dialog stays open and submit can be tapped again.
                LogUtil.d(TAG, "handleMessage", "msg.what = " + msg.what);
                Toast.makeText(mContext, "网络连接出错,请重试!", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            } else if ((msg.what == 8193)) {
                // What 8193 carries the LoginHardModel that answers preLogin.
                LoginHardModel loginModel = (LoginHardModel) msg.obj;
                // Cleared before the resubmit, which sets it again while its request is pending.
                isCommiting = false;
                handleLoginHard(loginModel);
                return;
            } else {
                // Any other code shows the generic failure toast and leaves the progress bar as it
                // is.
                LogUtil.d(TAG, "handleMessage", "msg.what = " + msg.what);
                Toast.makeText(mContext, "评论发表失败!", Toast.LENGTH_SHORT).show();
            }
            isCommiting = false;
        }
    };

    /**
     * The title feature has to be requested before setContentView, which Android enforces; the
     * adapter is created last and sends its replies to this handler.
     */
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_comment_submit_dialog);
        initUi();
        setListener();
        adapter = new KuaiWanAdapter(handler);
    }

    public void setAppId(int appId) {
        this.app_id = appId;
    }

    private void initUi() {

        et_conent = (EditText) findViewById(R.id.comment_content);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        ratingBar = (RatingBar) findViewById(R.id.comment_ratingBar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

    }

    /**
     * Builds a fresh Comment on each call, replacing the one the handler last used; text that is
     * only whitespace shows a toast, sends nothing and leaves isCommiting false.
     */
    private void submitComment() {
        String content = et_conent.getText().toString();
        // The rating bar value is doubled and truncated: 3.5 stars gives 7, and 4 stars gives 8.
        int rating = (int) (ratingBar.getRating() * 2);
        comment = new Comment();
        comment.content = content;
        comment.rating = rating;
        if (TempConstants.IS_LOGIN) {
            comment.author = TempConstants.personInfo.nick;
        } else {
            comment.author = "匿名用户";
        }
        comment.device_name = Config.DEVICE_NAME;
        LogUtil.d(TAG, "submitComment", "call submit comment!");
        if (content.trim().equals("")) {
            Toast.makeText(mContext, "小样儿,话都不说一句,还想评论!", Toast.LENGTH_SHORT).show();
        } else {
            adapter.submitComment(comment, DeviceUtils.getDeviceID(mContext),
                    TempConstants.online_token, app_id);
            progressBar.setVisibility(View.VISIBLE);
            isCommiting = true;
        }
    }

    /**
     * Requests a login for this device, and the reply arrives as what 8193. new_user is 0 when a
     * stored cookie exists and 1 when it is empty, and time is in whole seconds since the epoch.
     */
    private void preLogin() {
        String channel = "android";
        String hwid = DeviceUtils.getDeviceID(mContext);
        String time = (System.currentTimeMillis() / 1000) + "";
        String sign = "";
        int new_user = SharepreferanceUtil.getCookie(mContext).length() > 0 ? 0
                : 1;

        adapter.loginHard(channel, hwid, new_user, time, sign);
    }

    /**
     * A successful login is stored in TempConstants, and submitComment runs again, re-reading the
     * text and rating from the views; a failed login only shows a toast.
     */
    private void handleLoginHard(LoginHardModel obj) {
        if (obj.ok) {
            TempConstants.loginHardModel = obj;
            submitComment();
        } else {
            Toast.makeText(mContext, "评论发表失败!", Toast.LENGTH_SHORT).show();
        }
    }

    private void setListener() {
        btn_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap while a request is pending only shows a wait toast.
                if (!isCommiting) {
                    submitComment();
                } else {
                    Toast.makeText(mContext, "正在上传评论,请稍等...", Toast.LENGTH_SHORT).show();
                }

            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
