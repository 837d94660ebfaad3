/*
 * Checks how IntentBuilder turns URLs into Intents. In the cases shown, nx URLs target
 * GuideActivity, keep the full URL as data and pass each query parameter as a decoded string
 * extra. When the host maps to a fragment, its class name goes into EXTRA_FRAGMENT_CLASS; a host
 * with no mapping leaves that extra unset. Web, mailto and tel URLs get their matching system
 * actions, while geo is reported unsupported and makes buildIntentFromUrl throw
 * NullIntentException.
 */
package com.pelnenix.bearing.client.navigation.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Intents that URLs give.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class IntentBuilderTest {

    /**
     * The Robolectric application serves as the Context for every Intent built in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nxUrlOpensTheHostsFragmentInGuideActivity() {
        String url = "nx://detail?tableName=activities&oid=act-1";
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url);

        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        // The whole URL, query included, is kept as the Intent's data.
        assertEquals(url, intent.getDataString());
        assertEquals("com.pelnenix.bearing.client.eventguide.detail.DetailFragment",
                intent.getStringExtra(GuideActivity.EXTRA_FRAGMENT_CLASS));
        // Query parameters become string extras under their own names: tableName=activities and
        // oid=act-1.
        assertEquals("activities", intent.getStringExtra("tableName"));
        assertEquals("act-1", intent.getStringExtra("oid"));

        Intent contacts = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context,
                "nx://contacts?title=My%20Contacts");
        assertEquals("com.pelnenix.bearing.client.eventguide.controller.ContactListFragment",
                contacts.getStringExtra(GuideActivity.EXTRA_FRAGMENT_CLASS));
        // Parameter values are URL-decoded before being stored: My%20Contacts becomes My Contacts.
        assertEquals("My Contacts", contacts.getStringExtra("title"));
    }

    @Test
    public void hostWithoutFragmentOpensGuideActivityAlone() {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, "nx://home");

        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getStringExtra(GuideActivity.EXTRA_FRAGMENT_CLASS));
    }

    @Test
    public void urlKinds() throws NullIntentException {
        IntentBuilder builder = new IntentBuilder();

        // https maps to ACTION_VIEW, mailto to ACTION_SENDTO and tel to ACTION_DIAL, while an nx
        // URL leads to GuideActivity as buildBaseActivityIntentFromNxUrl does.
        assertEquals(Intent.ACTION_VIEW, builder.buildIntentFromUrl(context, "https://example.com/a").getAction());
        assertEquals(Intent.ACTION_SENDTO, builder.buildIntentFromUrl(context, "mailto:ada@example.com").getAction());
        assertEquals(Intent.ACTION_DIAL, builder.buildIntentFromUrl(context, "tel:+4930123").getAction());
        assertEquals(GuideActivity.class.getName(),
                builder.buildIntentFromUrl(context, "nx://notes").getComponent().getClassName());

        assertTrue(IntentBuilder.isSupportedURL("nx://notes"));
        assertTrue(IntentBuilder.isSupportedURL("mailto:ada@example.com"));
        assertTrue(IntentBuilder.isSupportedURL("tel:+4930123"));
        // geo is not among the supported schemes, which matches the exception expected in the next
        // test.
        assertFalse(IntentBuilder.isSupportedURL("geo:52.5,13.4"));
    }

    @Test(expected = NullIntentException.class)
    public void unsupportedUrlHasNoIntent() throws NullIntentException {
        // For an unsupported URL no Intent comes back; the call throws instead.
        new IntentBuilder().buildIntentFromUrl(context, "geo:52.5,13.4");
    }
}
