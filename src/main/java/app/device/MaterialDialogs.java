/*
 * Creates MaterialAlertDialogBuilder instances with one fixed theme override, optionally with a
 * custom title view inflated from a fixed layout and filled from a string or a string resource.
 */
package app.device;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class MaterialDialogs {
  public static MaterialAlertDialogBuilder createDialogBuilder(Activity context) {
    return new MaterialAlertDialogBuilder(context, 2131951904);
  }

  public static MaterialAlertDialogBuilder createDialogBuilderWithTitle(
      Activity context, String title) {
    LayoutInflater inflater = context.getLayoutInflater();
    // Inflated with no parent, so the layout root's own layout parameters are not applied until
    // the dialog attaches it; each call creates a new view.
    View customTitle = inflater.inflate(2131558555, null, false);
    TextView title1 = customTitle.findViewById(2131362393);
    title1.setText(title);
    return createDialogBuilder(context).setCustomTitle(customTitle);
  }

  public static MaterialAlertDialogBuilder createDialogBuilderWithTitleRes(
      Activity context, Integer titleResId) {
    LayoutInflater inflater = context.getLayoutInflater();
    View customTitle = inflater.inflate(2131558555, null, false);
    TextView title1 = customTitle.findViewById(2131362393);
    // intValue unboxes titleResId, so a null argument throws NullPointerException.
    title1.setText(titleResId.intValue());
    return createDialogBuilder(context).setCustomTitle(customTitle);
  }
}
