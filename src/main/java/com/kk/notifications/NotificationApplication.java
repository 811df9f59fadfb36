package com.kk.notifications;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA reads these settings at init. DIALOG mode asks the user before a crash report is sent,
 * using the string resources below.
 */
@ReportsCrashes(
        formKey = "",
        mailTo = "crash-reports@example.com",
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info, //optional. default is a warning sign
        resDialogTitle = R.string.crash_dialog_title, //optional. default is your application name
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, //optional. when defined, adds a user text field input with this text resource as a label
        resDialogOkToast = R.string.crash_dialog_ok_toast
)

public class NotificationApplication extends Application {
	@Override
	public void onCreate() {
		// ACRA is set up in onCreate so crash reporting is active before other components start.
		super.onCreate();
		// The following line triggers the initialization of ACRA
		ACRA.init(this);
	}
}
