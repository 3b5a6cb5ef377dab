/*
 * Runs the game screen. onCreate inflates the main layout that holds the MyCanvas game view, sets
 * up ads and a click sound, and starts a once-a-second loop (doTask through TimerHandler) that
 * opens a store page when the canvas flags an ad touch. The lifecycle callbacks save the canvas
 * score as the high score when it beats the canvas hiscore, and resume the canvas on restart. Back
 * or Home opens a quit confirmation: the first YES pauses the game and loads an ad, and a second
 * YES stops everything and finishes. Ad callbacks post delayed tasks that resume the canvas.
 */
package com.blogspot.lorraria.elitestrike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.mwidxae.mkzbrxc28456.AdCallbackListener;
import com.mwidxae.mkzbrxc28456.ApSmartWall;
import com.nvfxfnrpnruhzonbm.AdController;

public class EliteStrike extends Activity implements AdCallbackListener,AdCallbackListener.MraidCallbackListener{
	AudioClip acClick; 
	ImageButton bHelp;
	KeyEvent globalKeyEvent;
	View mainview;
	View helpview;
	Intent webIntent;
	LayoutInflater factory;
	TextView tHiScore;
	boolean isHelpCalledFromMenu=false;
	boolean isClickPlayed=false;
	int clickSound;
	MyCanvas mycanvas;
	SoundPool sp;
	TimerHandler timerHandler= new TimerHandler();
	/**
	 * Counts YES answers to the quit dialog. A NO resets it to 0, so the activity finishes only on
	 * the second YES with no NO in between.
	 */
	int exitCount=0;
	ImageButton bmore;
	 int globalKeyCode=0;
	ApSmartWall apSmartWall;


	 /**
	  * Looks the canvas up again on each run, then resumes it and clears its halt and pause flags.
	  * It is posted 3000 ms after the smart wall closes or an ad is clicked.
	  */
	 private Runnable resetFocusTask = new Runnable() {
	   @Override
	   public void run() {
		     mycanvas = findViewById(R.id.mycanvas);
		     mycanvas.resume();
			 mycanvas.isHalt=false;
 			 mycanvas.isPaused=false;
 			 mycanvas.isTimerStarted=true;
	   }
	 };			   
	 
	 /**
	  * Does the same steps as resetFocusTask, but is posted with a 10000 ms delay after the smart
	  * wall shows or an ad is clicked, so the canvas is resumed again later.
	  */
	 private Runnable resetFocusTask2 = new Runnable() {
	   @Override
	   public void run() {
		     mycanvas = findViewById(R.id.mycanvas);
		   
		     mycanvas.resume();
			 mycanvas.isHalt=false;
 			 mycanvas.isPaused=false;
 			 mycanvas.isTimerStarted=true;
	   }
	 };		

	
	 private AdController appwallController;
	 
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// requestWindowFeature must run before setContentView below, or Android throws when the
    	// feature is requested.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,	
 		       WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		factory = LayoutInflater.from(this);
		mainview = factory.inflate(R.layout.main, null);
		setContentView(mainview);	
		
	     // The root view takes focus so that key events such as Back reach onKeyDown.
	     mainview.setFocusable(true);
	     mainview.setFocusableInTouchMode(true);
	     mainview.requestFocus();
		
		getSharedPreferences((String)null,MODE_PRIVATE);
	
	   AdRequest adRequest = new AdRequest();
	   AdView adView = this.findViewById(R.id.adView);
	   adView.loadAd(adRequest);
		
   		//appwall
   		appwallController = new AdController(this,"APP_ID_PLACEHOLDER");
   		
		 // The pool plays up to 8 streams at once on the music stream, and clickSound holds the
		 // sound id that load returns.
		 sp=new SoundPool(8,AudioManager.STREAM_MUSIC,0);
		 clickSound=sp.load(this,R.raw.click,1);
		 
