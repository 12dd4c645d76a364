/*
 * Sends Google Analytics hits for the ITracker calls. Page views go out as app views, events use
 * the category "/v2/" plus the root tag, and an item purchase goes out as an item hit followed by
 * a purchase_item event. A session becomes valid only after setContext has run and both a key
 * differing from TrackingUA and a root tag are present, whichever order they arrive in, because
 * setKey and setRootTag each retry setupSession. Until then, every send, dispatch and attribute
 * call is ignored. Attributes set between hits wait in the inner Attributes slots, are written
 * onto the default tracker as custom dimensions just before each send, and are cleared after it.
 */
package com.norratro.utils.service;

import android.content.Context;
import android.content.res.Resources;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Vector;

final class TrackerGA implements noProguardInterface, ITracker
{
    /**
     * Holds up to maxSlots name/value pairs in one flat vector: pair n sits at indexes 2n and 2n+1
     * and feeds custom dimension n+1. Visitor attributes use their id directly, and only below
     * scopeBoundary. Other attributes are shifted up by scopeBoundary. With the values 10 and 20,
     * visitor id 3 lands in slot 3 (dimension 4), while non-visitor id 3 lands in slot 13
     * (dimension 14).
     */
    final class Attributes
    {
        private int				maxSlots	= 20;
        private Vector<String>	slots		= new Vector<String>(maxSlots * 2);
        private int				scopeBoundary	= 10;
        private String			label		= null;
        
        Attributes()
        {
            // The constructor capacity only reserves room. setSize fills all 40 entries with null
            // so that set() works on every pair index, since Vector.set throws past the current
            // size.
            slots.setSize(maxSlots * 2);
        }

        /**
         * Runs just before each send: it stores the label, hands this TrackerGA to
         * TrackingUtil.Attribute.setTracker, and writes every slot onto the tracker so the hit
         * carries the current attributes.
         */
        void begin(String category, String action, TrackerGA tga, Tracker tracker)
        {
            setLabel(category, action);
            TrackingUtil.Attribute.setTracker(tga);
            applyDimensions(tracker);
        }
        
        void clear()
        {
            setLabel(null, null);
            for(int i = 0; i < slots.size(); i++)
            {
                slots.set(i, null);
            }
        }
        
        /**
         * Only the action is kept as the label; the category argument is not stored.
         */
        private void setLabel(String category, String action)
        {
            label = action;
        }

        /**
         * A visitor id at or above scopeBoundary is dropped. Any final id of maxSlots or more is
         * also dropped without notice, for example non-visitor id 10, which becomes 20. A negative
         * visitor id makes Vector.set throw, and _setAttribute catches and logs that.
         */
        void setAttribute(boolean visitor, int id, String name, String value)
        {
            if (visitor) 
            {
                if (id < scopeBoundary)
                    ;
                else
                    return;
            }
            else
            {
                id += scopeBoundary;
            }

            if (id < maxSlots)
            {
                slots.set(id * 2,     name);
                slots.set(id * 2 + 1, value);
            }
        }
        
        void applyDimensions(Tracker tracker)
        { 
            // Dimension indexes are 1-based, hence i + 1 for slot i.
            for(int i = 0; i < maxSlots; i++)
            {
                String attrName  = slots.get(i * 2);
                String attrvalue = slots.get(i * 2 + 1);

                // A pair with either half unset clears its dimension, so a value set for an earlier
                // hit is not sent again.
                if (attrName == null || attrvalue == null)
                {
                    tracker.set(Fields.customDimension(i + 1), null);
                    continue;
                }

                // The dimension value joins both halves, so name level and value 5 give "level:5".
                String text = attrName + ":" + attrvalue;
                tracker.set(Fields.customDimension(i + 1), text);
            }
        }
    }
    private static final String	PAGE_EVENT_PREFIX = "page/";
    /**
     * Marks an unset key; setupSession will not validate while mSessionKey still equals it.
     */
    private static final String	TrackingUA  = "";
    private String				mSessionKey	= TrackingUA;
    private Context				mContext	= null;
    /**
     * Gates every tracking and attribute method in this class; only setupSession sets it and only
     * stopSession clears it.
     */
    private boolean				mIsValid	= false;
    private String				mRootTag	= null;
    /**
     * Last page passed to trackPageView, logged as the source of the next one; setupSession and
     * stopSession reset it.
     */
    private String				mPageName	= null;
    private Attributes			mAttr		= new Attributes();
    private GoogleAnalytics		mGa			= null;

