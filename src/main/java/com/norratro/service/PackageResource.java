/*
 * Singleton that maps resource names to integer IDs through an application Context, which must be
 * stored with setApplicaionContext before any lookup. getResourceId splits a dotted name into type
 * and entry and passes them to getIdentifier, which queries the Context's Resources in its own
 * package. Both return 0 on any failure instead of throwing.
 */
package com.norratro.service;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

public final class PackageResource implements noSdkProguardInterface{
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static PackageResource instance = new PackageResource();

    private Context mApplicaionContext;

    private PackageResource() {
    }

    public static PackageResource getInstance() {
        return instance;
    }

    public void setApplicaionContext(Context context) {
        RuntimeLog.d("setApplicaionContext:" + context);
        mApplicaionContext = context;
    }

    // "R.<defType>.<name>" 形式のリソース名からIDを取得する
    public int getResourceId(String resName) {
        int resID = 0;
        try {
            // "R.drawable.icon" gives firstDot 1 and lastDot 10, so defType is "drawable" and name
            // is "icon". A single dot, as in "R.icon", makes the start exceed the end in the
            // defType substring; that throws, is caught below and yields 0, as does a null name.
            int firstDot = resName.indexOf(".");
            int lastDot = resName.lastIndexOf(".");
            if (firstDot != -1 && lastDot != -1) {
                String name = resName.substring(lastDot + 1, resName.length());
                String defType = resName.substring(firstDot + 1, lastDot);
                resID = getIdentifier(defType, name);
            } else {
                RuntimeLog.e("Get ResourceId Fail");
            }
        } catch (Exception e) {
            RuntimeLog.e("getResourceId error resName:" + resName, e);
        }
        return resID;
    }

    public int getIdentifier(String defType, String name) {
        int resID = 0;
        try {
            // Before the context is set, this throws NullPointerException, which is caught and
            // logged, returning 0; Resources.getIdentifier itself returns 0 when nothing matches.
            resID = mApplicaionContext.getResources().getIdentifier(
                    name, defType, mApplicaionContext.getPackageName());
        } catch (Exception e) {
            RuntimeLog.e("getIdentifier error name:" + name + " defType:" + defType, e);
        }
        return resID;
    }
}
