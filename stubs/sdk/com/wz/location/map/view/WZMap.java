// Stand-in for the map SDK's view (a renderer, not rebuilt here): a plain View that keeps the
// camera, markers and lines it is given and calls its map-ready listener once created.
package com.wz.location.map.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.wz.location.map.model.Marker;
import com.wz.location.map.model.MarkerOptions;
import com.wz.location.map.model.Polyline;
import com.wz.location.map.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class WZMap extends View {
    public interface OnMapReadyListener { void onMapReady(MapboxMap map); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    private final MapboxMap mapboxMap = new MapboxMap();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private OnMapReadyListener mapReadyListener;
    private OnMarkerClickListener markerClickListener;

    public WZMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mapReadyListener != null) mapReadyListener.onMapReady(mapboxMap);
        });
    }

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onLowMemory() {}

    public void onDestroy() {
        markers.clear();
        polylines.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mapboxMap.setSize(w, h);
    }

    public void setMapReadyListener(OnMapReadyListener listener) {
        mapReadyListener = listener;
    }

    public MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** A tap on a marker, as the renderer would report it. */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }
}
