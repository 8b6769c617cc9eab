/*
 * Read-only view of an initialization result: ids, names, expiry time, a pid validity flag and a
 * request token.
 */
package com.zalnelor.sdk.bean;

public interface IInitResult {
    String getDeviceType();

    long getBid();

    String getBName();

    long getPid();

    long getExpireTime();

    String getPName();

    boolean isPidValid();

    String getRequestToken();
}
