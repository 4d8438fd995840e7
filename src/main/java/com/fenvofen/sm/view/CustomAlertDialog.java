/*
 * Builds a styled alert dialog from one inflated layout with a title, an icon, up to two buttons,
 * and either a message or a caller-supplied content view. Builder is an inner class whose setters
 * store text and listeners. Its create() inflates the layout, wires the buttons and returns a new
 * dialog, but the title, message and button views it finds are kept on the dialog that made the
 * Builder. That dialog's setters forward to an attached Builder, so after create() they change the
 * live views. show() also sets a hint and opens the soft keyboard when the content view held the
 * edit field.
 */
package com.fenvofen.sm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvofen.sm.R;

public class CustomAlertDialog extends Dialog{

	/**
	 * Target of the forwarding setters below; it stays null until getInstance() or setBuilder()
	 * attaches one, and while null those setters do nothing.
	 */
	public Builder builder = null;
	private Context context = null;
	private TextView titleTextView;
	private TextView messageTextView;
	private Button positiveButton;
	private Button negativeButton;
	/**
	 * Set only by create(), on the new dialog, when the content view holds the commonEditDialog
	 * field; when it is null, both show() overloads skip the hint and the keyboard.
	 */
	private EditText dialogEditText;
	
	public CustomAlertDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public CustomAlertDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }
	
	/**
	 * Makes the Builder lazily, one per dialog, so repeated calls return the same instance and
	 * settings build up across calls.
	 */
	public Builder getInstance(){
		if (this.builder == null) {
			this.builder = new Builder();
		}
		return this.builder;
	}
	
	/**
	 * Attaching the Builder that produced a dialog lets this dialog's setters reach the views
	 * create() found, because the Builder keeps those views on its own enclosing instance, not on
	 * the dialog it returns.
	 */
	public void setBuilder(Builder builder){
		this.builder = builder;
	}
	
	public void setTitle(String title){
		if (this.builder != null) {
			this.builder.setTitle(title);
		}
	}
	
	public void setMessage(String message){
		if (this.builder != null) {
			this.builder.setMessage(message);
		}
	}
	
	public void setPositiveButtonText(String title){
		if (this.builder != null) {
			this.builder.setPositiveButtonText(title);
		}
	}
	
	/**
	 * Takes a View visibility constant such as View.VISIBLE or View.GONE, and has effect only once
	 * create() has bound the positive button.
	 */
	public void setPositiveButtonShowOrHide(int visible){
		if (this.builder != null) {
			this.builder.setPositiveButtonShowOrHide(visible);
		}
	}
	
	public void setNegativeButtonShowOrHide(int visible){
		if (this.builder != null) {
			this.builder.setNegativeButtonShowOrHide(visible);
		}
	}
	
	@Override
	public void show(){
		super.show();
		// The window is shown first; then, only if an edit field was bound, its hint becomes the
		// photo_hint string and the input method is asked, with no flags, to open the keyboard for
		// it.
		if (dialogEditText != null) {
			dialogEditText.setHint(context.getString(R.string.photo_hint));
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(dialogEditText, 0); 
		}
	}
	
	/**
	 * Same as show() but with a caller-chosen hint, e.g. show("Name") leaves the field with the
	 * hint Name.
	 */
	public void show(String init){
		super.show();
		if (dialogEditText != null) {
			dialogEditText.setHint(init);
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(dialogEditText, 0); 
		}
	}
	
	/**
	 * Collects settings that create() applies; the String setters for title, message and button
	 * text also update views already bound by an earlier create().
	 */
	public class Builder {

	        private String title;
	        private String message;
	        private String positiveButtonText;
	        private String negativeButtonText;
	        private View contentView;
	        private DialogInterface.OnClickListener positiveButtonClickListener;
	        private DialogInterface.OnClickListener negativeButtonClickListener;
	        private int iconResId = R.drawable.common_dialog_icon_info;
	        /**
	         * Set the Dialog message from String
	         */
	        public Builder setMessage(String message) {
	        	this.message = message;
	        	// A message view is bound only when create() ran with a message set, so otherwise
	        	// only the stored text changes.
	        	if (messageTextView != null) {
					messageTextView.setText(message);
				}
	            return this;
	        }

	        /**
	         * Set the Dialog message from resource
	         */
	        public Builder setMessage(int message) {
	        	// Unlike the String overload, this only stores the text, so an already created
	        	// dialog keeps its old message.
	        	this.message = (String) context.getText(message);
	            return this;
	        }

	        /**
	         * Set the Dialog title from resource
	         */
	        public Builder setTitle(int title) {
	        	this.title = (String) context.getText(title);
	            return this;
	        }

	        /**
	         * Set the Dialog title from String
	         */
	        public Builder setTitle(String title) {
	        	this.title = title;
	        	if(titleTextView != null){
	        		titleTextView.setText(title);
	        	}
	            return this;
	        }

	        public Builder setIcon(int id) {
	            this.iconResId = id;
	            return this;
	        }
	        
	        public Builder setContentView(View v) {
	        	this.contentView = v;
	        	return this;
	        }

	        /**
	         * Set the positive button resource and it's listener
	         */
	        public Builder setPositiveButton(int positiveButtonText,
	                DialogInterface.OnClickListener listener) {
	            this.positiveButtonText = (String) context.getText(positiveButtonText);
	            this.positiveButtonClickListener = listener;
	            return this;
	        }

	        public Builder setPositiveButton(String positiveButtonText,
	                DialogInterface.OnClickListener listener) {
	            // In create(), a null text hides the button, and a null listener makes the button
	            // just dismiss the dialog.
	            this.positiveButtonText = positiveButtonText;
	            this.positiveButtonClickListener = listener;
	            return this;
	        }
	        
	        public Builder setPositiveButtonText(String positiveButtonText) {
	            this.positiveButtonText = positiveButtonText;
	            if (positiveButton != null) {
					positiveButton.setText(positiveButtonText);
				}
	            return this;
	        }
	        
	        /**
	         * Uses View visibility constants; the call does nothing before create(), or when the
	         * negative text was null at create(), because no button is bound then.
	         */
	        public Builder setNegativeButtonShowOrHide(int visible) {
	        	if (negativeButton != null) {
	        		negativeButton.setVisibility(visible);
				}
	            return this;
	        }
	        
	        public Builder setNegativeButtonText(String negativeButtonText) {
	            this.negativeButtonText = negativeButtonText;
	            if (negativeButton != null) {
					negativeButton.setText(negativeButtonText);
				}
	            return this;
	        }
	        
	        public Builder setPositiveButtonShowOrHide(int visible) {
	        	if (positiveButton != null) {
	        		positiveButton.setVisibility(visible);
				}
	            return this;
	        }

	        public Builder setNegativeButton(int negativeButtonText,
	                DialogInterface.OnClickListener listener) {
	            this.negativeButtonText = (String) context.getText(negativeButtonText);
	            this.negativeButtonClickListener = listener;
	            return this;
	        }
	        
	        public Builder setNegativeButton(String negativeButtonText,
	                DialogInterface.OnClickListener listener) {
	            this.negativeButtonText = negativeButtonText;
	            this.negativeButtonClickListener = listener;
	            return this;
	        }

	        public CustomAlertDialog create() {
	        	LayoutInflater inflater = (LayoutInflater) context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // A fresh dialog with the CustomAlertDialog style, separate from the enclosing
	            // instance whose view fields are filled below.
	            final CustomAlertDialog dialog = new CustomAlertDialog(context,R.style.CustomAlertDialog);
	            View layout = inflater.inflate(R.layout.common_alert_dialog, null);
	            dialog.addContentView(layout, new ViewGroup.LayoutParams(
	                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	            // Set the title and icon
	            titleTextView = (TextView) layout.findViewById(R.id.title);
	            titleTextView.setText(title);
	            ((ImageView) layout.findViewById(R.id.icon)).setImageResource(iconResId);
	            // Set the positive button
	            if (positiveButtonText != null) {
	            	// The button is kept so that later text and visibility calls can reach it.
	            	positiveButton = (Button) layout.findViewById(R.id.positiveButton);
	            	positiveButton.setText(positiveButtonText);
	                // With a listener, a click is passed on as BUTTON_POSITIVE with the new dialog
	                // and nothing dismisses it, so the listener must close the dialog itself;
	                // without a listener, a click only dismisses.
	                if (positiveButtonClickListener != null) {
	                    ((Button) layout.findViewById(R.id.positiveButton))
	                            .setOnClickListener(new View.OnClickListener() {
	                                public void onClick(View v) {
	                                    positiveButtonClickListener.onClick(dialog,
	                                            DialogInterface.BUTTON_POSITIVE);
	                                }
	                            });
	                } else {
	                    ((Button) layout.findViewById(R.id.positiveButton))
	                            .setOnClickListener(new View.OnClickListener() {
	                                public void onClick(View v) {
	                                    dialog.dismiss();
	                                }
	                            });
	                }
	            } else {
	                // With no positive text, the button leaves the layout and the field stays
	                // null, so later updates for it do nothing.
	                layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
	            }
	            
	            // The negative button follows the same rules and reports BUTTON_NEGATIVE.
	            if(negativeButtonText != null) {
	            	negativeButton = (Button) layout.findViewById(R.id.negativeButton);
	            	negativeButton.setText(negativeButtonText);
	            	if (negativeButtonClickListener != null) {
	                    ((Button) layout.findViewById(R.id.negativeButton))
	                            .setOnClickListener(new View.OnClickListener() {
	                                public void onClick(View v) {
	                                    negativeButtonClickListener.onClick(dialog,
	                                    		DialogInterface.BUTTON_NEGATIVE);
	                                }
	                            });
	                } else {
	                    ((Button) layout.findViewById(R.id.negativeButton))
	                    .setOnClickListener(new View.OnClickListener() {
	                        public void onClick(View v) {
	                            dialog.dismiss();
	                        }
	                    });
	                }
				}else {
	                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
				}
	            // set the confirm message
	            if (message != null) {
	            	// A message takes precedence, so when one is set any content view is ignored
	            	// and the edit field stays unbound.
	            	messageTextView = (TextView) layout.findViewById(R.id.message);
	            	messageTextView.setText(message);
	            } else if (contentView != null) {
	                // if no confirm message just add the contentView
	                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
	                ((LinearLayout) layout.findViewById(R.id.content)).addView(contentView,
	                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	                                ViewGroup.LayoutParams.WRAP_CONTENT));
	                // Looked up inside the supplied view, so the field must carry the
	                // commonEditDialog id for show() to set its hint and open the keyboard.
	                dialog.dialogEditText = (EditText) contentView.findViewById(R.id.commonEditDialog);
	            }
	            dialog.setContentView(layout);
	            return dialog;
	        }
	 }
}
