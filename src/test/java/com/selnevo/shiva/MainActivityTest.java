package com.selnevo.shiva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final int LENGTH = 185000, BUFFERING = 100;

	@Before
	public void resetPlayer() {
		// The app keeps its player state in statics, which outlive one test.
		MainActivity.mediaPlayer = null;
		MainActivity.player_init = MainActivity.player_pause = false;
		MainActivity.genre_index = MainActivity.currentSongIndex = MainActivity.currentPlaylist = 0;
		// The host's part: a device's player knows each track's length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, BUFFERING));
	}

	static Intent launcher() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0);
		assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
		return intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
	}

	static MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static void prepare() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BUFFERING));
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int image(MainActivity activity, int id) {
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void launcherStreamsTheFirstSong() {
		MainActivity activity = start(launcher());
		MediaPlayer player = MainActivity.mediaPlayer;
		assertEquals(R.drawable.genre1, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.image_disp))
				.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.song1), text(activity, R.id.aarti_title));
		assertEquals(DataSource.toDataSource(Lists.audio_links[0][0]), shadowOf(player).getDataSource());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.prog_bar_buffering).getVisibility());
		prepare();
		assertTrue(player.isPlaying());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.prog_bar_buffering).getVisibility());
		assertEquals("3:05", text(activity, R.id.end_text));
	}

	@Test
	public void playPausesAndResumes() {
		MainActivity activity = start(launcher());
		prepare();
		click(activity, R.id.play_stop);
		assertFalse(MainActivity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.play, image(activity, R.id.play_stop));
		click(activity, R.id.play_stop);
		assertTrue(MainActivity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, image(activity, R.id.play_stop));
	}

	@Test
	public void previousAndNextWrapAtTheEndsOfTheList() {
		MainActivity activity = start(launcher());
		prepare();
		click(activity, R.id.previous);
		assertEquals(activity.getString(R.string.song17), text(activity, R.id.aarti_title));
		assertEquals(DataSource.toDataSource(Lists.audio_links[0][16]), shadowOf(MainActivity.mediaPlayer).getDataSource());
		click(activity, R.id.next);
		assertEquals(activity.getString(R.string.song1), text(activity, R.id.aarti_title));
		assertEquals(DataSource.toDataSource(Lists.audio_links[0][0]), shadowOf(MainActivity.mediaPlayer).getDataSource());
	}

	@Test
	public void timeShowsHoursOnlyWhenThereAreAnyAndPadsSeconds() {
		MediaplayerFragment player = (MediaplayerFragment) start(launcher()).getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		assertEquals("0:05", player.time_format(5000));
		assertEquals("1:05", player.time_format(65000));
		assertEquals("1:2:05", player.time_format(3725000));
	}
}
