/*
 * Presents the side-navigation sections as an expandable list: groups are the section headers of
 * an EventExtrasExpandableModel, and the wrapped EventExtrasAdapter draws the children. The
 * constructor registers this adapter as a model delegate and as the wrapped adapter's parent, so
 * both model loads and badge-count updates end in notifyDataSetChanged here. getChildId maps each
 * child to a position in the wrapped adapter, counting one slot per header before its items. Group
 * views may draw a home button as group 0; other headers get an expand indicator and, when
 * collapsed, a badge built from the wrapped adapter's counts. The expanded state of two named
 * groups is saved per event.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.view.StyledTextView;
import com.pelnenix.view.StyledView;

import java.util.List;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EventExtrasExpandableAdapter extends BaseExpandableListAdapter implements IModelDelegate {

    private Context context;
    private EventExtrasAdapter wrappedAdapter;
    private EventExtrasExpandableModel model;
    /**
     * Shared with the wrapped adapter, so header and row icons use the same tint.
     */
    private ColorSetter colorSetter;

    public EventExtrasExpandableAdapter(final Context context, final EventExtrasAdapter adapter, final EventExtrasExpandableModel model) {
        this.context = context;
        this.wrappedAdapter = adapter;
        this.model = model;
        if (this.model != null) {
            this.model.addDelegate(this);
        }

        // A new setter is created and handed to the wrapped adapter, so both start with the same
        // instance.
        colorSetter = new ColorSetter();

        if (this.wrappedAdapter != null) {
            wrappedAdapter.setParent(this);
            wrappedAdapter.setColorSetter(colorSetter);
        }
    }

    public void setColorSetter(ColorSetter colorSetter) {
        this.colorSetter = colorSetter;

        // Passing it on keeps row icons tinted the same way as the headers.
        if (wrappedAdapter != null) {
            wrappedAdapter.setColorSetter(colorSetter);
        }
    }

    @Override
    public int getGroupCount() {
        List<String> sections = null;
        if (model != null) {
            sections = model.getSectionHeaders();
        }
        // A null model or a null header list counts as zero groups.
        return sections != null ? sections.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<JSONObject> items = null;
        if (model != null) {
            items = model.getItemsForSection(groupPosition);
        }
        // Sections whose items were discarded by an invalid build return null here and show no
        // children.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        List<String> sections = null;
        String data = null;
        if (model != null) {
            sections = model.getSectionHeaders();
        }

        // Positions past the last header return null.
        if (groupPosition < getGroupCount()) {
            data = sections.get(groupPosition);
        }
        return data;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<JSONObject> items = null;
        JSONObject data = null;
        if (model != null) {
            items = model.getItemsForSection(groupPosition);
        }

        if (childPosition < getChildrenCount(groupPosition)) {
            data = items.get(childPosition);
        }
        return data;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // offset by 1 per group to make a continuous list
        int offset = groupPosition + 1;
        // The offset adds one for each header up to and including this group. For example, with
        // group sizes 3 and 2, group 1 child 0 gives sum 3 + child 0 + offset 2 = 5, which is that
        // item's index in the flat list [H0, a, b, c, H1, d, e].
        int sum = 0;
        if (groupPosition > 0) {
            for (int i = 1; i <= groupPosition; i++) {
                sum += getChildrenCount(i - 1);
            }
        }
        return sum + childPosition + offset;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are derived from the current section sizes and shift when the model changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // inflate a view for group
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.list_item_expandable_event_extras_header, null, false);
        }

        // Reapplied on every bind because a recycled view may come from another group.
        colorSetter.setSelectorBackground(convertView);

        ImageView headerIcon = (ImageView) convertView.findViewById(R.id.list_header_icon);
        StyledView headerDivider = (StyledView) convertView.findViewById(R.id.list_header_divider);
        ImageView headerIndicator = (ImageView) convertView.findViewById(R.id.list_header_indicator);
        StyledTextView headerTextView = (StyledTextView) convertView.findViewById(R.id.list_header_title);
        TextView badgeView = (TextView) convertView.findViewById(R.id.list_item_badge);
        // Hidden first so a recycled header never keeps a badge from another group; it is shown
        // again only for a collapsed, matching header.
        badgeView.setVisibility(View.GONE);

        String title = null;
        // Group 0 becomes the home button only when the model asks for one, and it still counts as
        // a group.
        if (isHomeButton(groupPosition)) {
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            headerTextView.setTypeface(Typeface.DEFAULT);
            headerIcon.setVisibility(View.VISIBLE);
            headerIndicator.setVisibility(View.INVISIBLE);
            headerDivider.setVisibility(View.GONE);

            Drawable drawable = null;
            JSONObject homeItem = model.getHomeButtonItem();
            try {
                // res_id is read before title, so a valid res_id with a missing title still ends
                // in the catch, and both the icon and the title fall back to the defaults.
                int resId = homeItem.getInt("res_id");
                drawable = ApplicationDelegate.getContext().getResources().getDrawable(resId);
                title = homeItem.getString("title");
            } catch (JSONException e) {
                // home item is missing its keys, fall back to the default icon and title
                drawable = ApplicationDelegate.getContext().getResources().getDrawable(com.pelnenix.bearing.R.drawable.house_icon);
                title = context.getResources().getString(com.pelnenix.bearing.R.string.side_nav_home);
            }

            colorSetter.tintWithIconLabelColor(drawable);
            headerIcon.setImageDrawable(drawable);
        } else {
            headerDivider.setVisibility(View.VISIBLE);
            title = (String) getGroup(groupPosition);
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            headerTextView.setTypeface(Typeface.DEFAULT_BOLD);
            headerIcon.setVisibility(View.GONE);
            headerIndicator.setVisibility(View.VISIBLE);
            Drawable indicator = context.getResources().getDrawable(com.pelnenix.bearing.R.drawable.ic_keyboard_arrow_down);
            colorSetter.tintWithIconLabelColor(indicator);
            headerIndicator.setImageDrawable(indicator);
            if (isExpanded) {
                // The vertical flip turns the down arrow into an up arrow, and badges appear only
                // on collapsed groups, whose rows are hidden.
                headerIndicator.setScaleY(-1f);
            } else {
                headerIndicator.setScaleY(1f);
                if (!TextUtils.isEmpty(title) && context != null) {
                    String badgeCount = "";
                    // Headers are matched by their localized title text; My Items shows the summed
                    // row counts.
                    if (title.equals(context.getResources().getString(com.pelnenix.bearing.R.string.side_nav_my_items_title))) {
                        badgeCount = getTotalBadgeCount();

                    } else if (title.equals(context.getResources().getString(com.pelnenix.bearing.R.string.side_nav_event_guide)) && model != null &&
                            model.getIsActivityFeedInEventGuide()) {
                        // Event Guide shows the notification count only when the model places the
                        // activity feed inside it.
                        badgeCount = getNotificationsBadgeCount();
                    }

                    if (!TextUtils.isEmpty(badgeCount)) {
                        badgeView.setVisibility(View.VISIBLE);
                        badgeView.setText(badgeCount);
                    }
                }
            }
        }

        // header
        TextView headerView = (TextView) convertView.findViewById(R.id.list_header_title);
        headerView.setText(title);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Without a wrapped adapter, no child view is produced.
        if (wrappedAdapter == null) {
            return null;
        }

        // convert view should be a supplied by list view
        long childId = getChildId(groupPosition, childPosition);
        // The flat index from getChildId is passed as the wrapped adapter's position, narrowed
        // from long to int.
        return wrappedAdapter.getView((int) childId, convertView, parent);
    }

    private boolean isHomeButton(int groupPosition) {
        // Only group 0 can ever be the home button.
        return groupPosition == 0 && model.showHomeButton();
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        Object group = getGroup(groupPosition);
        // The group's title decides which preference key is saved for the selected event; other
        // groups are not remembered.
        if (ApplicationDelegate.getContext().getResources().getString(com.pelnenix.bearing.R.string.side_nav_my_items_title).equals(group)) {
            PreferencesHelper.setBooleanPreferenceForEvent(Event.getSelectedEventOid(), "isMyItemsExpanded", false);
        } else if (ApplicationDelegate.getContext().getResources().getString(com.pelnenix.bearing.R.string.side_nav_event_guide).equals(group)) {
            PreferencesHelper.setBooleanPreferenceForEvent(Event.getSelectedEventOid(), "isEventGuideExpanded", false);
        }

    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        Object group = getGroup(groupPosition);
        // Mirrors onGroupCollapsed, storing true under the same per-event keys.
        if (ApplicationDelegate.getContext().getResources().getString(com.pelnenix.bearing.R.string.side_nav_my_items_title).equals(group)) {
            PreferencesHelper.setBooleanPreferenceForEvent(Event.getSelectedEventOid(), "isMyItemsExpanded", true);
        } else if (ApplicationDelegate.getContext().getResources().getString(com.pelnenix.bearing.R.string.side_nav_event_guide).equals(group)) {
            PreferencesHelper.setBooleanPreferenceForEvent(Event.getSelectedEventOid(), "isEventGuideExpanded", true);
        }
    }

    @Override
    public void modelDidStartLoad(IModel model) {

    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        // Load completion and content changes both redraw; start, failure and cancel leave the
        // list as it is.
        notifyDataSetChanged();
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String errorMessage) {

    }

    @Override
    public void modelDidCancelLoad(IModel model) {

    }

    @Override
    public void modelDidChange(IModel model) {
        notifyDataSetChanged();
    }

    public String getTotalBadgeCount() {
        String badgeCount = "";
        if (wrappedAdapter != null && model != null) {
            // Notifications join the total only when the model puts the activity feed in My Items.
            badgeCount = BadgeCounter.getCountString(wrappedAdapter.getTotalBadgeCount(model.isActivityFeedInMyItems()));
        }
        return badgeCount;
    }

    public String getNotificationsBadgeCount() {
        String badgeCount = "";
        if (wrappedAdapter != null && model != null) {
            // Both badge getters return an empty string, and so show no badge, when either the
            // wrapped adapter or the model is missing.
            badgeCount = BadgeCounter.getCountString(wrappedAdapter.getNotificationsBadgeCount());
        }
        return badgeCount;
    }
}
