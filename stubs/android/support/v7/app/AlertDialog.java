/*
 * Stand-in for the support library's AlertDialog (served only as an AAR): its Builder is the
 * framework's, with the setters the app chains giving back this Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
	/**
	 * Because this Builder extends the framework's, its create() gives an android.app.AlertDialog,
	 * not the support AlertDialog that the library's Builder returns.
	 */
	public static class Builder extends android.app.AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}

		@Override
		public Builder setView(View view) {
			super.setView(view);
			return this;
		}

		@Override
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			super.setPositiveButton(textId, listener);
			return this;
		}

		@Override
		public Builder setMessage(CharSequence message) {
			super.setMessage(message);
			return this;
		}
	}
}
