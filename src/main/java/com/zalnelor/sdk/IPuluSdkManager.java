/*
 * SDK entry-point contract: init takes the host's provider and tracking-parameter provider. The
 * getters return those providers, the tracking and login tools, and a listenable init status.
 */
package com.zalnelor.sdk;

import com.zalnelor.sdk.bean.InitStatus;
import com.zalnelor.sdk.bean.ListenableValue;
import com.zalnelor.sdk.tool.IComTrackParamProvider;
import com.zalnelor.sdk.tool.ILoginTool;
import com.zalnelor.sdk.tool.ITrackTool;

public interface IPuluSdkManager {
  void init(IPuluSdkProvider iPuluSdkProvider, IComTrackParamProvider iTrackParamsProvider);

  IPuluSdkProvider getPuluSdkProvider();

  IComTrackParamProvider getComTrackParamProvider();

  ITrackTool getTrackTool();

  ILoginTool getLoginTool();

  ListenableValue<InitStatus> getInitValue();
}
