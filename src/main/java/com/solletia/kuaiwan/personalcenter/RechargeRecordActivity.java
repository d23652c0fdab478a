/*
 * Declares an empty class with no supertype, fields or methods.
 */
package com.solletia.kuaiwan.personalcenter;

public class RechargeRecordActivity {

}
