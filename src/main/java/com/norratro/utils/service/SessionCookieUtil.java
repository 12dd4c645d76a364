/*
 * Keeps one session cookie entry, the one whose text contains ryoma_app_store_session_key, in step
 * between the WebView CookieManager and a PrefStore entry so the session can be restored later.
 * setSharedKey saves that entry from a cookie string. getKey reads the cookies for a host and,
 * when the entry is missing, writes the stored one back through setCookieKey and reads again.
 * copyKey and setCookieKey both compare the candidate entry with what getUrlCookie finds for the
 * target URL, and they write and sync only when the two differ. ensureCookieSyncManager should run
 * before any of the sync calls, since those use CookieSyncManager.getInstance().
 */
package com.norratro.utils.service;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.utils.android.PrefStore;
import com.norratro.utils.android.RuntimeLog;

/**
 * セッションcookieキー共有クラス
 */
public class SessionCookieUtil
{

  /**
   * Returns the session entry of the cookie for host_url with every space removed. For example,
   * "a=1; ryoma_app_store_session_key=xyz" gives "ryoma_app_store_session_key=xyz". It returns ""
   * when there is no cookie or no matching entry.
   */
  private static String getUrlCookie(String host_url)
  {
    String ret = "";

    try
    {
      /* cookieがまだ作成されていないとnullで帰ってくる */
      String urlcookie = CookieManager.getInstance().getCookie(host_url);
      if (urlcookie == null)
        urlcookie = "";

      try
      {
        // Splitting on ';' alone leaves the space that follows each separator in the entry, which
        // is why spaces are stripped afterwards.
        String[] cookie_entries = urlcookie.split(";");
        for (String str : cookie_entries)
        {
          // This is a substring match, so any entry whose name or value merely contains the text
          // also counts.
          if (str.indexOf("ryoma_app_store_session_key") != -1)
          {
            // スペース消す（最後に見つかったものを使う）
            ret = str.replaceAll(" ", "");
          }
        }
      } catch (Exception e)
      {
        RuntimeLog.E("url cookie error e:" + e.toString());
      }
    } catch (Exception e)
    {
      RuntimeLog.E("getUrlCookie error :" + e.toString());
    }

    return ret;
  }

  /**
   * CookieSyncManagerの有効化
   * 
   * @param context
   */
  public static void ensureCookieSyncManager(Context context)
  {
    try
    {
      CookieSyncManager.getInstance();
    } catch (Exception e)
    {
      // 作ってないと例外発生
      RuntimeLog.D("CookieSyncManager.createInstance");
      try
      {
        // A failure here is swallowed, so later sync calls throw inside their own try blocks and
        // are only logged.
        CookieSyncManager.createInstance(context);
      } catch (Exception e2)
      {
      }
    }
  }

  /**
   * セッションキーの共有Prefsの保存
   * 
   * @param cookie
   *          セッションキーを含むcookie文字列
   */
  public static void setSharedKey(Context context, String cookie)
  {
    RuntimeLog.D("setSharedKey");

    try
    {
      // Unlike getUrlCookie, the first matching entry wins here. A null cookie ends in the
      // catch, and nothing is stored.
      String[] cookie_entries = cookie.split(";");
      String session_key = "";
      for (String str : cookie_entries)
      {
        if (str.indexOf("ryoma_app_store_session_key") != -1)
        {
          // スペース消す
          session_key = str.replaceAll(" ", "");
          break;
        }
      }

      // An empty result means no matching entry was found, so the previously stored value is kept
      // rather than being overwritten.
      if (session_key.length() > 0)
      {
        // getKey reads this back with the same key name and the same last argument, so both places
        // must change together.
        PrefStore.putString(context, "local_lsik", session_key, "nvme0oda4tyu3gjs");
      }
    } catch (Exception e)
    {
      RuntimeLog.E("setSharedKey error:" + e.toString());
    }
  }

