/*
 * Reports in-game page views by turning a page URL's view and action query parameters into a short
 * query string for TrackingUtil.trackGameView. The fields hold the fixed path segment and
 * parameter names set in the constructor.
 */
package com.norratro.sns;

import android.net.Uri;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;
import com.norratro.utils.service.TrackingUtil;

/**
 * トラッキングアクション
 */
public class SocialGameMuramasaTracker implements noSdkProguardInterface {
    /**
     * URL(最後尾)
     */
    private String mLastSegment = null;
    /**
     * クエリ(view)
     */
    private String mQueryView = null;
    /**
     * クエリ(action)
     */
    private String mQueryAction = null;

    /**
     * constructor
     */
    public SocialGameMuramasaTracker() {
        RuntimeLog.d("SocialGameMuramasaTracker start");
        mLastSegment = "index.php";
        mQueryView   = "view";
        mQueryAction = "action";
    }
    
    /**
     * URLからViewをトラッキングするServiceAPIに送信する
     * @param url URL
     */
    public void sendView(String url) {
        String view     = null;
        String action   = null;
        String nextPage = "";
    
        // A null url or a parse failure is swallowed, so nothing is sent and nothing is logged.
        try {
            // The substring test filters first; the parsed last path segment must then equal
            // index.php exactly, so a query that merely mentions it is rejected.
            if ( url.indexOf( mLastSegment ) != -1 ) {
                Uri uri = Uri.parse(url);
    
                if ( mLastSegment.equals( uri.getLastPathSegment() ) ) {
                    view   = uri.getQueryParameter( mQueryView   );
                    action = uri.getQueryParameter( mQueryAction );
    
                    if ( (view != null) && (view.length() > 0) ) {
                        nextPage += "view=" + view;
                    }
    
                    if ( (action != null) && (action.length() > 0) ) {
                        // Example: ?view=top&action=list yields view=top&action=list; only
                        // action=list yields action=list with no leading ampersand; neither
                        // parameter means nothing is sent.
                        nextPage += ( nextPage.length() > 0 ? "&" : "" );
                        nextPage += "action=" + action;
                    }
    
                    if ( nextPage.length() > 0 ) {
                        TrackingUtil.trackGameView( nextPage );
                    }
                }
            }
        } catch ( Exception e ) {
            // DO NOTHING
        }
    }
}
