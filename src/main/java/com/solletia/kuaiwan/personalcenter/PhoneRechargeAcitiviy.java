/*
 * Declares a PersonalBaseActivity subclass that adds no members of its own.
 */
package com.solletia.kuaiwan.personalcenter;

public class PhoneRechargeAcitiviy extends PersonalBaseActivity {

}
