/*
 * Maps one session record between JSON, database column values and a Parcel. Jackson fills the
 * annotated fields from snake_case keys through the no-argument constructor. parse() then copies
 * the fields into ContentValues whose keys reuse those same JSON names, ready for a provider
 * insert or update. The Parcel constructor and CREATOR rebuild an instance by reading values in a
 * fixed order and passing them to the long constructor, which sets every field except oid,
 * sessionName, createdAt and updatedAt.
 */
package com.pelnenix.syncclient.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown keys are dropped instead of making deserialization fail, and the four listed keys are
 * skipped even when the JSON carries them.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "oeg_related_activities", "entity_policies", "parent_entity_policies", "subsessions" })
public class Session {    
    
    @JsonProperty("created_at")        
    String createdAt;
    
    @JsonProperty("updated_at")        
    String updatedAt;    
    
    @JsonProperty("oid")        
    String oid;    
    
    @JsonProperty("activity_description")        
    String sessionDescription;
    
    @JsonProperty("activity_code")        
    String sessionCode;
    
    @JsonProperty("name")        
    String sessionName;
    
    @JsonProperty("location_name")        
    String locationName;
    
    @JsonProperty("location_oid")        
    String locationOid;
        
    @JsonProperty("start_datetime")        
    String startDatetime;
    
    @JsonProperty("end_datetime")        
    String endDatetime;
    
    // A primitive, so a record without is_all_day deserializes as false rather than null.
    @JsonProperty("is_all_day")        
    boolean isAllDay;
    
    @JsonProperty("track_oid")        
    String trackOid;
    
    @JsonProperty("parent_activity_oid")        
    String parentSessionOid;
    
    @JsonProperty("child_sort_order")        
    String childSortOrder;
    
    @JsonProperty("custom_one")        
    String customOne;
    
    @JsonProperty("custom_two")        
    String customTwo;
    
    @JsonProperty("custom_three")        
    String customThree;
    
    @JsonProperty("custom_four")        
    String customFour;
    
    @JsonProperty("custom_five")        
    String customFive;
    
    @JsonProperty("icon_name")        
    String iconName;
    
    @JsonProperty("external_ref")                
    String externalRef;
    
    // Jackson uses this constructor to create the instance before it sets the annotated fields;
    // @JsonProperty lets it reach the package-private fields.
    public Session() {
    	
    }
    
    public Session(Parcel parcel) {
 	   // Java evaluates arguments left to right, so the reads happen in parameter order: seven
 	   // strings, one byte for isAllDay (nonzero means true), then ten strings, eighteen values in
 	   // all. Whatever wrote the parcel must use this exact order, or every later field shifts.
 	   this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), (parcel.readByte() != 0), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
    }
     
    public Session(
				String displayNumber, 
				String description, 
				String code, 
				String locationName, 
				String locationOid, 
				String startDate, 
				String endDate, 
				boolean isAllDay, 
				String trackOid, 
				String parentActivityOid,
				String childSortOrder,
				String customOne,
				String customTwo,
				String customThree,
				String customFour,
				String customFive,
				String iconName,
				String externalRef) {
		
			// Leaves oid, sessionName, createdAt and updatedAt null, so parse() on an instance
			// built this way writes null under those four keys.
			this.sessionDescription = description;
			this.sessionCode = code;
			this.locationName = locationName;
			this.locationOid = locationOid;
			this.startDatetime = startDate;
			this.endDatetime = endDate;
			this.isAllDay = isAllDay;
			this.trackOid = trackOid;
			this.parentSessionOid = parentActivityOid;
			this.childSortOrder = childSortOrder;
			this.customOne = customOne;
			this.customTwo = customTwo;
			this.customThree = customThree;
			this.customFour = customFour;
			this.customFive = customFive;
			this.iconName = iconName;
			this.externalRef = externalRef;
		}

    public String getCreatedAt() {
		return createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public String getOid() {
		return oid;
	}

	public String getSessionDescription() {
		return sessionDescription;
	}

	public String getSessionCode() {
		return sessionCode;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getLocationOid() {
		return locationOid;
	}

	public String getStartDatetime() {
		return startDatetime;
	}

	public String getEndDatetime() {
		return endDatetime;
	}

	public boolean getIsAllDay() {
		return isAllDay;
	}

	public String getParentSessionOid() {
		return parentSessionOid;
	}

	public String getChildSortOrder() {
		return childSortOrder;
	}

	public String getCustomOne() {
		return customOne;
	}

	public String getCustomTwo() {
		return customTwo;
	}

	public String getCustomThree() {
		return customThree;
	}

	public String getCustomFour() {
		return customFour;
	}

	public String getCustomFive() {
		return customFive;
	}

	public String getIconName() {
		return iconName;
	}

	public String getExternalRef() {
		return externalRef;
	}

	@Override
    public String toString() {
        // Only three fields are shown, and a missing value prints as the text null rather than
        // failing.
        return " name=" + getSessionName() +
        		" locationName=" + getLocationName() +
        		" startDate=" + getStartDatetime();
    }
    
    public ContentValues parse(){
		// Only an initial sizing hint: 21 keys are put below, and ContentValues grows to hold them
		// all.
		final int valuesCount = 18;
		final ContentValues values = new ContentValues(valuesCount);
		values.put("oid", getOid());
		values.put("name", getSessionName());
		values.put("activity_description", getSessionDescription());
		values.put("activity_code", getSessionCode());
		values.put("location_name", getLocationName());
		values.put("location_oid", getLocationOid());
		values.put("start_datetime", getStartDatetime());
		values.put("end_datetime", getEndDatetime());
		// Stored as a Boolean value, while every other key here holds a String.
		values.put("is_all_day", getIsAllDay());
		// No getter exists for trackOid, so the field is read directly.
		values.put("track_oid", trackOid);
		values.put("parent_activity_oid", getParentSessionOid());
		values.put("child_sort_order", getChildSortOrder());
		values.put("custom_one", getCustomOne());
		values.put("custom_two", getCustomTwo());
		values.put("custom_three", getCustomThree());
		values.put("custom_four", getCustomFour());
		values.put("custom_five", getCustomFive());
		values.put("icon_name", getIconName());
		values.put("external_ref", getExternalRef());
		// The timestamps are set only by deserialized JSON. Null values are still put, so an
		// update built from these values writes null into those columns.
		values.put("created_at", getCreatedAt());
		values.put("updated_at", getUpdatedAt());

		return values;
	}
    
    // Lets Parcel-based code rebuild instances; createFromParcel goes through the Parcel
    // constructor and so depends on its read order.
    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
 	   @Override
       public Session createFromParcel(Parcel in) {
           return new Session(in);
       }

       @Override
       public Session[] newArray(int size) {
           // Returns an array of the requested size with every slot null, for the caller to fill.
           return new Session[size];
       }
   };
}
