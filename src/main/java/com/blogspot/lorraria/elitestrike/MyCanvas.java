/*
 * Runs a bomb-shooting game view. The constructor loads sounds, sprites and labels, builds a
 * splash room and a play room, and registers both with a room controller that starts on the splash
 * room. In the play room, a room timer spawns one bomb per run of doTask unless the banner is up,
 * and each spawn lowers timeLeft. Bombs lose health as globalSecs rises, and the round fails when
 * a bomb's health runs out, it falls off screen or it hits the gun; bullets fired from the gun
 * count defused bombs. The controller's onStep drives labels, the banner and the end of a round
 * from the room and level states, and its onTouch advances, retries or levels up while resetting
 * the two shared bomb counters.
 */
package com.blogspot.lorraria.elitestrike;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Random;

public class MyCanvas extends GameEngine {

	/**
	 * Counts bombs hit by a bullet; the isShot flag on each Bomb keeps one bomb from being counted
	 * twice. It is reset to zero on retry and on level up.
	 */
	int numBombsDefused = 0;    
	/**
	 * Incremented once per bomb spawned by Room1Timer; when time runs out, this minus
	 * numBombsDefused decides whether the round failed.
	 */
	int numTotalBombs = 0;    
	
	ButtonClose buttonClose;
	Bullet bullet;
	Bomb bomb;
	Context mContext;
	Random random = new Random();
	
	BannerEliteForce bannerEliteForce;
		
	/**
	 * Set by BannerEliteForce.onNoTouch when the banner's touch count passes three.
	 */
	public boolean isAdTouched = false;
		
	Label labGlobalSecs, 				
			labHighScore;
	Sprite sprIcon;		

	Label labTimeLeft,
		  labSplashMessage1,
		  labSplashMessage2,
		  labSplashMessage3,
		  labSplashMessage4,
		  labRoomMessage1,
		  labRoomMessage2,
		  labRoomMessage3,
		  labRoomMessage4,
		  labBombShot;
		  
	Sprite sprGun,
		   sprBullet,
		   sprBomb,
		   sprBomb2,
		   sprBomb3,
		   sprBannerEliteForce,
		   sprButtonDownloadEliteForce,
		   sprButtonClose;
	
	SplashRoom splashRoom;
	Room1 room1;	
	
	Gun gun;
	
	MyRoomController roomController;
	
	Room1Timer room1Timer;

	
	/**
	 * The order matters here: room1 must exist before initEliteForceBanner and the room controller
	 * use it.
	 */
	public MyCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		/*----------------------------
		 * INITIALIZE STARTS HERE
		 *----------------------------*/
		setLoopingMusic(R.raw.rap6);
		setExplosionSound(R.raw.squished);
		setExplosionSound2(R.raw.explosion);
		setShootSound(R.raw.gunshot);
		
		startGlobalTimer();
		
				
		// SPRITES
		sprGun = new Sprite(context, R.drawable.gun);
		sprBullet = new Sprite(context, R.drawable.bullet);
		sprBomb = new Sprite(context, R.drawable.bomb_green);	
		sprBomb2 = new Sprite(context, R.drawable.bomb_orange);	
		sprBomb3 = new Sprite(context, R.drawable.bomb_orange2);	
		sprBannerEliteForce = new Sprite(context, R.drawable.banner_elite_force);
		sprButtonClose = new Sprite(context, R.drawable.button_close);
		
		
		gun = new Gun(sprGun);
		
		// TIMERS
		room1Timer = new Room1Timer(1);
		
		// LABELS		
		labTimeLeft = new Label("0 s", 40000, 20, 5, 18);	
		labRoomMessage1 = new Label("", 10000, 100, 5, 18);				
		labRoomMessage2 = new Label("", 10000, 150, 5, 18);				
		labRoomMessage3 = new Label("", 10000, 200, 5, 18);				
		labRoomMessage4 = new Label("", 10000, 250, 5, 18);	
		labSplashMessage1 = new Label("ELITE STRIKE", 10000, 100, 1, 22);
		labSplashMessage2 = new Label("Shoot the bombs", 10000, 150, 5, 18);				
		labSplashMessage3 = new Label("before they explode", 10000, 200, 5, 18);	
		labSplashMessage4 = new Label("Touch screen to start", 10000, 250, 5, 18);	
		labBombShot = new Label("0 s", 2, 20, 5, 18);			

