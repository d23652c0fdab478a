/*
 * Plain holder of a top list's id, title and icon URL.
 */
package com.solletia.kuaiwan.data;

public class Top {
	public String id;
	public String title = "";
	public String iconUrl = "";
}
