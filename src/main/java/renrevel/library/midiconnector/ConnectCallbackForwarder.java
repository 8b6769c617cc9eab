/*
 * Implements IConnectCallback as a fan-out. Each event's arguments are captured in a task posted
 * to the owner's mainHandler, and that task walks owner.connectCallbacks, calling the same method
 * on every listener whose weak reference still resolves. BleScanner delivers onDiscoverBle through
 * it via setConnectCallback. Because delivery is deferred, listeners get events in posting order
 * but only after the reporting method has returned, and a listener collected in the meantime is
 * skipped.
 */
package renrevel.library.midiconnector;

import java.lang.ref.WeakReference;

/**
 * 연결 콜백을 메인 스레드에서 [MidiConnector].connectCallbacks 에 등록된 리스너로 중계하는 포워더 클래스.
 *
 * onConnecting 은 중계하지 않는다.
 */
public final class ConnectCallbackForwarder implements IConnectCallback {
    public final MidiConnector owner;

    public ConnectCallbackForwarder(MidiConnector owner) {
        this.owner = owner;
    }

    @Override
    public final void onDiscoverBle(final String address, final String name) {
        owner.mainHandler.post(() -> {
            for (final WeakReference<IConnectCallback> reference : owner.connectCallbacks) {
                if (reference.get() != null) {
                    reference.get().onDiscoverBle(address, name);
                }
            }
        });
    }

    @Override
    public final void onAuthorizeResult(final boolean granted) {
        owner.mainHandler.post(() -> {
            for (final WeakReference<IConnectCallback> reference : owner.connectCallbacks) {
                if (reference.get() != null) {
                    reference.get().onAuthorizeResult(granted);
                }
            }
        });
    }

    @Override
    public final void onConnecting(final EConnectType type, final String name) {
    }

    @Override
    public final void onConnected(final EConnectType type, final String name) {
        owner.mainHandler.post(() -> {
            for (final WeakReference<IConnectCallback> reference : owner.connectCallbacks) {
                if (reference.get() != null) {
                    reference.get().onConnected(type, name);
                }
            }
        });
    }

    @Override
    public final void onDisconnected(final EConnectType type, final String name, final boolean flag) {
        owner.mainHandler.post(() -> {
            for (final WeakReference<IConnectCallback> connectCallback : owner.connectCallbacks) {
                if (connectCallback.get() != null) {
                    connectCallback.get().onDisconnected(type, name, flag);
                }
            }
        });
    }

    @Override
    public final void onReceiveNote(final EConnectType type, final String name, final int note, final int velocity, final int channel) {
        owner.mainHandler.post(() -> {
            for (final WeakReference<IConnectCallback> reference : owner.connectCallbacks) {
                if (reference.get() != null) {
                    reference.get().onReceiveNote(type, name, note, velocity, channel);
                }
            }
        });
    }

    @Override
    public final void onSendData(final EConnectType type, final byte[] data) {
        // The array is not copied: a caller that changes it before the posted task runs changes
        // what listeners receive.
        owner.mainHandler.post(() -> {
            for (final WeakReference<IConnectCallback> connectCallback : owner.connectCallbacks) {
                if (connectCallback.get() != null) {
                    connectCallback.get().onSendData(type, data);
                }
            }
        });
    }
}
