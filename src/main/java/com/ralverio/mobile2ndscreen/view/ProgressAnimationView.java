/*
 * Shows four image views that keep fading and swapping to random shapes. initImageViews inflates
 * the layout and wraps each view in a ProgressImageAnimator whose start offset steps by 200 ms,
 * and startAnimations gives each one a fresh animation and end listener. On each end the listener
 * picks a new image that hasValidArrangement accepts. The first animator's end sets one base time
 * for all four, so the stagger stays aligned. stopAnimations and hide cancel the animations, and
 * resetAnimators restores the initial images.
 */
package com.ralverio.mobile2ndscreen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralverio.mobile2ndscreen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ProgressAnimationView extends LinearLayout {

    /**
     * Animation state for one image view; the enclosing listener reads and writes these fields
     * directly.
     */
    private static class ProgressImageAnimator {
        private AdjustProgressImageView imageView = null;
        private long startOffset = 0;
        private long startTime = 0;
        /**
         * Set by reset so the next animation end keeps the restored initial image instead of a
         * random one.
         */
        private boolean needsReset = false;
        private Animation animation;
        private int imageResourceId;
        /**
         * Alpha at construction, restored at each animation start after the end callback has set
         * it to 0.
         */
        private final float baseAlpha;

        public ProgressImageAnimator(int index, AdjustProgressImageView imageView) {
            this.imageView = imageView;
            // ScreenScale.initialize must have run first, since getInstance returns null until
            // then.
            scaleLayout(this.imageView);
            this.startOffset = index * 200L;
            this.baseAlpha = this.imageView.getAlpha();
            reset();
        }

        /**
         * Multiplies width and height by the shared scale and applies the scaled top padding to
         * all four sides; at scale 1.5 a 40 px view becomes 60 px.
         */
        private void scaleLayout(ImageView imageView) {
            final ScreenScale screenScale = ScreenScale.getInstance();
            final float scale = screenScale.getScale();

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

            layoutParams.height = (int) (layoutParams.height * scale);
            layoutParams.width = (int) (layoutParams.width * scale);

            int padding = (int) (imageView.getPaddingTop() * scale);
            imageView.setPadding(padding, padding, padding, padding);
        }

        public void reset() {
            imageResourceId = imageView.getInitialImageResourceId();
            imageView.restoreInitialImage();
            needsReset = true;
        }

        public void setBaseTime(long baseTime) {
            startTime = baseTime + startOffset;
        }

        public void start() {
            animation.setStartTime(startTime);
            imageView.setAnimation(animation);
        }

        /**
         * The listener is removed before cancel so an end callback cannot pick a new image and
         * restart; setting animation to null also makes the listener's identity check fail.
         */
        public void cancel() {
            if (animation != null) {
                animation.setAnimationListener(null);
                animation.cancel();
                animation = null;
            }
        }
    }

    private final int[] imageIds = {
            R.drawable.drawable_progress_triangle, R.drawable.drawable_progress_circle,
            R.drawable.drawable_progress_cross, R.drawable.drawable_progress_square
    };
    /**
     * hasValidArrangement matches these rows with -1 as a wildcard; each row has the cross at
     * three positions, so any arrangement that shows the cross on three or more views is rejected.
     */
    private final int[][] exclusionPattern = {
            { -1, R.drawable.drawable_progress_cross,
                R.drawable.drawable_progress_cross,
                R.drawable.drawable_progress_cross
            },
            { R.drawable.drawable_progress_cross, -1,
                R.drawable.drawable_progress_cross,
                R.drawable.drawable_progress_cross,
            },
            { R.drawable.drawable_progress_cross,
                R.drawable.drawable_progress_cross, -1,
                R.drawable.drawable_progress_cross
            },
            { R.drawable.drawable_progress_cross,
                R.drawable.drawable_progress_cross,
                R.drawable.drawable_progress_cross, -1
            }
    };

    private final List<ProgressImageAnimator> animators = new ArrayList<>();

    public ProgressAnimationView(Context context) {
        super(context);
        initImageViews(context);
    }

    public ProgressAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initImageViews(context);
    }

    public ProgressAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initImageViews(context);
    }

    /**
     * In the layout editor nothing is inflated and the list stays empty, so startAnimations does
     * nothing.
     */
    private void initImageViews(Context context) {
        if (isInEditMode()) {
            return;
        }

        View view = inflateLayout(context);

        this.animators.add(new ProgressImageAnimator(0, (AdjustProgressImageView) view.findViewById(R.id.id_progress_animation_imageview1)));
        this.animators.add(new ProgressImageAnimator(1, (AdjustProgressImageView) view.findViewById(R.id.id_progress_animation_imageview2)));
        this.animators.add(new ProgressImageAnimator(2, (AdjustProgressImageView) view.findViewById(R.id.id_progress_animation_imageview3)));
        this.animators.add(new ProgressImageAnimator(3, (AdjustProgressImageView) view.findViewById(R.id.id_progress_animation_imageview4)));
    }

    /**
     * Returns false when the four current ids match any exclusion row; a row matches if every non
     * -1 entry equals the id at that position. The inner loop breaks on the first mismatch, so i
     * reaching 4 means a full match: for example triangle, cross, cross, cross matches the first
     * row.
     */
    private boolean hasValidArrangement() {
        final int[] currentList = new int[] {
            this.animators.get(0).imageResourceId, this.animators.get(1).imageResourceId,
            this.animators.get(2).imageResourceId, this.animators.get(3).imageResourceId
        };
        for (int[] pattern : getExclusionPattern()) {
            int i;
            for (i = 0; i < currentList.length; ++i) {
                if (pattern[i] != -1 && pattern[i] != currentList[i]) {
                    break;
                }
            }
            if (i >= currentList.length) {
                return false;
            }
        }
        return true;
    }

    /**
     * With this view as root, the layout's children are attached here and this view is returned;
     * an override must still provide the four AdjustProgressImageView ids.
     */
    protected View inflateLayout(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.layout_progress_view, this);
    }

    /**
     * Calling again replaces each animation, and the old listener then stops at its identity check
     * instead of restarting.
     */
    public void startAnimations() {
        for (final ProgressImageAnimator animator : this.animators) {
            animator.animation = AnimationUtils.loadAnimation(animator.imageView.getContext(), R.anim.companionutil_anim_progress);
            animator.animation.setStartOffset(animator.startOffset);
            animator.animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animator.imageView.setAlpha(animator.baseAlpha);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Returns when the animation is no longer the current one, such as after
                    // cancel, so a stopped animation does not restart itself.
                    if (animation != animator.animation) {
                        return;
                    }

                    animator.imageView.setAlpha(0.0f);

                    int previousImage = animator.imageResourceId;

                    Random random = new Random();
                    int[] initResourceList = getImageIdList();

                    // Makes up to seven random picks; if none passes, the previous image is kept.
                    int loopCount;
                    for (loopCount = 0; loopCount < 7; loopCount++) {
                        animator.imageResourceId = initResourceList[random
                                .nextInt(initResourceList.length)];
                        if (hasValidArrangement()) {
                            break;
                        }
                    }
                    if (loopCount >= 7) {
                        animator.imageResourceId = previousImage;
                    }
                    if (animator.needsReset) {
                        animator.imageResourceId = previousImage;
                        animator.needsReset = false;
                    }

                    animator.imageView.setImageResource(animator.imageResourceId);

                    animator.animation.setStartOffset(0);

                    // Only the first animator's end sets the base time, and it updates all four,
                    // so each later view restarts startOffset ms after the first.
                    if (animator == animators.get(0)) {
                        long baseTime = AnimationUtils.currentAnimationTimeMillis();
                        for (ProgressImageAnimator animator : animators) {
                            animator.setBaseTime(baseTime);
                        }
                    }

                    animator.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // No-op in this case.
                }
            });
            animator.start();
        }
    }

    public void stopAnimations() {
        for (ProgressImageAnimator animator : this.animators) {
            animator.cancel();
        }
    }

    public void hide() {
        setVisibility(View.INVISIBLE);
        stopAnimations();
    }

    public void resetAnimators() {
        for (int i = 0; i < this.animators.size(); i++) {
            this.animators.get(i).reset();
        }
    }

    /**
     * An override needs at least four entries per row, since hasValidArrangement reads positions 0
     * to 3.
     */
    protected int[][] getExclusionPattern() {
        return exclusionPattern;
    }

    protected int[] getImageIdList() {
        return imageIds;
    }

}
