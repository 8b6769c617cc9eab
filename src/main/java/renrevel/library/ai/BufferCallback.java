/*
 * Callback receiving a source object, a float buffer and a length.
 */
package renrevel.library.ai;

public interface BufferCallback {
    void onReceiveBuffer(Object source, float[] buffer, int length);
}
