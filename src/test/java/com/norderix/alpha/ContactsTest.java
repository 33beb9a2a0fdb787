/*
 * Checks the contacts plugin against a fake contacts provider. Asking for the permission state
 * reports the grant without prompting. Reading contacts prompts first, then rejects on denial or
 * on a provider security error, and otherwise lists the contacts.
 */
package com.norderix.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;

public class ContactsTest extends BridgeTest {
    private static final String NOT_GRANTED = "Contacts permission was not granted.";

    /**
     * The rows cover the edge cases: a repeated number for alice, Carol with no number, Dave with
     * no contact id, and id 4 with no name.
     */
    private void phoneRows() {
        TableProvider.register("com.android.contacts", "contact_id, display_name, data1");
        TableProvider.add(1, "Bob", "555-1");
        TableProvider.add(2, "alice", "555-2");
        TableProvider.add(2, "alice", "555-3");
        TableProvider.add(2, "alice", "555-2");
        TableProvider.add(3, "Carol", null);
        TableProvider.add(null, "Dave", "555-4");
        TableProvider.add(4, null, "555-5");
    }

    @Test
    public void contactPermissionReportsTheGrantWithoutPrompting() throws Exception {
        assertFalse(call("VangContacts", "contactPermission").getJSONObject("data").getBoolean("granted"));
        grant(Manifest.permission.READ_CONTACTS);
        assertTrue(call("VangContacts", "contactPermission").getJSONObject("data").getBoolean("granted"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void readContactsAsksThenRejectsOrListsContactsInNameOrder() throws Exception {
        phoneRows();
        // The reply is null because the plugin is still waiting for the permission answer.
        assertNull(call("VangContacts", "readContacts"));
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(NOT_GRANTED, answerPermissions(false).getJSONObject("error").getString("message"));

        call("VangContacts", "readContacts");
        JSONObject reply = answerPermissions(true);
        // Carol and Dave are dropped, and alice's repeated 555-2 appears once, in first-seen
        // order. The nameless row gets the fallback name Contact but still sorts first, ahead of
        // alice and Bob.
        assertEquals("[{\"localId\":\"4\",\"displayName\":\"Contact\",\"phoneNumbers\":[\"555-5\"]},"
                + "{\"localId\":\"2\",\"displayName\":\"alice\",\"phoneNumbers\":[\"555-2\",\"555-3\"]},"
                + "{\"localId\":\"1\",\"displayName\":\"Bob\",\"phoneNumbers\":[\"555-1\"]}]",
                reply.getJSONObject("data").getJSONArray("contacts").toString());

        // This is set after the grant, so the not-granted rejection here comes from the provider's
        // exception.
        TableProvider.failure = new SecurityException("revoked");
        assertEquals(NOT_GRANTED, call("VangContacts", "readContacts").getJSONObject("error").getString("message"));
    }
}
