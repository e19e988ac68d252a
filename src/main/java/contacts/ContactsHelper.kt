/*
 * Reads the device address book for a caller identified by a callback string. It returns either
 * every contact's data or one contact the user chooses in the system picker, and replies through
 * ContactDetails.sendResult or sendError. Both public entry points first go through
 * requestPermission, which stores a permission callback and checks or requests READ_CONTACTS; the
 * picker path then stores a second callback and starts the pick activity. Results from the two
 * launchers registered at construction reach those stored callbacks through the companion's
 * deliver functions. Provider reads run on the IO dispatcher in the activity's lifecycleScope, and
 * every reply is posted back on the main dispatcher.
 */
package contacts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor casts the activity to ComponentActivity to register both launchers, so a
 * different activity type throws ClassCastException. Under androidx rules, registration must
 * happen before the activity reaches STARTED, or it throws IllegalStateException.
 */
class ContactsHelper(activity: Activity) {
    companion object {
        /**
         * Lets PickContactPermissionCallback, which holds only a helper reference, start the
         * picker on that helper once permission is granted.
         */
        private fun launchContactPicker(helper: ContactsHelper, callback: ActivityResultCallback) {
            helper.launchPicker(callback)
        }

        /**
         * Called from permissionLauncher's result. It hands the answer to whichever permission
         * callback requestPermission stored last, and drops it if none is set.
         */
        private fun deliverPermissionResult(helper: ContactsHelper, granted: Boolean) {
            helper.permissionCallback?.onResult(granted)
        }

        /**
         * Called from pickContactLauncher's result. It forwards to the listener stored by
         * launchPicker, and drops the result if none is set.
         */
        private fun deliverPickResult(helper: ContactsHelper, result: ActivityResult) {
            helper.resultCallback?.onResult(result)
        }
    }

