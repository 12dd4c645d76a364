/*
 * Wraps the AIR app's entry activity so the SDK is set up first. If this activity is the task
 * root, or no GgeeSdk instance exists yet, it passes its launch extras to InitActivity and
 * finishes. Activity results are also passed on to the SDK whenever an instance exists.
 */
package com.norratro.vividruntime.gg_1666;

import air.jp.boi.BoiLeague.AppEntry;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norratro.GgeeSdk;

public class ExtensionAppEntry extends AppEntry {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("ExtensionAppEntry", "onCreate");
        if (isTaskRoot() || GgeeSdk.getInstance() == null) {
            Intent intent = new Intent(this, InitActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // replaceExtras copies the launching intent's extras, so InitActivity sees the same
            // launch data.
            intent.replaceExtras(getIntent());
            startActivity(intent);
            Log.i("ExtensionAppEntry", "finish");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The social screen's results (request 65539) go back to the SDK.
        if (GgeeSdk.getInstance() != null) {
            GgeeSdk.getInstance().onSocialActivityResult(requestCode, resultCode, data);
        }
    }

}
