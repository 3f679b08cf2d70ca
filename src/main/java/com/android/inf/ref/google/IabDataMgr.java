/*
 * Keeps a device-stored queue of purchase records and reports them to a server one at a time until
 * the server confirms each one. Records live in items; saveItems writes them as a JSON array under
 * the "ggp_list" preference, and loadItems reads them back. syncToServer sends one record through
 * RequestSender. When responseHandler gets a reply whose result is "1", it reports success to
 * GooglePayManager, deletes that order from the list and the saved copy, then calls
 * uploadFirstPending to send the next record whose status is "2". The constructor loads the saved
 * list and starts this chain straight away.
 */
package com.android.inf.ref.google;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.brivador.CommonUtils;
import com.brivador.Config;
import com.brivador.GooglePayManager;
import com.brivador.HostMappings;
import com.brivador.Logger;
import com.brivador.ParamHolder;
import com.brivador.RequestSender;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IabDataMgr {
    public Activity activity;
    /**
     * Kept in insertion order, which both uploadFirstPending and saveItems depend on.
     */
    ArrayList<ItemData> items;



    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs IabDataMgr, and that thread needs a looper.
     */
    public Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.init();
            Logger.log("IDM", "my msg.what:" + msg.what);
            // Only messages with what == -2 are handled; every other value is just logged.
            if (msg.what == -2) {
                try {
                    byte[] rspBytes = (byte[]) msg.obj;
                    // The payload is unpacked by CommonUtils.decodeResponse before it is read as UTF-8
                    // JSON text.
                    rspBytes = CommonUtils.decodeResponse(rspBytes);
                    String rspData = new String(rspBytes, "utf-8");
                    Logger.log(rspData);
                    JSONObject obj = new JSONObject(rspData);
                    String result = obj.optString("result");
                    // Any result other than "1", or a parse error, leaves the record in the list.
                    // It is then sent again by a later uploadFirstPending, for example when the
                    // next IabDataMgr is constructed.
                    if ("1".equals(result)) {
                        GooglePayManager.getInstance(activity).onPayResult(1, "googlepay20210409", "OK");
                        String orderid = obj.optString("orderid");
                        // The removal is saved before the next upload starts, so the confirmed
                        // order is gone from storage before another request goes out.
                        removeItemByOrderid(orderid, true);
                        uploadFirstPending();

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    };


    public IabDataMgr(Activity activity) {
        // The list must exist before loadItems fills it, and loading must finish before
        // uploadFirstPending scans it.
        items = new ArrayList<>();
        this.activity = activity;
        loadItems();
        uploadFirstPending();
    }

    /**
     * Sends only the first record whose status is "2", with errcode "ok"; the others wait until
     * responseHandler confirms this one. For example, with statuses ["1","2","2"], the record at
     * index 1 is sent and index 2 waits.
     */
    public void uploadFirstPending() {
        Logger.init();
        logItems();
        try {
            ItemData first = null;
            Iterator<ItemData> it = items.iterator();
            while (it.hasNext()) {

                ItemData iter = it.next();

                if ("2".equals(iter.status)) {
                    first = iter;
                    break;
                }
            }
            if (first != null) {
                Map<String, String> itemData = first.toMap();
                itemData.put("errcode", "ok");
                syncToServer(itemData);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes every record with this orderid, not just the first. With flush false nothing is
     * saved here; addItem relies on this and saves once after adding.
     */
    public void removeItemByOrderid(String orderid, boolean flush) {
        Logger.log("IDM", "removeItemByOrderid", orderid, "" + flush);
        try {
            Iterator<ItemData> it = items.iterator();
            while (it.hasNext()) {
                ItemData iter = it.next();
                if (iter.orderid.equals(orderid)) {
                    Logger.log("IDM", "removeItemByOrderid found, remove:" + orderid);
                    it.remove();
                }
            }
            // If the loop throws, the catch skips saving, so storage keeps its previous contents.
            if (flush) {
                saveItems();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If a stored record has the same orderid, its stored fields replace the passed map entirely
     * and errcode becomes "ok". Otherwise the caller's own map is sent with errcode "cache_fail",
     * and that map is changed in place.
     */
    public void uploadItemByOrderid(Map<String, String> item) {
        Logger.log("IDM", "upload", item.toString());
        try {
            ItemData itData = null;
            Iterator<ItemData> it = items.iterator();
            while (it.hasNext()) {

                ItemData iter = it.next();

                if (iter.orderid.equals(item.get("orderid"))) {
                    itData = iter;
                    break;
                }
            }
            if (itData == null) {
                item.put("errcode", "cache_fail");
            } else {
                item = itData.toMap();
                item.put("errcode", "ok");
            }
            syncToServer(item);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any parse failure ends loading silently, and records parsed before it stay in items. Only
     * sku, orderid, sign, org and status are read, so loaded records keep null userid, price and
     * paypoint even when the stored JSON has them. A missing orderid becomes "" through optString.
     */
    public void loadItems() {
        Logger.log("IDM", "dataLoad");
        // The "[]" default means a first run loads an empty list.
        String infoStr = CommonUtils.getPref(activity, "ggp_list", "[]");
        try {
            JSONArray arr = new JSONArray(infoStr);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject objIdData = (JSONObject) arr.get(i);
                ItemData itemData = new ItemData();
                itemData.sku = objIdData.optString("sku", "");
                itemData.orderid = objIdData.optString("orderid");
                itemData.sign = objIdData.optString("sign", "");
                itemData.org = objIdData.optString("org", "");
                itemData.status = objIdData.optString("status", "");
                Logger.log("dataLoad idx=" + i, itemData.toString());
                items.add(itemData);
            }
        } catch (Exception ex) {
            // 解析配置数据失败.
        }
    }

    /**
     * Builds http_data as key=value pairs, each followed by "&", including the last. Every
     * non-null entry of Config's commonParams is appended as it is. Then the seven record fields
     * follow as 3rd_ keys, each passed through CommonUtils.transform and URL-encoded as UTF-8, so
     * a space becomes "+" and "&" becomes "%26". The reply is delivered to responseHandler.
     */
    public void syncToServer(Map<String, String> item) {
        Logger.log("IDM", "httpValid", item.toString());
        try {
            ParamHolder paramHolder = new ParamHolder();
            Map<String, String> paramMap = paramHolder.getParams();
            paramMap.put("cmdType", String.valueOf(208));
            paramMap.put("http_url", HostMappings.baseUrl + "/m/f/syncggp.jsp");
            paramMap.put("http_type", "3");
            StringBuilder sb = new StringBuilder();
            Map<String, String> ggData = Config.getInstance(activity).commonParams;
            // Keys come from a snapshot array of the key set, and each value is looked up again by
            // key.
            for (Object key : ggData.keySet().toArray()) {
                if(ggData.get(key) != null){
                    sb.append(key+"="+ggData.get(key.toString())+"&");
                }
            }
            sb.append("3rd_orderid=").append(URLEncoder.encode(CommonUtils.transform(item.get("orderid")), "utf-8")).append("&");
            sb.append("3rd_org=").append(URLEncoder.encode(CommonUtils.transform(item.get("org")), "utf-8")).append("&");
            sb.append("3rd_sign=").append(URLEncoder.encode(CommonUtils.transform(item.get("sign")), "utf-8")).append("&");
            sb.append("3rd_errcode=").append(URLEncoder.encode(CommonUtils.transform(item.get("errcode")), "utf-8")).append("&");
            sb.append("3rd_userid=").append(URLEncoder.encode(CommonUtils.transform(item.get("userid")), "utf-8")).append("&");
            sb.append("3rd_price=").append(URLEncoder.encode(CommonUtils.transform(item.get("price")), "utf-8")).append("&");
            sb.append("3rd_paypoint=").append(URLEncoder.encode(CommonUtils.transform(item.get("paypoint")), "utf-8")).append("&");
            paramMap.put("http_data", sb.toString());
            RequestSender requestSender = new RequestSender(activity);
            requestSender.load(responseHandler, paramHolder, null, false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Example of the limit: with 10 records already held, addItem appends an 11th at index 10.
     * That record stays in memory but is not written until earlier records are removed.
     */
    public void saveItems() {
        // 将items保存
        try {
            JSONArray infoArr = new JSONArray();
            // only the first 10 entries are stored
            for (int i = 0; i < Math.min(items.size(), 10); i++) {
                ItemData itemData = items.get(i);
                JSONObject objIdData = null;
                try {
                    // Each record is stored by reparsing its toString JSON, and a record whose
                    // text fails to parse is skipped.
                    objIdData = new JSONObject(itemData.toString());
                    infoArr.put(objIdData);
                } catch (Exception ex) {
                }
            }
            String itemsJson = infoArr.toString();
            CommonUtils.savePref(activity, "ggp_list", itemsJson);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any earlier record with the same orderid is removed first without saving, so the new record
     * replaces it and saveItems writes both changes at once. Every field goes through
     * CommonUtils.transform before it is stored.
     */
    public void addItem(Map<String, String> item) {
        Logger.log("IDM", "addItem", item.toString());
        removeItemByOrderid(CommonUtils.transform(item.get("orderid")), false);
        try {
            ItemData itemData = new ItemData();
            itemData.sku = CommonUtils.transform(item.get("sku"));
            itemData.orderid = CommonUtils.transform(item.get("orderid"));
            itemData.sign = CommonUtils.transform(item.get("sign"));
            itemData.org = CommonUtils.transform(item.get("org"));
            itemData.status = CommonUtils.transform(item.get("status"));
            itemData.userid = CommonUtils.transform(item.get("userid"));
            itemData.price = CommonUtils.transform(item.get("price"));
            itemData.paypoint = CommonUtils.transform(item.get("paypoint"));

            // New records go to the end of the list, so they are uploaded after older pending
            // ones.
            items.add(itemData);
            saveItems();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Logs the count, then sku, orderid and status for each record with a running index. It runs
     * at the start of every uploadFirstPending.
     */
    public void logItems() {
        Logger.init();
        try {
            Logger.log("IDM", "dumpList cnt=" + items.size());
            int idx = 0;
            Iterator<ItemData> it = items.iterator();
            while (it.hasNext()) {
                ItemData iter = it.next();
                Logger.log("IDM", "dumpList idx=" + idx++, iter.sku, iter.orderid, iter.status);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One purchase record; uploadFirstPending picks only records whose status is "2".
     */
    public static class ItemData {
        String sku;
        String orderid;
        String sign;
        String org;
        String status;
        String userid;
        String price;
        String paypoint;

        /**
         * Returns a new map on each call, so changes made to it, such as the errcode added before
         * upload, do not touch the record.
         */
        public Map<String, String> toMap() {
            Map<String, String> itemData = new HashMap<>();
            itemData.put("orderid", this.orderid);
            itemData.put("sku", this.sku);
            itemData.put("sign", this.sign);
            itemData.put("org", this.org);
            itemData.put("status", this.status);
            itemData.put("userid", this.userid);
            itemData.put("price", this.price);
            itemData.put("paypoint", this.paypoint);
            return itemData;
        }

        @Override
        public String toString() {
            // Falls back to "{}" if building the JSON throws. JSONObject.put with a null value
            // removes the key, so null fields are left out of the text, and this text is what
            // saveItems stores.
            String defJsonStr = "{}";
            try {
                JSONObject obj = new JSONObject();
                obj.put("orderid", this.orderid);
                obj.put("sku", this.sku);
                obj.put("sign", this.sign);
                obj.put("org", this.org);
                obj.put("status", this.status);
                obj.put("userid", this.userid);
                obj.put("price", this.price);
                obj.put("paypoint", this.paypoint);
                defJsonStr = obj.toString();
            } catch (Exception ex) {
            }

            return defJsonStr;
        }
    }
}
