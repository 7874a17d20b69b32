/*
 * Runs the locked show screen. onResume measures the screen, applies the orientation preference,
 * shows the sleep layer and calls StartShow; onPause calls StopShow, which clears the timers,
 * stops video, HDMI input, network listeners, music and overlay, and drops the content. StartShow
 * chooses the content prefix (CurrentContentPrefix, which also arms the next campaign alarm),
 * loads that prefix's files (LoadContent), sets the buttons and then shows either the HDMI input
 * or ShowMain. The shown list in slides advances on a 10 s handler, on swipes and when a video
 * ends; a button's page or list sets showingExtra, and UserInteraction's return timer leads back
 * through BackToShow. The static inst, ShowReceiver, the JavaScript bridge and the public stream,
 * proof-of-play and TV advisor methods let other code reach the running screen.
 */
package application.productmedev;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import application.classlib.Apps.AppsJson;
import application.classlib.Apps.PmApp;
import application.classlib.Apps.PmAppFile;
import application.classlib.Apps.TvAdvisor.BltMsg;
import application.classlib.Apps.TvAdvisor.TvAdvisor;
import application.classlib.Apps.TvAdvisor.TvAdvisorMessage;
import application.classlib.Apps.TvAdvisor.VideoCategory;
import application.classlib.Apps.Yamaha.Yamaha;
import application.classlib.BitmapHelper;
import application.classlib.ButtonIconsJson;
import application.classlib.Campaign;
import application.classlib.CampaignDay;
import application.classlib.CampaignJson;
import application.classlib.CampaignTime;
import application.classlib.Content;
import application.classlib.ContentSettings;
import application.classlib.DatabaseHandler;
import application.classlib.DbCount;
import application.classlib.Device;
import application.classlib.Media;
import application.classlib.MediaXml;
import application.classlib.OnSwipeListener;
import application.classlib.PmUser;
import application.classlib.ProofOfPlay;
import application.classlib.Question;
import application.classlib.Questionnaire;
import application.classlib.QuestionnarieXml;
import application.defaultcontent.DefaultContent;
import application.defaultcontent.TemplateFile;
import application.hdmi_in.HdmiParameters;
import application.helpers.CampaignsHelper;
import application.helpers.EncryptionUtility;
import application.helpers.HandleMessages;
import application.helpers.PDec;
import application.helpers.PlayMeHelper;
import application.helpers.PmHelper;
import application.helpers.Prefs;
import application.helpers.RxBus;
import application.helpers.ScreenShotHelper;
import application.overlay.OverlayController;
import application.receivers.CampaignOnAlarmReceiver;
import application.servicehandlers.CallAssistant;
import application.services.MusicService;
import application.services.ProductMeService;
import application.tvadvisor.TvAdvApHandler;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.realtek.hardware.RtkHDMIRxManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import networking.TcpCommunicator;
import networking.TcpDiscovery;
import upnp.UpnpHelper;

/**
 * The show screen. It plays the synced content of "Content_", or of the campaign whose dates and
 * times are now: its images on a timer and by swipe, its videos, its HTML start page, its sounds
 * through MusicService and its overlay, with the buttons its settings ask for. The user's password
 * unlocks it to the main menu.
 */
public class MediaActivity extends Activity {

    /** The running show screen, or null. */
    public static MediaActivity inst;
    /** Made in code and put under the image in main_framelayout. */
    public static VideoView mVideoView;

    /** Loader broadcast (PlayMeHelper): BROADCAST_MESSAGE is SHOW_ or HIDE_LOADER_FROM_PLAYME. */
    public static final String BROADCAST_FILTER = "MEDIA_ACTIVITY_BROADCAST_FILTER";
    public static final String BROADCAST_MESSAGE = "MEDIA_ACTIVITY_BROADCAST_MESSAGE";
    /** CampaignOnAlarmReceiver's broadcast: MSG_TO_MEDIA_ACTIVITY = restart_show_message reloads the show. */
    public static final String MEDIA_ACTIVITY_NOTIFICATIONS_ACTION = "MEDIA_ACTIVITY_NOTIFICATIONS_ACTION";
    public static final String MSG_TO_MEDIA_ACTIVITY = "MSG_TO_MEDIA_ACTIVITY";
    public static final String restart_show_message = "restart_show_message";

    /** How long an image stays before the next one. */
    static final long ROTATE_IMAGES_TIME = 10000;
    /** The unlock panel hides itself after this long, as on the other locked screens. */
    static final long HIDE_UNLOCK_TIME = 25000;

    FrameLayout main_framelayout;
    ImageButton DefaultContentBtn;
    ImageButton OffersBtn;
    ImageButton WakeBtn;
    ImageButton TagBtn;
    ImageButton HtmlBtn;
    ImageButton VideoButton;
    ImageButton CallAssistantButton;
    ImageButton GoHomeBtn;
    ImageButton QuestionnarieButton;
    ImageButton SocialMeBtn;
    ImageButton FacebookBtn;
    ImageButton YoutubeBtn;
    ImageButton TwitterBtn;
    ImageButton GooglePlusBtn;
    ImageButton WebPageBtn;
    ImageButton EshopBtn;
    ImageView imageView;
    ImageView hand_swipe;
    TextView errorText;
    LinearLayout btn_linear1;
    RelativeLayout sleep_layout;
    LinearLayout btn_linear;
    LinearLayout linear_image;
    View tvAdvBorder;
    ImageButton navGo;
    ImageButton navForward;
    ImageButton navBack;
    ImageButton navHome;
    LinearLayout webViewNavLayout;
    RelativeLayout webViewLayout;
    EditText navAddress;
    public ImageView overlayImg;
    TextView versionText;
    TextView userNameTextView;
    RelativeLayout main_relativeLayout;
    LinearLayout social_layout;
    LinearLayout UnlockLayout;
    View GreyBgd;
    RelativeLayout loadingGrayLayout;
    ProgressBar loadingGrayLayoutProgBar;
    EditText PassBox;
    Button UnlockBtn;
    Button CancelUnlockBtn;
    ProgressBar progressBar;
    LinearLayout progressBarLayout;
    public WebView webView;
    SurfaceView surfaceView;
    TextView noSignalTextView;
    ImageView noSignalImageview;

