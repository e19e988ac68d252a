/*
 * Hooks the platform backup service so that the one preferences file named user_preferences_backup
 * is saved and restored with the app's data.
 */
package app.localsettings;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the persistent preferences; the non-persistent ones stay on the device.
 */
public class PreferencesBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        // The first string is the key the backup data is filed under and the second the
        // preferences file; restore matches data to helpers by that key.
        addHelper("user_preferences_backup", new SharedPreferencesBackupHelper(this, "user_preferences_backup"));
    }
}
