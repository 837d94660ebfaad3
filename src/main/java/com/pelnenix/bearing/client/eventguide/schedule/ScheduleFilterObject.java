/*
 * Describes one schedule filter (its category key, display name, schedule column and the oid of
 * the filtered item) and carries it across Android parcels. Instances come from the Builder, which
 * can take an item oid from fragment arguments. At build time it fills whichever of category or
 * column was left blank from ScheduleFilterCategoryMapping and defaults the category to
 * full_schedule. isSpecificFilter tells callers whether a filter narrows the schedule at all.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.schedule.schema.VActivitiesFilteredSchema;

public class ScheduleFilterObject implements Parcelable, VActivitiesFilteredSchema {

    private String filterCategory;
    private String filterDisplayName;
    private String filterColumnName;
    private String filterItemOid;

    /**
     * Reads the four strings in the same order that writeToParcel writes them. Changing one order
     * without the other would swap fields on restore.
     */
    protected ScheduleFilterObject(Parcel in) {
        filterCategory = in.readString();
        filterDisplayName = in.readString();
        filterColumnName = in.readString();
        filterItemOid = in.readString();
    }

    public String getFilterCategory() {
        return filterCategory;
    }

    public void setFilterCategory(String filterCategory) {
        this.filterCategory = filterCategory;
    }

    public String getFilterDisplayName() {
        return filterDisplayName;
    }

    public void setFilterDisplayName(String filterDisplayName) {
        this.filterDisplayName = filterDisplayName;
    }

    public String getFilterColumnName() {
        return filterColumnName;
    }

    public void setFilterColumnName(String filterColumnName) {
        this.filterColumnName = filterColumnName;
    }

    public String getFilterItemOid() {
        return filterItemOid;
    }

    public void setFilterItemOid(String filterItemOid) {
        this.filterItemOid = filterItemOid;
    }
    private ScheduleFilterObject(){}

    public static final Creator<ScheduleFilterObject> CREATOR = new Creator<ScheduleFilterObject>() {
        @Override
        public ScheduleFilterObject createFromParcel(Parcel in) {
            return new ScheduleFilterObject(in);
        }

        @Override
        public ScheduleFilterObject[] newArray(int size) {
            return new ScheduleFilterObject[size];
        }
    };

    /**
     * True when the category is set to something other than full_schedule, or the display name or
     * column is non-empty. The item oid alone does not count, so a filter holding only an oid is
     * treated as unfiltered.
     */
    public static boolean isSpecificFilter(ScheduleFilterObject scheduleFilterObject){
            return (scheduleFilterObject != null) && (
                    (scheduleFilterObject.filterCategory != null && !"full_schedule".equals(scheduleFilterObject.filterCategory))
                            || !TextUtils.isEmpty(scheduleFilterObject.filterDisplayName)
                            || !TextUtils.isEmpty(scheduleFilterObject.filterColumnName));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filterCategory);
        dest.writeString(filterDisplayName);
        dest.writeString(filterColumnName);
        dest.writeString(filterItemOid);
    }

    public static final class Builder {

        private String filterCategory;
        private String filterDisplayName;
        private String filterColumnName;
        private String filterItemOid;

        public Builder(){}

        /**
         * Checks keys in a fixed priority (tag, then track, then person) and uses only the first
         * key present. A person oid is filtered on the speaker_oid column. With a null bundle or
         * no matching key, the builder stays empty and build yields the full schedule.
         */
        public Builder(Bundle schArgs) {
            if (schArgs != null) {
                if(schArgs.containsKey("tag_oid")) {
                    filterColumnName("tag_oid");
                    filterItemOid(schArgs.getString("tag_oid"));
                } else if(schArgs.containsKey("track_oid")) {
                    filterColumnName("track_oid");
                    filterItemOid(schArgs.getString("track_oid"));
                } else if(schArgs.containsKey("person_oid")) {
                    filterColumnName("speaker_oid");
                    filterItemOid(schArgs.getString("person_oid"));
                }
            }
        }

        /**
         *
         * @param filterCategory the filter category
         * @return builder object
         */
        public Builder filterCategory(String filterCategory){
            this.filterCategory = filterCategory;
            return this;
        }

        public Builder filterDisplayName(String name){
            this.filterDisplayName = name;
            return this;
        }

        public Builder filterColumnName(String columnName){
            this.filterColumnName = columnName;
            return this;
        }

        public Builder filterItemOid(String itemOid){
            this.filterItemOid = itemOid;
            return this;
        }

        public ScheduleFilterObject build(){

            //filter comes with column -> determine filter type
            if (TextUtils.isEmpty(filterCategory) && !TextUtils.isEmpty(filterColumnName)) {
                filterCategory = ScheduleFilterCategoryMapping.getCategoryByFilterColumn(filterColumnName);
            }
            // filter comes with type -> determine schedule db column name
            else if (!TextUtils.isEmpty(filterCategory) && filterColumnName == null) {
                filterColumnName = ScheduleFilterCategoryMapping.getFilterColumnByCategory(filterCategory);
            }

            // Covers the case where both category and column were blank, so every built filter
            // ends up with a non-empty category.
            if (TextUtils.isEmpty(filterCategory)) {
                filterCategory = "full_schedule";
            }

            ScheduleFilterObject scheduleFilterObject = new ScheduleFilterObject();
            scheduleFilterObject.setFilterCategory(filterCategory);
            scheduleFilterObject.setFilterDisplayName(filterDisplayName);
            scheduleFilterObject.setFilterColumnName(filterColumnName);
            scheduleFilterObject.setFilterItemOid(filterItemOid);
            return scheduleFilterObject;
        }

        /**
         * Goes through build, so the column resolves to "" because full_schedule has no column
         * mapping, and isSpecificFilter returns false for the result.
         */
        public static ScheduleFilterObject buildWithNoFilter() {
            Builder builder = new Builder();
            builder.filterCategory("full_schedule");
            return builder.build();
        }

    }
}
