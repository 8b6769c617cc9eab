package renrevel.library.midiconnector;

public final class ConnectionWrapper implements MidiConnection {
    public final MidiDeviceBundle session;

    @Override
    public EConnectType getConnectType() {
        return this.session.connectType;
    }

    @Override
    public boolean send(byte[] bytes) {
        // A bundle whose MidiDevice is gone (a closed Bluetooth device) sends through this
        // transport, so it must not call back into the bundle.
        return this.session.midiDevice != null && this.session.sendMessage(bytes);
    }

    public ConnectionWrapper(MidiDeviceBundle bundle) {
        super();
        this.session = bundle;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean connected() {
        return this.session.midiDevice != null && this.session.isConnected();
    }

    @Override
    public String name() {
        return this.session.deviceName;
    }
}
