// A stand-in for the Baidu map SDK's BaiduMap, for running here: it records the overlays, the info
// window and the centre that its MapView shows, and passes taps on them to the listeners.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private InfoWindow infoWindow;
    private LatLng center;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.build();
        overlays.add(overlay);
        view.refresh();
        return overlay;
    }

    /** Removes every overlay and the info window. */
    public void clear() {
        overlays.clear();
        infoWindow = null;
        view.refresh();
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        view.refresh();
    }

    public void hideInfoWindow() {
        infoWindow = null;
        view.refresh();
    }

    public void setMapStatus(MapStatusUpdate update) {
        center = update.target;
        view.refresh();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    List<Overlay> getOverlays() {
        return overlays;
    }

    InfoWindow getInfoWindow() {
        return infoWindow;
    }

    /** The centre last set, or else the middle of the markers; null on an empty map. */
    LatLng getCenter() {
        if (center != null) {
            return center;
        }
        double lat = 0, lng = 0;
        int count = 0;
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker && ((Marker) overlay).getPosition() != null) {
                lat += ((Marker) overlay).getPosition().latitude;
                lng += ((Marker) overlay).getPosition().longitude;
                count++;
            }
        }
        return count == 0 ? null : new LatLng(lat / count, lng / count);
    }

    void markerTapped(Marker marker) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
    }

    void mapTapped(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }
}
