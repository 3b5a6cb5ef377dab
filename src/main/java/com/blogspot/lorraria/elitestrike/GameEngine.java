/*
 * Runs a small game inside one view. A posted task steps the current room of a RoomController
 * about 30 times a second on the main thread and then redraws it. Each step moves every object by
 * its speeds and fires its wall, outside, step and touch callbacks. It then tests every pair of
 * objects for overlapping boxes and counts down the bursts that are showing. onTouchEvent only
 * records the finger, and the next step reads it. Rooms, objects, timers and labels are inner
 * classes that share the engine's lists, sizes and sounds, so a RoomController needs a start room
 * before anything steps or draws.
 */
package com.blogspot.lorraria.elitestrike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The game view. It steps the current room about 30 times a second on the main thread and draws
 * it: background, sprites, health bars, bursts, then the labels that are showing.
 */
public class GameEngine extends View {

	/**
	 * The repost delay is 1000 / 30 = 33 ms by integer division, and globalSecs and RoomTimer both
	 * count one second as 30 steps.
	 */
	static final int STEPS_PER_SEC = 30;

	/** Label colour codes 0 to 5. */
	static final int[] COLORS = {Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.WHITE};

	/**
	 * These come from the display metrics, not from the view's size, and are used for the walls,
	 * the outside test and centring; the background alone is scaled to getWidth and getHeight.
	 */
	public int globalWidth, globalHeight, screenHeight;
	public int globalSecs = 0;
	public int score = 0, hiscore = 0;

	/**
	 * isPaused, isHalt or isGameOver ends the loop at its next run, because stepTask returns
	 * without reposting; once it has stopped, only resume() posts it again.
	 */
	public boolean isPaused = false, isHalt = false, isGameOver = false, isTimerStarted = false;

	public AudioClip acLoopmusic;
	AudioClip acExplosion, acExplosion2, acShoot;

	RoomController controller;
	ArrayList<Label> labels = new ArrayList<Label>();
	/** Objects whose burst is showing. A destroyed object keeps its place, so its burst stays there. */
	ArrayList<GameObject> bursts = new ArrayList<GameObject>();

	/**
	 * Counts steps since startGlobalTimer, so globalSecs goes to 1 on the 30th step and to 2 on
	 * the 60th.
	 */
	int timerSteps = 0;
	/**
	 * Set by onTouchEvent: true after a down or a move and false after an up or any other action;
	 * the per-object touch test in step reads it.
	 */
	boolean isFingerDown = false;
	int fingerX, fingerY;

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Handler handler = new Handler(Looper.getMainLooper());

	Runnable stepTask = new Runnable() {
		public void run() {
			// Returning here without reposting is what stops the loop, so a flag set between runs
			// takes effect on the very next run.
			if (isPaused || isHalt || isGameOver)
				return;
			step();
			invalidate();
			// Reposting only after step and invalidate keeps a single chain running, with the 33
			// ms counted from the end of each step.
			handler.postDelayed(this, 1000 / STEPS_PER_SEC);
		}
	};

	public GameEngine(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		globalWidth = dm.widthPixels;
		globalHeight = screenHeight = dm.heightPixels;

		// EliteStrike.saveHighScore writes the best score here.
		hiscore = context.getSharedPreferences((String) null, Context.MODE_PRIVATE).getInt("hiscore", 0);

		// The first step runs once the main looper reaches this post, so the loop is running
		// before any room exists; step and onDraw return early until then.
		handler.post(stepTask);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Without this, a detached view would keep stepping, because the handler uses the main
		// looper rather than the view.
		handler.removeCallbacks(stepTask);
	}

	public void setLoopingMusic(int rawId) {
		acLoopmusic = new AudioClip(getContext(), rawId);
		acLoopmusic.loop();
	}

	public void setExplosionSound(int rawId) {
		acExplosion = new AudioClip(getContext(), rawId);
	}

	public void setExplosionSound2(int rawId) {
		acExplosion2 = new AudioClip(getContext(), rawId);
	}

	public void setShootSound(int rawId) {
		acShoot = new AudioClip(getContext(), rawId);
	}

	public void startGlobalTimer() {
		isTimerStarted = true;
	}

	public void pause() {
		isPaused = true;
	}

	public void resume() {
		isPaused = false;
		// Removing first means a resume while the loop is still running does not start a second
		// chain that would step twice as often.
		handler.removeCallbacks(stepTask);
		handler.post(stepTask);
	}

