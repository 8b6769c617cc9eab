/*
 * Host-implemented source of the Context, identifiers, names, debug flag and public key the SDK
 * reads.
 */
package com.zalnelor.sdk;

import android.content.Context;

public interface IPuluSdkProvider {
  Context getContext();
  long getPid();

  String getPName();

  String getBundleId();

  long getBid();

  String getBName();

  boolean isDebug();

  String getPubKey();
}