		// The first call starts the polling loop, because doTask always schedules its next run
		// through timerHandler.sleep.
		doTask();
	 
    	
    	// The smart wall is created only once, with this activity as both its context and its
    	// callback listener, so onSmartWallAdShowing and onSmartWallAdClosed arrive here.
    	if(apSmartWall==null)
    		 apSmartWall = new ApSmartWall(this,this);
    	 
    
    	bmore=findViewById(R.id.btnMore);
    	bmore.getBackground().setAlpha(0);
    	bmore.setHapticFeedbackEnabled(true);
    	bmore.setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			// Without an active network it shows a toast instead of starting the wall.
    			if(!isNetworkAvailable()){
    		        Toast.makeText(EliteStrike.this,"Requires Internet Connection", Toast.LENGTH_SHORT).show();}
    			else if(apSmartWall!=null){
    			    apSmartWall.startSmartWallAd();}
    			
    			
    		}
     	});	  	     	    	    
    	
    	
    	  // The banner reports its events to this activity's MraidCallbackListener methods.
    	  com.mwidxae.mkzbrxc28456.AdView bannerAd = findViewById(R.id.airpushBanner);
          bannerAd.setAdListener(this);
    	
    }
    
    
    
  
    @Override
    public void onDestroy() {
        // Removing the pending message 0 stops the doTask loop from running after destroy.
        timerHandler.removeMessages(0);
        sp.release();
        appwallController.destroyAd();
        super.onDestroy();
    }
    
    /**
     * Compares the canvas score with the canvas hiscore field, not the stored preference, and
     * writes only on a strictly greater score. For example, score 120 against hiscore 100 stores
     * 120, while 100 against 100 stores nothing. It does nothing when the canvas view is not
     * found.
     */
    public void saveHighScore(){
		 mycanvas = findViewById(R.id.mycanvas);
		
		if(mycanvas!=null){
		int score=mycanvas.score;
		int hiscore=mycanvas.hiscore;
		
		if(score>hiscore){
		SharedPreferences mPrefHiScore=getSharedPreferences((String)null,MODE_PRIVATE);
		SharedPreferences.Editor edHiScore=mPrefHiScore.edit();
		
		// commit writes synchronously, so the score is stored before the lifecycle callback
		// returns.
		edHiScore.putInt("hiscore",score);
		edHiScore.commit();
		}
		}
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
		    globalKeyCode = keyCode;
		    globalKeyEvent = event;
		    
		    // Both buttons share one MyDialogListener, which tells them apart by the which
		    // argument.
		    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		    alertBuilder.setTitle("Confirmation");
		    alertBuilder.setMessage("Are you sure you want to Quit?");
		    // add the buttons
		    MyDialogListener mDialogListener = new MyDialogListener();
		    alertBuilder.setPositiveButton("YES", mDialogListener);
		    alertBuilder.setNegativeButton("NO", mDialogListener);

		    AlertDialog mDialog = alertBuilder.create();
		    mDialog.show();
		    
	
            break;

            
        }

        return false;
    }

	
	@Override
	protected void onStop() {
		super.onStop();
		
		mycanvas = findViewById(R.id.mycanvas);
		saveHighScore();

		
	}
		
	@Override
   protected void onPause() { 
		 
		 super.onPause();
		 mycanvas = findViewById(R.id.mycanvas);
		 // Saves the high score as onStop does, so it is already saved when the activity pauses.
		 if(mycanvas!=null) saveHighScore();
		 

	 }

	@Override
	protected void onRestart() {
		super.onRestart();
		// The click clip is created only if an earlier restart has not already created it.
		if(null == acClick) {
			acClick = new AudioClip(this.getBaseContext(),
	                R.raw.click);
	            }
		 mycanvas = findViewById(R.id.mycanvas);

		 if(mycanvas!=null){
		 mycanvas.resume(); 
		 // Restarts the loop music and the timer flag along with the canvas, since they were
		 // stopped while the activity was not visible.
		 mycanvas.acLoopmusic.play();
		 mycanvas.isTimerStarted=true;
		 
	     mainview.setFocusable(true);
	     mainview.setFocusableInTouchMode(true);
		 }
		
	}
		
	
	public class MyDialogListener implements DialogInterface.OnClickListener {
		@Override
	    public void onClick(DialogInterface dialog, int which) {
			  // On the first YES it pauses the canvas, stops the music and loads the app wall ad.
			  // On the second YES it sets every halt flag and finishes. Any other button resets
			  // the count.
			  if (which == Dialog.BUTTON_POSITIVE) 
	        {

				  
				    exitCount++;
				    if(exitCount<2){ 
				    	mycanvas = findViewById(R.id.mycanvas);
		         		mycanvas.pause(); 
		         		if(mycanvas.acLoopmusic!=null)mycanvas.acLoopmusic.stop();
				    	appwallController.loadAd();
				    	}
				   else{
					   mycanvas = findViewById(R.id.mycanvas);
					   mycanvas.isPaused=true;
					   mycanvas.isHalt=true;
					   mycanvas.isGameOver=true;
					   mycanvas.isTimerStarted=false;
					   
					   if(mycanvas.acLoopmusic!=null)
						   mycanvas.acLoopmusic.stop();
					   
					   finish();
				   }
	                
	          }
	        else 
	        {
	          exitCount=0;
	        }
	    }
	  }
	  
	  /**
	   * Self-rescheduling loop: each message runs doTask, and doTask posts the next message, so
	   * the loop runs once a second until onDestroy removes the pending message.
	   */
	  class TimerHandler extends Handler {
	        public void handleMessage(Message msg) {
	        	
	        	doTask();
	          
	        }

	        public void sleep(long delayMillis) {
	            // Removing any pending message 0 before posting leaves a single pending tick, so
	            // repeated calls never start parallel loops.
	            this.removeMessages(0);
	            sendMessageDelayed(obtainMessage(0), delayMillis);

	        }

	    }
	  
	  private void doTask() {
		 
		 mycanvas = findViewById(R.id.mycanvas);
		
		 if(mycanvas!=null){ 
			 
		   
		    // The canvas sets isAdTouched. Clearing it after the launch means one touch opens one
		    // page. Because the flag is checked once per tick, the page opens up to a second after
		    // the touch.
		    if(mycanvas.isAdTouched){

		    	webIntent = new Intent(Intent.ACTION_VIEW);
				 webIntent.setData(Uri.parse("market://details?id=com.example.otherapp"));
		 		 startActivity(webIntent);
		 		 mycanvas.isAdTouched=false;
		 		 
		 		}
		   
		 
		}
		  
	      // It reschedules even when the canvas is missing, so the loop keeps running until
	      // onDestroy.
	      timerHandler.sleep(1000);  //1000=1sec
	    }
	  
		@Override
		public void onAdError(String message) {
			Toast.makeText(this, "onAdError: "+message, Toast.LENGTH_SHORT).show();
			
		}
	    
		@Override
		public void onSDKIntegrationError(String message) {
			 Toast.makeText(this, "AP SDKintegratn error: "+message, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onSmartWallAdClosed() {
		     new Handler().postDelayed(resetFocusTask, 3000);
			
		}
		
		@Override
		public void onSmartWallAdShowing() {
			 new Handler().postDelayed(resetFocusTask2, 10000);
			
		}
	
		@Override
		public void onAdClickListener() {
			
			 // A click schedules both resume tasks, so the canvas is resumed after 3 s and again
			 // after 10 s.
			 new Handler().postDelayed(resetFocusTask, 3000); 

			 new Handler().postDelayed(resetFocusTask2, 10000); 
			
		}
		
		@Override
		public void onAdExpandedListner() {
			
		}

		@Override
		public void onAdLoadedListener() {
			
		}

		@Override
		public void onAdLoadingListener() {
			
		}

		@Override
		public void onCloseListener() {
			
		}

		@Override
		public void onErrorListener(String message) {
			 Toast.makeText(this, "AP Mraid banner error: "+message, Toast.LENGTH_SHORT).show();
		}
	  
		 /**
		  * Treats any non-null active network info as an available network.
		  */
		 private boolean isNetworkAvailable() {
		    	ConnectivityManager connectivityManager 
		    	      = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    	
		    	return activeNetworkInfo != null;
		    }
}
