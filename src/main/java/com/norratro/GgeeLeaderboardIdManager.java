/*
 * Reads a table of leaderboard names to IDs from an XML resource when constructed. It finds the
 * Server element whose Type matches the current environment: sandbox for GgeeSdk.SERVER_ID_SB,
 * release otherwise. Each child element's name and text then become a map entry. A constructor
 * that returns normally has always built that map, and any other outcome, parse errors included,
 * ends in an XmlPullParserException; getLeaderboardId looks names up in the map.
 */
package com.norratro;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.norratro.utils.android.RuntimeLog;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * xmlからLeaderboardIdを取得するManagerクラスです。
 * <br>
 */
public class GgeeLeaderboardIdManager {
    private final String XML_ATTRI_STAGING = "stage";
    private final String XML_ATTRI_SANDBOX = "sandbox";
    private final String XML_ATTRI_RELEASE = "release";

    private final String XML_TAG_SERVER = "Server";
    private final String XML_ATTRI_SERVER_TYPE = "Type";

	private Map<String, String> mLeaderboardList = null;

    /**
     * コンストラクタ
     * 
     * @param context
     *            Context
     * @param resourceId
     *            xmlのリソースID
     * @throws XmlPullParserException
     *             xmlのパース中にエラーが発生した時、または該当サーバー種別が無い時の例外
     * @throws Resources.NotFoundException
     *             xmlのリソースが存在しないときの例外.
     */
	public GgeeLeaderboardIdManager(Context context, int resourceId)
			throws XmlPullParserException, Resources.NotFoundException {
		XmlResourceParser xml = context.getResources().getXml(resourceId);
		int type = PurchaseBridge.getInstance().getEnvironment();

		try {
            // ファイル種類の取得
            String prefType = null;
            if(type == GgeeSdk.SERVER_ID_SB) {
                prefType = XML_ATTRI_SANDBOX;
            } else {
                prefType = XML_ATTRI_RELEASE;
            }
            // 該当タグを探す
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xml.getName().equals(XML_TAG_SERVER)) {
                    // A Server tag without a Type attribute yields null here and a
                    // NullPointerException, which the catch turns into the Not Found exception.
                    if(xml.getAttributeValue(null, XML_ATTRI_SERVER_TYPE).equals(prefType)) {
                        mLeaderboardList = new HashMap<String, String>();
                        // 該当タグを取得
                        int next = xml.next();
                        while (next != XmlPullParser.END_DOCUMENT) {
                            // Reaching the matching Server end tag is the only successful exit;
                            // the finally block still closes the parser.
                            if (next == XmlPullParser.END_TAG && xml.getName().equals(XML_TAG_SERVER)) {
                                // Serverタグの終わりで終了
                                return;
                            } else if (next != XmlPullParser.START_TAG) {
                                next = xml.next();
                                continue;
                            }
                            String name = xml.getName();
                            // nextText reads the element's text and moves past its end tag, so
                            // <daily>abc</daily> stores daily to abc, and a repeated name
                            // overwrites the earlier ID.
                            String leaderboardId = xml.nextText();
                            RuntimeLog.d("Put leaderboard list(" + name + " , " + leaderboardId + " )");
                            mLeaderboardList.put(name, leaderboardId);
                            next = xml.next();
                        }
                    }
                }
                eventType = xml.next();
            }
        } catch (Exception e) {
            RuntimeLog.e(e);
        } finally {
            xml.close();
        }
        // Reached when no Server element matches or after any caught exception, so callers see one
        // exception type for both.
        throw new XmlPullParserException("Not Found for current Server Type");
    }


	/**
	 * リーダーボードIDを取得する
	 *
	 * @param leaderboardName
	 *            リーダーボード名称
	 * @return リーダーボードID
	 */
	public String getLeaderboardId(String leaderboardName) {
		// Returns null for a name not in the table.
		return mLeaderboardList.get(leaderboardName);
    }
}
