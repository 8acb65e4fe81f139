// Stand-in for Google Play services maps' SupportMapFragment (com.google.android.gms.maps): the
// served play-services-maps is AndroidX-only and cannot join this support-library app, and the
// real map is a renderer fed by Google's servers (see README).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A support-library fragment showing the stand-in map; once its view exists, the callbacks given
 * to getMapAsync receive the map on the main thread.
 */
public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(inflater.getContext());
        }
        return map.getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null) {
            deliver();
        }
    }

    private void deliver() {
        final GoogleMap readyMap = map;
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(readyMap);
                }
            }
        });
    }
}
