/*
 * Runs an Android service that publishes an in-memory download manager, both through its binder
 * and through a static field, and turns download status events from the SDK event bus into one
 * notification per package. Each bus event is wrapped in a task on a single-thread executor, so
 * events are handled one at a time, in the order they arrive. Tapping a failed-download
 * notification restarts this service with the ad attached, and onStartCommand then restarts that
 * download. If setup in onCreate fails, inMemoryManager stays null, and the later callbacks check
 * for that.
 */
package com.brarofen.ads.sdk.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.IAppDownloadManager;
import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.SdkGlobals;
import com.brarofen.ads.sdk.events.DownloadServiceNotificationEvent;
import com.brarofen.ads.sdk.models.Ad;

import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppDownloadService extends Service {

  /**
   * Assigned only at the end of a successful onCreate, so other code sees either nothing or a
   * fully built manager.
   */
  public static IAppDownloadManager downloadManager;
  /**
   * One worker thread keeps notification updates in the order the events were posted.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private NotificationManager notificationManager;
  /**
   * Keys are held weakly, so an entry goes away once nothing else references its Ad.
   */
  final WeakHashMap<Ad, NotificationCompat.Builder> notificationBuilders =
      new WeakHashMap<Ad, NotificationCompat.Builder>();
  final WeakHashMap<Ad, Bitmap> adBitmaps =
      new WeakHashMap<Ad, Bitmap>();
  Handler handler;
  PendingIntent serviceIntent;
  int icon;
  InMemoryAppDownloadManager inMemoryManager;
  private IBinder binder;

  @SuppressWarnings("deprecation")
  @Override public void onCreate() {
    Log.d("AppDownloadService", "AppDownloadService.onCreate start");
    super.onCreate();

    try {
      ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
      // If the lookup fails, icon keeps its default of 0.
      icon = appInfo.icon;
    } catch (PackageManager.NameNotFoundException ignored) {
    }

    handler = new Handler();
    serviceIntent =
        PendingIntent.getService(this, 0, new Intent(this, AppDownloadService.class), 0);

    // make sure everything is set up
    try {
      Ads.commonInit(this);
    } catch (Exception e) {
      Log.e("AppDownloadService", "init failed", e);
      // Returning here leaves inMemoryManager null, so onStartCommand and onDestroy do nothing
      // more.
      stopSelf();
      return;
    }

    SdkGlobals.eventBus.register(this);

    // connectivity
    IntentFilter connectivityFilter = new IntentFilter();
    connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(connectivityReceiver, connectivityFilter);

    inMemoryManager = new InMemoryAppDownloadManager();
    binder = inMemoryManager.asBinder();

    notificationManager =
        (NotificationManager) SdkGlobals.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    // Set after the notification manager exists, because updates can start once other code can
    // reach the manager.
    downloadManager = inMemoryManager;
    Log.d("AppDownloadService", "AppDownloadService.onCreate done");
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d("AppDownloadService", "AppDownloadService.onStartCommand start");
    // The intent is null when the system restarts this sticky service, and the manager is null
    // after a failed init.
    if (intent != null && inMemoryManager != null) {
      Ad ad = intent.getParcelableExtra("retry_ad");
      if (ad != null) {
        Log.d("AppDownloadService", "retry: " + ad.packageName);
        // Notification ids are the package name's hash, the same id showNotification uses, so this
        // clears the old failure notice for the package.
        notificationManager.cancel(ad.packageName.hashCode());
        try {
          inMemoryManager.startDownload(ad);
        } catch (RemoteException e) {
          Log.d("AppDownloadService", "retry ad " + ad.packageName + " failed", e);
        }
      }
    }
    Log.d("AppDownloadService", "AppDownloadService.onStartCommand done");
    return Service.START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Nothing was registered if init failed, so unregistering here would throw.
    if (inMemoryManager == null) return;
    unregisterReceiver(connectivityReceiver);
    inMemoryManager.running = false;
    SdkGlobals.eventBus.unregister(this);
    inMemoryManager.release();
    notificationManager.cancelAll();
    executor.shutdown();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  private final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

  private void showNotification(DownloadServiceNotificationEvent event,
      NotificationCompat.Builder b) {
    notificationManager.notify(event.ad.packageName.hashCode(), b.build());
  }

  @SuppressWarnings("deprecation")
  public void updateNotification(DownloadServiceNotificationEvent event,
      NotificationCompat.Builder b) {
    boolean indeterminate;
    CharSequence contentNotificationText;
    switch (event.status) {
      case 1:
        showNotification(event, b.setContentText(
            getResources().getText(R.string.wdj_notification_waiting_for_download)));
        break;
      case 2:
        showNotification(event, b.setContentText(getString(R.string.wdj_wait_wifi))
            .setProgress(100, event.percent, true).setOngoing(true));
        break;
      case 3:
        // A percent outside 0 to 100 gets a plain label and an indeterminate bar. For example, -1
        // shows only the downloading text, while 42 shows that text followed by "42%".
        indeterminate = event.percent < 0 || event.percent > 100;
        contentNotificationText = indeterminate ? getString(R.string.wdj_downloading)
            : (getString(R.string.wdj_downloading) + " " + event.percent + "%");
        showNotification(event, b.setContentText(contentNotificationText)
            .setProgress(100, event.percent, indeterminate).setOngoing(true));
        break;
      case 4:
        // Status 4 with percent exactly 100 removes the notification; any other percent shows a
        // touch-to-retry notice and a toast.
        if (event.percent != 100) {
          Intent retry = new Intent(this, this.getClass());
          retry.putExtra("retry_ad", event.ad);
          showNotification(
              event,
              b.setContentIntent(PendingIntent.getService(this, event.ad.hashCode(), retry, 0))
                  .setContentText(
                      getResources().getText(R.string.wdj_notification_touch_to_retry)));
          Toast.makeText(this, R.string.wdj_download_failed_toast, Toast.LENGTH_LONG).show();
        } else {
          notificationManager.cancel(event.ad.packageName.hashCode());
        }
        break;
      default:
        throw new RuntimeException("wtf?");
    }
  }

  @Subscribe
  public void onDownloadEvent(DownloadServiceNotificationEvent event) {
    // The handler returns right away; the task runs on the executor thread, not on the thread that
    // posted the event.
    executor.execute(new DownloadEventTask(this, event));
  }
}
