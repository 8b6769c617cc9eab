/*
 * Process-wide singleton that implements IPuluSdkManager by forwarding each of its six methods
 * unchanged to a PuluSdkManager2 built in the private constructor. Callers reach it only through
 * getInstance, pass their providers to init once, then use the getters.
 */
package com.zalnelor.sdk;

import com.zalnelor.sdk.bean.InitStatus;
import com.zalnelor.sdk.bean.ListenableValue;
import com.zalnelor.sdk.tool.IComTrackParamProvider;
import com.zalnelor.sdk.tool.ILoginTool;
import com.zalnelor.sdk.tool.ITrackTool;

import app.sdk.PuluSdkManager2;

public class PuluSdkManager implements IPuluSdkManager {
  /**
   * Built during class initialization, which the JVM performs once and thread-safely, so every
   * getInstance call returns this object.
   */
  private static final PuluSdkManager sInstance = new PuluSdkManager();

  private final IPuluSdkManager mManagerImpl;

  private PuluSdkManager() {
    // Final and set only here, so the delegate stays the same for the life of the process.
    mManagerImpl = new PuluSdkManager2();
  }

  public static PuluSdkManager getInstance() {
    return sInstance;
  }

  @Override
  public void init(IPuluSdkProvider iPuluSdkProvider,
                   IComTrackParamProvider iTrackParamsProvider) {
    mManagerImpl.init(iPuluSdkProvider, iTrackParamsProvider);
  }

  @Override
  public IPuluSdkProvider getPuluSdkProvider() {
    return mManagerImpl.getPuluSdkProvider();
  }

  @Override
  public IComTrackParamProvider getComTrackParamProvider() {
    return mManagerImpl.getComTrackParamProvider();
  }

  @Override
  public ITrackTool getTrackTool() {
    return mManagerImpl.getTrackTool();
  }

  @Override
  public ILoginTool getLoginTool() {
    return mManagerImpl.getLoginTool();
  }

  @Override
  public ListenableValue<InitStatus> getInitValue() {
    return mManagerImpl.getInitValue();
  }
}
