/*
 * Keeps at most one MREC MaxAdView on the Unity activity, with all view work done inside
 * runOnUiThread. createMRec destroys any earlier view and builds a new one. It places the view
 * inside a full-screen RelativeLayout using a position string, dp offsets and display-cutout
 * insets, then loads it. The view starts hidden with auto refresh stopped, and showMRec and
 * hideMRec switch both. Inside a UI-thread lambda, runOnUiThread runs at once, so the nested
 * destroy and position calls finish before loadAd.
 */
package by.pellevan.max;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.unity3d.player.UnityPlayer;

public class SayMaxMrec implements
		MaxAdViewAdListener
{
	public static SayMaxMrec instance = new SayMaxMrec();

	static Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}

	private MaxAdView adView;

	public void createMRec(final String adUnitId, final String position, final float xOffset, final float yOffset) {
		// Only an empty id returns early; a null id still goes on to build a view.
		if (adUnitId != null && adUnitId.isEmpty()) return;
		getActivity().runOnUiThread(() -> {
			// A MREC made before is destroyed and detached first, so only one stays.
			destroyMRec();
			adView = new MaxAdView(adUnitId, MaxAdFormat.MREC, getActivity());
			adView.setListener(instance);
			updateMRecPosition(position, xOffset, yOffset);
			if (adView != null) {
				adView.loadAd();
			}
		});
	}

	// Attaches the view on first call only; it stays hidden until showMRec.
	public void updateMRecPosition(final String position, final float xOffset, final float yOffset)
	{
		getActivity().runOnUiThread(() -> {
			if (adView == null) {
				return;
			}

			// Placement happens only while the view has no parent, so once it is attached, later
			// calls leave its position unchanged until createMRec builds a new view.
			if (adView.getParent() == null)
			{
				RelativeLayout rl = new RelativeLayout(getActivity());
				getActivity().addContentView(rl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				                                                               LinearLayout.LayoutParams.MATCH_PARENT));
				rl.addView(adView);

				// Offsets are cut to whole dp before conversion, so 10.7 becomes 10 dp, which is
				// 20 px at density 2.
				Point margins = new Point(AppLovinSdkUtils.dpToPx(getActivity(), (int) xOffset),
				                          AppLovinSdkUtils.dpToPx(getActivity(), (int) yOffset));

				RelativeLayout parent = (RelativeLayout) adView.getParent();

				Rect displayFrame = new Rect();
				parent.getWindowVisibleDisplayFrame(displayFrame);

				// MREC size (300x250 dp) in pixels
				int adWidth = AppLovinSdkUtils.dpToPx(getActivity(), 300);
				int adHeight = AppLovinSdkUtils.dpToPx(getActivity(), 250);

				// addView into a RelativeLayout gave the view RelativeLayout params, which makes
				// this cast valid.
				RelativeLayout.LayoutParams adLp = (RelativeLayout.LayoutParams) adView.getLayoutParams();
				adLp.height = adHeight;
				adView.setLayoutParams(adLp);
				adView.setRotation(0);
				adView.setTranslationX(0);

				adLp.setMargins(0, 0, 0, 0);

				// Offsets shift only the left and top margins, while right and bottom take only
				// the cutout insets. For example, xOffset 10 at density 2 with no cutout gives a
				// left margin of 20 px.
				final int left = margins.x + getSafeInsets().left;
				final int top = margins.y + getSafeInsets().top;
				final int right = getSafeInsets().right;
				final int bottom = getSafeInsets().bottom;
				int gravity = 0;

				// An exact case-insensitive "centered" centres the view on both axes. Every other
				// value is matched case-sensitively by substring.
				if ("centered".equalsIgnoreCase(position))
				{
					adLp.width = adWidth;
					gravity = Gravity.CENTER;
				}
				else
				{
					if (position.contains("top")) {
						gravity = Gravity.TOP;
					} else if (position.contains("bottom")) {
						gravity = Gravity.BOTTOM;
					}

					// For "top_center" the gravity becomes TOP|CENTER_HORIZONTAL. For
					// "center_left" it becomes CENTER_HORIZONTAL|CENTER_VERTICAL|LEFT and the
					// parent background turns transparent.
					if (position.contains("center")) {
						gravity |= Gravity.CENTER_HORIZONTAL;
						adLp.width = adWidth;
						boolean isLeft = position.contains("left");
						boolean isRight = position.contains("right");
						if (isLeft || isRight) {
							gravity |= Gravity.CENTER_VERTICAL;
							if (position.contains("left")) {
								gravity |= Gravity.LEFT;
							} else {
								gravity |= Gravity.RIGHT;
							}
							parent.setBackgroundColor(Color.TRANSPARENT);
						}
					} else {
						// For "bottom_right" the gravity is BOTTOM|RIGHT. Every branch sets the
						// width to the 300 dp MREC width.
						adLp.width = adWidth;
						if (position.contains("left")) {
							gravity |= Gravity.LEFT;
						} else if(position.contains("right")) {
							gravity |= Gravity.RIGHT;
						}
					}

				}
				adLp.setMargins(left, top, right, bottom);

				// The wrapping RelativeLayout's gravity is what places the view on screen.
				parent.setGravity(gravity);
				adView.setVisibility(View.GONE);
				stopAutoRefresh(adView);
			}
		});
	}

	public void showMRec()
	{
		getActivity().runOnUiThread(() -> {
			if (adView != null) {
				adView.setVisibility(View.VISIBLE);
				adView.startAutoRefresh();
			}
		});
	}

	public void hideMRec()
	{
		getActivity().runOnUiThread(() -> {
			if (adView != null) {
				adView.setVisibility(View.GONE);
				stopAutoRefresh(adView);
			}
		});
	}

	public void destroyMRec()
	{
		getActivity().runOnUiThread(() -> {
			if (adView != null) {
				adView.destroy();
				// The container is the full-screen RelativeLayout added during placement, and
				// removing it from its parent also drops that wrapper.
				View container = (View) adView.getParent();
				if (container != null) {
					((ViewGroup) container.getParent()).removeView(container);
				}
				// Clearing the field makes later show, hide and position calls do nothing until
				// createMRec runs again.
				adView = null;
			}
		});
	}

	private void stopAutoRefresh(MaxAdView adView) {
		// The SDK extra parameter is set before stopAutoRefresh, so it is already in place when
		// the stop is requested.
		adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
		adView.stopAutoRefresh();
	}

	@Override
	public void onAdExpanded(MaxAd ad)  {
		SayMaxManager.SendEventToUnityMaxMediation("OnMRecAdExpandedEvent", ad, null);
	}

	@Override
	public void onAdCollapsed(MaxAd ad) {
		SayMaxManager.SendEventToUnityMaxMediation("OnMRecAdCollapsedEvent", ad, null);
	}

	@Override
	public void onAdLoaded(MaxAd ad) {
		SayMaxManager.SendEventToUnityMaxMediation("OnMRecAdLoadedEvent", ad, null);
	}

	/**
	 * Display, hide and display-failure callbacks forward no event.
	 */
	@Override
	public void onAdDisplayed(MaxAd ad) {}

	@Override
	public void onAdHidden(MaxAd ad) {}

	@Override
	public void onAdClicked(MaxAd ad) {
		SayMaxManager.SendEventToUnityMaxMediation("OnMRecAdClickedEvent", ad, null);
	}

	@Override
	public void onAdLoadFailed(String adUnitId, MaxError error) {
		SayMaxManager.SendEventToUnityMaxMediation("OnMRecAdLoadFailedEvent", null, error);
	}

	@Override
	public void onAdDisplayFailed(MaxAd ad, MaxError error) {}

	/**
	 * Pixel safe-area insets, all zero unless a display cutout reports values.
	 */
	private static class Insets {
		int top, left, bottom, right;
	}

	private static Insets getSafeInsets() {
		Insets insets = new Insets();
		// Below API 28, or with no window, root insets or cutout, every inset stays zero.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			Window window = getActivity().getWindow();
			if (window == null){
				return insets;
			}

			WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
			if (windowInsets == null){
				return insets;
			}
			DisplayCutout cutout = windowInsets.getDisplayCutout();
			if (cutout == null) {
				return insets;
			}
			insets.left = cutout.getSafeInsetLeft();
			insets.top = cutout.getSafeInsetTop();
			insets.right = cutout.getSafeInsetRight();
			insets.bottom = cutout.getSafeInsetBottom();
		}
		return insets;
	}
}
