/*
 * Tests how ContactsHelper reads and picks contacts, against a contacts provider set up in
 * Robolectric. setUp inserts a sparse contact and a full one with names, a birthday, an
 * anniversary, a company, two phones, an email and a postal address. The tests check the JSON sent
 * to the page for the full list and for a picked contact, and the errors for a denied permission,
 * a cancelled picker and an unexpected result code. Each test counts the scripts seen so far and
 * reads the one its own action caused.
 */
package contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.device.ContactsProvider;
import app.host.HostActivity;
import app.host.Page;

@RunWith(RobolectricTestRunner.class)
public class ContactsHelperTest {

    private HostActivity activity;
    private ContactsHelper helper;
    /**
     * Row ids of the two contacts; ada's also builds the picked contact's URI.
     */
    private long ada;
    private long bob;

    private long contact(String displayName) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, displayName);
        // The new row's id is parsed from the URI the provider returns.
        return ContentUris.parseId(activity.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values));
    }

    /**
     * columns alternates column name and value, and every value is stored as its string, so an int
     * type constant is saved as its decimal text.
     */
    private void data(long contactId, String mimeType, Object... columns) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Before
    public void setUp() {
        // Registers the test provider under the contacts authority so queries through the content
        // resolver reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        helper = activity.getContactsHelper();

        // bob is inserted first, so it gets the lower id and comes first in id order.
        bob = contact("Bob");
        ada = contact("Ada Lovelace");
        data(bob, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Bob");
        data(ada, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada",
                StructuredName.FAMILY_NAME, "Lovelace", StructuredName.MIDDLE_NAME, "King");
        data(ada, Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1815-12-10", Event.TYPE, Event.TYPE_BIRTHDAY);
        // This anniversary row must not end up as the birthday.
        data(ada, Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1835-07-08", Event.TYPE, Event.TYPE_ANNIVERSARY);
        data(ada, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Analytical Engines");
        data(ada, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0100", Phone.TYPE, Phone.TYPE_MOBILE);
        // A custom-typed phone with no label of its own, which must come out labelled CUSTOM.
        data(ada, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0199", Phone.TYPE, Phone.TYPE_CUSTOM);
        data(ada, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ada@example.org", Email.TYPE, Email.TYPE_WORK);
        data(ada, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, "12 St James's Square",
                StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
    }

    private void grant() {
        // The denied test skips this call so that the helper has to ask.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    private static void assertAda(JSONObject contact) throws Exception {
        assertEquals("Ada", contact.getString("givenName"));
        assertEquals("Lovelace", contact.getString("familyName"));
        assertEquals("King", contact.getString("middleName"));
        assertEquals("1815-12-10", contact.getString("birthday"));
        assertEquals("Analytical Engines", contact.getString("companyName"));
        JSONArray phones = contact.getJSONArray("phoneNumbers");
        // Both phone rows in insert order, the mobile one first.
        assertEquals(2, phones.length());
        assertEquals("MOBILE", phones.getJSONObject(0).getString("label"));
        assertEquals("555-0100", phones.getJSONObject(0).getString("phoneNumber"));
        assertEquals("CUSTOM", phones.getJSONObject(1).getString("label"));
        assertEquals("WORK", contact.getJSONArray("emailAddresses").getJSONObject(0).getString("label"));
        assertEquals("ada@example.org", contact.getJSONArray("emailAddresses").getJSONObject(0).getString("emailAddress"));
        JSONObject address = contact.getJSONArray("postalAddresses").getJSONObject(0);
        assertEquals("HOME", address.getString("label"));
        assertEquals("12 St James's Square", address.getString("postalAddress"));
    }

    @Test
    public void getAllContactsSendsEveryContactInIdOrder() throws Exception {
        grant();
        int received = Page.scripts(0).size();
        // With the permission already held, the contacts are read and sent with no further input.
        helper.getAllContacts(activity, "onContacts");
        JSONObject result = Page.result(received + 1);
        assertTrue(result.getBoolean("success"));
        JSONArray contacts = result.getJSONArray("contacts");
        assertEquals(2, contacts.length());
        JSONObject first = contacts.getJSONObject(0);
        assertEquals("Bob", first.getString("givenName"));
        // The sparse contact has no such keys at all, not empty ones.
        assertFalse(first.has("phoneNumbers"));
        assertFalse(first.has("birthday"));
        assertAda(contacts.getJSONObject(1));
    }

    @Test
    public void pickContactSendsThePickedContact() throws Exception {
        grant();
        helper.pickContact(activity, "onContact");
        // The helper must start the system picker for a result, on the contacts list.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());

        Uri picked = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ada);
        int received = Page.scripts(0).size();
        // Answers the picker with ada's URI, as the system picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        JSONObject result = Page.result(received + 1);
        assertTrue(result.getBoolean("success"));
        assertAda(result.getJSONObject("contact"));
    }

    @Test
    public void deniedCancelledAndFailedCallsReportErrors() throws Exception {
        String[] contacts = { Manifest.permission.READ_CONTACTS };
        helper.getAllContacts(activity, "onContacts");
        // The request code is read from the request rather than assumed, since the answer only has
        // to match it.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        int received = Page.scripts(0).size();
        // Denying answers the page with an error and no contact data.
        Page.permissionResult(activity, request, contacts, PackageManager.PERMISSION_DENIED);
        JSONObject denied = Page.result(received + 1);
        assertFalse(denied.getBoolean("success"));
        assertEquals("Contacts permission not granted.", denied.getString("error"));

        helper.pickContact(activity, "onContact");
        request = shadowOf(activity).getLastRequestedPermission().requestCode;
        Page.permissionResult(activity, request, contacts, PackageManager.PERMISSION_DENIED);
        // Each error is one more script, so the expected count rises by one per step.
        assertEquals("Contacts permission not granted.", Page.result(received + 2).getString("error"));

        grant();
        helper.pickContact(activity, "onContact");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker with no data reports the cancel message.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled by the user.", Page.result(received + 3).getString("error"));

        helper.pickContact(activity, "onContact");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_FIRST_USER, null);
        // Any other result code is reported with its number; RESULT_FIRST_USER gives 1 here.
        assertEquals("Unexpected error occurred. Error code: 1", Page.result(received + 4).getString("error"));
    }
}
