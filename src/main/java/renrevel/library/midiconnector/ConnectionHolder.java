package renrevel.library.midiconnector;

/**
 * Only holds one BleMidiConnector reference, fixed at construction.
 */
public final class ConnectionHolder {
    @SuppressWarnings({"FieldCanBeLocal"})
    public final BleMidiConnector target;

    public ConnectionHolder(BleMidiConnector target) {
        this.target = target;
    }
}
