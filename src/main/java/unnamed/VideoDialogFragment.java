/*
 * Plays a bundled video in a frameless, non-cancelable dialog and finishes its host activity with
 * RESULT_OK when the video is skipped or fails. onStart builds the media listeners and starts
 * playback once per instance. onResume attaches those listeners and resumes from the saved
 * position, and onPause detaches them and records the position. When playback completes the video
 * restarts and the skip button appears. The saved state keeps both the position and that completed
 * flag.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.norvotix.base.VideoActivity;

import java.io.File;

/**
 * DialogFragment for VideoActivity
 */
public final class VideoDialogFragment extends DialogFragment {

	private RelativeLayout container;
	private VideoView videoView;
	TextView skipButton;
	/**
	 * Playback position in milliseconds, saved under "si1"; onResume seeks to it only when it is
	 * above 0.
	 */
	private Integer position = 0;
	/**
	 * Guards the one-time setup in onStart; it is not saved, so a recreated fragment sets up again
	 * and starts from the restored position.
	 */
	private Boolean started = false;
	/**
	 * Set after the first completion and saved under "si2", so the skip button reappears after
	 * recreation.
	 */
	private boolean completed;

	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnErrorListener errorListener;
	private MediaPlayer.OnCompletionListener completionListener;

	final void closeVideo() {
		videoView.setVisibility(View.GONE);
		videoView.setBackgroundResource(android.R.color.transparent);
		container.setBackgroundResource(android.R.color.transparent);
		// The host activity must be a VideoActivity, or the cast fails.
		VideoActivity activity = (VideoActivity) this.getActivity();
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
		AndroidUtils.overrideTransitionBack(activity);
	}

	public static void show(FragmentActivity activity) {
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		// The "vtf" tag prevents a second dialog while one is already attached.
		Fragment temp = activity.getSupportFragmentManager().findFragmentByTag("vtf");
		transaction.addToBackStack(null);
		if (temp == null) {
			DialogFragment frag = new VideoDialogFragment();
			try {
				// If show throws IllegalStateException, the exception is ignored and no dialog
				// appears.
				frag.show(transaction, "vtf");
			} catch (IllegalStateException e) {

			}
		}

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);

		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("si1", 0);
			completed = savedInstanceState.getBoolean("si2", false);
		} else {
			position = 0;
			completed = false;
		}

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.video_layout, container, false);

		// Together with the key listener below, which consumes the back key, this stops the user
		// from dismissing the dialog; it closes through closeVideo.
		getDialog().setCancelable(false);
		DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		};

		getDialog().setOnKeyListener(keyListener);

		this.container = (RelativeLayout) view.findViewById(R.id.vcontainer);
		videoView = (VideoView) view.findViewById(R.id.videoView);

		skipButton = (TextView) view.findViewById(R.id.skip_button);
		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				skipButton.setVisibility(View.GONE);
				closeVideo();
			}
		});

		if (completed) {
			skipButton.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public final void onDestroyView() {
		if (videoView != null) {
			// Stops playback before the view is torn down.
			videoView.stopPlayback();
		}
		super.onDestroyView();
	}

	@Override
	public final void onPause() {
		try {
			if (videoView != null) {
				position = videoView.getCurrentPosition();
				// Listeners are detached while paused so callbacks do not reach a paused fragment;
				// onResume reattaches them.
				videoView.setOnPreparedListener(null);
				videoView.setOnErrorListener(null);
				videoView.setOnCompletionListener(null);

				if (videoView.isPlaying()) {
					videoView.pause();
				}
			}
		} catch (Exception e) {

		}
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		try {
			if (videoView != null) {
				videoView.setOnPreparedListener(preparedListener);
				videoView.setOnErrorListener(errorListener);
				videoView.setOnCompletionListener(completionListener);

				// A position of 0 means there is nothing to resume; the first start happens in
				// onStart.
				if (position > 0) {
					videoView.seekTo(position);
					videoView.start();
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("si1", position);
		outState.putBoolean("si2", completed);
	}

	@Override
	public final void onStart() {
		super.onStart();

		if (!started) {
			preparedListener = new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer arg0) {
					// After a short delay the video background is made transparent, once it is
					// confirmed that the activity still exists and is not finishing.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (getActivity() != null && !getActivity().isFinishing() && videoView != null) {
								videoView.setBackgroundResource(android.R.color.transparent);
							}
						}
					}, 322);
				}
			};

			errorListener = new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
					// Any playback error ends the video and finishes the activity.
					closeVideo();
					return false;
				}
			};

			completionListener = new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer arg0) {
					// On completion the skip button is shown, completed is set, and the video
					// starts over, so it loops until it is skipped.
					if (skipButton != null && videoView != null) {
						skipButton.setVisibility(View.VISIBLE);
						completed = true;
						videoView.start();
					}
				}
			};

			try {
				if (videoView != null) {
					int screenRes = 0;

					Display display = getActivity().getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					int width = size.x;
					int height = size.y;

					// Both dimensions must be strictly larger: 1920x1080 gives HD, while 1280x720,
					// or a portrait 1080x1920, gives SD.
					if (width > 1280 && height > 720) {
						screenRes = R.raw.video_hd;
					} else {
						screenRes = R.raw.video_sd;
					}
					// Builds an android.resource URI of the form package/resource id for the raw
					// resource chosen above.
					String uriPath = "android.resource://" + getActivity().getPackageName() + File.separator + screenRes;

					videoView.setVideoURI(Uri.parse(uriPath));

					// Position is 0 on first creation, or the saved value after recreation.
					videoView.seekTo(position); // set play position

					// Start playing
					videoView.start();
				}

			} catch (Exception ex) {
				// A failure while setting up playback closes the video rather than leaving an
				// empty dialog.
				closeVideo();
			}

			started = true;
		}
	}

}
