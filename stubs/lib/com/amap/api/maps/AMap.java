// Stand-in for AMap's map controller (a renderer that can't run here: no tiles, no GL). It keeps
// the camera, markers, settings and listeners and calls them: onMapLoaded once the MapView has been
// laid out, onCameraChange/onCameraChangeFinish after each camera move, OnMyLocationChangeListener
// with the fixes Android's LocationManager (GPS and network providers) delivers while my-location
// is enabled, converted to AMap (GCJ-02) coordinates as AMap gives them. A tap on the MapView is
// projected through a plain Web-Mercator view of the camera: on a visible marker's icon it goes to
// the marker-click listener, elsewhere to the map-click listener with the LatLng of the point.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class AMap {
    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LocationListener locationListener = this::onLocationFix;
    private final Marker.Host markerHost = new Marker.Host() {
        @Override
        public void markerChanged(Marker marker) {
            view.postInvalidate();
        }

        @Override
        public void markerRemoved(Marker marker) {
            markers.remove(marker);
            if (marker == infoWindowMarker) {
                closeInfoWindow();
            }
            view.postInvalidate();
        }

        @Override
        public void infoWindowChanged(Marker marker) {
            if (marker.isInfoWindowShown()) {
                openInfoWindow(marker);
            } else if (marker == infoWindowMarker) {
                closeInfoWindow();
            }
        }
    };

    private CameraPosition camera = new CameraPosition(new LatLng(39.9087, 116.3975), 10f, 0f, 0f);
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private CustomMapStyleOptions customMapStyle;
    private boolean myLocationEnabled;
    private boolean locating;
    private Location myLocation;
    private boolean loaded;
    private OnMapLoadedListener mapLoadedListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private Bitmap defaultPin;

    AMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.applyTo(camera);
        camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)),
                next.tilt, next.bearing);
        view.requestLayout();
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    /** Moves the camera at once (the stand-in draws no frames in between). */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        this.myLocationStyle = style;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            startLocating();
        } else {
            stopLocating();
        }
    }

    /** The last fix, in AMap coordinates, or null before the first. */
    public Location getMyLocation() {
        return myLocation;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The options are only kept and draw never reads them, so the map looks the same with or
     * without a style, unlike AMap, where a custom style changes the map's appearance.
     */
    public void setCustomMapStyle(CustomMapStyleOptions options) {
        this.customMapStyle = options;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        this.mapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        this.myLocationChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerHost);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    // ---- called by MapView ----

    void onLaidOut() {
        if (!loaded) {
            loaded = true;
            if (mapLoadedListener != null) {
                mapLoadedListener.onMapLoaded();
            }
        }
    }

    void startLocating() {
        if (!myLocationEnabled || locating) {
            return;
        }
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        long interval = myLocationStyle != null ? myLocationStyle.getInterval() : 1000;
        Location last = null;
        for (String provider : PROVIDERS) {
            try {
                if (!manager.getAllProviders().contains(provider)) {
                    continue;
                }
                manager.requestLocationUpdates(provider, interval, 0f, locationListener, Looper.getMainLooper());
                locating = true;
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            } catch (SecurityException noPermission) {
                // Not allowed yet: MapView.onResume tries again.
            }
        }
        if (last != null) {
            Location lastFix = last;
            view.post(() -> onLocationFix(lastFix));
        }
    }

    void stopLocating() {
        if (locating) {
            LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(locationListener);
            locating = false;
        }
    }

    private void onLocationFix(Location fix) {
        if (!myLocationEnabled) {
            return;
        }
        LatLng converted = CoordinateConverter.gpsToAMap(fix.getLatitude(), fix.getLongitude());
        Location location = new Location(fix);
        location.setLatitude(converted.latitude);
        location.setLongitude(converted.longitude);
        myLocation = location;
        view.invalidate();
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }

    void onTap(float x, float y) {
        List<Marker> byZ = new ArrayList<>(markers);
        byZ.sort(Comparator.comparing((Marker m) -> m.getOptions().getZIndex()).reversed());
        for (Marker marker : byZ) {
            RectF bounds = iconBounds(marker);
            if (bounds != null && bounds.contains(x, y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
        List<Marker> byZ = new ArrayList<>(markers);
        byZ.sort(Comparator.comparing((Marker m) -> m.getOptions().getZIndex()));
        for (Marker marker : byZ) {
            RectF bounds = iconBounds(marker);
            if (bounds != null) {
                paint.setAlpha(Math.round(255 * marker.getAlpha()));
                canvas.drawBitmap(iconOf(marker.getIcon()), null, bounds, paint);
            }
        }
        if (myLocation != null && myLocationStyle != null && myLocationStyle.isMyLocationShowing()) {
            PointF p = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            Bitmap icon = iconOf(myLocationStyle.getMyLocationIcon());
            paint.setAlpha(255);
            canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight() / 2f, paint);
        }
    }

    /** Places the open info window with its bottom centre at the marker's anchor plus its offset. */
    void layoutInfoWindow() {
        if (infoWindowView == null || infoWindowMarker == null) {
            return;
        }
        PointF p = toScreen(infoWindowMarker.getPosition());
        MarkerOptions options = infoWindowMarker.getOptions();
        int width = infoWindowView.getMeasuredWidth();
        int height = infoWindowView.getMeasuredHeight();
        int left = Math.round(p.x + options.getInfoWindowOffsetX() - width / 2f);
        int bottom = Math.round(p.y - options.getInfoWindowOffsetY());
        infoWindowView.layout(left, bottom - height, left + width, bottom);
    }

    private void openInfoWindow(Marker marker) {
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            infoWindowMarker.hideInfoWindow();
        }
        closeInfoWindow();
        // Only getInfoWindow is asked: where it gives null, no window opens and getInfoContents is
        // never called. AMap instead puts the view from getInfoContents, or failing that the
        // marker's title and snippet, into its default frame.
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            return;
        }
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        infoWindowMarker = marker;
        infoWindowView = window;
        view.addView(window, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void closeInfoWindow() {
        if (infoWindowView != null) {
            view.removeView(infoWindowView);
        }
        infoWindowView = null;
        infoWindowMarker = null;
    }

    private RectF iconBounds(Marker marker) {
        if (marker.isRemoved() || !marker.isVisible() || marker.getPosition() == null) {
            return null;
        }
        Bitmap icon = iconOf(marker.getIcon());
        float width = icon.getWidth() * marker.getScaleX();
        float height = icon.getHeight() * marker.getScaleY();
        if (width <= 0 || height <= 0) {
            return null;
        }
        PointF p = toScreen(marker.getPosition());
        float left = p.x - marker.getOptions().getAnchorU() * width;
        float top = p.y - marker.getOptions().getAnchorV() * height;
        return new RectF(left, top, left + width, top + height);
    }

    /** The icon's bitmap; a marker without one gets a plain round pin. */
    private Bitmap iconOf(BitmapDescriptor descriptor) {
        if (descriptor != null) {
            return descriptor.getBitmap(view.getContext());
        }
        if (defaultPin == null) {
            int size = Math.round(24 * view.getResources().getDisplayMetrics().density);
            defaultPin = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            new Canvas(defaultPin).drawCircle(size / 2f, size / 2f, size / 2f, fill);
        }
        return defaultPin;
    }

    private double worldSize() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private PointF toScreen(LatLng point) {
        double world = worldSize();
        double dx = (mercatorX(point.longitude) - mercatorX(camera.target.longitude)) * world;
        double dy = (mercatorY(point.latitude) - mercatorY(camera.target.latitude)) * world;
        return new PointF((float) (view.getWidth() / 2.0 + dx), (float) (view.getHeight() / 2.0 + dy));
    }

    private LatLng fromScreen(float x, float y) {
        double world = worldSize();
        double mx = mercatorX(camera.target.longitude) + (x - view.getWidth() / 2.0) / world;
        double my = mercatorY(camera.target.latitude) + (y - view.getHeight() / 2.0) / world;
        double longitude = mx * 360 - 180;
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(Math.PI * (1 - 2 * my))) - Math.PI / 2);
        return new LatLng(latitude, longitude);
    }
}
