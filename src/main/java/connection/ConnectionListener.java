/*
 * The scan central calls this with true on start and with its current state on refresh.
 */
package connection;

/**
 * Hears whether a BLE-MIDI central is scanning.
 */
public interface ConnectionListener {
    void onStateChanged(boolean active);
}
