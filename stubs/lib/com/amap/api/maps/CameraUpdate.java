// Stand-in for AMap's CameraUpdate: a change of the camera, made by CameraUpdateFactory and
// applied by AMap.moveCamera / animateCamera.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoomBy;

    CameraUpdate(CameraPosition position, LatLng target, float zoomBy) {
        this.position = position;
        this.target = target;
        this.zoomBy = zoomBy;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        LatLng newTarget = target != null ? target : current.target;
        return new CameraPosition(newTarget, current.zoom + zoomBy, current.tilt, current.bearing);
    }
}
