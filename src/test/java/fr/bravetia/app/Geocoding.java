package fr.bravetia.app;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Test helper: the phone's geocoder as a test sets it. Robolectric's own ShadowGeocoder keeps its
 * answer per instance, and TrackingService makes a new Geocoder for each lookup.
 */
@Implements(Geocoder.class)
public class Geocoding {
    /**
     * Static, so every Geocoder instance returns the same list. It stays empty until answer() is
     * called.
     */
    private static List<Address> addresses = Collections.emptyList();
    /**
     * Written on the lookup thread and read by the test thread, hence volatile.
     */
    static volatile Thread lookedUpOn;

    static void answer(String locality, String subAdminArea, String adminArea) {
        Address address = new Address(Locale.FRANCE);
        address.setLocality(locality);
        address.setSubAdminArea(subAdminArea);
        address.setAdminArea(adminArea);
        addresses = Collections.singletonList(address);
    }

    @Implementation protected static boolean isPresent() { return true; }

    /**
     * maxResults is ignored; the one list set by answer() is always returned.
     */
    @Implementation protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        lookedUpOn = Thread.currentThread();
        return addresses;
    }
}
