/*
 * Stops the owner connector, marks it inactive and tells its connection listener, if there is one,
 * that the state is now false.
 */
package ble.midi;

import connection.ConnectionListener;

public final class ConnectionStopTask implements Runnable {
    public final MidiConnector owner;

    public ConnectionStopTask(MidiConnector owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // stop completes before active is cleared, so the listener hears false only after stopping
        // has returned.
        this.owner.stop();
        this.owner.active = false;
        final MidiConnector connector = this.owner;
        final ConnectionListener connectionListener = connector.connectionListener;
        if (connectionListener != null) {
            connectionListener.onStateChanged(connector.active);
        }
    }
}
