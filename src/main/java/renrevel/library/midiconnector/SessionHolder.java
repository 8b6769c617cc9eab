package renrevel.library.midiconnector;

/**
 * Only holds one BleMidiConnector reference, fixed at construction.
 */
public final class SessionHolder {
    @SuppressWarnings({"FieldCanBeLocal"})
    public final BleMidiConnector target;

    public SessionHolder(BleMidiConnector target) {
        this.target = target;
    }
}
