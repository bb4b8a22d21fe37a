/*
 * Callback that receives each hooked key event as an action and key code pair.
 */
package app.hook;

public interface KeyHookListener {

    void onHookKey(int action, int keyCode);
}
