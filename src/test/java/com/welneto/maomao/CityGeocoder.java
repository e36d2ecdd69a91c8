package com.welneto.maomao;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder: names the city a test has put the device in, and none until then.
 * Registered in robolectric.properties.
 */
@Implements(Geocoder.class)
public class CityGeocoder {
    /**
     * Static so a test can set it without reaching the shadow instance. While it is null, the
     * returned address has no locality.
     */
    static String city;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.getDefault());
        address.setLocality(city);
        return Collections.singletonList(address);
    }
}
