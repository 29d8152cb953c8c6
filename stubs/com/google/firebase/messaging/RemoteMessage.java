package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for Firebase's push message (Firebase's server and client are not to be had here): the
 * notification part is read from the push intent's extras, as Firebase's keys name it.
 */
public class RemoteMessage
{
    private final Bundle mExtras;

    public RemoteMessage(Bundle extras)
    {
        mExtras = extras != null ? extras : new Bundle();
    }

    public Notification getNotification()
    {
        return mExtras.containsKey("gcm.notification.title") || mExtras.containsKey("gcm.notification.body")
                ? new Notification() : null;
    }

    public class Notification
    {
        public String getTitle()
        {
            return mExtras.getString("gcm.notification.title");
        }

        public String getBody()
        {
            return mExtras.getString("gcm.notification.body");
        }

        public Uri getImageUrl()
        {
            String image = mExtras.getString("gcm.notification.image");
            return image != null ? Uri.parse(image) : null;
        }
    }
}
