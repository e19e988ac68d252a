/*
 * Builds the JSON for one contact by querying the contacts Data table once for each kind of row,
 * and sends results or errors to the page as a script run in the activity's WebView. The add
 * functions write name, birthday and company fields straight into a contact object the caller
 * passes in. The list functions return arrays of labelled values for phones, emails and postal
 * addresses. All of them go through forEachRow, which filters by contact id and MIME type and
 * closes its cursor, and a column read as null drops its key, since org.json removes a key put
 * with null.
 */
package contacts

import android.app.Activity
import android.content.ContentResolver
import android.content.res.Resources
import android.database.Cursor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import app.core.ActivityWithWebView
import app.core.CallbackUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads one contact's data rows for the picker, with the keys and labels of the bulk read in
 * ContactsHelper, and hands results and errors to the page.
 */
object ContactDetails {

    /**
     * Replies with success true and the value under the given key.
     */
    fun sendResult(activity: Activity, callback: String, key: String, value: Any) {
        send(activity, callback, JSONObject().put("success", true).put(key, value))
    }

    /**
     * The page tells errors apart by success false, and the message is passed on as given.
     */
    fun sendError(activity: Activity, callback: String, message: String) {
        send(activity, callback, JSONObject().put("success", false).put("error", message))
    }

    /**
     * If the activity has no WebView, the reply is dropped without notice; CallbackUtils turns the
     * callback name and data into the script.
     */
    private fun send(activity: Activity, callback: String, data: JSONObject) {
        (activity as? ActivityWithWebView)?.webView?.evaluateScript(
            CallbackUtils.buildCallbackUrl(callback, data)
        )
    }

    /**
     * Calls [row] for each Data row of the contact with the given MIME type.
     */
    private fun forEachRow(
        id: String, contentResolver: ContentResolver, mimeType: String, row: (Cursor) -> Unit
    ) {
        // Both values go in as selection arguments, not into the SQL text; no sort order is given,
        // so rows arrive in the provider's default order, which is the order of the arrays built
        // below.
        contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            null,
            "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(id, mimeType),
            null
        )?.use {
            // A null cursor means no rows and no calls, and use closes the cursor even if the row
            // callback throws.
            while (it.moveToNext()) {
                row(it)
            }
        }
    }

    /**
     * A null field comes back as null, which later removes its key from the JSON object.
     */
    private fun Cursor.string(column: String): String? = getString(getColumnIndex(column))

    private fun Cursor.int(column: String): Int = getInt(getColumnIndex(column))

    /**
     * Each name row overwrites all three fields, so with several name rows the last in cursor
     * order wins; a contact with only a given name, like the test's bob, ends up with no
     * familyName or middleName key.
     */
    fun addNames(id: String, contentResolver: ContentResolver, contact: JSONObject) {
        forEachRow(
            id, contentResolver, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        ) {
            contact.put("givenName", it.string(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))
            contact.put("familyName", it.string(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME))
            contact.put("middleName", it.string(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME))
        }
    }

    fun addBirthday(id: String, contentResolver: ContentResolver, contact: JSONObject) {
        forEachRow(id, contentResolver, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE) {
            // Only birthday events count, so an anniversary row is skipped, and with several
            // birthday rows the last one stays.
            if (it.int(ContactsContract.CommonDataKinds.Event.TYPE) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                contact.put("birthday", it.string(ContactsContract.CommonDataKinds.Event.START_DATE))
            }
        }
    }

    fun addCompany(id: String, contentResolver: ContentResolver, contact: JSONObject) {
        // One field per contact, so with several organization rows the last company read is kept.
        forEachRow(id, contentResolver, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE) {
            contact.put("companyName", it.string(ContactsContract.CommonDataKinds.Organization.COMPANY))
        }
    }

    /**
     * The contact's rows of one MIME type as objects of the value under [valueKey] and its type's
     * label, upper-cased, with "CUSTOM" for custom rows.
     */
    private fun labelledRows(
        activity: Activity, id: String, contentResolver: ContentResolver, mimeType: String,
        typeColumn: String, valueColumn: String, valueKey: String,
        typeLabel: (Resources, Int, CharSequence) -> CharSequence
    ): JSONArray {
        // One object per row in cursor order, and an empty array, not null, when the contact has
        // no rows of this kind.
        val rows = JSONArray()
        forEachRow(id, contentResolver, mimeType) {
            // The label text comes from the activity's resources, so it follows the device
            // language, while uppercase ignores the locale; a mobile phone row gives MOBILE.
            val label = typeLabel(activity.resources, it.int(typeColumn), "Custom").toString().uppercase()
            rows.put(JSONObject().apply {
                put("label", label)
                // A null value removes the key, leaving an object with only the label.
                put(valueKey, it.string(valueColumn))
            })
        }
        return rows
    }

    fun phoneNumbers(activity: Activity, id: String, contentResolver: ContentResolver): JSONArray =
        labelledRows(
            activity, id, contentResolver, Phone.CONTENT_ITEM_TYPE, Phone.TYPE, Phone.NUMBER,
            "phoneNumber", Phone::getTypeLabel
        )

    fun emailAddresses(activity: Activity, id: String, contentResolver: ContentResolver): JSONArray =
        labelledRows(
            activity, id, contentResolver, Email.CONTENT_ITEM_TYPE, Email.TYPE, Email.ADDRESS,
            "emailAddress", Email::getTypeLabel
        )

    /**
     * Postal rows are read as the one formatted address, not as their separate parts.
     */
    fun postalAddresses(activity: Activity, id: String, contentResolver: ContentResolver): JSONArray =
        labelledRows(
            activity, id, contentResolver, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE,
            StructuredPostal.FORMATTED_ADDRESS, "postalAddress", StructuredPostal::getTypeLabel
        )
}
