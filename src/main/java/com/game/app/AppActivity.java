/*
 * The activity that hosts the game. It hands itself and its Handler to FuncFromNative, which
 * forwards the native commands it does not answer itself to that Handler. Sign-in results (the
 * Facebook and Google login screens) go on to FBEntry and GOOGLEEntry.
 */
package com.game.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.inf.ref.facebook.FBEntry;
import com.android.inf.ref.google.GOOGLEEntry;
import com.brivador.Logger;

public class AppActivity extends Activity
{
	public static AppActivity mAct;
	/**
	 * storageReadable's answer when the activity was last created, read when no activity is up.
	 */
	public static int mIsStorageReadable = 0;

	public final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == FuncFromNative.MT_MSG_NATIVE_CALL)
			{
				Logger.log("AppActivity", "native call", msg.getData().getString("cmd"), msg.getData().getString("args"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAct = this;
		mIsStorageReadable = FuncFromNative.storageReadable();
		FuncFromNative.init(this, mHandler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		FBEntry.onActivityResult(this, requestCode, resultCode, data);
		GOOGLEEntry.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		FBEntry.onDestroy(this);
		GOOGLEEntry.onDestroy(this);
		mAct = null;
		super.onDestroy();
	}
}
