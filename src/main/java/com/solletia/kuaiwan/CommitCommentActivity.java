/*
 * Collects a comment and a star rating for one app and submits them through KuaiWanAdapter, whose
 * replies arrive on this activity's Handler. The app id comes from the launching intent's "appid"
 * extra. A send sets isCommiting, so further taps only show a wait message until a reply clears
 * the flag. When the server refuses the token, the activity runs a device login and, if that
 * succeeds, resubmits the same form. On success the submitted Comment, stamped with the server
 * time, is returned to the caller with result code 1 and the activity closes.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Comment;
import com.solletia.kuaiwan.data.CommentSubmitModel;
import com.solletia.kuaiwan.personalcenter.model.LoginHardModel;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.personalcenter.util.SharepreferanceUtil;
import com.solletia.kuaiwan.utils.DeviceUtils;
import com.solletia.kuaiwan.utils.LogUtil;

public class CommitCommentActivity extends Activity {
	private KuaiWanAdapter adapter=null;
	private static final String TAG="CommentDialog";
	private Context mContext;
	private EditText et_conent=null;
	private Button btn_submit=null;
	private Button btn_cancel=null;
	private RatingBar ratingBar=null;
	private ProgressBar progressBar=null;
	private int app_id;
	RelativeLayout rlt_all;
	private boolean isCommiting=false;
	private Comment comment=null;
	
	private GameDetailActivity mActivity;
	protected void onCreate(Bundle savedInstanceState) {
		// Called before any content is set, because a window feature must be requested before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		app_id=getIntent().getIntExtra("appid", 0);
		mContext=this;
		
		// 0 is also what getIntExtra returns when the "appid" extra is absent; in that case the
		// activity closes without a layout, listeners or adapter.
		if(app_id==0){
			finish();
		}else{
			setContentView(R.layout.layout_comment_submit_dialog);
			initUi();
			setListener();
			// The adapter is given the handler for its replies; the handler is a field
			// initializer, so it already exists at this point.
			adapter=new KuaiWanAdapter(handler);
		}
		
	}
	
	public void setAppId(int app_id){
		this.app_id=app_id;
	}
	private void initUi(){
		et_conent=(EditText) this.findViewById(R.id.comment_content);
		btn_submit=(Button) this.findViewById(R.id.btn_submit);
		btn_cancel=(Button) this.findViewById(R.id.btn_cancel);
		ratingBar=(RatingBar) this.findViewById(R.id.comment_ratingBar);
		progressBar=(ProgressBar) this.findViewById(R.id.progressBar);
		
		rlt_all = (RelativeLayout) this.findViewById(R.id.rlt_all);
		rlt_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void submitComment(){
		String content=et_conent.getText().toString();
		// The bar's float stars are doubled and truncated, so 3.5 stars is sent as 7 and 5 stars
		// as 10.
		int rating=(int) (ratingBar.getRating()*2);
		comment=new Comment();
		comment.content=content;
		comment.rating=rating;
		// The author is the logged-in nickname from TempConstants, otherwise a fixed anonymous
		// label.
		if(TempConstants.IS_LOGIN){
			comment.author=TempConstants.personInfo.nick;
		}else{
			comment.author="匿名用户";
		}
		
		comment.device_name=Config.DEVICE_NAME;
		LogUtil.d(TAG, "submitComment", "call submit comment!");
		// Blank or whitespace-only text is rejected with a toast, and nothing is sent or flagged.
		if(content.trim().equals("")){
			Toast.makeText(mContext, "小样儿,话都不说一句,还想评论!", Toast.LENGTH_SHORT).show();
		}else{
			adapter.submitComment(comment, DeviceUtils.getDeviceID(mContext), TempConstants.online_token, app_id);
			progressBar.setVisibility(View.VISIBLE);
			isCommiting=true;
		}
	}
	private void preLogin(){
		String client_id="android";
		String hwid=DeviceUtils.getDeviceID(mContext);
		// Unix time in seconds, as a decimal string.
		String time=""+System.currentTimeMillis()/1000;
		String postfix="";
		String cookie=SharepreferanceUtil.getCookie(mContext);
		int is_reg=0;
		// is_reg is 1 only when no cookie is stored, and 0 when one exists.
		if(cookie.length()>0){
			is_reg=0;
		}else{
			is_reg=1;
		}
		adapter.loginHard(client_id, hwid, is_reg, time, postfix);
		
	}
	/**
	 * Reached after a token refusal. A successful login is stored globally before resubmitting, so
	 * the new submission reads the updated session.
	 */
	private void handleLoginHard(LoginHardModel obj) {
		if(obj.ok){
			TempConstants.loginHardModel=obj;
			submitComment();
			}else{
				Toast.makeText(mContext,"评论发表失败!",Toast.LENGTH_SHORT).show();
			}

	}
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			LogUtil.d(TAG, "handleMessage", "msg.what = "+msg.what);
			if(msg.what==13){
				// Code 13 is read as a CommentSubmitModel.
				CommentSubmitModel mModel=(CommentSubmitModel) msg.obj;
				if(mModel.ok){
					Toast.makeText(mContext,"评论发表成功!",Toast.LENGTH_SHORT).show();
					// The server's time is copied into the Comment so the caller receives it in
					// the result.
					comment.time=mModel.time;
				}else{
					//错误类型
					if("INVALID_TOKEN".equals(mModel.reason)){
						// Returns early, so the progress bar and isCommiting stay set while the
						// login and resubmit run.
						preLogin();
						return;
					}
					else if("ERR.MUZZLEDUSER".equals(mModel.reason)){
						Toast.makeText(mContext, R.string.error_comment_silent,  Toast.LENGTH_SHORT).show();
						return;
					}
					else{
						Toast.makeText(mContext, "评论发表失败!", Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
						isCommiting=false;
						return;
					}
				}
				// Reached on success only.
				Intent intent=new Intent();
				intent.putExtra("data", comment);
				CommitCommentActivity.this.setResult(1, intent);
				CommitCommentActivity.this.finish();
			}else if(msg.what==4098){
				LogUtil.d(TAG, "handleMessage", "msg.what = "+msg.what);
				Toast.makeText(mContext, "网络连接出错,请重试!", Toast.LENGTH_SHORT).show();
				progressBar.setVisibility(View.GONE);
			}else if(msg.what==8193){
				// 8193 carries the login reply requested by preLogin.
				LoginHardModel obj=(LoginHardModel) msg.obj;
				
				  isCommiting=false;
				  handleLoginHard(obj);
				  // a resubmit keeps its flag until its own reply
				  return;
			}
			
			else{
				LogUtil.d(TAG, "handleMessage", "msg.what = "+msg.what);
				Toast.makeText(mContext, "评论发表失败!", Toast.LENGTH_SHORT).show();
			}
			// Reached by the success path, the 4098 branch and unknown codes; the error branches
			// of code 13 and the login branch return before it.
			isCommiting=false;
		};
	};
	
	private void setListener(){
		btn_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isCommiting blocks a second send while one is in flight.
				if(!isCommiting){
					submitComment();
				}else{
					Toast.makeText(mContext, "正在上传评论,请稍等...", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
