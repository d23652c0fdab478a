/*
 * Plain holder of a keyword's name, color and size.
 */
package com.solletia.kuaiwan.data;

public class Keyword {
	public String name;
	public String color;
	public int size;
}
