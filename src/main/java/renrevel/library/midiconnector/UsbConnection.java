/*
 * Answers IUsb queries by scanning the owner's connections map on every call. Nothing is cached,
 * so each answer follows the bundles' current state.
 */
package renrevel.library.midiconnector;

/**
 * The USB side of a MidiConnector. It answers from the owner's USB device bundles; the first open,
 * enabled one counts as the connected device.
 */
public final class UsbConnection implements IUsb {
    public final MidiConnector owner;

    // The second argument is not used; the owner passes 0.
    public UsbConnection(MidiConnector owner, int unused) {
        this.owner = owner;
    }

    /**
     * Returns the first bundle in the map's iteration order that is USB, not disabled and
     * connected, or null if there is none.
     */
    private MidiDeviceBundle device() {
        for (MidiDeviceBundle device : owner.connections.values()) {
            if (device.connectType == EConnectType.Usb && !device.disabled && device.isConnected()) {
                return device;
            }
        }
        return null;
    }

    @Override
    public String name() {
        MidiDeviceBundle device = device();
        return device != null ? device.deviceName : null;
    }

    @Override
    public boolean connected() {
        return device() != null;
    }
}
