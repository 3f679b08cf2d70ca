/*
 * Holds four string fields and prints them for logging.
 */
package com.brivador;

/**
 *
 * WVP信息
 */
public class WvpBean {
	public String price;
	public String orderId;
	public String useExtWeb;
	public String wvDisableRotate;

	@Override
	public String toString() {
		// Prints the fields in declaration order; a null field prints as "null".
		StringBuilder b = new StringBuilder();
		b.append("WVPBean[ ");
		b.append("price=").append(price);
		b.append(",orderid=").append(orderId);
		b.append(",use_ext_web=").append(useExtWeb);
		b.append(",wv_disable_rotate=").append(wvDisableRotate);
		b.append("]");
		return b.toString();
	}
}
