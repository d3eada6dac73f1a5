/*
 * A process-wide entry point that fetches a reward through RewardManager and shows it, first as a
 * ribbon when the reward's config asks for one, then as a reward dialog. current_sdk_state moves
 * from IDLE to FETCHING when a load is requested, to PRELOADED when the manager reports a ready
 * reward, and to DISPLAYING once something is shown. cleanUp returns it to IDLE. The manager
 * answers through _rmListener, the ribbon through ribbon_listener, and location fixes reach the
 * manager through locationListener. An optional RewardListener is kept across calls until a reward
 * completes or is discarded.
 */
package co.talletix.android.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import co.talletix.android.internal.data.RewardManager;
import co.talletix.android.internal.data.RewardManager.RewardManagerListener;
import co.talletix.android.internal.models.TalletixMetrics;
import co.talletix.android.internal.models.TalletixReward;
import co.talletix.android.internal.models.MainConfig;
import co.talletix.android.internal.util.LocationUtils;
import co.talletix.android.internal.widgets.TalletixRewardDialog;
import co.talletix.android.internal.widgets.TalletixRibbonDialog;

public class Talletix {

	// Talletix Private properties

	private static final String TAG = "TalletixSDK";

	/**
	 * Static, so all instances share them; each constructor replaces them with the MainConfig and
	 * RewardManager singletons for the application context.
	 */
	private static RewardManager _rewardManager;
	private static MainConfig sdk_config;
	
	private static Talletix instance;
	private FragmentActivity fragment_activity;
    private Fragment fragment;
    
	private TalletixReward _activeReward = null;
	private RewardListener _listener;
	private int _eventId = -1;

	// Talletix SDK Status Properties

	public final static int STATE_IDLE = 1;
	public final static int STATE_FETCHING = 2;
	public final static int STATE_PRELOADED = 3;
	public final static int STATE_DISPLAYING = 4;
	private int current_sdk_state = STATE_IDLE;

	// Dibzz Geo-Location Properties

	private LocationManager _locationManager;
	private Location mCurrentLocation;

	// Talletix Metrics Properties

	private long _ribbonStartTime;
	
	// Talletix Dialog Properties

	private TalletixRibbonDialog _ribbonDialog;
	private TalletixRewardDialog _rewardDialog;

	// PUBLIC INTERFACE

	private Talletix(FragmentActivity activity) {
        fragment_activity = activity;
        sdk_config = MainConfig.getInstance(activity.getApplicationContext());
		// _rmListener is already set here, because field initializers run before the constructor
		// body.
		_rewardManager = RewardManager.getInstance(activity.getApplicationContext(), _rmListener);

		// Location updates start with each reward cycle (doShowReward), and cleanUp removes them.
		if (hasLocationPermission())
		{
			setupLocationServices();
		}
	}

	/**
	 * With this constructor, showRibbon and showRewardDialog fall back to the fragment's activity
	 * for their fragment manager, since fragment_activity is null.
	 */
	private Talletix(Fragment fragment) {
        this.fragment =  fragment;
        sdk_config = MainConfig.getInstance(fragment.getActivity().getApplicationContext());
		_rewardManager = RewardManager.getInstance(fragment.getActivity().getApplicationContext(), _rmListener);

		if (hasLocationPermission())
		{
			setupLocationServices();
		}
	}

    /**
     * Creates the single instance on the first call. Later calls only rebind it to the given
     * activity, so its state, listener and any pending fetch carry over.
     */
    public static Talletix getInstance(FragmentActivity activity) {
    	if (activity == null)
    		throw new IllegalArgumentException("The activity cannot be null");
    	
        if (instance == null) {
            instance = new Talletix(activity);
        } else {
        	instance.fragment_activity = activity;
        }
        
        return instance;
    }

	/**
	 * Resets the event id but keeps any listener given by an earlier call.
	 */
	public void showReward() {
		
		_eventId = -1;
		doShowReward();
	}

	
	public void showReward(int eventId) {

		// Non-positive ids are only logged. The value -1, set by showReward() and by cleanUp, is
		// what reaches the reward dialog when no event was given.
		if (eventId > 0)
		{
			_eventId = eventId;
			doShowReward();
		} else {
			Log.e(TAG, "Your EventID has to be and integer bigger then zero.");
		}

	}

	
	public void showReward(RewardListener listener) {
		if( listener != null )
		{
			_listener = listener;
			doShowReward();
		} 
		else
		{
			Log.e(TAG, "Please send a RewardListener.");
		}
	}

	
	public void showReward(RewardListener listener, int eventId) {
		if( listener != null )
		{
			// The listener is stored before the id is checked, so with an invalid id it stays set
			// while nothing is fetched.
			_listener = listener;
			showReward(eventId);
		} else {
			Log.e(TAG, "Please send a RewardListener.");
		}
	}


