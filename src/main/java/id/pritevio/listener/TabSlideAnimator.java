package id.pritevio.listener;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

/**
 * Animate view moving in and out of the screen.
 */
public class TabSlideAnimator implements TabHost.OnTabChangeListener {

    private TabHost tabHost;
    private View currentView;
    private int lastTabIndex;

    // constructor, pass in the TabHost so we can inspect it to get the views.
    public TabSlideAnimator(TabHost _tabhost) {
        tabHost = _tabhost;
        // The starting view is captured here, so the tab host must already show a tab when this
        // listener is built.
        currentView = tabHost.getCurrentView();
    }

    // slide the view in from the right edge to its current position
    private Animation slideInFromRight() {
        // RELATIVE_TO_PARENT with 1.0 means one full parent width, so the view starts just off the
        // right edge.
        Animation slideInFromRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, +1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);

        return applyAnimation(slideInFromRight);
    }

    /**
     * All four slides share the same 240 ms accelerating timing, so outgoing and incoming views
     * move together.
     */
    private Animation applyAnimation(Animation animation) {
        animation.setDuration(240);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    // slide the view from its current position out to the right
    private Animation slideOutToRight() {
        Animation slideOutToRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, +1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        return applyAnimation(slideOutToRight);
    }

    private Animation slideInFromLeft() {
        // Starts one parent width to the left (-1.0) and ends in place.
        Animation slideInFromRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);

        return applyAnimation(slideInFromRight);
    }

    private Animation slideOutToLeft() {
        Animation slideOutToRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        return applyAnimation(slideOutToRight);
    }

    @Override
    public void onTabChanged(String tabId) {
        View newView = tabHost.getCurrentView();
        // lastTabIndex starts at 0; a higher tab slides leftward, and an equal or lower tab slides
        // rightward.
        if (tabHost.getCurrentTab() > lastTabIndex) {
            // We are sliding right
            // animate the currentView out to the left
            currentView.setAnimation(slideOutToLeft());
            // animate the newView in from the right
            newView.setAnimation(slideInFromRight());
        } else {
            currentView.setAnimation(slideOutToRight());
            newView.setAnimation(slideInFromLeft());
        }
        // The new view and index are kept so the next change animates out the view that is showing
        // now.
        currentView = newView;
        lastTabIndex = tabHost.getCurrentTab();
    }
}
