/*
 * Maps a row of the v_md_join_tables view. It records two tables, the key and join column of each,
 * the join table's name, and its attribute column names as one string. Column values sit in the
 * inherited store by name. propertyNamesAndTypes lists the eight extra columns after the inherited
 * ones, and propertyNames and propertyType both derive from that map. clone builds a new instance
 * field by field rather than through Object.clone.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * MdJoinTable
 *
 * Describes a join table linking two tables through their key and join columns.
 */
@DatabaseTable(tableName = "v_md_join_tables")
public class MdJoinTable extends SyncObject implements Cloneable {

	public MdJoinTable() {
		super();
	}

    @Override
	public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();

        // LinkedHashMap keeps insertion order, so these eight columns come after the inherited
        // entries, in the order written here.
        toReturn.put("join_table_name", String.class);
        toReturn.put("table_one_name", String.class);
        toReturn.put("table_one_key_column_name", String.class);
        toReturn.put("table_one_join_column_name", String.class);
        toReturn.put("table_two_name", String.class);
        toReturn.put("table_two_key_column_name", String.class);
        toReturn.put("table_two_join_column_name", String.class);
        toReturn.put("join_attribute_column_names", String.class);
		return toReturn;
	}

    @Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

    @Override
	public Class<? extends Object> propertyType(String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}

    public String getJoinTableName() { return getAsString("join_table_name"); }
    public void setJoinTableName(String name) { put("join_table_name", name); }

    public String getTableOneName() { return getAsString("table_one_name"); }
    public void setTableOneName(String name) { put("table_one_name", name); }

    public String getTableOneKeyColumnName() { return getAsString("table_one_key_column_name"); }
    public void setTableOneKeyColumnName(String name) { put("table_one_key_column_name", name); }

    public String getTableOneJoinColumnName() { return getAsString("table_one_join_column_name"); }
    public void setTableOneJoinColumnName(String name) { put("table_one_join_column_name", name); }

    public String getTableTwoName() { return getAsString("table_two_name"); }
    public void setTableTwoName(String name) { put("table_two_name", name); }

    public String getTableTwoKeyColumnName() { return getAsString("table_two_key_column_name"); }
    public void setTableTwoKeyColumnName(String name) { put("table_two_key_column_name", name); }

    public String getTableTwoJoinColumnName() { return getAsString("table_two_join_column_name"); }
    public void setTableTwoJoinColumnName(String name) { put("table_two_join_column_name", name); }
    
    /**
     * All attribute column names share one String value; this class does not split it.
     */
    public String getJoinAttributeColumnNames() { return getAsString("join_attribute_column_names"); }
    public void setJoinAttributeColumnNames(String names) { put("join_attribute_column_names", names); }
    
    /**
     * Creates a fresh MdJoinTable and copies id, oid, the created and updated timestamps, then the
     * eight join columns. A column added to propertyNamesAndTypes must also be copied here, or the
     * clone will lack it. Since super.clone is not called, no CloneNotSupportedException can
     * arise.
     */
    @Override
	public Object clone() {
		MdJoinTable toReturn = new MdJoinTable();
		toReturn.setId(this.getId());
		toReturn.setOid(this.getOid());
		toReturn.setCreatedAt(this.getCreatedAt());
		toReturn.setUpdatedAt(this.getUpdatedAt());

        // Values pass through getters and setters, so the clone shares the same String objects;
        // being immutable, they cannot change under either copy.
        toReturn.setJoinTableName(getJoinTableName());
        toReturn.setTableOneName(getTableOneName());
        toReturn.setTableOneKeyColumnName(getTableOneKeyColumnName());
        toReturn.setTableOneJoinColumnName(getTableOneJoinColumnName());
        toReturn.setTableTwoName(getTableTwoName());
        toReturn.setTableTwoKeyColumnName(getTableTwoKeyColumnName());
        toReturn.setTableTwoJoinColumnName(getTableTwoJoinColumnName());
        toReturn.setJoinAttributeColumnNames(getJoinAttributeColumnNames());

		return toReturn;
	}
}
