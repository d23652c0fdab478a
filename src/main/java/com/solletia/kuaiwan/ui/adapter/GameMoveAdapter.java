/*
 * Shows installed apps in an expandable list with two fixed groups, group 0 for apps in phone
 * storage and group 1 for apps on the SD card, each backed by its own Vector of LocalApp. Each
 * child row shows icon, name and size plus a button labelled by the app's location; clicking it
 * asks GameMoveActivity to show that package's details. The setters swap the vectors without
 * redrawing, so callers call notifyDataSetChanged afterwards.
 */
package com.solletia.kuaiwan.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solletia.kuaiwan.GameMoveActivity;
import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.data.LocalApp;
import com.solletia.kuaiwan.ui.view.GameIconView;

import java.util.Vector;

/**
 * 快玩助手 应用搬家
 * 应用列表显示
 *
 */
public class GameMoveAdapter extends BaseExpandableListAdapter {
	/**
	 * Group labels, index 0 phone and 1 SD card; their length fixes the group count at two.
	 */
	private String[] groups = null;
	private Vector<LocalApp> inPhoneList = null; 
	private Vector<LocalApp> inSdcardAppList = null;
	private	LayoutInflater	mInflater;
	private Activity mContext;
	
	public GameMoveAdapter(Activity context)
	{
		mInflater = LayoutInflater.from(context);
	
		mContext = context;
		
		groups = new String[2];
		groups[0] = context.getString(R.string.in_phone);
		groups[1] = context.getString(R.string.in_sdcard);

		inPhoneList = new Vector<LocalApp>();
		inSdcardAppList = new Vector<LocalApp>();
	}
	
	/**
	 * 设置手机Rom中的应用程序
	 * @param appList
	 */
	public void setInPhoneAppList(Vector<LocalApp> appList)
	{
		// Stores the caller's vector by reference, so clearData later empties that same vector.
		inPhoneList = appList;
	}
	
	/**
	 * 设置Sdcard中的应用程序 
	 * @param appList
	 */
	public void setInSdcardAppList(Vector<LocalApp> appList)
	{
		inSdcardAppList = appList;
	}
	
	/**
	 * Empties both vectors in place without redrawing; the caller must call notifyDataSetChanged.
	 */
	public void clearData()
	{
		inPhoneList.clear();
		inSdcardAppList.clear();
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Any group position other than 0 or 1 reports zero children.
		int nRet=0;
		if (groupPosition == 0)	{
			nRet = inPhoneList.size();
		} else if (groupPosition == 1) {
			nRet = inSdcardAppList.size();
		}
		
		return nRet;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns null for an unknown group; an out-of-range child position throws from
		// Vector.get.
		Object obj = null;
		if (groupPosition == 0) {
			obj = inPhoneList.get(childPosition);
		} else if(groupPosition == 1) {
			obj = inSdcardAppList.get(childPosition);
		}
		return obj;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids restart at 0 in each group, so the same id appears in both groups.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_gamemove_group_title, null);

			viewHolder = new GroupViewHolder();
			viewHolder.groupIcon = (ImageView) convertView.findViewById(R.id.group_icon);
			viewHolder.groupTagView = (ImageView) convertView.findViewById(R.id.group_title_img);
			viewHolder.groupNameView = (TextView) convertView.findViewById(R.id.group_title_text);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}
		
		// Expanded groups show ic_expand and collapsed ones ic_shrink.
		if (isExpanded) {
			viewHolder.groupTagView.setImageResource(R.drawable.ic_expand);
		} else {
			viewHolder.groupTagView.setImageResource(R.drawable.ic_shrink);
		}
		
		String count = null;
		if (groupPosition == 0) {
			viewHolder.groupIcon.setImageResource(R.drawable.ic_in_phone);
			count = "(" + inPhoneList.size() + ")";
		} else if (groupPosition == 1) {
			viewHolder.groupIcon.setImageResource(R.drawable.ic_in_sdcard);
			count = "(" + inSdcardAppList.size() + ")";
		}
		// Appends the child count, e.g. a phone group with 3 apps reads as the in_phone label
		// followed by "(3)".
		viewHolder.groupNameView.setText(groups[groupPosition] + count);
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		LocalAppViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new LocalAppViewHolder();
			convertView = mInflater.inflate(R.layout.listitem_appmove, null);
			viewHolder.appIconView = (GameIconView)convertView.findViewById(R.id.appicon);
			viewHolder.appNameView = (TextView)convertView.findViewById(R.id.app_name);
			viewHolder.appSizeView = (TextView)convertView.findViewById(R.id.app_size);
			viewHolder.moveButton = (Button)convertView.findViewById(R.id.appmove_btn);
			viewHolder.layout = (RelativeLayout)convertView.findViewById(R.id.item_layout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (LocalAppViewHolder)convertView.getTag();
		}
		
		
		// Even child positions get listitem_2 with a blue icon background, odd ones listitem_1
		// with white; the count restarts in each group.
		if (childPosition%2 == 0) {
			viewHolder.layout.setBackgroundResource(R.drawable.listitem_2);
			viewHolder.appIconView.setBlueBg();
		}else{
			viewHolder.layout.setBackgroundResource(R.drawable.listitem_1);
			viewHolder.appIconView.setWhiteBg();
		}
		
		LocalApp localAppTemp = null;
		// If the lookup throws, as when the vector shrank before the list redrew, the recycled row
		// is returned with only its background updated.
		try{
			if (groupPosition == 0) {
				localAppTemp = inPhoneList.get(childPosition);
			} else if (groupPosition == 1) {
				localAppTemp = inSdcardAppList.get(childPosition);
			}
		}catch(Exception e){
			return convertView;
		}
			
			viewHolder.appIconView.setIcon(localAppTemp.icon);
			viewHolder.appNameView.setText(localAppTemp.appName);
			viewHolder.appSizeView.setText(mContext.getString(R.string.app_size)+": "+localAppTemp.apkSize);
			String buttonText;
			// An app flagged locationSDSard is offered a move to phone; any other app is offered a
			// move to SD card.
			if(localAppTemp.locationSDSard) {
				buttonText = mContext.getText(R.string.move_to_phone).toString();
			} else {
				buttonText = mContext.getText(R.string.move_to_sdcard).toString();
			}
			viewHolder.moveButton.setText(buttonText);
			
			// Copied into a final local so the click listener can capture it.
			final LocalApp localAppTemp1 = localAppTemp;
			viewHolder.moveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only when the adapter was built with a GameMoveActivity does a click do
					// anything; it passes the package name to showInstalledAppDetails.
					if (mContext instanceof GameMoveActivity) {
						((GameMoveActivity)mContext).showInstalledAppDetails(localAppTemp1.packageName);
					}					
				}
			});
			
		return convertView;
		
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Holds the group row's views in the row tag so reused group rows skip findViewById.
	 */
	public final class GroupViewHolder {
		public ImageView groupIcon;
        public TextView groupNameView;
        public ImageView groupTagView;
    }
	
	private final class LocalAppViewHolder {
		public GameIconView appIconView;
        public TextView appNameView;
        public TextView appSizeView;
        public Button moveButton;
        public RelativeLayout layout;
    }
}
