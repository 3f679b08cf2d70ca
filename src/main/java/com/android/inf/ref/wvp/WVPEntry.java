/*
 * Static entry points into SdkHub. appReg initialises the hub with the Application and only logs
 * an exception if one is thrown. locPay returns a fixed code and ignores its arguments. sPayEntry
 * builds a payment on the hub bound to the activity and starts it at once.
 */
package com.android.inf.ref.wvp;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.brivador.Logger;
import com.brivador.SdkHub;

public class WVPEntry
{
	public static void appReg(Application app)
	{
		Logger.log();
		try
		{
			SdkHub.init(app);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static String locPay(Activity mainActivity, Handler hd,
			String orderId, String productId, String paySubject, String payTag, String regionCode)
	{
		return "200008";
	}

	public static void sPayEntry(Handler hd, final Activity activity,final String channelName,
			 final String orderId, final String productId, final String paySubject,
							 final String payAmount, final String payTag) {

		// payTag is accepted here but is not passed to pay.
		SdkHub.of(activity).pay(hd, activity, channelName,orderId,productId,paySubject,payAmount).start();
	}
}
