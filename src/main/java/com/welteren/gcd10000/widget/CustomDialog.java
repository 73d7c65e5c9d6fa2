/*
 * Builds a themed dialog from a fixed layout through a fluent Builder. The setters only record the
 * title, message, button texts, listeners and content view. create() inflates the layout, fills
 * the title, shows or hides each button, and places either the message or the custom view. The
 * inflated layout stays in the Builder, so findById works only after create().
 */
package com.welteren.gcd10000.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText, negativeButtonText;
		private View contentView, dialogLayout;

		/**
		 * These listeners are package-private. Each is called with the dialog and the button
		 * constant, and does not dismiss the dialog on its own.
		 */
		DialogInterface.OnClickListener positiveButtonClickListener, negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			// The resource must hold plain text: getText returns a CharSequence, and this cast
			// needs it to be a String.
			this.message = (String) context.getText(message);
			return this;
		}

		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * dialogLayout is assigned only in create(), so this lookup needs create() to have run
		 * first.
		 */
		public View findById(int vid) {
			return dialogLayout.findViewById(vid);
		}

		public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {

			this.positiveButtonText = (String) context.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The dialog takes the R.style.dialog theme; the Builder has no way to choose another
			// theme.
			final CustomDialog dialog = new CustomDialog(context, R.style.dialog);
			// Inflated with no parent, so explicit layout params are passed when the view is added
			// to the dialog.
			dialogLayout = inflater.inflate(R.layout.dialog_title_group_layout, null);
			dialog.addContentView(dialogLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) dialogLayout.findViewById(R.id.tv_title_name)).setText(title);

			// A null text hides the button. A text with no listener shows the button, but a click
			// runs no callback from here.
			if (positiveButtonText != null) {
				((Button) dialogLayout.findViewById(R.id.btn_ok)).setText(positiveButtonText);
				if (positiveButtonClickListener != null) {
					((Button) dialogLayout.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				dialogLayout.findViewById(R.id.btn_ok).setVisibility(View.GONE);

			}
			if (negativeButtonText != null) {
				((Button) dialogLayout.findViewById(R.id.btn_cancel)).setText(negativeButtonText);
				if (negativeButtonClickListener != null) {
					((Button) dialogLayout.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				dialogLayout.findViewById(R.id.btn_cancel).setVisibility(View.GONE);

			}
			// The message takes priority over a custom view. It fills the EditText
			// et_channel_name. Only when no message is set does contentView replace the children
			// of ll_content.
			if (message != null) {
				((EditText) dialogLayout.findViewById(R.id.et_channel_name)).setText(message);
			} else if (contentView != null) {
				((LinearLayout) dialogLayout.findViewById(R.id.ll_content)).removeAllViews();
				((LinearLayout) dialogLayout.findViewById(R.id.ll_content)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
			dialog.setContentView(dialogLayout);
			return dialog;
		}
	}

}
