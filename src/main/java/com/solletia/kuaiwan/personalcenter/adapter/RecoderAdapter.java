/*
 * Fills a list of recharge and expense records, one row per ChargeExpenseModel. Each row splits
 * the record's time into date and time, formats the amount into a description pattern, and shows
 * the game name for expenses or the payment text for recharges. addData appends and redraws;
 * refresh re-adds the same items to force a redraw. Rows are recycled through a ViewHolder kept in
 * each view's tag.
 */
package com.solletia.kuaiwan.personalcenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.adapter.IUiInterface;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.personalcenter.model.ChargeExpenseModel;

import java.util.ArrayList;

/**
 * 充值纪录和消耗纪录的adapter
 */
public class RecoderAdapter extends BaseAdapter {
	private static final String TAG = "RecoderAdapter";
	private static final long serialVersionUID = 1L;
	private ArrayList<ChargeExpenseModel> dataList = null;
	private LayoutInflater mInflater = null;
	private IUiInterface kuaiwanAdapter = null;
	private Context mContext;

	public RecoderAdapter(Context context) {
		// Starts with an empty list so addData can append to it.
		this(context, new ArrayList<ChargeExpenseModel>());
	}

	/**
	 * The list is kept by reference, so addData also grows the caller's list.
	 */
	public RecoderAdapter(Context context, ArrayList<ChargeExpenseModel> list) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dataList = list;
		mContext = context;
	}

	public void setKuaiWanAdapter(KuaiWanAdapter kwAdapter) {
		kuaiwanAdapter = kwAdapter;
	}

	public void addData(ArrayList<ChargeExpenseModel> list) {
		for (ChargeExpenseModel model : list) {
			dataList.add(model);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Copies the items, clears the list and re-adds them through addData, leaving the same
	 * contents followed by one notifyDataSetChanged; an empty list does nothing.
	 */
	public void refresh() {
		if (dataList != null && dataList.size() > 0) {
			int size = dataList.size();
			ArrayList<ChargeExpenseModel> tempList = new ArrayList<ChargeExpenseModel>();
			for (int i = 0; i < size; i++) {
				tempList.add(dataList.get(i));
			}
			dataList.clear();
			addData(tempList);
		}
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflates only when no recycled view is given; the holder stored in the tag saves
		// repeated findViewById calls.
		if (contentView == null) {
			contentView = mInflater.inflate(R.layout.personal_recoder_item,
					null);
			holder = new ViewHolder();
			holder.timeTextView = (TextView) contentView
					.findViewById(R.id.personal_recoder_time);

			holder.dateTextView = (TextView) contentView
					.findViewById(R.id.personal_recoder_date);
			holder.descTextView = (TextView) contentView
					.findViewById(R.id.personal_recoder_desc);
			holder.desc2TextView = (TextView) contentView
					.findViewById(R.id.personal_recoder_desc2);

			contentView.setTag(holder);
		} else {
			holder = (ViewHolder) contentView.getTag();
		}

		ChargeExpenseModel model = dataList.get(position);
		String amountPatten, descPatten;
		// A non-empty game_name marks an expense row: desc2 shows the game and the description is
		// the payment text followed by the expense pattern; otherwise it is a recharge row showing
		// the payment in desc2.
		if (model.game_name != null && model.game_name.length() > 0) {
			holder.desc2TextView.setText(model.game_name);
			amountPatten = mContext.getResources().getString(
					R.string.personal_info_mgr_expense_kuaibi);
			// For expenses, payment becomes part of the format pattern itself, so each '%' in it is
			// doubled to stay a literal '%'.
			descPatten = model.payment.replace("%", "%%") + amountPatten;
		} else {
			holder.desc2TextView.setText(model.payment);
			amountPatten = mContext.getResources().getString(
					R.string.personal_info_mgr_recharge_aliplay);
			descPatten = amountPatten;
		}

		// For example a payment of "50%" was turned into "50%%" above and comes out as "50%", with
		// the amount filled into the pattern after it.
		descPatten = String.format(descPatten, model.amount);
		holder.descTextView.setText(descPatten);
		// time needs at least one space: "D T" gives date "D" and time "T"; with no space arr[1]
		// is out of bounds.
		String[] arr = model.time.split(" ");
		holder.dateTextView.setText(arr[0]);
		holder.timeTextView.setText(arr[1]);

		return contentView;
	}

	private final class ViewHolder {
		TextView timeTextView;
		TextView dateTextView;
		TextView descTextView;
		TextView desc2TextView;
	}

}
