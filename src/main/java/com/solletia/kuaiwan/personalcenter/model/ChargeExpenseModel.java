/*
 * Copies five string fields of one charge or expense record from an NJsonObject, each read from
 * the key of the same name.
 */
package com.solletia.kuaiwan.personalcenter.model;

import com.solletia.kuaiwan.flash.NJsonObject;

public class ChargeExpenseModel {

	public String order_num;
	public String amount;
	public String time;
	public String payment;
	public String game_name;

	public ChargeExpenseModel(NJsonObject obj) {
		order_num = obj.getString("order_num");
		amount = obj.getString("amount");
		time = obj.getString("time");
		payment = obj.getString("payment");
		game_name = obj.getString("game_name");
	}
}
