package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.client.model.Scan;

import mobile.appr0Xok3vFUX.R;

/**
 * Renders lead scans in a list, one row per Scan. A scan with no first name, last name or
 * organization shows its raw code. Otherwise it shows the joined name and the organization, each
 * hidden when absent. The row's icon and help text show whether the scan has been uploaded.
 */
class ScansAdapter extends ArrayAdapter<Scan> {

    /**
     * getView is overridden, so ArrayAdapter's own binding of this layout is not used.
     */
    public ScansAdapter(Context context) {
        super(context, R.layout.list_item_lead_scan);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one; each branch below sets the visibility of the
        // raw-code, name and organization views, so a previous scan's fields do not show.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_item_lead_scan, parent, false);
        }

        ImageView uploadStatus = (ImageView) convertView.findViewById(R.id.list_item_lead_status_image);
        TextView rawCode = (TextView) convertView.findViewById(R.id.raw_code);
        TextView helpText = (TextView) convertView.findViewById(R.id.scan_status_help_text);
        TextView firstLastName = (TextView) convertView.findViewById(R.id.lead_first_last_name);
        TextView organizationName = (TextView) convertView.findViewById(R.id.lead_organization_name);

        Scan item = getItem(position);

        // The raw-code fallback applies only when all three fields are null; an empty string still
        // counts as present.
        if(item.getFirstName() == null && item.getLastName() == null && item.getOrganizationName() == null) {

            rawCode.setText(item.getRawCode());
            rawCode.setVisibility(View.VISIBLE);
            firstLastName.setVisibility(View.GONE);
            organizationName.setVisibility(View.GONE);

        } else {

            // With first "A" and last "B" the text is "A B"; with only last "B" it is "B" with no
            // leading space; if both are empty or null the name view is hidden.
            String firstLastNameString = "";
            if(item.getFirstName() != null)
                firstLastNameString = item.getFirstName();
            if(item.getLastName() != null) {
                if (!firstLastNameString.equals("")) {
                    firstLastNameString = firstLastNameString + " ";
                }
                firstLastNameString = firstLastNameString + item.getLastName();
            }

            if(!firstLastNameString.equals("")) {
                firstLastName.setText(firstLastNameString);
                firstLastName.setVisibility(View.VISIBLE);
            } else {
                firstLastName.setVisibility(View.GONE);
            }

            if(item.getOrganizationName() != null) {
                organizationName.setText(item.getOrganizationName());
                organizationName.setVisibility(View.VISIBLE);
            } else {
                organizationName.setVisibility(View.GONE);
            }

            rawCode.setVisibility(View.GONE);
        }

        // The icon and help text are set in both cases, so a recycled row never keeps another
        // scan's status.
        if (item.isUploaded()) {
            uploadStatus.setImageResource(com.pelnenix.bearing.R.drawable.lead_uploaded);
            helpText.setText(com.pelnenix.bearing.R.string.lead_scanning_scan_item_upload_status_text);
        } else {
            uploadStatus.setImageResource(com.pelnenix.bearing.R.drawable.lead_pending);
            helpText.setText(com.pelnenix.bearing.R.string.lead_scanning_scan_item_upload_status_no_connection_text);
        }


        return convertView;
    }
}
