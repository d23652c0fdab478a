/*
 * Game list screen that requests PSP game pages and turns off the flash/rom icon on its rows.
 */
package com.solletia.kuaiwan.flash;

public class PspActivity extends GameListBaseActivity {
	@Override
	public void loadData(int page) {
		adapter.getPSPGameList(page, PAGE_SIZE);
		listAdapter.setIsShowFlashRomIcon(false);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
