package com.solletia.kuaiwan.flash;

public class RomActivity extends GameListBaseActivity{

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void loadData(int pageIndex) {
		// Requests page pageIndex with PAGE_SIZE games per page.
		adapter.getRomGameList(pageIndex, PAGE_SIZE);
		listAdapter.setIsShowFlashRomIcon(false);
	}
	
}
