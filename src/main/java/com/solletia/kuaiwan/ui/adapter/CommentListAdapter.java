/*
 * Comment-list adapter backed by a caller-supplied list that it mutates directly. One addData
 * overload appends a batch at the end. The other inserts a single comment at the top, so the
 * newest posted comment appears first. getView recycles rows through a ViewHolder tag and fills in
 * author, device, content, a date cut from the time string, and rating.
 */
package com.solletia.kuaiwan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.data.Comment;
import com.solletia.kuaiwan.ui.view.KwRatingBar;

import java.util.ArrayList;

public class CommentListAdapter extends BaseAdapter{

	private ArrayList<Comment> data;
	
	private Context context;

	public CommentListAdapter(Context context, ArrayList<Comment> data){
		this.context=context;
		this.data=data;
	}
	
	/**
	 * Adds to the same list object passed to the constructor, so the caller's list grows as well.
	 */
	public void addData(ArrayList<Comment> comments){
		for (Comment o : comments) {
			data.add(o);
		}
		notifyDataSetChanged();
	}
	public void addData(Comment comment){
		data.add(0, comment);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;  
      
	      if (convertView == null) {  
	          holder = new ViewHolder();  
	          convertView = View.inflate(context, R.layout.listitem_comment, null);
	          
	          holder.icon = (ImageView) convertView.findViewById(R.id.commentlist_item_icon);
	          holder.user_name= (TextView) convertView.findViewById(R.id.commentlist_item_username);
	          holder.device_name= (TextView) convertView.findViewById(R.id.commentlist_item_devicename);
	          holder.content= (TextView) convertView.findViewById(R.id.commentlist_item_cotent);
	          holder.time= (TextView) convertView.findViewById(R.id.commentlist_item_time);
	          holder.ratingBar=(KwRatingBar) convertView.findViewById(R.id.commentlist_item_ratingBar);
	          
	          convertView.setTag(holder); 
	      } else {  
	          holder = (ViewHolder) convertView.getTag();  
	      }  
	      
	      Comment tmp = data.get(position);
	      // device_name must be non-null. When it is non-empty, the author line becomes
	      // "author(device)"; otherwise it shows only the author.
	      if(tmp.device_name.length()>0){
		      holder.user_name.setText(tmp.author+"("+tmp.device_name+")");
	      }else{
		      holder.user_name.setText(tmp.author);
	      }
	      // Set regardless of the branch above, so an empty device name shows as "()".
	      holder.device_name.setText("("+tmp.device_name+")");
	      holder.content.setText(tmp.content);
	      String time=tmp.time;
	      // Keeps the text before the first space. For example, "date time" becomes "date". A time
	      // with no space makes indexOf return -1, and substring(0, -1) throws.
	      time=time.substring(0, time.indexOf(" "));
	      holder.time.setText(time);
	      holder.ratingBar.setRating(tmp.rating);
	      
		return convertView;
	}

	final class ViewHolder {  
          ImageView icon;  
          TextView user_name;
          TextView device_name;
          TextView content;
          TextView time;
          KwRatingBar ratingBar;
    }  
}
