/*
 * Shows an ordered map of custom field headers and values as rows inside one inflated contact-area
 * section, and hides the whole view when the map is empty. setCustomFields hands the map to a
 * ContentFiller with link mask -1, so values get no Linkify links, and with false, so the first
 * row gets no divider above it.
 */
package com.pelnenix.bearing.client.eventguide.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnenix.bearing.client.eventguide.detail.util.ContentFiller;

import java.util.LinkedHashMap;

import mobile.appr0Xok3vFUX.R;

public class CustomFieldsLayout extends LinearLayout
{
    public CustomFieldsLayout(final Context context)
    {
        super(context);
    }

    public CustomFieldsLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setCustomFields(final LinkedHashMap<String, String> customFields)
    {
        final ContentFiller contentFiller = new ContentFiller(getContext());

        // The map must not be null, since size() is called on it directly.
        if(customFields.size() == 0)
        {
            setVisibility(View.GONE);
        }
        else
        {
            setVisibility(View.VISIBLE);
            // Clears earlier rows first, so a second call replaces the section instead of stacking
            // another one under it.
            removeAllViews();

            // Create the section that contains the custom fields.
            ViewGroup customFieldsContent = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout
                    .element_detail_contact_area_section, this, false);
            // The returned divider flag is ignored because this layout only ever holds one
            // section.
            contentFiller.populateKeyValueSection(customFields, customFieldsContent, -1, false);

            addView(customFieldsContent);
        }
    }
}