    // Unlock gestures, as AlarmActivity and ProtectionModeActivity have them
    public Handler longPressedhandler = new Handler(Looper.getMainLooper());
    /**
     * Posted when a press on the page starts in FIVE_SEC mode; any release first removes it, so
     * only a held press opens the unlock panel.
     */
    public Runnable longPressed = this::ShowUnlock;
    /**
     * Milliseconds a press must be held before longPressed fires.
     */
    public int LONG_PRESS_TIME = 3000;
    /**
     * Set on every onResume from PmHelper.MeasureDimensions; used for the unlock corner zones, the
     * image decode size and the overlay size.
     */
    public int Measuredwidth;
    public int Measuredheight;
    /**
     * Corner steps of the unlock pattern in tap order, as Integer 0, 1 and 2.
     */
    public ArrayList unlockPatternCornersList = new ArrayList();
    /**
     * Time of the last accepted corner tap; the next step counts only within 3000 ms of it.
     */
    public long lastCornerClickedTimestamp = 0;
    /**
     * Posted on longPressedhandler as well, but as a separate Runnable, so removing longPressed
     * never cancels the panel's own hide timer.
     */
    Runnable hideUnlock = this::HideUnlock;

    // Image rotation; OnSwipeListener runs RunnableRotateImages with changeImageFlag false to restart the timer only
    public boolean animations_visible = false;
    public boolean changeImageFlag = true;
    public Handler HandlerRotateImages = new Handler(Looper.getMainLooper());
    public Runnable RunnableRotateImages = this::RotateImages;

    /**
     * Null between StopShow and StartShow; ShowReceiver checks this before reloading the show.
     */
    Content content;
    String contentPrefix = "Content_";
    /** What the image view steps through: the content's images and videos, or one kind of them. */
    ArrayList<Media> slides = new ArrayList<>();
    /**
     * Index into slides, kept in range by the modulo in getNextImage and getPreviousImage.
     */
    int currentImage = 0;
    /**
     * While true, RotateImages does not advance; VideoFinished or a switch to an image or page
     * clears it.
     */
    boolean videoShowing = false;
    /** A button's page or list is up instead of the show; the return timer goes back. */
    boolean showingExtra = false;
    /**
     * The page ShowWebPage last opened, which navHome reloads even after the user has browsed
     * elsewhere.
     */
    String webHome;
    /**
     * Volatile because getShowDetailsForStateLogs reads it from off the UI thread while the UI
     * thread writes it.
     */
    volatile boolean showActive = false;
    /**
     * Makes each interaction be counted once; BackToShow clears it, so the next touch counts as a
     * new user.
     */
    boolean userInteracting = false;
    Handler returnHandler = new Handler(Looper.getMainLooper());
    Runnable returnToShow = this::BackToShow;

    /** A button per app of the content, among the show's buttons; the Yamaha app's page gets the device list. */
    ArrayList<View> appButtons = new ArrayList<>();
    /**
     * Compared with each finished page URL to start the UPnP device search.
     */
    String yamahaPage;
    TvAdvisor tvAdvisor;
    /**
     * Stays -1 until tvAdvApMustConnectedId stores the handler's answer.
     */
    int tvAdvApNetId = -1;
    /**
     * The player from the last prepared video, kept so changeAudioSrc can set its volume.
     */
    MediaPlayer videoPlayer;
    /**
     * Non-null only while the HDMI input is shown; StopShow stops, releases and clears it.
     */
    RtkHDMIRxManager hdmiRxManager;

    BroadcastReceiver showReceiver = new ShowReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams windowSize = PmHelper.getWindowSizeForStrip(this);
        if (windowSize != null)
            getWindow().setAttributes(windowSize);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // All window flags and the no-title feature are set before setContentView, because a
        // feature requested later makes Android throw.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_media);
        ButterKnife.bind(this);
        // Set only after the views are bound, so code reaching the screen through inst finds its
        // views ready.
        inst = this;

