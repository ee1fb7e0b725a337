/*
 * Stand-in for the device's geocoder, which Robolectric's own shadow leaves without answers: every
 * fix lies on one street. Registered for every Robolectric run (tests and the start command) by
 * shadows= in robolectric.properties.
 */
package standin;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class StreetMap {
  @Implementation protected List<Address> getFromLocation(double latitude, double longitude, int max) {
    Address address = new Address(Locale.CHINA);
    address.setAddressLine(0, "上海市浦东新区世纪大道100号");
    return List.of(address);
  }
}
