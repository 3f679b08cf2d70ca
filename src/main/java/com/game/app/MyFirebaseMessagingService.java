/*
 * Receives Firebase push messages and turns those tagged with gok_tag into a system notification.
 * Tapping the notification opens AppActivity with the tag in its extras and, when one is given,
 * the link as its data URI. Messages that also carry a silent field, or that have no gok_tag,
 * produce no notification. The other callbacks only log and defer to the base class, while
 * mServiceStart tracks whether the service is alive.
 */
package com.game.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.brivador.Logger;
import com.brivador.ResUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * True from onCreate until onDestroy, so other code can check whether the service instance is
     * running.
     */
    public static boolean mServiceStart=false;
    /**
     * Builds a PendingIntent that opens or clears back to AppActivity. Request code 0 together
     * with FLAG_CANCEL_CURRENT replaces any earlier pending intent, and notification id 0 makes
     * each new message replace the previous notification. On API 26 and above the low-importance
     * channel named package + "_gok_01" is created before posting, because the builder uses that
     * channel id.
     */
    private void sendNotification(Bundle bundle,String title,String message, int smallIconId, String suri)
    {
        Logger.log(TAG,"sendNotification",title,message);
        Intent intent=new Intent(this,AppActivity.class);
        if(suri!=null)
        {
            intent.setData(Uri.parse(suri));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        PendingIntent pendingIntent= PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_CANCEL_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        String channelId=this.getPackageName()+"_gok_01";
        NotificationCompat.Builder builder=new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, "gok Message", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("gok Message");
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(0, builder.build());
        }
    }

    @Override
    public void onCreate()
    {
        Logger.log(TAG,"onCreate");
        super.onCreate();
        mServiceStart=true;
    }

    @Override
    public void onDeletedMessages()
    {
        Logger.log(TAG,"onDeletedMessages");
        super.onDeletedMessages();
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        super.onDestroy();
        mServiceStart=false;
    }

    @Override
    public final void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        Logger.log(TAG,"onMessageReceived");
        super.onMessageReceived(remoteMessage);
        try
        {
            Map<String, String> map=remoteMessage.getData();
            Logger.log(TAG,"onMessageReceived",map!=null?map.toString():"");
            if(map==null)
            {
                Logger.log(TAG,"data null");
                return;
            }
            // Both values are read from the data payload, not from a notification payload.
            String gokTag = map.get("gok_tag");
            String silentTag = map.get("silent");
            Logger.log(TAG,"onMessageReceived",gokTag,silentTag);
            // A message with both a tag and a silent field is dropped without a notification.
            if(gokTag!=null&&silentTag!=null)
            {
                return;
            }
            Bundle extras=null;
            if(gokTag!=null)
            {
                extras=new Bundle();
                extras.putString("tag", gokTag);
                // The small icon is looked up by the resource name "icon".
                int iconResId=ResUtil.getResId(this, "icon");
                String title=map.get("title");
                if (title == null) {
                    title = "";
                }
                String message = map.get("message");
                if (message == null) {
                    message = "";
                }
                // The link may be absent; then sendNotification sets no data URI on the intent.
                String link=map.get("link");
                sendNotification(extras, title, message, iconResId, link);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageSent(@NonNull String messageId)
    {
        Logger.log(TAG,"onMessageSent",messageId);
        super.onMessageSent(messageId);
    }

    @Override
    public void onNewToken(@NonNull String token)
    {
        Logger.log(TAG,"onNewToken",token);
        super.onNewToken(token);
    }

    @Override
    public void onSendError(@NonNull String messageId, @NonNull Exception error)
    {
        Logger.log(TAG,"onSendError",messageId);
        super.onSendError(messageId, error);
    }
}
