/*
 * Turns touch events on a view into VideoPlayer actions by passing them to a GestureDetector whose
 * listener is the inner GestureListener. Taps, double taps, long presses and the initial down go
 * straight to the player. Drags go through onScroll and quick flicks through onFling, and both
 * pick a direction by comparing horizontal and vertical travel since the finger went down.
 * Vertical drags are split by screen half, with the right half changing brightness and the left
 * half volume. The companion constants set the pixel and speed thresholds.
 */
package com.norbelix.vplayer.helper

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.norbelix.vplayer.ui.videoPlayer.VideoPlayer
import kotlin.math.abs

open class OnSwipeTouchListener(private val player: VideoPlayer) : View.OnTouchListener {

    /**
     * GestureDetector needs a Context, so the player serves as both that context and the target of
     * every callback.
     */
    private val gestureDetector: GestureDetector = GestureDetector(player, GestureListener())

    /**
     * The detector's result is returned as is, and the view keeps receiving a gesture only if this
     * returns true for the down event.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)

    private fun onScrollVolumeUp() {
        player.scrollVolumeUp()
    }

    private fun onScrollVolumeDown() {
        player.scrollVolumeDown()
    }

    private fun onScrollBrightnessUp() {
        player.scrollBrightnessUp()
    }

    private fun onScrollBrightnessDown() {
        player.scrollBrightnessDown()
    }

    private fun onScrollLeft() {
        player.scrollLeft()
    }

    private fun onScrollRight() {
        player.scrollRight()
    }

    fun onSwipeRight() {
        player.swipeRight()
    }

    fun onSwipeLeft() {
        player.swipeLeft()
    }

    fun onSwipeTop() {
        player.swipeUp()
    }

    fun onSwipeBottom() {
        player.swipeDown()
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true claims the gesture. With false, the view would get no further move or up
         * events, so the scroll, fling and tap callbacks would never fire.
         */
        override fun onDown(e: MotionEvent): Boolean {
            player.onActionDown()
            return true
        }

        override fun onDoubleTap(e: MotionEvent?): Boolean {
            super.onDoubleTap(e)
            player.onDoubleTap()
            return true
        }

        override fun onLongPress(e: MotionEvent?) {
            super.onLongPress(e)
            player.onLongPress()
        }

        /**
         * The player decides whether the tap counts as handled.
         */
        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            super.onSingleTapUp(e)
            return player.onSingleTap()
        }


        /**
         * e1 is the down event and e2 the current one, so diffX and diffY are the total travel,
         * while distanceX and distanceY are only the step since the last callback. This runs on
         * every move, so once a drag passes the threshold, each further step larger than 10 px
         * calls the player again.
         */
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            super.onScroll(e1, e2, distanceX, distanceY)
            try {
                val diffY = e2!!.y - e1!!.y
                val diffX = e2.x - e1.x
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > SWIPE_THRESHOLD && abs(distanceX) > SCROLL_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onScrollRight()
                            return true
                        } else {
                            onScrollLeft()
                            return true
                        }
                    }
                } else {
                    // Vertical drags need 200 px of travel, far more than the 20 px for horizontal
                    // ones. Screen y grows downward, so diffY > 0 means a downward drag: on a 1080
                    // px wide screen, a drag that starts at x = 900 and moves 250 px down lowers
                    // brightness.
                    if (abs(diffY) > SCROLL_THRESHOLD && abs(distanceY) > SCROLL_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            if (e1.x > player.getScreenWidth() / 2) {
                                onScrollBrightnessDown()
                                return true
                            } else {
                                onScrollVolumeDown()
                                return true
                            }
                        } else {
                            if (e1.x > player.getScreenWidth() / 2) {
                                onScrollBrightnessUp()
                                return true
                            } else {
                                onScrollVolumeUp()
                                return true
                            }
                        }
                    }
                }
            } catch (exception: Exception) {
                // A null event makes the !! throw; the error is printed and the drag is reported
                // as not handled.
                exception.printStackTrace()
            }
            return false
        }

        override fun onFling(
            e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float
        ): Boolean {
            try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                // Velocities are in pixels per second, so the limit of 20 passes almost any fling
                // once the finger has moved more than 20 px. For example, 30 px to the right at
                // 500 px/s counts as a right swipe.
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight()
                            return true
                        } else {
                            onSwipeLeft()
                            return true
                        }
                    }
                } else {
                    if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeBottom()
                            return true
                        } else {
                            onSwipeTop()
                            return true
                        }
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return false
        }
    }

    /**
     * Distances are in pixels, and SWIPE_THRESHOLD is shared by horizontal scrolls and all flings.
     */
    companion object {
        private const val SWIPE_THRESHOLD = 20
        private const val SWIPE_VELOCITY_THRESHOLD = 20
        private const val SCROLL_VELOCITY_THRESHOLD = 10
        private const val SCROLL_THRESHOLD = 200
    }
}
