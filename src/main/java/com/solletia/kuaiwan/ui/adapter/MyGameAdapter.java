/*
 * Backs a two-group expandable list of downloads: group 0 shows entries still downloading and
 * group 1 shows finished ones, each held in its own Vector that other code fills through the add,
 * remove and update methods. Each update call copies progress or state onto the matching stored
 * entry, then refreshes the list unless buttonIsPressed is set. That flag is raised by a row's
 * touch or click handler. getChildView builds each row from a holder cached on the view and binds
 * its pause/continue, cancel, delete, detail and open/install actions. Those actions go to the
 * DownloadService given through setDownloadService. At most one row per group shows its operation
 * panel, tracked by posDownloading and posDownloaded.
 */
package com.solletia.kuaiwan.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solletia.kuaiwan.GameDetailActivity;
import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.components.ImageLoader.ImageLoaderCallbackListener;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.flash.FlashUtils;
import com.solletia.kuaiwan.flash.PspUtils;
import com.solletia.kuaiwan.flash.RomUtils;
import com.solletia.kuaiwan.net.KWNetUtils;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.ui.view.GameIconView;
import com.solletia.kuaiwan.ui.view.SystemMsgDialog;
import com.solletia.kuaiwan.ui.view.SystemMsgDialog.OnDialogButtonClickListener;
import com.solletia.kuaiwan.ui.view.SystemMsgDialogThreeButton;
import com.solletia.kuaiwan.utils.AppInstallUtil;
import com.solletia.kuaiwan.utils.FileUtils;
import com.solletia.kuaiwan.utils.LogUtil;
import com.solletia.kuaiwan.utils.Nutils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 自定义adapter，显示正在下载应用与已下载应用
 * 群组有2个,正在下载与已下载
 */
public class MyGameAdapter extends BaseExpandableListAdapter { 
	/**
	 * Two titles read from string resources; the group index (0 or 1) selects both the title and
	 * which Vector backs the children.
	 */
	private String groups[] = null;     
	/**
	 * Rows of group 1; every public method that touches it, except clearData, locks on the Vector
	 * itself.
	 */
	private Vector<DownloadApp> downloadedAppList = null; 
	/**
	 * Rows of group 0; the entries are shared objects that the update methods modify in place
	 * rather than replace.
	 */
	private Vector<DownloadApp> downloadAppList = null;
	private LayoutInflater mInflater;
	/**
	 * Holds the parent of the activity given to the constructor, not that activity; resources,
	 * dialogs and activity starts all go through it.
	 */
	private Activity mContext;
	private DownloadService downloaderService;
	/**
	 * Set while a row's button is being touched or clicked, so update calls arriving from
	 * downloads skip notifyDataSetChanged until the handler clears it.
	 */
	private boolean buttonIsPressed = false;
	/**
	 * Guards showWifiSettingTipDialog against opening a second dialog; the dialog's dismiss
	 * listener sets it back to false.
	 */
	private boolean dialogIsShow = false;
	/**
	 * Child position in group 0 whose operation panel is open, or -1 when none is; a rebind
	 * compares each row's position against it.
	 */
	private int posDownloading = -1;
	/**
	 * Same as posDownloading, for group 1.
	 */
	private int posDownloaded = -1;
	/**
	 * The given activity supplies only the inflater and the two group titles; everything else uses
	 * its parent, stored in mContext.
	 */
	public MyGameAdapter(Activity ctx) { 
		mInflater = LayoutInflater.from(ctx);
		mContext = ctx.getParent();   
		groups = new String[2];
		groups[0] = ctx.getString(R.string.downloading);     
		groups[1] = ctx.getString(R.string.downloaded);
		
		downloadedAppList = new Vector<DownloadApp>();		
		downloadAppList = new Vector<DownloadApp>();
	} 
	
	public void addDownloadingApp(DownloadApp downloadingApp){
		synchronized (downloadAppList) {
			downloadAppList.add(downloadingApp);
		}
	}
	
	/**
	 * Matches by equals on the Vector; when found, the stored instance is removed and returned,
	 * otherwise the argument itself comes back unchanged, so callers always get a non-null object
	 * for a non-null argument.
	 */
	public DownloadApp removeDownloadingApp(DownloadApp downloadingApp){
		synchronized (downloadAppList) {
			if(downloadAppList.contains(downloadingApp)){
				int index = downloadAppList.indexOf(downloadingApp);
				downloadingApp = downloadAppList.remove(index);
			}
			return downloadingApp;
		}
	}
	
	public void removeDownloadedApp(DownloadApp app){
		synchronized (downloadedAppList) {
			if(downloadedAppList.contains(app)){
				int index = downloadedAppList.indexOf(app);
				downloadedAppList.remove(index);
			}
		}
	}
	
