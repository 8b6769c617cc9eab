package renrevel.library.midiconnector;

/**
 * Only holds one BleMidiConnector reference, fixed at construction. The GATT registry tells it
 * when a device's link is lost: the device then counts as disconnected.
 */
public final class SessionHolder {
    @SuppressWarnings({"FieldCanBeLocal"})
    public final BleMidiConnector target;

    public SessionHolder(BleMidiConnector target) {
        this.target = target;
    }

    public void onDeviceDetached(String address) {
        BleDevice device = target.getDeviceMap().get(address);
        if (device != null) {
            target.updateState(device, BleConnectionState.Disconnected, false);
        }
    }
}
