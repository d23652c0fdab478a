package com.solletia.kuaiwan.personalcenter;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;

/**
 * description： 充值记录界面
 */
public class ChargeRecoderAcitiviy extends RecordBaseActivity {
	
	@Override
	public void loadData(int pagenum) {
		// Requests the given page, PAGE_SIZE records per page, using the shared online token.
		adapter.getPersonalRechargeList(pagenum, PAGE_SIZE, TempConstants.online_token);
		setPersonalHeaderTitle(R.string.personal_info_recharge_record);
	}
}