	/**
	 * Finds the entry with the same appId and copies size, name and speed fields onto it; hash is
	 * only filled in when the stored entry has none, so a hash set once is never overwritten. The
	 * list is refreshed even when no appId matched, unless a button is pressed.
	 */
	public void updateDownloadingApp(DownloadApp downloadingApp){
		synchronized (downloadAppList) {
			Iterator<DownloadApp> iter = downloadAppList.iterator();
			while (iter.hasNext()) {
				DownloadApp app = iter.next();
				if (app.appId == downloadingApp.appId) {
					app.totalSize = downloadingApp.totalSize;
					app.appName = downloadingApp.appName;
					app.currentSize = downloadingApp.currentSize;
					app.speed = downloadingApp.speed;
					app.speedValue = downloadingApp.speedValue;
					if(app.hash == null){
						app.hash = downloadingApp.hash;
					}
					break;
				}
			}
			if (!buttonIsPressed) {
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Bulk progress update matched by hash, so every stored entry needs a non-null hash here or
	 * equals throws. Only entries in state 1 or 3 take the new values; an entry in state 2 keeps
	 * its old numbers. The refresh happens only if at least one entry changed, e.g. a list whose
	 * only match is paused causes no notifyDataSetChanged.
	 */
	public void updateDownloadingAppList(List<DownloadApp> downloadingAppList){
		boolean dataSetChanged = false;
		synchronized (downloadAppList) {
			Iterator<DownloadApp> iter = downloadAppList.iterator();
			while (iter.hasNext()) {
				DownloadApp app = iter.next();
				Iterator<DownloadApp> iter2 = downloadingAppList.iterator();
				while (iter2.hasNext()) {
					DownloadApp downloadingApp = iter2.next();
					if (app.hash.equals(downloadingApp.hash)) {
						if(app.state == 1 || app.state == 3) {
							app.totalSize = downloadingApp.totalSize;
							app.currentSize = downloadingApp.currentSize;
							app.speed = downloadingApp.speed;
							app.speedValue = downloadingApp.speedValue;
							app.apkFilePath = downloadingApp.apkFilePath;
							if(!dataSetChanged) {
								dataSetChanged = true;
							}
						}
						// Stops at the first matching hash in the incoming list, so a duplicate
						// hash there is ignored for this entry.
						break;
					}
				}
			}
			if (!buttonIsPressed && dataSetChanged) {
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Writes each downloading entry's current speed text to the database keyed by appId, under the
	 * same lock that the update methods take.
	 */
	public void saveDownloadSpeed(){
		synchronized (downloadAppList) {
			Iterator<DownloadApp> iter = downloadAppList.iterator();
			while (iter.hasNext()) {
				DownloadApp app = iter.next();
				KuaiWanDb.getInstance(mContext).updateAppDownloadSpeedByAppId(app.appId, app.speed);
			}
		}
	}
	
	/**
	 * Matches by hash and copies the new state; fileType is copied only when the incoming value is
	 * non-null, so an update without a type keeps the known one.
	 */
	public void updateDownloadedApp(DownloadApp downloadedApp){
		synchronized (downloadedAppList) {
			Iterator<DownloadApp> iter = downloadedAppList.iterator();
			while (iter.hasNext()) {
				DownloadApp app = iter.next();
				if (app.hash.equals(downloadedApp.hash)) {
					app.state = downloadedApp.state;
					if(downloadedApp.fileType != null){
						app.fileType = downloadedApp.fileType;
					}
					break;
				}
			}
			if(!buttonIsPressed){
				notifyDataSetChanged();
			}
		}
	}
	
	public void addDownloadedApp(DownloadApp downloadedApp){
		synchronized (downloadedAppList) {
			downloadedAppList.add(downloadedApp);
		}
	}
	
	/**
	 * Empties both lists without refreshing; the caller is expected to call notifyDataSetChanged
	 * or refill the lists afterwards.
	 */
	public void clearData(){
		downloadAppList.clear();
		downloadedAppList.clear();
	}
	
	public void setDownloadService(DownloadService downloaderService){
		this.downloaderService = downloaderService;
	}
	
	/**
	 * These service calls are skipped silently when setDownloadService has not been called yet.
	 */
	private void cancleDownload(DownloadApp downloadApp){
		if (downloaderService != null){
			downloaderService.cancleDownload(downloadApp);
		}
	}

	private void deleteDownload(DownloadApp downloadApp){
		if (downloaderService != null){
			downloaderService.deleteDownload(downloadApp);
		}
	}
	
	/**
	 * The list is refreshed even without a service, so the row redraws from the entry's current
	 * state.
	 */
	public void continueDownload(DownloadApp downloadApp){
		if (downloaderService != null){
			downloaderService.continueDownload(downloadApp, false);
		}
		notifyDataSetChanged();
	}
	
	public void pauseDownload(DownloadApp downloadApp){
		if (downloaderService != null){
			downloaderService.pauseDownload(downloadApp);
		}
		notifyDataSetChanged();
	}
	 
	@Override 
	public int getGroupCount() { 
		return groups.length; 
	} 
 
	@Override 
	public int getChildrenCount(int groupPosition) { 
		// Only positions 0 and 1 have children; any other group position reports zero.
		if (groupPosition == 0) { 
			synchronized (downloadAppList) {
				return downloadAppList.size(); 
			}
		} else if(groupPosition == 1){
			synchronized (downloadedAppList) {
				return downloadedAppList.size();
			}
		} else{
			return 0;
		}
	} 
    
	@Override 
	public Object getGroup(int groupPosition) { 
		return groups[groupPosition]; 
	} 
 
	/**
	 * Reads the Vector by index without the list lock, so childPosition must still be inside the
	 * list's current size.
	 */
	@Override 
	public Object getChild(int groupPosition, int childPosition) {  
		if (groupPosition == 0) {
			return downloadAppList.get(childPosition);
		} else if (groupPosition == 1) {
			return downloadedAppList.get(childPosition);
		} else {
			return null;
		}
	} 
 
	@Override 
	public long getGroupId(int groupPosition) { 
		return groupPosition; 
	} 
 
	@Override 
	public long getChildId(int groupPosition, int childPosition) { 
		return childPosition; 
	} 
 
	@Override 
	public boolean hasStableIds() { 
		return true; 
	} 
 
	@Override 
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder = null; 
		// Group rows reuse a GroupViewHolder stored as the view's plain tag; child rows use keyed
		// tags instead, so the two kinds of holder never collide.
		if (convertView == null) { 
			convertView = mInflater.inflate(R.layout.listitem_group_title, null); 
			
			viewHolder = new GroupViewHolder();
			viewHolder.groupIcon =
				(ImageView)convertView.findViewById(R.id.group_icon);
			viewHolder.groupTagView
				= (ImageView)convertView.findViewById(R.id.group_title_img);
			viewHolder.groupNameView
				= (TextView)convertView.findViewById(R.id.group_title_text);
			convertView.setTag(viewHolder);  
		} else { 
			viewHolder = (GroupViewHolder)convertView.getTag(); 
		}
		
		// Expanded groups show ic_expand and collapsed ones ic_shrink; the image is reset on every
		// bind because a recycled view may carry the other one.
		if (isExpanded) { 
			viewHolder.groupTagView.setImageResource(R.drawable.ic_expand); 
		} else { 
			viewHolder.groupTagView.setImageResource(R.drawable.ic_shrink); 
		}
		
		if (groupPosition == 0) { 
			viewHolder.groupIcon.setImageResource(R.drawable.ic_download_group_downloading);
		} else if(groupPosition == 1){
			viewHolder.groupIcon.setImageResource(R.drawable.ic_download_group_finish);
		}
		
		viewHolder.groupNameView.setText(groups[groupPosition]);
		return convertView; 
	}
 
	@Override 
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) { 
		// Group 0 rows and group 1 rows are built from different layouts; a convertView of the
		// wrong kind is replaced inside each builder.
		if (groupPosition == 0) { 
			convertView = generalDownloadingView(convertView, groupPosition,childPosition); 
		} else if(groupPosition == 1){
			convertView = generalDownloadedView(convertView, groupPosition,childPosition);
		}
		
		return convertView; 
	} 
 
	@Override 
	public boolean isChildSelectable(int groupPosition, int childPosition) { 
		return true; 
	} 
    
	/**
	 * Binds one row of group 0. The holder is stored under the key listitem_downloading, so a
	 * recycled view from group 1 or a group header fails the instanceof test and a fresh row is
	 * inflated. Every listener is set again on each bind and captures this row's DownloadApp and
	 * childPosition.
	 */
	private View generalDownloadingView(View convertView, final int groupPosition, final int childPosition){
		DownloadingViewHolder viewHolder = null; 
		if (convertView != null && convertView.getTag(R.layout.listitem_downloading) instanceof DownloadingViewHolder) {
			viewHolder = (DownloadingViewHolder) convertView.getTag(R.layout.listitem_downloading); 
		} else { 
			convertView = mInflater.inflate(R.layout.listitem_downloading, null); 
			
			viewHolder = new DownloadingViewHolder();
			viewHolder.appIconView
				= (GameIconView)convertView.findViewById(R.id.appicon);
			viewHolder.downloadStateView
				= (ImageView)convertView.findViewById(R.id.download_state_img);
			viewHolder.downloadBar
				= (ProgressBar)convertView.findViewById(R.id.progressbar_loading);
			viewHolder.controlDownloadButton = (ImageButton) convertView.findViewById(R.id.download_control_button);
			viewHolder.appNameView
				= (TextView)convertView.findViewById(R.id.app_name);
			
			viewHolder.tv_control = (TextView)convertView.findViewById(R.id.tv_control);
			viewHolder.downloadSpeedView
				= (TextView)convertView.findViewById(R.id.download_speed_text);
			
			viewHolder.downloadSizeView
				= (TextView)convertView.findViewById(R.id.download_size);
			viewHolder.downloadPercentageView
				= (TextView)convertView.findViewById(R.id.download_percentage);
			viewHolder.downloadingLayout = (LinearLayout)convertView.findViewById(R.id.downloading_layout);
			viewHolder.op_layout = (RelativeLayout)convertView.findViewById(R.id.downloading_op_layout);
			viewHolder.xuxianArrowView = (ImageView)convertView.findViewById(R.id.downloading_xuxian_arrow);
			viewHolder.xuxianView = (ImageView)convertView.findViewById(R.id.downloading_xuxian);
			viewHolder.op_DetailButton = (Button)convertView.findViewById(R.id.downloading_op_detail);
			viewHolder.op_cancelButton = (Button)convertView.findViewById(R.id.downloading_op_cancel);
			
			convertView.setTag(R.layout.listitem_downloading, viewHolder);
		}
		// Visibility is reset first because a recycled row may have been hidden by the empty-list
		// branch below.
		convertView.setVisibility(View.VISIBLE);
		if (downloadAppList.size() == 0){
			convertView.setVisibility(View.GONE);
		} else {
			final DownloadApp downloadApp = downloadAppList.get(childPosition);
			LogUtil.i(getClass(), "generalDownloadingView", "childPosition=" +
					childPosition + "; appId=" + downloadApp.appId + "; " +
							"currentSize : =" + downloadApp.currentSize + 
							"; totalSize=" + downloadApp.totalSize+
							";totalsizeString="+ downloadApp.totalSizeString+
							"; speed=" + downloadApp.speed);
			
			Nutils.handleAppName(downloadApp.appName, viewHolder.appNameView);
			viewHolder.downloadBar.setMax(100);
			if (downloadApp.totalSize > 0){
				// 100L and 1.0 turn the product into a double before dividing, so whole-number
				// division cannot truncate it to zero: currentSize 512 and totalSize 2048 give
				// 51200.0 / 2048 = 25.0, shown as 25%. A totalSize of 0 or less takes the else
				// branch and avoids dividing by zero.
				int percentage = (int) (downloadApp.currentSize * 100L * 1.0 / downloadApp.totalSize);
				viewHolder.downloadBar.setProgress(percentage);
				viewHolder.downloadPercentageView.setText(percentage + "%");
				String currentSizeString=FileUtils.formateFileSize(downloadApp.currentSize);
				viewHolder.downloadSizeView.setText(currentSizeString
						+ "/" + downloadApp.totalSizeString);				
			} else {
				viewHolder.downloadBar.setProgress(0);
				viewHolder.downloadPercentageView.setText("0%");
				viewHolder.downloadSizeView.setText("0.00B/"  
						+ downloadApp.totalSizeString);
			}
			
			// States 1 and 3 show the pause control and a speed; state 2 shows the continue
			// control. A speed of zero or less together with nothing downloaded yet shows the
			// connecting text instead of "0/s".
			if (downloadApp.state == 1 || downloadApp.state == 3) {
				viewHolder.controlDownloadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_mygame_download_pause));
				viewHolder.tv_control.setText(mContext.getString(R.string.pause));
				
				viewHolder.downloadSpeedView.setVisibility(View.VISIBLE);
				if(downloadApp.speedValue <= 0 && downloadApp.currentSize <= 0) {
					viewHolder.downloadSpeedView.setText(mContext.getString(R.string.connecting));
				}else {
					viewHolder.downloadSpeedView.setText(downloadApp.speed + "/s");
				}
			} else if (downloadApp.state == 2) {
				viewHolder.controlDownloadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_mygame_download_start));
				viewHolder.tv_control.setText(mContext.getString(R.string.continue_str));
				viewHolder.downloadSpeedView.setText(mContext.getString(R.string.pause_ing));
			}
			// The icon view is tagged with the icon URL so the loader callback below can find it
			// with findViewWithTag; if the row has since been rebound to another URL, the lookup
			// returns null and the late image is dropped.
			viewHolder.appIconView.setTag(downloadApp.iconUrl);
			ImageLoader imageLoader = ImageLoader.getInstance();
			
			final View view = convertView;
			Drawable drawable = downloadApp.icon;
			
			// When iconUrl equals this fixed literal string, the packaged app icon is used and the
			// detail button is hidden; any other value, including null, shows the detail button.
			if(downloadApp.iconUrl != null && downloadApp.iconUrl.equals("2130837672")){
				drawable = mContext.getResources().getDrawable(R.drawable.icon);
				viewHolder.op_DetailButton.setVisibility(View.GONE);
			}else{
				viewHolder.op_DetailButton.setVisibility(View.VISIBLE);
			}
			
			// A drawable already on the entry is used directly; otherwise the loader's return
			// value is set at once and the callback sets the icon again when loading completes.
			if(drawable == null){
				drawable = imageLoader.loadImage(0, downloadApp.iconUrl,
						new ImageLoaderCallbackListener() {
							@Override
							public void loadImageCompleted(String imageUrl,
									Drawable drawable) {
								GameIconView imageView = (GameIconView) view.findViewWithTag(imageUrl);
								if(imageView != null) {
									imageView.setIcon(drawable);
								}
							}
						});
				viewHolder.appIconView.setIcon(drawable);
			} else {
				viewHolder.appIconView.setIcon(drawable);
			}
			// Even positions get listitem_2 with blue dashed lines and icon background, odd ones
			// listitem_1 with white, so adjacent rows alternate.
			if(childPosition % 2 == 0){
				viewHolder.downloadingLayout.setBackgroundResource(R.drawable.listitem_2);
				viewHolder.xuxianArrowView.setBackgroundResource(R.drawable.xuxian_arrow_blue);
				viewHolder.xuxianView.setBackgroundResource(R.drawable.xuxian_repeat_blue);
				viewHolder.appIconView.setBlueBg();
			}else{
				viewHolder.downloadingLayout.setBackgroundResource(R.drawable.listitem_1);
				viewHolder.xuxianArrowView.setBackgroundResource(R.drawable.xuxian_arrow_white);
				viewHolder.xuxianView.setBackgroundResource(R.drawable.xuxian_repeat_white);
				viewHolder.appIconView.setWhiteBg();
			}
			
			// Final copies of the holder's views let the listeners below update this row
			// immediately, before the list refresh rebinds it.
			final ImageView downloadStateView = viewHolder.downloadStateView;
			final TextView downloadSpeed = viewHolder.downloadSpeedView;
			final TextView tv_control = viewHolder.tv_control;
			final ImageButton downloadControl = viewHolder.controlDownloadButton;
			viewHolder.controlDownloadButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Raised for the whole handler so update calls arriving meanwhile do not
					// rebuild rows; pauseDownload and continueDownload still refresh the list
					// themselves.
					buttonIsPressed = true;
					
					boolean showDialog = false;
					// The Wi-Fi check runs for every state except 1, including state 3 which is
					// then paused; when it opens the tip dialog, nothing else happens on this
					// click.
					if (downloadApp.state != 1){
						showDialog = showWifiSettingTipDialog();
					}
					
					if (!showDialog){
						LogUtil.i("ExpandListView downloadStateView", "state=" + downloadApp.state);
						// The row is switched to the continue look before pauseDownload runs, and
						// to the pause look before continueDownload runs, so the new look shows
						// even if the service is missing.
						if(downloadApp.state == 1 || downloadApp.state == 3) {
							downloadControl.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_mygame_download_start));
							tv_control.setText(mContext.getString(R.string.continue_str));
							downloadSpeed.setText(mContext.getString(R.string.pause_ing));
							pauseDownload(downloadApp);
						}else if(downloadApp.state == 2) {
							downloadControl.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_mygame_download_pause));
							tv_control.setText(mContext.getString(R.string.pause));
							continueDownload(downloadApp);
							downloadSpeed.setVisibility(View.VISIBLE);
						}
					}
					buttonIsPressed = false;
				}
			});
			
			// Same pause/continue decision as the control button, but it swaps the state image and
			// hides or shows the speed text instead of changing the control label.
			viewHolder.downloadStateView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonIsPressed = true;
					boolean showDialog = false;
					if (downloadApp.state != 1){
						showDialog = showWifiSettingTipDialog();
					}
					
					if (!showDialog){
						LogUtil.i("ExpandListView downloadStateView", "state=" + downloadApp.state);
						if(downloadApp.state == 1 || downloadApp.state == 3) {
							pauseDownload(downloadApp);
							((ImageView)v).setImageResource(R.drawable.personal_green_selector);
							downloadSpeed.setVisibility(View.GONE);
						}else if(downloadApp.state == 2) {
							continueDownload(downloadApp);
							((ImageView)v).setImageResource(R.drawable.ic_stop_download);
							downloadSpeed.setVisibility(View.VISIBLE);
						}
					}
					buttonIsPressed = false;
				}
			});
			
			// Only the row whose position equals posDownloading shows its panel; every other bound
			// row hides it, so opening one row closes the previous one on the next refresh.
			if(posDownloading == childPosition){
				viewHolder.op_layout.setVisibility(View.VISIBLE);
			}else {
				viewHolder.op_layout.setVisibility(View.GONE);
			}
			final RelativeLayout opLayout = viewHolder.op_layout;
			// The panel is stored as the row layout's tag so the click handler reads the panel of
			// the view actually clicked.
			viewHolder.downloadingLayout.setTag(opLayout);
			viewHolder.downloadingLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					RelativeLayout tmpopLayout = (RelativeLayout)v.getTag();
					if(tmpopLayout != null){
						int tmp = tmpopLayout.getVisibility();
						// A hidden panel makes this row the open one; a visible one clears
						// posDownloading. In both cases the refresh redraws all rows from that
						// value.
						if(tmp == View.GONE){
							posDownloading = childPosition;
							notifyDataSetChanged();
						}else{
							posDownloading = -1;
							notifyDataSetChanged();
						}
					}
				}
			});
			
			// Handled on touch, not click: ACTION_DOWN raises buttonIsPressed, ACTION_UP clears it
			// and asks for confirmation, and any other action such as MOVE or CANCEL clears it
			// too. Returning false lets the button's normal touch handling continue.
			viewHolder.op_cancelButton.setOnTouchListener(new OnTouchListener() {	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						buttonIsPressed = true;
					} else if (event.getAction() == MotionEvent.ACTION_UP){
						buttonIsPressed = false;
						LogUtil.i("cancle Download", "appId=" + downloadApp.appId);
						SystemMsgDialog msgDialog = new SystemMsgDialog(mContext);
						msgDialog.setTitle(mContext.getString(R.string.tip));
						msgDialog.setContent(mContext.getString(R.string.download_cancle_confirm));
						msgDialog.setPositiveButton(mContext.getString(R.string.ok), new OnDialogButtonClickListener() {
							@Override
							public void onClick(Dialog dialog, int whitch) {
								// Confirming cancels through the service, drops the entry, closes
								// any open panel and refreshes; choosing cancel only dismisses the
								// dialog.
								dialog.dismiss();
								cancleDownload(downloadApp);
								synchronized (downloadAppList) {
									// The entry itself is removed: other downloads may have left
									// the list since the row was bound, moving its position.
									downloadAppList.remove(downloadApp);
								}
								posDownloading = -1;
								notifyDataSetChanged();
							}
						});
						msgDialog.setNegativeButton(mContext.getString(R.string.cancel), new OnDialogButtonClickListener() {
							@Override
							public void onClick(Dialog dialog, int whitch) {
								dialog.dismiss();
							}
						});
						msgDialog.show();
					} else {
						buttonIsPressed = false;
					}
					return false;
				}
			});
			
			viewHolder.op_DetailButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showGameDetail(downloadApp);
				}
			});
		}
		return convertView;
	}
	
	/**
	 * Opens the detail screen for the entry converted to an Asset, passed as the "data" extra
	 * along with the from_flag value 116.
	 */
	private void showGameDetail(DownloadApp downloadApp){
		Intent intent = new Intent(mContext, GameDetailActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("from_flag", 116);
		Asset asset = downloadApp.toAsset();
		extras.putSerializable("data", asset);
		intent.putExtras(extras);
		mContext.startActivity(intent);
	}
	
	/**
	 * Binds one row of group 1; the holder is kept under the key listitem_downloaded, the
	 * counterpart of the downloading rows' key, so rows of the two groups are never reused for
	 * each other.
	 */
	private View generalDownloadedView(View convertView, int groupPosition, final int childPosition){
		DownloadedViewHolder viewHolder = null; 
		if (convertView != null && convertView.getTag(R.layout.listitem_downloaded) instanceof DownloadedViewHolder) {
			viewHolder = (DownloadedViewHolder) convertView.getTag(R.layout.listitem_downloaded); 
		} else { 
			LogUtil.i(getClass(), "generalDownloadedView", "create downloaded view");
			convertView = mInflater.inflate(R.layout.listitem_downloaded, null); 
			
			viewHolder = new DownloadedViewHolder();
			viewHolder.appIconView
				= (GameIconView)convertView.findViewById(R.id.appicon);
			viewHolder.appStateView
				= (ImageView)convertView.findViewById(R.id.app_state_img);
			viewHolder.appNameView
				= (TextView)convertView.findViewById(R.id.app_name);
			viewHolder.appSizeView
				= (TextView)convertView.findViewById(R.id.app_size);
			viewHolder.appStateTextView
				= (TextView)convertView.findViewById(R.id.app_state);
			viewHolder.unZipBar = (ProgressBar)convertView.findViewById(R.id.progress_unzip);
			viewHolder.downloadedLayout = (LinearLayout)convertView.findViewById(R.id.downloaded_layout);
			viewHolder.op_layout = (RelativeLayout)convertView.findViewById(R.id.downloaded_op_layout);
			viewHolder.xuxianArrowView = (ImageView)convertView.findViewById(R.id.downloading_xuxian_arrow);
			viewHolder.xuxianView = (ImageView)convertView.findViewById(R.id.downloading_xuxian);
			viewHolder.op_DetailButton = (Button)convertView.findViewById(R.id.downloaded_op_detail);
			viewHolder.op_deleteButton = (Button)convertView.findViewById(R.id.downloaded_op_delete);
			viewHolder.opButton = (ImageButton) convertView.findViewById(R.id.downloaded_op_button);
			viewHolder.tv_control=(TextView)convertView.findViewById(R.id.tv_control);
			convertView.setTag(R.layout.listitem_downloaded, viewHolder);
		}
		
		// The shown size is the entry's total size, overwritten below with the unzip text while a
		// zip entry is in state 6.
		final DownloadApp downloadedApp = downloadedAppList.get(childPosition);
		Nutils.handleAppName(downloadedApp.appName, viewHolder.appNameView);
		viewHolder.appSizeView.setText(
				FileUtils.formateFileSize(downloadedApp.totalSize));
		
		viewHolder.appIconView.setTag(downloadedApp.iconUrl);
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		final View view = convertView;
		Drawable drawable = downloadedApp.icon;
		// Same fixed-literal check as in the downloading rows: that value uses the packaged icon
		// and hides the detail button.
		if(downloadedApp.iconUrl != null && downloadedApp.iconUrl.equals("2130837672")){
			drawable = mContext.getResources().getDrawable(R.drawable.icon);
			viewHolder.op_DetailButton.setVisibility(View.GONE);
		}else{
			viewHolder.op_DetailButton.setVisibility(View.VISIBLE);
		}
		
		LogUtil.i(getClass(), "generalDownloadedView", "drawable=" + drawable);
		if(drawable == null){
			drawable = imageLoader.loadImage(0, downloadedApp.iconUrl,
					new ImageLoaderCallbackListener() {
						@Override
						public void loadImageCompleted(String imageUrl,
								Drawable drawable) {
							GameIconView imageView = (GameIconView) view.findViewWithTag(imageUrl);
							if(imageView != null) {
								imageView.setIcon(drawable);
							}
						}
					});
			viewHolder.appIconView.setIcon(drawable);
		} else {
			viewHolder.appIconView.setIcon(drawable);
		}
		
		if(childPosition % 2 == 0){
			viewHolder.downloadedLayout.setBackgroundResource(R.drawable.listitem_2);
			viewHolder.xuxianArrowView.setBackgroundResource(R.drawable.xuxian_arrow_blue);
			viewHolder.xuxianView.setBackgroundResource(R.drawable.xuxian_repeat_blue);
			viewHolder.appIconView.setBlueBg();
		}else{
			viewHolder.downloadedLayout.setBackgroundResource(R.drawable.listitem_1);
			viewHolder.xuxianArrowView.setBackgroundResource(R.drawable.xuxian_arrow_white);
			viewHolder.xuxianView.setBackgroundResource(R.drawable.xuxian_repeat_white);
			viewHolder.appIconView.setWhiteBg();
		}
		
		// The delete button is made visible on every bind because state 9 hides it and a recycled
		// row could otherwise stay without one.
		viewHolder.op_deleteButton.setVisibility(View.VISIBLE);
		// States 4 to 7 show the install action. A zip entry in state 6 also shows the unzip bar
		// and unzip texts; in every other case of this branch the bar is only made invisible, so
		// it still takes layout space.
		if(downloadedApp.state == 4
				||downloadedApp.state == 5
				|| downloadedApp.state == 6
				|| downloadedApp.state == 7) {
			viewHolder.appStateView.setImageResource(R.drawable.ic_start);
			viewHolder.opButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_mygame_download_install));
			viewHolder.tv_control.setText(mContext.getString(R.string.install));
			if(downloadedApp.state == 8){
				viewHolder.appStateTextView.setVisibility(View.VISIBLE);
				viewHolder.appStateTextView.setTextColor(Color.RED);
				viewHolder.appStateTextView.setText(mContext.getString(R.string.uninstalled));
			}
			if(downloadedApp.fileType != null && downloadedApp.fileType.equals("zip") &&
					downloadedApp.state == 6){
				viewHolder.unZipBar.setVisibility(View.VISIBLE);
				viewHolder.appSizeView.setText(R.string.unzip);
				viewHolder.appStateTextView.setText(mContext.getString(R.string.unziping));
			} else {
				viewHolder.unZipBar.setVisibility(View.INVISIBLE);
			}
		} else if(downloadedApp.state == 9){
            viewHolder.appStateView.setVisibility(View.GONE);
            viewHolder.appStateTextView.setVisibility(View.GONE);
            viewHolder.unZipBar.setVisibility(View.INVISIBLE);
            viewHolder.opButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_mygame_download_uninstall));
            viewHolder.tv_control.setText(mContext.getString(R.string.uninstall));
            viewHolder.op_deleteButton.setVisibility(View.GONE);
        }
		// Entries whose game_class is flash, rom or psp relabel the action as start, overriding
		// the install or uninstall look above; game_class must not be null here.
		if(downloadedApp.game_class.equals("flash")||downloadedApp.game_class.equals("rom")||downloadedApp.game_class.equals("psp")){
			viewHolder.opButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_mygame_download_open));
			viewHolder.tv_control.setText(R.string.state_start);
		}
		// Same touch pattern as the cancel button. In state 9 the record, its files and the
		// service download are removed and uninstall starts at once, unless packageName is null,
		// in which case only a log line is written. Every other state asks for confirmation first
		// and then removes the same things without uninstalling.
		viewHolder.op_deleteButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) { 
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					buttonIsPressed = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP){
					buttonIsPressed = false;
					SystemMsgDialog msgDialog = null;
					switch(downloadedApp.state){
						case 9:
							if (downloadedApp.packageName == null){
								LogUtil.e("uninstall", "packagename is null");
							} else {
								deleteDownloadedRecord(downloadedApp.appId,
										downloadedApp.apkFilePath,
										downloadedApp.fileType, 
										childPosition);
								deleteDownload(downloadedApp);
								AppInstallUtil.uninstall(mContext, downloadedApp.packageName);
							}
							break;
						default:
							msgDialog = new SystemMsgDialog(mContext);
							msgDialog.setTitle(mContext.getString(R.string.tip));
							msgDialog.setContent(mContext.getString(R.string.delete_download_record_confirm));
							msgDialog.setPositiveButton(mContext.getString(R.string.ok), new OnDialogButtonClickListener() {
								@Override
								public void onClick(Dialog dialog, int which) {
									dialog.dismiss();
									LogUtil.i("delete Download record", "appId=" + 
											downloadedApp.appId + "; position=" +
											childPosition);
									
									deleteDownloadedRecord(downloadedApp.appId,
											downloadedApp.apkFilePath,
											downloadedApp.fileType, 
											childPosition);
									deleteDownload(downloadedApp);
								}
							});
							msgDialog.setNegativeButton(mContext.getString(R.string.cancel), new OnDialogButtonClickListener() {
								@Override
								public void onClick(Dialog dialog, int which) {
									dialog.dismiss();
								}
							});
							msgDialog.show();
							break;
					}
					
				} else {
					buttonIsPressed = false;
				}
				return false;
			}
		});
		
		// Opens the detail screen on ACTION_UP; the press flag is raised on down and cleared on up
		// or any other action.
		viewHolder.op_DetailButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					buttonIsPressed = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP){
					buttonIsPressed = false;
					showGameDetail(downloadedApp);
				} else{
					buttonIsPressed = false;
				}
				return false;
			}
		});
		
		// The panel is hidden first and shown only for the row at posDownloaded, so a recycled row
		// never keeps another row's open panel.
		viewHolder.op_layout.setVisibility(View.GONE);
		if(posDownloaded == childPosition){
			viewHolder.op_layout.setVisibility(View.VISIBLE);
		}
		
		final RelativeLayout opLayout = viewHolder.op_layout;
		viewHolder.downloadedLayout.setTag(opLayout);
		viewHolder.downloadedLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout tmpopLayout = (RelativeLayout)v.getTag();
				if(tmpopLayout != null){
					// Visibility is read from the captured panel, not from the tag fetched above.
					// Opening sets posDownloaded and refreshes so any previously open row closes;
					// closing changes only this panel and skips the refresh.
					int tmp = opLayout.getVisibility();
					if(tmp == View.GONE){
						opLayout.setVisibility(View.VISIBLE);
						posDownloaded = childPosition;
						notifyDataSetChanged();
					}else{
						opLayout.setVisibility(View.GONE);
						posDownloaded = -1;
					}
				}
			}
		});
		
		viewHolder.opButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// State 9 starts an uninstall; states 4 and 7 open the file by its suffix; states
				// 5 and 6 hand the zip to the downloader with its stored extract path. Any other
				// state does nothing. The zip branches need setDownloadService to have been
				// called.
				if(downloadedApp.state == 9) {
					if (downloadedApp.packageName == null){
						LogUtil.e("uninstall", "packagename is null");
					} else {
						deleteDownload(downloadedApp);
						AppInstallUtil.uninstall(mContext, downloadedApp.packageName);
					}
				} else if(downloadedApp.state == 4
						|| downloadedApp.state == 7){
					// The suffix is the text after the last dot of the file name, e.g.
					// "game.apk.rar" splits into "game", "apk", "rar" and gives "rar".
					String fileName = FileUtils.getFileNameFromUrl(downloadedApp.apkFilePath);
					String []temp =fileName.split("\\.");
					String suffix = temp[temp.length-1];
					// A .rar download is renamed inside the download folder by dropping its last
					// four characters, e.g. "game.apk.rar" becomes "game.apk". The suffix is then
					// read again ("apk"), and the new path and type are saved to the entry and to
					// the database by hash, so later opens skip this step.
					if(suffix.equals("rar")){
						String downloadFilePath = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE+fileName;
						fileName = fileName.substring(0, fileName.length() - 4);
						String filePath = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE+fileName;
						
						try{
							File file = new File(downloadFilePath);
							file.renameTo(new File(filePath));
						} catch (Exception e) {
							e.printStackTrace();
						}
						LogUtil.i("finishDownloadApp", "filePath=" + filePath);
						suffix = fileName.substring(fileName.lastIndexOf('.') + 1);
						downloadedApp.apkFilePath = filePath;
						downloadedApp.fileType = suffix;
						KuaiWanDb.getInstance(Config.currentContext)
						.updateFileUrlByAppHash(downloadedApp.hash, downloadedApp.apkFilePath);
						KuaiWanDb.getInstance(Config.currentContext)
						.saveFileTypeByAppHash(downloadedApp.hash, downloadedApp.fileType);
					}
					if(suffix.equals("apk")) {
						AppInstallUtil.install(mContext, downloadedApp.apkFilePath);
					} else if(suffix.equals("zip")){
						String zipExtractPath = KuaiWanDb.getInstance(mContext)
								.getZipExtractPathByHash(downloadedApp.hash);
						downloaderService.getDownloader().openDownloadZip(
								downloadedApp.apkFilePath, downloadedApp, 
								zipExtractPath);
					}else if(suffix.equals("swf")) {
						// The flash game id is the file name with ".swf" removed, e.g. "123.swf"
						// gives "123".
						String id = fileName.replace(".swf", "");
						FlashUtils.startGame(mContext, id);
					}else if(suffix.equals("rom")) {
						RomUtils.startGame(mContext, fileName,String.valueOf(downloadedApp.appId));
					}else if(suffix.equals("cso")||suffix.equals("iso")) {
						PspUtils.startGame(mContext,String.valueOf(downloadedApp.appId));
					}
				} else if(downloadedApp.state == 5 || downloadedApp.state == 6){
					String basePath = KuaiWanDb.getInstance(mContext).getZipExtractPathByHash(downloadedApp.hash);
					downloaderService.getDownloader().openDownloadZip(
							downloadedApp.apkFilePath, downloadedApp,
							basePath);
				}
			}
		});
		return convertView;
	}
    
    /**
     * Removes the group 1 entry at childPosition, which must still index the entry being deleted,
     * then deletes its database row by appId. It closes any open panel, refreshes, and last
     * deletes files by type. A null fileType deletes no files, and a type not listed below is left
     * on disk.
     */
    public void deleteDownloadedRecord(
    		int appId, String apkFilePath, 
    		String fileType, int childPosition){
    	// The p2p url is taken from the removed entry itself, since the zip branch below needs it
    	// after the entry has left the list.
    	String p2pUrl = downloadedAppList.remove(childPosition).p2pUrl;
		KuaiWanDb.getInstance(Config.currentContext).deleteDownloadAppByAppId(appId);
		posDownloaded = -1;
		notifyDataSetChanged();
		
		if (fileType != null){
			if (fileType.equals("apk")){
				FileUtils.deleteFile(apkFilePath);
			} else if (fileType.equals("zip")){
				// Once unpacked, the record's path names the extracted apk. The zip under the
				// download folder keeps the file name of its p2p url.
				FileUtils.deleteFile(apkFilePath);
				
				FileUtils.deleteFile(Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE
						+ FileUtils.getFileNameFromP2pUrl(p2pUrl));
			} else if (fileType.equals("swf")){//删除swf文件
				FlashUtils.deleteFlashGame(mContext, String.valueOf(appId));
			}else if (fileType.equals("rom")){//删除rom文件
				String fileName = FileUtils.getFileNameFromUrl(apkFilePath);
				RomUtils.deleteRomFiles(fileName);
			}else if (fileType.equals("cso")||
					fileType.equals("iso")){//删除psp游戏文件
				PspUtils.deletePspGameFile(String.valueOf(appId));
			}
		}
    }
    
    /**
     * Returns true only when it has opened the tip dialog. That happens when the wifi-only setting
     * is on, Wi-Fi is not available and the dialog is not open already. The dialog uses the parent
     * of mContext, which is the grandparent of the activity passed to the constructor.
     */
    private boolean showWifiSettingTipDialog(){
    	boolean showDialog = false;
    	if (KuaiWanPrefs.getInstance(mContext)
    			.getBooleanValueForSetting("only_wifi_download")
    			&& !KWNetUtils.wiFiIsValiable() && !dialogIsShow){
			dialogIsShow = true;
			// The dialog is shown on the parent of mContext, one level above the activity used for
			// resources elsewhere in the adapter.
			Context context = mContext.getParent();
			SystemMsgDialogThreeButton systemDialog
				= new SystemMsgDialogThreeButton(context);
			systemDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialogIsShow = false;
				}
			});
			systemDialog.show();
			showDialog = true;
		}
    	return showDialog;
    }
    
    /**
     * Holder for a group header's three views, stored as the header view's plain tag.
     */
    public final class GroupViewHolder {  
        public ImageView groupIcon;  
        public ImageView groupTagView;  
        public TextView groupNameView;
    }
    
    /**
     * Holder for a downloading row, stored under the listitem_downloading tag key so recycled
     * views can be checked with instanceof before reuse.
     */
    public final class DownloadingViewHolder {  
        public GameIconView appIconView;  
        public ImageView downloadStateView;  
        public ProgressBar downloadBar;
        public ImageButton controlDownloadButton;
        public TextView appNameView;
        public TextView tv_control;
        public TextView downloadSpeedView;
        
        public TextView downloadSizeView;
        public TextView downloadPercentageView;
        public LinearLayout downloadingLayout;
        public RelativeLayout op_layout;
        public ImageView xuxianArrowView;
        public ImageView xuxianView;
        public Button op_DetailButton;
        public Button op_cancelButton;
    } 
    
    /**
     * Holder for a downloaded row, stored under the listitem_downloaded tag key; opButton and
     * tv_control carry the install, uninstall or start action chosen from the entry's state and
     * game_class.
     */
    public final class DownloadedViewHolder {
        public GameIconView appIconView;  
        public ImageView appStateView;
        public TextView appNameView;
        public TextView appSizeView;
        public TextView appStateTextView;
        public ProgressBar unZipBar;
        public LinearLayout downloadedLayout;
        public RelativeLayout op_layout;
        public ImageView xuxianArrowView;
        public ImageView xuxianView;
        public Button op_DetailButton;
        public Button op_deleteButton;
        public ImageButton opButton;
        public TextView tv_control;
    }
}
