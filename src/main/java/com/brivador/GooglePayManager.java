/*
 * Wraps the Play Billing client for one-time in-app purchases and reports outcomes to the caller.
 * configure() stores the order string, amount, user data and a result Handler. pay() queries the
 * sku's details and launches the billing flow. Purchases then arrive from the purchase listener,
 * or from the owned-purchase query after connection setup, and are queued and consumed one at a
 * time. Each purchase is recorded in an IabDataMgr, saved through CommonUtils and sent from a
 * background thread over a socket as a length-prefixed frame with an Adler-32 checksum. initSdk
 * must run before pay, because it creates dataMgr and billingClient.
 */
package com.brivador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.inf.ref.google.GOOGLEEntry;
import com.android.inf.ref.google.IabDataMgr;
import com.brivador.entry.ui.WaitingDialog;
import com.brivador.inf.PayInf;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import org.json.JSONObject;

public class GooglePayManager {
    /**
     * Reused as the pay type, the fee type and the sdk version in every result map and report
     * built below.
     */
    static final String sdkv = "googlepay20210409";


    public Activity activity;
    /**
     * Raw order string from configure. parseOrderInfo cuts fields out of it, and consumePurchase
     * and the acknowledge listener show a failure toast only while it is non-null.
     */
    public String orderData = "";
    private String userId = "";
    private String payPoint = "";
	public String price = "";
	public String extraParam = "";
	
	/**
	 * Rebuilt by parseOrderInfo on each configure. It is null when orderData is null or parsing
	 * threw; pay then reports PARAM_ERROR, and notifyPayResult drops every result.
	 */
	public PayInfo orderInfo = new PayInfo();
	
    /**
     * 0 until initSdk runs, then STEP_SdkInitOK (2). Any value of 1 or more makes a non-forced
     * initSdk return early.
     */
    public int initState = 0;
    private BillingClient billingClient;

    /**
     * Filled lazily by getInstance. Later calls return the same object and ignore their Activity
     * argument; only initSdk and configure replace the stored activity.
     */
    public static GooglePayManager instance = null;

	public static GooglePayManager getInstance(Activity ctx){
        if (instance == null){
            instance = new GooglePayManager(ctx);
        }
        return instance;
    }
    private GooglePayManager(Activity context){
        activity = context;
    }
    public static void startup(){
    }
	
    public static void initApplication(Application app) {
        // Passes only the sdk version tag to SdkBootstrap.init.
        SdkBootstrap.init(sdkv);
    }
    public static void onAppAttach(Application app, Context base) {
    }
    public static void onAppConfigChanged(Application app, Configuration config){
    }
    public static void setLogLevel(int l){
    }
	
