/*
 * Shows the comment-submit layout in a plain dialog; the one-argument constructor applies the
 * comment_dialog style, and the layout is set at construction.
 */
package com.solletia.kuaiwan.ui.view;

import android.app.Dialog;
import android.content.Context;

import com.solletia.kuaiwan.R;

public class CommentSubmitDialog extends Dialog{
	private static final String TAG = "CommentSubmitDialog";
	public CommentSubmitDialog(Context context) {
		this(context, R.style.comment_dialog);
	}

	public CommentSubmitDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.layout_comment_submit_dialog);
		
		
	}

}
