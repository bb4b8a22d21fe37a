/*
 * Single-method callback that receives one int value through onChanged.
 */
package brivatec;

public interface IntListener {
    void onChanged(int value);
}
