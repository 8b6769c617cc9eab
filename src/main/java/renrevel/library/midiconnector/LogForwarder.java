/*
 * Relays log messages to the owner's logCallback by posting each one to its mainHandler; a message
 * is dropped if no callback is set when the task runs.
 */
package renrevel.library.midiconnector;

public final class LogForwarder implements ILogCallback {
    public final MidiConnector owner;

    public LogForwarder(MidiConnector owner) {
        this.owner = owner;
    }

    @Override
    public final void onLog(final String message) {
        owner.mainHandler.post(() -> {
            if (owner.logCallback != null) {
                owner.logCallback.onLog(message);
            }
        });
    }
}
