/*
 * Tests SyncObject's three lookups on Role records saved after event-1 is selected: by oid, by a
 * named field, and by a criteria string with bound arguments and an order clause.
 */
package com.pelnenix.bearing.client.model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SyncObjectTest {

    @Before
    public void selectEvent() {
        Event.setSelectedEvent("event-1");
    }

    private static void saveRole(String oid, String name) {
        Role role = new Role();
        role.setOid(oid);
        role.setName(name);
        role.save();
    }

    @Test
    public void savedRecordIsFoundByOid() {
        saveRole("role-1", "Speaker");

        assertEquals("Speaker", SyncObject.findFirstByOid(Role.class, "role-1").getName());
    }

    @Test
    public void savedRecordIsFoundByField() {
        saveRole("role-1", "Speaker");

        assertEquals("role-1", SyncObject.findFirstByField(Role.class, "name", "Speaker").getOid());
    }

    @Test
    public void savedRecordsAreFoundByCriteria() {
        saveRole("role-1", "Speaker");
        saveRole("role-2", "Sponsor");
        saveRole("role-3", "Staff");

        // "Sp%" matches Speaker and Sponsor but not Staff. name DESC puts Sponsor (role-2) first.
        List<Role> found = SyncObject.findByCriteria(Role.class, "name LIKE ?", new String[]{"Sp%"}, "name DESC");

        assertEquals(2, found.size());
        assertEquals("role-2", found.get(0).getOid());
        assertEquals("role-1", found.get(1).getOid());
    }
}
