/*
 * Represents initialization state as marker types implementing this interface. The states are told
 * apart by their type. Initing and UnInit carry no data and each expose one shared instance.
 * InitSucs holds the IInitResult, and InitErr holds the PuluSdkException that caused the failure.
 */
package com.zalnelor.sdk.bean;

import com.zalnelor.sdk.exception.PuluSdkException;

public interface InitStatus {
    class Initing implements InitStatus {
        public final static Initing instance = new Initing();
    }

    class InitSucs implements InitStatus {
        private final IInitResult mInitResult;

        public InitSucs(IInitResult result) {
            this.mInitResult = result;
        }

        public IInitResult getInitResult() {
            return mInitResult;
        }
    }

    class InitErr implements InitStatus {
        private final PuluSdkException mException;

        public InitErr(PuluSdkException exception) {
            this.mException = exception;
        }

        public PuluSdkException getException() {
            return mException;
        }
    }

    class UnInit implements InitStatus {
        public final static UnInit instance = new UnInit();
    }
}
