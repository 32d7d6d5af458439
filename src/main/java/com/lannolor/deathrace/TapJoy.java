/*
 * Wraps the Tapjoy SDK and passes point-balance and point-spend results to registered
 * TapJoyListener objects. init must run first, because the other calls use the SDK's connect
 * instance. The SDK reports back through the notifier methods implemented here. Failure and award
 * callbacks do nothing, so listeners are told only about successful checks and spends.
 */
package com.lannolor.deathrace;

import android.content.Context;

import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.lannolor.agave.utils.Vector;

import java.util.Enumeration;

/**
 * Class which connect to TapJoy network and propagate information about points. Implements a subject
 * of observer pattern.  
 */
public class TapJoy implements TapjoyNotifier, TapjoySpendPointsNotifier, TapjoyAwardPointsNotifier {

    /**
     * Amount of the last spend request. It is reported back when the SDK confirms the spend, then
     * reset to 0.
     */
    private int points=0;
    private Vector listeners;

    public TapJoy()
    {
        listeners=new Vector();
    }

    /**
     * Addd listener for points operations.
     *
     * @param listener
     */
    public void addListener(TapJoyListener listener)
    {
        listeners.addElement(listener);
    }

    public void init(Context context, String appId, String key)
    {
        TapjoyConnect.requestTapjoyConnect(context, appId, key);
    }

    public void show()
    {
        TapjoyConnect.getTapjoyConnectInstance().showOffers();
    }

    public void checkPoints()
    {
        // The balance arrives later through getUpdatePoints.
        TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
    }

    public void spendPoints(int points)
    {
        // Stored before the request, because the response callback reports this amount rather than
        // the SDK's total.
        this.points=points;
        TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(points,this);
    }

    public void getUpdatePoints(String currencyName, int pointTotal)
    {
        // Listeners receive the total balance the SDK reports.
        notifyPointsChecked(pointTotal);
    }

    public void getUpdatePointsFailed(String error)
    {

    }

    public void getSpendPointsResponse(String currencyName, int pointTotal)
    {
        // Listeners receive the requested amount; pointTotal is ignored.
        notifyPointsSpent(points);
    }

    public void getSpendPointsResponseFailed(String error) {
    }

    public void getAwardPointsResponse(String currencyName, int pointTotal) {
    }

    public void getAwardPointsResponseFailed(String error) {
    }

    /**
     * Notify listeners about checked points.
     *
     * @param points
     */
    private void notifyPointsChecked(int points)
    {
        Enumeration e= listeners.elements();
        
        while(e.hasMoreElements())
        {
            TapJoyListener listener= (TapJoyListener) e.nextElement();
            listener.notifyPointsChecked(points);
        }
    }

    /**
     * Notify listeners about points spent.
     *
     * @param points
     */
    private void notifyPointsSpent(int points)
    {
        Enumeration e= listeners.elements();

        while(e.hasMoreElements())
        {
            TapJoyListener listener= (TapJoyListener) e.nextElement();
            listener.notifyPointsSpent(points);
        }

        this.points=0;
    }
}
