/*
 * Shows AlertDialogs: a static one-button notice for a lost connection, and an instance builder
 * for titled or custom dialogs whose last result is kept in the dialog field so setButtonStyle can
 * restyle its buttons later.
 */
package com.cydelia.smartconnect.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class AlertDialogUtil {

	public AlertDialog dialog;

	public static void connectionDroppedDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Uh oh! You’ve lost connection. Please connect again.");

		// The empty listener still closes the dialog, since AlertDialog buttons dismiss it by
		// default.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void setButtonColor(final Context context,
			final AlertDialog dialog, final int color) {
		// Buttons exist only once the dialog is shown, so coloring waits for the show callback.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (b != null) {
					b.setTextColor(ContextCompat.getColor(context, color));
				}
				b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				if (b != null) {
					b.setTextColor(ContextCompat.getColor(context, color));
				}
			}
		});
	}

	public void setButtonStyle(int styleID) {
		Button posButton = null, negButton = null;

		// Does nothing until showAlertDialog has stored a dialog, and it restyles only that latest
		// dialog.
		if (dialog != null) {
			posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (posButton != null)
				posButton.setBackgroundResource(styleID);
			negButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (negButton != null)
				negButton.setBackgroundResource(styleID);
		}
	}

	public void showAlertDialog(Context context, String title,
			View customTitle, String msg, View customView, String posText,
			DialogInterface.OnClickListener posListener, String negText,
			DialogInterface.OnClickListener negListener, boolean cancellable) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setPositiveButton(posText, posListener);

		// A custom title view wins over the title text, and further down a custom view wins over
		// the message; the negative button appears only when negText is non-null.
		if (customTitle != null)
			builder.setCustomTitle(customTitle);
		else
			builder.setTitle(title);

		if (negText != null)
			builder.setNegativeButton(negText, negListener);

		if (customView != null)
			builder.setView(customView);
		else
			builder.setMessage(msg);

		builder.setCancelable(cancellable);

		dialog = builder.create();
		dialog.show();
	}

}
