/*
 * Turns fling gestures on a view into swipe-direction callbacks. onTouch passes every MotionEvent
 * to a GestureDetector, whose SwipeGestureListener compares the start and end points of a fling.
 * It picks the dominant axis and calls the abstract onSwipe with up, down, left or right. A fling
 * that is too short or too slow produces no callback.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

abstract class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context c) {
        gestureDetector = new GestureDetector(c, new SwipeGestureListener());
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum travel in pixels along the dominant axis, and minimum fling speed in pixels per
         * second along that axis.
         */
        private static final int SWIPE_THRESHOLD = 120;
        private static final int SWIPE_VELOCITY_THRESHOLD = 200;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on the down event makes onTouch report it as consumed, so the view
            // keeps delivering the rest of the gesture and onFling can fire.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Each difference is start minus end, so a positive value means the finger moved
                // up or left. Example: a fling from y=500 to y=300 at 800 px/s gives diffY=200 and
                // reports SWIPE_UP.
                float diffY = e1.getY() - e2.getY();
                float diffX = e1.getX() - e2.getX();
                // The axis with the larger travel decides. A diagonal fling counts only in its
                // dominant direction, and a tie goes to the horizontal branch.
                if (Math.abs(diffY) > Math.abs(diffX)) {
                    if (diffY > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_UP);
                    } else if (diffY < -SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_DOWN);
                    }
                } else {
                    if (diffX > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_LEFT);
                    } else if (diffX < -SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_RIGHT);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // the fling is never reported as consumed
            return false;
        }
    }

    public abstract void onSwipe(JalvilixVideoUI.SwipeDirection direction);

}
