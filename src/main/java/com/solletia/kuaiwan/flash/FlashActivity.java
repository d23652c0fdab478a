package com.solletia.kuaiwan.flash;

public class FlashActivity extends GameListBaseActivity {

	@Override
	public void loadData(int page) {
		adapter.getFlashGameList(page, 15);
		listAdapter.setIsShowFlashRomIcon(false);
	} 

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