    /**
     * Does nothing once a session is valid. If no key has been given yet, it looks up the string
     * resource ggee_ga_id and uses it as the key; when that resource is missing, getIdentifier
     * returns 0 and the key stays unset.
     */
    @Override public void setContext(Context context)
    {
        if (!mIsValid)
        {
            try
            {
                if (mSessionKey.equals(TrackingUA))
                {
                    Resources resources		= context.getResources();
                    int		  stringIdent	= resources.getIdentifier("ggee_ga_id", "string", context.getPackageName());

                    if (stringIdent != 0)
                    {
                        mSessionKey = context.getString(stringIdent);
                    }
                }
            }
            catch (Exception e)
            {
                RuntimeLog.e("resource error", e);
            }

            // A NoClassDefFoundError from a missing analytics library is swallowed. mContext is
            // already stored by then, mGa stays null, and setupSession is not reached.
            try
            {
                mContext	= context;
                
                mGa			= GoogleAnalytics.getInstance(mContext);
                // Making this tracker the default lets every send method fetch it with
                // getDefaultTracker.
                Tracker tracker	= mGa.getTracker(mSessionKey);
                mGa.setDefaultTracker(tracker);

                setupSession();
            }
            catch(NoClassDefFoundError e)
            {
                // ignore.
            }
        }
    }

    /**
     * The secret is not used. A new key stops the running session and revalidates with that key,
     * whose tracker becomes the default one once setContext has run.
     */
    @Override public void setKey(String key, String secret)
    {
        if (!mIsValid || !mSessionKey.equals(key))
        {
            mSessionKey = key;
            if (mGa != null)
            {
                mGa.setDefaultTracker(mGa.getTracker(mSessionKey));
            }
            // setupSession stops a valid session first, so switching keys starts a fresh session
            // and clears mPageName.
            setupSession();
        }
    }

    /**
     * A different tag on a valid session is stored without a restart, so later hits use the new
     * category. While the session is invalid, any call stores the tag and retries setupSession.
     */
    @Override public void setRootTag(String tag)
    {
        if(!mIsValid || !mRootTag.equals(tag))
        {
            mRootTag = tag;
            if(!mIsValid)
            {
                setupSession();
            }
        }
    }

    /**
     * Validation needs a context, a root tag and a key other than TrackingUA. If any is missing,
     * mIsValid stays false and a later setContext, setKey or setRootTag call retries.
     */
    private void setupSession()
    {
        try
        {
            RuntimeLog.d("setupSession() Key=" + mSessionKey);

            // Stopping first clears mIsValid, so the check below revalidates with the current key
            // on every restart.
            if (mIsValid)
            {
                stopSession();
            }

            if (!mIsValid && mContext != null && mRootTag != null)
            {
                if (!mSessionKey.equals(TrackingUA))
                {
                    mIsValid = true;
                    RuntimeLog.d(".. setupSession() success");
                }
            }
        }
        catch(NoClassDefFoundError e)
        {
            // ignore.
        }
        catch(Throwable e)
        {
            RuntimeLog.e(e);
        }

        mPageName = null;
    }

    /**
     * Only logs and clears state; it sends nothing and leaves the tracker as it is.
     */
    @Override public void stopSession()
    {
        try
        {
            if (mIsValid)
            {
                RuntimeLog.d("stopSession()");
            }
        }
        catch (Throwable e)
        {
            RuntimeLog.e(e);
        }
        mIsValid = false;
        mPageName = null;
    }
    
    @Override public void dispatch()
    {
        try
        {
            if(mIsValid)
            {
                RuntimeLog.d("dispatch()");
                // Asks GAServiceManager to send the hits stored locally right away.
                GAServiceManager.getInstance().dispatchLocalHits();
            }
        }
        catch (Throwable e)
        {
            RuntimeLog.e(e);
        }
    }