	void step() {
		// The global timer advances even when there is no room, since it is counted before the
		// room check.
		if (isTimerStarted)
			globalSecs = ++timerSteps / STEPS_PER_SEC;

		if (controller == null || controller.currentRoom == null)
			return;
		controller.onStep();

		Room room = controller.currentRoom;
		// Only a running room (state 2) advances its timer, so a created or a stopped room neither
		// counts nor fires doTask.
		if (room.roomTimer != null && room.roomTimer.isStarted && room.roomState == 2)
			room.roomTimer.tick();

		ArrayList<GameObject> objects = room.objects;
		// Walks a copy because callbacks may destroy or create objects; an object created during
		// this loop is first moved on the next step.
		for (GameObject o : new ArrayList<GameObject>(objects)) {
			o.x += o.hSpeed;
			o.y += o.vSpeed;
			// Fires only while the object is moving into the side it has crossed. For example, x =
			// -2 with hSpeed -3 fires, but once hSpeed has been reversed to 3 it does not fire
			// again while the object still overlaps the edge.
			if (o.x < 0 && o.hSpeed < 0 || o.x + o.width > globalWidth && o.hSpeed > 0)
				o.onIntersectBoundary();
			// The object must be wholly past an edge; for example, y greater than globalHeight
			// means its top has gone below the room.
			if (o.x + o.width < 0 || o.x > globalWidth || o.y + o.height < 0 || o.y > globalHeight)
				o.onOutsideRoom();
			// The contains checks skip the remaining callbacks of an object that an earlier
			// callback in this step removed from the room.
			if (objects.contains(o))
				o.onStep();
			if (!objects.contains(o))
				continue;
			// Uses half-open ranges, so a finger exactly on the right or bottom edge of the box
			// does not count.
			if (isFingerDown && fingerX >= o.x && fingerX < o.x + o.width
					&& fingerY >= o.y && fingerY < o.y + o.height)
				o.onTouch();
			else
				o.onNoTouch();
		}

		ArrayList<GameObject> all = new ArrayList<GameObject>(objects);
		// Starting j at i + 1 tests each pair once, and both objects get onCollide with
		// objectCollided set to the other.
		for (int i = 0; i < all.size(); i++) {
			for (int j = i + 1; j < all.size(); j++) {
				GameObject a = all.get(i), b = all.get(j);
				// Uses strict inequalities, so boxes that only touch do not collide: a at x 0,
				// width 10 and b at x 10 gives 10 < 10, which is false. The contains checks drop
				// pairs where an earlier onCollide in this step has already removed one of the two
				// objects.
				if (objects.contains(a) && objects.contains(b)
						&& a.x < b.x + b.width && b.x < a.x + a.width
						&& a.y < b.y + b.height && b.y < a.y + a.height) {
					a.objectCollided = b;
					a.onCollide();
					b.objectCollided = a;
					b.onCollide();
				}
			}
		}

		// A burst is dropped on the step that brings burstSteps to 0, so playYellowExplosion's 5
		// lasts five steps.
		for (GameObject o : new ArrayList<GameObject>(bursts))
			if (--o.burstSteps <= 0)
				bursts.remove(o);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		RoomController rc = controller;
		// Returns true even when it ignores the event, so the view keeps receiving the rest of the
		// gesture; while touchOffUntil is in the future, nothing is recorded.
		if (rc == null || rc.currentRoom == null || SystemClock.uptimeMillis() < rc.touchOffUntil)
			return true;
		// Re-arms disableTouch, which only counts a call when a touch has reached this point since
		// the last call that counted.
		rc.isTouchTaken = true;

		int action = event.getActionMasked();
		isFingerDown = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
		fingerX = (int) event.getX();
		fingerY = (int) event.getY();
		rc.currentRoom.touchedX = fingerX;

		// Both flags are false for a move, and rc.onTouch runs only for a down or an up.
		rc.isRcTouchActionDown = action == MotionEvent.ACTION_DOWN;
		rc.isRcTouchActionUp = action == MotionEvent.ACTION_UP;
		if (rc.isRcTouchActionDown || rc.isRcTouchActionUp)
			rc.onTouch();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (controller == null || controller.currentRoom == null)
			return;
		Room room = controller.currentRoom;
		// Passing a null source rectangle scales the whole background to the view.
		canvas.drawBitmap(room.background, null, new Rect(0, 0, getWidth(), getHeight()), null);

		for (GameObject o : room.objects) {
			canvas.drawBitmap(o.sprite.bitmap, o.x, o.y, null);
			if (o.maxHealth > 0) {
				// Clamping at 0 gives an empty bar for negative health. With 3 of 5 health the
				// value is 0.6, so with limits 0.7 and 0.4 the bar is yellow.
				float left = Math.max(0, o.objectHealth) / (float) o.maxHealth;
				paint.setColor(left > o.barGreenAbove ? Color.GREEN : left > o.barYellowAbove ? Color.YELLOW : Color.RED);
				// The bar is 4 pixels tall, sits just above the sprite, and its width is the
				// sprite width times the fraction left.
				canvas.drawRect(o.x, o.y - 6, o.x + o.width * left, o.y - 2, paint);
			}
		}

		for (GameObject o : bursts) {
			paint.setColor(o.burstColor);
			// The radius is three quarters of the larger side, so a 40 by 20 object gets a circle
			// of radius 30 around its centre.
			canvas.drawCircle(o.x + o.width / 2f, o.y + o.height / 2f, Math.max(o.width, o.height) * 0.75f, paint);
		}

		long now = SystemClock.uptimeMillis();
		for (Label l : labels) {
			// A hidden label has shownUntil 0, which is always in the past, so it is skipped.
			if (now >= l.shownUntil)
				continue;
			paint.setColor(l.color);
			paint.setTextSize(l.size);
			float w = paint.measureText(l.text);
			// x = 10000 centres the text by its measured width and x = 40000 ends it 2 px from the
			// right edge; y is the text's baseline.
			canvas.drawText(l.text, l.x == 10000 ? (globalWidth - w) / 2 : l.x == 40000 ? globalWidth - w - 2 : l.x, l.y, paint);
		}
	}

