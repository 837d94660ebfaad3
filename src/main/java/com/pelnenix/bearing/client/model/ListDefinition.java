/*
 * Holds a list_definitions row whose column values live in the inherited key-value store, read and
 * written by column name through getAsString and put. The accessors address keys such as
 * table_name and group_rule directly, while the column map and type lookups come from SyncObject
 * unchanged. Property keys are the one piece of state kept outside that store, in a plain array
 * field.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/** 
 * ListDefinition
 * 
 * Defines how a list is built from a database table: how its rows
 * are grouped into sections, filtered, and how each cell is displayed
 * (title, subtitle, style, favoriting).
 */
@DatabaseTable(tableName = "list_definitions")
public class ListDefinition extends SyncObject {

	/**
	 * Kept in a field rather than stored through put, so it sits outside the column store; the
	 * setter keeps the caller's array reference with no copy, so later edits to that array show
	 * through getPropertyKeys.
	 */
	protected String[] _propertyKeys;
	
	public ListDefinition() {
		super();
	}
	
    @Override
	public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
		// Returns the inherited map unchanged; unlike the sibling model classes, no
		// list-definition columns are appended here.
		return super.propertyNamesAndTypes();
	}

    @Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

    @Override
	public Class<? extends Object> propertyType(String columnName) {
		// Yields null for a column name absent from the map, as LinkedHashMap.get does.
		return propertyNamesAndTypes().get(columnName);
	}
	
	/**
	 * Summarises only oid, table name and group rule, each with a leading space, rather than every
	 * column.
	 */
	public String toString() {
		StringBuffer returnString = new StringBuffer();
		
		returnString.append(" oid=" + getOid());
		returnString.append(" tableName=" + getTableName());
		returnString.append(" groupRule=" + getGroupRule());
		return returnString.toString();
	}

	//////////////////////////////////////////////////
	// access methods

    public String getTableName() { return getAsString("table_name"); }
    public void setTableName(String tableName) { put("table_name", tableName); }

    /**
     * Group and section settings are stored as raw strings; the date patterns and the section
     * magnitude are kept as text too and are not parsed here.
     */
    public String getGroupRule() { return getAsString("group_rule"); }
    public void setGroupRule(String groupRule) { put("group_rule", groupRule); }

    public String getGroupFieldDisplayName() { return getAsString("group_field_display_name"); }
    public void setGroupFieldDisplayName(String groupFieldDisplayName) { put("group_field_display_name", groupFieldDisplayName); }

    public String getGroupRuleDatePattern() { return getAsString("group_rule_date_pattern"); }
    public void setGroupRuleDatePattern(String groupRuleDatePattern) { put("group_rule_date_pattern", groupRuleDatePattern); }

    public String getSectionRule() { return getAsString("section_rule"); }
    public void setSectionRule(String sectionRule) { put("section_rule", sectionRule); }

    public String getSectionFieldName() { return getAsString("section_field_name"); }
    public void setSectionFieldName(String sectionFieldName) { put("section_field_name", sectionFieldName); }

    public String getSectionOrderColumns() { return getAsString("section_order_columns"); }
    public void setSectionOrderColumns(String sectionOrderColumns) { put("section_order_columns", sectionOrderColumns); }

    public String getSectionRuleDatePattern() { return getAsString("section_rule_date_pattern"); }
    public void setSectionRuleDatePattern(String sectionRuleDatePattern) { put("section_rule_date_pattern", sectionRuleDatePattern); }

    public String getSectionRuleMagnitude() { return getAsString("section_rule_magnitude"); }
    public void setSectionRuleMagnitude(String sectionRuleMagnitude) { put("section_rule_magnitude", sectionRuleMagnitude); }

    /**
     * The filter pairs a field name with a value, and the aggregate pair sits under separate keys,
     * so setting one pair leaves the other untouched.
     */
    public String getFilterRule(){ return getAsString("filter_rule"); }
    public void setFilterRule(String filterRule) { put("filter_rule", filterRule); }

    public String getFilterFieldName() { return getAsString("filter_field_name"); }
    public void setFilterFieldName(String filterFieldName) { put("filter_field_name", filterFieldName); }

    public String getFilterFieldValue() { return getAsString("filter_field_value"); }
    public void setFilterFieldValue(String filterFieldValue) { put("filter_field_value", filterFieldValue); }

    public String getAggregateFilterFieldName(){ return getAsString("aggregate_filter_field_name");}
    public void setAggregateFilterFieldName(String filterFieldName) { put("aggregate_filter_field_name", filterFieldName); }

    public String getAggregateFilterFieldValue(){ return getAsString("aggregate_filter_field_value");}
    public void setAggregateFilterFieldValue(String filterFieldValue) { put("aggregate_filter_field_value", filterFieldValue); }
    
    public String getFilterRuleDatePattern() { return getAsString("filter_rule_date_pattern"); }
    public void setFilterRuleDatePattern(String filterRuleDatePattern) { put("filter_rule_date_pattern", filterRuleDatePattern); }

    /**
     * Cell display settings name the fields to show and the style and favoriting options, all kept
     * as strings exactly as given.
     */
    public String getDisplayTitleFieldName() { return getAsString("display_title_field_name"); }
    public void setDisplayTitleFieldName(String displayTitleFieldName) { put("display_title_field_name", displayTitleFieldName); }

    public String getDisplaySubtitleFieldName() { return getAsString("display_subtitle_field_name"); }
    public void setDisplaySubtitleFieldName(String displaySubtitleFieldName) { put("display_subtitle_field_name", displaySubtitleFieldName); }

    public String getCellStyle() { return getAsString("cell_style"); }
    public void setCellStyle(String cellStyle) { put("cell_style", cellStyle); }

    public String getCellFavoriting() { return getAsString("cell_favoriting"); }
    public void setCellFavoriting(String cellFavoriting) { put("cell_favoriting", cellFavoriting); }
 
    public String[] getPropertyKeys() { return _propertyKeys; }
    public void setPropertyKeys(String[] propertyKeys) { _propertyKeys = propertyKeys; }
}