	/**
	 * Restarts location updates, then acts by state. A valid preloaded reward is shown at once,
	 * and a call while displaying or fetching is only logged. From IDLE, or from PRELOADED with an
	 * invalid reward, a new load is requested and the state becomes FETCHING.
	 */
	private void doShowReward() {

		if (_locationManager != null) startLocationServices();

		if (current_sdk_state == STATE_PRELOADED && _rewardManager.isRewardLoadedAndValid())
		{
			_activeReward = _rewardManager.getReward();

			displayReward();
		} 
		else if (current_sdk_state == STATE_DISPLAYING )
		{
			Log.e(TAG, "showReward was called while SDK is already displaying a reward");
		} 
		else if (current_sdk_state == STATE_FETCHING )
		{
			Log.e(TAG, "The SDK is already fetching a reward and will display it as soon as possible. This request will be ignored.");
		} 
		else
		{
			current_sdk_state = STATE_FETCHING;

			_rewardManager.requestLoadReward(_rmListener);
		}
		
	}


	/**
	 * Public so that a caller whose RewardListener received onRewardFetched can show the reward.
	 * It acts only in PRELOADED. A null reward resets everything, while an unavailable reward
	 * stays in PRELOADED with nothing shown.
	 */
	public void displayReward() {

		if( current_sdk_state != STATE_PRELOADED )
		{
			Log.i(TAG, "The SDK is trying to display a reward, but all the artwork has not been loaded.");
		} 
		else if( _activeReward == null )
		{
			Log.e(TAG, "There was a problem displaying your reward");
			cleanUp(null);

		}
		else if( _activeReward.isRewardAvailable() )
		{
			current_sdk_state = STATE_DISPLAYING;
			// Starting time for the seconds recorded in the reward dialog's metrics.
			_ribbonStartTime = System.nanoTime();

			
			if(_activeReward.getRibbonConfig().showRibbon())
				showRibbon(_activeReward);
			else
				showRewardDialog();
		}
		
	}

	/**
	 * True only while a reward is held and the state is not IDLE.
	 */
	public boolean isRewardActive() {
		if (_activeReward == null || current_sdk_state == STATE_IDLE)
			return false;
		else {
			return true;
		}
	}
	
	public int getStatus() {
		return current_sdk_state;
	}



	// PRIVATE METHODS


	private void showRibbon(TalletixReward reward) {
	    FragmentManager fm = null;
	    
	    if (fragment_activity != null)
	    	fm = fragment_activity.getSupportFragmentManager();
        else
        	fm = fragment.getActivity().getSupportFragmentManager();

        
		_ribbonDialog = new TalletixRibbonDialog();
		_ribbonDialog.setListener(ribbon_listener);
		_ribbonDialog.setReward(_activeReward);
		_ribbonDialog.show(fm, "fragment_ribbon_dialog");
	}


	private void showRewardDialog() {

			FragmentManager fm = null;
		    
		    if (fragment_activity != null)
		    	fm = fragment_activity.getSupportFragmentManager();
	        else
	        	fm = fragment.getActivity().getSupportFragmentManager();

			// Seconds since displayReward ran; a ribbon touched 3 s after it appeared gives 3.0.
			TalletixMetrics metrics = new TalletixMetrics(((System.nanoTime() - _ribbonStartTime)/(float)1000000000));
			
		    _rewardDialog = new TalletixRewardDialog();
		    _rewardDialog.setReward(_activeReward);
		    _rewardDialog.setEventId(_eventId);
		    _rewardDialog.setMetrics(metrics);
		    _rewardDialog.show(fm, "fragment_reward_dialog");
	}