		//ROOMS
		splashRoom = new SplashRoom(R.drawable.background, context);
		room1 = new Room1(R.drawable.background, context);
		
		// ROOM SHOOT
		room1.add(gun, 10000, screenHeight - 150);
		room1.addRoomTimer(room1Timer);
		room1.roomTimer.start();
		
		// INIT ELITE FORCE BANNER
		initEliteForceBanner();
	 	
	 	/*----------------------------
		 * ROOM CONTROLLER
		 *----------------------------*/
		roomController = new MyRoomController();
		roomController.addRoom(splashRoom);	
		roomController.addRoom(room1);
		// Index 0 is splashRoom, because it was added first.
		roomController.setStartRoom(0); 
	}
	
	/**
	 * The banner and its button start at y = globalHeight, at the bottom edge, until showBanner
	 * raises them; the button sits 160 to the right of the banner's x.
	 */
	private void initEliteForceBanner(){
		bannerEliteForce = new BannerEliteForce(sprBannerEliteForce);
		buttonClose = new ButtonClose(sprButtonClose);
		
		room1.add(bannerEliteForce, globalWidth/2 - 120, globalHeight);			
		room1.add(buttonClose, bannerEliteForce.x + 160, globalHeight);
	}
			
	class BannerEliteForce extends GameObject {

		boolean canTouch = false;
		
		public boolean isAdShowing = false;		
		public boolean isBannerSet  = false;		
		
		public int touchCount = 0;
		
		public BannerEliteForce(Sprite _sprite) {
			super(_sprite);
		}

		public void showBanner(){
			// Moves the close button to the same y as the banner. The callers set isAdShowing
			// themselves.
			y = globalHeight/2 - 180;
			buttonClose.y = y;
		}
		
		/**
		 * Clearing isAdShowing lets Room1Timer.doTask spawn bombs again.
		 */
		public void hideBanner(){
			y = globalHeight;
			buttonClose.y = globalHeight;
			isAdShowing = false;
		}
		
		public void onTouch(){
			canTouch = true;
		}
		
		/**
		 * A release counts only after onTouch armed this object. touchCount goes 1, 2, 3, 4, and
		 * on the fourth release (4 > 3) it resets to zero and hides the banner.
		 */
		public void onNoTouch(){			
			if (canTouch){
				
				canTouch = false;
				touchCount++;
				
				if (touchCount > 3){
					touchCount =0;	
					isAdTouched = true;
					hideBanner();
					buttonClose.y = globalHeight;
				}
			} 
		}
				
	}	

	/**
	 * The banner's close button: a press and release on it hides the banner.
	 */
	class ButtonClose extends GameObject {

		boolean canTouch = false;

		public ButtonClose(Sprite _sprite) {
			super(_sprite);
		}

		public void onTouch(){
			canTouch = true;
		}

		public void onNoTouch(){
			if (canTouch){
				canTouch = false;
				bannerEliteForce.hideBanner();
			}
		}
	}

	class Bomb extends GameObject {

		/**
		 * Captured when the bomb is built, so the first health loss comes with the next rise in
		 * globalSecs.
		 */
		int prevGlobalSecs = globalSecs;
		
		/**
		 * Counts the steps spent exploding. The sound, the failure and the touch lock fire only on
		 * the 11th step (delay > 10), then the count restarts, so they repeat every 11 steps while
		 * the condition holds.
		 */
		int delay = 0;
		
		boolean isShot = false;
		
		public Bomb(Sprite _sprite) {
			super(_sprite);
		}
		
		/**
		 * Room1Timer also sets the movement type and speed explicitly on each bomb it spawns.
		 */
		public void onCreate(){
			if (room1 != null)
				setMovementType(1, room1.bombSpeed);
		}
				
		public void onIntersectBoundary(){
			reverseHorizontalDirection();
		}
				
		public void onStep(){
			
			// Subtracts one per step in which globalSecs has grown; if globalSecs jumps by 2
			// between steps, only 1 is taken off.
			if (globalSecs > prevGlobalSecs ){
				prevGlobalSecs = globalSecs;					
				objectHealth -= 1;
			}
			
			// IF BOMB TIMER RUNS OUT OR BOMB FALLS OFF SCREEN
			if (objectHealth <= 0 || y > globalHeight){				
				playExplosion(3, 240);
				
				delay++;
				
				if (delay > 10){
					playExplosionSound2();	
					delay = 0;
					room.failed();
					
					// DISABLE TOUCH
					roomController.disableTouch(5);
				}
			}
			
			// IF ROOM FAILED OR COMPLETED
			if (room1.levelState == 3 || room1.levelState == 1)
				destroy(1);
		}
				
		public void onCollide(){
			// IF COLLIDED WITH BULLET			
			if (objectCollided.getClass() == Bullet.class){
				if (!isShot){
					isShot = true;    
					numBombsDefused++;
				}
				
				// score rises on every bullet hit, while numBombsDefused rises only once per bomb.
				score++;
				
				playYellowExplosion();
				playExplosionSound();
				destroy(1);
			} 
			
			// IF COLLIDED WITH GUN			
			if (objectCollided.getClass() == Gun.class){				
				playExplosion(3, 240);
				
				delay++;
				
				if (delay > 10){
					playExplosionSound2();	
					delay = 0;
					room.failed();
					
					// DISABLE TOUCH
					roomController.disableTouch(5);
				}
			}			
		}		
	}
		
	class Bullet  extends GameObject {
		
		public Bullet(Sprite _sprite) {
			super(_sprite);		
		}
		
		public void onCreate(){
			setMovementType(2, 22);
			playYellowExplosion();
		}
		
		public void onOutsideRoom(){
			destroy(1);
		}
		
		public void onCollide(){
			// The bullet only removes itself here; the bomb's onCollide does the counting and the
			// effects.
			if (objectCollided.getClass() == Bomb.class){
				destroy(1);
			}
		}
		
	}

