package com.pelnenix.bearing.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reading the screen and the arguments of nx:// URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigatorUrlTest {

    @Test
    public void hostAndDecodedQueryParameters() {
        NavigatorUrl url = new NavigatorUrl("nx://contacts?listName=My%20Contacts&contactsList=acceptedContacts#top");

        assertEquals("contacts", url.getHost());
        // The fragment "#top" is not part of any value, so contactsList reads "acceptedContacts"
        // and only two keys are found. "%20" is decoded to a space.
        assertEquals(2, url.getQueryParameters().size());
        assertEquals("My Contacts", url.getQueryParameters().get("listName"));
        assertEquals("acceptedContacts", url.getQueryParameters().get("contactsList"));
    }

    @Test
    public void urlWithoutQueryOrNotNavigator() {
        assertEquals("mySchedule", new NavigatorUrl("nx://mySchedule").getHost());
        assertTrue(NavigatorUrl.parseQueryParameters("nx://mySchedule").isEmpty());
        assertTrue(NavigatorUrl.parseQueryParameters(null).isEmpty());
        // A URL with a scheme other than nx gives a null host.
        assertNull(new NavigatorUrl("https://example.com/?a=b").getHost());

        Hashtable<String, String> flag = NavigatorUrl.parseQueryParameters("nx://gallery?grid&oid=7");
        // A key with no "=" maps to the empty string.
        assertEquals("", flag.get("grid"));
        assertEquals("7", flag.get("oid"));
    }
}
