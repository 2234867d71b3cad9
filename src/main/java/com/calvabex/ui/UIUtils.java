/*
 * Static helpers used by the UI screens: painting the banner, tinting image buttons to show
 * whether they are enabled, mapping a text-size setting to a web view zoom, measuring the status
 * bar and screen, adding a clear button to edit texts, checking orientation and device, and
 * relaunching the section front. The only shared state is the zoom table, which is read by the
 * three text-size methods. Several helpers catch and print exceptions instead of throwing them.
 */
package com.calvabex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvabex.activity.SectionFront;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

public class UIUtils {
    
    // Text zoom percentages indexed by text size setting
    static final int[] arrWebViewTextZoomSize = { 100, 80, 100, 120, 140, 160, 180 };
    
    public static void paintBanner (final ImageView bannerImage, final View header) {
        
        try {
            bannerImage.setImageResource(R.drawable.banner_logo_image);
            header.setBackgroundColor(Color.WHITE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void updateImageButton (ImageView img, int resId, boolean isEnabled) {

        try {
            img.setImageResource(resId);

            if (isEnabled) {
                // Dark grey marks an enabled button and light grey a disabled one; SRC_ATOP
                // recolours only the image's non-transparent pixels.
                img.setColorFilter(0xFF444444, PorterDuff.Mode.SRC_ATOP);
            }
            else {
                img.setColorFilter(0xFFAAAAAA, PorterDuff.Mode.SRC_ATOP);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void setWebViewTextSize (WebSettings webViewSettings, int minusPlus) {
        try {
            // The setting indexes the zoom table directly, so setting 3 gives 120 percent; an
            // index outside 0 to 6 throws, is caught and printed, and leaves the zoom unchanged.
            webViewSettings.setTextZoom(arrWebViewTextZoomSize[minusPlus]);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static int getWebViewMaxTextSize () {
        // The top setting is the last index, 6 (180 percent); with the minimum at 1 (80 percent),
        // entry 0 lies outside this range.
        return arrWebViewTextZoomSize.length - 1;
    }
    
    public static int getWebViewMinTextSize () {
        return 1;
    }

    public static int getStatusBarHeight (Context ctx) {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimen, which sends control to the
        // fallback below.
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = ctx.getResources().getDimensionPixelSize(resourceId);
        }
        else {
            // Get this by rect-ing our window
            Rect rectangle = new Rect();
            // The fallback needs ctx to be an Activity; any other context makes this cast throw,
            // and nothing here catches it.
            Window window = ((Activity)ctx).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // The top of the visible display frame is taken as the height the status bar uses
            // above the window.
            result = rectangle.top;
        }
        
        return result;
    } 
    
    public static void setEditTextClearButtonListener (EditText text) {
        try {
            // Hook the right drawable clear text button
            text.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean bHandled = false;
                    final int DRAWABLE_RIGHT = 2;

                    // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                    // right drawable.
                    Drawable right = ((EditText)v).getCompoundDrawables()[DRAWABLE_RIGHT];
                    if (right != null) {
                        // btnX is the drawable's left edge: with width 400, right padding 10 and a
                        // 32-pixel icon it is 358, so a touch past x 358 clears the text. Any
                        // action clears it, including the down event, and returning true consumes
                        // the event.
                        int btnX = v.getMeasuredWidth() - v.getPaddingRight() - right.getIntrinsicWidth();
                        if (event.getX() > btnX) {
                            ((EditText)v).setText("");
                            bHandled = true;
                        }
                    }

                    return bHandled;
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static int getLogicalScreenHeight (Activity a) {
        int logicalHeight;
        // Before this level, the display height comes from the older getHeight call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            final DisplayMetrics metrics = new DisplayMetrics();
            a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            logicalHeight = metrics.heightPixels;
        }
        else {
            logicalHeight = a.getWindowManager().getDefaultDisplay().getHeight();    
        }
        
        return logicalHeight;
    }
    
    public static boolean isKindleFire () {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }
    
    public static boolean isLandscape () {
        boolean isLandscape   = false;
        // Orientation is read from the application context's current configuration.
        Context context = MFApp.getMFAppContext();
        Configuration config  = context.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }
        
        return isLandscape;
    }
    
    public static void launchSectionFront (Activity callerActivity) {
        Log.w("", "launchSectionFront()");
        Intent i = new Intent(callerActivity, SectionFront.class);
        // CLEAR_TOP finishes any activities above an existing SectionFront in its task, so the
        // user returns to that front.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        callerActivity.startActivity(i);
    }
}
