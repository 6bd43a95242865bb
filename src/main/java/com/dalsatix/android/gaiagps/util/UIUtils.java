/*
 * Toast helpers whose overloads all lead to one private method that sets the length and an
 * optional centring. Panel helpers play an animation resource and set the visibility, but only
 * when the visibility actually changes. fadeView does the same with a 300 ms alpha animation.
 */
package com.dalsatix.android.gaiagps.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.dalsatix.android.gaiagps.beta.R;

/**
 * Toasts and panel animations. Every show or hide ends with the view at the asked visibility;
 * the animation only decorates the change.
 */
public class UIUtils {

	/**
	 * The resource overloads resolve the text first; all paths reach the private showDefaultToast.
	 */
	public static void showDefaultToast(Context context, int resId, boolean isLong) {
		showDefaultToast(context, context.getString(resId), isLong, false);
	}

	public static void showDefaultToast(Context context, int resId, boolean isLong, boolean centered) {
		showDefaultToast(context, context.getString(resId), isLong, centered);
	}

	public static void showDefaultToast(Context context, String text, boolean isLong) {
		showDefaultToast(context, text, isLong, false);
	}

	/**
	 * args fill the resource's format string, so "%d maps" with 3 shows "3 maps".
	 */
	public static void showFormattedDefaultToast(Context context, int resId, boolean isLong, Object... args) {
		showDefaultToast(context, String.format(context.getString(resId), args), isLong, false);
	}

	private static void showDefaultToast(Context context, String text, boolean isLong, boolean centered) {
		Toast toast = Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		if (centered) {
			// Without this the toast keeps the platform's default position.
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}

	/** Slides the view in from the bottom (isFromBottom) or the top. */
	public static void showPanel(Context context, View view, boolean isFromBottom) {
		setVisible(context, view, View.VISIBLE, isFromBottom ? R.anim.slide_in : R.anim.slide_in_top);
	}

	public static void hidePanel(Context context, View view, boolean isFromBottom) {
		// Slides out to the bottom or the top to match showPanel, and ends as GONE.
		setVisible(context, view, View.GONE, isFromBottom ? R.anim.slide_out : R.anim.slide_out_top);
	}

	/** Slides the view in sideways, from the right (isFromRight) or the left. */
	public static void showPanelH(Context context, View view, boolean isFromRight) {
		setVisible(context, view, View.VISIBLE, isFromRight ? R.anim.slide_in_right : R.anim.slide_in_left);
	}

	public static void hidePanelH(Context context, View view, boolean isFromRight) {
		setVisible(context, view, View.GONE, isFromRight ? R.anim.slide_out_right : R.anim.slide_out_left);
	}

	public static void fadeView(View view, int visibility, float fromAlpha, float toAlpha) {
		// A view already at the target visibility is left alone, so repeated calls do not replay
		// the fade.
		if (view.getVisibility() != visibility) {
			Animation fade = new AlphaAnimation(fromAlpha, toAlpha);
			fade.setDuration(300);
			// The animation starts before the visibility changes.
			view.startAnimation(fade);
			view.setVisibility(visibility);
		}
	}

	/**
	 * Shared by the four panel helpers; like fadeView, it does nothing when the visibility already
	 * matches.
	 */
	private static void setVisible(Context context, View view, int visibility, int animId) {
		if (view.getVisibility() != visibility) {
			view.startAnimation(AnimationUtils.loadAnimation(context, animId));
			view.setVisibility(visibility);
		}
	}
}
