/*
 * Handles the telephony secret-code broadcast: it extracts the dialed code, finds the active
 * subscriptions whose UICC SprintDMHelper treats as Sprint, and runs the code against one of them.
 * On a single-phone device the code runs directly when exactly one such subscription exists. On a
 * multi-phone device a system-alert list dialog lets the user pick, even when only one
 * subscription qualifies. The click listener records the chosen index in DismissHandler before
 * dismissing, and DismissHandler.onDismiss then calls processSecretCode, which starts the activity
 * mapped to the code or starts SprintDMService for one separate code. Nothing happens unless the
 * receiver runs as the system user.
 */
package com.android.sdm.plugins.sprintdm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sprint dial codes receiver, used to process sprint specific dial codes.
 */
public class SprintDialCodeReceiver extends BroadcastReceiver {

    /**
     * Read-only after the static block, it maps each accepted code to a fully qualified activity
     * class name that processSecretCode loads with Class.forName. Two codes lead to the same
     * activity.
     */
    private static final Map<String, String> sSecretCodeClassMap;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("786", SprintUpdateMenuActivity.class.getName());
        map.put("66236", SprintUpdateMenuActivity.class.getName());
        map.put("72786", SprintScrtnActivity.class.getName());
        map.put("775", SprintUpdatePrlActivity.class.getName());
        sSecretCodeClassMap = Collections.unmodifiableMap(map);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SprintDMHelper.isRunningAsSystemUser()) {
            logd("Not run from system user, don't do anything.");
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            loge("intent action is null");
            return;
        }

        // Any other action falls through with no effect.
        if ("android.provider.Telephony.SECRET_CODE".equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) {
                loge("intent missing data");
                return;
            }

            String secretCode = uri.getSchemeSpecificPart();
            if (secretCode == null || secretCode.length() < 3) {
                Log.e("SprintDialCodeReceiver", "bad URI");
                return;
            }
            // This branch depends on how many phones the device supports, not on how many SIMs are
            // inserted or how many Sprint subscriptions were found.
            boolean multipleSubscriptions =
                    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getPhoneCount() > 1;
            // Skip the first two characters of the scheme-specific part.
            secretCode = secretCode.substring(2);
            // Both lists are filled in step, so index i of each describes the same subscription.
            Pair<List<String>, List<String>> subinfo = getSubscriptionInfo(context);
            List<String> simList = subinfo.first;
            List<String> subscriberList = subinfo.second;

            logd("multipleSubscriptions:" + multipleSubscriptions
                    + " subIdList.size():" + simList.size());
            if (!multipleSubscriptions) {
                // With zero or several Sprint subscriptions on a single-phone device, nothing runs
                // and only a log line is written.
                if (simList.size() == 1) {
                    // The string was built by String.valueOf from an int in getSubscriptionInfo,
                    // so parsing it back yields that subscription id.
                    int subId = Integer.valueOf(simList.get(0));
                    processSecretCode(context, secretCode, subId);
                } else {
                    logd("Can not find valid subId.");
                }
            } else {
                if (simList.size() >= 1) {
                    String[] subIdArray = new String[simList.size()];
                    subIdArray = simList.toArray(subIdArray);
                    String[] subInfoArray = new String[subscriberList.size()];
                    subInfoArray = subscriberList.toArray(subInfoArray);
                    // Both arrays come from lists built in step, so the dialog's names and the
                    // handler's ids line up entry for entry.
                    if (subIdArray != null && subInfoArray != null
                            && subIdArray.length == subInfoArray.length) {
                        showSimSelectionDialog(context, secretCode, subIdArray, subInfoArray);
                    } else {
                        logd("Can not find valid Sprint list.");
                    }
                } else {
                    logd("Can not find valid Sprint list.");
                    return;
                }
            }
        }
    }

    /**
     * A code found in the map starts its activity, and one fixed code instead starts
     * SprintDMService with the START_HFA action; anything else is only logged. In both started
     * cases the subscription id travels as the EXTRA_SUBSCRIPTION_INDEX extra.
     */
    private void processSecretCode(Context context, String secretCode, int subId) {
        Log.d("SprintDialCodeReceiver",
                "[SUBID" + subId + "] process secret code: " + secretCode);
        if (sSecretCodeClassMap.containsKey(secretCode)) {
            try {
                Class<?> cls = Class.forName(sSecretCodeClassMap.get(secretCode));
                Intent i = new Intent(context, cls);
                // NEW_TASK is required because the context here is not an activity but the
                // receiver's or the application context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);
                context.startActivity(i);
            } catch (ClassNotFoundException e) {
                loge(e.toString());
            }
        } else if ("873283".equals(secretCode)) {
            Log.d("SprintDialCodeReceiver",
                    "[SUBID" + subId + "] startService SprintDMService for ##UPDATE#");
            Intent i = new Intent(context, SprintDMService.class);
            i.setAction("com.android.sprintdm.action.START_HFA");
            i.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);
            context.startService(i);
        } else {
            Log.e("SprintDialCodeReceiver",
                    "[SUBID" + subId + "] unknown secret code " + secretCode);
        }
    }

    /**
     * Gets the subscription info list.
     *
     * @return sim ids list and subscriber name list.
     */
    private Pair<List<String>, List<String>> getSubscriptionInfo(Context context) {
        SubscriptionManager sm = (SubscriptionManager) context.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        // Only active subscriptions are considered. A null list from the system gives two empty
        // lists, which onReceive reports as no valid Sprint list.
        List<SubscriptionInfo> activeSubs = sm.getActiveSubscriptionInfoList();
        final List<String> simIdList = new ArrayList<>();
        final List<String> subscriberList = new ArrayList<>();
        if (activeSubs != null) {
            Iterator<SubscriptionInfo> iter = activeSubs.iterator();
            while (iter.hasNext()) {
                SubscriptionInfo subInfo = iter.next();
                if (SprintDMHelper.isUICCSprint(context, subInfo.getSubscriptionId())) {
                    simIdList.add(String.valueOf(subInfo.getSubscriptionId()));
                    subscriberList.add(SprintDMHelper.getDisplayName(subInfo));
                }
            }
        }

        return new Pair<List<String>, List<String>>(simIdList, subscriberList);
    }

    private int getAlertDialogTitleResId(String code) {
        if ("786".equals(code)) {
            return R.string.rtn_label;
        } else if ("66236".equals(code)) {
            return R.string.rtn_label;
        } else if ("72786".equals(code)) {
            return R.string.reset_device;
        } else if ("873283".equals(code)) {
            return R.string.update_prl_label;
        } else if ("775".equals(code)) {
            return R.string.update_prl_label;
        }
        return 0;
    }

    /**
     * Handles dismissal of the SIM selection dialog; the secret code is processed only
     * when the user has selected an item.
     */
    private class DismissHandler implements DialogInterface.OnDismissListener {
        private final Context mContext;
        private final String mCode;
        /**
         * This is a private copy of the ids given to the dialog, indexed the same way as the
         * dialog's items.
         */
        private String[] mSubIdArray;
        /**
         * -1 means no item was chosen. The cancel button dismisses without changing it, so
         * onDismiss then does nothing.
         */
        private int mSelectIndex = -1;

        DismissHandler(Context context, String secretCode, String[] subIdArray) {
            mContext = context;
            mCode = secretCode;
            if (subIdArray != null) {
                int size = subIdArray.length;
                mSubIdArray = new String[size];
                for (int i = 0; i < size; i++) {
                    mSubIdArray[i] = subIdArray[i];
                }
            }
        }

        /**
         * This must run before dismiss is requested, because onDismiss reads the index to decide
         * whether and for which subscription to act.
         */
        private void setSelected(int index) {
            SprintDialCodeReceiver.logd("selected item " + index);
            mSelectIndex = index;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mSelectIndex < 0) {
                return;
            }
            if (mSelectIndex <= mSubIdArray.length) {
                SprintDialCodeReceiver.logd("selected sim: " + mSubIdArray[mSelectIndex]);
            }

            int selectSubId = -1;
            // An empty id string leaves selectSubId at -1, which isUsableSubscriptionId rejects,
            // so nothing runs.
            if (!TextUtils.isEmpty(mSubIdArray[mSelectIndex])) {
                selectSubId = Integer.valueOf(mSubIdArray[mSelectIndex]);
            }

            if (SubscriptionManager.isUsableSubscriptionId(selectSubId)) {
                processSecretCode(mContext, mCode, selectSubId);
            }
        }
    }

    private void showSimSelectionDialog(Context context,
                String code, String[] subIdArray, String[] subInfoArray) {
        // The application context is kept because the dialog outlives this onReceive call, and
        // processSecretCode later starts an activity or the service from it.
        final DismissHandler dismissHandler =
                new DismissHandler(context.getApplicationContext(), code, subIdArray);

        int titleResId = getAlertDialogTitleResId(code);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.sim_selection_title);
        // The back key can't close the dialog, so the only ways out are picking an item or
        // pressing cancel, and both reach onDismiss.
        builder.setCancelable(false);

        builder.setItems(subInfoArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dismissHandler.setSelected(item);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();
        // A receiver has no activity window to attach to, so the dialog gets a system alert window
        // type to appear over whatever is on screen.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setOnDismissListener(dismissHandler);
        dialog.show();
    }

    /**
     * Static, so DismissHandler calls it through the outer class name.
     */
    private static void logd(String str) {
        Log.d("SprintDialCodeReceiver", str);
    }

    private static void loge(String str) {
        Log.e("SprintDialCodeReceiver", str);
    }
}
