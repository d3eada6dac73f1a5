/*
 * Shows a reward as a ribbon dialog at the top left or top right of the screen and closes it after
 * eight seconds unless the user touches it. setReward and setListener must be called before
 * showing: onCreateView reads the reward, and onDismiss calls the listener without a null check.
 * onStart plays the entry animation and arms a Timer. The timer's task posts the exit animation to
 * the UI thread, and the end of that animation calls dismiss. The listener hears of a touch
 * through onRibbonTouch, and of the close through onRibbonDismiss with the seconds the ribbon was
 * up.
 */
package co.talletix.android.internal.widgets;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import co.talletix.android.internal.models.TalletixReward;
import co.talletix.android.internal.models.MainConfig;
import co.talletix.android.internal.models.RibbonConfig;
import co.talletix.android.sdk.R;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import java.util.Timer;
import java.util.TimerTask;

public class TalletixRibbonDialog extends DialogFragment implements OnClickListener {

	/**
	 * Milliseconds the ribbon stays up before the timer starts the exit animation.
	 */
	private static final int RIBBON_DURATION = 8000;

	/**
	 * Stays true unless onClick runs. onDismiss therefore reports true for a close by the timer or
	 * by an outside touch, and false after a touch on the ribbon.
	 */
	private boolean dismissed = true;
	/**
	 * True until the pop-in has played once. It is saved in the instance state, so a rebuilt view
	 * shows the ribbon without replaying the pop-in.
	 */
	private boolean animate_ribbon = true;
	/**
	 * System.nanoTime() when the view was built; onDismiss turns the difference into seconds.
	 */
	private long _startTime;

    private RelativeLayout _ribbonView;
	private TalletixReward _reward;

	private Timer _dismissTimer;

