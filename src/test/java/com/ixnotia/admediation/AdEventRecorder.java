/*
 * Turns mediation-manager callbacks into plain strings, so a test can compare a whole event
 * sequence with one list equality. Each callback except the launch one appends "name:platformId"
 * to the shared events list in call order. The id comes from the DGAdInfo or, for banner
 * refreshes, from the string the manager passes. The static calls helper does the same for any
 * other listener interface: it builds a java.lang.reflect.Proxy whose handler appends each invoked
 * method's name to a list the caller owns.
 */
package com.ixnotia.admediation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Test listener: records each manager event as "event:platformId" (banner refreshes as
 * "refresh:platformId").
 */
public class AdEventRecorder implements DGAdMediationManager.DGAdMediationManagerListener {
    /**
     * Holds events in call order; tests read it and clear it directly.
     */
    final List<String> events = new ArrayList<>();

    /** A listener of the interface that records the name of each call made on it. */
    static <T> T calls(Class<T> type, final List<String> calls) {
        // The handler sees every call made on the proxy, including Object's equals, hashCode and
        // toString, and it records them the same way.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                calls.add(method.getName());
                return null;
            }
        }));
    }

    private void add(String event, DGAdInfo info) {
        // A null info is written as "event:null" rather than throwing, because string
        // concatenation turns null into "null".
        events.add(event + ":" + (info != null ? info.getPlatformId() : null));
    }

    @Override
    public void onAdMediationDidLaunch() {
    }

    @Override
    public void onPlacementClick(DGAdPlacement placement, DGAdInfo info, Object nativeAd) {
        add("click", info);
    }

    @Override
    public void onPlacementFilled(DGAdPlacement placement, DGAdInfo info) {
        add("filled", info);
    }

    @Override
    public void onPlacementImpression(DGAdPlacement placement, DGAdInfo info, Object nativeAd) {
        add("impression", info);
    }

    @Override
    public void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo info) {
        add("failedToShow", info);
    }

    @Override
    public void onPlacementDismissed(DGAdPlacement placement, DGAdInfo info) {
        add("dismissed", info);
    }

    @Override
    public void onRewardedVideoPlayCompleted(DGAdPlacement placement, DGAdInfo info) {
        add("completed", info);
    }

    @Override
    public void onRewardedVideoDidFailToPlay(DGAdPlacement placement, DGAdInfo info) {
        add("failedToPlay", info);
    }

    @Override
    public void onBannerDidRefresh(DGAdPlacement placement, String platformId) {
        // Refresh callbacks carry no DGAdInfo, so the platform id string is used as given.
        events.add("refresh:" + platformId);
    }

    @Override
    public void onBannerDidFailToRefresh(DGAdPlacement placement, String platformId) {
        events.add("failedToRefresh:" + platformId);
    }
}
