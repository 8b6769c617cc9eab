/*
 * Holds a single value and tells registered listeners the old and new value when setData changes
 * it. A change is detected with equals unless the caller forces it. Notifications run on the main
 * thread: inline when the caller is already there, otherwise posted through MainThread.handler.
 * Listeners sit in a copy-on-write list, so adding or removing one during a notification does not
 * disturb the loop in progress.
 */
package com.zalnelor.sdk.bean;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mainthread.MainThread;

public class ListenableValue<T> {
    public interface IValueListener<T> {
        void onValueChanged(T old, T current);
    }

    private T mData;
    private final List<IValueListener<T>> mListeners = new CopyOnWriteArrayList<>();

    public void setData(T data) {
        setData(data, false);
    }

    public void setData(T data, boolean force) {
        // This check comes before the force check, so even a forced null-to-null set sends no
        // notification.
        if (mData == null && data == null) {
            return;
        }
        // Only mData.equals is consulted, so null to "a" and "a" to null always notify. Setting
        // "a" over "a" notifies only when forced, reporting ("a", "a").
        if (!force && mData != null && mData.equals(data)) {
            return;
        }
        T ori = mData;
        mData = data;
        notifyValueChanged(ori, data);
    }

    public ListenableValue(T data) {
        this.mData = data;
    }

    private void notifyValueChanged(T oldValue, T newValue) {
        // The task captures this change's old and new values. A posted notification therefore
        // reports them even if mData has been replaced again before it runs.
        Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                for (IValueListener<T> l : mListeners) {
                    l.onValueChanged(oldValue, newValue);
                }
            }
        };
        Handler handler = MainThread.handler;
        // Notify directly on the main thread, otherwise post to it
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyTask.run();
        } else {
            MainThread.handler.post(notifyTask);
        }
    }

    public void addListener(IValueListener<T> listener) {
        // A listener already present by equals is skipped, so each registered listener is called
        // once per change.
        if (mListeners.contains(listener)) {
            return;
        }
        mListeners.add(listener);
    }

    public T getData() {
        return mData;
    }

    public void removeListener(IValueListener<T> listener) {
        mListeners.remove(listener);
    }
}