class BombIcon extends GameObject{
		
		public BombIcon(Sprite _sprite) {
			super(_sprite);
		}
			
	}

	class Gun extends GameObject{

		public boolean canTouch = true;
		
		public Gun(Sprite _sprite) {
			super(_sprite);
		}
		
		public void onTouch(){
			canTouch = true;
		}
		
		/**
		 * The gun fires on release. onTouch arms it, and this fires one bullet at (x + 5, y - 40)
		 * and disarms, so holding a touch fires once. canTouch starts true, so the first release
		 * fires even without a prior onTouch.
		 */
		public void onNoTouch(){
			if (canTouch){
				createObject(new Bullet(sprBullet), x + 5, y - 40);
				playShootSound();
				canTouch = false;
			}
		}
		
		public void onStep(){
			// Centres the gun under the touch: with touchedX 300 and width 60, x becomes 270.
			y = screenHeight - 80;
			x = room.touchedX - width / 2; 
			
			// IF ROOM FAILED OR COMPLETED
			if (room1.levelState == 3 || room1.levelState == 1)
				destroy(1);
		}
	}

	
	/**
	 * The play room's spawner: each doTask call adds at most one bomb, chosen by room1.level.
	 */
	class Room1Timer extends RoomTimer {
		
		/** WIDTH OF X */
		int widthX = globalWidth - 50; 

		public Room1Timer(int secs) {
			super(secs);
		}

		public void doTask() {

			// While the banner is up, nothing spawns and timeLeft does not fall.
			if (!bannerEliteForce.isAdShowing){
				if (gun == null){
					gun = new Gun(sprGun);
					room1.add(gun, 10000, screenHeight - 150);
				}
									
				int movementType, bombSpeed;
				
				// LEVEL
				switch(room1.level){
					case 1:
						movementType = 1;
						bombSpeed = 2;
						break;
					case 2:
						movementType = random.nextInt(5);
						bombSpeed = 2;
						
						if (movementType <= 2)
							movementType = 1;
						else if (movementType == 3)
							movementType = 3;
						else
							movementType = 4;
						
						break;
					case 3:
						movementType = random.nextInt(5);
						bombSpeed = 2;

						if (movementType <= 2)
							movementType = 1;
						else if (movementType == 3)
							movementType = 7;
						else
							movementType = 8;
						
						break;
					case 4:
						movementType = random.nextInt(7);
						bombSpeed = 2;
						
						if (movementType <= 2)
							movementType = 1;
						else if (movementType == 3)
							movementType = 7;
						else if (movementType == 4)
							movementType = 3;
						else if (movementType == 5)
							movementType = 4;
						else
							movementType = 8;
						
						break;
					case 5:
						movementType = random.nextInt(7);
						bombSpeed = 3;
						
						if (movementType <= 2)
							movementType = 1;
						else if (movementType == 3)
							movementType = 7;
						else if (movementType == 4)
							movementType = 3;
						else if (movementType == 5)
							movementType = 4;
						else
							movementType = 8;
						
						break;
					case 6:
						movementType = random.nextInt(7);
						bombSpeed = 4;
						
						if (movementType <= 2)
							movementType = 1;
						else if (movementType == 3)
							movementType = 7;
						else if (movementType == 4)
							movementType = 3;
						else if (movementType == 5)
							movementType = 4;
						else
							movementType = 8;
						
						break;
					default:
						movementType = random.nextInt(7);
						bombSpeed = 4;
						
						if (movementType <= 2)
							movementType = 1;
						else if (movementType == 3)
							movementType = 7;
						else if (movementType == 4)
							movementType = 3;
						else if (movementType == 5)
							movementType = 4;
						else
							movementType = 8;
						
						break;
				}
				
				// BOMB SPRITE
				Sprite sprBombToUse = null;
				// nextInt(3) yields 0, 1 or 2, so one of the three bomb sprites is always picked.
				int bombType = random.nextInt(3);
				
				switch(bombType){
					case 0:
						sprBombToUse = sprBomb;
						break;
					case 1:
						sprBombToUse = sprBomb2;
						break;
					case 2:
						sprBombToUse = sprBomb3;
						break;				
				}
								
				// CREATE BOMB
				bomb = new Bomb(sprBombToUse);
				bomb.setMovementType(movementType, bombSpeed);
				bomb.setHealthBar(5, 0.7f, 0.4f);
				// The x comes from 0 to widthX - 1, and y is fixed at 11 near the top.
				room1.add(bomb, random.nextInt(widthX), 11);
				
				numTotalBombs++;
				// timeLeft falls once per spawned bomb, so a round with timeLeft 30 spawns 30
				// bombs; the label shows it with " s".
				room1.timeLeft--;
			}
		}
	};

	
	class MyRoomController extends RoomController{
		
		public boolean isLevel1Completed = false;
		public boolean canTouch = true;
		
		public void onStep(){
			
			// Re-arms every step, so the guard in onTouch only blocks a second action until the
			// next step.
			if (!canTouch)
				canTouch = true;
			
			if (currentRoom != null){
				 
				if (currentRoomIndex == 0){
					labSplashMessage1.show("ELITE STRIKE", 100000);
					labSplashMessage2.show("Shoot the bombs", 100000);
					labSplashMessage3.show("before they explode", 100000);
					labSplashMessage4.show("Touch screen to start", 100000);
				} else {
					labSplashMessage1.hide();
					labSplashMessage2.hide();
					labSplashMessage3.hide();
					labSplashMessage4.hide();
				}
										
				// ROOM RUNNING
				if (currentRoom.roomState == 2){
					labTimeLeft.show(currentRoom.timeLeft + " s", 10000);
					labBombShot.show("Bombs Destroyed: " + numBombsDefused, 100000);
				}
				
				// ROOM RUNNING
				if (currentRoom.roomState == 2){			
					labRoomMessage1.hide();
					labRoomMessage2.hide();							
					labRoomMessage3.hide();							
					labRoomMessage4.hide();							
				}
				
				// ROOM FAILED
				if (currentRoom.levelState == 3){					
					// isBannerSet makes the 1-in-2 banner draw happen once per ended round;
					// onTouch clears it on retry or level up.
					if (!bannerEliteForce.isBannerSet){
						bannerEliteForce.isBannerSet = true;
						
						if (random.nextInt(2) == 0){
							bannerEliteForce.showBanner();
							bannerEliteForce.isAdShowing = true;
						}
					}
				
					if (!bannerEliteForce.isAdShowing){
						labRoomMessage1.show("Mission Failed.", 100000);
						labRoomMessage2.show("Bombs Defused: " + numBombsDefused + "/" + numTotalBombs, 100000);									
						labRoomMessage4.show("Retrying in 3 secs...", 100000);
					}
					
					// DISABLE TOUCH FOR A WHILE
					disableTouch(3);
				}
				
				
				// ROOM CREATED
				if (currentRoom.roomState ==  1 && 
						currentRoomIndex == 1){
					labRoomMessage1.show("Slide gun left or right", 100000);
					labRoomMessage2.show("Release to shoot", 100000);
				
					disableTouch(3);
				}
				
				// ROOM COMPLETED
				if (currentRoom.levelState == 1 
						&& currentRoomIndex == 1){
					
					if (!bannerEliteForce.isBannerSet){
						bannerEliteForce.isBannerSet = true;
					
						if (random.nextInt(2) == 0){
							bannerEliteForce.showBanner();
							bannerEliteForce.isAdShowing = true;
						}
					}
					
					if (!bannerEliteForce.isAdShowing){
						labRoomMessage1.show("WELL DONE!", 100000);
						labRoomMessage2.show("Removed all time bombs", 100000);					
						labRoomMessage4.show("Continuing in 3 secs...", 100000);
					}
					
					// DISABLE TOUCH FOR A WHILE
					disableTouch(3);
				}
			}
								
			// TIME COMPLETED
			if (currentRoom.levelState == 2
					&& currentRoom.timeLeft <= 0){
				
				// MORE THAN 3 BOMBS NOT DEFUSED = FAILED
				if((numTotalBombs - numBombsDefused) > 3){
					currentRoom.failed();
				} else {
					currentRoom.stop();	
				}
								
				// DISABLE TOUCH
				disableTouch(5);
			}
		}
		
		public void onTouch(){
			
			if (isRcTouchActionDown
					&& canTouch){
				
				canTouch = false;
				
				// SPLASH ROOM					
				if (currentRoomIndex == 0){					
					// On the splash room any touch-down stops it and moves to room1.
					currentRoom.stop();
					goNextRoom();					
				}
				// ROOM FAILED
				else if (currentRoom.levelState == 3){	
					// RESET SETTINGs
					bannerEliteForce.isBannerSet = false;							
									
					// RESET ROOM
					currentRoom.start();
					currentRoom.timeLeft = 30;

					numTotalBombs = 0;
					numBombsDefused = 0;
					
					// CREATE NEW GUN
					room1.add(new Gun(sprGun), 10000, screenHeight - 150);	
					
					
				} else if (currentRoom.roomState == 1 
								&& currentRoomIndex == 1){
					currentRoom.start();
					
				} 
								
				// ROOM COMPLETED							
				 else if (currentRoom.roomState == 3 
								&& currentRoomIndex == 1){

					// RESET SETTINGS
					bannerEliteForce.isBannerSet = false;
					
					// RESET ROOM
					currentRoom.timeLeft = 30;

					numTotalBombs = 0;
					numBombsDefused = 0;
					
	
					// UPGRADE
					room1.level++;
					// The level is capped at 6; the default branch in Room1Timer matches level 6
					// anyway.
					if (room1.level > 6)
						room1.level = 6;
										
					// CREATE NEW GUN
					room1.add(new Gun(sprGun), 10000, screenHeight - 150);
										
					currentRoom.start();								
				}
			}
			
			// ON NO TOUCH
			if (isRcTouchActionUp){ 
				canTouch = true;
			}
		}
	}
	
	class Room1 extends Room {
		/**
		 * level picks the spawn table in Room1Timer; bombSpeed is read by Bomb.onCreate.
		 */
		public int level = 1;
		public int bombSpeed = 2;
		
		public Room1(int _background, Context context) {
			super(_background, context);
			timeLeft = 30;
		}
	
		/**
		 * Restores the 30-spawn budget each time the room starts.
		 */
		public void onStart(){
			// SET TIME FOR ROOM1
			timeLeft = 30;
		}
	}
	
	/**
	 * Has no behaviour of its own; the controller shows the splash labels while room index 0 is
	 * current.
	 */
	class SplashRoom extends Room {

		public SplashRoom(int _background, Context context) { 
			super(_background, context);				
		}
	
	}
}
