// Stand-in for AMap's Marker: a marker on the map, keeping its options, state and animation. The
// map that made it (its Host) draws it, hit-tests it and shows its info window.
package com.amap.api.maps.model;

import com.amap.api.maps.model.animation.ScaleAnimation;

/**
 * Holds a marker's state and reports each visible change to its Host. Unlike AMap, startAnimation
 * plays nothing over time. It sets the scale at once, either to the animation's end values or back
 * to 1, depending on the fill mode.
 */
public final class Marker {
    /** What a marker asks of the map that holds it. */
    public interface Host {
        void markerChanged(Marker marker);

        void markerRemoved(Marker marker);

        void infoWindowChanged(Marker marker);
    }

    private final MarkerOptions options;
    private final Host host;
    private LatLng position;
    private BitmapDescriptor icon;
    private float alpha;
    private boolean visible;
    private Object object;
    private ScaleAnimation animation;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private boolean removed;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Host host) {
        this.options = options;
        this.host = host;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.alpha = options.getAlpha();
        this.visible = options.isVisible();
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        host.markerChanged(this);
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        host.markerChanged(this);
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setAnimation(ScaleAnimation animation) {
        this.animation = animation;
    }

    public boolean startAnimation() {
        if (animation == null) {
            return false;
        }
        boolean keepEnd = animation.getFillMode() == 0;
        scaleX = keepEnd ? animation.getToX() : 1f;
        scaleY = keepEnd ? animation.getToY() : 1f;
        host.markerChanged(this);
        return true;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        infoWindowShown = false;
        host.markerRemoved(this);
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Opens this marker's info window (one at a time on a map), unless its options disable it. */
    public void showInfoWindow() {
        if (removed || !options.isInfoWindowEnable()) {
            return;
        }
        infoWindowShown = true;
        host.infoWindowChanged(this);
    }

    public void hideInfoWindow() {
        if (!infoWindowShown) {
            return;
        }
        infoWindowShown = false;
        host.infoWindowChanged(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
