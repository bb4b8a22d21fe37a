/*
 * Linear scan telling whether an int array holds a value; empty gives false.
 */
package app.config;

public abstract class ArrayUtils {
  public static boolean contains(int[] array, int element) {
    for (int value : array) {
      if (value == element) {
        return true;
      }
    }
    return false;
  }
}
