/*
 * Schedules alarms with the AlarmManager as broadcasts to AlarmReceiver and, outside the two Japan
 * social regions, persists each alarm so resetAlarm can set it again. Ordinary ids are shifted by
 * 30000, and banner ids are appId times 10000 plus id. Either value serves as the PendingIntent
 * request code, which is how removal reaches the same pending intent. Persisted state lives in
 * PrefStore under "alarm" as a comma-separated id list plus one encoded key:value record per id.
 * Banner alarms also record their scheduling app in a file named by the banner id.
 */
package com.norratro.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceConstants;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.AssetUtil;
import com.norratro.utils.android.PrefStore;
import com.norratro.utils.android.RuntimeLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class AlarmScheduler {

	/**
	 * The array is indexed by alarm type: 0 posts a notification and 1 opens the dialog;
	 * AlarmReceiverService matches these strings.
	 */
	private static final String[] actions = { "intent.action.notification",
			"intent.action.dialog" };

	/**
	 * アラーム設定、バナー通知を行う
	 * 
	 * @param context
	 *            Context
	 * @param time
	 *            アラーム通知時刻
	 * @param id
	 *            アラーム通知ID
	 * @param appId
	 *            AppId
	 * @param msg
	 *            通知メッセージ
	 * @param title
	 *            通知タイトル
	 * @param banner
	 *            バナー
	 */
	public static void setAlarmBanner(Context context, long time, int id, String appId, String msg, String title, String banner){
		RuntimeLog.d("setAlarmBanner time: " + time + " id: " + id);
		RuntimeLog.d("title:" + title + " msg:" + msg + " banner:" + banner);

		// The banner is set only when AlarmReceiver can be loaded in this app.
		if(!AssetUtil.isClassAvailable(context, "com.norratro.alarm.AlarmReceiver")){
			RuntimeLog.d("set alarm: receiver class error");
			return;
		}else{
			// appId must be numeric; for example, appId 123 and id 5 give banner id 1230005. A
			// non-numeric appId throws NumberFormatException out of this method.
			int bannerId = Integer.parseInt(appId) * 10000 + id;
			saveGlobalAlarmId(String.valueOf(bannerId));
			// Banners always use alarm type 0 (notification) and list type 1.
			setAlarmImpl(context, time, bannerId, 0, 1, msg, appId, title, banner);
		}
	}

	public static void setAlarm(Context context, long time, int id,
			int alarmType, int listType, String msg) {
		String appId = ServiceManager.getInstance().getAppId();
		setAlarmForApp(context, time, id, alarmType, listType, msg, appId);
	}

	public static void setAlarmForApp(Context context, long time, int id,
			int alarmType, int listType, String msg, String appId) {
		RuntimeLog.d("setAlarm time: " + time + " id: " + id);
		RuntimeLog.d("          now: " + System.currentTimeMillis());

		// For example, id 7 becomes 30007; removeAlarm applies the same shift so it reaches the
		// same alarm.
		int newId = id + 30000;
		setAlarmImpl(context, time, newId, alarmType, listType, msg, appId, null, null);
	}

	private static void setAlarmImpl(Context context, long time, int id,
			int alarmType, int listType, String msg, String appId, String title, String banner) {
		try {
			Context applicationContext = context.getApplicationContext();
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.setAction(actions[alarmType]);
			intent.putExtra("msg", msg);
			intent.putExtra("id", id);
			intent.putExtra("atype", alarmType);
			intent.putExtra("ltype", listType);
			intent.putExtra("appid", appId);
			if(title!=null&&banner!=null){
				intent.putExtra("title", title);
				intent.putExtra("banner", banner);
			}
			// The request code is the shifted or banner id, so setting the same id again with
			// FLAG_CANCEL_CURRENT replaces the earlier alarm.
			PendingIntent pending = PendingIntent.getBroadcast(applicationContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, pending);
			
			// these regions keep no alarm records
			if(ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_SOCIAL
					|| ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL){
				return;
			}
			
			// アラーム設定情報の永続化
			HashMap<String, String> param = new HashMap<String, String>();
			// The record holds the intent extras plus the time, so resetAlarm can rebuild the same
			// alarm.
			param.put("action", actions[alarmType]);
			param.put("time", String.valueOf(time));
			param.put("msg", msg);
			param.put("atype", String.valueOf(alarmType));
			param.put("ltype", String.valueOf(listType));
			param.put("appid", appId);
			if(title!=null&&banner!=null){
				param.put("title", title);
				param.put("banner", banner);
			}
			// The id is added to the list only once, and its old record is blanked before the new
			// one is written, so a rescheduled id keeps a single entry.
			addToAlarmList(context, id);
			clearAlarmParams(context, id);
			setAlarmParams(context, id, param);
		} catch (Exception e) {
			RuntimeLog.e("setAlarmImpl error", e);
		}		
	}

	public static void removeAlarmBanner(Context context, String appId, int id) {
		RuntimeLog.d("removeAlarmBanner appid:" + "appid" + " id: " + id);
		int bannerId = Integer.parseInt(appId) * 10000 + id;
		removeAlarmImpl(context, bannerId);
	}
	
	public static void removeAlarm(Context context, int id) {
		RuntimeLog.d("removeAlarm id: " + id);
		int newId = id + 30000;
		removeAlarmImpl(context, newId);
	}

	private static void removeAlarmImpl(Context context, int id) {
		Context applicationContext = context.getApplicationContext();
		try {
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, AlarmReceiver.class);
			// The stored action is reused so the cancelling intent matches one scheduled as a
			// dialog; with no record it falls back to the notification action.
			HashMap<String, String> param = getAlarmParams(context, id);
			String action = param.get("action");
			if (action == null) {
				intent.setAction(actions[0]);
			} else {
				intent.setAction(action);
			}
			PendingIntent pending = PendingIntent.getBroadcast(
					applicationContext, id, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			alarmManager.cancel(pending);
			
			if(ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_SOCIAL
					|| ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL){
				return;
			}

			removeFromAlarmList(context, id);
			clearAlarmParams(context, id);
		} catch (Exception e) {
			RuntimeLog.e("removeAlarmImpl error", e);			
		}
	}

	public static void resetAlarm(Context context) {
		RuntimeLog.d("resetAlarm");
		// Rebuilds the list from scratch. Ids of 30000 and above are scheduled again from their
		// records. Expired entries, ids below 30000 and entries whose record fails to parse are
		// left out.
		String[] idArray = getAlarmList(context).split(",");
		String alarmList = "";
		for (String strId : idArray) {
			if (strId.length() <= 0) {
				continue;
			}
			int id = 0;
			HashMap<String, String> param = new HashMap<String, String>();

			try {
				id = Integer.parseInt(strId);
				param = getAlarmParams(context, id);
				long time = Long.parseLong(param.get("time"));
				// Past alarms are dropped from the rebuilt list, but their records are left in
				// place.
				if (time < System.currentTimeMillis()) {
					continue;
				}
	
				// An id below 30000 is cancelled and removed instead of being set again.
				if (id < 30000) {
					removeAlarmImpl(context, id);
				} else {
					String msg = param.get("msg");
					int atype = Integer.parseInt(param.get("atype"));
					int ltype = Integer.parseInt(param.get("ltype"));
					String appid = param.get("appid");
					String title = param.get("title");
					String banner = param.get("banner");
					// setAlarmImpl also calls addToAlarmList, but after the loop the list is
					// overwritten with only the ids collected here.
					setAlarmImpl(context, time, id, atype, ltype, msg, appid, title, banner);
					alarmList += (id + ",");
					RuntimeLog.d("resetAlarm id: " + id + " time: " + time
							+ " msg: " + msg + " atype: " + atype + " ltype: "
							+ ltype + " appid: " + appid);
				}
			} catch (Exception e) {
				RuntimeLog.d("resetAlarm error id: " + id + " params: " + param
						+ " e: " + e);
			}
		}
		clearAlarmList(context);
		setAlarmList(context, alarmList);
	}

	static HashMap<String, String> getAlarmParams(Context context, int id) {
		HashMap<String, String> param = new HashMap<String, String>();
		// Fields without exactly one colon are ignored; values are Uri-decoded, which undoes the
		// encoding applied by setAlarmParams.
		String values = PrefStore.read(context, "alarm_params_" + id,
				"<alarm-prefs-key>", "alarm");
		RuntimeLog.d("getAlarmParams id: " + id + " data: " + values);
		String[] fields = values.split(",");
		for (String field : fields) {
			if (field.length() > 0) {
				String[] keyValue = field.split(":");
				if (keyValue.length == 2) {
					param.put(keyValue[0], Uri.decode(keyValue[1]));
				}
			}
		}
		return param;
	}

	static void clearAlarmParams(Context context, int id) {
		// The record is blanked by writing an empty string rather than by deleting the key.
		PrefStore.write(context, "alarm_params_" + id, "", "<alarm-prefs-key>",
				"alarm");
		RuntimeLog.d("clearAlarmParams id: " + id);
	}

	static void setAlarmParams(Context context, int id,
			HashMap<String, String> param) {
		try {
			String fields = "";
			Iterator<String> iter = param.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = param.get(key);
				// For example, {time=1000, atype=0} becomes "time:1000,atype:0," in HashMap
				// iteration order. Values are Uri-encoded, so ':' and ',' in them survive.
				fields += key + ":" + Uri.encode(value) + ",";
			}

			PrefStore.write(context, "alarm_params_" + id, fields,
					"<alarm-prefs-key>", "alarm");
		} catch (Exception e) {
			RuntimeLog.d("setAlarmParams error: " + e);
		}
	}

	static String getAlarmList(Context context) {
		String data = PrefStore.read(context, "alarm_list", "<alarm-prefs-key>",
				"alarm");
		RuntimeLog.d("getAlarmList list: " + data);
		return data;
	}

	static void clearAlarmList(Context context) {
		PrefStore.write(context, "alarm_list", "", "<alarm-prefs-key>", "alarm");
		RuntimeLog.d("clearAlarmList");
	}

	static void removeFromAlarmList(Context context, int id) {
		// Keeps every non-empty entry except the given id, then rewrites the list with a trailing
		// comma after each entry.
		String[] ids = getAlarmList(context).split(",");
		String data = "";
		for (String strId : ids) {
			if (strId.length() > 0 && !strId.equals(String.valueOf(id))) {
				data += (strId + ",");
			}
		}
		PrefStore.write(context, "alarm_list", data, "<alarm-prefs-key>",
				"alarm");
		RuntimeLog.d("clearAlarmList id: " + id + " list: " + data);
	}

	static void addToAlarmList(Context context, int id) {
		// Appending only when the id is absent keeps each id at most once in the list.
		if (containsAlarmId(context, id)) {
			RuntimeLog.d("clearAlarmList overwrite id: " + id);
		} else {
			String data = getAlarmList(context);
			data = data != null ? data : "";
			String newData = data + id + ",";			
			PrefStore.write(context, "alarm_list", newData, "<alarm-prefs-key>",
					"alarm");
			RuntimeLog.d("setAlarmList id: " + id + " list: " + newData);
		}
	}

	static void setAlarmList(Context context, String data) {
		PrefStore.write(context, "alarm_list", data, "<alarm-prefs-key>",
				"alarm");
		RuntimeLog.d("setAlarmList list: " + data);
	}

	static boolean containsAlarmId(Context context, int id) {
		// Whole entries are compared, so id 3 does not match 30003.
		String[] ids = getAlarmList(context).split(",");
		for (String strId : ids) {
			if (strId.length() > 0 && strId.equals(String.valueOf(id))) {
				return true;
			}
		}
		return false;
	}

	static void saveGlobalAlarmId(String id){
		try{
			// The file is named by the banner id and holds the UTF-8 app id of the app that set
			// the alarm; AlarmReceiverService reads it to decide whether to show the banner.
			String dir = ServiceConstants.ggeeDir + "banner_alarm/";
			File dirFile = new File(dir);
			if (!dirFile.isDirectory()) {
				dirFile.mkdirs();
			}
			File file = new File(dirFile, id);
			OutputStream out = new FileOutputStream(file);
			out.write(ServiceManager.getInstance().getAppId().getBytes("UTF-8"));
			out.close();
		}catch(Exception e){
			RuntimeLog.e("setGlobalAlarmId error", e);
		}
	}
	
	static String loadGlobalAlarmId(String id){
		try{
			String dir = ServiceConstants.ggeeDir + "banner_alarm/";
			File dirFile = new File(dir);
			File file = new File(dirFile, id);
			BufferedReader reader =  null;
			try{
				// The file is read one character at a time in the platform default charset; any
				// exception, including a missing file, makes the method return null.
				reader =  new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				StringBuffer buf = new StringBuffer();
				int c;
				while ((c = reader.read()) != -1) {
	                buf.append((char) c);
	            }
				return buf.toString();
			}finally{
				reader.close();
			}
		}catch(Exception e){
			RuntimeLog.e("setGlobalAlarmId error", e);
		}
		return null;
	}
}
