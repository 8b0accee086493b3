// Stand-in for AMap's StreetNumber: the street and house number in a reverse-geocoding answer.
package com.amap.api.services.geocoder;

public final class StreetNumber {
    private final String street;
    private final String number;

    StreetNumber(String street, String number) {
        this.street = street;
        this.number = number;
    }

    public String getStreet() {
        return street;
    }

    public String getNumber() {
        return number;
    }
}
