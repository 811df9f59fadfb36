package com.kk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TextView;

import com.kk.notifications.activity.ChoseAppsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as Android starts it after install: the Application, the launcher screen,
 * then the notification listener bound once notification access is granted. Two notifications
 * of another app are posted, and what the bubble and the list show is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppHost {
    @Test
    public void startsAndShowsPostedNotifications() {
        installApp(MAIL, "Mail");
        assertEquals(NotificationApplication.class, app().getClass());
        Robolectric.buildActivity(ChoseAppsActivity.class).setup();
        NotificationListener listener = bindListener();

        post(listener, notification(MAIL, 1, "Anna", "Lunch at noon?"));
        post(listener, notification(MAIL, 2, "Ben", "The report is ready"));

        TextView count = (TextView) windowView(R.id.text_float);
        ListView list = (ListView) windowView(R.id.NotifierListView);
        assertNotNull("bubble window", count);
        assertNotNull("list window", list);
        System.out.println("Bubble shows: " + count.getText());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("List row " + i + ": "
                    + ((TextView) row.findViewById(R.id.text_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.text_content)).getText());
        }
        assertEquals("1", count.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ben (2)|The report is ready|2", rows().get(0));
    }
}