	public class GameObject {

		public int x, y, width, height;
		public Room room;
		public int objectHealth;
		public GameObject objectCollided;

		Sprite sprite;
		int hSpeed, vSpeed;
		int maxHealth;
		float barGreenAbove, barYellowAbove;
		int burstSteps, burstColor;

		public GameObject(Sprite _sprite) {
			sprite = _sprite;
			width = _sprite.bitmap.getWidth();
			height = _sprite.bitmap.getHeight();
			// onCreate runs inside this constructor, before room and position are set and before a
			// subclass's own field initialisers have run.
			onCreate();
		}

		public void onCreate() {
		}

		public void onStep() {
		}

		public void onTouch() {
		}

		public void onNoTouch() {
		}

		public void onCollide() {
		}

		public void onOutsideRoom() {
		}

		public void onIntersectBoundary() {
		}

		/**
		 * 1 falls, 2 rises; 3 and 4 fall slanting right and left; 7 and 8 cross the room right
		 * and left twice as fast while falling at half the speed.
		 */
		public void setMovementType(int type, int speed) {
			// Any type not named sets vSpeed to speed and hSpeed to 0, so it falls like type 1.
			vSpeed = type == 2 ? -speed : speed;
			hSpeed = type == 3 || type == 7 ? speed : type == 4 || type == 8 ? -speed : 0;
			if (type == 7 || type == 8) {
				hSpeed *= 2;
				// Type 7 with speed 5 gives hSpeed 10 and vSpeed 2; speed 1 gives vSpeed max(1, 0)
				// = 1, so it still falls.
				vSpeed = Math.max(1, speed / 2);
			}
		}

		public void reverseHorizontalDirection() {
			hSpeed = -hSpeed;
		}

		public void destroy(int n) {
			// An object in the bursts list stays there after this removal, so its burst keeps
			// showing at its last place.
			room.objects.remove(this);
		}

		public void createObject(GameObject o, int _x, int _y) {
			room.add(o, _x, _y);
		}

		/**
		 * The bar shows the health left: green above the first fraction, yellow above the second,
		 * red below.
		 */
		public void setHealthBar(int health, float greenAbove, float yellowAbove) {
			// Health starts full, so the bar begins as a full green bar whenever greenAbove is
			// below 1.
			objectHealth = maxHealth = health;
			barGreenAbove = greenAbove;
			barYellowAbove = yellowAbove;
		}

		/** A red burst for that many steps, at that alpha. */
		public void playExplosion(int steps, int alpha) {
			showBurst(steps, Color.argb(alpha, 255, 60, 0));
		}

		public void playYellowExplosion() {
			showBurst(5, Color.YELLOW);
		}

		void showBurst(int steps, int color) {
			burstSteps = steps;
			burstColor = color;
			// A second call while the burst is showing restarts its countdown and colour without
			// adding it to the list twice.
			if (!bursts.contains(this))
				bursts.add(this);
		}

