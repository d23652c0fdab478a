/*
 * A plain dialog whose whole content is the flash progress layout, inflated once in the
 * constructor. It adds no behavior beyond what Dialog already provides.
 */
package com.solletia.kuaiwan.flash;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;

import com.solletia.kuaiwan.R;

public class FlashProgressDialog extends Dialog {

	public FlashProgressDialog(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflater.inflate(R.layout.layout_flash_progress_dialog, null));
	}

}
