/*
 * Gives JavaScript a plugin that reports and requests contacts read access and returns each
 * contact with its phone numbers. readContacts reads at once when access is granted; otherwise it
 * requests permission, and the callback checks the grant again. Both paths end in resolveContacts,
 * which groups phone rows by contact id into accumulators and turns them into a JSON array.
 */
package com.norderix.alpha;

import android.Manifest;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

@CapacitorPlugin(
        name = "VangContacts",
        permissions = @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS })
)
public class VangContactsPlugin extends Plugin {

    @PluginMethod
    public void contactPermission(PluginCall call) {
        JSObject result = new JSObject();
        // Reports the current state only and never shows a prompt.
        result.put("granted", getPermissionState("contacts") == PermissionState.GRANTED);
        call.resolve(result);
    }

    @PluginMethod
    public void readContacts(PluginCall call) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            // The pending call goes to contactsPermissionCallback once the user answers, and it is
            // resolved or rejected there.
            requestPermissionForAlias("contacts", call, "contactsPermissionCallback");
            return;
        }
        resolveContacts(call);
    }

    @PermissionCallback
    private void contactsPermissionCallback(PluginCall call) {
        // Any state other than granted, including a dismissed prompt, rejects the call.
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            call.reject("Contacts permission was not granted.");
            return;
        }
        resolveContacts(call);
    }

    private void resolveContacts(PluginCall call) {
        // The LinkedHashMap keeps insertion order, so contacts follow the cursor's
        // case-insensitive name order. Each contact sits where its first phone row appeared.
        Map<String, ContactAccumulator> contacts = new LinkedHashMap<>();
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        // Each phone data row holds one number, so a contact with two numbers gives two rows that
        // share the same CONTACT_ID.
        try (Cursor cursor = getContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC"
        )) {
            // A null cursor leaves the map empty, and the call then resolves with an empty
            // contacts array.
            if (cursor != null) {
                int idIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);

                while (cursor.moveToNext()) {
                    String localId = cursor.getString(idIndex);
                    String displayName = cursor.getString(nameIndex);
                    String phoneNumber = cursor.getString(numberIndex);
                    // Rows with no id or no number are skipped. The display name comes from the
                    // contact's first row and falls back to "Contact" when that name is null.
                    if (localId == null || phoneNumber == null) continue;
                    ContactAccumulator contact = contacts.get(localId);
                    if (contact == null) {
                        contact = new ContactAccumulator(localId, displayName == null ? "Contact" : displayName);
                        contacts.put(localId, contact);
                    }
                    // The set drops an exact repeat of a number but keeps differently formatted
                    // forms, so "555-0100" and "5550100" both stay.
                    contact.phoneNumbers.add(phoneNumber);
                }
            }
        } catch (SecurityException exception) {
            // If permission is revoked after the check, the query throws and the call is rejected
            // with no partial output.
            call.reject("Contacts permission was not granted.", exception);
            return;
        }

        JSArray output = new JSArray();
        for (ContactAccumulator contact : contacts.values()) {
            JSObject item = new JSObject();
            item.put("localId", contact.localId);
            item.put("displayName", contact.displayName);
            JSArray phones = new JSArray();
            for (String phoneNumber : contact.phoneNumbers) {
                phones.put(phoneNumber);
            }
            item.put("phoneNumbers", phones);
            output.put(item);
        }

        // Resolves as {contacts: [{localId, displayName, phoneNumbers: [...]}]}.
        JSObject result = new JSObject();
        result.put("contacts", output);
        call.resolve(result);
    }

    private static class ContactAccumulator {
        final String localId;
        final String displayName;
        final LinkedHashSet<String> phoneNumbers = new LinkedHashSet<>();

        ContactAccumulator(String localId, String displayName) {
            this.localId = localId;
            this.displayName = displayName;
        }
    }
}
