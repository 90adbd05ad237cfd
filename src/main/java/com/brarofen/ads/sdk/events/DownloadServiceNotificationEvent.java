/*
 * Immutable bus event pairing an ad with a download status code and a percent.
 */
package com.brarofen.ads.sdk.events;

import com.brarofen.ads.sdk.models.Ad;

public class DownloadServiceNotificationEvent {
  public final Ad ad;
  public final int status;
  public final int percent;

  public DownloadServiceNotificationEvent(Ad ad, int status, int percent) {
    this.ad = ad;
    this.status = status;
    this.percent = percent;
  }
}
