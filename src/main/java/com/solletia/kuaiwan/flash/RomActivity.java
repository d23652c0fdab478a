package com.solletia.kuaiwan.flash;

public class RomActivity extends GameListBaseActivity{

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void loadData(int pageIndex) {
		// Requests page pageIndex with 15 games per page.
		adapter.getRomGameList(pageIndex, 15);
		listAdapter.setIsShowFlashRomIcon(false);
	}
	
}
