package com.pelnenix.bearing.client.eventguide.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a list's search view, kept across recreation: whether it is expanded and the
 * text typed so far (never null; empty when none).
 */
public class SearchParcel implements Parcelable {

    private boolean searchExpanded;
    private String ongoingSearch = "";

    public SearchParcel() {
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean searchExpanded) {
        this.searchExpanded = searchExpanded;
    }

    public String getOngoingSearch() {
        return ongoingSearch;
    }

    /**
     * @param ongoingSearch the typed text; null clears it
     */
    public void setOngoingSearch(String ongoingSearch) {
        this.ongoingSearch = ongoingSearch == null ? "" : ongoingSearch;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as 1 or 0; the fields must be read back in this order in createFromParcel.
        dest.writeInt(searchExpanded ? 1 : 0);
        dest.writeString(ongoingSearch);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild the state from a Parcel.
     */
    public static final Creator<SearchParcel> CREATOR = new Creator<SearchParcel>() {
        @Override
        public SearchParcel createFromParcel(Parcel in) {
            SearchParcel parcel = new SearchParcel();
            parcel.searchExpanded = in.readInt() == 1;
            // Goes through the setter so that a null string read back becomes "".
            parcel.setOngoingSearch(in.readString());
            return parcel;
        }

        @Override
        public SearchParcel[] newArray(int size) {
            return new SearchParcel[size];
        }
    };
}
