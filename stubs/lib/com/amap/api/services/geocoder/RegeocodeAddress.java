// Stand-in for AMap's RegeocodeAddress: the answer of a reverse geocoding. Fields that are not
// known are blank strings, never null.
package com.amap.api.services.geocoder;

import java.util.List;

public final class RegeocodeAddress {
    private final String province;
    private final String city;
    private final String district;
    /**
     * GeocodeSearch here always passes building and neighborhood blank, unlike AMap, which fills
     * them from its server's answer when it has them.
     */
    private final String building;
    private final String neighborhood;
    private final List<AoiItem> aois;
    private final StreetNumber streetNumber;
    private final String formatAddress;

    RegeocodeAddress(String province, String city, String district, String building, String neighborhood,
                     List<AoiItem> aois, StreetNumber streetNumber, String formatAddress) {
        this.province = province;
        this.city = city;
        this.district = district;
        this.building = building;
        this.neighborhood = neighborhood;
        this.aois = aois;
        this.streetNumber = streetNumber;
        this.formatAddress = formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getBuilding() {
        return building;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public List<AoiItem> getAois() {
        return aois;
    }

    public StreetNumber getStreetNumber() {
        return streetNumber;
    }

    public String getFormatAddress() {
        return formatAddress;
    }
}
