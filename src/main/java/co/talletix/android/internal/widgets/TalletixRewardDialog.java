/*
 * Shows a reward offer as a retained dialog in one of two modes, chosen by the reward's overlay
 * config. In web mode it loads a page into a WebView and lets the page's script call back into
 * Java through the "Android" object. On releases starting with "2.3" those calls travel through
 * prompt() messages and reflection instead of addJavascriptInterface. In native mode it builds a
 * styled panel with either an email redeem form or a single action button, plus map, terms and
 * contact overlays. Redeem requests go through RequestManager with this dialog as listener, and
 * Timer tasks dismiss the dialog while telling RewardManager whether the reward was completed or
 * discarded.
 */
package co.talletix.android.internal.widgets;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import co.talletix.android.internal.data.TalletixRequestFactory;
import co.talletix.android.internal.data.Request;
import co.talletix.android.internal.data.RequestManager;
import co.talletix.android.internal.data.RewardManager;
import co.talletix.android.internal.models.TalletixMetrics;
import co.talletix.android.internal.models.TalletixRedeemRequestParams;
import co.talletix.android.internal.models.TalletixReward;
import co.talletix.android.internal.models.TalletixRewardResult;
import co.talletix.android.internal.models.MainConfig;
import co.talletix.android.sdk.R;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click, request-result, text-change and contact-list listener itself, so every
 * callback funnels into this one fragment and its shared fields.
 */