  /**
   * セッションキーの取得
   * 
   * @param host_url
   *          ホストURL
   * @param key_only
   *          文字列全体(false),セッションキーのみ(true)
   * @return セッションキーが入ってるcookie ない場合は""
   */
  public static String getKey(Context context, String host_url,
      boolean key_only, boolean try_shared_pref)
  {
    RuntimeLog.D("getKey url:" + host_url + " keyonly:" + key_only
        + " isShared:" + try_shared_pref);

    String ret = "";

    /* Cookie復元 */
    try
    {
      // key_only chooses between the space-stripped session entry and the whole raw cookie string
      // for the host.
      if (key_only)
        ret = getUrlCookie(host_url);
      else
      {
        /* cookieがまだ作成されていないとnullで帰ってくる */
        ret = CookieManager.getInstance().getCookie(host_url);
        if (ret == null)
          ret = "";
      }

      // The restore is tried only once, because the recursive call passes false for
      // try_shared_pref. If nothing is stored, no cookie is set and the retry returns the same
      // value as before.
      if (try_shared_pref && ret.indexOf("ryoma_app_store_session_key") == -1)
      {
        String shared_key = PrefStore.getString(context, "local_lsik",
            "nvme0oda4tyu3gjs");
        if (shared_key.length() != 0)
          setCookieKey(host_url, shared_key);

        ret = getKey(context, host_url, key_only, false);

        RuntimeLog.D("get retry done");
      }
    } catch (Exception e)
    {
      RuntimeLog.E("============= getKey error :" + e.toString());
    }

    return ret;
  }

  /* cookieコピー */
  public static String copyKey(String url, String key)
  {
    // Reads the cookies stored for the key argument, used here as a URL, and copies its session
    // entry to url with "; Secure" appended. It returns the last session entry found, or "" when
    // that lookup has no cookie or no match.
    String ret = "";
    try
    {
      CookieManager cooMan = CookieManager.getInstance();

      /* cookieがまだ作成されていないとnullで帰ってくる */
      String urlcookie = cooMan.getCookie(key);
      if (urlcookie == null)
      {
        ret = "";
        return ret;
      }

      String user_url_cookie = getUrlCookie(url);

      String[] cookie_entries = urlcookie.split(";");
      for (String str : cookie_entries)
      {
        if (str.indexOf("ryoma_app_store_session_key") != -1)
        {
          // スペース消す
          ret = str.replaceAll(" ", "");

          // An identical entry is already present on url, so writing it and syncing are skipped.
          if (ret.equals(user_url_cookie))
          {
            RuntimeLog.D("session str: ok return");
            continue;
          }

          String set_session_key = ret + "; Secure";
          RuntimeLog.D("*** set cookie");
          cooMan.setCookie(url, set_session_key);

          /* 同期する */
          CookieSyncManager.getInstance().sync();
        }
      }
    } catch (Exception e)
    {
      RuntimeLog.E("copyKey error e:" + e.toString());
    }

    return ret;
  }

  /** 共有したキーをcookieに登録 */
  public static void setCookieKey(String url, String key)
  {
    try
    {
      CookieManager cooMan = CookieManager.getInstance();

      // A null or empty key returns before any cookie is read.
      if (key == null || key.length() == 0)
      {
        return;
      }

      /* セッション変更あったかチェック */
      String user_url_cookie = getUrlCookie(url);
      // A key without the session name is ignored, and nothing is logged.
      if (key.indexOf("ryoma_app_store_session_key") != -1)
      {
        String str = key.replaceAll(" ", "");
        if (str.equals(user_url_cookie))
        {
          RuntimeLog.D("session str: ok return");
          return;
        }

        String set_session_key = str + "; Secure";
        RuntimeLog.D("*** set cookie");
        cooMan.setCookie(url, set_session_key);

        /* 同期する */
        CookieSyncManager.getInstance().sync();
      }
    } catch (Exception e)
    {
      RuntimeLog.E("copyKey error e:" + e.toString());
    }
  }

}
