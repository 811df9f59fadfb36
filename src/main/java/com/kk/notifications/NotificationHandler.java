/*
 * Keeps a tap target (pending intent) and a big icon for each notification, keyed by notification
 * id, and uses them to open the notification's app when it is tapped. init must run first: it
 * creates both SparseArrays and registers the receiver, and every other method reads those arrays.
 * Senders fill the arrays by broadcasting the resource action with an id and the data.
 * handleOpenNotification either sends the stored intent directly or, on the lock screen, passes it
 * on by broadcast. destory empties both arrays, unregisters the receiver and drops the context, so
 * init is needed again before reuse.
 */
package com.kk.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.SparseArray;
import android.widget.Toast;

import com.kk.notifications.util.AppUtil;

import java.util.ArrayList;

public class NotificationHandler {
    private Context mContext;
    /**
     * Maps notification id to the intent sent when that notification is opened.
     */
    private SparseArray<PendingIntent> mNotificationPendingIntentSparseArray = null;
    /**
     * Public, so callers can read or change it directly as well as through getNotificationBigIcon.
     */
    public SparseArray<Bitmap> mNotificationBigIconSparseArray = null;
    private BroadcastReceiver mNotificationHandlerReceiver = null;

    private final String TAG = "lhj";

    public void init(Context contex) {
        mContext = contex;

        mNotificationPendingIntentSparseArray = new SparseArray<PendingIntent>();
        mNotificationBigIconSparseArray = new SparseArray<Bitmap>();

        initBroadcastReceiver();
    }

    @SuppressWarnings("deprecation")
    public void initBroadcastReceiver() {
        mNotificationHandlerReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the resource action stores data; any other action that reaches this
                // receiver is ignored.
                if (intent.getAction().equals("com.kk.notifications.action_handle_notification_resource")) {
                    int nId = intent.getIntExtra(KEY_NOTIFICATION_NID, 0);
                    PendingIntent pendingIntent = intent.getParcelableExtra(KEY_NOTIFICATION_PENDINGINTENT);
                    Bitmap BigIcon = intent.getParcelableExtra(KEY_NOTIFICATION_BIG_ICON);

                    // A missing id extra reads as 0, so id 0 is treated as no id and nothing is
                    // stored. A new value for an existing id replaces the old one, while a null
                    // extra leaves the old entry in place.
                    if (nId != 0) {
                        if (pendingIntent != null) {
                            mNotificationPendingIntentSparseArray.put(nId, pendingIntent);
                        }

                        if (BigIcon != null) {
                            mNotificationBigIconSparseArray.put(nId, BigIcon);
                        }
                    }
                }

            }
        };


        // Not exported, so no other app can hand in a pending intent that a tap would later send
        AppUtil.registerReceiverNotExported(mContext, mNotificationHandlerReceiver, new IntentFilter("com.kk.notifications.action_handle_notification_resource"));
        AppUtil.registerReceiverNotExported(mContext, mNotificationHandlerReceiver, new IntentFilter("com.kk.notifications.action_open_notification"));
    }

    /**
     * Removing an id that was never stored does nothing.
     */
    public void removeNotificationSparseArrayDataById(int nId) {
        try {
            mNotificationPendingIntentSparseArray.remove(nId);
            mNotificationBigIconSparseArray.remove(nId);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void removeNotificationSparseArrayDataByList(ArrayList<Integer> listId) {
        try {

            // Each Integer is unboxed here, so a null element throws, is caught below, and stops
            // the loop before the later ids are removed.
            for (int nId : listId) {
                mNotificationPendingIntentSparseArray.remove(nId);
                mNotificationBigIconSparseArray.remove(nId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeAllNotificationSparseArrayData() {
        try {
            mNotificationPendingIntentSparseArray.clear();
            mNotificationBigIconSparseArray.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no stored entry, pendingIntent is null, so send throws and control falls through to the
     * launcher fallback.
     */
    public void handleOpenNotification(int nId, String packageName) {
        PendingIntent pendingIntent = mNotificationPendingIntentSparseArray.get(nId);
        if (!AppUtil.isLocked) {
            try {
                pendingIntent.send(0);
            } catch (Exception e) {
                // Fall back to the app's launcher activity
                try {
                    // getLaunchIntentForPackage returns null for a package with no launcher
                    // activity; startActivity then throws, which leads to the dialer or toast
                    // branch.
                    Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                    mContext.startActivity(intent);
                } catch (Exception e2) {
                    if (packageName.equals("com.android.phone")) {
                        Intent i = new Intent(Intent.ACTION_DIAL);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(i);
                        // This return still runs the finally block, but it skips the three closing
                        // broadcasts at the end.
                        return;
                    } else {
                        e2.printStackTrace();
                        Toast.makeText(mContext, "Error - cannot launch app:" + packageName, Toast.LENGTH_SHORT).show();
                    }

                }
            } finally {
                // Runs on every unlocked path, so each stored intent is used at most once; the
                // locked branch keeps it.
                mNotificationPendingIntentSparseArray.remove(nId);
            }
        } else {

            // On the lock screen the intent is handed over by broadcast instead of being sent directly
            Intent sendIntent = new Intent("com.kk.notifications.action_open_notification_at_lockscreen");
            if (pendingIntent == null) {
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    // FLAG_IMMUTABLE only exists from Android M, so older versions pass 0. If
                    // there is no launch intent, the broadcast carries a null extra.
                    pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                }
            }
            sendIntent.putExtra(KEY_KKFLOAT_NOTIFY_PENDING_INTENT, pendingIntent);
            mContext.sendBroadcast(sendIntent);

        }


        // These broadcasts close the notification list and removal views and refresh the floating
        // view after a tap.
        mContext.sendBroadcast(new Intent("com.kk.notifications.action_close_notify_listview"));
        mContext.sendBroadcast(new Intent("com.kk.notifications.action_close_remove_notify_view"));
        mContext.sendBroadcast(new Intent("com.kk.notifications.action_update_notify_float"));


    }


    /**
     * Returns null when no icon was stored for the id.
     */
    public Bitmap getNotificationBigIcon(int nId) {
        return mNotificationBigIconSparseArray.get(nId);
    }


    public void unRegisterReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed here.
            mContext.unregisterReceiver(mNotificationHandlerReceiver);
        } catch (Exception e) {
        }
    }

    public void destory() {
        mNotificationPendingIntentSparseArray.clear();
        mNotificationBigIconSparseArray.clear();
        unRegisterReceiver();
        mContext = null;
    }

    /**
     * The extra keys below are shared with the code that sends the resource broadcast.
     */
    public static final String KEY_NOTIFICATION_PENDINGINTENT = "key_notification_pendingintent";

    public static final String KEY_NOTIFICATION_BIG_ICON = "key_notification_big_icon";

    public static final String KEY_NOTIFICATION_PACKAGENAME = "key_notification_packagename";
    public static final String KEY_NOTIFICATION_NID = "key_notification_nid";

    /**
     * Key for the pending intent carried by the lock-screen broadcast.
     */
    public static final String KEY_KKFLOAT_NOTIFY_PENDING_INTENT = "key_KKFloatNotify_pendind_intent";


}
