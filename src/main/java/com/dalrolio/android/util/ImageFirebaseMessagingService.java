/*
 * Turns the notification payload of each received message into a local notification. Images are
 * fetched by URL through a static cache that loadImage and clearImagePool share under the class
 * lock.
 */
package com.dalrolio.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Posts pushed notifications at once, with their image. Images are kept by URL, so each is loaded once
 * until ClearAllNotifications empties the pool.
 */
public class ImageFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = ImageFirebaseMessagingService.class.getSimpleName();

    private static final HashMap<String, Bitmap> _imagePool = new HashMap<>();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Messages without a notification payload are dropped.
        if(notification == null)
            return;

        Uri imageUrl = notification.getImageUrl();
        Bitmap image = imageUrl != null ? loadImage(imageUrl.toString()) : null;
        // The title also serves as the ticker text.
        NotificationHelper.ShowNotification(this, notification.getTitle(), notification.getBody(), notification.getTitle(), image, 0);
    }

    /**
     * Static and synchronized, so cache lookups, network fetches and clears run one at a time
     * across all instances.
     */
    private static synchronized Bitmap loadImage(String url)
    {
        Bitmap image = _imagePool.get(url);
        if(image == null)
        {
            try(InputStream in = new URL(url).openStream())
            {
                image = BitmapFactory.decodeStream(in);
            }
            catch(Exception e)
            {
                Log.w(TAG, "image " + url + " not loaded: " + e);
            }
            // Only decoded images are cached, so a URL that failed or couldn't be decoded is
            // fetched again by the next message.
            if(image != null)
                _imagePool.put(url, image);
        }
        return image;
    }

    public static synchronized void clearImagePool()
    {
        _imagePool.clear();
    }
}
