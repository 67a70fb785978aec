// Stand-in for the CarouselView library's CarouselView: a horizontal pager with one ImageView per
// page, each as wide as the carousel, filled by the ImageListener; a drag or fling settles on a
// page, and a tap on a page reports its position to the ImageClickListener.
package com.synnapps.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The library's CarouselView is a FrameLayout around a ViewPager with a page indicator and, by
 * default, automatic sliding; this scroll view draws no indicator and moves only when dragged or
 * flung.
 */
public class CarouselView extends HorizontalScrollView {
    private final LinearLayout pages;
    private int pageCount;
    private ImageListener imageListener;
    private ImageClickListener imageClickListener;
    private boolean flung;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.HORIZONTAL);
        addView(pages, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        buildPages();
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        buildPages();
    }

    public void setImageClickListener(ImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    private void buildPages() {
        pages.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            final int position = i;
            ImageView page = new ImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageClickListener != null) {
                        imageClickListener.onClick(position);
                    }
                }
            });
            pages.addView(page, new LinearLayout.LayoutParams(Math.max(getWidth(), 1), LayoutParams.MATCH_PARENT));
            if (imageListener != null) {
                imageListener.setImageForPosition(position, page);
            }
        }
        scrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (width > 0) {
            for (int i = 0; i < pages.getChildCount(); i++) {
                pages.getChildAt(i).getLayoutParams().width = width;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        flung = false;
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (!flung && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            settle(0);
        }
        return handled;
    }

    @Override
    public void fling(int velocityX) {
        flung = true;
        settle(velocityX);
    }

    /** Scrolls to the nearest page, or the next page in the direction of a fling. */
    private void settle(int velocityX) {
        int pageWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (pageWidth <= 0 || pageCount == 0) {
            return;
        }
        int page = Math.round(getScrollX() / (float) pageWidth);
        if (velocityX > 0) {
            page = getScrollX() / pageWidth + 1;
        } else if (velocityX < 0) {
            page = getScrollX() / pageWidth;
        }
        page = Math.max(0, Math.min(pageCount - 1, page));
        smoothScrollTo(page * pageWidth, 0);
    }
}
