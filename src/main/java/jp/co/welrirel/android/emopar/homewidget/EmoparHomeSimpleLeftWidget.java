/*
 * Inherits all of EmoparHomeWidget, and a resize redraws this provider.
 */
package jp.co.welrirel.android.emopar.homewidget;

public class EmoparHomeSimpleLeftWidget extends EmoparHomeWidget {
}
