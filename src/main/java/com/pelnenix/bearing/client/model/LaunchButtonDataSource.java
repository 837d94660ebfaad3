package com.pelnenix.bearing.client.model;

import java.util.List;

/**
 * The launch items the user may see, in their order. An item with group restrictions is shown
 * only when at least one of its groups is one of the user's groups (user_groups).
 */
public class LaunchButtonDataSource {

    public LaunchButtonDataSource() {
    }

    public List<LaunchItem> getLaunchItems() {
        // An item with no restriction rows for launch_items is shown to everyone. Otherwise one of
        // its restricted groups must be in user_groups. Ties in sort_order are ordered by
        // display_name.
        return SyncObject.findByCriteria(LaunchItem.class,
                "NOT EXISTS (SELECT 1 FROM group_restrictions g WHERE g.entity_table_name = ? AND g.entity_record_oid = launch_items.oid)"
                        + " OR EXISTS (SELECT 1 FROM group_restrictions g JOIN user_groups u ON u.oid = g.group_oid"
                        + " WHERE g.entity_table_name = ? AND g.entity_record_oid = launch_items.oid)",
                new String[]{"launch_items", "launch_items"}, "sort_order, display_name");
    }
}
