package com.solletia.kuaiwan.personalcenter;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;

/**
 * description： 消费记录界面
 */
public class ExpenseRecordActivity extends RecordBaseActivity {
	
	@Override
	public void loadData(int pageNum) {
		// Requests the given page, PAGE_SIZE records per page, using the shared online token.
		adapter.getPersonalExpenseList(pageNum, PAGE_SIZE, TempConstants.online_token);
		setPersonalHeaderTitle(R.string.personal_info_expense_record);
	}
}
