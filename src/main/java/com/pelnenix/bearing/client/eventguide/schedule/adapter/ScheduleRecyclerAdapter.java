/*
 * Binds the rows of a database cursor to schedule list items in a RecyclerView. A Model supplies
 * every column name, so one adapter serves two schema views. For each position the adapter moves
 * its single shared cursor, and the ViewHolder copies name, location, track, times, image, toggle
 * state and click targets out of the current row. Start and end strings are parsed in the event
 * time zone, and date labels are shown only for rows that span days. Toggle taps pass through one
 * shared listener that blocks repeat taps per oid until setCursor or resetScheduleAddButtonsState
 * clears the block, while row taps go to the ScheduleListClickListener given through
 * setShowAddEventScreenListener.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.BaseScheduleFragment;
import com.pelnenix.bearing.client.eventguide.schedule.schema.IGeneratedScheduleView;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VActivitiesSchema;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VMyScheduleSchema;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.Circle;
import com.pelnenix.view.StyledTintableImageView;
import com.pelnenix.view.util.ImageSource;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import mobile.appr0Xok3vFUX.R;

import net.sqlcipher.CursorIndexOutOfBoundsException;

public class ScheduleRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ScheduleRecyclerAdapter.class.getSimpleName();
    /**
     * Gates the verbose position log in ViewHolder.onClick.
     */
    private static boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * Gives the column name for every cursor read, and its table name decides whether oids come
     * from the entity oid column or the oid column.
     */
    private final Model model;
    /**
     * One cursor is shared by all holders and getItem repositions it, so a bound holder keeps only
     * values copied during setItem, such as nxUrl and scheduleOid, never the row itself.
     */
    private Cursor cursor;
    private final SimpleDateFormat eventDateParser;
    private final DateFormat startEndTimePattern;
    /**
     * Computed once at construction and handed to every ViewHolder for the start and end date
     * labels.
     */
    private final String multiDayPattern;
    /**
     * A single instance is shared by all rows, and it finds the clicked row through the Bundle
     * stored as the toggle's tag.
     */
    private final View.OnClickListener scheduleToggleListener;
    /**
     * The toggle listener calls this without a null check, so it must be set before any toggle can
     * be clicked.
     */
    private OnToggleListener onToggleListener;

    private BaseScheduleFragment.ScheduleListClickListener scheduleListClickListener;
    /**
     * Copied into each holder at bind time; when false, non-appointment rows hide the toggle.
     */
    private boolean scheduleAddEnabled = true;
    /**
     * Holds the oids whose toggle has already been tapped, and a later tap on an oid in this set
     * does nothing until the set is cleared.
     */
    private Set<String> disabledScheduleActionOids = new HashSet<>();

    /**
     * Interface to handle schedule toggles.
     */
    public static interface OnToggleListener {
        /**
         * The adapter ignores the returned value.
         */
        public boolean onChange(boolean newState, String scheduleOid);
    }

    /**
     * Maps the logical fields a row needs to column names in the bound cursor, and getField
     * resolves any other field by name, such as schedule_item_oid.
     */
    public interface Model {
        String getOidColumn();

        String getEntityOidColumn();

        String getNameColumn();

        String getTableName();

        String getLocationColumn();

        String getTrackColumn();

        String getTrackColorColumn();

        String getAssetUrlColumn();

        String getIconNameColumn();

        String getEndColumn();

        String getStartColumn();

        String getField(String field);
    }

    /**
     * Resolves every column name except the two oid columns through the generated view's field
     * map, so the subclasses only decide which oid columns exist.
     */
    private static abstract class GeneratedViewAdapterModel implements Model {
        private IGeneratedScheduleView view;
        
        public GeneratedViewAdapterModel(IGeneratedScheduleView view) {
            this.view = view;
        }

        @Override
        public String getNameColumn() {
            return getField("name");
        }

        @Override
        public String getTableName() {
            return view.getTableName();
        }

        @Override
        public String getLocationColumn() {
            return getField("location_name");
        }

        @Override
        public String getTrackColumn() {
            return getField("track_name");
        }

        @Override
        public String getTrackColorColumn() {
            return getField("track_color");
        }

        @Override
        public String getAssetUrlColumn() {
            return getField("asset_url");
        }

        @Override
        public String getIconNameColumn() {
            return getField("icon_name");
        }

        @Override
        public String getEndColumn() {
            return getField("end");
        }

        @Override
        public String getStartColumn() {
            return getField("start");
        }

        @Override
        public String getField(String field) {
            // A model built without a view answers null for every field.
            return view != null ? view.getFields().get(field) : null;
        }
    }

    /**
     * It has no entity oid column, so the toggle bundle for its rows carries only "oid".
     */
    public static class ScheduleAdapterModel extends GeneratedViewAdapterModel {
        public ScheduleAdapterModel() {
            super(new VActivitiesSchema());
        }

        @Override
        public String getOidColumn() {
            return "oid";
        }

        @Override
        public String getEntityOidColumn() {
            return null;
        }
    }

    /**
     * Its rows carry their own oid plus an activity_oid, which initAccessoryImage stores in the
     * toggle bundle as "entity_oid".
     */
    public static class MyScheduleAdapterModel extends GeneratedViewAdapterModel {
        public MyScheduleAdapterModel() {
            super(new VMyScheduleSchema());
        }

        @Override
        public String getOidColumn() {
            return "oid";
        }

        @Override
        public String getEntityOidColumn() {
            return "activity_oid";
        }
    }

    /**
     * The cursor is not checked here, and getItemCount treats a null or closed cursor as an empty
     * list.
     */
    public ScheduleRecyclerAdapter(Cursor cursor, TimeZone eventTimezone, DateFormat startEndTimePattern, Model model) {
        this.cursor = cursor;
        this.model = model;
        this.startEndTimePattern = startEndTimePattern;
        this.multiDayPattern = getMultiDayPattern();
        // Event timestamps must match this exact pattern including milliseconds, or parseDate
        // returns null and the row shows no times.
        this.eventDateParser = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS",
                Locale.getDefault()
        );
        // The parser reads timestamps as wall-clock times in the event's zone rather than the
        // device's zone.
        this.eventDateParser.setTimeZone(eventTimezone);
        // The oids of the clicked row are carried in the toggle's tag bundle
        scheduleToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle tagBundle = (Bundle) v.getTag();
                String oid = null;
                // When the table name equals this string, the toggle acts on the entity oid, and a
                // row whose bundle has no entity oid ends the tap with no action.
                if (model.getTableName().equals("a_v_my_schedule_activity_tracks")) {
                    oid = tagBundle.getString("entity_oid");
                    if (oid == null) {
                        return;
                    }
                } else {
                    oid = tagBundle.getString("oid");
                }

                // The first tap on an oid records it and reports the inverse of the button's
                // current selection. The button's own selected state is not changed here and is
                // refreshed only when the row is bound again.
                if (!disabledScheduleActionOids.contains(oid)) {
                    disabledScheduleActionOids.add(oid);
                    onToggleListener.onChange(!v.isSelected(), oid);
                }

            }
        };
    }

    public void setOnToggleListener(OnToggleListener onToggleListener) {
        this.onToggleListener = onToggleListener;
    }

    /**
     * The old cursor is not closed here, so the caller keeps ownership of it. Clearing the
     * disabled oids re-enables every toggle for the fresh data before all rows rebind.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;

        resetScheduleAddButtonsState();
        this.notifyDataSetChanged();
    }
    /**
     * Lets toggles be tapped again without swapping the cursor. It does not trigger a rebind.
     */
    public void resetScheduleAddButtonsState() {
        this.disabledScheduleActionOids.clear();
    }
    public Cursor getCursor() {
        return cursor;
    }

    public void enableScheduleAdd(boolean enabled) {
        // Rows rebind only when the flag actually changes.
        if (scheduleAddEnabled != enabled) {
            this.scheduleAddEnabled = enabled;
            notifyDataSetChanged();
        }
    }

    /**
     * Protected so that a subclass can supply another pattern. The "MMMd" skeleton yields the
     * locale's ordering of abbreviated month and day.
     */
    protected String getMultiDayPattern() {
        return android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_schedule_nue, parent, false);
        return new ViewHolder(model, rootView, multiDayPattern, scheduleToggleListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder bholder, int position) {
        if (!(bholder instanceof ViewHolder)) {
            return;
        }

        ViewHolder holder = (ViewHolder) bholder;
        // Holders are recycled, so the listener and the add flag are applied again on every bind.
        // The flag must be set before setItem reads it in initAccessoryImage.
        holder.setScheduleToggleListener(scheduleToggleListener);
        holder.enableScheduleAdd(scheduleAddEnabled);

        // getItem returns the shared cursor moved to this position, or null when there is no open
        // cursor, in which case setItem leaves the views unchanged.
        holder.setItem(getItem(position));
    }

    @Override
    public int getItemCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /**
     * Returns the adapter's own cursor object after moving it, not a copy, and the result of
     * moveToPosition is not checked.
     */
    protected Cursor getItem(int position) {
        Cursor cursor = null;
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.moveToPosition(position);
            cursor = this.cursor;
        }

        return cursor;
    }

    /**
     * An inner class, so onClick reads the adapter's scheduleListClickListener at tap time and a
     * listener set after binding still takes effect.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final Model model;
        TextView name;
        TextView location;
        TextView track;
        Circle circle;
        TextView startDate;
        TextView startTime;
        TextView endDate;
        TextView endTime;
        StyledTintableImageView icon;
        ImageButton scheduleToggle;
        
        /**
         * nxUrl and scheduleOid are filled in by setItem and used by onClick after the shared
         * cursor has moved on.
         */
        String nxUrl;
        String scheduleOid;
        String multidayFormat;
        /**
         * True only for editable appointments, and it sends a row tap to the add-event screen
         * instead of to the detail screen.
         */
        private boolean editScheduleEnabled;
        private boolean schedAddEnabled;
        private View.OnClickListener scheduleToggleListener;

        public ViewHolder(Model model, View itemView, String multidayFormat, View.OnClickListener scheduleToggleListener) {
            super(itemView);
            this.name = (TextView) itemView.findViewById(R.id.list_name);
            this.location = (TextView) itemView.findViewById(R.id.list_location);
            this.track = (TextView) itemView.findViewById(R.id.list_track);
            this.circle = (Circle) itemView.findViewById(R.id.list_track_circle);
            this.startTime = (TextView) itemView.findViewById(R.id.list_start_time);
            this.startDate = (TextView) itemView.findViewById(R.id.list_start_date);
            this.endTime = (TextView) itemView.findViewById(R.id.list_end_time);
            this.endDate = (TextView) itemView.findViewById(R.id.list_end_date);
            this.icon = (StyledTintableImageView) itemView.findViewById(R.id.list_item_async_image);
            this.scheduleToggle = (ImageButton) itemView.findViewById(R.id.list_add_schedule);
            // Makes the whole row tappable apart from the toggle, which has its own listener.
            itemView.setOnClickListener(this);

            this.multidayFormat = multidayFormat;
            this.model = model;
            this.scheduleToggleListener = scheduleToggleListener;
        }

        private String generateUrl(Cursor cursor) {
            String url;
            if (isAppointment(cursor)) {
                Uri.Builder uriBuilder = Uri.parse("nx://detail").buildUpon();
                uriBuilder.appendQueryParameter("tableName", "schedule_items");
                uriBuilder.appendQueryParameter("oid", cursor.getString(cursor.getColumnIndex(model.getOidColumn())));
                url = uriBuilder.toString();
            } else {
                String baseTableName = "activities";
                url = "nx://detail" +
                    String.format("?tableName=%s&oid=%s",baseTableName, getOidFromCurrentColumn(cursor.getPosition()));
            }

            return url;
        }

        /**
         * A row is an appointment only when the model's table name matches and its entity oid
         * column is null or empty. For every other table the result is always false.
         */
        private boolean isAppointment(Cursor cursor) {
            boolean isAppt = false;
            if (model.getTableName().equals("a_v_my_schedule_activity_tracks")) {
                String relatedEntityOid = cursor.getString(cursor.getColumnIndex(model.getEntityOidColumn()));
                isAppt = TextUtils.isEmpty(relatedEntityOid);
            }
            return isAppt;
        }

        /**
         * An editable appointment with zero or fewer sent invitees is private.
         */
        private boolean isPrivateAppointment(Cursor cursor) {
            boolean isPrivatAppt = false;
            if (isAppointment(cursor)) {
                boolean isEditable = DatabaseQueryHelper.convertStringToBoolean(cursor.getString
                        (cursor
                        .getColumnIndex("is_editable")));

                int numOfInvitees = cursor.getInt(cursor.getColumnIndex(
                        "sent_invitees_count"));
                if (isEditable && numOfInvitees <= 0) {
                    isPrivatAppt = true;
                }
            }
            return isPrivatAppt;
        }

        /**
         * An editable appointment with at least one sent invitee means the user hosts it.
         */
        private boolean isAppointmentHost(Cursor cursor) {
            boolean isApptHost = false;
            if (isAppointment(cursor)) {
                boolean isEditable = DatabaseQueryHelper.convertStringToBoolean(cursor.getString
                        (cursor
                                .getColumnIndex("is_editable")));

                int numOfInvitees = cursor.getInt(cursor.getColumnIndex(
                        "sent_invitees_count"));
                if (isEditable && numOfInvitees > 0) {
                    isApptHost = true;
                }
            }
            return isApptHost;
        }

        /**
         * A non-editable appointment with no organizer is treated as planner-created.
         */
        private boolean isPlannerCreatedAppointment(Cursor cursor) {
            boolean isPlannerApptHost = false;
            if (isAppointment(cursor)) {
                boolean isEditable = DatabaseQueryHelper.convertStringToBoolean(cursor.getString
                        (cursor
                                .getColumnIndex("is_editable")));

                boolean hasOrganizer = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(
                        "organizer")));
                if (!isEditable && !hasOrganizer) {
                    isPlannerApptHost = true;
                }
            }
            return isPlannerApptHost;
        }

        /**
         * Copies the current row into the views. A CursorIndexOutOfBoundsException is logged and
         * stops the bind, and views not yet reached keep whatever a previous binding set.
         */
        private void setItem(Cursor cursor) {
            try {
                if (cursor != null) {
                    name.setText(cursor.getString(cursor.getColumnIndex(model.getNameColumn())));
                    location.setText(cursor.getString(cursor.getColumnIndex(model.getLocationColumn())));

                    // When the model has no track column, the track text is not touched and keeps
                    // any earlier value from a recycled view.
                    if (!TextUtils.isEmpty(model.getTrackColumn())) {
                        String trackName = cursor.getString(cursor.getColumnIndex(model.getTrackColumn()));
                        track.setText(trackName);
                    }

                    if (!TextUtils.isEmpty(model.getTrackColorColumn())) {
                        int index = cursor.getColumnIndex(model.getTrackColorColumn());
                        if (index > 0) {
                            String color = cursor.getString(index);
                            circle.setColor(RGBColor.colorFromString(color));
                        } else {
                            CCLogger.warn(TAG, "setItem: ", "could not get index for track color field.");
                        }
                    }

                    // parseDate returns null for a missing or unparseable value, and formatDate
                    // turns that null into an empty time label.
                    Calendar startAsDate = parseDate(cursor.getString(cursor.getColumnIndex(model.getStartColumn())));
                    startTime.setText(formatDate(startAsDate));
                    Calendar endAsDate = parseDate(cursor.getString(cursor.getColumnIndex(model.getEndColumn())));
                    endTime.setText(formatDate(endAsDate));

                    // Date labels stay hidden for same-day rows or when either end is missing. A
                    // session ending on a later day shows both labels in the month-and-day
                    // pattern, with the dates read from calendars in the event zone.
                    if (DateUtility.isSameDay(startAsDate, endAsDate) || startAsDate == null || endAsDate == null) {
                        // Both labels change together, so checking one visibility is enough and
                        // avoids needless layout passes.
                        if (startDate.getVisibility() != View.GONE) {
                            startDate.setVisibility(View.GONE);
                            endDate.setVisibility(View.GONE);
                        }
                    } else {
                        startDate.setText(android.text.format.DateFormat.format(multidayFormat, startAsDate));
                        endDate.setText(android.text.format.DateFormat.format(multidayFormat, endAsDate));
                        if (startDate.getVisibility() != View.VISIBLE) {
                            startDate.setVisibility(View.VISIBLE);
                            endDate.setVisibility(View.VISIBLE);
                        }
                    }

                    nxUrl = generateUrl(cursor);
                    scheduleOid = cursor.getString(cursor.getColumnIndex(model.getOidColumn()));
                    editScheduleEnabled = isEditScheduleEnabled(cursor);
                    ImageSource.Builder imageSourceBuilder = new ImageSource.Builder()
                            .assetUrl(cursor.getString(cursor.getColumnIndex(model.getAssetUrlColumn())));

                    // The icon name is added only when the schedule_icons feature is on, and
                    // otherwise the source carries just the asset URL.
                    if (ApplicationSettings.isFeatureEnabled("schedule_icons")) {
                        imageSourceBuilder.iconName(cursor.getString(cursor.getColumnIndex(model.getIconNameColumn())));
                    }

                    ImageSource imageSource = imageSourceBuilder.build();

                    String imageUrl = imageSource.getAssetUrl();

                    // The image view is shown only when the built source reports an asset URL, and
                    // otherwise it is removed from the layout.
                    if (imageUrl != null) {
                        if (icon.getVisibility() != View.VISIBLE) {
                            icon.setVisibility(View.VISIBLE);
                        }
                        icon.setTintColorRes(R.color.list_section_header_base);
                        icon.setImageSource(imageSource);
                        icon.loadImage(imageSource, null);

                    } else {

                        if (icon.getVisibility() != View.GONE) {
                            icon.setVisibility(View.GONE);
                        }

                    }

                    // The accessory is set last because its branches read fields from the same
                    // row.
                    initAccessoryImage(cursor);
                }
            } catch (CursorIndexOutOfBoundsException e) {
                CCLogger.error(TAG, "setItem: ", e.getMessage());
            }

        }

        /**
         * Only editable appointments in the matching table return true, and onClick then opens the
         * add-event screen with the row oid.
         */
        private boolean isEditScheduleEnabled(Cursor cursor) {
            boolean isEditScheduleEnabled = false;
            if (model.getTableName().equals("a_v_my_schedule_activity_tracks")) {
                boolean isEditable = DatabaseQueryHelper.convertStringToBoolean(cursor.getString(cursor
                      .getColumnIndex("is_editable")));
                isEditScheduleEnabled = isEditable && isAppointment(cursor);
            }
            return isEditScheduleEnabled;
        }

        /**
         * Makes the button non-clickable first. View.setOnClickListener makes it clickable again,
         * so only the add/remove toggle reacts to taps, while appointment status icons stay inert.
         */
        protected void initAccessoryImage(Cursor cursor) {
            scheduleToggle.setClickable(false);
            scheduleToggle.setVisibility(View.VISIBLE);

            if (schedAddEnabled && cursor != null && !isAppointment(cursor)) {
                // The row counts as already in the schedule when its schedule_item_oid column is
                // non-null, which selects the button and picks the remove description.
                boolean selected = cursor.getString(cursor.getColumnIndex(model.getField("schedule_item_oid")))
                        != null;
                scheduleToggle.setSelected(selected);
                scheduleToggle.setContentDescription(scheduleToggle.getContext().getString(
                        selected ? R.string.detail_remove_from_schedule : R.string.detail_add_to_schedule));
                scheduleToggle.setVisibility(View.VISIBLE);

                // This bundle is the only link between the shared toggle listener and this row, so
                // both oids are captured now while the cursor sits on the row.
                Bundle bundle = new Bundle();
                if (!TextUtils.isEmpty(model.getOidColumn())) {
                    bundle.putString("oid", cursor.getString(cursor.getColumnIndex(model.getOidColumn())));
                }

                if (!TextUtils.isEmpty(model.getEntityOidColumn())) {
                    bundle.putString("entity_oid", cursor.getString(cursor.getColumnIndex(model.getEntityOidColumn())));
                }

                scheduleToggle.setTag(bundle);
                scheduleToggle.setOnClickListener(scheduleToggleListener);
                scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.selector_list_schedule_add);
            } else if (cursor != null && isAppointment(cursor)) {

                if (isPlannerCreatedAppointment(cursor)) {
                    scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.icon_accepted);
                } else if (isAppointmentHost(cursor)) {
                    scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.icon_appointment);
                } else if (isPrivateAppointment(cursor)) {
                    scheduleToggle.setVisibility(View.GONE);
                } else {
                    String invitationStateInString = cursor.getString(cursor.getColumnIndex
                            ("my_invitation_state"));
                    ScheduleItemInvitee.State state = ScheduleItemInvitee.State.from(
                            invitationStateInString);
                    int imageRes;
                    switch (state) {
                        case ACCEPTED : imageRes = com.pelnenix.bearing.R.drawable.icon_accepted; break;
                        case PENDING : imageRes = com.pelnenix.bearing.R.drawable.icon_tentative; break;
                        case DECLINED : imageRes = com.pelnenix.bearing.R.drawable.icon_declined; break;
                        // Any state other than pending or declined gets the accepted icon.
                        default: imageRes = com.pelnenix.bearing.R.drawable.icon_accepted; break;
                    }
                    scheduleToggle.setImageResource(imageRes);
                }

            } else {
                // Reached when adding is disabled for a non-appointment row, or when there is no
                // cursor, and the button is hidden.
                if (scheduleToggle.getVisibility() != View.GONE) {
                    scheduleToggle.setVisibility(View.GONE);
                }
            }

        }

      @Override
        public void onClick(View v) {
            if (DEBUG) {
                CCLogger.verbose(TAG, "onClick: ", "position " + Integer.toString(getAdapterPosition()));
            }
                if (editScheduleEnabled && scheduleListClickListener != null) { //editable
                    scheduleListClickListener.showAddEventScreen(scheduleOid);
                } else if (scheduleListClickListener != null) {
                    scheduleListClickListener.launchSessionDetail(nxUrl, scheduleOid);
                }
        }

        public void setScheduleToggleListener(View.OnClickListener scheduleToggleListener) {
            this.scheduleToggleListener = scheduleToggleListener;
        }

        public void enableScheduleAdd(boolean scheduleAddEnabled) {
            schedAddEnabled = scheduleAddEnabled;
        }
    }

    /**
     * Used by rows at tap time, so it can be set or replaced after rows are bound.
     */
    public void setShowAddEventScreenListener(final BaseScheduleFragment.ScheduleListClickListener listener) {
        this.scheduleListClickListener = listener;
    }

    /**
     * Formats with the supplied DateFormat in that format's own time zone, and gives an empty
     * string when either the pattern or the date is null.
     */
    public String formatDate(Calendar date) {
        return startEndTimePattern != null && date != null ?
            startEndTimePattern.format(date.getTime()) :
            "";
    }

    /**
     * Returns null when the text is missing or does not parse, which hides the date labels.
     */
    public Calendar parseDate(String date) {
        // A null string returns before parsing, so no error is logged for a missing value.
        Calendar result = null;
        if (date == null) {
            return result;
        }
        try {
            Date d = eventDateParser.parse(date);
            result = GregorianCalendar.getInstance();
            // The calendar takes the event zone, so isSameDay and the date labels read fields as
            // they fall in the event zone.
            result.setTimeZone(eventDateParser.getTimeZone());
            result.setTime(d);
        } catch (ParseException e) {
            CCLogger.error(TAG, "parseDate: ", e.getMessage());
        }
        return result;
    }

    /**
     * Reads from the adapter's cursor, not from a cursor passed in, and a negative position leaves
     * that cursor where it is. For the matching table the entity oid is returned, which is null
     * for appointments, and otherwise the oid column is returned.
     */
    public String getOidFromCurrentColumn(int pos) {
        if (pos >= 0) {
            cursor.moveToPosition(pos);
        }
        String oidToReturn = null;
        if (model.getTableName().equals("a_v_my_schedule_activity_tracks")) {
            oidToReturn = cursor.getString(cursor.getColumnIndex(model.getEntityOidColumn()));
        } else {
            oidToReturn = cursor.getString(cursor.getColumnIndex(model.getOidColumn()));
        }
        return oidToReturn;
    }
}
