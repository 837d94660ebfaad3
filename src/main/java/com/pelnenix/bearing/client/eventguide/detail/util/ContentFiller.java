package com.pelnenix.bearing.client.eventguide.detail.util;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.util.TextViewUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.LinkedHashMap;
import java.util.Set;

import mobile.appr0Xok3vFUX.R;

/**
 * A class for populating data into the views used by the detail fragments.
 */
public class ContentFiller
{
    /** Stores the Context needed for populating the views in this class. */
    private Context context;

    /**
     * Creates a new instance of ContentFiller and stores the passed Context.
     *
     * @param context - The Context to store and use elsewhere in this class.
     */
    public ContentFiller(final Context context)
    {
        this.context = context;
    }

    /**
     * Method that populates a key-value pair into an assortment LinearLayouts for displaying text on the
     * detail pages (event details, map details, etc...).
     * 
     * @param keyValuePairs - A map of key value pairs.  The key should be the header that you want
     *        displayed for that information.  The value is the value for the key that you placed in the
     *        map.
     * @param contactInformationLayout - The content area that you would like the key-value pars to be
     *        placed in.  This method will traverse the map and place each pair as its own item in this
     *        content area.
     * @param linkMask - The Linkify mask applied to the values, or a negative number to add no links.
     * @param isInitialSection - A boolean that signifies whether or not we have already added a section to
     *        the content area or not.  This is used for determining whether or not to add a separator to 
     *        the view.
     * @return the boolean state of the isInitialSection that gets passed into the method.  In our standard
     *         use case however, we will want to pass in a false value and then use the newly
     *         returned isInitialSection state as the one to be passed into the next call of this method.  
     *         This way, we always know whether we need to add a separator since every other section during 
     *         this method call will have at least one section already added.
     */
    public boolean populateKeyValueSection(final LinkedHashMap<String, String> keyValuePairs, 
                                           final ViewGroup contactInformationLayout, 
                                           final int linkMask, 
                                           boolean isInitialSection)
    {
        // A null or empty map adds nothing and returns isInitialSection unchanged, so the next
        // section still knows whether a divider is needed.
        if(keyValuePairs != null && !keyValuePairs.isEmpty())
        {
            final Set<String> keys = keyValuePairs.keySet();
            for(final String header : keys)
            {
                // Despite the name, true means something is already in the layout, so every pair
                // after the first gets a divider. Passing false for the first section keeps a
                // divider from leading the content area.
                if(isInitialSection)
                {
                    // A divider goes before every item except the very first one.
                    LayoutInflater.from(context).inflate(R.layout.element_detail_divider_bar, 
                                                         contactInformationLayout);
                }
                else
                {
                   // Only the first pair of the first section reaches here; from then on every
                   // pair, in this call and in later calls using the returned value, is preceded
                   // by a divider.
                   isInitialSection = true; // This ensures that next time, we add the separator for correct views.
                }

                // Pairs are shown in the map's insertion order because the map is a LinkedHashMap.
                // A null value is passed through and shown as empty text.
                addContactInfo(contactInformationLayout, header, keyValuePairs.get(header), linkMask);
            }
        }

        return isInitialSection;
    }

    /**
     * Method for adding a single row to a content area for key-value pairs.  This should be a single line
     * in the scope of the method calls ContentFiller.populateKeyValueSection(.).
     * 
     * @param contactInformationLayout - The content area that you would like the key-value pairs to be
     *        placed in.  This method will place each pair as its own item in this content area.
     * @param headerText - The "key" to put into the header text field of the row.
     * @param description - The "value" of that key to go into the description text field.
     * @param linkMask - The Linkify mask applied to the description, or a negative number to add no links.
     */
    public void addContactInfo(final ViewGroup contactInformationLayout,
                               final String headerText,
                               final String description,
                               final int linkMask)
    {
        // The row is inflated with attachToRoot false so the parent's layout params are applied
        // but the row is added only once, at the end, after it is filled.
        final ViewGroup contactInfoRow = (ViewGroup) LayoutInflater.from(context).
                inflate(R.layout.list_item_contact_element, contactInformationLayout, false);
        
        final TextView header = (TextView) 
                contactInfoRow.findViewById(R.id.list_item_title);
        final TextView desc = (TextView) 
                contactInfoRow.findViewById(R.id.list_item_subtitle);
        header.setText(headerText);
        desc.setText(description);

        // Linkify for clickable items, then strip the underlines from the links
        if(linkMask >= 0)
        {
            // The movement method is set before adding links so that the links become clickable
            // once Linkify creates them.
            desc.setMovementMethod(new SafeLinkMovementMethod());
            Linkify.addLinks(desc, linkMask);
        }

        // These run even when no links were added, so any links already present in the text are
        // still styled and routed.
        TextViewUtility.stripUnderlines(desc);
        TextViewUtility.setNavigatorForLinks(desc, context, TrackedParameterContext.ACTION_CONTEXT_DETAIL);

        contactInformationLayout.addView(contactInfoRow);
    }
}