	private RibbonDialogListener _listener;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Any other direction, null included, falls through to the right-hand layout and gravity.
		if (RibbonConfig.NOTIFICATION_DIRECTION_LEFT.equals(_reward.getRibbonConfig().getNotificationDirection())) {

		    _ribbonView = (RelativeLayout) inflater.inflate(R.layout.popup_left,	null);
			getDialog().getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
		} else {
		    _ribbonView = (RelativeLayout) inflater.inflate(R.layout.popup_right, null);
			getDialog().getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);
		}
		// Runs here, before the dialog receives its content, because requestFeature is rejected
		// once content has been set.
		positionDialog();
		configureRibbonView(_ribbonView);

		if (savedInstanceState != null) 
		{
			animate_ribbon = savedInstanceState.getBoolean("animate_ribbon");
		} 

		_startTime = System.nanoTime();
		return _ribbonView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps this fragment, along with its reward and listener, across configuration changes
		// instead of recreating it without them.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}


	
	@Override
	public void onStart() {
		super.onStart();
		
		//Make the dialog transparent until the animation onScreen triggers
		getDialog().getWindow().getAttributes().dimAmount = 0;
        getDialog().getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        
		//Configure apropiate Animation and then start it
    	startInAnimation();
		// Each onStart arms a new timer, so a ribbon brought back to the foreground gets a fresh
		// eight seconds.
		configureTimer();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("animate_ribbon", animate_ribbon);
	}

	@Override
	public void onDestroyView() {
		
		if (_dismissTimer != null){
		    _dismissTimer.cancel();				
		}

		// For a retained instance, clears the dialog's dismiss message. Tearing down the view then
		// does not dismiss the fragment or report onRibbonDismiss.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
    
    private void positionDialog() {
    	Window window = getDialog().getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// The transparent background leaves only the ribbon layout visible.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
    
    private void configureRibbonView(RelativeLayout ribbonView) {

    	MainConfig sdk_config = MainConfig.getInstance(ribbonView.getContext());
    	
    	AQuery aq = new AQuery(getActivity(), _ribbonView );

    	ImageOptions options = new ImageOptions();
    	// A large corner radius, so AQuery draws the logo with fully rounded edges.
    	options.round = 500; 
    	
    	aq.id(R.id.popupRewardLogo).image(_reward.getRibbonConfig().getRibbonImgUrl(), options);
        
        
		// The right-hand ribbon reuses the left-facing artwork, mirrored; the left-hand ribbon
		// shows it as is.
		if (RibbonConfig.NOTIFICATION_DIRECTION_RIGHT.equals(_reward.getRibbonConfig().getNotificationDirection())) {
	    	Bitmap bitmap = null;
	    	
	    	// An empty URL skips the cache lookup. getCachedImage returns null for an image that
	    	// is not cached, and in either case the bundled drawable is used.
	    	if (!"".equals(sdk_config.getRibbonUrl()))
	    	  bitmap = aq.getCachedImage(sdk_config.getRibbonUrl());
	    	
	    	if (bitmap == null)
	    		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_dibbzribbonleft);
	    		
	        Matrix matrix = new Matrix();
	        // Scales x by -1, which mirrors the image horizontally. createBitmap applies this over
	        // the full width and height, so the flipped copy has the source's size.
	        matrix.preScale(-1, 1);
	 
	        Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	         
	        aq.id(R.id.popupRibbonLeftArtwork).image(flippedBitmap);
	    	
        } else {
	    	// The left-hand ribbon loads the configured URL directly, or the bundled drawable when
	    	// no URL is set.
	    	if (!"".equals(sdk_config.getRibbonUrl()))
	    		aq.id(R.id.popupRibbonLeftArtwork).image(sdk_config.getRibbonUrl());
	    	else
	    		aq.id(R.id.popupRibbonLeftArtwork).image(R.drawable.img_dibbzribbonleft);
        }
        aq.id(R.id.popupRewardTitle).text(_reward.getRibbonConfig().getTextLine1()).textColor(sdk_config.getColorRibbonLine1());
        
        // With one text line the message view is set to GONE, so it takes up no space.
        if (_reward.getRibbonConfig().getNumberOfTextLines() == 1)
            aq.id(R.id.popupRewardMessage).visibility(View.GONE);
        else
            aq.id(R.id.popupRewardMessage).text(_reward.getRibbonConfig().getTextLine2()).textColor(sdk_config.getColorRibbonLine2());
        
        
        ribbonView.setOnClickListener(this);
       
    }
    
    /**
     * Window animations follow the ribbon's side. The pop-in plays only while animate_ribbon is
     * true, and the ribbon becomes visible when it ends; otherwise the ribbon is shown at once.
     */
    private void startInAnimation() {
		
		if (RibbonConfig.NOTIFICATION_DIRECTION_LEFT.equals(_reward.getRibbonConfig().getNotificationDirection())) {
			getDialog().getWindow().setWindowAnimations(R.style.ribbon_animation_left);
		} else {
			getDialog().getWindow().setWindowAnimations(R.style.ribbon_animation_right);
		}
		
        RelativeLayout ribbon = _ribbonView.findViewById(R.id.popupRibbon);
		
		if(animate_ribbon) {
		
			Animation popIn = AnimationUtils.loadAnimation(getActivity(), R.anim.ribbon_pop_in);
			popIn.setAnimationListener (new AnimationListener() {
			    public void onAnimationStart (Animation arg0) {
			    }
			    public void onAnimationEnd (Animation arg0) {
			       RelativeLayout ribbon = _ribbonView.findViewById(R.id.popupRibbon);
			       ribbon.setVisibility(View.VISIBLE);
	        	}
			    public void onAnimationRepeat(Animation arg0) {
			    }
			});
			
			ribbon.startAnimation(popIn);
		
		
			// Cleared right after the pop-in starts, so later onStart calls skip it.
			animate_ribbon = false;
		}
		else {
			ribbon.setVisibility(View.VISIBLE);
		}
    }

    /**
     * Plays the pop-out, then hides the ribbon and dismisses. That leads to onDismiss with the
     * dismissed flag unchanged.
     */
    private void startOutAnimation() {
        RelativeLayout ribbon = _ribbonView.findViewById(R.id.popupRibbon);
    	
    	Animation popOut = AnimationUtils.loadAnimation(getActivity(), R.anim.ribbon_pop_out);
    	popOut.setAnimationListener (new AnimationListener() {
		    public void onAnimationStart (Animation arg0) {
		    }
		    public void onAnimationEnd (Animation arg0) {
		    	RelativeLayout ribbon = _ribbonView.findViewById(R.id.popupRibbon);
		    	ribbon.setVisibility(View.INVISIBLE);
		    	dismiss();	
        	}
		    public void onAnimationRepeat(Animation arg0) {
		    }
		});
    	
    	ribbon.startAnimation(popOut);
    }
    
    /**
     * Cancels any earlier timer first, so repeated onStart calls leave only one pending exit.
     */
    private void configureTimer() {
    	if (_dismissTimer != null){
    	    _dismissTimer.cancel();
    	}
    	_dismissTimer = new Timer();
		TimerTask dismissPopupTask = new TimerTask() {
			@Override
			public void run() {
				// The task runs on the Timer's own thread, and cancelling ends that thread. The
				// animation is posted to the UI thread because views may only be touched there.
				_dismissTimer.cancel();
				getActivity().runOnUiThread(dismissTimerStartAnimation);
			}
		};
		
		_dismissTimer.schedule(dismissPopupTask, RIBBON_DURATION); 
		
		// Only dynamic persistence lets a touch outside the ribbon cancel it, which also ends in
		// onDismiss.
		if (RibbonConfig.RIBBON_PERSISTENCE_DYNAMIC.equals(_reward.getRibbonConfig().getRibbonPersistence())) {
            getDialog().setCanceledOnTouchOutside(true);    		
		} else {
            getDialog().setCanceledOnTouchOutside(false);		
		}
    }
	
	public void setListener(RibbonDialogListener ribbon_listener) {
		_listener = ribbon_listener;
	}
	

	public interface RibbonDialogListener {
		/**
		 * dismissed is true when the ribbon closed without being touched; timeuntiltouch is in
		 * seconds.
		 */
		public void onRibbonDismiss(boolean dismissed, float timeuntiltouch);
		public void onRibbonTouch();
	}


	public void setReward(TalletixReward reward) {
		_reward = reward;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Seconds since onCreateView. For example, 2,500,000,000 ns divided by 1,000,000,000 gives
		// 2.5.
		_listener.onRibbonDismiss(dismissed, ((System.nanoTime() - _startTime)/(float)1000000000));
		super.onDismiss(dialog);
	}
	
	private Runnable dismissTimerStartAnimation = new Runnable() {
		@Override
		public void run() {
			startOutAnimation();
		}
	};

	@Override
	public void onClick(View v) {
		// Marks the close as a touch, stops the pending auto-close and switches to no window
		// animation. The ribbon is not dismissed here; the listener does that.
		dismissed = false;
		
		if (_dismissTimer != null){
		    _dismissTimer.cancel();				
		}

	    getDialog().getWindow().setWindowAnimations(R.style.ribbon_animation_none);		
		_listener.onRibbonTouch();
	}
	
	
}
