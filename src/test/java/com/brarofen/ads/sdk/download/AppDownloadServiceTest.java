/*
 * Robolectric tests drive the download service end to end. They start a download through the
 * static manager, pump the main looper until the expected notification text appears, and check the
 * downloaded APK bytes. Every test ends by destroying the service and expecting no notifications
 * left.
 */
package com.brarofen.ads.sdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brarofen.ads.sdk.events.DownloadServiceNotificationEvent;
import com.brarofen.ads.sdk.models.Ad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppDownloadServiceTest {

  private final Context app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  /**
   * Shadow of the active network, so tests can switch it to Wi-Fi.
   */
  private final ShadowNetworkInfo network = shadowOf(((ConnectivityManager) app
      .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
  private final ServiceController<AppDownloadService> controller =
      Robolectric.buildService(AppDownloadService.class).create();
  private final File source = new File(app.getCacheDir(), "game");
  private final byte[] data = {1, 2, 3};
  private final Ad ad = new Ad();

  {
    ad.packageName = "com.example.game";
    // A file URI makes the download read from local disk; the file is written only later in each
    // test.
    ad.downloadUrl = source.toURI().toString();
  }

  @After public void destroyCancelsNotifications() {
    controller.destroy();
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test public void startsAndWaitsForWifi() throws Exception {
    assertSame(AppDownloadService.downloadManager.asBinder(), controller.get().onBind(null));
    Files.write(source.toPath(), data);
    AppDownloadService.downloadManager.startDownload(ad);
    // The network is not Wi-Fi yet, so the ad is expected to wait and show the waiting text.
    await("Waiting for Wi-Fi");
    network.setConnectionType(ConnectivityManager.TYPE_WIFI);
    // The connectivity broadcast is expected to make the service queue the waiting ad, now that
    // Wi-Fi is set.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    awaitDownloaded();
  }

  @Test public void retriesAndShowsProgress() throws Exception {
    network.setConnectionType(ConnectivityManager.TYPE_WIFI);
    AppDownloadService.downloadManager.startDownload(ad);
    // The source file does not exist yet, so the download fails and a retry notification is
    // expected.
    Notification failed = await("Download failed. Touch to retry");
    assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    Files.write(source.toPath(), data);
    // Replays the failed notification's saved intent as a start command to retry the download.
    controller.get().onStartCommand(shadowOf(failed.contentIntent).getSavedIntent(), 0, 1);
    awaitDownloaded();
    // Injected events check both progress texts: a known percent, and -1 for an unknown length.
    controller.get().onDownloadEvent(new DownloadServiceNotificationEvent(ad, 3, 42));
    await("Downloading 42%");
    controller.get().onDownloadEvent(new DownloadServiceNotificationEvent(ad, 3, -1));
    await("Downloading");
  }

  private void awaitDownloaded() throws Exception {
    await(null);
    File apk = new File(app.getFilesDir(), "com.example.game.apk");
    assertArrayEquals(data, Files.readAllBytes(apk.toPath()));
  }

  /**
   * Polls up to 1000 rounds, each running one main looper task and sleeping 5 ms, so it waits
   * about five seconds plus task time before failing. Notifications are looked up by the hash code
   * of the package name.
   */
  private Notification await(String text) throws Exception {
    boolean shown = false;
    for (int i = 0; i < 1000; i++) {
      ShadowLooper.runMainLooperOneTask();
      Notification n = shadowOf(notifications).getNotification(ad.packageName.hashCode());
      shown |= n != null;
      // With null text it waits for the notification to appear and then disappear; otherwise it
      // waits for the matching content text.
      if (text == null ? shown && n == null
          : n != null && text.contentEquals(shadowOf(n).getContentText())) {
        return n;
      }
      Thread.sleep(5);
    }
    throw new AssertionError(text);
  }
}
