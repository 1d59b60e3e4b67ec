/*
 * Hand-written Animation subclasses that drive a view's real properties instead of the
 * Transformation passed to each frame. Each applyTransformation computes from + (to - from) *
 * interpolatedTime and writes the result straight to the view, through margins, scale, rotation,
 * layout width or height, or alpha. The interpolator is supplied by the caller, except in the
 * rotate and alpha versions, which always use AccelerateInterpolator. Every class reports
 * willChangeBounds as true, and each is started with the view's startAnimation.
 */
package br.com.fenvofen.fenvofen;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class OkeyAnimation {
    /**
     * Moves the view by rewriting its top and left margins, so the parent must lay it out using
     * those margins.
     */
    public static class TranslateAnimation extends Animation {
        View mView;
        float mFromX;
        float mToX;
        float mFromY;
        float mToY;
        FrameLayout.LayoutParams params;

        public TranslateAnimation(View v, float fromX, float toX, float fromY, float toY, long duration, Interpolator interpolator) {
            this.mView = v;
            this.mFromX = fromX;
            this.mToX = toX;
            this.mFromY = fromY;
            this.mToY = toY;
            setInterpolator(interpolator);
            setDuration(duration);

            // Casts the view's params, so a view whose params are not FrameLayout.LayoutParams
            // makes the constructor throw ClassCastException. The same params object is kept and
            // changed on every frame.
            this.params = (FrameLayout.LayoutParams) v.getLayoutParams();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The cast truncates toward zero: from 0 to 40 at interpolatedTime 0.5 gives 20, and
            // 0.51 gives 20.4, which becomes 20.
            int newPosX = (int) (mFromX + ( mToX - mFromX) * (interpolatedTime));
            int newPosY = (int) (mFromY + ( mToY - mFromY) * (interpolatedTime));
            // Right and bottom margins are forced to 0 on every frame.
            params.setMargins(newPosX, newPosY, 0, 0);

            mView.setLayoutParams(params);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public static class ScaleAnimation extends Animation {
        View mView;
        float mFromX;
        float mToX;
        float mFromY;
        float mToY;

        public ScaleAnimation(View v, float fromX, float toX, float fromY, float toY, long duration, Interpolator interpolator) {
            this.mView = v;
            this.mFromX = fromX;
            this.mToX = toX;
            this.mFromY = fromY;
            this.mToY = toY;
            setInterpolator(interpolator);
            setDuration(duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Stops writing once both scales already equal the target. If the view starts at the
            // target scale, it never moves.
            if(mView.getScaleX() != mToX || mView.getScaleY() != mToY) {
                float newScaleX = (mFromX + (mToX - mFromX) * (interpolatedTime));
                float newScaleY = (mFromY + (mToY - mFromY) * (interpolatedTime));

                mView.setScaleX(newScaleX);
                mView.setScaleY(newScaleY);
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public static class RotateAnimation extends Animation {
        View mView;
        float toDegrees;
        float fromDegrees;

        public RotateAnimation(View v, float fromDegrees, float toDegrees, long duration) {
            this.mView = v;
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            setInterpolator(new AccelerateInterpolator());
            setDuration(duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if(mView.getRotation() != toDegrees) {
                // Truncates to whole degrees: from 0 to 90 at interpolatedTime 0.25 gives 22.5, so
                // 22 is applied.
                int newRotation = (int) (fromDegrees + ( toDegrees - fromDegrees) * (interpolatedTime));

                mView.setRotation(newRotation);
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public static class HorizontalSlideAnimation extends Animation {
        View mView;
        int mFromWidth;
        int mToWidth;

        public HorizontalSlideAnimation(View v, int fromWidth, int toWidth, long duration, Interpolator interpolator) {
            this.mView = v;
            this.mFromWidth = fromWidth;
            this.mToWidth = toWidth;
            setInterpolator(interpolator);
            setDuration(duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Compares the measured width from the last layout pass, not the requested width, with
            // the target.
            if(mView.getWidth() != mToWidth) {
                int newWidth = (int) (mFromWidth + ( mToWidth - mFromWidth) * (interpolatedTime));

                // Changes only the requested width. requestLayout makes the new size take effect
                // on the next layout pass.
                mView.getLayoutParams().width = newWidth;
                mView.requestLayout();
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public static class VerticalSlideAnimation extends Animation {
        View mView;
        int mFromHeight;
        int mToHeight;

        public VerticalSlideAnimation(View v, int fromHeight, int toHeight, long duration, Interpolator interpolator) {
            this.mView = v;
            this.mFromHeight = fromHeight;
            this.mToHeight = toHeight;
            setInterpolator(interpolator);
            setDuration(duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Same pattern as the horizontal version, applied to height.
            if(mView.getHeight() != mToHeight) {
                int newHeight = (int) (mFromHeight + ( mToHeight - mFromHeight) * (interpolatedTime));

                mView.getLayoutParams().height = newHeight;
                mView.requestLayout();
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public static class AlphaAnimation extends Animation {
        View mView;
        float toAlpha;
        float fromAlpha;

        public AlphaAnimation(View v, float fromAlpha, float toAlpha, long duration) {
            this.mView = v;
            this.fromAlpha = fromAlpha;
            this.toAlpha = toAlpha;
            setInterpolator(new AccelerateInterpolator());
            setDuration(duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Skips frames once alpha already equals the target. A view that starts at the target
            // alpha stays unchanged.
            if(mView.getAlpha() != toAlpha) {
                float newAlpha = (fromAlpha + ( toAlpha - fromAlpha) * (interpolatedTime));

                mView.setAlpha(newAlpha);
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

}
