package com.selnevo.shiva;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher. Holds the player state that the player screen and the download task share, and
 * shows the player in the mode the launching intent names: 1 streams a song, 2 plays the saved
 * songs, 3 shows the player that is already loaded.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * These statics are shared by the player screen and the download task, and they outlive the
	 * activity. Mode 3 reads what an earlier launch left in them.
	 */
	static MediaPlayer mediaPlayer;
	static boolean stopDwnld, player_pause, player_init, isPlayer;
	static int genre_index, currentSongIndex, currentPlaylist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On re-creation the fragment manager restores the player itself. Adding another here
		// would stack a second player.
		if (savedInstanceState != null)
			return;
		int mode = getIntent().getIntExtra("MODE", MediaplayerFragment.MODE_ONLINE);
		// Mode 3 keeps genre, song and playlist as they are, so the loaded song goes on.
		if (mode != MediaplayerFragment.MODE_PLAYER) {
			genre_index = getIntent().getIntExtra(MediaplayerFragment.ARG_genre_index, 0);
			currentSongIndex = getIntent().getIntExtra(MediaplayerFragment.ARG_aud_index, 0);
			currentPlaylist = mode;
		}
		Bundle args = new Bundle();
		args.putInt("MODE", mode);
		MediaplayerFragment player = new MediaplayerFragment();
		player.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, player).commit();
	}
}
