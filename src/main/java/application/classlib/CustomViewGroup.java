/*
 * Intercepts every touch event: onInterceptTouchEvent logs and returns true, so touches never
 * reach child views. onLayout positions nothing.
 */
package application.classlib;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class CustomViewGroup extends ViewGroup {

    public CustomViewGroup(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        Log.v("CustomViewGroup", "**********Intercepted");
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

}
