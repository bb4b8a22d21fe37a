/*
 * Shows a dialog about placing the app's home-screen widget and reports closing or cancelling to
 * the host. newInstance stores the options in the fragment arguments, and onAttach keeps the host
 * as CompletionListener when it implements one. onCreateDialog builds the buttons from those
 * arguments. In headline mode, on launchers that support pin requests, an extra button asks the
 * system to pin the widget.
 */
package app.permission.dialog;

import app.deck.CompletionListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.homewidget.EmoparHomeWidget;

public class PinWidgetDialog extends DialogFragment {

	private static String KEY_HEADLINE = "isHeadline";
	private static String KEY_PROVIDER = "Provider";
	/**
	 * Stays null when the host does not implement CompletionListener, and then dismissal notifies
	 * no one.
	 */
	private CompletionListener callback;

	/**
	 * Used by every close button. A button click dismisses without calling onCancel, so this
	 * listener is what reports completion for it.
	 */
	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (callback != null) {
				callback.onComplete();
			}
		}
	};

	public static PinWidgetDialog newInstance(boolean isHeadline) {
		return newInstanceWithProvider(isHeadline, null);
	}

	/**
	 * Arguments survive the fragment being recreated. The provider key is written only when it is
	 * non-null.
	 */
	public static PinWidgetDialog newInstanceWithProvider(boolean isHeadline, String provider) {
		PinWidgetDialog fragment = new PinWidgetDialog();
		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY_HEADLINE, isHeadline);
		if (provider != null) {
			bundle.putString(KEY_PROVIDER, provider);
		}
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof CompletionListener) {
			callback = (CompletionListener)context;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (callback != null) {
			callback.onComplete();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// A missing flag reads as false, which gives the plain variant with one close button.
		boolean isHeadline = bundle.getBoolean(KEY_HEADLINE, false);
		bundle.getString(KEY_PROVIDER);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.pin_widget_dialog, null);

		if (isHeadline) {
			((TextView)view.findViewById(R.id.text_headline)).setText(R.string.pin_widget_dialog_headline);
			((TextView)view.findViewById(R.id.text_message)).setText(R.string.pin_widget_dialog_message2);
			view.findViewById(R.id.pin_widget_example).setVisibility(View.GONE);
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(getActivity());
			if (widgetManager.isRequestPinAppWidgetSupported()) {
				// This button only sends the pin request to the launcher and does not call
				// onComplete.
				builder.setPositiveButton(R.string.pin_widget_dialog_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ComponentName widget = new ComponentName(getActivity(), EmoparHomeWidget.class);
						widgetManager.requestPinAppWidget(widget, null, null);
					}
				});
				builder.setNegativeButton(R.string.close, cancelListener);
			}
			else {
				builder.setPositiveButton(R.string.close, cancelListener);
			}
		}
		else {
			builder.setPositiveButton(R.string.close, cancelListener);
		}

		builder.setView(view);
		Dialog dialog = builder.create();
		// This must come before the dialog is shown, and create() has not shown it yet.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

}
