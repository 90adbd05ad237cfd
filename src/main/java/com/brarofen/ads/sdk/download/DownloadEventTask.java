/*
 * Turns one download event into a notification update. It reuses or creates the ad's builder on
 * the calling thread, then posts the actual update to the service's handler.
 */
package com.brarofen.ads.sdk.download;

import android.support.v4.app.NotificationCompat;

import com.brarofen.ads.sdk.events.DownloadServiceNotificationEvent;

class DownloadEventTask implements Runnable {

  private final AppDownloadService service;
  private final DownloadServiceNotificationEvent event;

  DownloadEventTask(AppDownloadService service, DownloadServiceNotificationEvent event) {
    this.service = service;
    this.event = event;
  }

  @Override public void run() {
    NotificationCompat.Builder builder = service.notificationBuilders.get(event.ad);
    // The first event for an ad creates its builder, titled with the ad and opening the service
    // intent on touch; later events reuse that builder.
    if (builder == null) {
      builder = new NotificationCompat.Builder(service).setSmallIcon(service.icon)
          .setContentTitle(event.ad.title).setContentIntent(service.serviceIntent);
      service.notificationBuilders.put(event.ad, builder);
    }
    // Copied to a final local so the anonymous Runnable can capture it.
    final NotificationCompat.Builder b = builder;
    service.handler.post(new Runnable() {
      @Override public void run() {
        service.updateNotification(event, b);
      }
    });
  }
}