        mVideoView = new VideoView(this);
        mVideoView.setVisibility(View.GONE);
        // Index 1 puts the video view right after the frame's first child in the frame's drawing
        // order.
        main_framelayout.addView(mVideoView, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mVideoView.setOnPreparedListener(mp -> {
            // The video counts as on screen only once it is prepared; ShowSlide sets showActive
            // false until then.
            videoPlayer = mp;
            showActive = true;
        });
        mVideoView.setOnCompletionListener(mp -> VideoFinished());
        // A playback error moves on as if the video had ended. Returning true marks the error
        // handled, so the player does not call the completion listener as well and VideoFinished
        // runs only once.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            VideoFinished();
            return true;
        });

        // One listener on both the frame and the video view, so touches over a playing video reach
        // it too.
        OnSwipeListener swipeListener = new OnSwipeListener(this);
        main_framelayout.setOnTouchListener(swipeListener);
        mVideoView.setOnTouchListener(swipeListener);
        // The page keeps its own touches; only the unlock gestures and the return timer see them
        webView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // FIVE_SEC is the default unlock mode: a press that starts on the page arms the
                // long-press timer.
                if (Prefs.getString(PDec.UNLOCK_MODE, "FIVE_SEC").equals("FIVE_SEC"))
                    longPressedhandler.postDelayed(longPressed, LONG_PRESS_TIME);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The corner pattern is read only on release and only in FOUR_CORNERS mode.
                if (Prefs.getString(PDec.UNLOCK_MODE, "FIVE_SEC").equals("FOUR_CORNERS"))
                    unlockPattern(event, Measuredwidth, Measuredheight, unlockPatternCornersList);
                // Any release cancels a pending long press, so a short tap never opens the panel.
                longPressedhandler.removeCallbacks(longPressed);
                UserInteraction(false);
            }
            // Returning false lets the WebView handle the same touch as usual.
            return false;
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new ShowWebViewClient());
        // Exposes AppPageInterface's annotated methods to the loaded page's scripts as
        // window.Android.
        webView.addJavascriptInterface(new AppPageInterface(), "Android");

        QuestionnarieButton.setOnClickListener(v -> OpenQuestionnaire());
        CallAssistantButton.setOnClickListener(v -> CallAssistant());
        SocialMeBtn.setOnClickListener(v -> {
            social_layout.setVisibility(social_layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            UserInteraction(false);
        });
        // Each of these reads content when tapped, so it uses the settings of whatever content is
        // loaded at that moment.
        FacebookBtn.setOnClickListener(v -> ShowWebPage(content._ContentSettings._Facebook, true));
        YoutubeBtn.setOnClickListener(v -> ShowWebPage(content._ContentSettings._Youtube, true));
        TwitterBtn.setOnClickListener(v -> ShowWebPage(content._ContentSettings._Twitter, true));
        GooglePlusBtn.setOnClickListener(v -> ShowWebPage(content._ContentSettings._GooglePlus, true));
        WebPageBtn.setOnClickListener(v -> ShowWebPage(content._ContentSettings._WebPage, true));
        EshopBtn.setOnClickListener(v -> ShowWebPage(content._ContentSettings._Eshop, true));
        DefaultContentBtn.setOnClickListener(v -> ShowWebPage(DefaultContentUrl(), true));
        TagBtn.setOnClickListener(v -> ShowList(content.labels));
        OffersBtn.setOnClickListener(v -> ShowList(content.offers));
        VideoButton.setOnClickListener(v -> ShowList(content.videos));
        HtmlBtn.setOnClickListener(v -> ShowWebPage(HtmlStartUrl(), true));
        GoHomeBtn.setOnClickListener(v -> BackToShow());
        navBack.setOnClickListener(v -> {
            if (webView.canGoBack()) webView.goBack();
        });
        navForward.setOnClickListener(v -> {
            if (webView.canGoForward()) webView.goForward();
        });
        navHome.setOnClickListener(v -> webView.loadUrl(webHome));
        navGo.setOnClickListener(v -> {
            String url = navAddress.getText().toString().trim();
            webView.loadUrl(url.contains("://") ? url : "http://" + url);
        });
        UnlockBtn.setOnClickListener(v -> Unlock());
        CancelUnlockBtn.setOnClickListener(v -> HideUnlock());
        WakeBtn.setOnClickListener(v -> WakeUpClick());

        try {
            // Shows this app's own version name; the lookup exception is only logged.
            versionText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        PmUser pmUser = MyApplication.getPmUser();
        // With no user stored the name label keeps its layout text.
        if (pmUser != null)
            userNameTextView.setText(pmUser._UserName);

        // One receiver for three actions; ShowReceiver tells them apart by action. It stays
        // registered until onDestroy, so it also fires while the show is paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_FILTER);
        filter.addAction(MEDIA_ACTIVITY_NOTIFICATIONS_ACTION);
        filter.addAction(ProductMeService.SCREENSHOT);
        registerReceiver(showReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Measured on every resume because size and orientation may have changed; index 0 is the
        // width and index 1 the height.
        ArrayList<Integer> dimensions = PmHelper.MeasureDimensions(this);
        Measuredwidth = dimensions.get(0);
        Measuredheight = dimensions.get(1);
        // "l" locks landscape and "p" portrait; any other value, including the default "a", leaves
        // the requested orientation unchanged.
        if (Prefs.getString(PDec.ORIENT_PREF, "a").equals("l"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (Prefs.getString(PDec.ORIENT_PREF, "a").equals("p"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The sleep layer is set before the show starts; when SLEEPING is true the show still
        // starts under it.
        Go2Sleep();
        // Paired with StopShow in onPause, so each visible period loads the content afresh and
        // picks up campaign changes.
        StartShow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The panel is hidden after the show stops, which also clears any typed password.
        StopShow();
        HideUnlock();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(showReceiver);
        // Cleared only if inst still points here, because a newer instance may already have set it
        // in its own onCreate.
        if (inst == this)
            inst = null;
        ButterKnife.unbind(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The show leaves only through the unlock panel
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        // Every other key keeps its default handling.
        return super.onKeyDown(keyCode, event);
    }

    //---------------------------------------------------------//
    //------------------------ THE SHOW -----------------------//
    //---------------------------------------------------------//

    void StartShow() {
        // The order matters: the prefix decides which files LoadContent reads, and SetButtons
        // needs the loaded content.
        contentPrefix = CurrentContentPrefix();
        content = LoadContent(contentPrefix);
        // Stores the active prefix in preferences so other code can find the current media folder.
        Prefs.setPref(PDec.CURRENT_MEDIA_PATH, contentPrefix);
        SetButtons();

        animations_visible = content._ContentSettings != null && content._ContentSettings.hasAnimations();
        hand_swipe.setVisibility(animations_visible ? View.VISIBLE : View.GONE);

        // The HDMI input replaces all of the content's media, although the buttons above it were
        // still set.
        if (content._ContentSettings != null && content._ContentSettings._HdmiInputSelected)
            ShowHdmiInput();
        else
            ShowMain();

        // The music service is started and told to play only when the content has sounds, which
        // matches StopShow sending STOP only then.
        if (!content.sounds.isEmpty()) {
            startService(new Intent(this, MusicService.class));
            PmHelper.SendBroadcast(MusicService.MY_ACTION, MusicService.PLAY, MusicService.MY_NOTIFICATION, this);
        }
        if (content.hasOverlay())
            OverlayController.inst().startOverlay(content._Name, this, null, Measuredwidth, Measuredheight, Measuredwidth, Measuredheight);
        // Both network listeners start with each show and stop in StopShow.
        TcpDiscovery._getInstance().startListen();
        TcpCommunicator.getInstance(getApplicationContext()).startListen();
        for (PmApp app : content._Apps) {
            if (app.isTvAdvisor()) {
                // The service's Bluetooth link and the advisor's Wi-Fi (the selected group's device)
                BltMsg bltMsg = new BltMsg();
                bltMsg.hasActiveTvAdvisor = true;
                // tvAdvisor was parsed by LoadContent from this content's TV advisor app.
                bltMsg.tvadvisor = tvAdvisor;
                RxBus.getInstance().post(bltMsg);
                // Joins the Wi-Fi of the TV advisor group selected in preferences; the network id
                // comes back through tvAdvApMustConnectedId.
                new TvAdvApHandler(getApplicationContext(), this).execute(PDec.TvAdvisorPrefs.getSelectedId());
            } else if (app.isYamaha()) {
                UpnpHelper.getInst(getApplicationContext()).initialize(this);
                // The song list comes from the Yamaha app's raw JSON.
                UpnpHelper.getInst(getApplicationContext()).start(new Gson().fromJson(app.getRawJson(), Yamaha.class).getSongNames(app));
            }
        }
    }

    void StopShow() {
        // Cleared first, so the state logs stop reporting a show while the rest is torn down.
        showActive = false;
        // Pending rotation, return and long-press runnables are removed so none fires on a paused
        // screen.
        HandlerRotateImages.removeCallbacks(RunnableRotateImages);
        returnHandler.removeCallbacks(returnToShow);
        longPressedhandler.removeCallbacks(longPressed);
        mVideoView.stopPlayback();
        videoShowing = false;
        TcpDiscovery._getInstance().stopListen();
        TcpCommunicator.getInstance(getApplicationContext()).stopListen();
        UpnpHelper.getInst(getApplicationContext()).stop();
        if (hdmiRxManager != null) {
            hdmiRxManager.stop();
            hdmiRxManager.release();
            hdmiRxManager = null;
            surfaceView.setVisibility(View.GONE);
            noSignalTextView.setVisibility(View.GONE);
            noSignalImageview.setVisibility(View.GONE);
        }
        // The null check lets StopShow run twice in a row; content is cleared last, which tells
        // ShowReceiver the show is not running.
        if (content != null) {
            if (!content.sounds.isEmpty())
                PmHelper.SendBroadcast(MusicService.MY_ACTION, MusicService.STOP, MusicService.MY_NOTIFICATION, this);
            if (content.hasOverlay())
                OverlayController.inst().stopOverlay();
            content = null;
        }
    }

    /**
     * The files the sync wrote for this prefix: the media list (sorted by number and split by type),
     * settings, questionnaires, HTML start page, apps, button icons and overlay.
     */
    Content LoadContent(String prefix) {
        // A fresh Content with empty lists, so callers never meet null lists even when a prefix
        // has no media.
        Content c = new Content();
        c._Name = prefix;
        c._Media = new ArrayList<>();
        c.videos = new ArrayList<>();
        c.sounds = new ArrayList<>();
        c.labels = new ArrayList<>();
        c.offers = new ArrayList<>();
        ArrayList<Media> files = MediaXml.ReadXml(this, prefix)._Files;
        try {
            // Sorts by number; if a comparison throws, the error is ignored and the list keeps
            // whatever order it has at that point.
            Collections.sort(files, (a, b) -> a.no().compareTo(b.no()));
        } catch (Exception e) { }
        // Sounds go only to sounds, Html sets a flag, UrlMedia keeps the path of the last such
        // entry and Alarm entries are dropped; everything else is shown. Example: Image, Video and
        // Sound give _Media [Image, Video], videos [Video] and sounds [Sound].
        for (Media m : files) {
            switch (m._Type) {
                case "Sound": c.sounds.add(m); break;
                case "Html": c.hasHtml = true; break;
                case "UrlMedia": c.urlMedia = m._Path; break;
                case "Alarm": break;
                default:
                    c._Media.add(m);
                    if (m._Type.equals("Video")) c.videos.add(m);
                    if (m._Type.equals("Label")) c.labels.add(m);
                    if (m._Type.equals("Offer")) c.offers.add(m);
            }
        }
        c._ContentSettings = ContentSettings.ReadJson(this, prefix);
        c._Questionnaires = QuestionnarieXml.ReadXml(this, prefix).Questionnaries;
        // The name of the HTML start page is kept in preferences under the prefix itself.
        c._HtmlStartPage = Prefs.getString(prefix, "");
        AppsJson appsJson = AppsJson.ReadJson(this, prefix);
        c._Apps = appsJson != null && appsJson.Apps != null ? appsJson.Apps : new ArrayList<PmApp>();
        c.hasApps = !c._Apps.isEmpty();
        c._ButtonIconsJson = ButtonIconsJson.ReadJson(this);
        // Buttons show unless _HideButtons parses as true (case-insensitive); a null or other
        // value parses as false, so buttons show.
        c.showButtons = c._ContentSettings == null || !Boolean.parseBoolean(c._ContentSettings._HideButtons);
        // The default-content button needs both the global HAS_DEFAULT_CONTENT flag and the
        // content's own setting.
        c.hasDefaultContent = Prefs.getBoolean(PDec.HAS_DEFAULT_CONTENT, false) && c._ContentSettings != null && c._ContentSettings.hasDefaultContent();
        // The default content becomes the main show only when the content has no slides, no HTML
        // and no URL media.
        c.has2showDefContent = c._Media.isEmpty() && !c.hasHtml && c.urlMedia == null && Prefs.getBoolean(PDec.HAS_DEFAULT_CONTENT, false);
        c.getOverlay(prefix, this);
        // With several TV advisor apps the last one parsed is kept in the field.
        for (PmApp app : c._Apps) {
            if (app.isTvAdvisor())
                tvAdvisor = new Gson().fromJson(app.getRawJson(), TvAdvisor.class);
        }
        return c;
    }

    /** "Content_", or the prefix of the first campaign running now; sets the alarm for the next change. */
    String CurrentContentPrefix() {
        // A nextChange of 0 means no boundary was found; CampaignsHelper.setMinimum folds in each
        // start and finish time.
        String prefix = "Content_";
        long nextChange = 0;
        CampaignJson campaignJson = CampaignJson.ReadJson(this);
        if (campaignJson != null && campaignJson._Campaigns != null) {
            Calendar now = Calendar.getInstance();
            for (Campaign campaign : campaignJson._Campaigns) {
                try {
                    boolean running = false;
                    // A consecutive campaign runs in one span from its start day and time to its
                    // finish day and time; the start is included and the finish is not.
                    if (campaign._Consecutive) {
                        Calendar start = CampaignsHelper.getCampConsecutiveDateTime(campaign._StartDay, campaign._StartTime);
                        Calendar finish = CampaignsHelper.getCampConsecutiveDateTime(campaign._FinishDay, campaign._FinishTime);
                        running = !now.before(start) && now.before(finish);
                        nextChange = CampaignsHelper.setMinimum(start.getTimeInMillis(), nextChange);
                        nextChange = CampaignsHelper.setMinimum(finish.getTimeInMillis(), nextChange);
                    } else {
                        // Other campaigns have a date range and, inside it, weekly day slots.
                        Calendar startDate = CampaignsHelper.setDate(campaign._StartDay, "start");
                        Calendar finishDate = CampaignsHelper.setDate(campaign._FinishDay, "finish");
                        nextChange = CampaignsHelper.setMinimum(startDate.getTimeInMillis(), nextChange);
                        nextChange = CampaignsHelper.setMinimum(finishDate.getTimeInMillis(), nextChange);
                        if (!now.before(startDate) && now.before(finishDate) && campaign._DateTimes != null) {
                            for (CampaignDay day : campaign._DateTimes) {
                                if (!day._Active)
                                    continue;
                                // DAY_OF_WEEK counts Sunday as 1, so _Day "0" matches Sunday and
                                // "2" matches Tuesday.
                                boolean today = Integer.parseInt(day._Day) + 1 == now.get(Calendar.DAY_OF_WEEK);
                                ArrayList<CampaignTime> times = day._Times;
                                // An all-day slot is replaced by one slot from "0/0/0" to
                                // "23/59/59".
                                if (day._AllDay) {
                                    times = new ArrayList<>();
                                    CampaignTime allDay = new CampaignTime();
                                    allDay._StartTime = "0/0/0";
                                    allDay._FinishTime = "23/59/59";
                                    times.add(allDay);
                                }
                                if (times == null)
                                    continue;
                                for (CampaignTime time : times) {
                                    Calendar start = CampaignsHelper.setTime(time._StartTime);
                                    Calendar finish = CampaignsHelper.setTime(time._FinishTime);
                                    // The |= makes any one matching slot today enough for the
                                    // campaign to run.
                                    running |= today && !now.before(start) && now.before(finish);
                                    nextChange = CampaignsHelper.setMinimum(CampaignsHelper.nextTimeFrame(now, start, day._Day), nextChange);
                                    nextChange = CampaignsHelper.setMinimum(CampaignsHelper.nextTimeFrame(now, finish, day._Day), nextChange);
                                }
                            }
                        }
                    }
                    // The first running campaign in list order wins, e.g. a running "Summer" gives
                    // "Summer_"; later ones still add their boundaries to nextChange.
                    if (running && prefix.equals("Content_"))
                        prefix = campaign._Name + "_";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same receiver intent and request code each time, so cancel removes the previously
        // set alarm and at most one campaign alarm is pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, CampaignOnAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        // RTC_WAKEUP wakes the device at the wall-clock boundary; from API 19 set() is inexact and
        // may fire a little late.
        if (nextChange > 0)
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextChange, pendingIntent);
        return prefix;
    }

    void SetButtons() {
        ContentSettings settings = content._ContentSettings;
        btn_linear.setVisibility(content.showButtons ? View.VISIBLE : View.GONE);
        // The home button is hidden because the show starts on its main content.
        GoHomeBtn.setVisibility(View.GONE);
        social_layout.setVisibility(View.GONE);
        SetButton(QuestionnarieButton, content.hasAskMe(), "Quest");
        SetButton(CallAssistantButton, settings != null && settings.hasCallAssistant(), "CallAssistant");
        SetButton(SocialMeBtn, settings != null && settings.hasSocialMe(), "SocialMedia");
        SetButton(DefaultContentBtn, content.hasDefaultContent, "DefaultContent");
        // A list button shows only when its kind is a strict part of the media: 2 labels of 5
        // media shows the tag button, 3 of 3 hides it.
        SetButton(TagBtn, !content.labels.isEmpty() && content.labels.size() < content._Media.size(), "Label");
        SetButton(OffersBtn, !content.offers.isEmpty() && content.offers.size() < content._Media.size(), "Offer");
        SetButton(VideoButton, !content.videos.isEmpty() && content.videos.size() < content._Media.size(), "Video");
        // Shown only alongside slides, because without slides ShowMain already opens the HTML page
        // itself.
        SetButton(HtmlBtn, HtmlStartUrl() != null && !content._Media.isEmpty(), "Html");
        FacebookBtn.setVisibility(settings != null && !TextUtils.isEmpty(settings._Facebook) ? View.VISIBLE : View.GONE);
        YoutubeBtn.setVisibility(settings != null && !TextUtils.isEmpty(settings._Youtube) ? View.VISIBLE : View.GONE);
        TwitterBtn.setVisibility(settings != null && !TextUtils.isEmpty(settings._Twitter) ? View.VISIBLE : View.GONE);
        GooglePlusBtn.setVisibility(settings != null && !TextUtils.isEmpty(settings._GooglePlus) ? View.VISIBLE : View.GONE);
        WebPageBtn.setVisibility(settings != null && !TextUtils.isEmpty(settings._WebPage) ? View.VISIBLE : View.GONE);
        EshopBtn.setVisibility(settings != null && !TextUtils.isEmpty(settings._Eshop) ? View.VISIBLE : View.GONE);
        // Earlier app buttons are removed first, so restarting the show does not duplicate them.
        for (View button : appButtons)
            btn_linear.removeView(button);
        appButtons.clear();
        yamahaPage = null;
        for (PmApp app : content._Apps) {
            String page = AppPageUrl(app);
            // An app with no .html template file gets no button.
            if (page == null)
                continue;
            if (app.isYamaha())
                yamahaPage = page;
            ImageButton button = new ImageButton(this);
            if (app.ButtonIcon != null)
                button.setImageBitmap(BitmapFactory.decodeFile(app.getButtonIconPath()));
            button.setOnClickListener(v -> ShowWebPage(page, true));
            btn_linear.addView(button);
            appButtons.add(button);
        }
    }

    /** The app's template HTML page, where the sync put it under the app's appTemplateFiles, or null. */
    String AppPageUrl(PmApp app) {
        // The first file ending in .html is used.
        for (PmAppFile file : app.AppTemplateFiles) {
            if (file.isFile && file._Name.endsWith(".html"))
                return "file://" + getFilesDir().getAbsolutePath() + "/" + file._LocalPath;
        }
        return null;
    }

    /** Shows the button when wanted, with the synced "<name>Icon.png" when there is one. */
    void SetButton(ImageButton button, boolean visible, String iconName) {
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        // A missing icon file leaves the button's layout image in place.
        File icon = getFileStreamPath(iconName + "Icon.png");
        if (icon.exists())
            button.setImageBitmap(BitmapFactory.decodeFile(icon.getAbsolutePath()));
    }

    /** The content's own show: its images and videos, else its HTML or URL page, else the default content. */
    void ShowMain() {
        showingExtra = false;
        GoHomeBtn.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        // slides is content._Media itself, not a copy.
        slides = content._Media;
        currentImage = 0;
        if (!slides.isEmpty()) {
            ShowSlide();
            // The timer is restarted so the first slide stays a full ROTATE_IMAGES_TIME.
            HandlerRotateImages.removeCallbacks(RunnableRotateImages);
            HandlerRotateImages.postDelayed(RunnableRotateImages, ROTATE_IMAGES_TIME);
        } else if (HtmlStartUrl() != null) {
            ShowWebPage(HtmlStartUrl(), false);
        } else if (content.has2showDefContent && DefaultContentUrl() != null) {
            ShowWebPage(DefaultContentUrl(), false);
        } else {
            webViewLayout.setVisibility(View.GONE);
            // The error text appears only when there are no slides and no HTML, URL or default
            // page.
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /** The HDMI input in place of the content's media, or the no-signal notice. */
    void ShowHdmiInput() {
        linear_image.setVisibility(View.GONE);
        webViewLayout.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
        hdmiRxManager = new RtkHDMIRxManager();
        // open() returning 0 counts as success; a cable must also be plugged in before anything
        // plays.
        boolean signal = hdmiRxManager.open() == 0 && hdmiRxManager.isHDMIRxPlugged();
        noSignalTextView.setVisibility(signal ? View.GONE : View.VISIBLE);
        noSignalImageview.setVisibility(signal ? View.GONE : View.VISIBLE);
        if (signal) {
            hdmiRxManager.setPreviewDisplay(surfaceView.getHolder());
            hdmiRxManager.setParameters(HdmiParameters.buildHDMIRxParametersFromSettings());
            hdmiRxManager.play();
        }
        // With no signal the show counts as not active, although the no-signal notice is on
        // screen.
        showActive = signal;
    }

    /** The unzipped HTML media's start page (folder <prefix> in files), or the content's URL. */
    String HtmlStartUrl() {
        if (content.hasHtml)
            return "file://" + getFilesDir().getAbsolutePath() + "/" + contentPrefix + "/" + content._HtmlStartPage;
        return content.urlMedia;
    }

    String DefaultContentUrl() {
        // The first .html template file under files/DefaultContent, or null when there is no
        // default content JSON or no such file.
        DefaultContent defaultContent = DefaultContent.ReadJson(this);
        if (defaultContent != null) {
            for (TemplateFile templateFile : defaultContent._TemplateFiles) {
                if (templateFile._Name.endsWith(".html"))
                    return "file://" + getFilesDir().getAbsolutePath() + "/DefaultContent/" + templateFile._Name;
            }
        }
        return null;
    }

    void ShowSlide() {
        webViewLayout.setVisibility(View.GONE);
        Media media = slides.get(currentImage);
        // The media's name is looked up in the app's files directory; a missing file makes the
        // video use _Path as a URI instead.
        File file = getFileStreamPath(media._Name);
        if (media._Type.equals("Video")) {
            videoShowing = true;
            // Not active until the VideoView's prepared listener sets it.
            showActive = false;
            linear_image.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
            // A controller is attached unless HIDE_MEDIA_CONTROLLER is set.
            mVideoView.setMediaController(Prefs.getBoolean(PDec.HIDE_MEDIA_CONTROLLER, false) ? null : new MediaController(this));
            // Called on the UI thread, so runOnUiThread runs the setter at once and the URI is set
            // before start().
            runOnUiThread(new VideoUriSetter(this, file.exists() ? Uri.fromFile(file) : Uri.parse(media._Path)));
            mVideoView.start();
            // With VIDEO_AUTO_HIDE the buttons hide while a video plays; UserInteraction respects
            // this too.
            if (Prefs.getBoolean(PDec.VIDEO_AUTO_HIDE, false))
                btn_linear.setVisibility(View.GONE);
        } else {
            // When an image follows a video, playback is stopped before the image is shown.
            if (videoShowing) {
                mVideoView.stopPlayback();
                videoShowing = false;
            }
            mVideoView.setVisibility(View.GONE);
            linear_image.setVisibility(View.VISIBLE);
            imageView.setScaleType(Prefs.getBoolean(PDec.STRETCH_IMAGES, false) ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
            // Decoded with sampling to the measured screen size, so large images do not need a
            // full-size bitmap.
            imageView.setImageBitmap(BitmapHelper.decodeSampledBitmapFromFile(file.getAbsolutePath(), Measuredwidth, Measuredheight));
            showActive = true;
        }
    }

    /**
     * The timer always re-arms itself, so it keeps ticking during videos and after a swipe, only
     * skipping the advance.
     */
    void RotateImages() {
        if (changeImageFlag && !videoShowing)
            getNextImage();
        HandlerRotateImages.removeCallbacks(RunnableRotateImages);
        HandlerRotateImages.postDelayed(RunnableRotateImages, ROTATE_IMAGES_TIME);
    }

    /**
     * The next slide is shown and the timer restarted, so that slide gets a full interval.
     */
    void VideoFinished() {
        videoShowing = false;
        getNextImage();
        HandlerRotateImages.removeCallbacks(RunnableRotateImages);
        HandlerRotateImages.postDelayed(RunnableRotateImages, ROTATE_IMAGES_TIME);
    }

    public void getNextImage() {
        if (slides.isEmpty())
            return;
        // Wraps around: with 3 slides, index 2 goes to 0.
        currentImage = (currentImage + 1) % slides.size();
        ShowSlide();
    }

    public void getPreviousImage() {
        if (slides.isEmpty())
            return;
        // Adding size keeps the value non-negative: with 3 slides, (0 - 1 + 3) % 3 = 2.
        currentImage = (currentImage - 1 + slides.size()) % slides.size();
        ShowSlide();
    }

    /** A button's kind of media (labels, offers, videos) in place of the show, until home or the return time. */
    void ShowList(ArrayList<Media> list) {
        // The list must not be empty, because ShowSlide reads index 0 straight away; the buttons
        // and changeVideoCategory pass only non-empty lists.
        showingExtra = true;
        GoHomeBtn.setVisibility(View.VISIBLE);
        slides = list;
        currentImage = 0;
        ShowSlide();
        HandlerRotateImages.removeCallbacks(RunnableRotateImages);
        HandlerRotateImages.postDelayed(RunnableRotateImages, ROTATE_IMAGES_TIME);
        UserInteraction(true);
    }

    void ShowWebPage(String url, boolean extra) {
        // Rotation stops while a page is shown; ShowMain or ShowList restarts it.
        HandlerRotateImages.removeCallbacks(RunnableRotateImages);
        if (videoShowing) {
            mVideoView.stopPlayback();
            videoShowing = false;
        }
        mVideoView.setVisibility(View.GONE);
        webViewLayout.setVisibility(View.VISIBLE);
        webViewNavLayout.setVisibility(View.VISIBLE);
        // Kept as the page navHome goes back to.
        webHome = url;
        webView.loadUrl(url);
        showActive = true;
        // extra false means the page is the content's own main show, so no return timer is armed
        // and BackToShow leaves it in place.
        if (extra) {
            showingExtra = true;
            GoHomeBtn.setVisibility(View.VISIBLE);
            UserInteraction(true);
        }
    }

    /**
     * Counts a new user (once until the show comes back), shows the buttons and restarts the
     * return timer; pauseShow is true when a button put its page or list in place of the show.
     */
    public void UserInteraction(boolean pauseShow) {
        if (!userInteracting) {
            userInteracting = true;
            // Counted per hour: the label is the hour's first millisecond
            long now = PmHelper.GetTimeInMillisNowLong();
            // Example: now = 7,250,000 ms gives the label 7,200,000, the start of that epoch hour
            // in UTC.
            DatabaseHandler.getInstance(this).addUserCount(new DbCount(String.valueOf(now - now % 3600000), 1));
        }
        // Buttons show unless a video plays with VIDEO_AUTO_HIDE set and the call is not from a
        // button's page or list.
        if (content != null && content.showButtons && !(videoShowing && Prefs.getBoolean(PDec.VIDEO_AUTO_HIDE, false) && !pauseShow))
            btn_linear.setVisibility(View.VISIBLE);
        returnHandler.removeCallbacks(returnToShow);
        // RETURN_TIME is a string of milliseconds, 10000 by default; parseLong throws on a
        // non-numeric value.
        returnHandler.postDelayed(returnToShow, Long.parseLong(Prefs.getString(PDec.RETURN_TIME, "10000")));
    }

    /** After the return time without a touch, or the home button: back to the content's show. */
    void BackToShow() {
        returnHandler.removeCallbacks(returnToShow);
        // Reset so the next touch counts as a new user.
        userInteracting = false;
        HideSocialBtns();
        if (Prefs.getBoolean(PDec.BTNS_AUTO_HIDE, false))
            btn_linear.setVisibility(View.GONE);
        // Only a button's page or list is replaced; the running main show is left as it is.
        if (showingExtra)
            ShowMain();
    }

    public void HideSocialBtns() {
        social_layout.setVisibility(View.GONE);
    }

    public void HideAnimations() {
        animations_visible = false;
        hand_swipe.setVisibility(View.GONE);
    }

    /** Tells the state logs whether the show has something on screen (may be called off the UI thread). */
    public boolean getShowDetailsForStateLogs() {
        return showActive;
    }

    //---------------------------------------------------------//
    //------------------------ BUTTONS ------------------------//
    //---------------------------------------------------------//

    /** Asks for the language when the questionnaires have several. */
    void OpenQuestionnaire() {
        // Distinct languages in the order they are first met across all questions.
        final ArrayList<String> languages = new ArrayList<>();
        for (Questionnaire questionnaire : content._Questionnaires) {
            for (Question question : questionnaire._Questions) {
                if (!languages.contains(question._Language))
                    languages.add(question._Language);
            }
        }
        // More than one language opens a list, and the tapped item starts that language; a single
        // one starts at once, and none passes "".
        if (languages.size() > 1) {
            new AlertDialog.Builder(this)
                    .setItems(languages.toArray(new String[0]), (dialog, which) -> StartQuestionnaire(languages.get(which)))
                    .show();
        } else {
            StartQuestionnaire(languages.isEmpty() ? "" : languages.get(0));
        }
    }

    void StartQuestionnaire(String language) {
        // The IN_ASKME flag is set before the questionnaire screen opens.
        Prefs.setPref(PDec.IN_ASKME, true);
        Intent intent = new Intent(this, QuestionnarieActivityM.class);
        intent.putExtra("SelectedLanguage", language);
        intent.putExtra("subfolder", contentPrefix);
        startActivity(intent);
    }

    void CallAssistant() {
        Device device = MyApplication.getDevice();
        PmUser pmUser = MyApplication.getPmUser();
        // Sends the device name and id, the user's branch and the current time; restarting the
        // return timer keeps the buttons up.
        new CallAssistant(getApplicationContext(), this).execute(device._Name, device._ID, pmUser._BranchID, PmHelper.GetTimeInMillisNow());
        UserInteraction(false);
    }

    //---------------------------------------------------------//
    //------------------------ UNLOCK -------------------------//
    //---------------------------------------------------------//

    public void ShowUnlock() {
        GreyBgd.setVisibility(View.VISIBLE);
        UnlockLayout.setVisibility(View.VISIBLE);
        // Showing the panel again restarts its HIDE_UNLOCK_TIME timeout.
        longPressedhandler.removeCallbacks(hideUnlock);
        longPressedhandler.postDelayed(hideUnlock, HIDE_UNLOCK_TIME);
    }

    void HideUnlock() {
        longPressedhandler.removeCallbacks(hideUnlock);
        PassBox.setText("");
        UnlockLayout.setVisibility(View.INVISIBLE);
        GreyBgd.setVisibility(View.GONE);
    }

    /**
     * Unlock sequence (as AlarmActivity's): top-left, top-right, top-left, top-right, each tap
     * within 3000 ms of the previous one, in corner zones of 10% of each dimension. Any tap out of
     * order or outside a zone clears the list.
     */
    public void unlockPattern(MotionEvent e, int Measuredwidth, int Measuredheight, ArrayList unlockPatternCornersList) {
        try {
            // Measured from the last accepted corner tap; starting at 0 it fails for the first
            // tap, which needs no time check.
            boolean inTime = PmHelper.GetTimeInMillisNowLong() - lastCornerClickedTimestamp < 3000;
            // Example: on a 1920 x 1080 screen the top-left zone is x below 192 and y below 108,
            // and the top-right zone is x above 1728.
            if (e.getX() < Measuredwidth * 0.1 && e.getY() < Measuredheight * 0.1) {
                // A top-left tap is step three only after [0, 1] within time; any other top-left
                // tap starts over as [0], so a repeated first tap restarts the sequence.
                if (unlockPatternCornersList.size() == 2 && (int) unlockPatternCornersList.get(0) == 0
                        && (int) unlockPatternCornersList.get(1) == 1 && inTime) {
                    unlockPatternCornersList.add(2);
                } else {
                    unlockPatternCornersList.clear();
                    unlockPatternCornersList.add(0);
                }
                lastCornerClickedTimestamp = PmHelper.GetTimeInMillisNowLong();
            } else if (e.getX() > Measuredwidth - Measuredwidth * 0.1 && e.getY() < Measuredheight * 0.1) {
                if (unlockPatternCornersList.size() == 1 && (int) unlockPatternCornersList.get(0) == 0 && inTime) {
                    unlockPatternCornersList.add(1);
                    lastCornerClickedTimestamp = PmHelper.GetTimeInMillisNowLong();
                } else if (unlockPatternCornersList.size() == 3 && inTime) {
                    unlockPatternCornersList.clear();
                    ShowUnlock();
                } else {
                    unlockPatternCornersList.clear();
                }
            } else {
                unlockPatternCornersList.clear();
            }
        } catch (Exception j) {
            j.printStackTrace();
        }
    }

    /** The right password (the user's, decrypted) stops the lock and opens the main menu. */
    void Unlock() {
        String password = null;
        try {
            // If decryption fails the password stays null, and equals(null) is false, so every
            // entry is then refused.
            password = EncryptionUtility.decrypt(MyApplication.getPmUser()._Password, EncryptionUtility.key);
        } catch (Exception ex) {
        }
        if (PassBox.getText().toString().trim().equals(password)) {
            HideUnlock();
            // finish() after PmHelper.Unlock closes the show; onPause then stops it.
            PmHelper.Unlock(this);
            finish();
        } else {
            PassBox.setText("");
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle("Info")
                    .setMessage("Wrong Password. Try again.")
                    .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    //---------------------------------------------------------//
    //------------------------ SLEEP --------------------------//
    //---------------------------------------------------------//

    public void Go2Sleep() {
        // The sleep layer follows the SLEEPING preference on every resume.
        sleep_layout.setVisibility(Prefs.getBoolean(PDec.SLEEPING, false) ? View.VISIBLE : View.GONE);
    }

    public void WakeUpClick() {
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle("Wake Up")
                .setMessage("Wake up this device ?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    // SLEEP_FROM_BATTERY_LIMIT is cleared and the layer hidden before
                    // HandleMessages.wakeUp runs.
                    Prefs.setPref(PDec.SLEEP_FROM_BATTERY_LIMIT, false);
                    sleep_layout.setVisibility(View.GONE);
                    HandleMessages.wakeUp(getApplicationContext());
                })
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .show();
    }

    //---------------------------------------------------------//
    //------------ STREAM, PROOF OF PLAY, TV ADVISOR ----------//
    //---------------------------------------------------------//

    /** Plays the stream whose URL TcpDiscovery stored in STREAM_SERVER_IP (called from a socket thread). */
    public void PlayVideoStream() {
        runOnUiThread(() -> {
            // Runs on the UI thread, which all these view changes require. Rotation stops, and
            // when the stream ends VideoFinished goes on with the current slides.
            HandlerRotateImages.removeCallbacks(RunnableRotateImages);
            webViewLayout.setVisibility(View.GONE);
            linear_image.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
            videoShowing = true;
            // Already on the UI thread, so the setter is run directly before start().
            new VideoUriSetter(this, Uri.parse(Prefs.getString(PDec.STREAM_SERVER_IP, ""))).run();
            mVideoView.start();
        });
    }

    /** A proof-of-play row for the upload of the interval data. */
    public void addVideoProofOfPlay(String videoName) {
        // Records the current time, the video's name and a count of 1.
        DatabaseHandler.getInstance(getApplicationContext()).addProofOfPlay(new ProofOfPlay(PmHelper.GetTimeInMillisNow(), videoName, 1));
    }

    /** An ALIVE answer of the TV advisor. */
    public void updateTvAdvLocalStatus(TvAdvisorMessage message) {
        runOnUiThread(() -> tvAdvBorder.setVisibility(View.VISIBLE));
    }

    public void tvAdvChangeVideoSize(int width, int height, String deviceID) {
        // Replaces the video view's layout with a fixed size centered in the frame.
        runOnUiThread(() -> mVideoView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER)));
    }

    /** Plays the TV advisor's videos of that category (by ID or name). */
    public void changeVideoCategory(String category) {
        runOnUiThread(() -> {
            if (tvAdvisor == null || tvAdvisor.VideoCategories == null)
                return;
            for (VideoCategory videoCategory : tvAdvisor.VideoCategories) {
                // A category matches by ID or by name; the first match ends the search, and no
                // match or no videos leaves the show unchanged.
                if ((category.equals(videoCategory.ID) || category.equals(videoCategory.Name)) && videoCategory.Videos != null) {
                    ArrayList<Media> videos = new ArrayList<>();
                    for (application.classlib.Apps.TvAdvisor.Video video : videoCategory.Videos) {
                        Media media = new Media();
                        // Each video becomes a Media of type Video, so ShowSlide plays a file with
                        // its name if one exists, else its Path as a URI.
                        media._No = String.valueOf(video.No);
                        media._Name = video.Name;
                        media._Path = video.Path;
                        media._Type = "Video";
                        videos.add(media);
                    }
                    if (!videos.isEmpty())
                        ShowList(videos);
                    return;
                }
            }
        });
    }

    /** 0 plays the video's sound, any other source the content's background sounds. */
    public void changeAudioSrc(int audioSrc) {
        runOnUiThread(() -> {
            // Example: source 0 sets the video to full volume and stops the music; any other
            // source mutes the video and plays the music.
            float volume = audioSrc == 0 ? 1f : 0f;
            if (videoPlayer != null)
                videoPlayer.setVolume(volume, volume);
            PmHelper.SendBroadcast(MusicService.MY_ACTION, audioSrc == 0 ? MusicService.STOP : MusicService.PLAY, MusicService.MY_NOTIFICATION, this);
        });
    }

    /** Volume level 0-100 of the music stream. */
    public void changeAudioVol(int volume) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Integer arithmetic: with a maximum of 15, volume 50 gives 15 * 50 / 100 = 7.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume / 100, 0);
    }

    /** TvAdvApHandler's answer: the id of the advisor's Wi-Fi network it joined, or -1. */
    public void tvAdvApMustConnectedId(Integer netId) {
        tvAdvApNetId = netId;
    }

    //---------------------------------------------------------//

    class ShowReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Shows or hides the grey loading layer for PlayMeHelper's loader messages.
            if (BROADCAST_FILTER.equals(action)) {
                String message = intent.getStringExtra(BROADCAST_MESSAGE);
                if (PlayMeHelper.SHOW_LOADER_FROM_PLAYME.equals(message))
                    loadingGrayLayout.setVisibility(View.VISIBLE);
                else if (PlayMeHelper.HIDE_LOADER_FROM_PLAYME.equals(message))
                    loadingGrayLayout.setVisibility(View.GONE);
            } else if (MEDIA_ACTIVITY_NOTIFICATIONS_ACTION.equals(action)) {
                // Only a running show is reloaded; a paused one loads afresh when it comes back
                if (restart_show_message.equals(intent.getStringExtra(MSG_TO_MEDIA_ACTIVITY)) && content != null) {
                    StopShow();
                    StartShow();
                }
            } else if (ProductMeService.SCREENSHOT.equals(action)) {
                // The file is named after the content's settings name when there is one, else
                // after the prefix.
                String contentName = content != null && content._ContentSettings != null ? content._ContentSettings._ContentName : contentPrefix;
                // Android O and later use getBitmapFromView with this activity; older versions use
                // the view-drawing screenshot.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ScreenShotHelper.getBitmapFromView(main_relativeLayout, MediaActivity.this, getApplicationContext(), contentName);
                else
                    ScreenShotHelper.screenshot(main_relativeLayout, "screenshot", getApplicationContext(), contentName);
            }
        }
    }

    class ShowWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The address bar follows every page the WebView finishes loading.
            navAddress.setText(url);
            // Finishing the Yamaha app's page starts the UPnP search for its devices.
            if (url.equals(yamahaPage))
                UpnpHelper.findDevices();
        }
    }

    /** What an app's page calls (window.Android): the Yamaha music controls and the TV advisor group this device drives. */
    class AppPageInterface {
        /**
         * Android calls JavascriptInterface methods on a WebView background thread, not the UI
         * thread, so these UpnpHelper calls run off the UI thread.
         */
        @JavascriptInterface
        public void playMusic(String renderKey, String categoryId, String songName, String modelID) {
            UpnpHelper.getInst(getApplicationContext()).playMusic(renderKey, categoryId, songName, modelID);
        }

        @JavascriptInterface
        public void stopMusic() {
            UpnpHelper.getInst(getApplicationContext()).stopMusic();
        }

        @JavascriptInterface
        public void pauseStartMusic(boolean isPause) {
            UpnpHelper.getInst(getApplicationContext()).pauseStartMusic(isPause);
        }

        @JavascriptInterface
        public void nextSong() {
            UpnpHelper.getInst(getApplicationContext()).nextSong();
        }

        @JavascriptInterface
        public void previousSong() {
            UpnpHelper.getInst(getApplicationContext()).previousSong();
        }

        @JavascriptInterface
        public void seekSong(String value) {
            UpnpHelper.getInst(getApplicationContext()).seekSong(value);
        }

        @JavascriptInterface
        public void setVolume(int value) {
            UpnpHelper.getInst(getApplicationContext()).setVolume(value);
        }

        @JavascriptInterface
        public void muteSong(boolean state) {
            UpnpHelper.getInst(getApplicationContext()).muteSong(state);
        }

        @JavascriptInterface
        public void setSelectedId(String id) {
            // Stores the chosen TV advisor group; StartShow reads it when it next runs
            // TvAdvApHandler.
            PDec.TvAdvisorPrefs.setSelectedId(id);
        }
    }
}
