package com.syvovio.camp.product.phonebook.bean;

/**
 * Cached unit contacts of the legacy phonebook in PhoneBookV4.CHDB. Nothing writes this table any
 * more; the legacy entry (connect.StartActivity) only clears it when the user changes.
 */
public class UnitContact {
}
