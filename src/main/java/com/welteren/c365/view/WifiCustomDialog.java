/*
 * The Builder collects the title, message, button texts and listeners, and each create() call
 * builds the layout in code on a new dialog. The builder keeps the password field of the dialog it
 * created last, so getWifiPassword, setWifiPassword and showKeyboard act on that dialog and rely
 * on create() having run. The window is made transparent so that the content's white rounded
 * background gives the dialog its shape.
 */
package com.welteren.c365.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for a Wi-Fi password: title, the network name as message, a password field and two
 * buttons. The buttons do not close the dialog themselves; their listeners decide.
 */
public class WifiCustomDialog extends Dialog {

	public WifiCustomDialog(Context context) {
		super(context);
	}

	/**
	 * Button texts are string resource ids; a button whose text was never set, or was set to 0, is
	 * left out of the dialog.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private int positiveText;
		private int negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		/**
		 * Null until create(); each create() call replaces it with the new dialog's field.
		 */
		private EditText etPassword;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
			this.positiveText = textRes;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
			this.negativeText = textRes;
			this.negativeListener = listener;
			return this;
		}

		public String getWifiPassword() {
			// Returns null before create().
			return etPassword == null ? null : etPassword.getText().toString();
		}

		/**
		 * Fills the password field; call after create().
		 */
		public void setWifiPassword(String password) {
			etPassword.setText(password);
			// Places the cursor after the text.
			etPassword.setSelection(etPassword.getText().length());
		}

		/**
		 * Focuses the password field and opens the keyboard; may be called from any thread.
		 */
		public void showKeyboard() {
			if (etPassword == null) {
				return;
			}
			// Posting runs the focus and keyboard request later, on the field's UI thread.
			etPassword.post(new Runnable() {
				@Override
				public void run() {
					etPassword.requestFocus();
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.showSoftInput(etPassword, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});
		}

		public WifiCustomDialog create() {
			final WifiCustomDialog dialog = new WifiCustomDialog(context);
			// Must come before setContentView, since Android takes window features only before
			// content is added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			int pad = dp(16);

			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(pad, pad, pad, dp(8));
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(Color.WHITE);
			bg.setCornerRadius(dp(8));
			root.setBackgroundDrawable(bg);

			TextView tvTitle = new TextView(context);
			tvTitle.setText(title);
			tvTitle.setTextColor(0xFF333333);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			root.addView(tvTitle);

			TextView tvMessage = new TextView(context);
			tvMessage.setText(message);
			tvMessage.setTextColor(0xFF666666);
			tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tvMessage.setPadding(0, dp(8), 0, dp(8));
			root.addView(tvMessage);

			etPassword = new EditText(context);
			etPassword.setSingleLine(true);
			etPassword.setTextColor(0xFF333333);
			// Masks the typed characters.
			etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			root.addView(etPassword, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			// The negative button is added first, so with END gravity the positive one ends up
			// rightmost.
			buttons.setGravity(Gravity.END);
			if (negativeText != 0) {
				Button btn = new Button(context);
				btn.setText(negativeText);
				btn.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				btn.setTextColor(0xFF2196F3);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (negativeListener != null) {
							// The listener gets this dialog and the button constant.
							negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					}
				});
				buttons.addView(btn);
			}
			if (positiveText != 0) {
				Button btn = new Button(context);
				btn.setText(positiveText);
				btn.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				btn.setTextColor(0xFF2196F3);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (positiveListener != null) {
							positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					}
				});
				buttons.addView(btn);
			}
			root.addView(buttons, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			dialog.setContentView(root);
			Window window = dialog.getWindow();
			if (window != null) {
				// A transparent window background lets the rounded corners of the white content
				// show.
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// Five sixths of the screen width, e.g. 900 px on a 1080 px wide screen.
				window.setLayout(context.getResources().getDisplayMetrics().widthPixels * 5 / 6,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			return dialog;
		}

		private int dp(int value) {
			// Rounds to the nearest pixel: 16 dp at density 1.5 is 24 px.
			return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
		}
	}
}