   public static void initWithCustomPay(Application app) {
        initApplication(app);
        // Same start-up as initApplication, then sets PayInf's custom pay flag to 1.
        PayInf.setCustomPay(1);
   }
   public static void initApplicationSafe(Application app) {
        // Any exception from start-up is printed and swallowed, so application start continues.
        try {
			initApplication(app);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}
	
    public static void onAppTerminate(Application app){
    }
    public static void onAppLowMemory(){
    }
    public static void onAppEvent(int level){
    }

    public void initFromActivity(Activity act){
        // A non-forced init does nothing when initState is already set, and initSdk catches its
        // own exceptions, so the GOOGLEEntry callback's success() runs after every call of this
        // method, including repeats.
        initSdk(act, false);
        if (GOOGLEEntry.mSdkInitCallback != null){
            GOOGLEEntry.mSdkInitCallback.success();
        }
    }

    public void onStart(Activity act){
    }
    public void onStop(Activity act){
    }
    public void onRestart(Activity act){
    }
    public void onPause(Activity act){
    }
    public void onDestroy(Activity act){
    }
    public void onAttachedToWindow(Activity act){
    }
    public void onResume(Activity act){
        Logger.log();

    }
    public void onRestoreState(Activity act){
        Logger.log();

    }

    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data){
        Logger.log();
		try {			
			Logger.log("requestCode="+requestCode,"resultCode="+resultCode,(data!=null)?data.toString():"");
			// Request code 6689 carries a Google sign-in result, which is passed to
			// GoogleLoginManager. 6688 is accepted with no action, and any other code is only
			// logged.
			if (requestCode == 6689) {
				try {
					// getResult throws ApiException when sign-in failed. The catch below logs its
					// status code, shows the message as a toast and tells GoogleLoginManager that
					// login failed.
					GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
					GoogleLoginManager.getInstance(act).handleSignInAccount(account);
				} catch (Exception e){
					e.printStackTrace();
					if (e instanceof ApiException){
						ApiException ex=(ApiException)e;
						int code = ex.getStatusCode();
						Logger.log("GoogleSignInAccount ERROR, code="+code);
					}
					showToast("ERROR CODE:"+e.getMessage());
					GoogleLoginManager.getInstance(act).notifyLoginFailed();
				}
			} else if (requestCode == 6688) {
			} else {
				Logger.log("onActivityResult requestCode not support");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    public void onNewIntent(Activity act, Intent intent){
    }
    public void onRequestPermissionsResult(Activity act, int requestCode, String[] parms,int[] results){
    }
	
    /**
     * Splits errorCode at the first "|||" into a result code and a description. For example,
     * "OnConsume|||8,poj={...}" gives rsltCode "OnConsume" and rsltDesc "8,poj={...}". Because of
     * the limit 2, any later "|||" stays in the description. Without the separator the whole
     * string becomes rsltCode and the description is empty.
     */
    public void onPayResult(int payResult,String payType,String errorCode) {
		String result=errorCode;
		String desc = "";
		try{
			if (result!=null&&result.indexOf("|||")>=0){
				String[] pair=result.split("\\|\\|\\|", 2);
				result=pair[0];
				desc=pair[1];
			}
		}catch(Exception ex){
		}
		notifyPayResult(payResult,payType,errorCode,result,desc);
	}
	
    public void notifyPayResult(int payResult,String payType,String errorCode,String rsltCode,String rsltDesc) {
        Logger.log();
		// The waiting dialog is closed even when the result is then dropped because no payment is
		// in progress.
		dismissWaitingDialog();
        if (orderInfo == null || callbackHandler == null){
			Logger.log("====cb not in progress");
            return;
        }
		// 1 maps to success, 2 to cancel, 3 to waiting; 0 and every other value map to fail.
		String result = (payResult==1)?"success":(payResult==2)?"cancel":(payResult==3)?"waiting":"fail";
		Map<String,String> cpResult = new HashMap<String,String>();
        cpResult.put("result", result);
        cpResult.put("real_fee_value", price);
        cpResult.put("real_fee_type", sdkv);
        cpResult.put("sdkver", sdkv);
		cpResult.put("rsltCode", rsltCode);
		cpResult.put("rsltDesc", rsltDesc);

		// The report gets the unsplit errorCode joined to the order id with "|||", not the split
		// code and description.
		CommonUtils.reportPayResult(payResult,userId,payPoint,price,payType,errorCode+"|||"+orderInfo.orderId,extraParam, sdkv);
		// A waiting result (3) is reported but never posted to callbackHandler, so the caller only
		// receives final outcomes as message 703.
		if (payResult==3) {
			return;
		}
        Message m = Message.obtain(callbackHandler, 703, cpResult);
        callbackHandler.sendMessage(m);
    }
	
    public int handleExit(Activity activity, GOOGLEEntry.ExitCallback callback){
        Logger.log();
		return 0;
    }
	
	/**
	 * Needs configure() first for orderInfo, and initSdk for dataMgr and billingClient. A missing
	 * dataMgr throws here and is reported as EXEC_EXCEPTION. On success the flow goes on
	 * asynchronously: skuDetailsListener launches billing, and purchasesUpdatedListener receives
	 * the purchase.
	 */
	public void pay(){
        Logger.log("GgEntryEx","pay");
		if (orderInfo==null){
			onPayResult(0,sdkv,"PARAM_ERROR");
			return;
        }
        Logger.log("GgEntryEx",orderInfo.toString());
        try{
			parseConfig();
			// Before a new purchase starts, one earlier pending record is pushed from dataMgr.
			dataMgr.uploadFirstPending();

			showWaitingDialog();
			querySkuDetails(orderInfo.sku);
        }catch (Exception ex){
			Logger.log(ex);
			String msg=ex.getMessage();
			onPayResult(0,sdkv,"EXEC_EXCEPTION,"+msg);
			showToast(activity.getString(ResUtil.getStringId(activity, "sdk_order_exception")) +msg);
        }
    }
	
    /**
     * Replaces all per-order state and reparses orderInfo. It returns this, so pay() can be
     * chained onto it.
     */
    public GooglePayManager configure(Handler callbackHandler,Activity activity,String orderData,String userId,String payPoint,String price,String extension) {
        this.callbackHandler = callbackHandler;
        this.activity = activity;
		this.orderData = orderData; 
		this.userId = userId;
		this.payPoint = payPoint;
		this.price = price;
		this.extraParam = extension;
		parseOrderInfo();
		return this;
    }
    public String configId;
    public String configType;
    public String configCode;
    public String configFlag;
    /**
     * Splits payPoint on ';' into id, type, code and flag, and fills missing parts with defaults.
     * "A;2" gives "A", "2", "501", "0". ";" splits to an empty array, because String.split drops
     * trailing empty strings, so configId becomes a random int below 33554431. A null payPoint
     * throws inside the try and leaves all four fields unchanged.
     */
    public void parseConfig(){
        try {
            String[] ps = payPoint.split(";");
            configId = ps.length>0?ps[0]:String.valueOf((int)(Math.random()*33554431));
            configType = ps.length>1?ps[1]:"1";
            configCode = ps.length>2?ps[2]:"501";
            configFlag = ps.length>3?ps[3]:"0";
        }catch (Exception e){

        }
    }
	
    public Handler callbackHandler;
	
    /**
     * Each field is the text CommonUtils.extractValue finds between key=" and "&. For
     * `price="6.99"&orderid="A1"&`, price is 6.99 and orderId is A1. An empty price falls back to
     * the price passed to configure.
     */
    public void parseOrderInfo() {
        this.orderInfo = null;
        if (orderData!=null) {
            try {
                this.orderInfo = new PayInfo();
                this.orderInfo.price = CommonUtils.extractValue(orderData, "price=\"", "\"&");
                this.orderInfo.orderId = CommonUtils.extractValue(orderData, "orderid=\"", "\"&");
                this.orderInfo.desc = CommonUtils.extractValue(orderData, "desc=\"", "\"&");
                this.orderInfo.sku = CommonUtils.extractValue(orderData, "sku=\"", "\"&");
				
				if (CommonUtils.isEmpty(orderInfo.price)){
					this.orderInfo.price = price;
				}
                
            } catch (Exception e) {
                Logger.log("GgEntryEx",e);
                this.orderInfo = null;
            }
        }
    }
	
	public void forceInitSdk(Activity act) {
		// Skips the initState check, so a new IabDataMgr and a new BillingClient are built even
		// after an earlier init.
		initSdk(act, true);
	}
	
	/**
	 * Key used to match purchases in the queue and to name the order in uploads. The preference
	 * order is: developer payload; then the account id given to BillingFlowParams, which
	 * skuDetailsListener sets to the order id; then the Play orderId; then sku_purchaseTime. The
	 * literal text "null" counts as absent, and any exception yields "".
	 */
	public static String getOrderKey(Purchase purchase) {
		try {
			String developerPayload = purchase.getDeveloperPayload();
			if (!CommonUtils.isEmpty(developerPayload) && !"null".equals(developerPayload)) {
				return developerPayload;
			}
			if (purchase.getAccountIdentifiers() != null
					&& !CommonUtils.isEmpty(purchase.getAccountIdentifiers().getObfuscatedAccountId())) {
				return purchase.getAccountIdentifiers().getObfuscatedAccountId();
			}
			String orderId = purchase.getOrderId();
			if (!CommonUtils.isEmpty(orderId) && !"null".equals(orderId)) {
				return orderId;
			}
			return purchase.getSku() + "_" + purchase.getPurchaseTime();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Removes every queued purchase whose key matches. An empty id is ignored.
	 */
	private void removePurchase(String orderid){
        Logger.log("GgEntryEx","removePurchase orderid="+orderid);
		try{
			if (CommonUtils.isEmpty(orderid)) {
				return;
			}
			// Every queue operation locks purchaseCache, not the queue itself, so all of them must
			// keep using the same lock object.
			synchronized (this.purchaseCache){
				// Remove a single purchase by orderId from the Queue: O(n) time
				for (Iterator<Purchase> iter = this.purchaseQueue.iterator(); iter.hasNext(); ) {
					Purchase p = iter.next();
					if (orderid != null && orderid.equals(getOrderKey(p))) {
                        Logger.log("GgEntryEx","removePurchase found, remove orderid",orderid);
						iter.remove();
					}
				}
			}
		}catch(Exception e){
		}
	}
	/**
	 * Removes earlier entries with the same key before appending. A purchase reported twice
	 * therefore appears once, at the tail.
	 */
	private void addPurchase(Purchase purchase){
        Logger.log("GgEntryEx","addPurchase",purchase.getOriginalJson());
		try{
			synchronized (this.purchaseCache){
				for (Iterator<Purchase> iter = this.purchaseQueue.iterator(); iter.hasNext(); ) {
					String key = getOrderKey(iter.next());
					if (key.equals(getOrderKey(purchase))) {
                        Logger.log("GgEntryEx","addPurchase find repeat item,remove _orderid=",key);
						iter.remove();
					}
				}
				this.purchaseQueue.add(purchase);
			}
		}catch(Exception e){
		}
	}
	/**
	 * Returns the head without removing it. Removal happens in the next procNextPurchase, through
	 * currentOrderId.
	 */
	private Purchase peekPurchase(){
        Logger.log();
		try{
			synchronized (this.purchaseCache){
				if (this.purchaseQueue.size() > 0) {
					return this.purchaseQueue.get(0);
				}
			}
		}catch(Exception e){
		}
		return null;
	}
	private int getPurchaseQueueSize(){
        Logger.log();
        int iSz=0;
		try{
			synchronized (this.purchaseCache){
				iSz = this.purchaseQueue.size();
			}
		}catch(Exception e){
		}
		return iSz;
	}
	
	/**
	 * Purchases waiting to be consumed, in arrival order. purchaseCache is used only as the lock
	 * object.
	 */
	ArrayList<Purchase> purchaseQueue = new ArrayList<Purchase>();
	ArrayList<Purchase> purchaseCache = new ArrayList<Purchase>();

    /**
     * Describe the purchase currently being consumed. currentOrderId is what the next
     * procNextPurchase removes.
     */
    private String currentOriginalJson = "";
    private String currentSignature = "";

    private String currentSku = "";
    private String currentOrderId = "";
	/**
	 * First drops the purchase handled last time, then consumes the new head. With queue [A,B]:
	 * the first call consumes A. The success callback sees size 2, so the call removes A and
	 * consumes B. The next callback sees size 1, so the call removes B, finds nothing and closes
	 * the dialog.
	 */
	private void procNextPurchase(){
        Logger.log();
		try{
			this.removePurchase(this.currentOrderId);
			this.currentOrderId = "";
            Purchase purchase = this.peekPurchase();
            if (purchase != null){
                this.currentOriginalJson = purchase.getOriginalJson();
                this.currentSignature = purchase.getSignature();
                this.currentOrderId = getOrderKey(purchase);
                Logger.log("GgEntryEx","procNextPurchase start consumeAsync",this.currentSku,this.currentSignature,this.currentOriginalJson,this.currentOrderId);
				this.consumePurchase(purchase);
            }else{
                Logger.log("procNextPurchase no item");
                dismissWaitingDialog();
            }
		}catch(Exception e){
		}
	}

    /**
     * These static accessors let the listener classes in this package reach private state and
     * queue operations.
     */
    public static void consumeNextPurchaseOf(GooglePayManager gPayManager) {
        gPayManager.procNextPurchase();
    }
    public static int getPurchaseCount(GooglePayManager gPayManager) {
        return gPayManager.getPurchaseQueueSize();
    }

    public static String getUserId(GooglePayManager gPayManager) {
		return gPayManager.userId;
	}
    public static String getPayPoint(GooglePayManager gPayManager) {
		return gPayManager.payPoint;
	}
    public static WaitingDialog getWaitingDialog(GooglePayManager gPayManager) {
		return gPayManager.waitingDialog;
	}
    /**
     * Builds key=value& pairs from Config's common parameters. Each value goes through
     * CommonUtils.transform and is then URL-encoded as UTF-8. If transform leaves the value
     * unchanged, {a: "x y"} gives "a=x+y&". The trailing '&' is kept, and any failure returns "".
     */
    public String buildQueryString() {
        Logger.log();
        try {
            Map<String, String> params = Config.getInstance(activity).commonParams;

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey()).append("=");
                sb.append(URLEncoder.encode(CommonUtils.transform(entry.getValue()), "utf-8"));
                sb.append("&");
            }

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
	/**
	 * Remembers the last purchase. An empty user id falls back to Config "guserid", then to
	 * preference "pr3". The orderId is saved under "gokp_<user>_<sku>", and
	 * "user@sku#orderId@accountId" is saved under "SDK_LAST_ORDERINFO" and Config "slord". For u1,
	 * gem, GPA.1 and X that string is "u1@gem#GPA.1@X". Nothing is saved unless both productId and
	 * orderId are present.
	 */
	public void setPurchaseEnv(String userId_,String org) {
		Logger.log("GgEntryEx","setPurchaseEnv");
		try{
			if (CommonUtils.isEmpty(userId_)){
				userId_=Config.getValue(activity,"guserid");
			}
			if (CommonUtils.isEmpty(userId_)){
				userId_= CommonUtils.getPref(activity,"pr3","");
			}
			JSONObject pjson=new JSONObject(org);
			if (pjson!=JSONObject.NULL){
				String orderId=pjson.optString("orderId");//orderId
				String sku=pjson.optString("productId");//productId
                String extData=pjson.optString("obfuscatedAccountId");
				if (!CommonUtils.isEmpty(sku) && !CommonUtils.isEmpty(orderId)){
                    Logger.log("GgEntryEx","=====setPurchaseEnv save=====",sku,orderId);
					CommonUtils.savePref(activity,"gokp_"+userId_+"_"+sku,orderId);

                    String orderInfo = userId_+"@"+sku+"#"+orderId+"@"+extData;
                    CommonUtils.savePref(activity,"SDK_LAST_ORDERINFO",orderInfo);
                    Config.putValue(activity,"slord",orderInfo);
				}
			}
		}catch(Exception e){
            e.printStackTrace();
		}
    }
	/**
	 * Keeps a comma-separated id list in preference "pr6". "add" moves or appends the id to the
	 * end; any other op removes it. Stored "a,b" with add "a" becomes "b,a". Empty entries from
	 * the split are skipped.
	 */
	public void updateLocalOrderIds(String op,final String orderid) {
           Logger.log("procLocalOrderId",op,orderid);
		try {
			if (CommonUtils.isEmpty(orderid)) {
				return;
			}

			String localJson = CommonUtils.getPref(activity, "pr6","");
			String[] arrIds = localJson.split(",");
			String newIds = "";
            ArrayList<String> alist = new ArrayList<String>();
			for (int ix = 0;ix< arrIds.length;ix++){
				if (CommonUtils.isEmpty(arrIds[ix])) continue;

				alist.add(arrIds[ix]);
			}
			if ("add".equals(op)) {
				if (alist.contains(orderid)){
					alist.remove(orderid);
				}
				alist.add(orderid);
			} else {
				alist.remove(orderid);
			}
			
			Object[] larr=alist.toArray();
			// Only the last 10 ids are written back. With 11 ids, the oldest one is dropped.
			for (int ix =Math.max(0,larr.length - 10); ix< larr.length;ix++){
				newIds = newIds + "," + larr[ix];
			}
			if (newIds.startsWith(",")) {
				newIds = newIds.substring(1);
			}
			Logger.log("procLocalOrderId save pr6",newIds);

			CommonUtils.savePref(activity, "pr6", newIds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
    /**
     * Called after consumption. It records the purchase with status "2", where
     * purchasesUpdatedListener uses "1". It sends the record over the socket with tag "consume",
     * keeps the encoded original JSON under "ggp_org" and asks dataMgr to upload the matching
     * item.
     */
    public void uploadPurchase(Purchase purchase){
		Logger.log("GgEntryEx","uploadPurchase");
		try {
            String sign = purchase.getSignature();
            String org = purchase.getOriginalJson();
            String sku = purchase.getSku();
            String _orderid = getOrderKey(purchase);
			
            HashMap<String,String> item = new HashMap<String,String>();
            item.put("orderid",_orderid);
            item.put("sku",sku);
            item.put("sign",sign);
            item.put("org",org);
            item.put("status","2");
            item.put("userid",userId);
            item.put("price",price);
            item.put("paypoint",payPoint);
            dataMgr.addItem(item);
            uploadSockData("consume",item);
			
            CommonUtils.savePref(activity,"ggp_org",CommonUtils.encodeString(org));
            dataMgr.uploadItemByOrderid(item);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Starts a new thread on each call. Before sending, the id orderId_payload is added to "pr6",
	 * and it is removed only after an acknowledged send, so "pr6" lists uploads that were not
	 * confirmed. There are at most 5 attempts.
	 */
	public void uploadSockData(final String tag,final HashMap<String,String> item) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String _orderid="";
				try {
					String org = item.get("org");
					JSONObject pjson=new JSONObject(org);
					if (pjson!=JSONObject.NULL){
						String orderId=pjson.optString("orderId");
						String developerPayload = pjson.optString("developerPayload");
						// This id differs from getOrderKey: it joins the Play orderId to the
						// developer payload, or to the account id when the payload is empty. For
						// example, "GPA.1_A1".
						_orderid = orderId +"_"+(CommonUtils.isEmpty(developerPayload)?pjson.optString("obfuscatedAccountId"):developerPayload);
						updateLocalOrderIds("add",_orderid);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				boolean suc=false;
                int tryCount=0;
				while (tryCount < 5) {
					tryCount++;
					try {
                        Logger.log(tag,item.toString());
						String hostip = CommonUtils.resolveHost("");
						String port = "9096";
						// Odd attempts (1, 3, 5) use port 9096 and even attempts use 9097, each
						// with a freshly resolved host.
						if (tryCount % 2!=1){
							hostip = CommonUtils.resolveHost("");
							port = "9097";
						}
						Logger.log(hostip,port);
						final InetAddress addr = InetAddress.getByName(hostip);
						Socket socket = new Socket(addr,CommonUtils.toInt(port));
						
						DataOutputStream os = new DataOutputStream(socket.getOutputStream());
						ByteArrayOutputStream buff = new ByteArrayOutputStream();


                        JSONObject pjson=new JSONObject();
                        for (Map.Entry<String,String> entry:item.entrySet()){
                            pjson.put(entry.getKey(),entry.getValue());
                        }
                        pjson.put("tag",tag);
                        pjson.put("cpid","ggp");
                        pjson.put("cmn",buildQueryString());

                        byte[] org= pjson.toString().getBytes("utf-8");
                        // Frame layout: byte 3, a 2-byte little-endian length, the JSON body, then
                        // a 4-byte Adler-32. The length field counts the body plus 4. A 100-byte
                        // body sends length 104 in a 107-byte frame, so the frame length equals
                        // the field value plus 3, as readInputStream expects.
                        int org_len = org.length + 3 + 1;

                        byte[] len = shortToBytes(org_len);

                        Adler32 m=new Adler32();
                        m.update(org);
                        // The long checksum is narrowed to int, which keeps its low 32 bits. It is
                        // then written low byte first.
                        int ix=(int)m.getValue();
                        byte[] crc = intToBytes(ix);

                        buff.write(new byte[]{3});
                        buff.write(len);
                        buff.write(org);
                        buff.write(crc);

                        os.write(buff.toByteArray()); //buff中的数据是个ByteArrayOutputStream对象
                        os.flush();

                        byte[] bin = readInputStream(socket.getInputStream());
                        // Success needs at least 8 bytes, with the first byte after the 3-byte
                        // header equal to 1. Any other value logs and falls through to the
                        // back-off sleep.
                        if (bin!=null && bin.length>=8){
                            byte rspRslt=bin[3];
                            if (rspRslt==1) {
								Logger.log("=====response ok");
                                suc=true;
                                break;
                            }else{
								Logger.log("=====response err,rspRslt="+rspRslt);
                            }
                        } else{
							Logger.log("=====response error",hostip,port);
							// a short response retries at once, without the back-off wait
							continue;
                        }

						
                    } catch(Exception e){
						Logger.log("=====uploadSockData error=====",tag,e.getMessage());
                    }
					// After failed attempts it waits 5 s times the attempt number: 5, 10, 15 and
					// 20 s, and 25 s after the fifth.
					CommonUtils.sleep(5l * 1000 * tryCount);
                }
				// If the JSON parse failed, _orderid is still "", and updateLocalOrderIds returns
				// without changes.
				if (suc){
					updateLocalOrderIds("del",_orderid);				
				}
			}
		}).start();	
	}
	/**
	 * Writes the low 16 bits low byte first. 260 becomes {4, 1}, and bits above 65535 are lost.
	 */
	public static byte[] shortToBytes(int value){
        return new byte[]{(byte)(value & 0xff),(byte)((value>>8)&0xff)};
    }


    /**
     * Writes all four bytes low first. 0x01020304 becomes {4, 3, 2, 1}.
     */
    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        for (int i = 0; i < 4; i++) {
            src[i] = (byte) ((value >> 8 * i) & 0xff);
        }
        return src;
    }
	/**
	 * Reads until read() returns 0 or less, or until the buffer holds the declared length plus 3
	 * bytes. The length is read once, as soon as 3 bytes have arrived. If more bytes arrive than
	 * the length covers, the equality never holds and reading goes on until the stream ends.
	 */
	public byte[] readInputStream(InputStream inputStream) throws IOException {
		Logger.log();
        byte[] buffer = new byte[1024 * 4];
        int bytes = 0;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataInputStream in = new DataInputStream(inputStream); // 建立数据流
        outStream.reset();
        int totalBytes=0;
        int protLen=0;
        while ((bytes = in.read(buffer)) > 0) {
            Logger.log("bytes="+bytes);
            outStream.write(buffer, 0, bytes);
            totalBytes=totalBytes + bytes;
            if(protLen==0 && totalBytes>=3){
                protLen=readUnsignedShortLE(outStream.toByteArray(),1);
                Logger.log("protLen="+protLen);
            }
            if(protLen>0 && protLen+3 == outStream.size()){
                break;
            }
        }
		Logger.log("inputStreamToByte bytes="+totalBytes);
        return outStream.toByteArray();
    }

    /**
     * data[idx] is the low byte and data[idx+1] the high byte, both unsigned. {4, 1} gives 260.
     */
    public static int readUnsignedShortLE(byte[] data,int idx){
        byte[] s=new byte[2];
        System.arraycopy(data,idx,s,0,2);
        return (s[1]&0xff)<<8 | (s[0] & 0xff);
    }
	
	private WaitingDialog waitingDialog;
	public IabDataMgr dataMgr;
	
	public static BillingClient getBillingClient(final GooglePayManager payManager) {
		return payManager.billingClient;
	}

	private void showToast(final String msg) {
		// The Toast is posted through toastHandler, so callers on billing or socket threads do not
		// call it directly. The Handler belongs to the looper of the thread that built this
		// instance.
		toastHandler.sendMessage(toastHandler.obtainMessage(MSG_UI_TOAST, msg));
	}
    public static void showToastOf(GooglePayManager payManager,final String msg) {
        payManager.showToast(msg);
    }
	/**
	 * The activity is stored before the init check, so even a skipped call updates it. initState
	 * is set before the try, so a failed build is not retried except through forceInitSdk. The
	 * client is built on the Application, with purchasesUpdatedListener and pending purchases
	 * enabled. The connection opens asynchronously, and its outcome goes to billingStateListener.
	 */
	protected void initSdk(Activity act, boolean hasInited) {
		Logger.log("GgEntryEx","sdkInit");
		this.activity=act;
		if (!hasInited && this.initState>=1) {
			Logger.log("GgEntryEx","sdkInit error: inited");
			return;
		}
		
        this.initState=STEP_SdkInitOK;
		try {
			dataMgr = new IabDataMgr(this.activity);
	
			this.billingClient = BillingClient.newBuilder(this.activity.getApplication()).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

			if (!this.billingClient.isReady()) {
				Logger.log("GgEntryEx","BillingClient: Start connection...");
				this.billingClient.startConnection(this.billingStateListener);		
			} else{
				Logger.log("GgEntryEx","BillingClient: isReady...");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// for handle and dispose pending purchase
	public static void processPurchasesOf(GooglePayManager payManager,final List<Purchase> purchasesList) {
        payManager.processPurchases(purchasesList);
    }

	/**
	 * Queues every purchase, then starts consuming only if the queue went from empty to non-empty.
	 * If it already held items, the new ones wait for later procNextPurchase calls and only the
	 * dialog is closed. A null list also just closes the dialog.
	 */
	private void processPurchases(final List<Purchase> purchaseList) {
		if (purchaseList != null) {
			Logger.log("GgEntryEx","processPurchases: " + purchaseList.size() + " purchase(s)");
			try {
                int iPurchaseInQueue =getPurchaseQueueSize();
				for (final Purchase item : purchaseList) {
					this.addPurchase(item);
				}
				int iPurchaseInQueueNew =getPurchaseQueueSize();
				Logger.log("GgEntryEx","iPurchaseInQueue/iPurchaseInQueueNew",""+iPurchaseInQueue,""+iPurchaseInQueueNew);
                if (iPurchaseInQueue ==0 && iPurchaseInQueueNew>0) {
					this.procNextPurchase();
                }else {
                    dismissWaitingDialog();
                }
			} catch (Exception e) {
				e.printStackTrace();
                showToast(activity.getString(ResUtil.getStringId(activity, "sdk_order_handle_fail")));
                dismissWaitingDialog();
			}
		} else {
			Logger.log("GgEntryEx","processPurchases: with no purchases");
            dismissWaitingDialog();
		}
	}
	
	/**
	 * On OK only the first SkuDetails is used. The account id in the flow params becomes
	 * orderInfo.orderId, or the sku when orderInfo is null. Every non-OK code closes the dialog;
	 * the service and configuration errors listed below also show a toast.
	 */
	SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
		@Override
		public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
			if(billingResult==null){
                Logger.log("GgEntryEx","onSkuDetailsResponse: null BillingResult");
                dismissWaitingDialog();
                return;
            }
			try {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                if (responseCode!=BillingClient.BillingResponseCode.OK) {
                    dismissWaitingDialog();
                }
				switch (responseCode) {
					case BillingClient.BillingResponseCode.OK:
                    Logger.log("GgEntryEx","onSkuDetailsResponse: " + responseCode + " " + debugMessage);
						if (skuDetailsList == null || skuDetailsList.size() == 0) {
                            Logger.log("GgEntryEx","mSkuDetailsResponseListenerInApp onSkuDetailsResponse skuDetailsList ERROR,null");
                            showToast("No Sku Item Found");
                            dismissWaitingDialog();
						} else {
							SkuDetails skuDetails = skuDetailsList.get(0);
								
							// The order id set here comes back through
							// Purchase.getAccountIdentifiers, which getOrderKey uses as its second
							// choice.
							final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(orderInfo!=null?orderInfo.orderId:skuDetails.getSku()).build();
							launchBillingFlow(activity, billingFlowParams);
						}

						break;
					case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
					case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
					case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
					case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
					case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
					case BillingClient.BillingResponseCode.ERROR:
                    showToast("SERVICE UNAVAILABLE, CODE:"+responseCode+","+debugMessage);
                    Logger.log("GgEntryEx","onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    break;
					case BillingClient.BillingResponseCode.USER_CANCELED:
                    Logger.log("GgEntryEx","onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    break;
                    default:
                        Logger.log("GgEntryEx","onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                }	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


    /**
     * On OK each purchase is stored with status "1", uploaded with tag "purchase" and remembered
     * by setPurchaseEnv, and the whole list is then queued for consumption. ITEM_ALREADY_OWNED
     * queues the purchases that are currently owned, so consuming them frees the item. The
     * remaining codes are only logged.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
            if(billingResult==null){
                dismissWaitingDialog();
                Logger.log("GgEntryEx","onPurchasesUpdated: null BillingResult");
                return;
            }
            try {
                dismissWaitingDialog();
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Logger.log("GgEntryEx","onPurchasesUpdated: responseCode="+responseCode,"debugMessage="+debugMessage);
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        if (purchaseList == null) {
                            Logger.log("GgEntryEx","onPurchasesUpdated: null purchase list");
                            processPurchases(null);
                        } else { // if item is purchased
							for (Purchase purchase : purchaseList) {
								String _orderid = getOrderKey(purchase);
								
								String _sign = purchase.getSignature();
								String org = purchase.getOriginalJson();
								String sku = purchase.getSku();

								HashMap<String,String> item = new HashMap<String,String>();
								item.put("orderid",_orderid);
								item.put("sku",sku);
								item.put("sign",_sign);
								item.put("org",org);
								item.put("status","1");
								item.put("userid",userId);
								item.put("price",price);
								item.put("paypoint",payPoint);

								dataMgr.addItem(item);

								uploadSockData("purchase",item);

                                setPurchaseEnv(userId, org);
                            }
                            processPurchases(purchaseList);
                        }
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        Logger.log("GgEntryEx","onPurchasesUpdated: User canceled the purchase");
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        Logger.log("GgEntryEx","onPurchasesUpdated: The user already owns this item");
                        // queryPurchases answers synchronously from the library's cache of owned
                        // purchases. Nothing is queued unless the code is OK and the list is
                        // non-empty.
                        Purchase.PurchasesResult purResult = billingClient.queryPurchases("inapp");
                        int code = purResult.getResponseCode();
                        List<Purchase> ps = purResult.getPurchasesList();
                        Logger.log("GgEntryEx","onBillingSetupFinished: code:"+code);
                        if (BillingClient.BillingResponseCode.OK == code && ps!=null && ps.size()>0){
                            Logger.log("GgEntryEx","onBillingSetupFinished: ps:"+ps.size());
                            for(Purchase p:ps){
                                String org = p.getOriginalJson();
                                Logger.log("GgEntryEx","onPurchasesUpdated: owns item:",org);
                                setPurchaseEnv(userId, org);
                            }
                            processPurchases(ps);
                        }
                        break;
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                        Logger.log("GgEntryEx","onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    };
	/**
	 * After a successful connection, owned in-app purchases are queried and queued, so purchases
	 * that were never consumed get consumed once billing is ready. A failed setup or a disconnect
	 * is only logged.
	 */
	BillingClientStateListener billingStateListener = new BillingClientStateListener() {
		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
            try {
                int responseCode = billingResult.getResponseCode();
                Logger.log("GgEntryEx","onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Purchase.PurchasesResult purResult = billingClient.queryPurchases("inapp");
                    int code = purResult.getResponseCode();
                    List<Purchase> ps = purResult.getPurchasesList();
                    Logger.log("GgEntryEx","onBillingSetupFinished: code:"+code);
                    if (BillingClient.BillingResponseCode.OK == code && ps!=null){
                        Logger.log("GgEntryEx","onBillingSetupFinished: ps:"+ps.size());
                        for(Purchase p:ps){
                            String org = p.getOriginalJson();
                            Logger.log("GgEntryEx","onPurchasesUpdated: owns item:",org);
                            setPurchaseEnv(userId, org);
                        }
                        processPurchases(ps);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
		}

		@Override
		public void onBillingServiceDisconnected() {
            Logger.log("GgEntryEx","onBillingServiceDisconnected");

		}
	};
	

    /**
     * A client that is not ready is logged, but the launch is still attempted. The purchase itself
     * arrives later in purchasesUpdatedListener; the result here only says whether the flow
     * started.
     */
    public void launchBillingFlow(Activity activity, BillingFlowParams flowParams) {
        Logger.log();
        try {
            Logger.log("GgEntryEx","launchBillingFlow: sku: " + flowParams.getSku() + ", oldSku: " + flowParams.getOldSku());

            if (!billingClient.isReady()) {
                Logger.log("GgEntryEx","launchBillingFlow: BillingClient is not ready");
            }
			
            BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
            int responseCode = billingResult.getResponseCode();
            String debugMessage =billingResult.getDebugMessage();
            Logger.log("GgEntryEx","launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes by purchase token. When the asynchronous answer arrives, ITEM_NOT_OWNED is uploaded
     * like a consumed purchase and the queue moves on. Other errors report fail with the code and
     * the original JSON. OK uploads the purchase, shows a toast and either continues with the
     * queue or closes the dialog.
     */
    public void consumePurchase(final Purchase purchase) {
        Logger.log("GgEntryEx","consumePurchase");
        try {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage =billingResult.getDebugMessage();
                    Logger.log("GgEntryEx","onConsumeResponse: " +responseCode+" "+debugMessage ,purchase.getOriginalJson());

                    if(responseCode!= BillingClient.BillingResponseCode.OK){
                        dismissWaitingDialog();
                        Logger.log("GgEntryEx","onConsumeResponse Error while consuming: " + responseCode);

                        if(BillingClient.BillingResponseCode.ITEM_NOT_OWNED == responseCode){
							uploadPurchase(purchase);
                            // The just-handled purchase is still in the queue at this point, so
                            // the size is at least 1 and procNextPurchase runs to remove it.
                            if (getPurchaseQueueSize()>0){
                                procNextPurchase();
                            }
                        }else {
                            onPayResult(0,sdkv,"OnConsume|||"+responseCode+",poj="+ purchase.getOriginalJson());
                            if(orderData!=null) {
                                showToast(activity.getString(ResUtil.getStringId(activity, "sdk_order_handle_fail")));
                            }
                            if (getPurchaseQueueSize()>0){
                                procNextPurchase();
                            }
                        }

                    } else {
                        Logger.log("GgEntryEx","onConsumeResponse Consumption successful. Provisioning." );

						uploadPurchase(purchase);
                        
						showToast(activity.getString(ResUtil.getStringId(activity, "sdk_order_handle_ok")));

						if (getPurchaseQueueSize()>0){
							procNextPurchase();
						}else{
							dismissWaitingDialog();
						}
						Logger.log("GgEntryEx","onConsumeResponse End consumption flow." );

                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Queries a single INAPP sku. The answer goes to skuDetailsListener, which launches the
     * billing flow.
     */
    public void querySkuDetails(String _sku) {
        Logger.log("GgEntryEx","querySkuDetailsInApp");
        try {
            List<String> skuList = new ArrayList<String>();
            skuList.add(_sku);
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            SkuDetailsParams params = builder.setType(BillingClient.SkuType.INAPP).setSkusList(skuList).build();

            Logger.log("GgEntryEx","querySkuDetailsInApp start querySkuDetailsAsync" );
            billingClient.querySkuDetailsAsync(params,  this.skuDetailsListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finishes the activity, lets PayInf exit, then ends the whole process with status 0.
     */
    public void exitApp(Activity act) {
        try {
            act.finish();
            PayInf.exit();
            System.exit(0);
        } catch (Exception ex) {

        }
    }

    /**
     * Does nothing when no dialog exists or it is not showing.
     */
    public void dismissWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }
	/**
	 * Any previous dialog is closed first, and a new one is built on the current activity. It is
	 * cancelable, so the user can close it before any billing callback arrives.
	 */
	public void showWaitingDialog() {
        dismissWaitingDialog();
		waitingDialog = new WaitingDialog(activity);
		waitingDialog.setIndeterminate(true);
		waitingDialog.setMessage(activity.getString(ResUtil.getStringId(activity, "sdk_pop_waiting")));
		waitingDialog.setCancelable(true);
		waitingDialog.show();
	}

    /**
     * billingClient is closed and set to null only when it is ready. Since initState stays set
     * afterwards, only forceInitSdk builds a new client.
     */
    public void endBillingConnection(Activity activity) {
        try {
            if (billingClient.isReady()) {
                Logger.log("GgEntryEx","BillingClient can only be used once -- closing connection");
                billingClient.endConnection();
                this.billingClient =null;
            }
        } catch (Exception e) {

        }
    }
	
	private static final int STEP_SdkInitOK = 2;

	private static final int MSG_IAB_SETUP_FINISHED = 103;
    /**
     * MSG_UI_TOAST shows its String obj as a short toast on the current activity.
     * MSG_IAB_SETUP_FINISHED is only logged.
     */
    public Handler toastHandler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			try {
                switch (msg.what){
                    case MSG_UI_TOAST:{
                        String toastMessage = (String) msg.obj;
                        Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
                    } break;
                    case MSG_IAB_SETUP_FINISHED:{
                        Logger.log("MSG_IAB_SETUP_FINISHED start to queryInventoryAsync");			
                    } break;
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	

	private static final int MSG_UI_TOAST = 100;
	
}
