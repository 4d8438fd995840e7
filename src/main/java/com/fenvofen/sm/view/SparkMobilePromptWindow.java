/*
 * Shows a waiting dialog with a text line, a progress bar and one positive button, and asks a
 * listener for progress while it is open. init wraps the inflated layout in a CustomAlertDialog,
 * and callers then update the text and bar through the setPromptInfo overloads. showPromptWindow
 * with a non-negative type starts a one-second loop on statusHandler that calls getProgressInfo. A
 * negative type turns the dialog into a success notice instead. The button, dismissal,
 * hidePromptWindow and destoryPromptWindow each cancel the pending loop.
 */
package com.fenvofen.sm.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvofen.sm.R;

public class SparkMobilePromptWindow {
	protected static final String TAG = "window";
	private Context mContext;
	private CustomAlertDialog propmtDialog;
	private TextView promptTextView;
	private ProgressBar promptProgressBar;
	private int timer = 0;
	/**
	 * Receives button clicks and the once-a-second progress requests; when null, both calls are
	 * skipped.
	 */
	private PromptWindowInterface promptWindowInterface = null;
	
	public interface PromptWindowInterface {
		public void onPositiveButtonClick();
		public void getProgressInfo();
	}
	
	public SparkMobilePromptWindow(Context context) {
        this.mContext = context;  
        init();
	}
	
	public SparkMobilePromptWindow(Context context,  int time, PromptWindowInterface listener) {
        this.mContext = context;  
        this.timer = time;
        this.promptWindowInterface = listener;
        init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View layout = inflater.inflate(R.layout.prompt_window_layout,null);
		promptTextView = (TextView) layout.findViewById(R.id.promptTextView);
		promptProgressBar = (ProgressBar) layout.findViewById(R.id.promptProgressBar);
		
		CustomAlertDialog.Builder propmtBuilder = new CustomAlertDialog(mContext).getInstance();
		propmtBuilder.setTitle(mContext.getString(R.string.prompt_title_waiting));
		propmtBuilder.setContentView(layout);
		// The label set here is replaced by showPromptWindow(int), which picks it from the type.
		propmtBuilder.setPositiveButton(mContext.getString(R.string.prompt_button_backup), new DialogInterface.OnClickListener() {
						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(promptWindowInterface != null) {
					promptWindowInterface.onPositiveButtonClick();
				}
				dialog.dismiss();
				// The dismiss listener also stops polling, and removing callbacks a second time
				// has no effect.
				removePropmtDialogCallbacks();
			}
		});
		propmtDialog = propmtBuilder.create();
		propmtDialog.setBuilder(propmtBuilder);
		propmtDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
			@Override
			public void onDismiss(DialogInterface dialog) {
				removePropmtDialogCallbacks();
			}
		});
		propmtDialog.setTitle(mContext.getString(R.string.prompt_title_waiting));
	}
	
	public boolean isDialogShowing() {
		return propmtDialog.isShowing();
	}
	
	public void setPromptInfo(String prompt, int progress) {
		promptTextView.setText(prompt);
		promptProgressBar.setProgress(progress);
	}
	
	public void setPromptInfo(String prompt) {
		promptTextView.setText(prompt);
	}
	
	public void setPositiveButtonShowOrHide(int show) {
		propmtDialog.setPositiveButtonShowOrHide(show);
	}
	
	public void setProgressBarHide() {
		promptProgressBar.setVisibility(View.INVISIBLE);
	}
	
	public void setPromptInfo(int progress) {
		promptProgressBar.setProgress(progress);
	}
	
	public void showPromptWindow(int type) {
		// Types 0 to 3 choose the button label (backup, download, delete, private), and any other
		// non-negative type keeps "Ok". A negative type shows the success state and starts no
		// polling.
		if(type > -1) {
			promptProgressBar.setVisibility(View.VISIBLE);
			// The first getProgressInfo call comes one second after showing. Calling this twice
			// posts the runnable twice, but its first run removes the other pending copy, so only
			// one loop remains.
			statusHandler.postDelayed(statusRunnable, 1000);
			String text = "Ok";
			propmtDialog.setTitle(mContext.getString(R.string.prompt_title_waiting));
			switch (type) {
			case 0:
				text = mContext.getString(R.string.prompt_button_backup);
				break;
			case 1:
				text = mContext.getString(R.string.prompt_button_download);
				break;
			case 2:
				text = mContext.getString(R.string.prompt_button_delete);
				break;
			case 3:
				text = mContext.getString(R.string.prompt_button_private);
				break;
			default:
				break;
			}
			propmtDialog.setPositiveButtonText(text);
		}else{
			promptTextView.setText(mContext.getString(R.string.prompt_title_operate_success));
			// GONE rather than INVISIBLE, so the bar takes no space in the success view.
			promptProgressBar.setVisibility(View.GONE);
			propmtDialog.setTitle(mContext.getString(R.string.prompt_title_sucess));
			propmtDialog.setPositiveButtonText(mContext.getString(R.string.btn_ok));
		}
		propmtDialog.show();
	}
	
	public void showPromptWindow() {
		propmtDialog.show();
	}
	
	public void hidePromptWindow() {
		removePropmtDialogCallbacks();
		propmtDialog.dismiss();
	}
	
	public void removePropmtDialogCallbacks() {
		// statusHandler is null after destoryPromptWindow, so this guard keeps later hide or
		// dismiss calls working.
		if(statusHandler != null) {
			statusHandler.removeCallbacks(statusRunnable);
		}
	}
	
	public void setTitle(String title) {
		propmtDialog.setTitle(title);
	}
	
	public void setPositiveButtonText(String text) {
		propmtDialog.setPositiveButtonText(text);
	}
	
	public void destoryPromptWindow(){
		removePropmtDialogCallbacks();
		// With the handler null, statusRunnable neither reschedules itself nor calls the listener
		// if it runs again.
		statusHandler = null;
	}
	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * creates this object, and the runnable runs on that thread.
	 */
	public Handler statusHandler = new Handler();
	// Polls the listener for progress once a second while the handler is alive
	public Runnable statusRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(statusHandler != null) {	
				// Removing before reposting keeps at most one pending copy, even after repeated
				// showPromptWindow calls.
				statusHandler.removeCallbacks(statusRunnable);
				statusHandler.postDelayed(statusRunnable, 1000);
				if(promptWindowInterface != null) {
					promptWindowInterface.getProgressInfo();
				}
			}
		}
	};
}
