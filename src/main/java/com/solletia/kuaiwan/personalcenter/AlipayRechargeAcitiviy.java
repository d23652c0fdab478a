package com.solletia.kuaiwan.personalcenter;

/**
 * description： 支付宝充值界面，保留
 */
public class AlipayRechargeAcitiviy extends PersonalBaseActivity {

}