    /**
     * There is one slot per request kind. A new request made before the previous result arrives
     * replaces the stored callback, so the pending result is handled by the newer callback.
     */
    private var permissionCallback: PermissionResultCallback? = null
    private var resultCallback: ActivityResultCallback? = null
    /**
     * Passes the system dialog's granted flag to deliverPermissionResult for this instance.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        (activity as ComponentActivity).registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted -> deliverPermissionResult(this, granted) }
    /**
     * Receives the picker's ActivityResult, with its result code and returned Intent, and passes
     * it to deliverPickResult.
     */
    private val pickContactLauncher: ActivityResultLauncher<Intent> =
        (activity as ComponentActivity).registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> deliverPickResult(this, result) }

    interface ActivityResultCallback {
        fun onResult(result: ActivityResult)
    }

    interface PermissionResultCallback {
        fun onResult(granted: Boolean)
    }

    /**
     * Answers the permission step of getAllContacts. On refusal it reports an error at once; on
     * grant it reads all wanted contact data in a single query and sends it as a JSON array under
     * the key "contacts".
     */
    private class AllContactsPermissionCallback(
        private val activity: Activity, private val callback: String
    ) : PermissionResultCallback {
        override fun onResult(granted: Boolean) {
            if (!granted) {
                ContactDetails.sendError(activity, callback, "Contacts permission not granted.")
                return
            }

            (activity as? AppCompatActivity)?.lifecycleScope?.launch(Dispatchers.IO) {
                // The selection expands to one placeholder per MIME type, six here, giving
                // "mimetype IN (?,?,?,?,?,?)", with the types bound as selection arguments.
                // Sorting by contact ID keeps each contact's rows together. Because lifecycleScope
                // is cancelled when the activity is destroyed, a read still running at that point
                // sends neither a result nor an error.
                try {
                    // Define the MIME types for which we need contact data.
                    val mimeTypes = arrayOf(
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                    )

                    // Define the columns we want to retrieve from the contacts provider.
                    val projection = arrayOf(
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.MIMETYPE,
                        // StructuredName
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                        // Event
                        ContactsContract.CommonDataKinds.Event.START_DATE,
                        // Organization
                        ContactsContract.CommonDataKinds.Organization.COMPANY,
                        // Phone
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        // Email
                        ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        // StructuredPostal
                        ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE
                    )

                    // Construct the selection query to filter for our desired MIME types.
                    val selection =
                        "${ContactsContract.Data.MIMETYPE} IN (${mimeTypes.joinToString { "?" }})"

                    // Perform the query to get all contact data.
                    val cursor = activity.contentResolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        projection,
                        selection,
                        mimeTypes,
                        "${ContactsContract.Data.CONTACT_ID} ASC"
                    )

                    // Use a map to group all data by the contact's ID.
                    val contactsMap = mutableMapOf<String, JSONObject>()

                    // A null cursor skips the loop, and an empty array is sent. The use block
                    // closes the cursor even when a row throws.
                    cursor?.use {
                        while (it.moveToNext()) {
                            val contactId =
                                it.getString(it.getColumnIndex(ContactsContract.Data.CONTACT_ID))
                            val mimeType =
                                it.getString(it.getColumnIndex(ContactsContract.Data.MIMETYPE))

                            // Get the existing contact object or create a new one for this ID.
                            val contactObject = contactsMap.getOrPut(contactId) { JSONObject() }

                            // Name, birthday and company are set with put, so if a contact has
                            // several such rows, the last one read wins. Phones, emails and postal
                            // addresses are appended to arrays instead.
                            when (mimeType) {
                                // Process name data.
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                                    val givenName =
                                        it.getString(
                                            it.getColumnIndex(
                                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
                                            )
                                        )
                                    val familyName =
                                        it.getString(
                                            it.getColumnIndex(
                                                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
                                            )
                                        )
                                    val middleName =
                                        it.getString(
                                            it.getColumnIndex(
                                                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME
                                            )
                                        )
                                    // JSONObject.put with a null value removes the key, so a
                                    // missing name part leaves no key rather than a null entry.
                                    // For example, a contact with no middle name has only
                                    // givenName and familyName.
                                    contactObject.put("givenName", givenName)
                                    contactObject.put("familyName", familyName)
                                    contactObject.put("middleName", middleName)
                                }
                                // Process birthday data.
                                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE -> {
                                    // Event rows of any type other than birthday are read here but
                                    // ignored.
                                    val eventType =
                                        it.getInt(it.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE))
                                    if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                                        val startDate =
                                            it.getString(
                                                it.getColumnIndex(
                                                    ContactsContract.CommonDataKinds.Event.START_DATE
                                                )
                                            )
                                        // START_DATE is stored as the provider's string, without
                                        // any parsing.
                                        contactObject.put("birthday", startDate)
                                    }
                                }
                                // Process company/organization data.
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                                    val company =
                                        it.getString(
                                            it.getColumnIndex(
                                                ContactsContract.CommonDataKinds.Organization.COMPANY
                                            )
                                        )
                                    contactObject.put("companyName", company)
                                }
                                // Process phone number data.
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                                    val phoneNumber =
                                        it.getString(
                                            it.getColumnIndex(
                                                ContactsContract.CommonDataKinds.Phone.NUMBER
                                            )
                                        )
                                    val labelType =
                                        it.getInt(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))
                                    // getTypeLabel gives the localized name of a standard type;
                                    // for example, TYPE_MOBILE gives "Mobile" in an English
                                    // locale, which uppercase turns into "MOBILE". For the custom
                                    // type it returns the passed "Custom", so any custom label set
                                    // on the contact is reported as "CUSTOM".
                                    val label =
                                        ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                            activity.resources, labelType, "Custom"
                                        )
                                            .toString().uppercase()
                                    val phoneObject = JSONObject().apply {
                                        put("label", label)
                                        put("phoneNumber", phoneNumber)
                                    }
                                    // The array is created on a contact's first phone row. A
                                    // contact with no phones therefore has no phoneNumbers key at
                                    // all.
                                    if (!contactObject.has("phoneNumbers")) {
                                        contactObject.put("phoneNumbers", JSONArray())
                                    }
                                    contactObject.optJSONArray("phoneNumbers")?.put(phoneObject)
                                }
                                // Process email address data.
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                                    val emailAddress =
                                        it.getString(
                                            it.getColumnIndex(
                                                ContactsContract.CommonDataKinds.Email.ADDRESS
                                            )
                                        )
                                    val labelType =
                                        it.getInt(it.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))
                                    // Uses the same label rule as for phones, with Email's type
                                    // names; for example, TYPE_WORK becomes "WORK".
                                    val label =
                                        ContactsContract.CommonDataKinds.Email.getTypeLabel(
                                            activity.resources, labelType, "Custom"
                                        )
                                            .toString().uppercase()
                                    val emailObject = JSONObject().apply {
                                        put("label", label)
                                        put("emailAddress", emailAddress)
                                    }
                                    // Created on the first email row, so a contact without emails
                                    // has no emailAddresses key.
                                    if (!contactObject.has("emailAddresses")) {
                                        contactObject.put("emailAddresses", JSONArray())
                                    }
                                    contactObject.optJSONArray("emailAddresses")?.put(emailObject)
                                }
                                // Process postal address data.
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> {
                                    val formattedAddress =
                                        it.getString(
                                            it.getColumnIndex(
                                                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS
                                            )
                                        )
                                    val labelType =
                                        it.getInt(it.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE))
                                    // Uses the same label rule with postal type names; for
                                    // example, TYPE_HOME becomes "HOME". A contact without postal
                                    // rows gets no postalAddresses key.
                                    val label =
                                        ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(
                                            activity.resources,
                                            labelType,
                                            "Custom"
                                        )
                                            .toString().uppercase()
                                    val addressObject = JSONObject().apply {
                                        put("postalAddress", formattedAddress)
                                        put("label", label)
                                    }
                                    if (!contactObject.has("postalAddresses")) {
                                        contactObject.put("postalAddresses", JSONArray())
                                    }
                                    contactObject.optJSONArray("postalAddresses")?.put(addressObject)
                                }
                            }
                        }
                    }

                    // Create a JSONArray and add all the processed contact objects from the map.
                    val contactsArray = JSONArray()
                    // mutableMapOf keeps insertion order, so the array follows the ascending
                    // contact ID order of the query.
                    contactsMap.forEach { (_, contact) ->
                        contactsArray.put(contact)
                    }
                    // The reply is switched to the main dispatcher, while the mapping above stays
                    // on IO.
                    withContext(Dispatchers.Main) {
                        ContactDetails.sendResult(
                            activity, callback, "contacts", contactsArray
                        )
                    }
                } catch (e: Exception) {
                    // Any exception from the query or the row loop becomes an error reply carrying
                    // its message, or a fixed text when the message is null.
                    Log.e("ContactsHelper", "getAllContacts: onResult: ", e)
                    withContext(Dispatchers.Main) {
                        ContactDetails.sendError(
                            activity, callback, e.message ?: "Unexpected error occurred."
                        )
                    }
                }
            } ?: Log.e(
                "ContactsHelper",
                "getAllContacts: onResult: Unable to cast activity to AppCompatActivity."
            ).also {
                // Reached only when the cast to AppCompatActivity fails, since a successful launch
                // returns a Job and skips the elvis branch. Log.e's return value carries the also
                // block, so the error is sent after logging.
                ContactDetails.sendError(
                    activity, callback, "Unexpected error occurred."
                )
            }
        }
    }

    /**
     * Handles the permission step of pickContact. On grant it starts the system picker through the
     * companion, with a PickContactResultListener bound to the same activity and callback string.
     */
    private class PickContactPermissionCallback(
        private val activity: Activity,
        private val callback: String,
        private val helper: ContactsHelper
    ) : PermissionResultCallback {
        override fun onResult(granted: Boolean) {
            if (granted) {
                launchContactPicker(helper, PickContactResultListener(activity, callback))
            } else {
                ContactDetails.sendError(activity, callback, "Contacts permission not granted.")
            }
        }
    }

    /**
     * Turns the picker's ActivityResult into one contact object, sent under the key "contact".
     */
    private class PickContactResultListener(
        private val activity: Activity, private val callback: String
    ) : ActivityResultCallback {
        override fun onResult(result: ActivityResult) {
            // RESULT_CANCELED (0) gives "Cancelled by the user.". Any other code except RESULT_OK
            // (-1) gets a generic message; for example, code 2 yields "Unexpected error occurred.
            // Error code: 2".
            if (result.resultCode == Activity.RESULT_CANCELED) {
                ContactDetails.sendError(activity, callback, "Cancelled by the user.")
                return
            }
            if (result.resultCode != Activity.RESULT_OK) {
                ContactDetails.sendError(
                    activity,
                    callback,
                    "Unexpected error occurred. Error code: ${result.resultCode}"
                )
                return
            }

            (activity as? AppCompatActivity)?.lifecycleScope?.launch(Dispatchers.IO) {
                // Runs on IO in lifecycleScope, so destroying the activity mid-read cancels it
                // with no reply sent.
                try {
                    // If RESULT_OK arrives without a data URI, the coroutine ends without sending
                    // a result or an error.
                    val contactUri = result.data?.data ?: return@launch
                    val contact = JSONObject()
                    val contentResolver = activity.contentResolver

                    // Only the first row of the picked URI is read. If the cursor is null or
                    // empty, contact stays empty and "{}" is still sent as a successful result.
                    contentResolver.query(
                        contactUri, arrayOf(
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME
                        ), null, null, null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val id =
                                cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                            // The contact's _ID, read as a string, is passed with the resolver to
                            // each ContactDetails call. The three add calls receive contact
                            // directly, while the three list results are stored under the same key
                            // names that getAllContacts uses.
                            ContactDetails.addNames(id, contentResolver, contact)
                            ContactDetails.addBirthday(id, contentResolver, contact)
                            ContactDetails.addCompany(id, contentResolver, contact)
                            contact.put(
                                "phoneNumbers",
                                ContactDetails.phoneNumbers(activity, id, contentResolver)
                            )
                            contact.put(
                                "emailAddresses",
                                ContactDetails.emailAddresses(activity, id, contentResolver)
                            )
                            contact.put(
                                "postalAddresses",
                                ContactDetails.postalAddresses(activity, id, contentResolver)
                            )
                        }
                    }

                    // The reply is posted on the main dispatcher, matching the getAllContacts
                    // path.
                    withContext(Dispatchers.Main) {
                        ContactDetails.sendResult(activity, callback, "contact", contact)
                    }
                } catch (e: Exception) {
                    Log.e("ContactsHelper", "pickContact: onResult: ", e)
                    withContext(Dispatchers.Main) {
                        ContactDetails.sendError(
                            activity, callback, e.message ?: "Unexpected error occurred."
                        )
                    }
                }
            } ?: Log.e(
                "ContactsHelper",
                "pickContact: onResult: Unable to cast activity to AppCompatActivity."
            ).also {
                ContactDetails.sendError(
                    activity, callback, "Unexpected error occurred."
                )
            }
        }
    }

    /**
     * The callback is stored before the check, so it is in place when deliverPermissionResult
     * fires after the dialog. If permission is already held, the callback runs synchronously on
     * the caller's thread and no dialog is shown.
     */
    private fun requestPermission(activity: Activity, callback: PermissionResultCallback) {
        permissionCallback = callback
        if (hasContactsPermission(activity)) {
            callback.onResult(true)
        } else {
            permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    /**
     * Stores the listener, then launches ACTION_PICK on Contacts.CONTENT_URI. The picker's reply
     * returns through pickContactLauncher to this stored listener.
     */
    private fun launchPicker(callback: ActivityResultCallback) {
        resultCallback = callback
        pickContactLauncher.launch(
            Intent(
                Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI
            )
        )
    }

    /**
     * The activity passed should be an AppCompatActivity. Otherwise, after permission is granted,
     * only an error is sent, because the coroutine cannot be launched.
     */
    fun getAllContacts(activity: Activity, callback: String) {
        requestPermission(activity, AllContactsPermissionCallback(activity, callback))
    }

    /**
     * Only checks READ_CONTACTS and never prompts. requestPermission uses it to skip the dialog
     * when access is already held.
     */
    fun hasContactsPermission(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(
            activity, Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Passes this helper, so that once READ_CONTACTS is granted the permission callback can launch
     * the picker through this instance's registered launcher.
     */
    fun pickContact(activity: Activity, callback: String) {
        requestPermission(
            activity, PickContactPermissionCallback(
                activity, callback, this
            )
        )
    }
}
