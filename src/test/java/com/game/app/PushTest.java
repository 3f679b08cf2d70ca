/*
 * Tests MyFirebaseMessagingService by starting it under Robolectric with a messaging-event intent
 * whose string extras carry the message fields, then inspecting the shadow NotificationManager. A
 * message with gok_tag that is not silent posts one notification, on the app's own channel, which
 * opens AppActivity with the tag and link; silent or untagged messages post nothing.
 */
package com.game.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PushTest extends AppTestBase {
    /**
     * create() must already set the static mServiceStart, before startCommand runs with start id
     * 1.
     */
    private static ServiceController<MyFirebaseMessagingService> deliver(String... kv) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < kv.length; i += 2) {
            intent.putExtra(kv[i], kv[i + 1]);
        }
        ServiceController<MyFirebaseMessagingService> service =
                Robolectric.buildService(MyFirebaseMessagingService.class, intent).create();
        assertTrue(MyFirebaseMessagingService.mServiceStart);
        return service.startCommand(0, 1);
    }

    @Test
    public void taggedMessagePostsANotificationThatOpensTheGame() throws Exception {
        ServiceController<MyFirebaseMessagingService> service =
                deliver("gok_tag", "event7", "title", "Gift", "message", "Come back", "link", "game://gift/7");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Gift", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        // The channel id is the package name plus "_gok_01", and the channel must have been
        // created.
        assertEquals("com.game.app_gok_01", n.getChannelId());
        assertNotNull(manager.getNotificationChannel("com.game.app_gok_01"));
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());

        // Firing the content intent starts AppActivity with the tag as an extra and the link as
        // its data Uri.
        n.contentIntent.send();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("event7", opened.getStringExtra("tag"));
        assertEquals(Uri.parse("game://gift/7"), opened.getData());

        // destroy() clears the static flag that create() set.
        service.destroy();
        assertFalse(MyFirebaseMessagingService.mServiceStart);
    }

    @Test
    public void silentOrUntaggedMessagePostsNone() throws Exception {
        // silent "1" suppresses the notification even when a tag is present; the second message
        // lacks gok_tag.
        deliver("gok_tag", "event7", "silent", "1", "title", "Gift", "message", "Come back");
        deliver("title", "Gift", "message", "Come back");
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }
}
