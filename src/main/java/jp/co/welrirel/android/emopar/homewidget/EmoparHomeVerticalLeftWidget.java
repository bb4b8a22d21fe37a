/*
 * Inherits all of EmoparHomeWidget, and resize events leave its views unchanged.
 */
package jp.co.welrirel.android.emopar.homewidget;

public class EmoparHomeVerticalLeftWidget extends EmoparHomeWidget {
}
