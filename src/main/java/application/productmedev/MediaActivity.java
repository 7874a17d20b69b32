package application.productmedev;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;

import application.classlib.Apps.TvAdvisor.TvAdvisorMessage;

import butterknife.ButterKnife;

/**
 * The show screen: plays the synced content (images, videos, HTML) with its buttons and unlock.
 */
public class MediaActivity extends Activity {

    public static MediaActivity inst;
    public static VideoView mVideoView;

    public static final String BROADCAST_FILTER = "MEDIA_ACTIVITY_BROADCAST_FILTER";
    public static final String BROADCAST_MESSAGE = "MEDIA_ACTIVITY_BROADCAST_MESSAGE";
    public static final String MEDIA_ACTIVITY_NOTIFICATIONS_ACTION = "MEDIA_ACTIVITY_NOTIFICATIONS_ACTION";
    public static final String MSG_TO_MEDIA_ACTIVITY = "MSG_TO_MEDIA_ACTIVITY";
    public static final String restart_show_message = "restart_show_message";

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

    public Handler longPressedhandler = new Handler();
    public Runnable longPressed;
    public int LONG_PRESS_TIME = 3000;
    public int Measuredwidth = 0;
    public int Measuredheight = 0;
    public ArrayList unlockPatternCornersList = new ArrayList();
    public boolean animations_visible = false;
    public boolean changeImageFlag = true;
    public Handler HandlerRotateImages = new Handler();
    public Runnable RunnableRotateImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        ButterKnife.bind(this);
        inst = this;
    }

    public void updateTvAdvLocalStatus(TvAdvisorMessage message) {
    }

    public void tvAdvChangeVideoSize(int width, int height, String deviceID) {
    }

    public void changeVideoCategory(String category) {
    }

    public void changeAudioSrc(int audioSrc) {
    }

    public void changeAudioVol(int volume) {
    }

    public void PlayVideoStream() {
    }

    public void addVideoProofOfPlay(String videoName) {
    }

    public boolean getShowDetailsForStateLogs() {
        return inst != null;
    }

    public void tvAdvApMustConnectedId(Integer netId) {
    }

    public void HideSocialBtns() {
    }

    public void unlockPattern(MotionEvent event, int width, int height, ArrayList cornersList) {
    }

    public void HideAnimations() {
    }

    public void UserInteraction(boolean interacting) {
    }

    public void getPreviousImage() {
    }

    public void getNextImage() {
    }
}