    /**
     * Sends one event with category "/v2/" plus the root tag, the method as action, the value as
     * label (null for trackEvent) and an event value of 0. With root tag game and method clear,
     * the hit has category /v2/game and action clear, and Attributes records the label clear/.
     */
    private void _trackEvent(String method, String value)
    {
        try
        {
            if(mIsValid)
            {
                RuntimeLog.d("trackEvent(" + method + "," + value + ")");
                Tracker tracker = mGa.getDefaultTracker();
                // Dimensions go onto the tracker before send so they ride on this hit. clear()
                // afterwards keeps them out of the next one, whose begin() removes them from the
                // tracker.
                mAttr.begin("/v2/" + mRootTag, method + "/", this, tracker);
                tracker.send(
                    MapBuilder.createEvent(
                        "/v2/" + mRootTag,
                        method,
                        value,
                        0L
                    ).build()
                );
                // trackPageView sets &cd, the screen name. Clearing it only after the send means
                // this event still carries the last page's screen name and later hits do not.
                tracker.set("&cd", null);
                mAttr.clear();
            }
        }
        catch (Throwable e)
        {
            RuntimeLog.e(e);
        }
    }

    /**
     * Values set while the session is invalid are discarded. Stored values are not sent on their
     * own; they ride on the next hit.
     */
    private void _setAttribute(boolean visitor, final int id, String name, String value)
    {
        try
        {
            if (mIsValid)
            {
                RuntimeLog.d("setAttribute(" + visitor + "," + id + "," + name + "," + value + ")");
                mAttr.setAttribute(visitor, id, name, value);
            }
        }
        catch(Throwable e)
        {
            RuntimeLog.e(e);
        }
    }

    /**
     * Sends an app-view hit whose screen name is "/v2/" plus root tag, "/" and page, so root game
     * and page shop give /v2/game/shop. mPageName is updated even when the session is invalid or
     * the send fails.
     */
    @Override public void trackPageView(String page)
    {
        try
        {
            if (mIsValid)
            {
                RuntimeLog.d("trackPageView(" + page + ") src=" + mPageName);
                Tracker tracker = mGa.getDefaultTracker();
                mAttr.begin("/v2/" + mRootTag, PAGE_EVENT_PREFIX + page + "/" , this, tracker);
                tracker.set("&cd", "/v2/" + mRootTag + "/" + page);
                tracker.send(
                    MapBuilder.createAppView().build()
                );
                mAttr.clear();
            }
        }
        catch (Throwable e)
        {
            RuntimeLog.e(e);
        }
        mPageName = page;
    }

    @Override public void trackEvent(String method)
    {
        _trackEvent(method, null);
    }

    @Override public void trackEventWithInt(String method, TrackingUtil.IntFormat format, int value)
    {
        _trackEvent(method, format.getString(value));
    }

    @Override public void trackEventWithString(String method, String value)
    {
        _trackEvent(method, value);
    }

    /**
     * Sends an item hit with iapid as both transaction id and item name, code as SKU, the root
     * path as category, price as unit price, quantity 1 whatever count is, and an empty currency
     * code. It then also sends a purchase_item event with the price as label.
     */
    @Override public void trackPurchaseItem(String name, String code, int price, int count, String iapid)
    {
        try
        {
            if (mIsValid)
            {
                RuntimeLog.d("trackPurchaseItem(" + name + "," + code + "," + price + "," + count + "," + iapid + ")");
                Tracker tracker = mGa.getDefaultTracker();
                String path = "/v2/" + mRootTag;
                // Null arguments clear the stored label for this hit.
                mAttr.begin(null, null, this, tracker);
                tracker.send(
                    MapBuilder.createItem(
                        iapid,
                        code,
                        iapid,
                        path,
                        (double) price,
                        1L,
                        ""
                    ).build()
                );
                mAttr.clear();
            }
        }
        catch (Throwable e)
        {
            RuntimeLog.e(e);
        }
        // Outside the validity check, but _trackEvent checks validity itself.
        this._trackEvent("purchase_item", Integer.toString(price));
    }

    /**
     * Only the coin count reaches Analytics, as the label of a purchase_coin event; type and iapid
     * are not sent.
     */
    @Override public void trackPurchaseCoin(String type, int coins, String iapid)
    {
        _trackEvent("purchase_coin", Integer.toString(coins));
    }

    @Override public void setAttributeInt(boolean visitor, final int id, String name, TrackingUtil.IntFormat format, int value)
    {
        // The int goes through format.getString first, so the dimension holds the formatted text.
        _setAttribute(visitor, id, name, format.getString(value));
    }

    @Override public void setAttributeString(boolean visitor, final int id, String name, String value)
    {
        _setAttribute(visitor, id, name, value);
    }
}
