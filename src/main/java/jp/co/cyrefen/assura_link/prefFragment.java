/*
 * Settings screen built from the activity_settings_preferences XML resource; the framework stores
 * any changed value in the app's default shared preferences.
 */
package jp.co.cyrefen.assura_link;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class prefFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.activity_settings_preferences);
    }
}
