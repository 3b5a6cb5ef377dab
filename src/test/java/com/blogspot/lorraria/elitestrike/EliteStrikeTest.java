/*
 * Drives the EliteStrike activity under Robolectric by advancing the main looper's clock, which
 * also runs the engine's step loop. Each test then checks the rooms, labels, score, sounds or
 * lifecycle effects on its MyCanvas view. The helpers turn a tap into a down and an up 100 ms
 * apart, fix the banner roll through the canvas's Random, and walk from the splash into a running
 * round of room 1. Later tests cover back, high score, network, ad callbacks and coming back. The
 * last one checks how a bomb moves against the right wall.
 */
package com.blogspot.lorraria.elitestrike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.nvfxfnrpnruhzonbm.AdController;

import java.time.Duration;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs, run from EliteStrike as the host starts it, then the engine rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EliteStrikeTest {

	ActivityController<EliteStrike> controller;
	EliteStrike activity;
	MyCanvas canvas;

	@Before
	public void launch() {
		// Gives every media source a 60 s length with no preparation delay, so the clips can be
		// created and the tests can check the looping music.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(EliteStrike.class).setup();
		activity = controller.get();
		canvas = activity.findViewById(R.id.mycanvas);
	}

	void idle(long millis) {
		// Runs every task that falls due in that time, so idle(1000) runs about 30 engine steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void tap(float x, float y) {
		// The finger stays down for the 100 ms idle, so the engine sees it as held for about three
		// steps before the up.
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(100);
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	boolean showing(GameEngine.Label label, String text) {
		// A label counts only when its text matches and its shownUntil is still ahead on the same
		// uptime clock.
		return label.text.equals(text) && SystemClock.uptimeMillis() < label.shownUntil;
	}

	/** The banner shows after a fail or a completion when the roll gives 0. */
	void bannerRoll(int roll) {
		canvas.random = new Random() {
			public int nextInt(int bound) {
				// Only nextInt(2) is fixed, so every other random choice the game makes stays
				// random.
				return bound == 2 ? roll : super.nextInt(bound);
			}
		};
	}

	/** From the splash into a running round of room 1. */
	void startRound() {
		// The first tap leaves the splash, and the 3.5 s wait outlasts the room's pause; the
		// second tap then starts the round.
		tap(160, 300);
		idle(3500);
		tap(160, 300);
		idle(100);
	}

	void quitAnswer(int button) {
		// The back key is expected to open the quit dialog, whose message is checked before the
		// chosen button is clicked.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to Quit?", shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		idle(100);
	}

	@Test
	public void launchShowsTheSplashAndPlaysTheMusic() {
		assertEquals(canvas.splashRoom, canvas.roomController.currentRoom);
		assertTrue(showing(canvas.labSplashMessage1, "ELITE STRIKE"));
		assertTrue(showing(canvas.labSplashMessage4, "Touch screen to start"));
		assertTrue(canvas.acLoopmusic.mediaPlayer.isPlaying());
	}

	@Test
	public void tapsLeadIntoRoom1AndStartTheRoundAfterThePause() {
		tap(160, 300);
		idle(1000);
		assertEquals(canvas.room1, canvas.roomController.currentRoom);
		assertTrue(showing(canvas.labRoomMessage1, "Slide gun left or right"));
		tap(160, 300);
		idle(2500);
		assertEquals(1, canvas.room1.roomState);
		// The room disables touch on every step while created; touch comes back all the same.
		tap(160, 300);
		assertEquals(2, canvas.room1.roomState);
		// timeLeft starts at 30 seconds when the round starts.
		assertEquals(30, canvas.room1.timeLeft);
		assertEquals("its timer did not tick while the room was created", 0, canvas.numTotalBombs);
	}

	@Test
	public void aBulletFromTheGunDestroysTheBombAbove() {
		startRound();
		idle(1000);
		assertEquals(1, canvas.numTotalBombs);
		// One second into the round, one bomb has been spawned and the clock shows one second
		// less.
		assertEquals(29, canvas.room1.timeLeft);
		MyCanvas.Bomb bomb = canvas.bomb;
		// Taps near the bottom under the bomb's centre column, and 800 ms gives the bullet about
		// 24 steps to reach the bomb.
		tap(bomb.x + bomb.width / 2, canvas.screenHeight - 40);
		idle(800);
		assertFalse(canvas.room1.objects.contains(bomb));
		assertEquals(1, canvas.numBombsDefused);
		assertEquals(1, canvas.score);
		for (GameEngine.GameObject o : canvas.room1.objects)
			assertNotEquals("the bullet went with the bomb", MyCanvas.Bullet.class, o.getClass());
		// The label is checked one more idle later.
		idle(100);
		assertTrue(showing(canvas.labBombShot, "Bombs Destroyed: 1"));
	}

	@Test
	public void aBombLeftAloneFailsTheRoomAndATapRetries() {
		bannerRoll(1);
		startRound();
		// Seven seconds are enough for the unhit first bomb to fail the room.
		idle(7000);
		assertEquals(3, canvas.room1.levelState);
		assertTrue(showing(canvas.labRoomMessage1, "Mission Failed."));
		int spawned = canvas.numTotalBombs;
		// 5.5 s with the room stopped lets the test check that no bomb spawns while it is stopped.
		idle(5500);
		assertEquals("its timer did not tick while the room was stopped", spawned, canvas.numTotalBombs);
		// A tap after a fail restarts room 1 with the time and both counters reset.
		tap(160, 300);
		assertEquals(2, canvas.room1.levelState);
		assertEquals(30, canvas.room1.timeLeft);
		assertEquals(0, canvas.numTotalBombs);
		assertEquals(0, canvas.numBombsDefused);
	}

	@Test
	public void aBombThatHitsTheGunFailsTheRoom() {
		bannerRoll(1);
		startRound();
		// A bomb placed centred, 100 px above the bottom, hits the gun within 600 ms, about 18
		// steps.
		MyCanvas.Bomb bomb = canvas.new Bomb(canvas.sprBomb);
		bomb.setHealthBar(5, 0.7f, 0.4f);
		canvas.room1.add(bomb, 10000, canvas.screenHeight - 100);
		idle(600);
		assertEquals(3, canvas.room1.levelState);
	}

	@Test
	public void aRoundWithThreeOrFewerMissedCompletesAndATapStartsLevel2() {
		bannerRoll(1);
		startRound();
		// With one second left, the round ends after the next second, within the 1100 ms idle.
		canvas.room1.timeLeft = 1;
		idle(1100);
		assertEquals(1, canvas.room1.levelState);
		assertTrue(showing(canvas.labRoomMessage1, "WELL DONE!"));
		idle(5500);
		tap(160, 300);
		assertEquals(2, canvas.room1.level);
		assertEquals(2, canvas.room1.roomState);
	}

	@Test
	public void moreThanThreeMissedAtTheEndOfTheTimeFails() {
		bannerRoll(1);
		startRound();
		canvas.room1.timeLeft = 1;
		// Counting three bombs as already spawned, with none defused, puts the missed count past
		// three when the time runs out.
		canvas.numTotalBombs = 3;
		idle(1100);
		assertEquals(3, canvas.room1.levelState);
	}

	@Test
	public void theBannerClosesAndFourTapsOnItOpenTheMarketOnce() {
		bannerRoll(0);
		startRound();
		idle(7000);
		MyCanvas.BannerEliteForce banner = canvas.bannerEliteForce;
		assertTrue(banner.isAdShowing);
		idle(5000);
		for (int i = 0; i < 4; i++) {
			// Four taps inside the banner are expected to open the market page once; the two
			// getNextStartedActivity calls check that exactly one start happened.
			tap(banner.x + 60, banner.y + 40);
			idle(100);
		}
		assertFalse(banner.isAdShowing);
		idle(2000);
		assertEquals("market://details?id=com.example.otherapp",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Reopens the banner by hand to test the close button, which moves the banner and the
		// button down to globalHeight.
		banner.showBanner();
		banner.isAdShowing = true;
		tap(canvas.buttonClose.x + 10, canvas.buttonClose.y + 10);
		idle(100);
		assertFalse(banner.isAdShowing);
		assertEquals(canvas.globalHeight, banner.y);
		assertEquals(canvas.globalHeight, canvas.buttonClose.y);
	}

	@Test
	public void backAsksAndASecondYesInARowQuits() {
		// appwallController is a private field, so it is read by reflection.
		AdController appwall = ReflectionHelpers.getField(activity, "appwallController");
		// The first yes only pauses the game, stops the music and loads the app wall. A no in
		// between resets the count, so only two yeses in a row finish the activity.
		quitAnswer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(canvas.isPaused);
		assertFalse(canvas.acLoopmusic.mediaPlayer.isPlaying());
		assertTrue(appwall.isLoaded);
		quitAnswer(AlertDialog.BUTTON_NEGATIVE);
		quitAnswer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
		quitAnswer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertTrue(canvas.isGameOver);
	}

	@Test
	public void theHighScoreIsSavedOnlyWhenBeaten() {
		SharedPreferences prefs = activity.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		// commit writes at once, so the fresh launch() below reads 7 as its high score.
		prefs.edit().putInt("hiscore", 7).commit();
		launch();
		assertEquals(7, canvas.hiscore);
		canvas.score = 3;
		int[] stops = {0};
		activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityStopped(Activity a) { stops[0]++; }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		// A pause without a stop still writes the score, but only when it beats the saved one: 3
		// leaves 7 in place and 9 replaces it.
		controller.pause();
		assertEquals("a pause is no stop", 0, stops[0]);
		assertEquals(7, prefs.getInt("hiscore", 0));
		controller.resume();
		canvas.score = 9;
		controller.pause();
		assertEquals(9, prefs.getInt("hiscore", 0));
	}

	@Test
	public void moreNeedsANetworkAndTheWallResumesTheGame() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, More shows only a toast.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.findViewById(R.id.btnMore).performClick();
		assertEquals("Requires Internet Connection", ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		canvas.pause();
		activity.findViewById(R.id.btnMore).performClick();
		// The game must stay paused at 2.9 s and run again by 3.1 s, and globalSecs must rise to
		// show the loop is stepping again.
		idle(2900);
		assertTrue(canvas.isPaused);
		idle(200);
		assertFalse(canvas.isPaused);
		int secs = canvas.globalSecs;
		idle(1100);
		assertTrue(canvas.globalSecs > secs);
	}

	@Test
	public void adErrorsShowToastsAndDestroyReachesTheAppWall() {
		activity.onAdError("no fill");
		assertEquals("onAdError: no fill", ShadowToast.getTextOfLatestToast());
		activity.onSDKIntegrationError("key");
		assertEquals("AP SDKintegratn error: key", ShadowToast.getTextOfLatestToast());
		activity.onErrorListener("timeout");
		assertEquals("AP Mraid banner error: timeout", ShadowToast.getTextOfLatestToast());

		AdController appwall = ReflectionHelpers.getField(activity, "appwallController");
		// Takes the activity all the way down, which must destroy the app wall, end the ad poll
		// and remove the engine's step task.
		controller.pause().stop().destroy();
		assertTrue(appwall.isDestroyed);
		assertFalse("the ad poll ended", activity.timerHandler.hasMessages(0));
		assertFalse("the engine loop ended", canvas.handler.hasCallbacks(canvas.stepTask));
	}

	@Test
	public void comingBackResumesTheGameAndTheMusic() {
		quitAnswer(AlertDialog.BUTTON_POSITIVE);
		// After a quit yes has paused the game, coming back through restart, start and resume must
		// unpause it and restart the music.
		controller.pause().stop();
		controller.restart().start().resume();
		assertFalse(canvas.isPaused);
		assertTrue(canvas.acLoopmusic.mediaPlayer.isPlaying());
		int secs = canvas.globalSecs;
		idle(1100);
		assertTrue(canvas.globalSecs > secs);
	}

	@Test
	public void aBombReversesAtASideWall() {
		startRound();
		MyCanvas.Bomb bomb = canvas.new Bomb(canvas.sprBomb);
		// Type 3 at speed 2 moves 2 right and 2 down each step. Starting 1 px from the right wall,
		// the first step puts the box 1 px past the edge while moving right, so
		// onIntersectBoundary fires.
		bomb.setMovementType(3, 2);
		canvas.room1.add(bomb, canvas.globalWidth - bomb.width - 1, 100);
		idle(200);
		assertTrue(bomb.x < canvas.globalWidth - bomb.width - 1);
		assertTrue(bomb.y > 100);
	}
}
