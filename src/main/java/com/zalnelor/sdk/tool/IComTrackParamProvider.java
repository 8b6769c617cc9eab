/*
 * Supplies a Context plus common user, device, version, connection and window values as strings,
 * and an integer benefit type.
 */
package com.zalnelor.sdk.tool;

import android.content.Context;

public interface IComTrackParamProvider {
    Context getContext();

    int getBenefitType();

    String getUid();

    String getUserId();

    String getDeviceType();

    String getVersion();

    String getSubVersion();

    String getConnectType();

    String getWindowState();

    String getInstrumentUser();

    String getOpernLevelUser();
}
