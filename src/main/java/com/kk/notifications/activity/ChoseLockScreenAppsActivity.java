/*
 * Lists launcher apps plus a built-in "android_lock_screen" entry pinned at the top, each with a
 * radio button, so the user can pick which one is used as the lock screen. onCreate reads the
 * saved key_lock_screen_chose_apps string and starts loadAppsListTask, which builds mApps on a
 * worker thread. Its onPostExecute parses the saved string into mSelectPkgs, sorts chosen apps
 * first, inserts the built-in entry and attaches SelectorAdapter. The Done and Cancel bar is
 * hidden, so a row tap stores the choice, sets RESULT_OK and finishes.
 */
package com.kk.notifications.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.kk.notifications.R;
import com.kk.notifications.common.AppInfo;
import com.kk.notifications.util.AppUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChoseLockScreenAppsActivity extends Activity implements View.OnClickListener {
    public static final String tag = "ChoseAppsActivity";
    private ArrayList<AppInfo> mApps;
    private ListView mListView;
    private SelectorAdapter mSelectorAdapter;
    private Drawable mDefaultDrawable;
    private ArrayList<String> mSelectPkgs = new ArrayList<String>();
    private String mPkgs;
    private ProgressDialog mApplyThemeProgressDialog;
    private LinearLayout mButtonLayout;
    /**
     * Same text that serves as both package and class name of the pinned entry built in
     * onPostExecute.
     */
    public static final String ANDROID_LOCK_SCREEN = "android_lock_screen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applist_activity);
        // Read on the main thread before the task starts, so bindOldData in onPostExecute sees it.
        mPkgs = getSharedPreferences("sp_kk_notify",
                Context.MODE_MULTI_PROCESS).getString(
                "key_lock_screen_chose_apps", null);
        // 1. 加载apks并设置到list中
        new loadAppsListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        showApplyThemeProgressDialog();
        mDefaultDrawable = null;
        mListView = (ListView) findViewById(R.id.appList);
        mButtonLayout = (LinearLayout) findViewById(R.id.button_layout);
        initTitle();
        initTopLayout();
    }

    private class loadAppsListTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... flags) {
            // Builds one AppInfo per launcher activity, loading icons and labels off the main
            // thread.
            mApps = new ArrayList<AppInfo>();
            List<ResolveInfo> resolveInfos = AppUtil.getAppsInfo(ChoseLockScreenAppsActivity.this);
            for (ResolveInfo info : resolveInfos) {
                AppInfo appInfo = new AppInfo();
                ComponentName componentName = new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name);
                appInfo.componentName = componentName;
                appInfo.iconDrawable = info.loadIcon(getPackageManager());
                appInfo.title = info.loadLabel(getPackageManager()).toString();
                mApps.add(appInfo);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mApplyThemeProgressDialog != null) {
                mApplyThemeProgressDialog.dismiss();
            }
            // Must run before the sort, because the comparator reads mSelectPkgs.
            bindOldData();
            Collections.sort(mApps, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    // Chosen entries sort first, then by collator order of trimmed titles, then by
                    // ComponentName. An unchosen lhs against a chosen rhs keeps 1, and a null on
                    // either side gives 0.
                    int j = 1;
                    if ((lhs != null) && (rhs != null)) {
                        Collator collator = Collator.getInstance();
                        boolean f = false;
                        boolean s = false;
                        if (mSelectPkgs != null && !mSelectPkgs.isEmpty()) {
                            if (mSelectPkgs.indexOf(lhs.componentName.getPackageName()) > -1) {
                                f = true;
                            } else {
                                f = false;
                            }
                            if (mSelectPkgs.indexOf(rhs.componentName.getPackageName()) > -1) {
                                s = true;
                            } else {
                                s = false;
                            }
                        }
                        if (f && !s) {
                            j = -1;
                        } else if (!s || f) {
                            j = collator.compare(lhs.title.trim(), rhs.title.trim());
                            if (j == 0) {
                                j = lhs.componentName.compareTo(rhs.componentName);
                            }
                        }
                    } else {
                        j = 0;
                    }
                    return j;
                }

            });

            // add android lock screen entrance;
            AppInfo appInfo = new AppInfo();
            // Added after sorting, so this entry sits at index 0 whatever its title or selection.
            // It matches a saved choice only when the stored string holds the same text.
            ComponentName componentName = new ComponentName("android_lock_screen",
                    "android_lock_screen");
            appInfo.componentName = componentName;
            appInfo.title = ChoseLockScreenAppsActivity.this
                    .getString(R.string.android_lock_screen_title);
            appInfo.iconDrawable = ChoseLockScreenAppsActivity.this.getResources()
                    .getDrawable(
                            R.drawable.icon_android_lock_screen);
            mApps.add(0, appInfo);

            mSelectorAdapter = new SelectorAdapter();
            mListView.setAdapter(mSelectorAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long rowId) {
                    ItemsClick(view);
                }
            });
        }
    };

    class SelectorAdapter extends BaseAdapter {
        public int getCount() {
            return mApps != null ? mApps.size() : 0;
        }

        public Object getItem(int position) {
            return mApps != null ? mApps.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Same row binding as a checkbox list but with a RadioButton. The row's tag holds the
         * AppInfo that ItemsClick reads back.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.chose_lock_screen_app_list_item,
                        parent, false);
            } else {
                view = convertView;
            }

            if (mApps != null) {
                final AppInfo info = mApps.get(position);
                final ImageView icon = (ImageView) view.findViewById(R.id.icon);
                final RadioButton box = (RadioButton) view.findViewById(R.id.mark);
                final TextView textView = (TextView) view.findViewById(R.id.appName);
                textView.setText(info.title);
                if (info.iconDrawable != null) {
                    icon.setImageDrawable(info.iconDrawable);
                } else {
                    icon.setImageDrawable(mDefaultDrawable);
                }
                box.setChecked(isChecked(info.componentName));
                view.setTag(info);
            }
            return view;
        }
    }

    private void showApplyThemeProgressDialog() {
        mApplyThemeProgressDialog = new ProgressDialog(this);
        mApplyThemeProgressDialog.setMessage(getResources().getString(R.string.theme_loading));
        mApplyThemeProgressDialog.show();

    }

    private void initTitle() {
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setTitle(getResources().getString(
                    R.string.chose_lock_screen_activity_title));
        }
    }

    /**
     * "a;b;" yields [a, b], because split drops trailing empty pieces.
     */
    private void bindOldData() {
        mSelectPkgs.clear();
        if (mPkgs != null) {
            String[] pkgs = mPkgs.split(";");
            for (int i = 0; i < pkgs.length; i++) {
                mSelectPkgs.add(pkgs[i]);
            }
        }
    }

    private void initTopLayout() {
        // The Done and Cancel bar is hidden here, so the listeners below are set on buttons the
        // user cannot see.
        mButtonLayout.setVisibility(View.GONE);
        Button done = (Button) findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnAppsStr();
                ChoseLockScreenAppsActivity.this.finish();
            }
        });
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChoseLockScreenAppsActivity.this.setResult(RESULT_CANCELED);
                ChoseLockScreenAppsActivity.this.finish();
            }
        });
    }

    /**
     * Joins mSelectPkgs into "a;b;" form and commits it under key_lock_screen_chose_apps. It is
     * reached only from the hidden Done button.
     */
    protected void returnAppsStr() {
        String appsStr = null;
            if (mSelectPkgs == null) {
                setResult(RESULT_CANCELED);
            } else {
                appsStr = appListComponentNameToString(mSelectPkgs);
                getSharedPreferences("sp_kk_notify",
                        Context.MODE_MULTI_PROCESS)
                        .edit()
                        .putString("key_lock_screen_chose_apps",
                                appsStr).commit();
                Log.d("hj", "appsStr:" + appsStr);
            }
    }

    private String appListComponentNameToString(ArrayList<String> apps) {
        StringBuffer pkgStr = new StringBuffer();
        if (apps != null) {
            for (String info : apps) {
                if (info != null) {
                    pkgStr.append(info.toString()).append(";");
                }
            }
        }
        return pkgStr.toString();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPkgs = null;
        mApps.clear();
        mApps = null;
        mDefaultDrawable = null;
        // Only a screen the user closed ends the process; a configuration change recreates it.
        if (isFinishing()) {
            System.exit(0);
        }
    }

    // 判断app是否已经被选中.
    boolean isChecked(ComponentName componentName) {
        if (mSelectPkgs != null) {
            return mSelectPkgs.contains(componentName.getPackageName());
        } else {
            return false;
        }
    }

    /**
     * First updates the in-memory set and the radio button. Then, whichever branch ran, it
     * replaces the saved value with the tapped package alone. For example, tapping an already
     * chosen "com.x" still stores "com.x". The screen then closes with RESULT_OK.
     */
    public void ItemsClick(View view) {
        // 1. 获取当前点击项的tag并判断是否已被选中，若没有则添加，否则移除。
        AppInfo item = (AppInfo) view.getTag();
        // 2. 获取选择框
        RadioButton cb = (RadioButton) view.findViewById(R.id.mark);
        // 3. 获取pkgName
        String pkg = item.componentName.getPackageName();
        if (isChecked(item.componentName)) {
            // Only the first occurrence is removed.
            mSelectPkgs.remove(pkg);
            cb.setChecked(false);
        } else {
            mSelectPkgs.add(pkg);
            cb.setChecked(true);
        }
        getSharedPreferences("sp_kk_notify",
                Context.MODE_MULTI_PROCESS).edit().
                putString("key_lock_screen_chose_apps", pkg).commit();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An event whose action equals 4 is consumed here after setting RESULT_CANCELED; every
        // other event takes the default dispatch.
        if (event.getAction() == 4){
            setResult(RESULT_CANCELED);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View view) {
        // Opens AppSettingsActivity for the package held in the clicked view's content
        // description. FLAG_ACTIVITY_NEW_TASK is needed because it starts from the application
        // context.
        Intent intent = new Intent(getApplicationContext(), AppSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle mBundle = new Bundle();
        mBundle.putString("com.kk.notifications.extra.packagename",
                (String) view.getContentDescription());
        intent.putExtras(mBundle);
        getApplicationContext().startActivity(intent);
    }
}
