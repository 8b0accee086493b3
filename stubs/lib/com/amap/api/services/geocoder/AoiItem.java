// Stand-in for AMap's AoiItem: a named area in a reverse-geocoding answer.
package com.amap.api.services.geocoder;

public final class AoiItem {
    private final String aoiName;

    AoiItem(String aoiName) {
        this.aoiName = aoiName;
    }

    public String getAoiName() {
        return aoiName;
    }
}
