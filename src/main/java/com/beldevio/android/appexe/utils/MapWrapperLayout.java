package com.beldevio.android.appexe.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Layout encargado de alinear el infowindow cuando el marker no esta en el centro del mapa.
 * Para ello se captura cualquier touch event producido en la view correspondiente al infowindow
 * y se desplaza para que quede centrado con el marker.
 */

public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap map;
    private Marker selectedMarker;
    private View infoWindowView;
    private int yOffset;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * yOffset is added to the info window height when shifting touches. It is the pixel gap
     * between the marker point and the window's bottom edge.
     */
    public void setMapAndOffset(GoogleMap map, int yOffset) {
        this.map = map;
        this.yOffset = yOffset;
    }

    public void setMarkerAndInfoView(Marker selectedMarker, View infoWindowView) {
        this.selectedMarker = selectedMarker;
        this.infoWindowView = infoWindowView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        // Make sure that the infoWindow is shown and we have all the needed references
        if (selectedMarker != null && selectedMarker.isInfoWindowShown() && (map != null) && infoWindowView != null) {
            // Get a marker position on the screen
            Point p = map.getProjection().toScreenLocation(selectedMarker.getPosition());

            // Make a copy of the MotionEvent and adjust it's location
            // so it is relative to the infoWindow left top corner
            MotionEvent copy = MotionEvent.obtain(ev);
            // Example: marker at (300, 500), window 200x100, yOffset 40. The offset is (-200,
            // -360), so a touch at (250, 420) lands at (50, 60) inside the window.
            copy.offsetLocation(-p.x + infoWindowView.getWidth() / 2, -p.y + infoWindowView.getHeight() + yOffset);

            // Dispatch the adjusted MotionEvent to the infoWindow
            ret = infoWindowView.dispatchTouchEvent(copy);
        }
        // If the info window does not consume the copy, the original event still reaches the map.
        return ret || super.dispatchTouchEvent(ev);
    }
}
