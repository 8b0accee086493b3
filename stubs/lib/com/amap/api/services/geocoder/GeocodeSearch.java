// Stand-in for AMap's GeocodeSearch (a geocoding server that can't be had): reverse-geocodes
// synchronously from PlaceTable. The nearest place within PlaceTable.RANGE_METERS gives the
// province, city, district, street and number, and its name as the area (AOI); farther from every
// place, all fields are blank.
package com.amap.api.services.geocoder;

import android.content.Context;

import java.util.Collections;

public final class GeocodeSearch {
    public GeocodeSearch(Context context) {
    }

    public RegeocodeAddress getFromLocation(RegeocodeQuery query) {
        PlaceTable.Place place = PlaceTable.nearest(query.getPoint().getLatitude(), query.getPoint().getLongitude());
        if (place == null) {
            return new RegeocodeAddress("", "", "", "", "", Collections.emptyList(),
                    new StreetNumber("", ""), "");
        }
        String province = place.province.equals(place.city) ? "" : place.province;
        String formatAddress = province + place.city + place.district + place.street + place.number + place.name;
        return new RegeocodeAddress(place.province, place.city, place.district, "", "",
                Collections.singletonList(new AoiItem(place.name)), new StreetNumber(place.street, place.number),
                formatAddress);
    }
}
