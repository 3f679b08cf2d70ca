/*
 * Answers string commands from native code. nativeCall parses a JSON request, picks a handler by
 * its cmd field and wraps the handler's string in a {cmd,data} JSON reply; commands it does not
 * know are forwarded to the Handler passed to init. init must run before any command, because the
 * handlers read the static mAct and mHandler. Role data is saved as a framed byte block in three
 * places: the OBB directory, the external path and a MediaStore audio entry. loadRole reads those
 * places back in that order and takes the first one it finds.
 */
package com.game.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.brivador.CommonUtils;
import com.brivador.Config;
import com.brivador.FileUtils;
import com.brivador.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FuncFromNative
{
	private static final String TAG = "FuncFromNative";

	//Message.what
	public static final int MT_MSG_NATIVE_CALL = 20001;
	/**
	 * The role file name in the OBB and external directories is the package name, an underscore,
	 * then this.
	 */
	private static final String GOK_INFO="gok_info.dat";
	/**
	 * Stem of MediaStore display names. saveMsData appends "_log_", a timestamp and the suffix, so
	 * loadMsDataCursor matches names with startsWith.
	 */
	private static final String GOK_INFO_MS="gok_info";
	private static final String GOK_INFO_MS_SUBDIR="goklog";
	private static final String GOK_INFO_MS_SUFFIX=".mp2";
	
	public static Activity mAct;
	public static Handler mHandler;
	
	/**
	 * Stores the activity and handler that every later command depends on; without this call,
	 * getAppParam, the role methods and unknown-command forwarding all work on null.
	 */
	public static void init(Activity mAct,Handler mHandler)
	{
		FuncFromNative.mAct=mAct;
		FuncFromNative.mHandler=mHandler;
	}

	/**
	 * Returns 1 if external storage may be written and 0 otherwise. Below API 23 there are no
	 * runtime permissions, so the answer is always 1. On newer systems it checks
	 * WRITE_EXTERNAL_STORAGE against AppActivity.mAct, or falls back to the cached
	 * AppActivity.mIsStorageReadable when that activity is null. Any exception gives 0.
	 */
	public static int storageReadable()
	{
		Logger.log();
		int readable;
		try
		{
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
			{
				Logger.log(TAG,"Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
				readable=1;
			}
			else
			{
				if(AppActivity.mAct==null)
				{
					Logger.log(TAG,"mInstance==null");
					readable=AppActivity.mIsStorageReadable;
				}
				else
				{
					Logger.log(TAG,"mInstance!=null");
					readable=(PackageManager.PERMISSION_GRANTED==ContextCompat.checkSelfPermission(AppActivity.mAct,Manifest.permission.WRITE_EXTERNAL_STORAGE))?1:0;
				}
			}
		}
		catch(Exception e)
		{
			readable=0;
		}
		Logger.log(TAG,"storageReadable="+readable);
		return readable;
	}
	/**
	 * Turns backslashes into slashes and adds a trailing slash to a non-empty path, so "a\b"
	 * becomes "a/b/". loadRole and saveRole append file names directly to this result. An empty
	 * path stays empty.
	 */
	public static String getExtPath()
	{
		Logger.log();
		String ret= "";
		try
		{
			ret=CommonUtils.getExternalPath();
			ret = ret.replace("\\", "/");
			if (!ret.isEmpty()&& !ret.endsWith("/"))
			{
				ret += "/";
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Logger.log(TAG,"getExtPath",ret);
		return ret;
	}
	/**
	 * Same normalisation as getExtPath, applied to the internal path, without logging the result.
	 */
	public static String getIntPath()
	{
		Logger.log();
		String ret= "";
		try
		{
			ret=CommonUtils.getInternalPath();
			ret = ret.replace("\\", "/");
			if (!ret.isEmpty()&& !ret.endsWith("/"))
			{
				ret += "/";
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Builds DCIM/Camera/ under public external storage and creates it if needed. Returns "" if
	 * looking up the directory throws.
	 */
	public static String getCameraDir()
	{
		Logger.log();
		String cameraDir="";
		try
		{
			String dcimRoot=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
			Logger.log(dcimRoot);
			cameraDir=dcimRoot+"/Camera/";
			FileUtils.makeDirs(cameraDir);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return cameraDir;
	}
	public static String getAppParam()
	{
		Logger.log();
		return Config.getParams(mAct);
	}
	/**
	 * Every value is sent as a string, so the reply looks like
	 * {"exitBySdk":"0","loginBySdk":"1",…,"storageReadable":"1"}. If building it throws, the reply
	 * is "{}".
	 */
	public static String getCtrlParam()
	{
		Logger.log();
		String ret="{}";
		try
		{
			JSONObject jsonExt=new JSONObject();
			//原生sdk退出
			jsonExt.put("exitBySdk",String.valueOf(FuncCtrl.ctrl_exitBySdk));
			//原生sdk登录
			jsonExt.put("loginBySdk",String.valueOf(FuncCtrl.ctrl_loginBySdk));
			//隐藏切换账号按钮
			jsonExt.put("hideSwitchAccount",String.valueOf(FuncCtrl.ctrl_hideSwitchAccount));
			//隐藏昵称登录按钮
			jsonExt.put("hideNickLogin",String.valueOf(FuncCtrl.ctrl_hideNickLogin));
			//隐藏注册按钮
			jsonExt.put("hideRegister",String.valueOf(FuncCtrl.ctrl_hideRegister));
			//隐藏绑定昵称按钮
			jsonExt.put("hideBindNick",String.valueOf(FuncCtrl.ctrl_hideBindNick));
			//隐藏绑定昵称密码按钮
			jsonExt.put("hideBindNickPwd",String.valueOf(FuncCtrl.ctrl_hideBindNickPwd));
			//隐藏安全中心按钮
			jsonExt.put("hideSafeCenter",String.valueOf(FuncCtrl.ctrl_hideSafeCenter));
			//隐藏退出区按钮
			jsonExt.put("hideQuitArea",String.valueOf(FuncCtrl.ctrl_hideQuitArea));

			jsonExt.put("storageReadable",String.valueOf(storageReadable()));
			
			ret=jsonExt.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Callers always get a JSON object, because an empty or missing config string is replaced with
	 * "{}".
	 */
	public static String getAppParamJson()
	{
		Logger.log();
		String ret=Config.getParamsJson(mAct);
		return CommonUtils.isEmpty(ret)?"{}":ret;
	}
	/**
	 * Only acts on API 29 and above, where RELATIVE_PATH exists. It first tries to overwrite the
	 * newest matching Music/goklog entry and returns on success. If no entry matches, or the
	 * update throws, it falls through and inserts a new entry.
	 */
	public static void saveMsData(Context context,byte []data,String gokInfoFileName)
	{
		Logger.log();
		//1.判断当前版本
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			Logger.log(TAG,"saveMsData version=",""+Build.VERSION.SDK_INT);
			return;
		}
		ContentResolver contentResolver;
		try
		{
			Cursor c=loadMsDataCursor(context,gokInfoFileName);
			if (c != null)
			{
				// Column 0 is _ID, and loadMsDataCursor leaves the cursor on the matching row.
				long id = c.getLong(0);
				c.close();
				Uri filePath = ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
				if (filePath != null)
				{
					Logger.log(TAG,"saveMsData find file,start update");
					OutputStream os = context.getContentResolver().openOutputStream(filePath, "wt");
					os.write(data);
					os.flush();
					os.close();
					return;
				}
				else
				{
					Logger.log(TAG,"saveMsData","file find null");
				}
			}
			else
			{
				Logger.log(TAG,"saveMsData","file find null");
			}
		}
		catch(Exception e)
		{
			Logger.log(TAG,"saveMsData","save ERROR",e.getMessage());
		}
		// Each insert gets a timestamped display name, so entries never share a name. The newest
		// one is found first because the lookup sorts by _ID in descending order.
		try
		{
			Logger.log(TAG,"saveMsData not find file,start insert");
			contentResolver = context.getContentResolver();
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.Audio.AudioColumns.RELATIVE_PATH,"Music" + File.separator + GOK_INFO_MS_SUBDIR+File.separator);
			contentValues.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME,gokInfoFileName+"_log_"+CommonUtils.getTimestamp() + GOK_INFO_MS_SUFFIX);
			contentValues.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/mpeg");
			Uri insertUri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
			if (insertUri != null)
			{
				OutputStream os = null;
				try
				{
					os = contentResolver.openOutputStream(insertUri);
					os.write(data);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if(os!=null)
					{
						try
						{
							os.flush();
							os.close();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			else
			{
				Logger.log(TAG,"saveMsData","file find null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Scans every external audio entry, newest _ID first. It returns the cursor positioned on the
	 * first row whose RELATIVE_PATH starts with Music/goklog and whose DISPLAY_NAME starts with
	 * the given stem. It returns null below API 29, when nothing matches, or on an exception.
	 */
	public static Cursor loadMsDataCursor(Context context,String gokInfoFileName)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			Logger.log(TAG,"loadMsDataCursor version=",""+Build.VERSION.SDK_INT);
			return null;
		}
		Cursor c=null;
		try {
			c=context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DISPLAY_NAME,MediaStore.Audio.AudioColumns.RELATIVE_PATH}
					, null, null, MediaStore.Audio.AudioColumns._ID + " DESC");
			boolean find=false;
			// Because of the descending sort, the first match found is the most recently inserted
			// entry.
			if (c != null && c.moveToFirst()) {
				do {
					final long id=c.getLong(0);
					final String DISPLAY_NAME=c.getString(1);
					final String RELATIVE_PATH=c.getString(2);
					Logger.log(TAG,"loadMsDataCursor part match","id="+id,"DISPLAY_NAME="+DISPLAY_NAME,"RELATIVE_PATH="+RELATIVE_PATH);
					if (RELATIVE_PATH!=null&&RELATIVE_PATH.startsWith("Music" + File.separator + GOK_INFO_MS_SUBDIR)&&DISPLAY_NAME!=null&&DISPLAY_NAME.startsWith(gokInfoFileName)) {
						find =true;
						Logger.log(TAG,"loadMsDataCursor part match ok");
						break;
					}
				} while (c.moveToNext());
			}
			if(find)
			{
				return c;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (c != null)
		{
			c.close();
		}
		return null;
	}
	/**
	 * Reads the whole matching entry into memory. Returns null below API 29, when there is no
	 * match, when the read gives null, or on any exception.
	 */
	public static byte[]loadMsData(Context context,String gokInfoFileName)
	{
		Logger.log();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			Logger.log(TAG,"loadMsData version=",""+Build.VERSION.SDK_INT);
			return null;
		}
		try
		{
			Cursor c=loadMsDataCursor(context,gokInfoFileName);
			if(c!=null)
			{
				final long id=c.getLong(0);
				c.close();
				Uri filePath = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
				InputStream is = context.getContentResolver().openInputStream(filePath);
				byte[] ret=FileUtils.readStreamToBytes(is);
				if(ret==null) {
					Logger.log(TAG,"loadMsData","file read null");
				}else{
					return ret;
				}
			}
			else
			{
				Logger.log(TAG,"loadMsData","file find null");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Reads the first copy found, checks its frame and decodes the payload into a UTF-8 string;
	 * args is only logged. The frame must be at least 6 bytes long, start and end with 0x03, and
	 * carry at offset 1 a length equal to the total length minus 6. For example, a 10-byte file
	 * must hold 4 there, and its payload is bytes 5 to 8. Any failure returns "{}".
	 */
	public static String loadRole(String args)
	{
		Logger.log(TAG,"loadRole",args);
		String ret="{}";
		try
		{
			byte[]data = FileUtils.readFileToBytes(mAct.getObbDir().getPath() + "/" + mAct.getPackageName()+"_"+GOK_INFO);
			if(data==null)
			{
				data = FileUtils.readFileToBytes(getExtPath() +mAct.getPackageName()+"_"+ GOK_INFO);
			}
			if(data==null)
			{
				data=loadMsData(mAct, mAct.getPackageName()+"_"+GOK_INFO_MS);
			}
			// If all three sources gave null, data.length throws, and the catch path returns "{}".
			if(data.length<6||data[0]!=0x03||data[data.length-1]!=0x03)
			{
				Logger.log(TAG,"loadRole","err 1");
				return "{}";
			}
			int dataLen=CommonUtils.readIntAt(data,1);
			if(dataLen!=data.length-6)
			{
				Logger.log(TAG,"loadRole","err 2");
				return "{}";
			}
			byte[]data2=new byte[data.length-6];
			// Each payload byte is XORed with its index, and the cast keeps the low 8 bits. So
			// index 256 acts like 0, and payload byte 0x41 at index 1 becomes 0x40.
			for(int i=0;i<data.length-6;i++)
			{
				data2[i]=(byte)(data[i+5]^i);
			}
			ret = new String(data2,"utf-8");
			Logger.log(TAG,"loadRole",ret);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Takes the "data" field of the args JSON (empty if absent), encodes it as UTF-8, passes it
	 * through CommonUtils.encode, then frames it as 0x03, a length, the payload and 0x03. It
	 * writes the frame to the OBB directory, the external path and MediaStore, in that order. The
	 * reply is always "{}", even if a step failed.
	 */
	public static String saveRole(String args)
	{
		Logger.log(TAG,"saveRole",args);
		//格式：[0]:0x03
		//		[1]-[4]:dataLen
		//		[5]-[n+4]:data
		//		[n+5]:0x03
		try
		{
			JSONObject jo=new JSONObject(args);
			byte[]data=jo.optString("data").getBytes("utf-8");
			data=CommonUtils.encode(data);
			byte[] data2=new byte[data.length+6];
			data2[0]=0x03;
			// The frame reserves offsets 1 to 4 for this length, which matches readIntAt(data,1)
			// in loadRole. With 3 encoded bytes the frame is 9 bytes long and the trailer sits at
			// index 8.
			byte[]dataLen=CommonUtils.intToBytes(data.length);
			for(int i=0;i<dataLen.length;i++)
			{
				data2[i+1]=dataLen[i];
			}
			for(int i=0;i<data.length;i++)
			{
				data2[i+5]=data[i];
			}
			data2[data.length+5]=0x03;
			FileUtils.writeBytesToFile(data2,mAct.getObbDir().getPath(),mAct.getPackageName()+"_"+GOK_INFO);
			FileUtils.writeBytesToFile(data2,getExtPath(),mAct.getPackageName()+"_"+GOK_INFO);
			// The MediaStore copy is written only on API 29 and above, because saveMsData returns
			// early on older systems.
			saveMsData(mAct,data2,mAct.getPackageName()+"_"+GOK_INFO_MS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "{}";
	}
	/**
	 * Parses the text as UTC using fmt, then formats it in the default zone. With fmt "HH:mm" and
	 * a UTC+8 zone, "01:30" becomes "09:30". On a ParseException the input is returned unchanged.
	 */
	public static String dateStr2LocalDt(String utc, String fmt)
	{
		try
		{
			SimpleDateFormat utcformat = new SimpleDateFormat(fmt);
			utcformat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = utcformat.parse(utc);
			SimpleDateFormat localFormat = new SimpleDateFormat(fmt);
			String tzName = TimeZone.getDefault().getDisplayName(false,TimeZone.SHORT);
			Logger.log(TAG,"dateStr2LocalDt tz=",tzName);
			localFormat.setTimeZone(TimeZone.getDefault());
			return localFormat.format(date);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return utc;
	}
	/**
	 * Reads "utcdt" and "fmt" from args. If the JSON cannot be parsed it returns "", because utc
	 * has not been set yet.
	 */
	public static String utc2LocalDt(String args)
	{
		Logger.log();
		String utc="";
		try
		{
			JSONObject jo = new JSONObject(args);
			utc = jo.optString("utcdt");
			String fmt = jo.optString("fmt");
			String ret=dateStr2LocalDt(utc, fmt);
			Logger.log(TAG,utc,ret);
			return ret;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return utc;
	}
	/**
	 * If args is not valid JSON, cmd stays "" and the request falls to the forwarding branch.
	 * Forwarded commands are only posted to mHandler; the method does not wait for them, so their
	 * reply carries an empty data string. A known command replies with something like
	 * {"cmd":"getExtPath","data":"/x/y/"}.
	 */
	public static String nativeCall(String args)
	{
		Logger.log();
		String respData="";
		String cmd="";
		try {
			JSONObject jo = new JSONObject(args);
			cmd=jo.optString("cmd");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.log(TAG,cmd,args);
		String ret= "{}";
		try
		{
			//app param
			if("getAppParam".equals(cmd))
			{
				respData=getAppParam();
			}
			else if("getAppParamJson".equals(cmd))
			{
				//app param json
				respData=getAppParamJson();
			}
			else if("getCameraDir".equals(cmd))
			{
				respData=getCameraDir();
			}
			else if("getCtrlParam".equals(cmd))
			{
				//获取控制参数
				respData=getCtrlParam();
			}
			else if("getExtPath".equals(cmd))
			{
				//获取扩展存储路径
				respData=getExtPath();
			}
			else if("getIntPath".equals(cmd))
			{
				//获取内部存储路径
				respData=getIntPath();
			}
			else if("getObbFile".equals(cmd))
			{
				respData=getObbFile();
			}
			else if("utc2LocalDt".equals(cmd))
			{
				//utc时间转本地时间
				respData=utc2LocalDt(args);
			}
			else if("saveRole".equals(cmd))
			{
				//存储
				respData=saveRole(args);
			}
			else if("loadRole".equals(cmd))
			{
				//加载
				respData=loadRole(args);
			}
			else
			{
				//未找到处理
				Message msg=new Message();
				// The Bundle returned by getData belongs to this Message, so the strings put into
				// it travel with the message.
				msg.what=MT_MSG_NATIVE_CALL;
				Bundle data=msg.getData();
				data.putString("cmd", cmd);
				data.putString("args", args);
				mHandler.sendMessage(msg);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try
		{
			Logger.log(TAG,respData);
			JSONObject jout = new JSONObject();
			jout.put("cmd", cmd);
			jout.put("data", respData);
			ret = jout.toString();
			//去除斜杠转义
			ret = ret.replace("\\/", "/");
			Logger.log(TAG,ret);
		}
		catch (Exception e) {
		}
		return ret;
	}
	/**
	 * The minimum accepted OBB version comes from the PARAM_OBB_MINVER parameter.
	 */
	public static String getObbFile()
	{
		Logger.log();
		String retObbFile = "";
		try
		{
			int minVer=CommonUtils.toInt(CommonUtils.getParam(CommonUtils.sParams,"PARAM_OBB_MINVER"));
			retObbFile=getOBBFilePath(minVer);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return retObbFile;
	}
	/**
	 * Lists the main.*.obb files in the OBB directory and keeps the highest version that does not
	 * exceed the app's versionCode. It returns the full path when that version is at least minVer,
	 * and "" otherwise. For example, with main.5.x.obb and main.7.x.obb, versionCode 6 and minVer
	 * 3, it returns main.5.x.obb.
	 */
	public static String getOBBFilePath(int minVer)
	{
		String retFileName="";
		String obbBase=mAct.getObbDir().getPath();
		File obbDirFile = new File(obbBase);
		String[] obbFileNames = obbDirFile.list(new FilenameFilter()
		{
			public boolean accept(File file, String s)
			{
				if(s.startsWith("main.")&&s.endsWith(".obb"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		});
		if(obbFileNames!=null&&obbFileNames.length>0)
		{
			Config.loadConfig(mAct);
			int curVer = CommonUtils.toInt(Config.getConfigValue(mAct, "versionCode"));
			String maxVerObbFileName="";
			int maxVerObb=0;
			for(String s:obbFileNames)
			{
				// substring(5) drops "main.", and the text up to the next dot is the version, so
				// "main.12.com.x.obb" gives 12.
				int ver=CommonUtils.toInt(s.substring(5).substring(0,s.substring(5).indexOf(".")));
				Logger.log(s,"ver="+ver);
				if (ver>maxVerObb&&ver<=curVer)
				{
					maxVerObb=ver;
					maxVerObbFileName=s;
				}
			}
			Logger.log("maxVerObbFileName="+maxVerObbFileName,"maxVerObb="+maxVerObb,"minVer="+minVer);
			
			if (maxVerObb<minVer)
			{
				Logger.log("getOBBFilePath ERROR: no obb match, exists maxVerObb="+maxVerObb,"need minVer="+minVer);
			}
			else
			{
				retFileName=obbBase+"/"+maxVerObbFileName;
			}
		}
		return retFileName;
	}
}
