/*
 * Holds one recharge record with no parsing logic, so its fields stay null until code outside sets
 * them.
 */
package com.solletia.kuaiwan.personalcenter.model;

public class ChargeModel {
	/**
	 * 订单号
	 */
	public String order_num;
	/**
	 * 充值时间
	 */
	public String time;
	/**
	 * 充值方式
	 */
	public String payment;
	/**
	 * 充值金额
	 */
	public String amount;
}
