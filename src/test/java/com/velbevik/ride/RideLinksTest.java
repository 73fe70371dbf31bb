/*
 * Checks the ride links for two ride services. RideUrls builds a Lyft URL from pickup and
 * destination locations. UberLinks.openUberPickup starts a view intent on an Uber link built from
 * a drop-off location, a name and an address.
 */
package com.velbevik.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RideLinksTest {

    /**
     * Builds a bare Location from two coordinates; the provider name plays no part in the links.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void lyftLinkCarriesPickupAndDestination() {
        // Coordinates are written with six decimals, so 59.9075 becomes 59.907500 and 10.7009
        // becomes 10.700900.
        assertEquals("https://lyft.com/ride?id=lyft&pickup[latitude]=59.907500&pickup[longitude]=10.753100"
                        + "&destination[latitude]=59.927000&destination[longitude]=10.700900",
                RideUrls.buildLyftUrl(at(59.9075, 10.7531), at(59.927, 10.7009)));
    }

    /** The Uber pickup opens the deep link with the drop-off, its name and address encoded; no drop-off opens nothing. */
    @Test
    public void uberPickupOpensTheDeepLink() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // The arguments run location, address, client id, name: the address lands in
        // formatted_address and the name in nickname, with spaces encoded as '+'.
        UberLinks.openUberPickup(at(59.9075, 10.7531), "Kirsten Flagstads plass 1", "client", "Oslo Opera House", app);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://m.uber.com/ul/?action=setPickup&client_id=client&pickup=my_location"
                        + "&dropoff[latitude]=59.907500&dropoff[longitude]=10.753100&dropoff[nickname]=Oslo+Opera+House"
                        + "&dropoff[formatted_address]=Kirsten+Flagstads+plass+1", intent.getDataString());

        // A null drop-off starts no activity at all, rather than a link without coordinates.
        UberLinks.openUberPickup(null, "", "client", "", app);
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }
}
