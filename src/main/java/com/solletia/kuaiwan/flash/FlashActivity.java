/*
 * Shows flash games page by page on the shared game-list screen, with the per-row flash or rom
 * badge hidden.
 */
package com.solletia.kuaiwan.flash;

public class FlashActivity extends GameListBaseActivity {

	@Override
	public void loadData(int page) {
		adapter.getFlashGameList(page, PAGE_SIZE);
		listAdapter.setIsShowFlashRomIcon(false);
	} 

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
