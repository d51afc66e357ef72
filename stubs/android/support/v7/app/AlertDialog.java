/*
 * Stand-in for the support library's AlertDialog (served only as an AAR): its Builder is the
 * framework's, with the names ProGuard gave the three calls the app makes.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
	public static class Builder extends android.app.AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}

		/**
		 * setView
		 */
		public Builder a(View view) {
			setView(view);
			return this;
		}

		/**
		 * setPositiveButton, labelled OK
		 */
		public Builder a(DialogInterface.OnClickListener listener) {
			setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/**
		 * setMessage
		 */
		public Builder b(CharSequence message) {
			setMessage(message);
			return this;
		}
	}
}
