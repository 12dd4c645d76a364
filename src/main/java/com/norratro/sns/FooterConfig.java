/*
 * Parses a JSON configuration string into a list of footer elements and a list of URL pattern
 * strings. The constructor only stores the text; parse() must run before the getters return
 * anything but null, and it returns false when the JSON cannot be read or holds no footer
 * elements.
 */
package com.norratro.sns;

import com.norratro.utils.android.RuntimeLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * フッター設定JSONの解析
 */
public class FooterConfig {
    /** フッター */
    private ArrayList<FooterElement> footerElements =  null;
    /** マッチするURLリスト */
    private ArrayList<String> visibleUrlPatterns =  null;
    /** JSON文字列 */
    private String json = "";

    /**
     * constructor
     * @param json_string config json
     */
    public FooterConfig(String json_string) {
        json = json_string;
    }

    /**
     * Footerの要素を返す
     * @return footerElements
     */
    public ArrayList<FooterElement> getFooterElements() {
        return footerElements;
    }
    /**
     * マッチするURLリストを返す
     * @return visibleUrlPatterns
     */
    public ArrayList<String> getVisibleUrlPatterns() {
        return visibleUrlPatterns;
    }


    /**
     * JSONを解析
     * @return true:成功 false:失敗
     */
    public boolean parse() {
        // Both keys, footer_elements and visible_url_patterns, are required. A missing key, a
        // wrong type, or an element without position, index or url throws and ends in a catch
        // block, so parse() returns false.
        try {
            JSONObject jsonData = new JSONObject(json);

            // footer_elements
            JSONArray json_footer_elements = jsonData.getJSONArray("footer_elements");

            // An empty footer_elements array fails the parse and leaves footerElements null.
            if (0 < json_footer_elements.length()) {
                footerElements = new ArrayList<FooterElement>();
            } else {
                return false;
            }


            for (int i = 0; i < json_footer_elements.length(); i++) {
                JSONObject data = json_footer_elements.getJSONObject(i);
                String position = data.getString("position");
                int index = data.getInt("index");
                String url = data.getString("url");
                footerElements.add(new FooterElement(position, index, url));
            }

            // visible_url_patterns
            JSONArray json_visible_url_patterns = jsonData.getJSONArray("visible_url_patterns");

            // Unlike footer elements, an empty pattern array still succeeds, but
            // getVisibleUrlPatterns() then returns null rather than an empty list.
            if (0 < json_visible_url_patterns.length()) {
                visibleUrlPatterns = new ArrayList<String>();
            }

            for (int i = 0; i <json_visible_url_patterns.length(); i++) {
                String url = json_visible_url_patterns.getString(i);
                visibleUrlPatterns.add(url);
            }
            return true;
        } catch (JSONException e) {
            RuntimeLog.e("JSONException");
        } catch (Exception e) {
            RuntimeLog.e("Exception");
        }
        return false;
    }
}
