/*
 * A HorizontalScrollView that caps fling speed and can report when scrolling ends by polling its
 * position. After startScrollerTask is called, a runnable compares scrollX every checkDelay
 * milliseconds. It fires the listener once when two samples match and then stops polling.
 */
package br.com.fenvofen.fenvofen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class OkeyHorizontalScroll extends HorizontalScrollView {

    /**
     * Largest fling velocity passed on to HorizontalScrollView, in either direction.
     */
    private int MAX_SCROLL_SPEED = 1000;
    private OnScrollStoppedListener onScrollStoppedListener;
    private int initialPosition;
    private int checkDelay = 100;

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    public OkeyHorizontalScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
        this.onScrollStoppedListener = listener;
    }

    private Runnable scrollerTask = new Runnable() {

        public void run() {

            int newPosition = getScrollX();
            // Unchanged scrollX across one 100 ms interval counts as stopped. The listener is
            // optional; if it is null, polling still ends.
            if (initialPosition - newPosition == 0) { // has stopped

                if (onScrollStoppedListener != null) {

                    onScrollStoppedListener.onScrollStopped();
                }
            } else {
                initialPosition = getScrollX();
                // Re-posts itself until the position settles.
                OkeyHorizontalScroll.this.postDelayed(scrollerTask, checkDelay);
            }
        }
    };

    public void startScrollerTask() {

        initialPosition = getScrollX();
        OkeyHorizontalScroll.this.postDelayed(scrollerTask, checkDelay);
    }

    @Override
    public void fling(int velocity) {
        // Keeps the sign and clamps the size: -2500 becomes -1000, while 300 stays 300.
        int topVelocityX = (int) (Math.min(Math.abs(velocity), MAX_SCROLL_SPEED) * Math.signum(velocity));
        super.fling(topVelocityX);
    }

}
