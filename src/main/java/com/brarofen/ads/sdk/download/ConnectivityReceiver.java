/*
 * On any broadcast it receives, whatever its action, it asks the service's download manager to
 * queue the ads that were waiting while Wi-Fi was off.
 */
package com.brarofen.ads.sdk.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {

  private final AppDownloadService service;

  public ConnectivityReceiver(AppDownloadService service) {
    this.service = service;
  }

  @Override public void onReceive(Context context, Intent intent) {
    service.inMemoryManager.startWaitingDownloads();
  }
}
