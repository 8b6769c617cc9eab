/*
 * Read-only view of a login result: token, user id, expiry times, benefit type and new-user flag.
 */
package com.zalnelor.sdk.bean;

public interface ILoginResult {
    String getToken();

    long getUserId();

    long getExpireTime();

    int getBenefitType();

    boolean isNew();

    long getMemberExpireTime();
}
