/*
 * Checks the installed app against a version-info service. checkAppVersion builds a REST URL from
 * the jacket endpoint, region, app id and installed versionCode, downloads JSON through
 * fetchResponse, parses its "app" object with VersionInfo and compares its app and SDK versions
 * with the installed package. An outdated app or SDK posts a store-update dialog to the UI thread;
 * otherwise a non-zero serviceMode posts a maintenance dialog carrying the server's message.
 * Either dialog finishes the activity when its button is pressed. The method returns false only in
 * those two cases, so any network, parse or lookup failure lets the caller continue.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.norratro.service.PackageResource;
import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * バージョンチェック機能
 * 
 */
public class AppVersionChecker {

    /**
     * アプリ、サービス情報のバージョンをチェックする
     * 
     */
    public boolean checkAppVersion(final Activity activity) {
        // Starts as true, and every exception below leaves it so; an empty response, for example,
        // fails JSON parsing and still yields true.
        boolean result = true;
        try {
            // アプリバージョン情報を取得
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);

            // 最新アプリバージョンを確認
            String url = ServiceEndpoints.getInstance().getJacket(1) + "jacket/1.0.0/rest/versionInfo" + "/"
                    + ServiceManager.getInstance().getRegion() + "/" + ServiceManager.getInstance().getAppId() + "/"
                    + packageInfo.versionCode;

            // For region 1, app id "123" and versionCode 5, the URL ends in
            // "jacket/1.0.0/rest/versionInfo/1/123/5".
            RuntimeLog.d("check url:" + url);

            // fetchResponse returns "" on any failure; new JSONObject("") then throws
            // JSONException, which is caught below, leaving true.
            String response = fetchResponse(activity, url);
            RuntimeLog.d("json:" + response);

            // 結果を取得
            final VersionInfo versionInfo = new VersionInfo(response);
            // Throws if "app" or any of its four keys is missing, so a partial response is treated
            // like a failure and returns true.
            versionInfo.parse();

            // 比較して既にアップデート済みかチェック
            boolean appVersionOld = isAppVersionOld(activity, versionInfo.getAppVersion());
            boolean sdkVersionOld = isSdkVersionOld(activity, versionInfo.getSdkVersion());
            // The update check comes first: when either version is old, serviceMode is not looked
            // at and only the update dialog appears.
            if (appVersionOld | sdkVersionOld) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateDialog(activity);
                    }
                });
                result = false;
            } else if (versionInfo.getServiceMode() != 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMaintenanceDialog(activity, versionInfo.getMessage());
                    }
                });
                result = false;
            }
        } catch (Exception e) {
            RuntimeLog.e("check AppVersion error", e);
        }
        return result;
    }

    /**
     * エラーダイアログ表示
     * 
     */
    private void showUpdateDialog(final Activity activity) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // With cancelling off and the search key consumed by the listener below, the button is
            // the only way out of the dialog.
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                    // 検索キーを制御
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
            String msg = activity.getString(PackageResource.getInstance().getIdentifier("string",
                    "ggee_ticket_loader_init_error"));
            // The %%market_name%% placeholder in the resource text is replaced with the service's
            // market name, which also labels the button.
            msg = msg.replaceAll("%%market_name%%", ServiceManager.getInstance().getMarketName());
            builder.setMessage(msg);
            builder.setPositiveButton(ServiceManager.getInstance().getMarketName(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The URL ends with this app's own package name; the activity is finished
                    // after the start so the outdated app does not go on running.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceManager.getInstance()
                            .getMarketSearchBase()
                            + activity.getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // API 11以降はバックスタックをクリアする
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    activity.startActivity(intent);

                    activity.finish();
                }
            });
            builder.show();
        } catch (Exception e) {
            RuntimeLog.e(e);
        }
    }

    /**
     * メンテナンスダイアログ表示
     * 
     */
    private void showMaintenanceDialog(final Activity activity, String msg) {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            // This layout is shown under the message text by setView below.
            View view = inflater.inflate(PackageResource.getInstance().getIdentifier("layout", "ggee_maintenance_layout"),
                    null);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                    // 検索キーを制御
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
            builder.setMessage(msg);
            builder.setView(view);
            // The int overload takes a string resource id as the button label.
            builder.setPositiveButton(PackageResource.getInstance().getIdentifier("string", "ggee_MainFinish_OKButton"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
            builder.create().show();
        } catch (Exception e) {
            RuntimeLog.e(e);
        }
    }

    /**
     * バージョンチェック用JSONを取得する
     * 
     */
    private String fetchResponse(Activity activity, String url) {
        String result = "";

        try {
            // Retries, context and timeouts are set before open, which is what uses them.
            HttpConnection httpUtil = new HttpConnection(0);
            httpUtil.setRetries(-1);
            httpUtil.setContext(activity);
            httpUtil.setTimeouts(5000, 10000);

            int ret = httpUtil.open(url, 0, 0, 0);
            // A non-zero result from open ends the fetch with "" and no request is sent.
            if (ret != 0) {
                RuntimeLog.d("httpUtil init error");
                return result;
            }

            httpUtil.connect();
            int responseCode = httpUtil.getResponseCode();
            // Integer division accepts any 2xx status, e.g. 200/100 and 204/100 are 2 while
            // 301/100 is 3; anything else returns "".
            if (responseCode / 100 == 2) {
                ByteArrayOutputStream result_buff = new ByteArrayOutputStream();
                // Chunks are collected as raw bytes and decoded as UTF-8 only after the loop, so
                // multi-byte characters split across chunks stay intact.
                while (httpUtil.getReadSize() > 0) {
                    result_buff.write(httpUtil.getBody());
                    // 次をよみにいきます
                    httpUtil.readNextBody();
                }
                result = new String(result_buff.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
            RuntimeLog.e("getResponse error", e);
        }
        return result;
    }

    /**
     * アプリバージョンを比較
     * 
     */
    private boolean isAppVersionOld(Activity activity, String versionString) {
        boolean result = false;
        try {
            RuntimeLog.d("isUpdateAppVersion: " + versionString);
            // A null or empty server value stays 0, which no installed versionCode of zero or more
            // is below; a non-numeric value throws and the result stays false.
            int versionCode = 0;
            if (versionString != null && versionString.length() != 0) {
                versionCode = Integer.parseInt(versionString);
            }
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            RuntimeLog.d("packageInfo.versionCode: " + packageInfo.versionCode);
            // e.g. server "12" with installed versionCode 10 gives true; equal codes give false.
            if (packageInfo.versionCode < versionCode) {
                result = true;
            }
        } catch (Exception e) {
            RuntimeLog.e("isUpdateAppVersion error", e);
        }
        return result;
    }

    /**
     * sdkバージョンを比較
     * 
     */
    protected boolean isSdkVersionOld(Activity activity, int sdkVersion) {
        boolean result = false;
        try {
            RuntimeLog.d("isUpdateSdkVersion: " + sdkVersion);
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            // バージョン名から数字のみを取り出して整数に変換する
            String versionDigits = packageInfo.versionName.replaceAll("[^0-9]", "");
            // e.g. versionName "1.10.2" becomes "1102" and counts as old when sdkVersion is 1103;
            // a name with no digits gives "", which parseInt rejects, so the result stays false.
            int parsedVersion = Integer.parseInt(versionDigits);
            RuntimeLog.d("sdkVersion: " + parsedVersion);
            if (parsedVersion < sdkVersion) {
                result = true;
            }
        } catch (Exception e) {
            RuntimeLog.e("isUpdateSdkVersion error", e);
        }
        return result;
    }

    /**
     * Holds the parsed response; the getters return null or 0 until parse has run.
     */
    class VersionInfo {
        private final JSONObject json;

        private String appVersion;
        private int sdkVersion;
        private int serviceMode;
        private String message;

        public VersionInfo(String json) throws JSONException {
            // Throws on malformed text, including the empty string fetchResponse returns on
            // failure.
            this.json = new JSONObject(json);
        }

        public void parse() throws JSONException {
            // All four values come from the nested "app" object; appVersion is read as text and
            // parsed later by isAppVersionOld, while sdkVersion is read as an int.
            appVersion = json.getJSONObject("app").getString("appVersion");
            sdkVersion = json.getJSONObject("app").getInt("sdkVersion");
            serviceMode = json.getJSONObject("app").getInt("serviceMode");
            message = json.getJSONObject("app").getString("message");
        }

        public String getAppVersion() {
            return appVersion;
        }

        public int getSdkVersion() {
            return sdkVersion;
        }

        public int getServiceMode() {
            return serviceMode;
        }

        public String getMessage() {
            return message;
        }
    }

}
