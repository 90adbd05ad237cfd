/*
 * Binder interface through which callers hand over an ad to start downloading it.
 */
package com.brarofen.ads.sdk;

import android.os.IInterface;
import android.os.RemoteException;

import com.brarofen.ads.sdk.models.Ad;

public interface IAppDownloadManager extends IInterface {
  void startDownload(Ad ad) throws RemoteException;
}
