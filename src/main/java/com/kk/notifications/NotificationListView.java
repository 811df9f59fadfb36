/*
 * Shows notification rows stored in a content provider as a drag-and-sort list that the user can
 * reorder, swipe away or tap. The constructor reads the display preferences and picks an item
 * layout. It then loads rows into a list that the adapter shares, registers one receiver and wires
 * the list listeners. Broadcasts received later make getNotifiyData clear and refill that list and
 * then notify the adapter. Each removal path deletes the provider row, drops the handler's data
 * and broadcasts to other components, and an empty list sends close broadcasts. destory must be
 * called to unregister the receiver and release the handler.
 */
package com.kk.notifications;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.notifications.common.NotificationData;
import com.kk.notifications.dragsort.DragSortListView;
import com.kk.notifications.provider.NotificationProvider;
import com.kk.notifications.provider.NotificationStore;
import com.kk.notifications.util.AppUtil;
import com.kk.notifications.util.NotificationColorUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationListView extends FrameLayout {
	private DragSortListView mDragSortListView;

	/**
	 * Stays null when the stored style value matches none of the cases in getStyle.
	 */
	private NofifierAdapter mNofifierAdapter = null;
	public NotificationHandler mNotificationHandler = null;

	/**
	 * The adapter is built on this same list and its getCount reads this list's size, so clearing
	 * or refilling it here changes what is shown once notifyDataSetChanged runs.
	 */
	public List<NotificationData> mNotifiArrayListData = null;
	public String NOTIFICATION_PKG_NAME = "notification_pkg_name";

	private boolean mQuerySingle = false;
	private boolean mDeleteNotify = false;
	private NotificationColorUtil mNotificationColorUtil = null;

	private final String KEY_NOTIFIVATION_TWO_LINE = "enable_notification_two_line";
	private final String KEY_DONT_SHOW_LASTEST_NOTIFICATION = "dont_show_lastest_notification";
	private final String KEY_STYLE = "notification_style";
	/**
	 * Written as notif_id into the test row; getView compares NotifiyId to it to show the launcher
	 * icon instead of looking up a big icon.
	 */
	private final int mNotifyTestId = 305419314;

	/**
	 * Screen density, used to turn the dip icon padding in getView into pixels.
	 */
	private float mDensity = 1.0f;
	private boolean enableNotificationTwoLine = false;
	private LayoutParams mSingleLineLayoutParams = null;
	private LayoutParams mTwoLineLayoutParams = null;
	private boolean mDontShowLastestNotification = false;

	public NotificationListView(Context context, AttributeSet attrs,
			boolean isQuerySingle) {
		super(context, attrs);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.notification_listview, this);
		mNotifiArrayListData = new ArrayList<NotificationData>();
		mNotificationHandler = new NotificationHandler();
		mNotificationHandler.init(context);
		mDensity = getContext().getResources().getDisplayMetrics().density;
		mNotificationColorUtil = NotificationColorUtil.getInstance(getContext());
		mSingleLineLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.single_line_height));
		mTwoLineLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.two_line_height));
		// Read only once; getView applies it only when it inflates a new row, so a later change to
		// the preference needs a new view.
		enableNotificationTwoLine = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(KEY_NOTIFIVATION_TWO_LINE, false);
		mDontShowLastestNotification = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(KEY_DONT_SHOW_LASTEST_NOTIFICATION, false);

		// Must run before getNotifiyData, whose finally block notifies the adapter and checks its
		// count only when the adapter is not null.
		getStyle(context);

		// If nothing is stored, this first load already sends the close broadcasts through
		// sendBroadcastWhenAdapterIsNull.
		getNotifiyData(isQuerySingle);

		// Both filters register the same receiver instance, and onReceive tells the two actions
		// apart.
		registerDataReceiver(new IntentFilter("com.kk.notifications.action_notifier_data_test"));
		registerDataReceiver(new IntentFilter("com.kk.notifications.action_notifier_test"));

		initListView();
	}

	private void registerDataReceiver(IntentFilter filter) {
		// From API 33 the receiver is registered as not exported, so other apps cannot deliver
		// these actions to it; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getContext().registerReceiver(mDataChangeBroadcastReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			getContext().registerReceiver(mDataChangeBroadcastReceiver, filter);
		}
	}

	/**
	 * The default is "l". The context parameter is passed to the adapter, while the preferences
	 * are read through getContext().
	 */
	private void getStyle(Context context) {
		String style = PreferenceManager.getDefaultSharedPreferences(
				getContext()).getString(KEY_STYLE, "l");
		switch (style) {
		case "holo":
			mNofifierAdapter = new NofifierAdapter(context,
					R.layout.notification_list_item_plain_light,
					mNotifiArrayListData);
			break;
		case "holodark":
			mNofifierAdapter = new NofifierAdapter(context,
					R.layout.notification_list_item_plain_dark,
					mNotifiArrayListData);
			break;
		case "l":
			mNofifierAdapter = new NofifierAdapter(context,
					R.layout.notification_list_item_android_l_light,
					mNotifiArrayListData);
			break;
		case "lblack":
			mNofifierAdapter = new NofifierAdapter(context,
					R.layout.notification_list_item_android_l_black,
					mNotifiArrayListData);
			break;
		case "ldark":
			mNofifierAdapter = new NofifierAdapter(context,
					R.layout.notification_list_item_android_l_dark,
					mNotifiArrayListData);
			break;
		case "ubuntu":
			mNofifierAdapter = new NofifierAdapter(context,
					R.layout.notification_list_item_ubuntu, mNotifiArrayListData);
			break;
		}
	}

	private void initListView() {
		mDragSortListView = (DragSortListView) findViewById(R.id.NotifierListView);
		// Drop reorders, remove handles swipes, and the scroll profile sets the auto-scroll speed
		// while dragging.
		mDragSortListView.setDropListener(onDrop);
		mDragSortListView.setRemoveListener(onRemove);
		mDragSortListView.setDragScrollProfile(ssProfile);

		mDragSortListView.setAdapter(mNofifierAdapter);
		mDragSortListView.setOnItemClickListener(clickListener);
	}

	private BroadcastReceiver mDataChangeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// The flags are stored in fields because getNotifiyData reads mDeleteNotify later.
			// Handler data for any listed ids is dropped before the reload.
			if (action.equals("com.kk.notifications.action_notifier_data_test")) {

				mQuerySingle = intent.getBooleanExtra(
						"key_notify_is_query_single", false);
				mDeleteNotify = intent.getBooleanExtra(
						"com.kk.notifications.action_notifier_is_delete", false);
				ArrayList<Integer> DeleteNIdList = intent
						.getIntegerArrayListExtra("com.kk.notifications.action_delete_notifier_nid");
				if (DeleteNIdList != null && DeleteNIdList.size() > 0) {
					mNotificationHandler
							.removeNotificationSparseArrayDataByList(DeleteNIdList);
				}
				getNotifiyData(mQuerySingle);
			} else if (action.equals("com.kk.notifications.action_notifier_test")) {
				// Clears every row stored under this app's own package, so repeated tests leave a
				// single test row.
				getContext().getContentResolver().delete(
						NotificationProvider.CONTENT_URI,
						"package_name = ? ",
						new String[] { getContext().getPackageName() });

				AppUtil.makeNewestItem(getContext().getPackageName(),
						getContext());
				String notifTitle = getResources().getString(
						R.string.notify_test_title);
				String notifText = getResources().getString(
						R.string.notify_test_content);
				int smallIconId = R.drawable.ic_action_action_settings;
				// kk is the 1 to 24 hour field, so a time just after midnight prints hour 24. The
				// month abbreviation follows the default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("MMM dd kk:mm");
				String nowTime = sdf.format(new Date());
				ContentValues cvResult = new ContentValues();
				cvResult.put("package_name", getContext()
						.getPackageName());
				cvResult.put("notif_id", mNotifyTestId);
				cvResult.put("notif_title", notifTitle);
				cvResult.put("notif_text", notifText);
				cvResult.put("notif_count", 1);
				cvResult.put("notif_small_icon_id", smallIconId);
				cvResult.put("notif_time", nowTime);

				getContext().getContentResolver().insert(
						NotificationProvider.CONTENT_URI, cvResult);
				// Reloads in single mode, reusing whatever mDeleteNotify the last data broadcast
				// set.
				getNotifiyData(true);
			}
		}
	};
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			// The new order lives only in the in-memory list because the adapter edits
			// mNotifiArrayListData directly; the next getNotifiyData rebuilds the order from the
			// provider.
			NotificationData item = mNofifierAdapter.getItem(from);

			mNofifierAdapter.remove(item);
			mNofifierAdapter.insert(item, to);
			refreshData();
		}
	};
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {

		@Override
		public void remove(int which) {
			// After the row is removed, sends the float-update and remove-callback broadcasts,
			// then the close broadcasts if nothing is left.
			if (mNofifierAdapter != null) {
				removeNotificationData(which);
				getContext().sendBroadcast(
						new Intent(
								"com.kk.notifications.action_update_notify_float"));
				getContext()
						.sendBroadcast(
								new Intent(
										"com.kk.notifications.action_remove_handle_callback"));
				sendBroadcastWhenAdapterIsNull(mNofifierAdapter.getCount());
			}
		}
	};

	private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {

		@Override
		public float getSpeed(float w, long t) {
			// w above 0.8 scrolls at count / 0.001, so 5 items give 5000. Otherwise speed is
			// linear, so w = 0.5 gives 5.
			if (w > 0.8f) {
				// Traverse all views in a millisecond
				return mNofifierAdapter.getCount() / 0.001F;
			} else {
				return 10.0f * w;
			}
		}
	};

	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {

				// The position indexes the shared list directly. An nid of 0 skips the open call.
				int nid = mNotifiArrayListData.get(position).nId;
				String pkgName = mNotifiArrayListData.get(position).PkgName;

				if (nid != 0) {
					mNotificationHandler.handleOpenNotification(nid, pkgName);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs in finally, so a tapped item is removed whether opening it succeeded or
				// threw.
				removeNotificationData(position);
			}
		}
	};

	/**
	 * Clears the list and refills it from the provider. Single mode looks up the row whose _id is
	 * "100", takes its package from column 1 and loads that package's other rows. Otherwise every
	 * row except _id "100" is loaded. Any exception is logged, and the finally block still
	 * broadcasts, refreshes and closes both cursors.
	 */
	private synchronized void getNotifiyData(boolean isQuerySingle) {
		if (mNotifiArrayListData != null) {
			mNotifiArrayListData.clear();
			Cursor cursor = null;
			Cursor SingleCursor = null;
			try {
				if (isQuerySingle) {
					cursor = getContext()
							.getContentResolver()
							.query(NotificationProvider.CONTENT_URI,
									NotificationStore.allColumns,
									"_id = ? ",
									new String[] { "100" }, null);
					int nId;
					int notifiyId;

					String pkgName;
					String notifTitle;
					String notifText;
					long smallIconId;
					String notifKey;
					String notifTime;
					String mSinglePkgName;
					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						mSinglePkgName = cursor.getString(1);
						SingleCursor = getContext()
								.getContentResolver()
								.query(NotificationProvider.CONTENT_URI,
										NotificationStore.allColumns,
										"package_name = ? and _id != ? ",
										new String[] { mSinglePkgName, "100" },
										null);

						// When the delete flag is set, the handler's data for that row is dropped.
						// Otherwise, unless the preference suppresses it, a broadcast asks for a
						// single-item list update.
						if (mDeleteNotify) {
							nId = cursor.getInt(0);
							if (nId != 0) {
								mNotificationHandler
										.removeNotificationSparseArrayDataById(nId);
							}
						} else if (!mDontShowLastestNotification) {
							getContext()
									.sendBroadcast(
											new Intent(
													"com.kk.notifications.action_update_notify_listview_for_one"));
						}
					}
					if (SingleCursor != null && SingleCursor.getCount() > 0) {

						SingleCursor.moveToFirst();
						while (SingleCursor.isAfterLast() == false) {
							// Columns are read by index: 0 row id, 1 package, 2 notification id, 3
							// title, 4 text, 6 small icon id, 7 key and 8 time. Column 5 is not
							// read.
							nId = SingleCursor.getInt(0);
							pkgName = SingleCursor.getString(1);
							notifiyId = SingleCursor.getInt(2);
							notifTitle = SingleCursor.getString(3);
							notifText = SingleCursor.getString(4);
							smallIconId = SingleCursor.getLong(6);
							notifKey = SingleCursor.getString(7);
							notifTime = SingleCursor.getString(8);

							addData(nId, pkgName, notifiyId, notifTitle,
									notifText, notifTime, smallIconId, notifKey);
							SingleCursor.moveToNext();
						}

					}

				} else {
					cursor = getContext()
							.getContentResolver()
							.query(NotificationProvider.CONTENT_URI,
									NotificationStore.allColumns,
									"_id != ? ",
									new String[] { "100" }, null);
					int nId;
					int notifiyId;

					String pkgName;
					String notifTitle;
					String notifText;
					long smallIconId;
					String notifKey;
					String notifTime;
					// Rows arrive in cursor order, but addData inserts each one at index 0, so the
					// last row ends up first.
					if (cursor != null && cursor.getCount() > 0) {

						cursor.moveToFirst();
						while (cursor.isAfterLast() == false) {
							nId = cursor.getInt(0);
							pkgName = cursor.getString(1);
							notifiyId = cursor.getInt(2);
							notifTitle = cursor.getString(3);
							notifText = cursor.getString(4);
							smallIconId = cursor.getLong(6);
							notifKey = cursor.getString(7);
							notifTime = cursor.getString(8);

							addData(nId, pkgName, notifiyId, notifTitle,
									notifText, notifTime, smallIconId, notifKey);
							cursor.moveToNext();
						}
					}
				}

			} catch (Exception e) {
				Log.e("NotifyList", "NotifyListView-Cursor-Excetion:" + e);
				e.printStackTrace();
			} finally {
				getContext().sendBroadcast(
						new Intent("com.kk.notifications.action_update_notify_float"));
				// Runs even when the query failed, so the float view is always told to update. The
				// adapter is told of every reload, and a list left empty closes the list views.
				if (mNofifierAdapter != null) {
					sendBroadcastWhenAdapterIsNull(mNofifierAdapter.getCount());
					refreshData();
				}
				if (cursor != null) {
					cursor.close();
				}
				if (SingleCursor != null) {
					SingleCursor.close();
				}
			}
		}
	}

	
	/**
	 * Builds one item and puts it at the head of the list; rows A, B, C added in turn end up as C,
	 * B, A.
	 */
	private void addData(int nId, String pkgName, int notifiyId,
			String notifTitle, String notifText, String notifTime, long smallIconId, String notifyKey) {

		NotificationData NotifiData = new NotificationData();
		NotifiData.nId = nId;
		NotifiData.NotifiyId = notifiyId;
		NotifiData.Title = notifTitle;
		NotifiData.Content = notifText;
		NotifiData.SmallIconId = smallIconId;
		NotifiData.PkgName = pkgName;
		NotifiData.Time = notifTime;
		NotifiData.NotifyKey = notifyKey;
		mNotifiArrayListData.add(0, NotifiData);
	}

	/**
	 * Inflates the layout chosen in getStyle and binds text and icons from the shared list.
	 */
	private class NofifierAdapter extends ArrayAdapter<NotificationData> {

		private int resId;
		private NotificationData notificationData;

		public NofifierAdapter(Context context, int resource,
				List<NotificationData> objects) {
			super(context, resource, objects);
			this.resId = resource;
		}

		@Override
		public int getCount() {
			// Returns 0 after destory has set the list to null.
			return mNotifiArrayListData != null ? mNotifiArrayListData.size()
					: 0;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			final ViewHolder viewHolder;
			// Inflates the row once and caches its child views in a holder kept in the view's tag.
			// Row height and max content lines are set only here, so recycled rows keep the
			// setting they were inflated with.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(resId, parent, false);
				convertView.setTag(viewHolder);

				viewHolder.title = (TextView) convertView
						.findViewById(R.id.text_title);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.text_content);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.text_time);

				viewHolder.bigIcon = (ImageView) convertView
						.findViewById(R.id.notification_icon_big);
				viewHolder.smallIcon = (ImageView) convertView
						.findViewById(R.id.notification_icon_small);

				viewHolder.listItemLayout = (RelativeLayout) convertView.findViewById(R.id.list_item_layout);
				if (enableNotificationTwoLine) {
					viewHolder.listItemLayout.setLayoutParams(mTwoLineLayoutParams);
					viewHolder.content.setMaxLines(2);
				} else {
					viewHolder.listItemLayout.setLayoutParams(mSingleLineLayoutParams);
					viewHolder.content.setMaxLines(1);
				}
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (mNotifiArrayListData != null) {
				try {
					notificationData = mNotifiArrayListData.get(position);
				} catch (ArrayIndexOutOfBoundsException e) {
					Log.e("NotifyList", "NotificationList.get(position)" + e);
				} catch (IndexOutOfBoundsException e) {
					Log.e("NotifyList", "NotificationList.get(position)" + e);
				}
				// 判断 NotifiData == null导致的崩溃
				if (notificationData != null) {
					if (notificationData.Title != null) {
						viewHolder.title.setText(notificationData.Title);
					}
					if (notificationData.Content != null) {
						viewHolder.content.setText(notificationData.Content);
						viewHolder.content.setVisibility(View.VISIBLE);
					} else {
						viewHolder.content.setText("");
						viewHolder.content.setVisibility(View.GONE);
					}
					if (notificationData.Time != null) {
						viewHolder.time.setText(notificationData.Time);
					}
					// Icons are set only when a small icon id is stored. The icon is looked up by
					// id in the posting package's resources and can be null if it is not found
					// there.
					if (notificationData.SmallIconId != 0) {

						Drawable smallIcon = getContext()
								.getPackageManager()
								.getDrawable(notificationData.PkgName, (int)notificationData.SmallIconId, null);
			
						Bitmap bigIcon = mNotificationHandler.getNotificationBigIcon(notificationData.nId);
						boolean isNotifyTest = false;
						if (notificationData.NotifiyId == mNotifyTestId) {
							isNotifyTest = true;
						}

						// With no big icon and not the test row, the small icon fills the big
						// image view. Grayscale icons are drawn over a grey background inset by 8
						// dip, other icons as they are, and the small overlay is hidden.
						if (bigIcon == null && !isNotifyTest) {
							boolean isGrayscaleIcon = mNotificationColorUtil
									.isGrayscaleIcon(smallIcon);

							if (isGrayscaleIcon) {

								Drawable[] layers = new Drawable[2];
								layers[0] = getResources().getDrawable(
										R.drawable.bg_grey);
								layers[1] = smallIcon;
								int padding = AppUtil.dip2pxForIcon(8.0f, mDensity);
								LayerDrawable layerDrawable = new LayerDrawable(
										layers);
								layerDrawable.setLayerInset(0, 0, 0, 0, 0);
								layerDrawable.setLayerInset(1, padding,
										padding, padding, padding);
								viewHolder.bigIcon
										.setImageDrawable(layerDrawable);
								viewHolder.smallIcon.setVisibility(View.GONE);
							} else {

								viewHolder.bigIcon
										.setImageDrawable(smallIcon);
								viewHolder.smallIcon.setVisibility(View.GONE);

							}

						} else {
							
							// The test row always shows the launcher icon; any other row wraps the
							// handler's bitmap.
							if (isNotifyTest) {
								viewHolder.bigIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
							} else {
								@SuppressWarnings("deprecation")
								BitmapDrawable drawable = new BitmapDrawable(bigIcon);
								viewHolder.bigIcon.setImageDrawable(drawable);
							}
							
							// The small icon is drawn as an overlay on a grey circle, inset by 5
							// dip on every side.
							if ((int) notificationData.SmallIconId != 0) {
								Drawable[] layers = new Drawable[2];
								layers[0] = getResources().getDrawable(
										R.drawable.circle_grey);

								layers[1] = smallIcon;

								LayerDrawable layerDrawable = new LayerDrawable(
										layers);
								int padding = AppUtil.dip2pxForIcon(5.0f, mDensity);
								layerDrawable.setLayerInset(0, 0, 0, 0, 0);
								layerDrawable.setLayerInset(1, padding,
										padding, padding, padding);
								viewHolder.smallIcon
										.setImageDrawable(layerDrawable);
								viewHolder.smallIcon
										.setVisibility(View.VISIBLE);

							} else {
								viewHolder.smallIcon.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			return convertView;
		}
	}

	private class ViewHolder {
		private TextView title;
		private TextView content;
		private TextView time;
		private ImageView bigIcon;
		private ImageView smallIcon;
		private RelativeLayout listItemLayout;
	}

	/**
	 * Acts only when the count is 0: it asks to close the list, remove the handle callback and
	 * close the remove view, in that order.
	 */
	private void sendBroadcastWhenAdapterIsNull(int count) {
		if (count == 0) {
			getContext().sendBroadcast(
					new Intent(
							"com.kk.notifications.action_close_notify_listview"));
			getContext().sendBroadcast(
					new Intent(
							"com.kk.notifications.action_remove_handle_callback"));
			getContext().sendBroadcast(
					new Intent(
							"com.kk.notifications.action_close_remove_notify_view"));
		}
	}

	public void destory() {

		// An exception here is swallowed. On a second call, unregisterReceiver throws, and by then
		// the handler is already null.
		try {
			getContext().unregisterReceiver(mDataChangeBroadcastReceiver);
			if (mNotificationHandler != null) {
				mNotificationHandler.destory();
				mNotificationHandler = null;
			}
		} catch (Exception e) {
		}
		if (mNofifierAdapter != null) {
			// ArrayAdapter.clear also empties the backing list, which is the shared list nulled
			// below.
			mNofifierAdapter.clear();
			mNofifierAdapter = null;
		}
		if (mNotifiArrayListData != null) {
			mNotifiArrayListData.clear();
			mNotifiArrayListData = null;
		}
	}

	/**
	 * Removes one item from the adapter, and with it from the shared list, then deletes its
	 * provider row by _id. On API 18 and above, when no remaining item has the same package, it
	 * also drops the handler data and broadcasts a targeted removal request. For example, with two
	 * items from one package, removing the first sends nothing and removing the second sends the
	 * request. refreshData runs in finally, even if a step fails.
	 */
	private void removeNotificationData(int which) {
		try {
			NotificationData notificationData = mNofifierAdapter.getItem(which);
			String pkgName = notificationData.PkgName;
			mNofifierAdapter.remove(notificationData);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				boolean isStillHaveData = false;
				for (int i = 0; i < mNofifierAdapter.getCount(); i++) {
					NotificationData data = mNofifierAdapter.getItem(i);
					if (data.PkgName.equals(pkgName)) {
						isStillHaveData = true;
					}
				}
				if (!isStillHaveData) {
					Intent intent = new Intent(
							"key_remove_specify_notification");
					// Setting the package restricts delivery to receivers in this app.
					intent.setPackage(getContext().getPackageName());
					intent.putExtra("key_extra_notify_id", notificationData.NotifiyId);
					intent.putExtra("key_extra_pkg_name", notificationData.PkgName);
					intent.putExtra("key_extra_notify_key", notificationData.NotifyKey);
					mNotificationHandler.removeNotificationSparseArrayDataById(notificationData.nId);
					getContext().sendBroadcast(intent);
				}
			}
			getContext().getContentResolver().delete(
					NotificationProvider.CONTENT_URI,
					"_id = ? ",
					new String[] { Integer.toString(notificationData.nId) });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {


			refreshData();
		}

	}


	/**
	 * Asks the list to lay out again, then tells the adapter its data changed; both steps skip
	 * when the view or adapter is null.
	 */
	private void refreshData() {
		if (mDragSortListView != null) {
			mDragSortListView.requestLayout();
		}

		if (mNofifierAdapter != null) {
			mNofifierAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns null once destory has run.
	 */
	public NotificationHandler getNotificationHandler() {
		return mNotificationHandler;
	}
}