		public void playExplosionSound() {
			acExplosion.play();
		}

		public void playExplosionSound2() {
			acExplosion2.play();
		}

		public void playShootSound() {
			acShoot.play();
		}
	}

	/**
	 * States: roomState 1 created, 2 running, 3 stopped; levelState 2 running, 1 completed,
	 * 3 failed.
	 */
	public class Room {

		public int roomState = 1, levelState = 0;
		public int timeLeft = 0;
		/**
		 * Reads globalWidth when the room is built; the engine's constructor has already set it.
		 */
		public int touchedX = globalWidth / 2;
		public RoomTimer roomTimer;

		ArrayList<GameObject> objects = new ArrayList<GameObject>();
		Bitmap background;

		public Room(int _background, Context context) {
			background = BitmapFactory.decodeResource(context.getResources(), _background);
		}

		public void onStart() {
		}

		public void start() {
			// onStart runs before the states change, so it still sees the room as created.
			onStart();
			roomState = 2;
			levelState = 2;
		}

		public void stop() {
			roomState = 3;
			levelState = 1;
		}

		public void failed() {
			roomState = 3;
			levelState = 3;
		}

		/** An x of 10000 centres the object. */
		public void add(GameObject o, int _x, int _y) {
			// With a display width of 320 and an object width of 40, x = 10000 gives x = 140.
			o.x = _x == 10000 ? (globalWidth - o.width) / 2 : _x;
			o.y = _y;
			o.room = this;
			objects.add(o);
		}

		public void addRoomTimer(RoomTimer timer) {
			roomTimer = timer;
		}
	}

	public class RoomController {

		public Room currentRoom;
		public int currentRoomIndex = 0;
		public boolean isRcTouchActionDown = false, isRcTouchActionUp = false;

		ArrayList<Room> rooms = new ArrayList<Room>();
		boolean isTouchTaken = true;
		long touchOffUntil = 0;

		public RoomController() {
			// Building a controller makes it the one the engine steps, draws and sends touches to;
			// the last one built is used.
			controller = this;
		}

		public void onStep() {
		}

		public void onTouch() {
		}

		public void addRoom(Room room) {
			rooms.add(room);
		}

		public void setStartRoom(int index) {
			currentRoomIndex = index;
			// The index must be below the number of rooms added, which goNextRoom also needs from
			// the current room.
			currentRoom = rooms.get(index);
		}

		public void goNextRoom() {
			setStartRoom(currentRoomIndex + 1);
		}

		/**
		 * Ignores touches for secs seconds. A call counts only when a touch has been taken since
		 * the last one that counted, so calling it on every step does not keep touch off.
		 */
		public void disableTouch(int secs) {
			// For example, disableTouch(2) turns touch off for 2000 ms, and further calls do
			// nothing until a touch gets through after that window.
			if (isTouchTaken) {
				isTouchTaken = false;
				touchOffUntil = SystemClock.uptimeMillis() + secs * 1000L;
			}
		}
	}

	/**
	 * doTask() runs every secs seconds after start(), while its room is current and running.
	 */
	public class RoomTimer {

		int secs, steps = 0;
		boolean isStarted = false;

		public RoomTimer(int _secs) {
			secs = _secs;
		}

		public void start() {
			isStarted = true;
		}

		public void doTask() {
		}

		void tick() {
			// With secs 1, doTask runs every 30 ticks; with secs 0, the test 1 >= 0 holds and it
			// runs on every tick.
			if (++steps >= secs * STEPS_PER_SEC) {
				steps = 0;
				doTask();
			}
		}
	}

	/**
	 * Hidden until show(text, time) shows that text for that many milliseconds. An x of 10000
	 * centres it, 40000 sets it against the right edge.
	 */
	public class Label {

		String text;
		int x, y, color, size;
		long shownUntil = 0;

		public Label(String _text, int _x, int _y, int colorCode, int textSize) {
			text = _text;
			x = _x;
			y = _y;
			// colorCode indexes COLORS, so it must be between 0 and 5.
			color = COLORS[colorCode];
			size = textSize;
			// Building a label registers it for drawing; labels are never removed, only hidden.
			labels.add(this);
		}

		public void show(String _text, int time) {
			text = _text;
			// The time is in milliseconds from SystemClock.uptimeMillis, the same clock that
			// onDraw compares against.
			shownUntil = SystemClock.uptimeMillis() + time;
		}

		public void hide() {
			shownUntil = 0;
		}
	}
}
