package renrevel.library.midiconnector;

/**
 * Only holds one BleMidiConnector reference, fixed at construction. The GATT registry tells it
 * when a device's MIDI characteristics are ready: the device then counts as connected.
 */
public final class ConnectionHolder {
    @SuppressWarnings({"FieldCanBeLocal"})
    public final BleMidiConnector target;

    public ConnectionHolder(BleMidiConnector target) {
        this.target = target;
    }

    public void onDeviceAttached(String address, app.midi.dispatch.MidiConnector parser) {
        if (parser != null) {
            parser.setReceiver(target.getMidiNoteReceiver());
        }
        BleDevice device = target.getDeviceMap().get(address);
        if (device != null) {
            target.updateState(device, BleConnectionState.Connected, false);
        }
    }
}
