/*
 * Runs ad downloads one at a time on a single background thread and reports each step as an event
 * on the shared bus. startDownload queues the ad at once when the active network is Wi-Fi, and
 * otherwise keeps it until startWaitingDownloads finds Wi-Fi. Each download streams the URL into
 * the package name plus ".apk" in the app files directory and posts progress whenever the integer
 * percent changes. Clearing running stops the copy loop and suppresses the final event.
 */
package com.brarofen.ads.sdk.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.brarofen.ads.sdk.IAppDownloadManager;
import com.brarofen.ads.sdk.SdkGlobals;
import com.brarofen.ads.sdk.events.DownloadServiceNotificationEvent;
import com.brarofen.ads.sdk.models.Ad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InMemoryAppDownloadManager extends Binder implements IAppDownloadManager {

  /**
   * Checked between reads and before the final event, so clearing it from another thread stops a
   * transfer within one buffer.
   */
  volatile boolean running = true;
  private final ExecutorService downloads = Executors.newSingleThreadExecutor();
  private final List<Ad> waitingForWifi = new ArrayList<Ad>();

  @Override public IBinder asBinder() {
    return this;
  }

  @Override public synchronized void startDownload(Ad ad) throws RemoteException {
    if (isWifiConnected()) {
      queue(ad);
    } else {
      waitingForWifi.add(ad);
      post(ad, 2, 0);
    }
  }

  /**
   * Ads stay waiting while the network is still not Wi-Fi; the list is cleared only after every
   * waiting ad has been queued.
   */
  synchronized void startWaitingDownloads() {
    if (isWifiConnected()) {
      for (Ad ad : waitingForWifi) {
        queue(ad);
      }
      waitingForWifi.clear();
    }
  }

  void release() {
    downloads.shutdownNow();
  }

  private static boolean isWifiConnected() {
    NetworkInfo info = ((ConnectivityManager) SdkGlobals.appContext
        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }

  private void queue(final Ad ad) {
    post(ad, 1, 0);
    downloads.execute(new Runnable() {
      @Override public void run() {
        download(ad);
      }
    });
  }

  private void download(Ad ad) {
    int percent = 0;
    try {
      URLConnection connection = new URL(ad.downloadUrl).openConnection();
      InputStream in = connection.getInputStream();
      FileOutputStream out = new FileOutputStream(
          new File(SdkGlobals.appContext.getFilesDir(), ad.packageName + ".apk"));
      try {
        byte[] buffer = new byte[8192];
        long length = connection.getContentLength();
        long done = 0;
        for (int count; running && (count = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, count);
          done += count;
          // Example: 4096 of 8192 bytes gives 50. With an unknown length of -1, or 0, now stays
          // -1, so progress is posted once with -1.
          int now = length > 0 ? (int) (done * 100 / length) : -1;
          if (now != percent) {
            percent = now;
            post(ad, 3, percent);
          }
        }
      } finally {
        in.close();
        out.close();
      }
      // Reached only when the copy ends without an IOException; after a failure the final event
      // carries the last percent reached.
      percent = 100;
    } catch (IOException ignored) {
    }
    if (running) {
      post(ad, 4, percent);
    }
  }

  private void post(Ad ad, int status, int percent) {
    SdkGlobals.eventBus.post(new DownloadServiceNotificationEvent(ad, status, percent));
  }
}
