/*
 * Callback that delivers one String result to its implementer through onMessage.
 */
package app.callback;

public interface MessageListener {
    void onMessage(String result);
}
