/*
 * Shows a list of autocomplete suggestion strings and reports which one the user picks. The list
 * data sits in a static field, so every instance shares it. addData replaces that shared content
 * and attaches a fresh adapter. The adapter reads count and row text from it, and the item-click
 * handler looks up the chosen string there by position before passing it on.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.kuaiwan.R;

import java.util.ArrayList;

public class NAutoCompleteTextViewResultView extends LinearLayout{
	
	/**
	 * Static, so calling addData on one instance changes what every instance shows and returns on
	 * click.
	 */
	private static ArrayList<String> mShowDataList = new ArrayList<String>();
	private Context mContext;
	
	private ResultAdapter mAdapter;
	private ListView mListView;
	private NAutoCompleteSelectedListener mListener;
	
	public NAutoCompleteTextViewResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Must run before the adapter is set, because it creates mListView.
		initView();
		
		mAdapter = new ResultAdapter();
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * Copies each element, so later changes to the caller's list don't reach this view; a null
	 * list throws on size. A new adapter is set each time instead of notifying the old one.
	 */
	public void addData(ArrayList<String> list){
		mShowDataList.clear();
		for(int i = 0; i < list.size(); i++){
			mShowDataList.add(list.get(i));
		}
		mAdapter = new ResultAdapter();
		mListView.setAdapter(mAdapter);
	}
	
	public void setAutoCompleteSelectedListener(NAutoCompleteSelectedListener listener){
		mListener = listener;
	}
	
	private void initView(){
		View view = LayoutInflater.from(mContext).inflate(R.layout.layout_autocomplete_result, null);
		addView(view);
		
		mListView = (ListView) view.findViewById(R.id.autocomplete_result_listview);
		mListView.setOnItemClickListener(mOnItemClickListener);
	}
	
	/**
	 * The position indexes the shared list; with no listener set, the click is ignored.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(mListener != null){
				mListener.onSelected(position, mShowDataList.get(position));
			}
		}
		
	};
	
	class ResultAdapter extends BaseAdapter{
		
		public ResultAdapter(){
			
		}

		@Override
		public int getCount() {
			return mShowDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mShowDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles convertView when there is one, reusing the TextView stored in its tag instead
		 * of looking it up again.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_autocomplete_result_item, null);
				viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) convertView.findViewById(R.id.textview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.textView.setText(mShowDataList.get(position));
			return convertView;
		}
		
	    final class ViewHolder {
	    	TextView textView;
	    }
	}
	
	public interface NAutoCompleteSelectedListener{
		public void onSelected(int position, String data);
	}
}
