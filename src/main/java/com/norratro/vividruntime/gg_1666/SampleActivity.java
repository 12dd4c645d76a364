/*
 * Entry activity that either hands off to this app's ggee-ticket-gg launch URI or, when started
 * from another activity, opens the GgeeSdkAPI purchase flow and closes itself once a result comes
 * back. onCreate picks the path with isTaskRoot. onActivityResult passes every result to the SDK
 * singleton, and finishes only when onCreate set mSupportMode.
 */
package com.norratro.vividruntime.gg_1666;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.norratro.vividruntime.GgeeSdkAPI;

public class SampleActivity extends Activity {
    /**
     * Set only when onCreate reaches ShowPurchase; onActivityResult reads it to decide whether to
     * finish, so a result arriving by any other path leaves the activity open.
     */
    private boolean mSupportMode = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started as the root of its own task, this activity only forwards to this app's
        // ggee-ticket-gg URI and then ends the whole process; it never shows purchase UI itself.
        if (isTaskRoot() == true) {
            // アプリから、ShowSampleが起動された場合の処理
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("ggee-ticket-gg://launch/1666/"));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // finish() runs before startActivity so this instance leaves the stack first; the
                // process is killed right after either way.
                finish();
                startActivity(i);
            } catch (Exception e) {
                Log.e("SampleActivity onCreate", e.getMessage());
            }
            // このアプリを終了する.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            // ShowSampleのリクエストコードが起動された場合
            GgeeSdkAPI ggeeSdkApi = GgeeSdkAPI.GetInstance();
            if (ggeeSdkApi != null) {
                boolean playChk = ggeeSdkApi.GetExtPlayFlag();
                // With the flag off, nothing is shown and the activity stays open with
                // mSupportMode still false.
                if (playChk == true) {
                    // 外部プレイFlagON→外部プレイ有効.
                    //itemCodeを取得します.
                    Intent startIntent = getIntent();
                    String itemCode = startIntent.getStringExtra("itemCode");

                    //サポートモード有効.
                    mSupportMode = true;

                    //Activityを設定します.
                    ggeeSdkApi.SetActivity(this);

                    // A missing or empty "itemCode" extra falls back to the no-argument
                    // ShowPurchase.
                    if (TextUtils.isEmpty(itemCode) == false) {
                        ggeeSdkApi.ShowPurchase(itemCode);
                    } else {
                        ggeeSdkApi.ShowPurchase();
                    }
                }
            } else {
                Log.e("SampleActivity onCreate", "GgeeSdkAPI instance is null");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GgeeSdkAPI ggeeSdkApi = GgeeSdkAPI.GetInstance();
        if (ggeeSdkApi != null) {
            // Every result goes to the SDK, whatever its requestCode, and finishing comes after,
            // so the SDK sees the result while this activity still exists.
            GgeeSdkAPI.GetInstance().onPurchaseActivityResult(requestCode, resultCode, data);
        } else {
            Log.e("SampleActivity onCreate", "GgeeSdkAPI instance is null");
        }

        if (mSupportMode == true) {
            // onActivityResultが実行されたら終了
            finish();
        }
    }

}
