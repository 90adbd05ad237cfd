/*
 * Ad with a package name, title and download URL that can cross process boundaries as a Parcel.
 */
package com.brarofen.ads.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Ad implements Parcelable {
  public String packageName;
  public String title;
  public String downloadUrl;

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Fields are written in the same order that createFromParcel reads them; changing one order
   * without the other scrambles the fields.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(packageName);
    dest.writeString(title);
    dest.writeString(downloadUrl);
  }

  public static final Creator<Ad> CREATOR = new Creator<Ad>() {
    @Override public Ad createFromParcel(Parcel in) {
      Ad ad = new Ad();
      ad.packageName = in.readString();
      ad.title = in.readString();
      ad.downloadUrl = in.readString();
      return ad;
    }

    @Override public Ad[] newArray(int size) {
      return new Ad[size];
    }
  };
}
