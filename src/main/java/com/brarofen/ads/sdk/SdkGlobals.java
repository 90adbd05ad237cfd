/*
 * Static holders for the shared event bus and application context, which commonInit sets.
 */
package com.brarofen.ads.sdk;

import android.content.Context;

import com.squareup.otto.Bus;

public class SdkGlobals {
  public static Bus eventBus;
  public static Context appContext;
}
