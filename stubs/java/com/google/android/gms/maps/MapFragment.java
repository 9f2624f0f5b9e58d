/* Stand-in for the Maps SDK's map fragment: it shows a stand-in MapView. */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mapView();
    }

    private MapView mapView() {
        if (mapView == null) {
            mapView = new MapView(getActivity());
        }
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mapView().getMapAsync(callback);
    }

    /**
     * Gives a map before any view; the real getMap may return null.
     */
    public GoogleMap getMap() {
        return mapView().getMap();
    }
}
