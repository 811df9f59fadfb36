/*
 * A themed dialog built from a fixed layout and set up through chainable setters that fill in and
 * reveal its parts: a prompt, a title bar, a custom content frame, and cancel, ok and play-store
 * buttons. The layout is set in the constructor, so the setters work before show(). The dialog
 * dismisses itself whenever its window loses focus.
 */
package com.kk.notifications.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kk.notifications.R;

public class CustomAlertDialog extends Dialog {
    Context mContext;
    private View mContentView;

    public CustomAlertDialog(Context context) {
        this(context, R.style.CustomAlertDialog);
    }

    public CustomAlertDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        setContentView(R.layout.customalertdialog);
        getWindow().getAttributes().gravity = Gravity.CENTER;
    }

    /**
     * Does nothing when the layout has no prompt view. The text is looked up through mContext's
     * resources.
     */
    public CustomAlertDialog setMessage(int promptId) {
        TextView tvMsg = (TextView) findViewById(R.id.prompt);
        if (tvMsg != null) {
            tvMsg.setText(mContext.getResources().getString(promptId));
            tvMsg.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public CustomAlertDialog setMessage(String msg) {
        TextView tvMsg = (TextView) findViewById(R.id.prompt);
        if (tvMsg != null) {
            tvMsg.setText(msg);
            tvMsg.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * Unlike setMessage, this does not null-check the title_layout lookup, so the layout must
     * contain it. The title bar is shown even when the inner text view is missing.
     */
    public CustomAlertDialog setCustomTitle(int promptId) {
        View layout = findViewById(R.id.title_layout);
        layout.setVisibility(View.VISIBLE);
        TextView tvMsg = (TextView) layout.findViewById(R.id.custom_title);
        if (tvMsg != null) {
            tvMsg.setText(mContext.getResources().getString(promptId));
        }
        return this;
    }

    public CustomAlertDialog setCustomTitle(String title) {
        View layout = findViewById(R.id.title_layout);
        layout.setVisibility(View.VISIBLE);
        TextView tvMsg = (TextView) layout.findViewById(R.id.custom_title);
        if (tvMsg != null) {
            tvMsg.setText(title);
        }
        return this;
    }

    /**
     * Shared by the public button setters. A button stays hidden until set, and setting it again
     * replaces its text and click listener.
     */
    private CustomAlertDialog setButton(int btnId, int textId, View.OnClickListener click) {
        Button btn = (Button) findViewById(btnId);
        if (btn != null) {
            btn.setVisibility(View.VISIBLE);
            btn.setText(mContext.getResources().getString(textId));
            btn.setOnClickListener(click);
        }
        return this;
    }

    private CustomAlertDialog setButton(int btnId, String text, View.OnClickListener click) {
        Button btn = (Button) findViewById(btnId);
        if (btn != null) {
            btn.setVisibility(View.VISIBLE);
            btn.setText(text);
            btn.setOnClickListener(click);
        }
        return this;
    }

    /**
     * Each call adds another child to the custom frame, and getView returns only the last view
     * added. Unlike the other setters, it is not chainable.
     */
    public void setView(View view) {
        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.custom);
        contentLayout.setVisibility(View.VISIBLE);
        contentLayout.addView(view);
        mContentView = view;
    }

    public View getView() {
        return mContentView;
    }

    public CustomAlertDialog setNegativeButton(int id, View.OnClickListener click) {
        return setButton(R.id.btn_cancel, id, click);
    }

    public CustomAlertDialog setNegativeButton(String text, View.OnClickListener click) {
        return setButton(R.id.btn_cancel, text, click);
    }

    public CustomAlertDialog setPositiveButton(int id, View.OnClickListener click) {
        return setButton(R.id.btn_ok, id, click);
    }

    public CustomAlertDialog setPositiveButton(String text, View.OnClickListener click) {
        return setButton(R.id.btn_ok, text, click);
    }

    public CustomAlertDialog setPlayStoreButton(int id, View.OnClickListener click) {
        return setButton(R.id.btn_play_store, id, click);
    }

    public CustomAlertDialog setPlayStoreButton(String text, View.OnClickListener click) {
        return setButton(R.id.btn_play_store, text, click);
    }

    /**
     * Losing focus to any other window, such as one opened from a button's click handler, closes
     * the dialog.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            dismiss();
        }
    }
}
