package com.solletia.kuaiwan.personalcenter;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;

/**
 * description： 充值记录界面
 */
public class ChargeRecoderAcitiviy extends RecordBaseActivity {
	
	@Override
	public void loadData(int pagenum) {
		// Requests the given page, 15 records per page, using the shared online token.
		adapter.getPersonalRechargeList(pagenum, 15, TempConstants.online_token);
		setPersonalHeaderTitle(R.string.personal_info_recharge_record);
	}
}
