/*
 * Shows a preference menu of OMA-DM actions for one subscription, with the subscription id passed
 * into a preference fragment through its arguments. The fragment inflates the menu and listens for
 * changes to the server list, broadcasting the chosen server URL and a matching proxy host to an
 * explicit receiver in the OMA-DM service package. Clicking the view-detail entry opens the radio
 * info screen, and clicking the reset entry opens the MSL prompt used for resetting. Both launches
 * carry the same subscription id.
 */
package com.android.sdm.plugins.sprintdm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.telephony.SubscriptionManager;
import android.util.Log;

public class SprintUpdateMenuActivity extends Activity {
    /**
     * Taken from the launching intent, or the default subscription when none was given.
     */
    private int mSubId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSubId = getIntent().getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());
        logd("SprintUpdateMenuActivity Created.", mSubId);
        setTitle(SprintDMHelper.getSettingsTitle(this, R.string.app_name, mSubId));

        // The subscription id is handed to the fragment through its constructor, which keeps it
        // in the fragment's arguments so that a restored fragment has it too.
        final PreferenceFragment preferenceFragment = new UpdateMenuPreferenceFragment(mSubId);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, preferenceFragment)
                .commit();
    }

    /**
     * Public and static so the framework can recreate it on its own after a configuration change
     * or process restart.
     */
    public static class UpdateMenuPreferenceFragment extends PreferenceFragment {
        private int mSubId;
        private Preference mViewDetail;
        private Preference mResetDefault;

        /**
         * Used by the framework when re-creating the fragment; the subscription id then comes from
         * the restored arguments.
         */
        public UpdateMenuPreferenceFragment() {
            super();
        }

        public UpdateMenuPreferenceFragment(int subId) {
            super();
            Bundle args = new Bundle();
            args.putInt(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);
            setArguments(args);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reads back the id stored by the one-argument constructor; when no id was stored,
            // getInt returns 0.
            mSubId = getArguments().getInt(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX);
            addPreferencesFromResource(R.xml.sprint_rtn_menu);

            mViewDetail = findPreference("sprint_view_detail");
            mResetDefault = findPreference("sprint_reset_default");

            // The cast relies on the menu XML declaring this key as a list preference.
            ListPreference omaServerPref = (ListPreference) findPreference("sprint_oma_server");
            omaServerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A value that is not a String is accepted without any broadcast.
                    if (newValue instanceof String) {
                        final String newUrl = (String) newValue;
                        logd("set server URL to " + newUrl, mSubId);
                        String newHostname;
                        // Exactly one known server URL maps to its own proxy host, and every other
                        // URL maps to the second host.
                        if ("https://provisioning.example/oma".equals(newUrl)) {
                            newHostname = "provisioning.example";
                        } else {
                            newHostname = "provisioning-lab.example";
                        }
                        logd("set proxy hostname to " + newHostname, mSubId);

                        String SET_SERVER_CONFIG_ACTION =
                                "com.android.omadm.service.set_server_config";
                        Intent intent = new Intent(SET_SERVER_CONFIG_ACTION);
                        // An explicit component means only that receiver gets the new server URL,
                        // proxy host and fixed server id.
                        intent.setComponent(new ComponentName("com.android.omadm.service",
                                "com.android.omadm.service.DMIntentReceiver"));
                        intent.putExtra("ServerURL", newUrl);
                        intent.putExtra("ProxyAddress", newHostname);
                        intent.putExtra("ServerID", "sprint");
                        getActivity().sendBroadcast(intent);
                    }
                    // Returning true lets the list preference store the new value whether or not a
                    // broadcast was sent.
                    return true;
                }
            });
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                Preference preference) {
            if (preference == mViewDetail) {

                Intent intent = new Intent(getActivity(), SprintRadioInfoActivity.class);
                // NEW_TASK lets the target start in its own task; the subscription id goes along
                // so it shows the same subscription.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
                getActivity().startActivity(intent);
                return true;

            }
            else if (preference == mResetDefault) {
                // Resetting starts with an activity that asks for the MSL first, for the same
                // subscription.
                Intent intent = new Intent(getActivity(), SprintGetMslForResetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
                getActivity().startActivity(intent);
                return true;
            }
            // Returning false hands every other preference back to default click handling.
            return false;
        }
    }

    private static void logd(String msg, int subId) {
        Log.d(SprintUpdateMenuActivity.class.getSimpleName(), "[SUBID" + subId + "] " + msg);
    }

}
