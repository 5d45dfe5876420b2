/*
 * Callback that receives a byte array and an int length through onFrame.
 */
package app.callback;

public interface FrameListener {
    void onFrame(byte[] buffer, int length);
}
