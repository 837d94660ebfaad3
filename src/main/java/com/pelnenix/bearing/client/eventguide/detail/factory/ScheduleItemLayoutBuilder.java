package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.TextView;

import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import mobile.appr0Xok3vFUX.R;

/**
 * Builds the detail screen of one of the user's own schedule items (an appointment, table
 * "schedule_items"): its name and time. Schedule items of a session show the session instead
 * (see DetailFragment).
 */
public class ScheduleItemLayoutBuilder extends DetailLayoutBuilder {
    private static final String TAG = ScheduleItemLayoutBuilder.class.getSimpleName();

    private ScheduleItem item;

    public ScheduleItemLayoutBuilder() {
    }

    public ScheduleItemLayoutBuilder(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ScheduleItemLayoutBuilder> CREATOR = new Parcelable.Creator<ScheduleItemLayoutBuilder>() {
        @Override
        public ScheduleItemLayoutBuilder createFromParcel(Parcel in) {
            return new ScheduleItemLayoutBuilder(in);
        }

        @Override
        public ScheduleItemLayoutBuilder[] newArray(int size) {
            return new ScheduleItemLayoutBuilder[size];
        }
    };

    @Override
    public int getLayoutID() {
        return R.layout.view_detail_session;
    }

    @Override
    public SyncObject getModelObject() {
        return item;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        return item;
    }

    @Override
    public String getDetailTextForModelObject() {
        return "";
    }

    @Override
    public String getCardTitle() {
        return item == null ? null : item.getAsString("name");
    }

    /**
     * Adds the time under the title.
     */
    @Override
    protected void loadCard() {
        super.loadCard();
        try {
            TextView time = (TextView) getDetailViewSafely().findViewById(R.id.list_item_subtitle);
            String start = item.getAsString("start_datetime");
            time.setText(TextUtils.isEmpty(start) ? ""
                    : DateUtility.formatDisplayableStartAndEndDate(start, item.getAsString("end_datetime")));
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadCard", e.getMessage());
        }
    }

    @Override
    protected void loadRelatedObjects() {
        // An appointment has no related records on this screen.
    }
}
