/*
 * Runs the audio player screen. It picks a track list, either streamed URLs for the current genre
 * or the file names found in the app's storage folder, and plays the track at the shared index
 * through the single MediaPlayer kept on MainActivity. While it plays, it keeps the title, image,
 * buttons, elapsed-time text and seek bar in step. Playback state lives in MainActivity's static
 * fields (player, genre and track indexes, currentPlaylist, the init, pause and download flags),
 * so a new instance of the fragment can pick up the playback an earlier one left. onCreate chooses
 * the list from the MODE argument, and onCreateView binds the views and starts playing unless the
 * mode is MODE_PLAYER. Preparation is asynchronous: onPrepared starts the sound and a 100 ms
 * timer. Repeat and shuffle are stored in the activity's preferences, and the download and tone
 * buttons save the track to the storage folder or register it with MediaStore.
 */
package com.selnevo.shiva;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Registers itself as the OnPreparedListener on every prepareAsync call, so onPrepared below is
 * where each track actually begins playing.
 */
public class MediaplayerFragment extends
		Fragment implements MediaPlayer.OnPreparedListener {
	static final String ARG_aud_index = "aud_index";
	static final String ARG_genre_index = "genre_index";
	/**
	 * Static, so it is shared by every instance; true while a download started from this screen
	 * has not been cancelled, and it selects the icon and the dialog text for the download button.
	 */
	public static boolean dwnld_btn_state = false;
	private ImageButton play_stop, previous, next, download, repeat, shuffle,
			ringtone;
	private TextView start_tv, end_tv;
	private ProgressBar mProgress;
	private SeekBar seekbar;
	private ImageView imgv;
	private TextView tv;
	/**
	 * Loaded from and saved to the activity's preferences, so both settings survive across player
	 * screens.
	 */
	private boolean isShuffle, isRepeat;
	/**
	 * Holds MODE_ONLINE, MODE_LOCAL or MODE_PLAYER from the MODE argument;
	 * MainActivity.currentPlaylist is compared with the same constants.
	 */
	private int player_mode;
	static final int MODE_ONLINE = 1;
	private static final int MODE_LOCAL = 2;
	static final int MODE_PLAYER = 3;
	private ProgressBar prog_bar_buffering;
	private String pList [];
	View rootView;
	TextView tv_status;
	int mCurrentPosition = -1;
	public static boolean isAttach = false;
	InterstitialAd mInterstitialAd;
	/**
	 * Static and set by onAttach/onDetach; the completion listener reads it so a track that ends
	 * after detach moves the index but starts nothing.
	 */
	private static  boolean isDetach = false;

	/* Time Thread for Current Times */
	private double startTime = 0;

	/**
	 * Track length in milliseconds from getDuration, used as the seek bar maximum.
	 */
	private double finalTime = 0;

	private Handler myHandler = new Handler();

	/**
	 * Reschedules itself every 100 ms to copy the player position into the elapsed text and seek
	 * bar; an exception skips the repost and so ends the loop until setTimer posts it again.
	 */
	private Runnable UpdateSongTime = new Runnable() {
		public void run() {
			try {
				startTime = MainActivity.mediaPlayer.getCurrentPosition();
				start_tv.setText(time_format(startTime));
				seekbar.setProgress((int) startTime);
				myHandler.postDelayed(this, 100);
			} catch (Exception e) {

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			player_mode = args.getInt("MODE");
		}

		// The player is created only when none exists, so a reopened screen keeps the instance
		// that may still be playing.
		initMediaPlayer();
		initStateVars();
		// Must run after player_mode is read, and before onCreateView, because the local-mode
		// title reads pList.
		getPlayList();
	}

	public  void initMediaPlayer() {
		if (MainActivity.mediaPlayer == null) {
			MainActivity.mediaPlayer = new MediaPlayer();
		}

	}

	public void initStateVars() {
		MainActivity.stopDwnld = false;
		dwnld_btn_state = false;
	}

	/**
	 * MODE_PLAYER rebuilds whichever list currentPlaylist says was in use; any unknown mode or
	 * list value falls back to the streamed list of the current genre.
	 */
	public void getPlayList() {
		switch (player_mode)

		{
		case MODE_ONLINE:

			pList = Lists.audio_links[MainActivity.genre_index];
			break;

		case MODE_LOCAL:

			ArrayList<String> dList = list_Files();
			pList = dList.toArray(new String[dList.size()]);
			break;

		case MODE_PLAYER:
			switch (MainActivity.currentPlaylist) {
			case MODE_ONLINE:
				pList = Lists.audio_links[MainActivity.genre_index];
				break;
			case MODE_LOCAL:
				ArrayList<String> list = list_Files();
				pList = list.toArray(new String[list.size()]);
				break;
			default:

				pList = Lists.audio_links[MainActivity.genre_index];
				break;
			}
			break;

		default:
			pList = Lists.audio_links[MainActivity.genre_index];

		}
	}

	/**
	 * The order of these calls matters: views are looked up before titles are set, initListeners
	 * assigns the buttons that get_player_state and first_play change icons on, and playback
	 * starts last.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			mCurrentPosition = savedInstanceState.getInt(ARG_genre_index);

		}

		rootView = inflater.inflate(R.layout.fragment_player, container, false);
		getRefer();
		set_img_title();
		initListeners();
		get_player_state();
		first_play();

		return rootView;
	}

	/**
	 * Only the views that are read in several places are looked up here; the buttons are found in
	 * initListeners.
	 */
	public void getRefer() {
		prog_bar_buffering = (ProgressBar) rootView
				.findViewById(R.id.prog_bar_buffering);
		seekbar = (SeekBar) rootView.findViewById(R.id.seekBar);
		start_tv = (TextView) rootView.findViewById(R.id.start_text);
		end_tv = (TextView) rootView.findViewById(R.id.end_text);
		imgv = (ImageView) rootView.findViewById(R.id.image_disp);
		tv = (TextView) rootView.findViewById(R.id.aarti_title);
	}

	public void set_img_title() {
		// The image always follows the genre; the title below comes from a string resource for
		// streamed lists and from the raw file name for local ones.
		imgv.setImageResource(Lists.audio_images_512[MainActivity.genre_index]);
		switch (player_mode)

		{
		case MODE_ONLINE:

			tv.setText(getResources()
					.getString(
							Lists.audio_display[MainActivity.genre_index][MainActivity.currentSongIndex]));
			break;
		case MODE_LOCAL:
			tv.setText(pList[MainActivity.currentSongIndex]);
			break;
		case MODE_PLAYER:
			switch (MainActivity.currentPlaylist) {
			case MODE_ONLINE:
				tv.setText(getResources()
						.getString(
								Lists.audio_display[MainActivity.genre_index][MainActivity.currentSongIndex]));
				break;
			case MODE_LOCAL:
				tv.setText(pList[MainActivity.currentSongIndex]);
				break;

			default:
				tv.setText(getResources()
						.getString(
								Lists.audio_display[MainActivity.genre_index][MainActivity.currentSongIndex]));
				break;
			}
			break;
		default:
			tv.setText(getResources()
					.getString(
							Lists.audio_display[MainActivity.genre_index][MainActivity.currentSongIndex]));
			break;
		}

	}

	public void initListeners() {
		play_stop = (ImageButton) rootView.findViewById(R.id.play_stop);
		play_stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handle_play_stop();
			}
		});

		previous = (ImageButton) rootView.findViewById(R.id.previous);
		previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				prevSong();

			}
		});
		next = (ImageButton) rootView.findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextSong();

			}
		});

		repeat = (ImageButton) rootView.findViewById(R.id.repeat);
		repeat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Changing repeat only toggles the flag and icon; it takes effect at the next
				// track completion.
				isRepeat = !isRepeat;
				if (isRepeat)
					repeat.setImageResource(R.drawable.repeat_focussed);
				else
					repeat.setImageResource(R.drawable.repeat);
				writePref();
			}
		});

		shuffle = (ImageButton) rootView.findViewById(R.id.shuffle);
		shuffle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isShuffle = !isShuffle;
				if (isShuffle)
					shuffle.setImageResource(R.drawable.shuffle_focussed);
				else
					shuffle.setImageResource(R.drawable.shuffle);

				writePref();
			}
		});

		download = (ImageButton) rootView.findViewById(R.id.download);
		download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_dwnld();
			}
		});

		ringtone = (ImageButton) rootView.findViewById(R.id.ringtone);
		ringtone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tone_dialog();
			}
		});

		// Set on the shared player, so it reaches this fragment even after the fragment's view is
		// gone; isDetach guards the restart.
		MainActivity.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				play_stop.setImageResource(R.drawable.play);
				// With repeat on, the index is left as it is and playAudio replays the same track.
				if (!isRepeat) {
					// As in nextSong, names that do not end with ".mp3" are passed in local mode.
					do {
						if (isShuffle) {
							Random rand = new Random();
							int minVal = 0;
							// nextInt(length) gives 0 to length - 1; for five tracks, nextInt(5)
							// gives 0 to 4, and it may pick the current track again.
							int maxVal = pList.length - 1;
							MainActivity.currentSongIndex = rand.nextInt((maxVal - minVal) + 1)
									+ minVal;
						} else {
							// Wraps from the last track to the first: with four tracks, index 3
							// becomes 0.
							if (MainActivity.currentSongIndex < pList.length - 1) {
								MainActivity.currentSongIndex = MainActivity.currentSongIndex + 1;
							} else {
								MainActivity.currentSongIndex = 0;
							}
						}
					} while (localList()
							&& !pList[MainActivity.currentSongIndex].endsWith(".mp3"));

				}
				if (!isDetach)
					playAudio();

			}

		});
	}

	/**
	 * commit writes synchronously; both keys are always written together with their current
	 * values.
	 */
	public void writePref() {
		
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("repeat", isRepeat);
		editor.putBoolean("shuffle", isShuffle);

		editor.commit();
	}

	/**
	 * Restores the preference icons, then shows pause or play from the shared player's real state.
	 */
	public void get_player_state() {
		getPref();
		if (isRepeat)
			repeat.setImageResource(R.drawable.repeat_focussed);
		else
			repeat.setImageResource(R.drawable.repeat);
		if (isShuffle)
			shuffle.setImageResource(R.drawable.shuffle_focussed);
		else
			shuffle.setImageResource(R.drawable.shuffle);

		try {
			if (MainActivity.mediaPlayer != null) {
				if (MainActivity.mediaPlayer.isPlaying()) {
					play_stop.setImageResource(R.drawable.pause);
				} else {
					play_stop.setImageResource(R.drawable.play);
				}

			}
			// A paused track also gets the timer so a recreated view shows its position and length
			// rather than the empty defaults.
			if (MainActivity.mediaPlayer != null
					&& (MainActivity.mediaPlayer.isPlaying() || MainActivity.player_pause)) {
				setTimer();
			}

		} catch (Exception e) {
			Log.e(getActivity().getString(R.string.dir_name),
					"Error accessing mediaplayer instance in get_player_state:" + e);
		}

		// A local list already plays files from the storage folder, so there is nothing to
		// download.
		if (localList()) {
			download = (ImageButton) rootView.findViewById(R.id.download);
			download.setVisibility(android.view.View.INVISIBLE);
		}
	}

	/**
	 * Both settings default to false when never saved.
	 */
	public void getPref() {
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		isRepeat = sharedPref.getBoolean("repeat", false);
		isShuffle = sharedPref.getBoolean("shuffle", false);
	}

	/**
	 * MODE_PLAYER reopens the screen over playback that already exists, so only the other modes
	 * start the current track here.
	 */
	public void first_play() {
		if (player_mode != MODE_PLAYER) {
			playAudio();
			play_stop.setImageResource(R.drawable.pause);
			MainActivity.player_pause = false;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	
		// A new ad is created and requested on every start; onDetach shows it only if it has
		// loaded by then.
		mInterstitialAd = new InterstitialAd(getActivity());
		mInterstitialAd.setAdUnitId(getString(R.string.inter_ad_unit_id));
		AdRequest adRequest_INTER = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest_INTER);
		
	}

	/**
	 * Stops the time updates with the views they write to; get_player_state starts them again
	 * when a new view shows a track that is playing or paused.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		myHandler.removeCallbacks(UpdateSongTime);
	}

	/**
	 * Marks the player as on screen and re-enables next-track playback on completion.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		MainActivity.isPlayer = true;
		isDetach = false;
		
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Sets the same shared flag that a cancel in download_file sets; initStateVars clears it
		// on the next create.
		MainActivity.stopDwnld = true;
		MainActivity.isPlayer = false;
		isDetach = true;
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
	}

	/**
	 * Always steps backwards, even with shuffle on; in local lists it keeps stepping past names
	 * that do not end with .mp3.
	 */
	public void prevSong() {
		do {

			// Wraps from the first track to the last: with four tracks, index 0 becomes 3.
			if (MainActivity.currentSongIndex > 0) {
				MainActivity.currentSongIndex = MainActivity.currentSongIndex - 1;
			} else {
				MainActivity.currentSongIndex = pList.length -1;
			}
		} while (localList()
				&& !pList[MainActivity.currentSongIndex].endsWith(".mp3"));

		set_img_title();
		// Before any track was initialised, only the index and title move; nothing starts playing.
		if (MainActivity.player_init)
			playAudio();
	}

	/**
	 * Mirrors the completion listener's stepping: sequential with wrap, or a random index when
	 * shuffle is on, skipping non-.mp3 names in local lists.
	 */
	public void nextSong() {
		if (!isShuffle) {
			do {
				if (MainActivity.currentSongIndex < pList.length - 1) {
					MainActivity.currentSongIndex = MainActivity.currentSongIndex + 1;
				} else {
					MainActivity.currentSongIndex = 0;
				}
			} while (localList()
					&& !pList[MainActivity.currentSongIndex]
							.endsWith(".mp3"));

		} else {
			do {
				Random rand = new Random();
				int minVal = 0;
				int maxVal = pList.length - 1;
				MainActivity.currentSongIndex = rand.nextInt((maxVal - minVal) + 1)
						+ minVal;
			} while (localList()
					&& !pList[MainActivity.currentSongIndex]
							.endsWith(".mp3"));

		}

		set_img_title();
		if (MainActivity.player_init)
			playAudio();
	}

	/**
	 * Handles three states: playing pauses, never initialised starts the current track, and
	 * initialised but stopped resumes.
	 */
	public void handle_play_stop() {

		try {
			if (MainActivity.mediaPlayer.isPlaying()) {
				MainActivity.mediaPlayer.pause();
				play_stop.setImageResource(R.drawable.play);
				MainActivity.player_pause = true;
			} else if (!MainActivity.player_init) {
				playAudio();
				MainActivity.player_pause = false;

			} else if (!prog_bar_buffering.isShown()) {
				MainActivity.mediaPlayer.start();
				play_stop.setImageResource(R.drawable.pause);
				MainActivity.player_pause = false;
			}

		} catch (Exception e) {
			Log.e(getActivity().getString(R.string.dir_name),
					"Error accessing media player instance in handle_play_stop:" + e);
		}
	}

	/**
	 * Chooses the source by player_mode; MODE_PLAYER plays from the storage folder when it
	 * reopened the local list and streams otherwise, as unknown modes do. The title is refreshed
	 * afterwards because the index may have just changed.
	 */
	public void playAudio() {
		switch (player_mode)

		{
		case MODE_ONLINE:

			playAudioOnline();
			break;
		case MODE_LOCAL:
			playAudioLocal();
			break;

		default:
			if (localList())
				playAudioLocal();
			else
				playAudioOnline();
		}

		set_img_title();
	}

	/**
	 * True in local mode, and in MODE_PLAYER when the list it reopened is the local one.
	 */
	public boolean localList() {
		return player_mode == MODE_LOCAL
				|| (player_mode == MODE_PLAYER && MainActivity.currentPlaylist == MODE_LOCAL);
	}

	public void playAudioOnline() {
		if (connAvailable()) {
			try {
				String url = pList[MainActivity.currentSongIndex];
				// reset returns the shared player to the idle state, the only state in which
				// setDataSource is accepted, whatever it was doing before.
				MainActivity.mediaPlayer.reset();
				MainActivity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				MainActivity.mediaPlayer.setDataSource(url);
				MainActivity.mediaPlayer.setOnPreparedListener(this);
				// Returns at once; the buffering bar stays visible until onPrepared hides it and
				// starts playback.
				MainActivity.mediaPlayer.prepareAsync();
				prog_bar_buffering.setVisibility(android.view.View.VISIBLE);
				// Set before preparation finishes, so later taps take the resume branch, which the
				// buffering check then holds back.
				MainActivity.player_init = true;

				play_stop.setImageResource(R.drawable.pause);
			} catch (IOException e) {
				Log.e(getActivity().getString(R.string.dir_name), "Error playing media");
				play_stop.setImageResource(R.drawable.play);
			}

		} else
			Toast.makeText(getActivity(), R.string.net_err, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same preparation path as streaming, but with no connection check and no buffering bar, since
	 * the file is read from storage.
	 */
	public void playAudioLocal() {

		try {
			// The path is the storage root, the folder named by dir_name, and the listed file
			// name, so pList must hold local names here.
			String filePath = Environment.getExternalStorageDirectory()
					+ File.separator + getActivity().getString(R.string.dir_name) + File.separator
					+ pList[MainActivity.currentSongIndex];

			MainActivity.mediaPlayer.reset();
			MainActivity.mediaPlayer.setDataSource(filePath);
			MainActivity.mediaPlayer.setOnPreparedListener(this);
			MainActivity.mediaPlayer.prepareAsync();
			MainActivity.player_init = true;
			play_stop.setImageResource(R.drawable.pause);

		} catch (IOException e) {
			Log.e(getActivity().getString(R.string.dir_name), "Error playing media");
			play_stop.setImageResource(R.drawable.play);
		}
	}

	/**
	 * Reached once per prepareAsync; it hides the buffering bar and starts the timer with the new
	 * track's duration.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
		prog_bar_buffering.setVisibility(android.view.View.INVISIBLE);
		setTimer();

	}

	public void setTimer() {
		finalTime = MainActivity.mediaPlayer.getDuration();
		startTime = MainActivity.mediaPlayer.getCurrentPosition();
		start_tv.setText(time_format(startTime));
		end_tv.setText(time_format(finalTime));
		seekbar.setMax((int) finalTime);
		seekbar.setProgress((int) startTime);
		// The first update runs 100 ms later, and each update then schedules the next.
		myHandler.postDelayed(UpdateSongTime, 100);

	}

	/**
	 * Takes milliseconds and prints the hours only when non-zero; minutes are printed unpadded,
	 * seconds padded to two digits.
	 */
	public String time_format(double inTime) {

		String finalTimerString = "";
		// Worked example: 65000 ms gives 0 hours, 65000 % 3600000 / 60000 = 1 minute and 65000 %
		// 60000 / 1000 = 5 seconds, so the text is "1:05".
		int hours = (int) (inTime / (1000 * 60 * 60));
		int minutes = (int) (inTime % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((inTime % (1000 * 60 * 60) % (1000 * 60)) / 1000);

		if (hours > 0) {
			finalTimerString = hours + ":";
		}

		String secondsString = "";
		if (seconds < 10)
			secondsString = "0" + seconds;
		else
			secondsString = "" + seconds;

		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		return finalTimerString;

	}

	/**
	 * The same dialog both starts and cancels: dwnld_btn_state picks the prompt text, and Yes goes
	 * to download_file, which toggles on that flag.
	 */
	public void dialog_dwnld() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		int dwnld_dialog;
		if (!dwnld_btn_state)
			dwnld_dialog = R.string.dialog_dwnld;
		else
			dwnld_dialog = R.string.dialog_cancel;
		builder.setMessage(dwnld_dialog).setPositiveButton(R.string.choice_yes,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						download_file(false, 99);
					}
				}).setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		}).setTitle(R.string.dwnld);

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Acts as a toggle: the first call switches the button to its cancel icon and starts saving,
	 * and the next call sets stopDwnld and restores the download icon.
	 */
	public void download_file(boolean set_ringtone, int which) {
		if (connAvailable()) {
			if (!dwnld_btn_state) {
				download.setImageResource(R.drawable.cancel);
				dwnld_btn_state = true;
				start_download(set_ringtone, which);
			} else {
				// cancel download
				MainActivity.stopDwnld = true;
				dwnld_btn_state = false;
				download.setImageResource(R.drawable.download_small);
			}

		} else
			Toast.makeText(getActivity(), R.string.net_err, Toast.LENGTH_SHORT).show();
	}

	/**
	 * If the target file is already in the folder, only a message is shown; otherwise the progress
	 * bar is made visible and handed to SaveToSDTask with the current genre, track, button and
	 * tone choice.
	 */
	public void start_download(boolean set_ringtone, int which) {
		if (file_exists())
			Toast.makeText(
					getActivity(),
					getActivity().getString(R.string.file_exists)
							+ getActivity().getString(R.string.dir_name), Toast.LENGTH_SHORT).show();
		else {
			mProgress = (ProgressBar) rootView.findViewById(R.id.progress_bar);
			mProgress.setVisibility(android.view.View.VISIBLE);
			SaveToSDTask savetosd = new SaveToSDTask(getActivity(),
					MainActivity.genre_index, MainActivity.currentSongIndex,
					mProgress, set_ringtone, download, which);
			savetosd.execute();
		}
	}

	/**
	 * Option positions map to the tone type: 0 phone ringtone, 1 SMS or notification tone, 2 alarm
	 * tone.
	 */
	public void tone_dialog() {
		final CharSequence[] options = { "Phone Ringtone", "SMS tone",
				"Default Alarm Tone" };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Set As");
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// An existing file is registered at once; a missing one is downloaded with
				// set_ringtone true and the chosen position passed along.
				switch (which) {
				case 0:
					if (file_exists())
						set_ringtone();
					else
						download_file(true, which);

					break;
				case 1:
					if (file_exists())
						set_smstone();
					else
						download_file(true, which);
					break;
				case 2:
					if (file_exists())
						set_alarmtone();
					else
						download_file(true, which);

					break;

				}

			}
		});
		builder.show();
	}

	/**
	 * True as soon as any network reports the CONNECTED state; false when the service or its
	 * network list is null.
	 */
	public boolean connAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}

		}
		return false;
	}

	/**
	 * Local mode and a reopened local list check the listed file name. Other modes check the save
	 * name for the current genre and track.
	 */
	public boolean file_exists() {
		File file;
		if (localList()) {

			file = new File(Environment.getExternalStorageDirectory()
					+ File.separator + getActivity().getString(R.string.dir_name) + File.separator
					+ pList[MainActivity.currentSongIndex]);
		} else {
			file = new File(Environment.getExternalStorageDirectory()
					+ File.separator + getActivity().getString(R.string.dir_name) + File.separator
					+ Lists.audio_save_name[MainActivity.genre_index][MainActivity.currentSongIndex]);
		}

		return file.exists();
	}

	/**
	 * Collects the names of every entry in the storage folder, .mp3 or not, which is why the skip
	 * loops exist.
	 */
	public ArrayList<String> list_Files() {
		// Stays null when the folder does not exist or listing throws; an existing empty folder
		// yields an empty list.
		ArrayList<String> dList = null;

		try {
			String path = Environment.getExternalStorageDirectory()
					+ File.separator + getActivity().getString(R.string.dir_name);
			File dir = new File(path);

			if (dir.exists()) {

				File[] file = dir.listFiles();
				dList = new ArrayList<String>();
				if (file.length > 0) {
					for (int i = 0; i < file.length; i++) {

						dList.add(file[i].getName());

					}

				}

			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return dList;
	}

	/**
	 * Chooses the file name the same way file_exists does, so it registers the same file that
	 * check found.
	 */
	public void set_ringtone() {
		String path = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name);
		String file_name;
		if (localList()) {
			file_name = pList[MainActivity.currentSongIndex];
		} else
			file_name = Lists.audio_save_name[MainActivity.genre_index][MainActivity.currentSongIndex];

		File savedFile = new File(path, file_name);

		// Describes the file to MediaStore: its path, its name as the title, a generic audio type
		// and the folder name as artist, flagged only as a ringtone.
		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, savedFile.getAbsolutePath());

		values.put(MediaStore.MediaColumns.TITLE, file_name);

		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");

		values.put(MediaStore.Audio.Media.ARTIST, getActivity().getString(R.string.dir_name));

		// Ringtone

		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);

		values.put(MediaStore.Audio.Media.IS_ALARM, false);

		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Insert it into the database
		try {
			// Any row already stored for this path is deleted before the insert, so setting the
			// same file again does not leave a duplicate row.
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(savedFile
					.getAbsolutePath());
			getActivity().getContentResolver().delete(uri,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { savedFile.getAbsolutePath() });
			Uri newUri = getActivity().getContentResolver().insert(uri, values);

			// Makes the new row the default phone ringtone; any failure in these steps is only
			// logged, and no message is shown.
			RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
					RingtoneManager.TYPE_RINGTONE, newUri);
			Toast.makeText(getActivity(), getActivity().getString(R.string.ring_set), Toast.LENGTH_SHORT)
					.show();

		} catch (Exception e) {
			Log.e("saving.error", e.toString());
		}
	}

	/**
	 * Same steps as set_ringtone, but the row is flagged only as a notification and becomes the
	 * default notification sound.
	 */
	public void set_smstone() {
		String path = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name);
		String file_name;
		if (localList()) {
			file_name = pList[MainActivity.currentSongIndex];
		} else
			file_name = Lists.audio_save_name[MainActivity.genre_index][MainActivity.currentSongIndex];

		File savedFile = new File(path, file_name);

		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, savedFile.getAbsolutePath());

		values.put(MediaStore.MediaColumns.TITLE, file_name);

		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");

		values.put(MediaStore.Audio.Media.ARTIST, getActivity().getString(R.string.dir_name));

		// Notification tone

		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);

		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

		values.put(MediaStore.Audio.Media.IS_ALARM, false);

		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Insert it into the database
		try {
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(savedFile
					.getAbsolutePath());
			getActivity().getContentResolver().delete(uri,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { savedFile.getAbsolutePath() });
			Uri newUri = getActivity().getContentResolver().insert(uri, values);
			RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
					RingtoneManager.TYPE_NOTIFICATION, newUri);
			Toast.makeText(getActivity(), getActivity().getString(R.string.sms_set), Toast.LENGTH_SHORT)
					.show();
		} catch (Exception e) {
			Log.e("saving.error", e.toString());
		}
	}

	/**
	 * Same steps as set_ringtone, but the row is flagged only as an alarm and becomes the default
	 * alarm sound.
	 */
	public void set_alarmtone() {
		String path = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name);
		String file_name;
		if (localList()) {
			file_name = pList[MainActivity.currentSongIndex];
		} else
			file_name = Lists.audio_save_name[MainActivity.genre_index][MainActivity.currentSongIndex];

		File savedFile = new File(path, file_name);

		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, savedFile.getAbsolutePath());

		values.put(MediaStore.MediaColumns.TITLE, file_name);

		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");

		values.put(MediaStore.Audio.Media.ARTIST, getActivity().getString(R.string.dir_name));

		// Alarm tone

		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);

		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);

		values.put(MediaStore.Audio.Media.IS_ALARM, true);

		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Insert it into the database
		try {
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(savedFile
					.getAbsolutePath());
			getActivity().getContentResolver().delete(uri,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { savedFile.getAbsolutePath() });
			Uri newUri = getActivity().getContentResolver().insert(uri, values);
			RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
					RingtoneManager.TYPE_ALARM, newUri);
			Toast.makeText(getActivity(), getActivity().getString(R.string.alarm_set), Toast.LENGTH_SHORT)
					.show();
		} catch (Exception e) {
			Log.e("saving.error", e.toString());
		}
	}

}
