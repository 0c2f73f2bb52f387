// A stand-in for the Baidu route search, for running here: no route service is reached, so every
// search answers, on the main thread, with no result (error RESULT_NOT_FOUND).
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

public class RoutePlanSearch {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    /**
     * The option is ignored in this stub, unlike the Baidu SDK, which plans a route between the
     * option's start and end nodes.
     */
    public boolean transitSearch(TransitRoutePlanOption option) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetTransitRouteResult(new TransitRouteResult());
                }
            }
        });
        return true;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetDrivingRouteResult(new DrivingRouteResult());
                }
            }
        });
        return true;
    }

    public boolean walkingSearch(WalkingRoutePlanOption option) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetWalkingRouteResult(new WalkingRouteResult());
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
