package com.norratro.service.market;

import android.content.Context;

import com.norratro.service.ServiceEndpoints;

/**
 * Region 4. Methods not overridden here fall back to DefaultService.
 */
public class GameBoxService extends DefaultService {
    @Override
    public int getRegion() {
        int val = 4;
        return val;
    }
    /**
     * appId is inserted as is, so a null id puts "null" in the path. getFindMoreGameUrl below
     * ignores both of its arguments.
     */
    @Override
    public String getShareUrl(Context context, String appId) {
        return "http://portal-b.example/box/app/" + appId + "/";
    }

    @Override
    public String getFindMoreGameUrl(String pkg, String appId) {
        return "http://ap.portal-a.example/st/install/?mkt=3";
    }

    @Override
    public String getServerAddress() {
        return ServiceEndpoints.getInstance().getMarket(2) + "app/1.0.0/api";
    }
}
