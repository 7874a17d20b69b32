/*
 * Turns touches on the media activity into actions. A press hides the social buttons and, in
 * five-second unlock mode, schedules the activity's long-press runnable. A release runs the corner
 * unlock check in four-corner mode, cancels the long press, hides animations, steps the image on a
 * wide enough horizontal swipe and reports the interaction. Apart from the press start position,
 * all state used here lives on the activity.
 */
package application.classlib;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import application.helpers.PDec;
import application.helpers.Prefs;
import application.productmedev.MediaActivity;

public class OnSwipeListener implements View.OnTouchListener {
    MediaActivity media;

    float SWIPE_THRESHOLD = 500;
    /**
     * baseX holds the X of the last down event; the up handler measures swipe distance from it.
     */
    float baseX, baseY;

    public OnSwipeListener(MediaActivity activity) {

        media = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent touchevent) {
        boolean consumed = false;

        switch (touchevent.getAction()) {

            case MotionEvent.ACTION_DOWN:

                media.HideSocialBtns();

                baseX = touchevent.getX();

                // The unlock mode defaults to FIVE_SEC when unset. In that mode the long-press
                // runnable is queued to fire after LONG_PRESS_TIME.
                if (Prefs.getString(PDec.UNLOCK_MODE, "FIVE_SEC").equals("FIVE_SEC")) {
                    media.longPressedhandler.postDelayed(media.longPressed, media.LONG_PRESS_TIME);
                }

                // consume the down event so the matching up event is delivered
                consumed = true;

                break;


            case MotionEvent.ACTION_UP:

                // The four-corner check runs on every release, before the swipe test, using the
                // activity's measured size and corner list.
                if (Prefs.getString(PDec.UNLOCK_MODE, "FIVE_SEC").equals("FOUR_CORNERS")) {
                    media.unlockPattern(touchevent, media.Measuredwidth, media.Measuredheight, media.unlockPatternCornersList);
                }

                // check for left/right swipe

                float x = touchevent.getX();
                float deltaX = x - baseX;
                // Cancels the pending long press on every release, so it fires only if the finger
                // stays down past the delay.
                media.longPressedhandler.removeCallbacks(media.longPressed);

                if (media.animations_visible) {
                    media.HideAnimations();
                }

                // A swipe needs horizontal travel above 7% of the measured width. On a view 1920
                // px wide that is more than 134.4 px. Rightward travel shows the previous image
                // and leftward travel the next.
                if (Math.abs(deltaX) > media.Measuredwidth * 0.07) {
                    if (deltaX > 0) {
                        // do right
                        this.onRightSwipe();
                        // consumed starts false on each call, so a release always returns false
                        // whether or not it was a swipe. Only the down event returns true.
                        consumed = false;
                    } else {
                        // do left
                        this.onLeftSwipe();
                        consumed = false;
                    }

                }

                // Reports the interaction to the activity after every release, whether or not it
                // was a swipe.
                media.UserInteraction(false);

                break;
        }

        return consumed;
    }

    public void onRightSwipe() {
        // changeImageFlag is cleared while the rotation is reset and the image is stepped, then
        // set again afterwards.
        media.changeImageFlag = false;
        // Drops any queued rotation run, then calls the runnable directly on this thread before
        // stepping to the previous image.
        media.HandlerRotateImages.removeCallbacks(media.RunnableRotateImages);
        media.RunnableRotateImages.run();
        media.getPreviousImage();
        media.changeImageFlag = true;
        Log.d("swipe","right");
    }

    public void onLeftSwipe() {
        media.changeImageFlag = false;
        // Same sequence as the right swipe, except that it steps to the next image.
        media.HandlerRotateImages.removeCallbacks(media.RunnableRotateImages);
        media.RunnableRotateImages.run();
        media.getNextImage();
        media.changeImageFlag = true;
        Log.d("swipe","left");

    }

    public void onUpSwipe() {

    }

    public void onDownSwipe() {

    }
}
