package com.fenvofen.sm.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvofen.sm.R;

/**
 * Controller of the full screen player (layout video_media_controller): a seek bar with the played
 * and total time, the file name and play/pause; previous, next, air show and the button back to
 * the small screen are wired by the activity in onInit. Otherwise it works as the small one.
 */
public class FullScreenMediaControl extends SmallScreenMediaControl {

	private TextView mFileNameView;

	private String mFileName = "";

	public FullScreenMediaControl(Context context) {
		super(context);
	}

	@Override
	protected View inflateViews() {
		View root = LayoutInflater.from(mContext).inflate(R.layout.video_media_controller, null);
		mPlayImage = (ImageView) root.findViewById(R.id.mediacontrollerPlayPause);
		mPlayBtn = mPlayImage;
		mProgress = (SeekBar) root.findViewById(R.id.mediacontrollerSeekbar);
		mFileNameView = (TextView) root.findViewById(R.id.mediacontrollerFileName);
		mFileNameView.setText(mFileName);
		return root;
	}

	@Override
	public void setFileName(String fileName) {
		mFileName = fileName;
		if (mFileNameView != null) {
			mFileNameView.setText(fileName);
		}
	}
}
