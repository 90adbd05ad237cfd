/*
 * Stores the application context and lazily creates one shared event bus that accepts posts from
 * any thread.
 */
package com.brarofen.ads.sdk;

import android.content.Context;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class Ads {
  public static synchronized void commonInit(Context context) {
    SdkGlobals.appContext = context.getApplicationContext();
    if (SdkGlobals.eventBus == null) {
      SdkGlobals.eventBus = new Bus(ThreadEnforcer.ANY);
    }
  }
}