public class TalletixRewardDialog extends DialogFragment implements View.OnClickListener, RequestManager.RequestListener,
		TextWatcher, AdapterView.OnItemClickListener {

	/**
	 * Delay in milliseconds before the one-shot hint task re-applies the email hint.
	 */
	private static final int CHANGE_HINT_TASK_TIME = 5500;
	
	/**
	 * Bundle key under which the reward parcel is saved and restored.
	 */
	private static final String REWARD_EXTRA = "co.talletix.android.sdk.extras.reward";
	
	private RelativeLayout _redeemScreen;
	private RelativeLayout _congratsScreen;

	private Timer _hintTimer;

	/**
	 * Set true once the web page URL has been loaded; later passes through configureDialog then
	 * skip the loading indicator. onCreate resets it.
	 */
	private boolean already_showing_reward = false;
	
	
	/**
	 * Becomes true when an email is picked from contacts and is passed with the redeem request;
	 * editing the field afterwards does not clear it.
	 */
	private boolean _isGift = false;
	
	private TalletixReward _reward;
	private RelativeLayout _redeemSpinner;
	private RequestManager _requestManager;
	/**
	 * Every request issued by redeemReward is appended here.
	 */
	private ArrayList<Request> _requestList;
	private TalletixMetrics _metrics;
	private View _dialogView;
	private EditText _emailView;
	private View _contentView;
	private String _email;
	private AQuery _aq;
	private View _termsView;
	private View _mapContainer;
	private View _contactsView;
	private ContactPicker _contactPicker;
	/**
	 * Shared by the error, offline and congrats paths; the null checks keep one timer per dialog,
	 * because a TimerTask instance can be scheduled only once and a second schedule throws
	 * IllegalStateException.
	 */
	private Timer _dismissTimer;
	private WebView webview;
	
	/**
	 * These three flags track which overlay covers the main content and are written into the saved
	 * state.
	 */
	private boolean showing_map = false;
	private boolean showing_terms = false;
	private boolean showing_contact = false;
	
	/**
	 * Nanosecond timestamp taken in onCreate; redeemReward turns the elapsed time into seconds for
	 * the metrics.
	 */
	private long _startTime;

	/**
	 * Stays -1 unless setEventId is called before the dialog is shown; it is passed to discard and
	 * redeem reports.
	 */
	private int _eventId = -1;
	
	/**
	 * Callers must call setReward, and setMetrics before any interaction, before show; show
	 * enforces only the reward.
	 */
	public static TalletixRewardDialog newInstance() {
		return new TalletixRewardDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		already_showing_reward = false;
		
        // A retained instance keeps _reward, the timers and the flags across configuration
        // changes, so onCreateView runs again on the same object.
        setRetainInstance(true);		
		
		// Only used when the fragment is rebuilt from saved state; otherwise _reward comes from
		// setReward.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(REWARD_EXTRA)) {
			_reward = savedInstanceState.getParcelable(REWARD_EXTRA);
		}
		_startTime = System.nanoTime();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The window flags below are applied to the dialog that DialogFragment created before this
		// call, ahead of the view being attached as its content.
		_dialogView = inflater.inflate(R.layout.dialog, container); 
		Window window = getDialog().getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
        window.getAttributes().windowAnimations = R.style.dialog_animation;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// _aq must exist before configureDialog, which does all of its view binding and styling
		// through it.
		_requestManager = RequestManager.from(getActivity());
		_requestList = new ArrayList<Request>();
		_aq = new AQuery(getActivity(), _dialogView);
		configureDialog(_dialogView);
		
		return _dialogView;
	}

	@Override
	public void onClick(View v) {
		// Each id is tested separately; a view id matches at most one branch, so one click runs
		// one action.
		int viewId = v.getId();
		if (viewId == R.id.dialogGiftButton) {
			showContactPicker();
		}
		if (viewId == R.id.dialogRedeemButton) {
			checkRedeemForm();
		}
		if (viewId == R.id.dialogMapButton) {
			showMap();
		}
		if (viewId == R.id.dialogPrivacyAndTerms) {
			showTerms();
		}
		if (viewId == R.id.dialogMapCloseButton) {
			hideMap();
		}
		if (viewId == R.id.dialogTermsCloseButton) {
			hideTerms();
		}
		// Both the native close button and the web-mode cancel button report the reward as
		// discarded before the dialog goes away.
		if(viewId == R.id.dialogCloseButton || viewId == R.id.dialogWebViewCancelButton) {
			RewardManager rman = RewardManager.getInstanceNoActivity();
			rman.discardReward(_reward,_eventId,_metrics);
			rman.rewardDiscarded();
			dismissAllowingStateLoss();
		}
		if(viewId == R.id.dialogContactsCloseButton) {
			hideContactPicker();
		}
		if(viewId == R.id.dialogSingleButton) {
			handleSingleButtonClick();
		}
	}

	private void hideMap() {
		_mapContainer.setVisibility(View.GONE);
		_contentView.setVisibility(View.VISIBLE);
		showing_map = false;
	}

	/**
	 * Redeems with an empty email and no gift, then opens the app store and/or the browser. Both
	 * open if both flags are set. Finally it tells RewardManager the reward was used and
	 * dismisses.
	 */
	private void handleSingleButtonClick() {
		_metrics.setButtonUrlTouched(true);
		redeemReward("",false);
		if(_reward.getOverlayConfig().showRewardAppStoreDialog()) {
			launchAppStore();
		}
		if(_reward.getOverlayConfig().showRewardBrowserButtonDialog()) {
			launchBrowser();
		}
		
		// inform the manager we used up this reward
		RewardManager.getInstanceNoActivity().rewardCompleted();
		dismissAllowingStateLoss();
	}

	/**
	 * Tries the market: scheme first; if no activity handles it, the same app id is opened as a
	 * Play web page.
	 */
	private void launchAppStore() {
		String marketUri = "market://details?id=" + _reward.getOverlayConfig().getRewardAppStoreAppId();
		String playUri = "http://play.google.com/store/apps/details?id=" + _reward.getOverlayConfig().getRewardAppStoreAppId();
		
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playUri)));
		}
	}

	/**
	 * Opens the configured button URL in whatever activity handles ACTION_VIEW for it.
	 */
	private void launchBrowser() {
		String url = _reward.getOverlayConfig().getRewardBrowserButtonUrl();
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Cancelling both timers here stops a pending hint or auto-dismiss task from running against a
	 * dismissed dialog.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (_hintTimer != null) {
			_hintTimer.cancel();
		}
		if (_dismissTimer != null) {
			_dismissTimer.cancel();
		}
		RewardManager.getInstanceNoActivity().rewardDiscarded();
	}
	
	/**
	 * The hint task touches _emailView, so its timer is cancelled as soon as the view is torn
	 * down.
	 */
	@Override
	public void onDestroyView( ) {
		if (_hintTimer != null) {
			_hintTimer.cancel();
		}
		
	    // Keep the retained dialog from being dismissed when its view is destroyed
	    if ((getDialog() != null) && getRetainInstance())
	        getDialog().setDismissMessage(null); 

	    super.onDestroyView();
	}

	/**
	 * The reward is saved so onCreate can restore it if the fragment is recreated from state.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		out.putParcelable(REWARD_EXTRA, _reward);
		out.putBoolean("showing_map", showing_map);
		out.putBoolean("showing_terms",showing_terms);
		out.putBoolean("showing_contact",showing_contact);
		super.onSaveInstanceState(out);
	}

	/**
	 * The result arrives in resultData under a fixed key; when the dialog is no longer visible,
	 * for example after redeemDialog dismissed it, the result is dropped without touching the UI.
	 */
	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		TalletixRewardResult response = (TalletixRewardResult) resultData.get("co.talletix.android.sdk.extra.rewardResult");
		if (isVisible()) {
			showCongrats(response);
		}
	}

	/**
	 * Connection and data errors both lead to the same error screen, and only while visible.
	 */
	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		if (isVisible()) {
			showOops();
		}
	}
	
	@Override
	public void onRequestDataError(Request request) {
		if (isVisible()) {
			showOops();
		}
	}

	/**
	 * Rejects null up front so show and configureDialog can dereference the reward.
	 */
	public void setReward(TalletixReward aReward) {
		if (aReward == null) {
			throw new IllegalArgumentException("Reward cannot be null.");
		}
		_reward = aReward;
	}
	
	public void setEventId(int eventId){
		_eventId = eventId;		
	}

	/**
	 * Fails fast when no reward was set, before the fragment transaction is committed.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		if (_reward == null) {
			throw new IllegalStateException(
					"A reward must be set before showing the dialog.");
		}
		super.show(manager, tag);
	}

	/**
	 * These TextWatcher callbacks are registered on the email field but do nothing; validation
	 * happens only when redeem is pressed.
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	
	/**
	 * Reports connected when any active network exists. If the lookup throws, for example with no
	 * activity attached, it assumes connected so the page load is still attempted.
	 */
	private boolean isNetworkConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getActivity()
					.getApplicationContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Set by fixWebViewJSInterface on "2.3" releases; read by both web clients to decide whether
	 * to inject the stub object and answer prompts.
	 */
	private boolean javascriptInterfaceBroken = false;

	/**
	 * Keeps only methods declared directly on the interface object's own class. For a
	 * WebAppInterface, dismissDialog and redeemDialog pass, while inherited ones such as getClass
	 * or toString are declared by Object and are filtered out.
	 */
	private static boolean isInterfaceMethod(Object jsInterface, Method m) {
		return m.getDeclaringClass() == jsInterface.getClass();
	}

	/**
	 * On "2.3" releases it skips addJavascriptInterface and sets the flag; elsewhere it registers
	 * the object normally. Both custom clients are installed in every case, because they also
	 * handle load errors, loading state and the android_init() call.
	 */
	protected void fixWebViewJSInterface(WebView webview, Object jsInterface,
			String jsInterfaceName, String jsSignature) {
		if (Build.VERSION.RELEASE.startsWith("2.3")) {
			// On 2.3 the JS interface is bridged through prompt() instead
			javascriptInterfaceBroken = true;
		} else {
			webview.addJavascriptInterface(jsInterface, jsInterfaceName);
		}

		webview.setWebViewClient(new GingerbreadWebViewClient(jsInterface,
				jsInterfaceName, jsSignature));
		webview.setWebChromeClient(new GingerbreadWebViewChrome(
				jsInterface, jsSignature));
	}

	/**
	 * Drives the page lifecycle: it shows the error text on load failure and, on "2.3" releases,
	 * injects the script stub after each page finishes.
	 */
	private class GingerbreadWebViewClient extends WebViewClient {
		private Object jsInterface;
		private String jsInterfaceName;
		private String jsSignature;

		public GingerbreadWebViewClient(Object jsInterface,
				String jsInterfaceName, String jsSignature) {
			this.jsInterface = jsInterface;
			this.jsInterfaceName = jsInterfaceName;
			this.jsSignature = jsSignature;
		}

		/**
		 * Hides the web content, shows the configured error text in the loading area and
		 * auto-discards after 6000 ms, scheduling only if no dismiss timer exists yet.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			_aq.id(R.id.dialogWebViewContainer).visibility(View.GONE);
			_aq.id(R.id.dialogWebViewLoadingMessage).text(_reward.getOverlayConfig().getWebViewError());
			
			if (_dismissTimer == null) {
				_dismissTimer = new Timer();
				_dismissTimer.schedule(dismissTaskDiscarded, 6000);
			}
		}
		
		/**
		 * The stub must be defined before android_init() runs, so the page's init code can already
		 * call methods on the interface object.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Passing true clears the WebView's cache, disk files included, after every page load.
			view.clearCache(true);
			if (javascriptInterfaceBroken) {
				StringBuilder gbjs = new StringBuilder();
				gbjs.append("javascript: ");
				gbjs.append(generateJS());

				view.loadUrl(gbjs.toString());
			}
			// This call runs on every release, so the page must define android_init().
			view.loadUrl("javascript: android_init();");
			
			//LOAD COMPLETE
			_aq.id(R.id.dialogWebViewLoading).visibility(View.GONE);
			_aq.id(R.id.dialogWebViewContainer).visible();
		}
		
		/**
		 * Returns an empty string unless the flag is set. With name "Android" and a
		 * WebAppInterface it yields "var Android = { _gbFix: ... };" followed by
		 * "Android.dismissDialog = function() { return this._gbFix('dismissDialog', arguments);
		 * };" and the same for redeemDialog. _gbFix turns each argument into a string and prompts
		 * with the signature followed by JSON such as {"name":"redeemDialog","len":0,"args":[]}.
		 */
		public String generateJS() {
			StringBuilder gbjs = new StringBuilder();

			if (javascriptInterfaceBroken) {
				gbjs.append("var ");
				gbjs.append(jsInterfaceName);
				gbjs.append(" = { ");

				gbjs.append("  _gbFix: function(fxname, xargs) {");
				gbjs.append("    var args = new Array();");
				gbjs.append("    for (var i = 0; i < xargs.length; i++) {");
				gbjs.append("      args.push(xargs[i].toString());");
				gbjs.append("    };");
				gbjs.append("    var data = { name: fxname, len: args.length, args: args };");
				gbjs.append("    var json = JSON.stringify(data);");
				gbjs.append("    var res = prompt('");
				gbjs.append(jsSignature);
				gbjs.append("' + json);");
				gbjs.append("    return JSON.parse(res)['result'];");
				gbjs.append("  }");

				gbjs.append("};");
				for (Method m : jsInterface.getClass().getMethods()) {
					if (!isInterfaceMethod(jsInterface, m)) {
						continue;
					}
					StringBuilder sb = new StringBuilder();
					sb.append(jsInterfaceName);
					sb.append(".");
					sb.append(m.getName());
					sb.append(" = function() { return this._gbFix('");
					sb.append(m.getName());
					sb.append("', arguments); };");

					gbjs.append(sb);
				}
			}
			return gbjs.toString();
		}
	}

	/**
	 * Answers the prompt() calls made by the injected stub and passes every other prompt through
	 * unchanged.
	 */
	private class GingerbreadWebViewChrome extends WebChromeClient {
		private Object jsInterface;
		private String jsSignature;

		public GingerbreadWebViewChrome(Object jsInterface, String jsSignature) {
			this.jsInterface = jsInterface;
			this.jsSignature = jsSignature;
		}

		/**
		 * Handles only prompts whose message begins with the signature. It strips the prefix,
		 * parses the JSON, finds the named interface method, invokes it with the args array and
		 * confirms with {"result": value}, which the stub parses and returns. For a void method
		 * the value is null, and org.json drops a null put, so the page receives {} and the call
		 * yields undefined.
		 */
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			if (javascriptInterfaceBroken
					&& (!TextUtils.isEmpty(message) && message
							.startsWith(jsSignature))) {

				try {
					String encodedData = message
							.substring(jsSignature.length());
					JSONObject jsonData = new JSONObject(encodedData);
					encodedData = null;
					String functionName = jsonData.getString("name");

					// The first method with a matching name is used and overloads are not told
					// apart; if the argument count does not fit, invoke throws
					// IllegalArgumentException, which is rethrown below.
					for (Method m : jsInterface.getClass().getMethods()) {
						if (m.getName().equals(functionName)
								&& isInterfaceMethod(jsInterface, m)) {
							JSONArray jsonArgs = jsonData.getJSONArray("args");
							Object[] args = new Object[jsonArgs.length()];
							for (int j = 0; j < jsonArgs.length(); j++) {
								args[j] = jsonArgs.get(j);
							}

							Object ret = m.invoke(jsInterface, args);
							JSONObject res = new JSONObject();
							res.put("result", ret);
							result.confirm(res.toString());

							return true;
						}
					}

					// Reached only when no interface method has that name; this and every
					// reflection or JSON failure below become unchecked exceptions on the UI
					// thread.
					throw new RuntimeException(
							"shouldOverrideUrlLoading: Could not find method '"
									+ functionName + "()'.");
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				} catch (JSONException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}

			// Returning false lets the WebView handle the prompt the default way.
			return false;
		}
	}

	/**
	 * Reads colors from MainConfig and either sets up web mode and returns early, or binds every
	 * native view, styles their backgrounds and schedules the hint refresh.
	 */
	private void configureDialog(View view) {
		
		MainConfig sdk_config = MainConfig.getInstance(view.getContext());
		/* Colors */
		int white = sdk_config.getColorWhite();
		int snow_white = sdk_config.getColorSnowWhite();
		int almost_black = sdk_config.getColorAlmostBlack();
		int light_gray = sdk_config.getColorLightGray();
		int talletix_orange = sdk_config.getColorTalletixOrange();
		int merchant_bg = sdk_config.getColorMerchantBg();
		
		
		if(_reward == null)
		{
			dismissAllowingStateLoss();
		}
		if(_reward.getOverlayConfig().showWebView()) {

			
			// The background cast can fail when the drawable is not a GradientDrawable; any
			// exception is ignored so styling stays best-effort.
			try {
		    	GradientDrawable webviewbutton = (GradientDrawable) view.findViewById(R.id.dialogWebViewCancelButton).getBackground();
		    	webviewbutton.setColor(talletix_orange);
		    	webviewbutton.setCornerRadius(5f);
			} catch(Exception e) {}
		    	
			_aq.id(R.id.dialogMainContent).visibility(View.GONE);
			// INVISIBLE rather than GONE keeps the WebView's space while the page loads;
			// onPageFinished makes it visible.
			_aq.id(R.id.dialogWebViewContainer).visibility(View.INVISIBLE);
			
			_aq.id(R.id.dialogWebViewCancelButton).text(_reward.getOverlayConfig().getBackString()).textColor(white).clicked(this,"onClick");
			
			// LOAD WEBVIEW
			if(isNetworkConnected())
			{			
				// Because the instance is retained and the flag is reset only in onCreate, a
				// rebuilt view after rotation skips the loading indicator.
				if(_reward.getOverlayConfig().getWebViewShowLoading() && !already_showing_reward)
				{
					_aq.id(R.id.dialogWebViewLoading).visible();
					_aq.id(R.id.dialogWebViewLoadingMessage).text(_reward.getOverlayConfig().getWebViewLoading()).textColor(almost_black);				
				} else 
				{
					_aq.id(R.id.dialogWebViewLoading).gone();
				}
				
						
	
				webview = _dialogView.findViewById(R.id.dialogWebView);
				webview.setBackgroundColor(Color.TRANSPARENT);

				WebSettings webSettings = webview.getSettings();
				webSettings.setJavaScriptEnabled(true);

				webview.setHorizontalScrollBarEnabled(false);  
				webview.setVerticalScrollBarEnabled(false);				

				// The name "Android" is what the page's script uses, and the same prefix string is
				// used both by generateJS for prompts and by onJsPrompt to recognize them.
				fixWebViewJSInterface(	webview,
			               				new WebAppInterface(getActivity().getApplicationContext()),
			               				"Android",
			               				"_gbjsfix:");
				
				webview.loadUrl(_reward.getOverlayConfig().getWebViewURL());
				
				already_showing_reward = true;
			} else {
				// When offline, the loading area shows the configured error and the dialog
				// discards itself after 6000 ms.
				_aq.id(R.id.dialogWebViewLoading).visible();
				_aq.id(R.id.dialogWebViewLoadingMessage).text(_reward.getOverlayConfig().getWebViewError()).textColor(almost_black);			
				
				if (_dismissTimer == null) {
					_dismissTimer = new Timer();
					_dismissTimer.schedule(dismissTaskDiscarded, 6000);
				}
			}
			// Web mode stops here, so _contentView, the screens, the overlays and the hint timer
			// are never set up for it.
			return;
		} else {
		
			_aq.id(R.id.dialogMainContent).visibility(View.VISIBLE);
			_aq.id(R.id.dialogWebView).visibility(View.GONE);
		} 
 		
		// Screen and spinner lookups below search inside this layout, so it must be resolved
		// first.
		_contentView = _dialogView.findViewById(R.id.dialogMainContent);
		
		_aq.id(R.id.dialogTopMessage).text(_reward.getOverlayConfig().getTopMessage()).textColor(white);

		ImageOptions options = new ImageOptions();
		// ImageOptions.round gives the loaded image rounded corners with a radius of 5.
		options.round = 5;
		_aq.id(R.id.dialogRewardImage).image(
				_reward.getOverlayConfig().getRewardImgUrl(), options);
		// A configured remote close icon is preferred; otherwise the bundled ic_close drawable is
		// used. The logo and gift buttons follow the same pattern.
		if (!"".equals(sdk_config.getCloseButtonUrl())) {
			_aq.id(R.id.dialogCloseButton).image(
					sdk_config.getCloseButtonUrl()
					).clicked(this, "onClick");
		} else {
			_aq.id(R.id.dialogCloseButton).image(R.drawable.ic_close).clicked(
					this, "onClick");			
		}
		// The map button appears only when the reward has a nearest location with both a latitude
		// and a longitude, which is what buildMapUrl needs.
		if (_reward.hasLocation()) {
			Address loc = _reward.getNearestLocation();
			if (loc.hasLatitude() && loc.hasLongitude()) {
				if (!"".equals(sdk_config.getLocationButtonUrl())) {
					_aq.id(R.id.dialogMapButton).image(
							sdk_config.getLocationButtonUrl()
							).clicked(this, "onClick").visible();
				} else {
					_aq.id(R.id.dialogMapButton).image(
							R.drawable.ic_map)
							.clicked(this, "onClick").visible();
				}
			} else {
				_aq.id(R.id.dialogMapButton).visibility(View.GONE);
			}
		} else {
			_aq.id(R.id.dialogMapButton).visibility(View.GONE);
		}
		// With the band off, the whole info group is removed, together with its logo, teaser,
		// title and description.
		if(_reward.getOverlayConfig().showMerchantBand()) {
			_aq.id(R.id.dialogInfoGroup).backgroundColor(merchant_bg);
			_aq.id(R.id.dialogRewardLogo).image(_reward.getOverlayConfig().getMerchantImgUrl());
			_aq.id(R.id.dialogRewardTeaser).text(_reward.getOverlayConfig().getRewardTeaserString()).textColor(white);
			_aq.id(R.id.dialogRewardTitle).text(_reward.getOverlayConfig().getRewardTitleString()).textColor(white);
			_aq.id(R.id.dialogRewardDescription).text(_reward.getOverlayConfig().getRewardDescriptionString()).textColor(white);
		} else {
			_aq.id(R.id.dialogInfoGroup).visibility(View.GONE);
		}
		
		//Main Panel
			    GradientDrawable maindialogpanel = (GradientDrawable) view.findViewById(R.id.main_dialog_panel).getBackground();
			    maindialogpanel.setColor(snow_white);
			    // GradientDrawable takes eight values as x/y radius pairs for top-left, top-right,
			    // bottom-right and bottom-left, so this gives 7 on the top corners and 5 on the
			    // bottom ones.
			    maindialogpanel.setCornerRadii(new float[]{7f,7f,7f,7f,5f,5f,5f,5f});
			    
			    
			    GradientDrawable dialogpanel = (GradientDrawable) view.findViewById(R.id.dialog_panel).getBackground();
			    dialogpanel.setColor(snow_white);
			    dialogpanel.setCornerRadii(new float[]{0f,0f,0f,0f,5f,5f,5f,5f});
			    
		        
			    //EditText
			    GradientDrawable emailedittext = (GradientDrawable) view.findViewById(R.id.dialogEmailEditText).getBackground();
			    emailedittext.setColor(light_gray);
			    // Only the left corners are rounded (top-left and bottom-left 5). The redeem
			    // button below rounds only its right corners, so the field and the button join
			    // into one rounded bar.
			    emailedittext.setCornerRadii(new float[]{5f,5f,0f,0f,0f,0f,5f,5f});

			    //Redeem Button
			    GradientDrawable dialogRedeemButton = (GradientDrawable) view.findViewById(R.id.dialogRedeemButton).getBackground();
			    dialogRedeemButton.setColor(talletix_orange);
			    dialogRedeemButton.setCornerRadii(new float[]{0f,0f,5f,5f,5f,5f,0f,0f});
			    
			    //Single Button
			    GradientDrawable dialogsinglebutton = (GradientDrawable) view.findViewById(R.id.dialogSingleButton).getBackground();
			    dialogsinglebutton.setColor(talletix_orange);
			    dialogsinglebutton.setCornerRadius(5f);
		
			    
		// Redeem mode shows the email form; otherwise only the single action button is shown.
		if (_reward.getOverlayConfig().rewardRedeemDialog()) {
			_aq.id(R.id.dialogRedeemSection).visible();
			_aq.id(R.id.dialogSingleButtonSection).visibility(View.GONE);

			_emailView = view.findViewById(R.id.dialogEmailEditText);
			_emailView.addTextChangedListener(this);
			_emailView.setHint(_reward.getOverlayConfig().getRewardRedeemEmailDefaultString());
			_aq.id(R.id.dialogEmailEditText).textColor(almost_black);
			if(_reward.getUserEmail() != "")
			{
				_aq.id(R.id.dialogEmailEditText).text(_reward.getUserEmail());
			}

			// The gift button needs both the config flag and the READ_CONTACTS permission, since
			// the picker reads the contact list.
			if (_reward.getOverlayConfig().displayGift()
					&& hasContactsPermission()) {
				_aq.id(R.id.dialogGiftArea).backgroundColor(light_gray).visible();
				if(!"".equals(sdk_config.getGiftButtonUrl())) {
					_aq.id(R.id.dialogGiftButton).image(
							sdk_config.getGiftButtonUrl())
							.clicked(this, "onClick");
				} else {
					_aq.id(R.id.dialogGiftButton).image(R.drawable.ic_gift)
							.clicked(this, "onClick");				
				}
			} else {
				_aq.id(R.id.dialogGiftArea).visibility(View.GONE);
			}

			_aq.id(R.id.dialogRedeemButton).text(_reward.getOverlayConfig().getRewardRedeemButtonString()).textColor(white).clicked(this,
					"onClick");
			_aq.id(R.id.dialogFormHelpText).text(
					_reward.getOverlayConfig().getPersonalMessage()).textColor(almost_black);

		} else {
			// Single Button Option
			_aq.id(R.id.dialogSingleButtonSection).visible();
			_aq.id(R.id.dialogRedeemSection).visibility(View.GONE);
			
			// These checks run in sequence, so the last true one sets the label: close over app
			// store over browser. With both browser and app store on, the button reads the app
			// store text, yet handleSingleButtonClick opens both.
			if(_reward.getOverlayConfig().showRewardBrowserButtonDialog()) {
				_aq.id(R.id.dialogSingleButton).text(_reward.getOverlayConfig().getRewardBrowserButtonString()).textColor(white).clicked(this, "onClick");
			}
			if(_reward.getOverlayConfig().showRewardAppStoreDialog()) {
				_aq.id(R.id.dialogSingleButton).text(_reward.getOverlayConfig().getRewardAppStoreString()).textColor(white).clicked(this, "onClick");
			}
			if(_reward.getOverlayConfig().showRewardCloseButton()) {
				_aq.id(R.id.dialogSingleButton).text(_reward.getOverlayConfig().getRewardCloseButtonString()).textColor(white).clicked(this, "onClick");
			}
			_aq.id(R.id.dialogSingleButtonHelperText).text(_reward.getOverlayConfig().getPersonalMessage()).textColor(almost_black);
			
		}
		_aq.id(R.id.dialogRedeemingText).text(
				_reward.getOverlayConfig().getRedeemingMessage()).textColor(almost_black);

		_aq.id(R.id.dialogCongratsTitle).textColor(talletix_orange);
		_aq.id(R.id.dialogCongratsMessage).textColor(almost_black);

		if(!"".equals(sdk_config.getTalletixLogoUrl())) {
			_aq.id(R.id.dialogTalletixLogo).image(
					sdk_config.getTalletixLogoUrl())
					.clicked(this, "onClick");
		} else {
			_aq.id(R.id.dialogTalletixLogo).image(
					R.drawable.txt_talletix_engraved)
					.clicked(this, "onClick");			
		}
		_aq.id(R.id.dialogPrivacyAndTerms).text(_reward.getOverlayConfig().getLegalString()).textColor(almost_black).clicked(this, "onClick");
		_aq.id(R.id.dialogBottomMessage).text(_reward.getOverlayConfig().getPrivacyMessage()).textColor(white);

		_congratsScreen = _contentView
				.findViewById(R.id.dialogCongratsSection);

		_redeemScreen = _contentView
				.findViewById(R.id.dialogRedeemSection);

		_redeemSpinner = _contentView
				.findViewById(R.id.dialogRedeemSpinner);

		_termsView = _dialogView.findViewById(R.id.dialogTermsView);
		_mapContainer = _dialogView.findViewById(R.id.dialogMapContainer);
		_contactsView = _dialogView.findViewById(R.id.dialogContactsView);

		// Timer runs its task on a background thread, so the task hands the hint update to the UI
		// thread via runOnUiThread before touching views.
		final TimerTask changeHintTask = new TimerTask() {
			public void run() {
				getActivity().runOnUiThread(updateHint);
			}
		};

		_hintTimer = new Timer();
		// Runs once, 5500 ms after setup; onDismiss and onDestroyView cancel it.
		_hintTimer.schedule(changeHintTask, CHANGE_HINT_TASK_TIME);
	}

	private boolean hasContactsPermission() {
		String permission = Manifest.permission.READ_CONTACTS;
		// checkCallingOrSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, and only
		// GRANTED counts.
		int res = getDialog().getContext().checkCallingOrSelfPermission(
				permission);
		if (res == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Re-applies the configured hint; the null check covers single-button mode, where no email
	 * field is bound.
	 */
	Runnable updateHint = new Runnable() {
		public void run() {
			if (_emailView != null) {
				_emailView.setHint(_reward.getOverlayConfig().getRewardRedeemEmailDefaultString());
			}
		};
	};

	/**
	 * The form is swapped for the spinner before the request is sent; the outcome arrives later
	 * through the RequestManager callbacks.
	 */
	private void checkRedeemForm() {
		if (formIsValid()) {
			_redeemScreen.setVisibility(View.INVISIBLE);
			_redeemSpinner.setVisibility(View.VISIBLE);
			redeemReward(_email, _isGift);
		}
	}

	/**
	 * First restores the help text to the personal message in the normal color, so an earlier
	 * error is cleared. Then it requires a non-empty value containing '@': "a@b" passes, while
	 * "ab" or "" shows the error text in the error color.
	 */
	private boolean formIsValid() {
		_aq.id(R.id.dialogFormHelpText).text(
				_reward.getOverlayConfig().getPersonalMessage()).textColor(
				MainConfig.getInstanceNoContext().getColorAlmostBlack()
				);
		_email = _emailView.getText().toString();
		boolean cancel = false;
		if (TextUtils.isEmpty(_email)) {
			_aq.id(R.id.dialogFormHelpText).text(
					_reward.getOverlayConfig().getEmailErrorString()).textColor(
					MainConfig.getInstanceNoContext().getColorError()
					);
			cancel = true;
		} else if (!_email.contains("@")) {
			_aq.id(R.id.dialogFormHelpText).text(
					_reward.getOverlayConfig().getEmailErrorString()).textColor(
					MainConfig.getInstanceNoContext().getColorError());
			cancel = true;
		}
		return !cancel;
	}

	
	private void hideContactPicker() {
		_aq.id(R.id.dialogContactsView).visibility(View.GONE);
		showing_contact = false;
	}

	private void hideTerms() {
		_aq.id(R.id.dialogTermsView).visibility(View.GONE);
		showing_terms = false;
	}

	private void redeemReward(String email, boolean isGift) {
		// Elapsed nanoseconds divided by 1e9 give seconds; for example 2,500,000,000 ns becomes
		// 2.5. The float cast comes first so the division keeps fractions, and 1000*1000*1000
		// still fits in an int.
		_metrics.setTimeUntilRedeem((float)(System.nanoTime() - _startTime)/(1000*1000*1000));
		TalletixRedeemRequestParams params = new TalletixRedeemRequestParams(getActivity(), _reward,
				email, isGift, _metrics, _eventId);
		Request request = TalletixRequestFactory.getRedeemRequest(params);
		// Passing this as listener routes the outcome to onRequestFinished,
		// onRequestConnectionError or onRequestDataError.
		_requestManager.execute(request, this);
		_requestList.add(request);
	}

	/**
	 * The spinner area doubles as the error display: its text is replaced with the error message.
	 * It also hides the keyboard and auto-discards after 6000 ms unless a dismiss timer already
	 * exists.
	 */
	private void showOops() {
		_aq.id(R.id.dialogRedeemSection).gone();
		_aq.id(R.id.dialogSingleButton).gone();
		_aq.id(R.id.dialogCongratsSection).gone();
		_aq.id(R.id.dialogRedeemSpinner).visible();
		_aq.id(R.id.dialogRedeemingText).text(
				_reward.getOverlayConfig().getErrorMessage()
				);		
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_emailView.getWindowToken(), 0);		
		if (_dismissTimer == null) {
			_dismissTimer = new Timer();
			_dismissTimer.schedule(dismissTaskDiscarded, 6000);
		}
	}

	/**
	 * Shows the server-provided title and message, hides the keyboard only if an email field
	 * exists, and always schedules completion and dismissal 6000 ms later on a new timer.
	 */
	private void showCongrats(TalletixRewardResult response) {
		_aq.id(R.id.dialogRedeemSection).gone();
		_aq.id(R.id.dialogSingleButton).gone();
		_aq.id(R.id.dialogRedeemSpinner).gone();
		_aq.id(R.id.dialogCongratsSection).visible();
		_aq.id(R.id.dialogCongratsTitle).text(response.getUserTitle());
		_aq.id(R.id.dialogCongratsMessage).text(response.getUserMessage());
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(_emailView != null)
		{
			imm.hideSoftInputFromWindow(_emailView.getWindowToken(), 0);
		}
		_dismissTimer = new Timer();
		_dismissTimer.schedule(dismissTaskCompleted, 6000);
	}
		
	/**
	 * Sizes the overlay to the main content's current measured size so it covers it exactly. It
	 * then styles it and attaches a ContactPicker to the list; picks come back through
	 * onItemClick.
	 */
	private void showContactPicker() {
		_metrics.setGiftShown(true);
		_contactsView.setVisibility(View.VISIBLE);
		showing_contact = true;
		ViewGroup.LayoutParams params = _contactsView.getLayoutParams();
		LinearLayout mainContent = _dialogView.findViewById(R.id.dialogMainContent);
		params.width = mainContent.getWidth();
		params.height = mainContent.getHeight();
		_contactsView.setLayoutParams(params);

		AQuery aq = new AQuery(getActivity(), _dialogView);
		MainConfig sdk_config = MainConfig.getInstanceNoContext();
		aq.id(R.id.contact_slider_title).text(_reward.getOverlayConfig().getContactPickerString()).textColor(sdk_config.getColorAlmostBlack());
	    GradientDrawable top_slider = (GradientDrawable) _dialogView.findViewById(R.id.contact_slider_top_banner).getBackground();
	    top_slider.setColor(sdk_config.getColorLightGray());
	    top_slider.setCornerRadius(5f);
		aq.id(R.id.dialogContactsCloseButton).text(_reward.getOverlayConfig().getBackString()).textColor(sdk_config.getColorWhite())
				.clicked(this, "onClick");
		if(!"".equals(sdk_config.getTalletixLogoUrl())) {
			_aq.id(R.id.contact_dialogTalletixLogo).image(
					sdk_config.getTalletixLogoUrl())
					.clicked(this, "onClick");
		} else {
			_aq.id(R.id.contact_dialogTalletixLogo).image(R.drawable.txt_talletix_engraved)
			.clicked(this, "onClick");			
		}
		
	    GradientDrawable dialogpanel = (GradientDrawable) _dialogView.findViewById(R.id.dialogContactsView).getBackground();
	    dialogpanel.setColor(sdk_config.getColorSnowWhite());
	    dialogpanel.setCornerRadii(new float[]{7f,7f,7f,7f,5f,5f,5f,5f});
	    
	    
	    
	    GradientDrawable dialogsinglebutton = (GradientDrawable) _dialogView.findViewById(R.id.dialogContactsCloseButton).getBackground();
	    dialogsinglebutton.setColor(sdk_config.getColorTalletixOrange());
	    dialogsinglebutton.setCornerRadius(5f);
	    
		ListView lv = _contactsView.findViewById(R.id.contactListView);
		_contactPicker = new ContactPicker(getActivity(), lv);
		_contactPicker.setListener(this);
	}

	/**
	 * Covers the main content the same way as the contact picker and loads the configured legal
	 * URL into a separate WebView.
	 */
	private void showTerms() {
		_metrics.setLegalShown(true);
		_termsView.setVisibility(View.VISIBLE);
		showing_terms = true;
		ViewGroup.LayoutParams params = _termsView.getLayoutParams();
		LinearLayout mainContent = _dialogView
				.findViewById(R.id.dialogMainContent);
		params.width = mainContent.getWidth();
		params.height = mainContent.getHeight();
		_termsView.setLayoutParams(params);

		WebView termsWebView = _dialogView
				.findViewById(R.id.dialogTermsWebView);
		termsWebView
				.loadUrl(_reward.getOverlayConfig().getLegalUrl());

		AQuery aq = new AQuery(getActivity(), _dialogView);
		MainConfig sdk_config = MainConfig.getInstanceNoContext();
		aq.id(R.id.terms_slider_title).text(_reward.getOverlayConfig().getLegalString()).textColor(sdk_config.getColorAlmostBlack());
	    GradientDrawable top_slider = (GradientDrawable) _dialogView.findViewById(R.id.terms_slider_top_banner).getBackground();
	    top_slider.setColor(sdk_config.getColorLightGray());
	    top_slider.setCornerRadius(5f);
		aq.id(R.id.dialogTermsCloseButton).text(_reward.getOverlayConfig().getBackString()).textColor(sdk_config.getColorWhite())
				.clicked(this, "onClick");
		if(!"".equals(sdk_config.getTalletixLogoUrl())) {
			_aq.id(R.id.terms_dialogTalletixLogo).image(
					sdk_config.getTalletixLogoUrl())
					.clicked(this, "onClick");
		} else {
			_aq.id(R.id.terms_dialogTalletixLogo).image(R.drawable.txt_talletix_engraved)
			.clicked(this, "onClick");			
		}
		
	    
	    GradientDrawable dialogpanel = (GradientDrawable) _dialogView.findViewById(R.id.dialogTermsView).getBackground();
	    dialogpanel.setColor(sdk_config.getColorSnowWhite());
	    dialogpanel.setCornerRadii(new float[]{7f,7f,7f,7f,5f,5f,5f,5f});
	    
	    
	    GradientDrawable dialogsinglebutton = (GradientDrawable) _dialogView.findViewById(R.id.dialogTermsCloseButton).getBackground();
	    dialogsinglebutton.setColor(sdk_config.getColorTalletixOrange());
	    dialogsinglebutton.setCornerRadius(5f);
	}

	/**
	 * Returns an empty string when the location lacks coordinates. Otherwise it uses "lat,long" as
	 * both center and red marker; for a 1000 by 1000 request the size parameter becomes
	 * "1000x1000". Locale.UK keeps the %d digits ASCII whatever the device locale is.
	 */
	private String buildMapUrl(int width, int height) {
		String url = "";
		Address loc = _reward.getNearestLocation();
		if (loc.hasLatitude() && loc.hasLongitude()) {
			String locationString = loc.getLatitude() + "," + loc.getLongitude();
			final String MAP_URL = "http://maps.googleapis.com/maps/api/staticmap?center=%s&zoom=17&size=%dx%d&key=%s&sensor=false&markers=color:red|%s";
			final String MAPS_API_KEY = "YOUR_MAPS_API_KEY";
			url = String.format(Locale.UK, MAP_URL, locationString, width, height,
					MAPS_API_KEY, locationString);
		}
		return url;
	}

	/**
	 * Marks the location as touched, covers the main content with the map overlay, and fills it
	 * with a static map image and up to three address lines.
	 */
	private void showMap() {
		
		_metrics.setLocationTouched(true);
		_mapContainer.setVisibility(View.VISIBLE);
		showing_map = true;
		ViewGroup.LayoutParams params = _mapContainer.getLayoutParams();
		LinearLayout mainContent = _dialogView
				.findViewById(R.id.dialogMainContent);
		params.width = mainContent.getWidth();
		params.height = mainContent.getHeight();
		_mapContainer.setLayoutParams(params);

		AQuery aq = new AQuery(getActivity(), _dialogView);
		MainConfig sdk_config = MainConfig.getInstanceNoContext();
		aq.id(R.id.map_slider_title).text(_reward.getOverlayConfig().getMapString()).textColor(sdk_config.getColorAlmostBlack());
	    GradientDrawable top_slider = (GradientDrawable) _dialogView.findViewById(R.id.map_slider_top_banner).getBackground();
	    top_slider.setColor(sdk_config.getColorLightGray());
	    top_slider.setCornerRadii(new float[]{5f,5f,5f,5f,0f,0f,0f,0f});
		aq.id(R.id.dialogMapCloseButton).text(_reward.getOverlayConfig().getBackString()).textColor(sdk_config.getColorWhite())
				.clicked(this, "onClick");
		aq.id(R.id.dialogMapImage)
				.image(buildMapUrl(1000, 1000));
		aq.id(R.id.map_slider_band).backgroundColor(sdk_config.getColorMerchantBg());
		
		
		if(_reward.getNearestLocation().getAddressLine(0) != "")
		{
			aq.id(R.id.mapSliderTextLine1).text(_reward.getNearestLocation().getAddressLine(0)).textColor(sdk_config.getColorWhite()).visible();
		} else {
			aq.id(R.id.mapSliderTextLine1).gone();
		}
		// TextUtils.isEmpty treats null and "" alike, so an address with fewer lines simply hides
		// the unused text views.
		if(!TextUtils.isEmpty(_reward.getNearestLocation().getAddressLine(1)))
		{
			aq.id(R.id.mapSliderTextLine2).text(_reward.getNearestLocation().getAddressLine(1)).textColor(sdk_config.getColorWhite()).visible();
		} else {
			aq.id(R.id.mapSliderTextLine2).gone();
		}
		if(!TextUtils.isEmpty(_reward.getNearestLocation().getAddressLine(2)))
		{
			aq.id(R.id.mapSliderTextLine3).text(_reward.getNearestLocation().getAddressLine(2)).textColor(sdk_config.getColorWhite()).visible();
		} else {
			aq.id(R.id.mapSliderTextLine3).gone();
		}
		if(!"".equals(sdk_config.getTalletixLogoUrl())) {
			_aq.id(R.id.map_dialogTalletixLogo).image(
					sdk_config.getTalletixLogoUrl())
					.clicked(this, "onClick");
		} else {
			_aq.id(R.id.map_dialogTalletixLogo).image(R.drawable.txt_talletix_engraved)
			.clicked(this, "onClick");			
		}

	    
	    GradientDrawable dialogpanel = (GradientDrawable) _dialogView.findViewById(R.id.dialogMapContainer).getBackground();
	    dialogpanel.setColor(sdk_config.getColorSnowWhite());
	    dialogpanel.setCornerRadius(5f);
	    
	    
	    GradientDrawable dialogsinglebutton = (GradientDrawable) _dialogView.findViewById(R.id.dialogMapCloseButton).getBackground();
	    dialogsinglebutton.setColor(sdk_config.getColorTalletixOrange());
	    dialogsinglebutton.setCornerRadius(5f);

	}

	/**
	 * Runs on the Timer thread 6000 ms after a successful redeem; it reports completion and
	 * dismisses with state loss allowed, because the activity may already have saved its state.
	 */
	TimerTask dismissTaskCompleted = new TimerTask() {
	   public void run() {
		   // inform the manager we used up this reward
			RewardManager.getInstanceNoActivity().rewardCompleted();
			dismissAllowingStateLoss();		   
	   }
	};
	
	/**
	 * Same as above but reports a discard; used by the load-error, offline and request-error
	 * paths.
	 */
	TimerTask dismissTaskDiscarded = new TimerTask() {
		   public void run() {
			    RewardManager.getInstanceNoActivity().rewardDiscarded();
				dismissAllowingStateLoss();		   
		   }
		};
	
	/**
	 * When an animation ends, hides the main content while keeping its layout space.
	 */
	Animation.AnimationListener hideMainContentListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			_contentView.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * When an animation ends, swaps the spinner for the congrats screen; errorEndingListener below
	 * does the same.
	 */
	Animation.AnimationListener congratsListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			_congratsScreen.setVisibility(View.VISIBLE);
			_redeemSpinner.setVisibility(View.INVISIBLE);
		}
	};

	Animation.AnimationListener errorEndingListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			_congratsScreen.setVisibility(View.VISIBLE);
			_redeemSpinner.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Clicks are accepted only from the contact list. The picked contact's email fills the field,
	 * the redeem is marked as a gift and the picker closes, leaving the user to press redeem.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getId() == R.id.contactListView) {
			String email = _contactPicker.getContactEmail(position);
			_metrics.setGiftAutofilled(true);
			_isGift = true;
			_emailView.setText(email);
			hideContactPicker();
		}
	}
	
	/**
	 * Must be set before any click, redeem or contact pick, since those paths call methods on
	 * _metrics directly.
	 */
	public void setMetrics(TalletixMetrics metrics) {
		_metrics = metrics;
	}
		
	/**
	 * Exposed to the page as "Android". Through addJavascriptInterface its methods are called from
	 * the WebView's own JavaScript thread; through the prompt bridge they run inside onJsPrompt on
	 * the UI thread.
	 */
	public class WebAppInterface {
	    Context mContext;

	    WebAppInterface(Context c) {
	        mContext = c;
	    }

	    /**
	     * Lets the page do what the close button does: report the discard, then dismiss.
	     */
	    @JavascriptInterface
	    public void dismissDialog(){
	    		RewardManager rman = RewardManager.getInstanceNoActivity();
	    		rman.discardReward(_reward, _eventId,_metrics);
	    		rman.rewardDiscarded();
	    		dismissAllowingStateLoss();
	    }
	    
	    /**
	     * Sends a redeem with an empty email and no gift, then dismisses at once; the dialog is
	     * then no longer visible, so the request's result changes no views.
	     */
	    @JavascriptInterface
	    public void redeemDialog() {
	    		redeemReward("",false);
    			dismissAllowingStateLoss();
	    }
	}


}
