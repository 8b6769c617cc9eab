/*
 * Logs in with a product id and client id, returning an ILoginResult or throwing PuluSdkException.
 */
package com.zalnelor.sdk.tool;

import com.zalnelor.sdk.bean.ILoginResult;
import com.zalnelor.sdk.exception.PuluSdkException;

public interface ILoginTool {
    ILoginResult login(String productId, String clientId) throws PuluSdkException;
}