	/**
	 * Prefers the network provider, and uses GPS only when network is disabled and LocationUtils
	 * reports GPS permission. Zero time and zero distance request every update.
	 */
	private void startLocationServices() {

		if(hasLocationPermission()) {
			if(_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,locationListener);
			}
			else if(LocationUtils.gpsPermissionGranted(fragment_activity))
				if (_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,locationListener);
				}
		}
	}

	/**
	 * Returns to IDLE: stops location updates, forgets the reward, dialog and event id, and has
	 * the manager drop its cached reward. _listener is left as it is.
	 */
	private void cleanUp(String callback) {


		if(_locationManager != null)  _locationManager.removeUpdates(locationListener);
		_activeReward = null;
		_rewardDialog = null;
		_eventId = -1;
		_rewardManager.cleanCachedReward();

		current_sdk_state = STATE_IDLE;
	}

	private void setupLocationServices() {

        _locationManager = (LocationManager) fragment_activity.getSystemService(Context.LOCATION_SERVICE);
		Location latest_location;

		// With the network provider off, the fix is a Location built from fixed coordinates.
		if(_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			latest_location = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		else {
			latest_location = new Location("TEST PROVIDER");
			latest_location.setLatitude(51.5123909);
			latest_location.setLongitude(-0.0933306);
		}



		// The fix is kept, and handed to the manager, only when LocationUtils judges it better than
		// the current one.
		if(LocationUtils.isBetterLocation(latest_location, mCurrentLocation)) {
			mCurrentLocation = latest_location;
			_rewardManager.updateLocation(latest_location);
		}

	}
	
	/**
	 * Checks coarse location permission through fragment_activity.
	 */
	private boolean hasLocationPermission() {
	    String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
	    int res = fragment_activity.checkCallingOrSelfPermission(permission);
	    
	    if (res == PackageManager.PERMISSION_GRANTED)
	    	return true;
	    else
	    	return false;
	}


	// Listeners

	private TalletixRibbonDialog.RibbonDialogListener ribbon_listener = new TalletixRibbonDialog.RibbonDialogListener() {
		// The reward dialog is shown before the ribbon is dismissed. The ribbon's onClick has
		// already set its dismissed flag to false, so the onRibbonDismiss that follows does
		// nothing.
		public void onRibbonTouch() {

			showRewardDialog();
			_ribbonDialog.dismiss();
		}

		public void onRibbonDismiss(boolean dismissed, float timeuntiltouch) {


			// Only a close without a touch discards the reward, using the ribbon's own seconds as
			// metrics. It then takes the same path as a discard reported by the manager.
			if (dismissed)
			{

				TalletixMetrics metrics = new TalletixMetrics(timeuntiltouch);
				_rewardManager.discardReward(_activeReward, _eventId, metrics);
				_rmListener.onRewardDiscarded();
			}
		}
	};

	private RewardManagerListener _rmListener = new RewardManagerListener() {

		public void onRewardNotAvailable() {
			Log.e(TAG, "The SDK could not load a reward at this time. Check Internet connection and try again");
			if (_listener != null) _listener.onRewardNotAvailable();
			cleanUp(null);
		}
		
		// When a fetch is waiting, records the ready reward and continues to onRewardReady.
		// Otherwise it only records it, so the next doShowReward takes the preloaded branch.
		public void onPreloadReady(){
			
			if( current_sdk_state == STATE_FETCHING ){
				current_sdk_state = STATE_PRELOADED;
				onRewardReady();
			}
			else
				current_sdk_state = STATE_PRELOADED;
		}

		// With a listener set, the listener is only told whether the reward is available and must
		// call displayReward itself. Without one, an available reward is shown at once.
		public void onRewardReady() {

			_activeReward = _rewardManager.getReward();

			if( _activeReward != null )
			{
				if( _listener != null )
				{
					if(_activeReward.isRewardAvailable())
						_listener.onRewardFetched();
					else
						_listener.onRewardNotAvailable();
				}
				else // No Callback was sent, just display the reward.
				{
					if( _activeReward.isRewardAvailable() )
					{
						displayReward();
					}
					else // The reward is not available to this device.
					{
						Log.e(TAG, "Talletix can't serve a reward to your device. Please set it to Sandbox Mode on the Talletix dashboard.");
					}
				}
			}
			else
			{
				Log.e(TAG, "There was an internal problem while processing the reward. Please contact Talletix if you keep getting this error.");
				cleanUp(null);
			}
		}

		// Reports the failure to the listener, if there is one, and returns to IDLE. The listener
		// stays set.
		public void onRewardManagerError(String error, String message) {

			if (_listener != null) {
				_listener.onRewardNotAvailable();
			}

			cleanUp(error);
		}

		public void onRewardCompleted() {

			// The IDLE check turns a repeated report into a no-op. The state is cleaned up before
			// loadReward(false), and the listener is told once and then cleared, so only a
			// listener passed to a later showReward is notified.
			if( current_sdk_state != STATE_IDLE )
			{
				cleanUp(null);

				_rewardManager.loadReward(false);

				if( _listener != null ) {
					_listener.onRewardComplete();
					_listener = null;
				}
			}

		}
		
		// Takes the same steps as onRewardCompleted, but reports onRewardDiscard.
		public void onRewardDiscarded() {

		    if( current_sdk_state != STATE_IDLE )
		    {
		        cleanUp(null);

		        _rewardManager.loadReward(false);

		        if( _listener != null ) {
		            _listener.onRewardDiscard();
		            _listener = null;
		        }
		    }

		}

	};

    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {

            // Each update passes through the same better-location check as the first fix in
            // setupLocationServices.
            if(LocationUtils.isBetterLocation(location, mCurrentLocation)) {
                mCurrentLocation = location;
                _rewardManager.updateLocation(location);
            }

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onProviderDisabled(String provider) {

        }
    };

	
	// PUBLIC INTERFACES

	public interface RewardListener {
		/**
		 * Sent from onRewardReady when a listener is set. The reward then waits in PRELOADED until
		 * the caller runs displayReward.
		 */
		public void onRewardFetched();
		public void onRewardNotAvailable();
		public void onRewardComplete();
		public void onRewardDiscard();
	}
	
}
