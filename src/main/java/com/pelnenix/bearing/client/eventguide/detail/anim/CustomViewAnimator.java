/*
 * Drives height, width and alpha animations of Android views with ValueAnimator, each lasting 750
 * ms. Size animations write each animated value into the view's LayoutParams and call
 * requestLayout on every frame. Public entry points post their work to the view's message queue,
 * so measuring and animating happen in a later pass of the UI thread. Width and fade methods chain
 * together: fadeIn with expand grows the width and then fades in, fadeOut fades and then shrinks
 * the width, and fadeOutAndIn hides the old view before fading in the new one. One expanding flag
 * per instance makes expandHeight ignore new requests while an expansion is running.
 */
package com.pelnenix.bearing.client.eventguide.detail.anim;

import android.animation.ValueAnimator;
import android.view.View;

public class CustomViewAnimator {
    /**
     * Set when an expandHeight animation is scheduled and cleared only when a frame reaches the
     * target height; while it is set, further expandHeight calls on this instance do nothing.
     */
    private boolean expanding;

    /**
     * Passes -1 so the target height comes from an unconstrained measure of the view.
     */
    public void expandHeight(View v) {
        expandHeight(v, -1);
    }

    /**
     * A negative height means "measure the view"; any other value is used as the final height in
     * pixels. Null views and calls made during an expansion are ignored.
     */
    public void expandHeight(final View view, final int height) {
        if (view != null && !expanding) {
            expanding = true;

            // Posting defers the measure and the animator start to the view's message queue on the
            // UI thread, after work already queued there.
            view.post(new Runnable() {
                @Override
                public void run() {
                    final int currentHeight;
                    if (height < 0) {
                        // UNSPECIFIED lets the view report its full content height whatever its
                        // current LayoutParams say, so a view collapsed to height 0 still measures
                        // to its wrapped height.
                        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        currentHeight = view.getMeasuredHeight();
                    } else {
                        currentHeight = height;
                    }

                    ValueAnimator va = ValueAnimator.ofInt(0, currentHeight);
                    va.setDuration(750);

                    if (view.getLayoutParams() != null) {
                        // Zeroing the height before making the view visible keeps it from showing
                        // at full size before the first frame.
                        view.getLayoutParams().height = 0;
                    }
                    view.setVisibility(View.VISIBLE);

                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value;

                            value = (Integer) animation.getAnimatedValue();
                            if(value != null) {
                                view.getLayoutParams().height = value;
                                // Only the last frame equals the target (0..240 ends at 240), so
                                // the flag is released when the animation completes.
                                if (value == currentHeight) {
                                    expanding = false;
                                }
                                view.requestLayout();
                            }
                        }
                    });
                    va.start();
                }
            });
        }
    }

    /**
     * Shrinks to zero from the view's measured height.
     */
    public void shrinkHeight(View v) {
        shrinkHeight(v, -1);
    }

    /**
     * Animates from the given or measured height down to 0 and ends with the view INVISIBLE;
     * unlike expandHeight there is no in-progress guard, so overlapping calls each start an
     * animator.
     */
    public void shrinkHeight(final View view, final int height) {
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    final int currentHeight;

                    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    if (height < 0)
                    {
                        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        currentHeight = view.getMeasuredHeight();
                    } else {
                        currentHeight = height;
                    }

                    ValueAnimator va = ValueAnimator.ofInt(currentHeight, 0);
                    va.setDuration(750);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value;
                            value = (Integer) animation.getAnimatedValue();
                            if (view.getLayoutParams() != null
                                    && value != null)
                            {
                                view.getLayoutParams().height = value;
                                // INVISIBLE rather than GONE keeps the view in layout, where its
                                // height is already 0.
                                if (value == 0) {
                                    view.setVisibility(View.INVISIBLE);
                                }
                            }
                            view.requestLayout();
                        }
                    });
                    va.start();
                }
            });
        }
    }

    /**
     * The target width comes from an unconstrained measure of the view, as in expandHeight, so a
     * view collapsed by shrinkWidth grows back to its full content width. When the width reaches
     * its target, the alpha fade-in starts.
     */
    private void expandWidth(final View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int currentWidth = view.getMeasuredWidth();

        ValueAnimator va = ValueAnimator.ofInt(0, currentWidth);
        va.setDuration(750);
        if (view.getLayoutParams() != null)
        {
            view.getLayoutParams().width = 0;
        }

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value;

                value = (Integer) animation.getAnimatedValue();
                if(value != null) {
                    view.getLayoutParams().width = value;
                    if (value == currentWidth) {
                        fadeIn(view);
                    }
                }
                view.requestLayout();
            }
        });
        va.start();
    }

    /**
     * Starts from the width recorded by the view's last measure pass, animates it to 0, and sets
     * GONE at the end so the view leaves layout.
     */
    private void shrinkWidth(final View view) {
        final int currentWidth = view.getMeasuredWidth();
        ValueAnimator va = ValueAnimator.ofInt(currentWidth, 0);


        va.setDuration(750);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value;

                value = (Integer) animation.getAnimatedValue();
                if (value != null) {
                    if (view.getLayoutParams() != null)
                    {
                        view.getLayoutParams().width = value;
                        if (value == 0)
                        {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                view.requestLayout();
            }
        });
        va.start();
    }

    /**
     * Fades the view to transparent and then collapses its width.
     */
    public void fadeOut(View v) {
        fadeOut(v, null, true);
    }

    /**
     * The shrink flag chooses what follows a finished fade: collapse the width of out, or hide out
     * with GONE and fade in the in view if one is given. When shrink is true, in is ignored.
     */
    private void fadeOut(final View out, final View in, final boolean shrink) {
        if (out != null) {
            out.post(new Runnable() {
                @Override
                public void run() {
                    ValueAnimator fadeAnimation = ValueAnimator.ofFloat(1f, 0f);
                    fadeAnimation.setDuration(750);
                    fadeAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Float value;
                            value = (Float) animation.getAnimatedValue();
                            if (value != null) {
                                out.setAlpha(value);
                                // ValueAnimator delivers the end value 0f on the final frame, so
                                // this branch runs once, when the fade completes.
                                if (value == 0f)
                                {
                                    if (shrink) {
                                        shrinkWidth(out);
                                    } else {
                                        out.setVisibility(View.GONE);
                                        if (in != null) {
                                            // in starts fully transparent so the following fade
                                            // from 0 to 1 is visible.
                                            in.setAlpha(0f);
                                            in.setVisibility(View.VISIBLE);
                                            fadeIn(in);
                                        }
                                    }
                                }
                            }
                        }
                    });

                    fadeAnimation.start();
                }
            });
        }
    }

    /**
     * Animates alpha from 0 to 1 without posting; it is called from a posted runnable or from an
     * animator callback, both on the UI thread.
     */
    private void fadeIn(final View view) {
        ValueAnimator fadeAnimation = ValueAnimator.ofFloat(0f, 1f);
        fadeAnimation.setDuration(750);
        fadeAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value;
                value = (Float) animation.getAnimatedValue();
                if (value != null) {
                    view.setAlpha(value);
                }
            }
        });

        fadeAnimation.start();
    }

    /**
     * Makes the view visible at alpha 0, then either fades it in directly or first grows its width
     * from 0 and fades in once the full width is reached.
     */
    public void fadeIn(final View view, final boolean expand) {
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setAlpha(0f);
                    view.setVisibility(View.VISIBLE);

                    if (expand) {
                        expandWidth(view);
                    } else {
                        fadeIn(view);
                    }
                }
            });
        }
    }

    /**
     * Plays the two fades in sequence rather than together: out fades over 750 ms and becomes
     * GONE, then in fades in over another 750 ms.
     */
    public void fadeOutAndIn(View out, View in) {
        fadeOut(out, in, false);
    }

}
