/*
 * Holds one payment's price, order id, description and SKU as strings, with a readable toString.
 */
package com.brivador;

public class PayInfo {
	public String price = "0";

	public String orderId = "";

	public String desc = "";

	public String sku = "";

	public String toString() {
		return "Bean[ price=" + price + ",orderid=" + orderId + ",desc=" + desc
				+ ",sku=" + sku + " ]";
	}
}
