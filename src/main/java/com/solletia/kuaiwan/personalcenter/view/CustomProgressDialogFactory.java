/*
 * Builds a loading Dialog from personal_loading_dialog: the message goes into tipTextView, and
 * only the dialog_view subtree becomes the content. The caller shows it and must dismiss it.
 */
package com.solletia.kuaiwan.personalcenter.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solletia.kuaiwan.R;

/**
 * 个人中心的等待对话框: a round loading mark over the given message, not cancelable.
 */
public class CustomProgressDialogFactory {

	public static Dialog createLoadingDialog(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.personal_loading_dialog, null);
		TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		// Back does not close the dialog, so it stays open until the caller dismisses it.
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(view.findViewById(R.id.dialog_view));
		return loadingDialog;
	}
}
