/*
 * Loads one ad per SID and renders it inside this RelativeLayout or in a separate window. setSID
 * validates the SID, fetches the feed on a single background thread through CommonXMLHandler, and
 * posts the resulting AdRoot back through the view's handler to onFeedCompleted. That method picks
 * a render path by banner type: an inline WebView for standard banners, ClassicBrowser variants
 * for splash, crazy and overlay ads, a media dialog for audio, and an external player for video.
 * It then fires the page-view trackers and the frequency cap. Per-SID orientation and
 * opened-dialog lists in Commons, along with static isShown flags on the browser and media
 * classes, are shared state that destroyAd and onWindowVisibilityChanged reset.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.krux.android.adm.KruxTracker;
import com.krux.android.adm.services.BaseExternalTrackerController;
import com.elmefen.CommonXMLHandler.AdRoot;
import com.elmefen.socialmedia.SocialMediaUtil;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class AdControl extends RelativeLayout implements RecognitionListener {

	// Keys the per-SID orientation and opened-dialog entries in Commons and is passed to the
	// frequency cap; setSID replaces it only after the value passes its digit check.
	private String SID = "";
	private Context context;
	private WebView webview;
	private Display display;
	// Created along with the view, so it is bound to the looper of the thread that constructs the
	// control; background fetch results and failures are posted through it.
	private Handler handler = new Handler();
	private OnPMAdListener onPMAdListener;
	// Size of the last rendered banner, copied from the feed in onFeedCompleted; stays 0 until a
	// banner of a known type arrives, and the tracker reports it as the adsize attribute.
	private int adWidth = 0;
	private int adHeight = 0;
	// Pixel width that, when positive, replaces the display width as the numerator of the screen
	// ratio; setCustomWidth fills it from dp.
	public int CustomWidth = 0;
	private Commons.Language language;
	// Height-to-width ratio that onMeasure applies; it stays 0.15 until standardBannerAction
	// replaces it with the feed's banner height divided by width.
	private float bannerRatio = 0.15f;
	// Captured at the first measure that yields a positive width and reused afterwards, so later
	// width changes do not resize the banner.
	private int measuredWidth = 0;
	private KruxTracker kruxTracker;
	// A single worker, so feed fetches from successive setSID calls run one at a time in the order
	// they were submitted.
	private Executor singleTp;
	// Optional caller bundle that fireKruxTracker creates if absent and then edits in place on
	// every tracked view.
	private Bundle userAttributes;
	// Set in init to record each dialog an ad opens under the current SID, so dismissAllDialogs
	// can close them later.
	public OnDialogCreateListener onDialogCreateListener;

	// %f receives a ratio and %s the banner markup; the script divides the ratio by
	// devicePixelRatio, rounds up to two decimals and uses the result as both the initial and
	// maximum scale. For example, 3.375 on a device ratio of 3 gives 1.125, which rounds up to
	// 1.13.
	private static final String STANDARD_BANNER_HTML_FORMAT = "<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\">" +
			"<head>" +
			"<meta name='viewport' content='width=device-width' />" +
			"<script>var _scale = %f/window.devicePixelRatio;" +
			"_scale = Math.ceil(_scale*100)/100;" +
			"document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;" +
			"</script>" +
			"</head>" +
			"<body style='text-align: center;margin: 0px;padding: 0px'>" +
			"%s" +
			"</body></html>";

	// The same scaling template as the standard banner plus an X-UA-Compatible meta tag;
	// splashBannerInit fills it for the ClassicBrowser variants.
	public static final String BROSWER_HTML_FORMAT = "<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\">" +
			"<head>" +
			"<meta http-equiv='X-UA-Compatible' content='chrome=1'>" +
			"<meta name='viewport' content='width=device-width' />" +
			"<script>var _scale = %f/window.devicePixelRatio;" +
			"_scale = Math.ceil(_scale*100)/100;" +
			"document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;" +
			"</script>" +
			"</head>" +
			"<body style='text-align: center;margin: 0px;padding: 0px'>" +
			"%s" +
			"</body></html>";

	private SpeechRecognizer speech;
	private static final int SPEECH_RECOGNITION_REQUEST = 3;

	public void setOnPMAdListener(OnPMAdListener onPMAdListener) {
		this.onPMAdListener = onPMAdListener;
	}

	// This forwarder and the three below call the listener without a null check, so they need
	// setOnPMAdListener to have been called first.
	public void OnAdLoadCompleted() {
		this.onPMAdListener.onAdLoadCompleted();
	}

	public void OnAdapterFeedCompleted() {
		this.onPMAdListener.onFeedCompleted();
	}

	public void OnBrowserCloseListener() {
		this.onPMAdListener.onBrowserClosed();
	}

	public void OnFailedToLoadListener(Exception ex) {
		this.onPMAdListener.onFailedToLoad(ex);
	}

	public void initDebug(TextView titleTextView, EditText txtEditText) {
		Config.initDebug(titleTextView, txtEditText, handler);
	}

	public AdControl(Context context) {
		this(context, null);
		init(context, null, null);
	}

	public AdControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, null);
	}

	public AdControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context, attrs, null);
	}

	// The only constructor that accepts a language; init uses it when attrs carries no matching
	// language attribute, and falls back to English when both are absent.
	public AdControl(Context context, AttributeSet attrs, int defStyle, Config.Language mlang) {
		super(context, attrs, defStyle);
		this.init(context, attrs, mlang);
	}

	// Hides the control and drops every child, including any click layer, but re-adds the existing
	// web view so it stays attached. It then dismisses this SID's dialogs and clears the static
	// shown flags, so the next feed is not blocked by a stale flag.
	private void destroyAd() {
		Config.LogDebug("AdControl", "destroyAd");
		setVisibility(GONE);
		this.removeAllViews();
		if (webview != null)
			this.addView(webview);
		this.dismissAllDialogs();
		CustomBuilder.isShown.set(false);
		ClassicBrowser.isShown.set(false);
		FullScreenBrowser.isShown.set(false);
	}

	// On becoming visible, compares the display's current orientation with the one stored for this
	// SID. A change records the new orientation and tears the ad down. No change, or any exception
	// from the lookup, dismisses an open media dialog; the exception path also re-registers the
	// SID with the current orientation and an empty dialog list.
	@Override
	public void onWindowVisibilityChanged(int visibility) {
		Config.LogDebug("AdControl", "onWindowVisibilityChanged");
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			int _orientation = display.getOrientation();
			try {
				if (_orientation != Commons.getOrientationBySID(SID)) {
					Config.LogDebug("AdControl", "Orientation change to " + (_orientation == 1 ? "Portrait" : "Landscape"));
					Commons.setOrientationBySID(SID, _orientation);
					destroyAd();
					return;
				} else {
					if (MediaPlayerDialog.mediaDialog != null)
						MediaPlayerDialog.mediaDialog.dismiss();
				}
			} catch (Exception e) {
				// Recovery path: re-creates both per-SID entries so later lookups for this SID
				// find values.
				Commons.setOrientationBySID(SID, display.getOrientation());
				Commons.setOpenedDialogsBySID(SID, new ArrayList<Dialog>());
				if (MediaPlayerDialog.mediaDialog != null)
					MediaPlayerDialog.mediaDialog.dismiss();
			}
		}
	}

	// Always dismisses and removes the head of the list until it is empty. A failing dismiss is
	// swallowed and the entry is still removed, so one bad dialog cannot stall the loop.
	private void dismissAllDialogs() {
		ArrayList<Dialog> openedDialogs = Commons.getOpenedDialogsBySID(SID);
		while (openedDialogs.size() > 0) {
			try {
				openedDialogs.get(0).dismiss();
			} catch (Exception e) {
			}
			// Removed after the dismiss attempt whether or not it threw.
			openedDialogs.remove(0);
		}
	}

	// Replaces any previous web view with a fresh one sized to fill the width; called at the start
	// of each standard banner.
	private void initWebView() {
		if (webview != null) {
			this.removeView(webview);
		}
		webview = new WebView(context);
		this.addView(webview, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		webview.setPadding(0, 0, 0, 0);
		webview.setBackgroundColor(Color.TRANSPARENT);
		// The banner templates rely on an inline script to set the viewport scale, so JavaScript
		// must be on.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// A view id is needed because the click layer in standardBannerAction aligns itself to
		// this view by id.
		webview.setId(webview.hashCode());
		if (Build.VERSION.SDK_INT >= 7) {
			webview.getSettings().setLoadWithOverviewMode(true);
		}
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setSupportZoom(false);
	}

	// Shared by all constructors. Clears the shared GPS string, sets up the display, worker and
	// dialog listener, and starts hidden. It then reads the XML attributes, where a sid attribute
	// immediately starts a load through setSID.
	private void init(Context mcontext, AttributeSet attrs, Config.Language mlang) {
		this.context = mcontext;
		// Cleared on every construction; only the three-argument setSID overload sets it again.
		Commons.gpsLocation = "";
		Commons.checkPermission(mcontext);
		Commons.checkKruxLibraryExists(mcontext);
		WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = mWindowManager.getDefaultDisplay();
		singleTp = Executors.newSingleThreadExecutor();
		onDialogCreateListener = new OnDialogCreateListener() {
			@Override
			public void onDialogCreate(Dialog adDialog) {
				Commons.getOpenedDialogsBySID(SID).add(adDialog);
			}
		};
		this.setPadding(0, 0, 0, 0);
		// Stays hidden until a standard banner's page finishes loading.
		this.setVisibility(GONE);
		try {
			if (attrs != null) {
				// Matched against the enum constant name in lower case, so only an exact
				// lower-case attribute value selects a Chinese language.
				final String language = attrs.getAttributeValue(null, "language");
				if (Config.Language.TRADITIONAL_CHINESE.toString().toLowerCase().equals(language)) {
					this.language = new Commons.Language(Config.Language.TRADITIONAL_CHINESE);
				} else if (Config.Language.SIMPIFIED_CHINESE.toString().toLowerCase().equals(language)) {
					this.language = new Commons.Language(Config.Language.SIMPIFIED_CHINESE);
				}

				if (attrs.getAttributeValue(null, "sid") != null) {
					this.setSID(attrs.getAttributeValue(null, "sid"));
				}
			}
			// Precedence is the XML attribute first, then the constructor argument, then English.
			if (this.language == null && mlang != null) {
				this.language = new Commons.Language(mlang);
			} else if (this.language == null) {
				this.language = new Commons.Language(Config.Language.ENGLISH);
			}

		} catch (Exception ex) {
			Config.LogDebug("AdControl", "init Error");
			ex.printStackTrace();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height follows the captured width, for example 320 px at the default 0.15 gives 48 px,
		// and a 320x50 banner ratio on 1080 px gives 168 px.
		if (measuredWidth <= 0) {
			measuredWidth = this.getMeasuredWidth();
		}
		// height follows the banner's aspect ratio
		this.setMeasuredDimension(this.measuredWidth, (int) (this.measuredWidth * bannerRatio));
	}

	// Runs on the handler thread with a fetched feed. Rejects an empty banner, skips non-standard
	// banners while a media dialog is shown, and skips one audio or video banner right after a
	// video has played. It then routes by type, and records the view tracker for every handled
	// path except an unknown type.
	private void onFeedCompleted(final AdRoot adItem) {

		Config.LogDebug("AdControl", "XML Data Feed Completed");

		// A missing banner or empty content URL reports failure and stops before any listener's
		// onFeedCompleted call.
		if (adItem.banner == null || adItem.banner.banner_content_url == null || "".equals(adItem.banner.banner_content_url)) {
			if (onPMAdListener != null)
				onPMAdListener.onFailedToLoad(new Exception("Return item is emtpy"));
			return;
		}

		// While the media dialog is up, every type except bannerad is dropped silently, with no
		// listener callback.
		if (MediaPlayerDialog.isShown.get() && !adItem.banner.banner_type.equals("bannerad")) {
			Config.LogDebug("AdControl", "Media Player is Shown, Only Starndard Banner will be executed");
			return;
		}

		// One-shot flag set by videoBannerAction: the next audio or video banner is skipped and
		// the flag cleared, while other types leave it set.
		if (Commons.justPlayVideoBanner) {
			if (adItem.banner.banner_type.equals("audioad") || adItem.banner.banner_type.equals("videoad")) {
				Config.LogDebug("AdControl", "Video Player is just played, Media Banner will not be executed");
				Commons.justPlayVideoBanner = false;
				return;
			}
		}

		// One listener shared by the click layer and the browsers. On each click it checks whether
		// the expanded content's zip is recorded as pre-cached, and if so rewrites the expanded
		// URL to the local copy before Commons handles the click.
		OnClickListener sharedOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Config.LogDebug("AdControl", "Banner Clicked");
				try {
					String downloadedfile = context.getSharedPreferences("pixel_preCachePref", Context.MODE_PRIVATE).getString("downloaded", "");
					String cacheFileName = adItem.expended_content.expended_content_zip;
					// The cache check is a substring search in the stored downloaded string, so
					// any zip name contained in it counts as cached.
					if (cacheFileName != null && !cacheFileName.trim().equals("") && downloadedfile.indexOf(cacheFileName) >= 0) {
						adItem.expended_content.isCached = true;
						// The local path is the app files directory plus the folder derived from
						// the zip URL, followed by the file name from the content URL.
						String basePath = "file://" + context.getFilesDir().toString() + "/" + PreCacheHandler.getFolderNameFromURL(adItem.expended_content.expended_content_zip) + "/";
						adItem.expended_content.expended_content_url = basePath + PreCacheHandler.getFileNameFromURL(adItem.expended_content.expended_content_url);
						if (adItem.expended_content.expended_content_type.equals("video")) {
							adItem.expended_content.expended_content_type = "media";
						}
					}
					Commons.onAdClick(context, adItem, language, onPMAdListener, onDialogCreateListener);
				} catch (Exception e) {
					Config.LogDebug(this.getClass().getName(), e.getMessage());
				}
			}
		};

		// Reported before the type checks below, so an unknown type gets onFeedCompleted and then
		// onFailedToLoad.
		if (onPMAdListener != null)
			onPMAdListener.onFeedCompleted();

		// A height of 1 or less counts as no visible banner unless the type is audio or video;
		// such feeds only record the view tracker and report completion.
		if (adItem.banner.banner_height > 1 || adItem.banner.banner_type.equals("audioad") || adItem.banner.banner_type.equals("videoad")) {

			String downloadedfile = context.getSharedPreferences("pixel_preCachePref", Context.MODE_PRIVATE).getString("downloaded", "");
			String cacheFileName = adItem.banner.banner_content_zip;
			if (cacheFileName != null && !cacheFileName.trim().equals("") && downloadedfile.indexOf(cacheFileName) >= 0) {
				Config.LogDebug("AdControl", "Cached Item: " + cacheFileName);
				adItem.banner.isCached = true;
			}

			Config.LogDebug("AdControl", "Banner Type: " + adItem.banner.banner_type);

			String htmlLink = adItem.banner.banner_content_url;
			// Every literal "$$" pair is removed from the content URL before it is loaded.
			adItem.banner.banner_content_url = htmlLink.replaceAll("\\$\\$", "");
			// The splash, crazy, overlay, audio and video cases also update the frequency cap for
			// this SID and banner id using the feed's duration; bannerad does not.
			switch (adItem.banner.getBannerType()) {
			case splashad: {
				adWidth = adItem.banner.banner_width;
				adHeight = adItem.banner.banner_height;
				this.splashBannerInit(adItem, this.splashBannerBrowser(adItem, sharedOnClickListener));
				fireKruxTracker(adItem);
				FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);
				break;
			}
			case crazyad: {
				Config.LogDebug("devtrace", "init splash banner");
				adWidth = adItem.banner.banner_width;
				adHeight = adItem.banner.banner_height;
				this.splashBannerInit(adItem, crazyBannerBrowser(adItem, sharedOnClickListener));
				fireKruxTracker(adItem);
				FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);
				break;
			}
			case overlayad: {
				adWidth = adItem.banner.banner_width;
				adHeight = adItem.banner.banner_height;
				this.splashBannerInit(adItem, this.overlayBannerBrowser(adItem, sharedOnClickListener));
				fireKruxTracker(adItem);
				FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);
				break;
			}
			case bannerad: {
				adWidth = adItem.banner.banner_width;
				adHeight = adItem.banner.banner_height;
				standardBannerAction(adItem, sharedOnClickListener);
				fireKruxTracker(adItem);
				break;
			}
			case audioad: {
				adWidth = adItem.banner.banner_width;
				adHeight = adItem.banner.banner_height;
				audioBannerAction(adItem);
				fireKruxTracker(adItem);
				FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);
				break;
			}
			case videoad: {
				adWidth = adItem.banner.banner_width;
				adHeight = adItem.banner.banner_height;
				videoBannerAction(adItem);
				fireKruxTracker(adItem);
				FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);
				break;
			}
			// An unrecognised type returns before the view tracker is recorded.
			default: {
				if (onPMAdListener != null)
					onPMAdListener.onFailedToLoad(new Exception("unKnown Banner Type"));
				return;
			}

			}

			Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker");

		} else {

			Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker");

			if (onPMAdListener != null) {
				onPMAdListener.onAdLoadCompleted();
			}

		}

	}

	// Creates a recognizer bound to this view as listener and starts listening with an English
	// language preference; results only reach the log through the callbacks below.
	private void launchSpeechRecognition() {
		speech = SpeechRecognizer.createSpeechRecognizer(context);
		speech.setRecognitionListener(this);

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
		speech.startListening(intent);
		Config.LogDebug("devtrace", "Speech Recognizer Start Listening!");
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		Config.LogDebug("devtrace", "onReadyForSpeech!");
	}

	@Override
	public void onBeginningOfSpeech() {
		Config.LogDebug("devtrace", "onBeginningOfSpeech!");
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		Config.LogDebug("devtrace", "onRmsChanged!");
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		Config.LogDebug("devtrace", "onBufferReceived!");
	}

	@Override
	public void onEndOfSpeech() {
		Config.LogDebug("devtrace", "onEndOfSpeech!");
	}

	@Override
	public void onError(int error) {
		Config.LogDebug("devtrace", "onError: " + error);
	}

	@Override
	public void onResults(Bundle results) {
		// Logs each candidate string from the recognizer's result list.
		ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		Config.LogDebug("devtrace", "Speech Recognizer Results Retrieved!");
		for (String r : matches) {
			Config.LogDebug("devtrace", r);
		}
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		Config.LogDebug("devtrace", "onPartialResults!");
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		Config.LogDebug("devtrace", "onEvent!");
	}

	// Runs on a new thread per call, so the network work stays off the caller's thread. Builds
	// page attributes from the banner fields and user attributes including the advertising id,
	// then sends a page view through KruxTracker with the inner tracker controller attached.
	private void fireKruxTracker(final AdRoot adItem) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					CommonXMLHandler xmlhandler = new CommonXMLHandler();
					String puid = xmlhandler.getADID(context);

					// The field is replaced on each call; only the local use below depends on it.
					kruxTracker = new KruxTracker(context, "KRUX_CONFIG_ID", true);

					Bundle pageAttributes = new Bundle();
					// Any banner field equal to "Undefined", ignoring case, is left out of the
					// page attributes.
					String filterString = "Undefined";
					if (!adItem.banner.channel.equalsIgnoreCase(filterString)) {
						pageAttributes.putString("channel", adItem.banner.channel);
					}

					if (!adItem.banner.advertiser_name.equalsIgnoreCase(filterString)) {
						pageAttributes.putString("advertiser_name", adItem.banner.advertiser_name);
					}

					if (!adItem.banner.space_tag.equalsIgnoreCase(filterString)) {
						pageAttributes.putString("space_tag", adItem.banner.space_tag);
					}

					if (!adItem.banner.campaign_name.equalsIgnoreCase(filterString)) {
						pageAttributes.putString("campaign_name", adItem.banner.campaign_name);
					}

					if (!adItem.banner.banner_name.equalsIgnoreCase(filterString)) {
						pageAttributes.putString("banner_name", adItem.banner.banner_name);
					}

					if (!adItem.banner.order_name.equalsIgnoreCase(filterString)) {
						pageAttributes.putString("order_name", adItem.banner.order_name);
					}

					if (!adItem.banner.order_category.equalsIgnoreCase(filterString)) {
						pageAttributes.putString("order_category", adItem.banner.order_category);
					}

					if (!adItem.banner.order_subcategory.equalsIgnoreCase(filterString)) {
						pageAttributes.putString("order_subcategory", adItem.banner.order_subcategory);
					}

					if (!adItem.banner.banner_type.equalsIgnoreCase(filterString)) {
						pageAttributes.putString("adtype", adItem.banner.banner_type);
					}

					if (!adItem.banner.app_name.equalsIgnoreCase(filterString)) {
						pageAttributes.putString("app", adItem.banner.app_name);
					}

					// Written as height x width, for example "50x320" for a 320x50 banner.
					pageAttributes.putString("adsize", adHeight + "x" + adWidth);

					// The advertising id is stored as puid unless it equals the fixed constant
					// below.
					if (userAttributes == null) {
						userAttributes = new Bundle();
						if (!puid.equals("00000000000000000000000000000000")) {
							userAttributes.putString("puid", puid);
						}
					} else {
						if (!puid.equals("00000000000000000000000000000000")) {
							userAttributes.putString("puid", puid);
						}
						try {
							// the user id is stored per app
							String user_id = (String) userAttributes.get("user_id");
							if (user_id != null) {
								userAttributes.remove("user_id");
								// For example, user_id "42" with app name "News" is moved to key
								// user_id_news, and the plain user_id key is removed.
								userAttributes.putString("user_id_" + adItem.banner.app_name.toLowerCase(), user_id);
							}
						} catch (Exception e) {
						}
					}
					// Attached so that the tracker's page-view and event callbacks also hit the
					// feed's tracker URL.
					ComscoreTracker comscore = new ComscoreTracker(adItem);
					kruxTracker.addTracker(comscore);
					kruxTracker.trackPageView("PageViewTracker", pageAttributes, userAttributes);
				} catch (Exception ex) {
					Log.d("KRUX", "Error: " + ex);
					ex.printStackTrace();
				}

			}
		});
		t.start();
	}

	// Tracker controller whose two handlers each open a connection to the feed's tracker URL,
	// request its input stream and disconnect. Errors are swallowed and both always return true.
	class ComscoreTracker extends BaseExternalTrackerController {
		private AdRoot adItem;

		public ComscoreTracker(AdRoot adItem) {
			this.adItem = adItem;
		}

		@Override
		protected boolean handleFireEvent(String arg0, Bundle arg1) {
			try {
				URL url = new URL(adItem.tracker.comscore_url);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				try {
					// Opening the input stream is what sends the request; the body is never read.
					new BufferedInputStream(urlConnection.getInputStream());
				} finally {
					urlConnection.disconnect();
				}
			} catch (Exception ex) {
			}
			return true;
		}

		@Override
		protected boolean handleTrackPageView(String arg0, Bundle arg1, Bundle arg2) {
			try {
				URL url = new URL(adItem.tracker.comscore_url);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				try {
					new BufferedInputStream(urlConnection.getInputStream());
				} finally {
					urlConnection.disconnect();
				}
			} catch (Exception ex) {
			}
			return true;
		}

	}

	// The bundle is kept as given, and fireKruxTracker adds puid and renames user_id inside this
	// same object.
	public void setUserAttributes(Bundle user_attr) {
		this.userAttributes = user_attr;
	}

	// When the banner handles its own interaction, no click listener is passed and taps go to the
	// content; otherwise the shared listener opens the expanded ad. The two builders below follow
	// the same rule.
	private ClassicBrowser overlayBannerBrowser(final AdRoot adItem, OnClickListener sharedOnClickListener) {
		ClassicBrowser adBroswer;
		if (adItem.banner.user_interaction.equals("YES")) {
			adBroswer = new TransparentBrowser(context, this.language, adItem, onDialogCreateListener);
		} else {
			adBroswer = new TransparentBrowser(context, this.language, adItem, sharedOnClickListener, onDialogCreateListener);
		}
		return adBroswer;
	}

	private ClassicBrowser crazyBannerBrowser(final AdRoot adItem, OnClickListener sharedOnClickListener) {
		ClassicBrowser adBroswer;
		if (adItem.banner.user_interaction.equals("YES")) {
			adBroswer = new FullScreenBrowser(context, this.language, adItem, onDialogCreateListener);
		} else {
			adBroswer = new FullScreenBrowser(context, this.language, adItem, sharedOnClickListener, onDialogCreateListener);
		}
		return adBroswer;
	}

	private ClassicBrowser splashBannerBrowser(final AdRoot adItem, OnClickListener sharedOnClickListener) {
		ClassicBrowser adBroswer;
		// Forced to YES, so splashBannerInit never hides the close button of a splash ad.
		adItem.banner.close_button = "YES";
		if (adItem.banner.user_interaction.equals("YES")) {
			adBroswer = new ClassicBrowser(context, this.language, adItem, onDialogCreateListener);
		} else {
			adBroswer = new ClassicBrowser(context, this.language, adItem, sharedOnClickListener, onDialogCreateListener);
		}
		return adBroswer;
	}

	// Loads banner content into a browser window. A temporary listener forwards only load
	// completion while loading starts; at the end the caller's listener replaces it directly. Any
	// exception is reported as a load failure.
	private void splashBannerInit(final AdRoot adItem, ClassicBrowser adBroswer) {
		try {
			// Only the exact string NO hides the close button.
			if (adItem.banner.close_button.equals("NO")) {
				adBroswer.setCloseButtonVisibility(View.GONE);
			}

			adBroswer.setImageLogoVisibility(View.GONE);

			adBroswer.setOnPMAdListener(new OnPMAdListener() {

				@Override
				public void onFeedCompleted() {
				}

				@Override
				public void onAdLoadCompleted() {
					Config.LogDebug("AdControl", "OnAdCompleted");

					if (onPMAdListener != null)
						onPMAdListener.onAdLoadCompleted();
				}

				@Override
				public void onBrowserClosed() {
				}

				@Override
				public void onFailedToLoad(Exception ex) {
				}
			});

			// Target width over banner width, for example 1080 / 320 = 3.375; only the html branch
			// passes it to the template.
			float screenRatio = (float) (CustomWidth > 0 ? CustomWidth : display.getWidth()) / adItem.banner.banner_width;
			if (adItem.banner.isCached) {
				String basePath = "file://" + context.getFilesDir().toString() + "/" + PreCacheHandler.getFolderNameFromURL(adItem.banner.banner_content_zip) + "/";
				if (adItem.banner.banner_content_type.equals("image")) {
					Config.LogDebug("AdControl", "Banner Resource is Cached Image");
					// A cached image is referenced by file name alone, resolved against the base
					// path passed next.
					String rawhtml = "<img style=\"width:100%\" src=\"" + TextUtils.htmlEncode(PreCacheHandler.getFileNameFromURL(adItem.banner.banner_content_url)) + "\"/>";
					String HTML = String.format(BROSWER_HTML_FORMAT, 0.5, rawhtml);
					adBroswer.loadDataWithBaseURL(basePath, HTML);
				} else {
					Config.LogDebug("AdControl", "Banner Resource is Cached Link");
					String banner_link = basePath + PreCacheHandler.getFileNameFromURL(adItem.banner.banner_content_url);
					adBroswer.loadUrl(banner_link);
				}
			} else {
				if (adItem.banner.banner_content_type.equals("image")) {
					Config.LogDebug("AdControl", "Banner Resource is Image");
					String rawhtml = "<img style=\"width:100%\" src=\"" + TextUtils.htmlEncode(adItem.banner.banner_content_url) + "\"/>";
					String HTML = String.format(BROSWER_HTML_FORMAT, 0.5, rawhtml);
					adBroswer.loadDataWithBaseURL(HTML);
				} else if (adItem.banner.banner_content_type.equals("html")) {
					Config.LogDebug("AdControl", "Banner Resource is Html");
					// For the html type the content URL field holds markup and is embedded as is.
					String rawhtml = "<div style='320px;float:left'>" + adItem.banner.banner_content_url + "</div>";
					String HTML = String.format(BROSWER_HTML_FORMAT, screenRatio, rawhtml);
					adBroswer.loadDataWithBaseURL(HTML);
				} else {
					Config.LogDebug("AdControl", "Banner Resource is Link");
					adBroswer.loadUrl(adItem.banner.banner_content_url);
				}

			}
			// From here the browser reports straight to the control's listener, so later browser
			// events are no longer filtered.
			adBroswer.setOnPMAdListener(onPMAdListener);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (onPMAdListener != null)
				onPMAdListener.onFailedToLoad(ex);
		}
	}

	// Shows at most one media dialog at a time through the static isShown flag. Cancel and dismiss
	// both clear the static dialog reference and flag and report onBrowserClosed.
	private void audioBannerAction(final AdRoot adItem) {
		if (MediaPlayerDialog.isShown.get()) {
			Config.LogDebug("Commons", "Banner double Clicked");
		} else {
			// Set before construction, so a second audio feed arriving meanwhile is only logged.
			MediaPlayerDialog.isShown.set(true);
			try {
				MediaPlayerDialog mpDialog = new MediaPlayerDialog(context, null);
				mpDialog.setMediaPath(adItem.banner.banner_content_url);
				mpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						MediaPlayerDialog.mediaDialog = null;
						MediaPlayerDialog.isShown.set(false);
						if (onPMAdListener != null)
							onPMAdListener.onBrowserClosed();
					}
				});
				mpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						MediaPlayerDialog.mediaDialog = null;
						MediaPlayerDialog.isShown.set(false);
						if (onPMAdListener != null)
							onPMAdListener.onBrowserClosed();
					}
				});
				mpDialog.startPlay();
				mpDialog.show();
			} catch (Exception ex) {
				// Opening failures show a localized toast instead of calling the listener.
				Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
				ex.printStackTrace();
			}
		}
	}

	// Hands the content URL to an external video player with a video MIME type.
	private void videoBannerAction(final AdRoot adItem) {
		try {
			Intent intentVideo = new Intent(Intent.ACTION_VIEW);
			intentVideo.setDataAndType(Uri.parse(adItem.banner.banner_content_url), "video/*");
			// Set before starting the player so that the next audio or video feed is skipped in
			// onFeedCompleted.
			Commons.justPlayVideoBanner = true;
			context.startActivity(intentVideo);
		} catch (Exception ex) {
			Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}

	// Renders a standard banner inline: a fresh web view, an optional click layer aligned to its
	// bounds, the height ratio from the feed, and content loaded by type and cache state. The
	// control becomes visible and reports completion only when the page finishes.
	private void standardBannerAction(final AdRoot adItem, OnClickListener sharedOnClickListener) {
		initWebView();
		if (!adItem.banner.user_interaction.equals("YES")) {
			// transparent layer over the web view that catches the clicks
			FrameLayout clickLayer = new FrameLayout(context);
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// The four align rules make the layer cover exactly the web view's area, using the id
			// set in initWebView.
			parms.addRule(RelativeLayout.ALIGN_LEFT, webview.getId());
			parms.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
			parms.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
			parms.addRule(RelativeLayout.ALIGN_BOTTOM, webview.getId());
			clickLayer.setClickable(true);
			clickLayer.setOnClickListener(sharedOnClickListener);
			this.addView(clickLayer, parms);
		}

		try {
			int height = adItem.banner.banner_height;
			int width = adItem.banner.banner_width;
			// For example, a 320x50 banner gives 0.15625; a zero width throws or yields a
			// non-finite ratio, and any exception leaves the previous ratio in place.
			bannerRatio = (float) height / width;
			this.measure(MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Only the html branch uses this ratio; image markup is formatted with 0.0 instead.
		float screenRatio = (float) (CustomWidth > 0 ? CustomWidth : display.getWidth()) / adItem.banner.banner_width;
		if (adItem.banner.isCached) {
			String basePath = "file://" + context.getFilesDir().toString() + "/" + PreCacheHandler.getFolderNameFromURL(adItem.banner.banner_content_zip) + "/";
			if (adItem.banner.banner_content_type.equals("image")) {
				Config.LogDebug("AdControl", "Banner Resource is Cached Image");
				String rawhtml = "<img style=\"width:100%\" src=\"" + TextUtils.htmlEncode(PreCacheHandler.getFileNameFromURL(adItem.banner.banner_content_url)) + "\"/>";
				String HTML = String.format(STANDARD_BANNER_HTML_FORMAT, 0.0, rawhtml);
				webview.loadDataWithBaseURL(basePath, HTML, "text/html", "utf8", null);
			} else {
				Config.LogDebug("AdControl", "Banner Resource is Cached Link");
				String banner_link = basePath + PreCacheHandler.getFileNameFromURL(adItem.banner.banner_content_url);
				webview.loadUrl(banner_link);
			}
		} else {
			if (adItem.banner.banner_content_type.equals("image")) {
				Config.LogDebug("AdControl", "Banner Resource is Image");
				String rawhtml = "<img style=\"width:100%\" src=\"" + TextUtils.htmlEncode(adItem.banner.banner_content_url) + "\"/>";
				String HTML = String.format(STANDARD_BANNER_HTML_FORMAT, 0.0, rawhtml);
				webview.loadDataWithBaseURL(null, HTML, "text/html", "utf8", null);
			} else if (adItem.banner.banner_content_type.equals("html")) {
				Config.LogDebug("AdControl", "Banner Resource is Html");
				String rawhtml = "<div style='320px;float:left'>" + adItem.banner.banner_content_url + "</div>";
				String HTML = String.format(STANDARD_BANNER_HTML_FORMAT, screenRatio, rawhtml);
				webview.loadDataWithBaseURL(null, HTML, "text/html", "utf8", null);
			} else {
				Config.LogDebug("AdControl", "Banner Resource is Link");
				webview.loadUrl(adItem.banner.banner_content_url);
			}
		}

		// Installed after the load call; onPageFinished is what turns the control visible, so it
		// stays GONE if the page never finishes.
		webview.setWebViewClient(new CustomWebViewClient(context, language, adItem, onDialogCreateListener) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				setVisibility(VISIBLE);
				Config.LogDebug("AdControl", "onPageFinished");
				try {
					if (onPMAdListener != null)
						onPMAdListener.onAdLoadCompleted();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	public void log(String name, String msg) {
		Config.LogDebug(name, msg);
	}

	public void setContext(Context context_) {
		this.context = context_;
	}

	// Both getters return the size copied from the last handled feed, or 0 before any.
	public int getAdWidth() {
		return adWidth;
	}

	public int getAdHeight() {
		return adHeight;
	}

	// For example, 320 dp at density 2.0 stores 640 px.
	public void setCustomWidth(int width) {
		// width is given in dp
		this.CustomWidth = (int) (width * context.getResources().getDisplayMetrics().density);

	}

	// Stores the location as "latitude,longitude" in the shared Commons field before loading; a
	// later init clears it again.
	public void setSID(final String sid, final double latitiude, final double longtitude) {
		Config.LogDebug("AdControl", "set SID with GPS, latitude:" + latitiude + " longitude:" + longtitude);
		Commons.gpsLocation = latitiude + "," + longtitude;
		this.setSID(sid);
	}

	// Validates the SID, applies the login cooldown, registers new SIDs, tears down the current ad
	// and queues a fetch. The feed result or failure comes back on the handler thread.
	public void setSID(final String sid) {
		// Only digits are accepted, so null, empty or signed values report failure with a null
		// exception.
		if (sid == null || !sid.matches("[0-9]+")) {
			Config.LogDebug("AdControl", "Error SID:" + sid);
			if (onPMAdListener != null)
				onPMAdListener.onFailedToLoad(null);
			return;
		} else {
			
			// Within 60 seconds of a recorded media login timestamp, the call returns without
			// loading or changing the SID; after that the timestamp is reset to 0. For example,
			// with a stamp 45 s old the call is ignored.
			if(Config.MediaLoginTimeStamp>0){
				int ts=(int) (System.currentTimeMillis() / 1000L);
				if(ts-Config.MediaLoginTimeStamp<60){
					Config.LogDebug("AdControl", "Media login not expiry yet");
					return;
				}else{
					Config.MediaLoginTimeStamp=0;
				}
			}
			
			
			SID = sid;

			Config.LogDebug("AdControl", "SID:" + SID);

			// Known SIDs keep their stored orientation and dialog list; only new ones get fresh
			// entries.
			if (!Commons.containSID(sid)) {
				Commons.setOrientationBySID(sid, display.getOrientation());
				Commons.setOpenedDialogsBySID(sid, new ArrayList<Dialog>());
			}

			// The old ad is cleared before the fetch is queued, so the control stays hidden while
			// loading.
			destroyAd();

			singleTp.execute(new Runnable() {
				@Override
				public void run() {
					try {
						CommonXMLHandler mCommonXMLHandler = new CommonXMLHandler();
						// CommonXMLHandler does the fetch and parse on the worker thread, so this
						// call may block it.
						final AdRoot result = mCommonXMLHandler.update(context, sid);
						if (result != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										Config.LogDebug("AdControl", "passing result: " + result);
										onFeedCompleted(result);
									} catch (Exception e) {
										Config.LogDebug("AdControl", "onFeedCompleted Error");
										if (onPMAdListener != null)
											onPMAdListener.onFailedToLoad(e);
									}
								}
							});
						} else {
							// A null result is only logged; the listener receives no callback.
							Config.LogDebug("AdControl", "XML Null Result");
						}
					} catch (final Exception ex) {
						Config.LogDebug("AdControl", "SID Can not be set");
						// Posted like the success path, so the listener always runs on the UI thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (onPMAdListener != null)
									onPMAdListener.onFailedToLoad(ex);
							}
						});
					}
				}
			});
			return;
		}
	}

	// Callbacks for feed arrival, finished rendering, a closed browser or media dialog, and
	// failure; the failure exception can be null when setSID rejects the SID.
	public interface OnPMAdListener {
		void onFeedCompleted();

		void onAdLoadCompleted();

		void onBrowserClosed();

		void onFailedToLoad(Exception ex);
	}

	// Clears the media login timestamp so the 60 second cooldown in setSID starts over, then
	// passes the activity to SocialMediaUtil.
	public static void onCreate(Activity context, Bundle savedInstanceState, String APPKEY) {
		Config.MediaLoginTimeStamp=0;
		SocialMediaUtil.onCreate(context, savedInstanceState, APPKEY);
	}

	// This and the lifecycle methods below only forward to SocialMediaUtil's matching static
	// methods.
	public static void onResume() {
		SocialMediaUtil.onResume();
	}

	public static void onSaveInstanceState(Bundle outState) {
		SocialMediaUtil.onSaveInstanceState(outState);
	}

	// Named apart from View's own onActivityResult, which a static method may not hide.
	public static void onSocialMediaActivityResult(int requestCode, int resultCode, Intent data) {
		SocialMediaUtil.onActivityResult(requestCode, resultCode, data);
	}

	public static void onPause() {
		SocialMediaUtil.onPause();
	}

	public static void onDestroy() {
		SocialMediaUtil.onDestroy();
	}

	// Both key setters write shared static fields in SocialMediaUtil, so they affect every
	// AdControl.
	public static void setWeiboKey(String appkey) {
		SocialMediaUtil.weibo_appkey = appkey;
	}

	public static void setTwitterKey(String appkey, String appsecret) {
		SocialMediaUtil.twitter_appkey = appkey;
		SocialMediaUtil.twitter_appsecret = appsecret;
	}

	// Called with each dialog an ad opens, so the control can record it for later dismissal.
	public interface OnDialogCreateListener {
		void onDialogCreate(Dialog dialog);
	}

}
