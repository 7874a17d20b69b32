/*
 * Connects a MediaActivity to the views of its layout and later disconnects it. bind goes through
 * a fixed list of 50 resource ids. For each id, the Finder looks the view up in source, and
 * castView converts it to the declared type of the matching target field and stores it there. The
 * quoted field name is used only as the label in any failure message. unbind sets the same 50
 * fields back to null in the same order. bind must run before the activity touches any of these
 * fields, and after unbind they stay null until the next bind.
 */
package application.productmedev;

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

import butterknife.ButterKnife;

/**
 * The class is generic on T, so bind and unbind accept MediaActivity or any subclass of it. Every
 * field it writes is read directly as target.x, so those fields must be visible to this package.
 */
public class MediaActivity$$ViewBinder<T extends MediaActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // A single scratch reference is reused for every lookup. It only carries the found view from
    // findRequiredView to castView on the next line.
    View view;
    // Each pair of lines must use the same id in both calls. The quoted label does not affect
    // which view is bound. A wrong label changes only the wording of a failure message, while a
    // wrong id binds a different view or fails the cast.
    view = finder.findRequiredView(source, R.id.main_framelayout, "field 'main_framelayout'");
    target.main_framelayout = finder.castView(view, R.id.main_framelayout, "field 'main_framelayout'");
    view = finder.findRequiredView(source, R.id.defaultContentBtn, "field 'DefaultContentBtn'");
    target.DefaultContentBtn = finder.castView(view, R.id.defaultContentBtn, "field 'DefaultContentBtn'");
    view = finder.findRequiredView(source, R.id.offersBtn, "field 'OffersBtn'");
    target.OffersBtn = finder.castView(view, R.id.offersBtn, "field 'OffersBtn'");
    // Here the field name differs from the id: WakeUpBtn is stored in WakeBtn. The label follows
    // the field, so a failure names WakeBtn. The same split between id and field holds for
    // PlayVideoBtn, SleepLayout and closeUnlockBtn below.
    view = finder.findRequiredView(source, R.id.WakeUpBtn, "field 'WakeBtn'");
    target.WakeBtn = finder.castView(view, R.id.WakeUpBtn, "field 'WakeBtn'");
    view = finder.findRequiredView(source, R.id.tagBtn, "field 'TagBtn'");
    target.TagBtn = finder.castView(view, R.id.tagBtn, "field 'TagBtn'");
    view = finder.findRequiredView(source, R.id.htmlBtn, "field 'HtmlBtn'");
    target.HtmlBtn = finder.castView(view, R.id.htmlBtn, "field 'HtmlBtn'");
    view = finder.findRequiredView(source, R.id.PlayVideoBtn, "field 'VideoButton'");
    target.VideoButton = finder.castView(view, R.id.PlayVideoBtn, "field 'VideoButton'");
    view = finder.findRequiredView(source, R.id.callAssistantBtn, "field 'CallAssistantButton'");
    target.CallAssistantButton = finder.castView(view, R.id.callAssistantBtn, "field 'CallAssistantButton'");
    view = finder.findRequiredView(source, R.id.GoHomeBtn, "field 'GoHomeBtn'");
    target.GoHomeBtn = finder.castView(view, R.id.GoHomeBtn, "field 'GoHomeBtn'");
    view = finder.findRequiredView(source, R.id.questionnarieBtn, "field 'QuestionnarieButton'");
    target.QuestionnarieButton = finder.castView(view, R.id.questionnarieBtn, "field 'QuestionnarieButton'");
    view = finder.findRequiredView(source, R.id.SocialmeBtn, "field 'SocialMeBtn'");
    target.SocialMeBtn = finder.castView(view, R.id.SocialmeBtn, "field 'SocialMeBtn'");
    view = finder.findRequiredView(source, R.id.FacebookBtn, "field 'FacebookBtn'");
    target.FacebookBtn = finder.castView(view, R.id.FacebookBtn, "field 'FacebookBtn'");
    view = finder.findRequiredView(source, R.id.YoutubeBtn, "field 'YoutubeBtn'");
    target.YoutubeBtn = finder.castView(view, R.id.YoutubeBtn, "field 'YoutubeBtn'");
    view = finder.findRequiredView(source, R.id.TwitterBtn, "field 'TwitterBtn'");
    target.TwitterBtn = finder.castView(view, R.id.TwitterBtn, "field 'TwitterBtn'");
    view = finder.findRequiredView(source, R.id.GooglePlusBtn, "field 'GooglePlusBtn'");
    target.GooglePlusBtn = finder.castView(view, R.id.GooglePlusBtn, "field 'GooglePlusBtn'");
    view = finder.findRequiredView(source, R.id.WebPageBtn, "field 'WebPageBtn'");
    target.WebPageBtn = finder.castView(view, R.id.WebPageBtn, "field 'WebPageBtn'");
    view = finder.findRequiredView(source, R.id.EshopBtn, "field 'EshopBtn'");
    target.EshopBtn = finder.castView(view, R.id.EshopBtn, "field 'EshopBtn'");
    // The type each view is cast to comes only from the field being assigned, through castView's
    // generic result. Changing a field's declared type therefore changes what the layout element
    // under that id must be.
    view = finder.findRequiredView(source, R.id.imageView, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.imageView, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.hand_swipe, "field 'hand_swipe'");
    target.hand_swipe = finder.castView(view, R.id.hand_swipe, "field 'hand_swipe'");
    view = finder.findRequiredView(source, R.id.errorText, "field 'errorText'");
    target.errorText = finder.castView(view, R.id.errorText, "field 'errorText'");
    view = finder.findRequiredView(source, R.id.btn_linear1, "field 'btn_linear1'");
    target.btn_linear1 = finder.castView(view, R.id.btn_linear1, "field 'btn_linear1'");
    view = finder.findRequiredView(source, R.id.SleepLayout, "field 'sleep_layout'");
    target.sleep_layout = finder.castView(view, R.id.SleepLayout, "field 'sleep_layout'");
    view = finder.findRequiredView(source, R.id.btn_linear, "field 'btn_linear'");
    target.btn_linear = finder.castView(view, R.id.btn_linear, "field 'btn_linear'");
    view = finder.findRequiredView(source, R.id.linear_image, "field 'linear_image'");
    target.linear_image = finder.castView(view, R.id.linear_image, "field 'linear_image'");
    view = finder.findRequiredView(source, R.id.tvAdvBorder, "field 'tvAdvBorder'");
    target.tvAdvBorder = finder.castView(view, R.id.tvAdvBorder, "field 'tvAdvBorder'");
    view = finder.findRequiredView(source, R.id.navGo, "field 'navGo'");
    target.navGo = finder.castView(view, R.id.navGo, "field 'navGo'");
    view = finder.findRequiredView(source, R.id.navForward, "field 'navForward'");
    target.navForward = finder.castView(view, R.id.navForward, "field 'navForward'");
    view = finder.findRequiredView(source, R.id.navBack, "field 'navBack'");
    target.navBack = finder.castView(view, R.id.navBack, "field 'navBack'");
    view = finder.findRequiredView(source, R.id.navHome, "field 'navHome'");
    target.navHome = finder.castView(view, R.id.navHome, "field 'navHome'");
    view = finder.findRequiredView(source, R.id.webViewNavLayout, "field 'webViewNavLayout'");
    target.webViewNavLayout = finder.castView(view, R.id.webViewNavLayout, "field 'webViewNavLayout'");
    view = finder.findRequiredView(source, R.id.webViewLayout, "field 'webViewLayout'");
    target.webViewLayout = finder.castView(view, R.id.webViewLayout, "field 'webViewLayout'");
    view = finder.findRequiredView(source, R.id.navAddress, "field 'navAddress'");
    target.navAddress = finder.castView(view, R.id.navAddress, "field 'navAddress'");
    view = finder.findRequiredView(source, R.id.overlayImg, "field 'overlayImg'");
    target.overlayImg = finder.castView(view, R.id.overlayImg, "field 'overlayImg'");
    view = finder.findRequiredView(source, R.id.versionText, "field 'versionText'");
    target.versionText = finder.castView(view, R.id.versionText, "field 'versionText'");
    view = finder.findRequiredView(source, R.id.userNameTextView, "field 'userNameTextView'");
    target.userNameTextView = finder.castView(view, R.id.userNameTextView, "field 'userNameTextView'");
    view = finder.findRequiredView(source, R.id.main_relativeLayout, "field 'main_relativeLayout'");
    target.main_relativeLayout = finder.castView(view, R.id.main_relativeLayout, "field 'main_relativeLayout'");
    view = finder.findRequiredView(source, R.id.social_layout, "field 'social_layout'");
    target.social_layout = finder.castView(view, R.id.social_layout, "field 'social_layout'");
    view = finder.findRequiredView(source, R.id.UnlockLayout, "field 'UnlockLayout'");
    target.UnlockLayout = finder.castView(view, R.id.UnlockLayout, "field 'UnlockLayout'");
    view = finder.findRequiredView(source, R.id.GreyBgd, "field 'GreyBgd'");
    target.GreyBgd = finder.castView(view, R.id.GreyBgd, "field 'GreyBgd'");
    view = finder.findRequiredView(source, R.id.loadingGrayLayout, "field 'loadingGrayLayout'");
    target.loadingGrayLayout = finder.castView(view, R.id.loadingGrayLayout, "field 'loadingGrayLayout'");
    // The id chosen here must refer to an element whose class fits the field's declared type.
    // Otherwise castView fails at bind time rather than at the first use of the field.
    view = finder.findRequiredView(source, R.id.loadingGrayLayoutProgBar, "field 'loadingGrayLayoutProgBar'");
    target.loadingGrayLayoutProgBar = finder.castView(view, R.id.loadingGrayLayoutProgBar, "field 'loadingGrayLayoutProgBar'");
    view = finder.findRequiredView(source, R.id.PassBox, "field 'PassBox'");
    target.PassBox = finder.castView(view, R.id.PassBox, "field 'PassBox'");
    view = finder.findRequiredView(source, R.id.UnlockBtn, "field 'UnlockBtn'");
    target.UnlockBtn = finder.castView(view, R.id.UnlockBtn, "field 'UnlockBtn'");
    view = finder.findRequiredView(source, R.id.closeUnlockBtn, "field 'CancelUnlockBtn'");
    target.CancelUnlockBtn = finder.castView(view, R.id.closeUnlockBtn, "field 'CancelUnlockBtn'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.progressBarLayout, "field 'progressBarLayout'");
    target.progressBarLayout = finder.castView(view, R.id.progressBarLayout, "field 'progressBarLayout'");
    // The field types decide the checks here. If the layout puts a different class under webView
    // or surfaceView, bind stops at these lines.
    view = finder.findRequiredView(source, R.id.webView, "field 'webView'");
    target.webView = finder.castView(view, R.id.webView, "field 'webView'");
    view = finder.findRequiredView(source, R.id.surfaceView, "field 'surfaceView'");
    target.surfaceView = finder.castView(view, R.id.surfaceView, "field 'surfaceView'");
    view = finder.findRequiredView(source, R.id.noSignalTextView, "field 'noSignalTextView'");
    target.noSignalTextView = finder.castView(view, R.id.noSignalTextView, "field 'noSignalTextView'");
    view = finder.findRequiredView(source, R.id.noSignalImageview, "field 'noSignalImageview'");
    target.noSignalImageview = finder.castView(view, R.id.noSignalImageview, "field 'noSignalImageview'");
  }

  /**
   * unbind only drops the activity's references, in the same order bind set them. It does not
   * touch the views themselves or any listeners on them. Any of these fields read afterwards is
   * null until bind runs again.
   */
  @Override
  public void unbind(T target) {
    // A field added to bind must also be cleared here. Otherwise it keeps pointing at its old view
    // after unbind.
    target.main_framelayout = null;
    target.DefaultContentBtn = null;
    target.OffersBtn = null;
    target.WakeBtn = null;
    target.TagBtn = null;
    target.HtmlBtn = null;
    target.VideoButton = null;
    target.CallAssistantButton = null;
    target.GoHomeBtn = null;
    target.QuestionnarieButton = null;
    target.SocialMeBtn = null;
    target.FacebookBtn = null;
    target.YoutubeBtn = null;
    target.TwitterBtn = null;
    target.GooglePlusBtn = null;
    target.WebPageBtn = null;
    target.EshopBtn = null;
    target.imageView = null;
    target.hand_swipe = null;
    target.errorText = null;
    target.btn_linear1 = null;
    target.sleep_layout = null;
    target.btn_linear = null;
    target.linear_image = null;
    target.tvAdvBorder = null;
    target.navGo = null;
    target.navForward = null;
    target.navBack = null;
    target.navHome = null;
    target.webViewNavLayout = null;
    target.webViewLayout = null;
    target.navAddress = null;
    target.overlayImg = null;
    target.versionText = null;
    target.userNameTextView = null;
    target.main_relativeLayout = null;
    target.social_layout = null;
    target.UnlockLayout = null;
    target.GreyBgd = null;
    target.loadingGrayLayout = null;
    target.loadingGrayLayoutProgBar = null;
    target.PassBox = null;
    target.UnlockBtn = null;
    target.CancelUnlockBtn = null;
    target.progressBar = null;
    target.progressBarLayout = null;
    target.webView = null;
    target.surfaceView = null;
    target.noSignalTextView = null;
    target.noSignalImageview = null;
  }
}
