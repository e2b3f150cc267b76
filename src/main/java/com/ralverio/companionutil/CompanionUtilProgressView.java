/*
 * Animates four shape images in a row, running the same animation resource on each slot with a
 * start staggered by 200 ms per slot. When a slot's animation ends, it picks a random next shape
 * from four drawables, retrying up to seven times to avoid any exclusion pattern, and restarts.
 * The end of slot 0 re-times every slot from the current clock, which keeps the row in step.
 * restart() makes each slot return to its layout image on its next cycle. Resource ids are looked
 * up by name through ResourceUtil.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.ralverio.mobile2ndscreen.view.AdjustProgressImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class CompanionUtilProgressView extends LinearLayout {

    /**
     * One animated image. imageResId is the shape set on the next cycle, and the exclusion check
     * reads it across all slots.
     */
    private static class ProgressSlot {
        private AdjustProgressImageView imageView = null; // ImageView holds this slot's appearance
        private Animation animation; // The animation realising this slot's behaviour
        private int imageResId; // Resource ID of the image that will be shown next
        private long startOffset = 0; // Delay of this slot relative to the first slot. Remains constant
        private long startTime = 0; // Offset plus current time, updated when stepping the first slot
        private final float initialAlpha; // Alpha from the imageView; from the layout file
        private boolean needsReset = false; // Set to true when it's necessary to ignore randomised image & reuse existing original image

        /**
         * Offsets grow by 200 ms per index. For example, slot 3 starts 600 ms after slot 0. The
         * call to reset makes the first cycle keep the layout's image.
         */
        public ProgressSlot(int slotIndex, AdjustProgressImageView imageView) {
            this.imageView = imageView;
            this.startOffset = slotIndex * 200L;
            this.initialAlpha = this.imageView.getAlpha();
            this.reset();
        }

        /**
         * The needsReset flag makes the next onAnimationEnd discard its random pick and keep this
         * initial image.
         */
        public void reset() {
            this.imageResId = this.imageView.getInitialImageResourceId();
            this.imageView.restoreInitialImage();
            this.needsReset = true;
        }

        /**
         * Called for every slot whenever slot 0 ends, so all start times share one clock value
         * plus each slot's own offset.
         */
        public void updateStartTime(long currentTimeMillis) {
            this.startTime = currentTimeMillis + this.startOffset;
        }

        /**
         * The animation is given an absolute start time and attached to the view, which runs it
         * from then on.
         */
        public void startAnimation() {
            this.animation.setStartTime(this.startTime);
            this.imageView.setAnimation(this.animation);
        }

        /**
         * The listener is detached before cancelling, so the end callback cannot pick a new image
         * and restart the slot. Nulling the field also makes any pending callback fail its
         * identity check.
         */
        public void stopAnimation() {
            if (this.animation != null) {
                this.animation.setAnimationListener((Animation.AnimationListener)null);
                this.animation.cancel();
                this.animation = null;
            }
        }
    }

    /**
     * Candidate shapes for each new cycle, chosen uniformly.
     */
    private final int[] imageIds;
	private final int[][] exclusionPattern; //invalid pattern array
    private final List<ProgressSlot> slots;

    public CompanionUtilProgressView(Context context) {
        super(context);
        imageIds = new int[] {
                this.getDrawableResId("companionutil_drawable_progress_triangle"),
                this.getDrawableResId("companionutil_drawable_progress_circle"),
                this.getDrawableResId("companionutil_drawable_progress_cross"),
                this.getDrawableResId("companionutil_drawable_progress_square")
        };
		// Row k has a wildcard -1 at index k and the cross drawable at the other three indexes. A
		// set matches a row when three slots other than k all show a cross, whatever slot k shows.
		exclusionPattern = new int[][] {
                { -1, 
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross")
                },
                { this.getDrawableResId("companionutil_drawable_progress_cross"),
                  -1, 
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross")
                },
                { this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  -1,
                  this.getDrawableResId("companionutil_drawable_progress_cross")
                },
                { this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  -1
                }
        };
        this.slots = new ArrayList<>();
        initSlots(context);
    }

    public CompanionUtilProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageIds = new int[] {
                this.getDrawableResId("companionutil_drawable_progress_triangle"),
                this.getDrawableResId("companionutil_drawable_progress_circle"),
                this.getDrawableResId("companionutil_drawable_progress_cross"),
                this.getDrawableResId("companionutil_drawable_progress_square")
        };
		exclusionPattern = new int[][] {
                { -1, 
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross")
                },
                { this.getDrawableResId("companionutil_drawable_progress_cross"),
                  -1, 
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross")
                },
                { this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  -1,
                  this.getDrawableResId("companionutil_drawable_progress_cross")
                },
                { this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  -1
                }
        };
        this.slots = new ArrayList<>();
        initSlots(context);
    }

    public CompanionUtilProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imageIds = new int[] {
                this.getDrawableResId("companionutil_drawable_progress_triangle"),
                this.getDrawableResId("companionutil_drawable_progress_circle"),
                this.getDrawableResId("companionutil_drawable_progress_cross"),
                this.getDrawableResId("companionutil_drawable_progress_square")
        };
		exclusionPattern = new int[][] {
                { -1, 
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross")
                },
                { this.getDrawableResId("companionutil_drawable_progress_cross"),
                  -1, 
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross")
                },
                { this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  -1,
                  this.getDrawableResId("companionutil_drawable_progress_cross")
                },
                { this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  this.getDrawableResId("companionutil_drawable_progress_cross"),
                  -1
                }
        };
        this.slots = new ArrayList<>();
        initSlots(context);
    }

    private int getAnimResId(String res) {
        return ResourceUtil.getResourceId(this.getContext(), "anim", res);
    }

    private int getIdResId(String res) {
        return ResourceUtil.getResourceId(this.getContext(), "id", res);
    }

    /**
     * Returns false when the slots' next images match any exclusion row. For example, {triangle,
     * cross, cross, cross} matches row 0 and is rejected, while {cross, cross, circle, square}
     * passes every row.
     */
    private boolean isImageSetValid() {
        int[] possibleResourceIds = new int[] {
                ((ProgressSlot)this.slots.get(0)).imageResId,
                ((ProgressSlot)this.slots.get(1)).imageResId,
                ((ProgressSlot)this.slots.get(2)).imageResId,
                ((ProgressSlot)this.slots.get(3)).imageResId
        };
		
		int[][] currentExclusionPattern = getExclusionPattern();
        int matchCount = 0;
		for (int[] cMatch:currentExclusionPattern) {
            for (int i = 0; i < possibleResourceIds.length; ++i) {
                // A position matches when the row has the wildcard there or the same resource id.
                // The first mismatch resets the count and moves on to the next row.
                if ((cMatch[i] == -1) || (cMatch[i] == possibleResourceIds[i])) {
                    matchCount += 1;
                } else {
                    // if one doesn't match then this pattern is not an exclusion pattern
                    matchCount = 0;
                    break;
                }
            }
            // if exclusion pattern then return failed
            if (matchCount >= possibleResourceIds.length) {
				return false;
			}
        }

        return true;
    }

    protected int getDrawableResId(String res) {
        return ResourceUtil.getResourceId(this.getContext(), "drawable", res);
    }

    /**
     * Inflates into this layout itself, so the returned view is this container with the slot image
     * views attached.
     */
    protected View inflateLayout(Context context) {
        return LayoutInflater.from(context).inflate(this.getLayoutResId("companionutil_layout_progress_view"), this);
    }

    /**
     * In the layout editor no slots are created, so the slot list stays empty.
     */
    private void initSlots(Context context) {
        if (!this.isInEditMode()) {
            View view = this.inflateLayout(context);
            this.slots.add(new CompanionUtilProgressView.ProgressSlot(0, (AdjustProgressImageView)view.findViewById(this.getIdResId("com_ralverio_companionutil_id_progress_animation_imageview1"))));
            this.slots.add(new CompanionUtilProgressView.ProgressSlot(1, (AdjustProgressImageView)view.findViewById(this.getIdResId("com_ralverio_companionutil_id_progress_animation_imageview2"))));
            this.slots.add(new CompanionUtilProgressView.ProgressSlot(2, (AdjustProgressImageView)view.findViewById(this.getIdResId("com_ralverio_companionutil_id_progress_animation_imageview3"))));
            this.slots.add(new CompanionUtilProgressView.ProgressSlot(3, (AdjustProgressImageView)view.findViewById(this.getIdResId("com_ralverio_companionutil_id_progress_animation_imageview4"))));
        }

    }

    /**
     * Each start loads a fresh animation, replacing the one cleared by stopAnimation. The initial
     * stagger comes from each slot's start offset.
     */
    public void startAnimations() {
        Iterator iterator = this.slots.iterator();
        while (iterator.hasNext()) {
            final ProgressSlot slot = (ProgressSlot)iterator.next();
            slot.animation = AnimationUtils.loadAnimation(slot.imageView.getContext(), this.getAnimResId("companionutil_anim_progress"));
            slot.animation.setStartOffset(slot.startOffset);
            slot.animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Skipped for animations that are no longer the slot's current one, for example after a cancel.
                    if(animation == slot.animation) {
                        // Hides the image while it is swapped. onAnimationStart restores the alpha
                        // from the layout.
                        slot.imageView.setAlpha(0.0F);
                        int prevImageResId = slot.imageResId;
                        Random generator = new Random();
                        int max_try = 7;
                        int[] imgidlist = CompanionUtilProgressView.this.getImageIdList();
                        int imageSetCheck;
                        // Tries up to seven random picks. Because the slot's field changes on each
                        // pick, isImageSetValid tests it together with the other slots' current
                        // picks.
                        for (imageSetCheck = 0; imageSetCheck < 7; ++imageSetCheck) {
                            slot.imageResId = imgidlist[generator.nextInt(imgidlist.length)];
                            if (CompanionUtilProgressView.this.isImageSetValid()) {
                                break;
                            }
                        }

                        // If all seven picks were rejected, the slot keeps its previous image.
                        if (imageSetCheck >= max_try) {
                            slot.imageResId = prevImageResId;
                        }

                        // After a reset, the random pick is discarded once so the initial image is
                        // shown for one more cycle.
                        if(slot.needsReset) {
                            slot.imageResId = prevImageResId;
                            slot.needsReset = false;
                        }

                        slot.imageView.setImageResource(slot.imageResId);
                        // From here on, the stagger is carried by startTime, so the offset inside
                        // the animation is cleared to avoid applying it twice.
                        slot.animation.setStartOffset(0L);
                        // Only slot 0 re-times the row. For example, at time T the slots are set
                        // to T, T+200, T+400 and T+600.
                        if(slot == CompanionUtilProgressView.this.slots.get(0)) {
                            long time = AnimationUtils.currentAnimationTimeMillis();
                            Iterator slotIterator = CompanionUtilProgressView.this.slots.iterator();

                            while(slotIterator.hasNext()) {
                                CompanionUtilProgressView.ProgressSlot curSlot = (CompanionUtilProgressView.ProgressSlot)slotIterator.next();
                                curSlot.updateStartTime(time);
                            }
                        }

                        // Restarts the same animation object, so its listener stays attached for
                        // the next cycle.
                        slot.startAnimation();
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    // Restores the layout alpha that onAnimationEnd set to 0 before swapping the
                    // image.
                    slot.imageView.setAlpha(slot.initialAlpha);
                }
            });
            slot.startAnimation();
        }

    }

    protected int getLayoutResId(String res) {
        return ResourceUtil.getResourceId(this.getContext(), "layout", res);
    }

    /**
     * Cancels every slot's animation. The images keep whatever shape they show.
     */
    public void stopAnimations() {
        Iterator iterator = this.slots.iterator();

        while(iterator.hasNext()) {
            ProgressSlot slot = (ProgressSlot)iterator.next();
            slot.stopAnimation();
        }

    }

    /**
     * Hides first, then cancels, so no further frame is shown while the animations are torn down.
     */
    public void hideAndStop() {
        this.setVisibility(View.INVISIBLE);
        this.stopAnimations();
    }

    /**
     * Sets each slot back to its initial image right away and marks it, so the next cycle keeps
     * that image.
     */
    public void restart() {
        for(int i = 0; i < this.slots.size(); ++i) {
            ProgressSlot slot = this.slots.get(i);
            slot.reset();
        }

    }
    /**
     * Protected so a subclass can supply its own rules. Rows must have one entry per slot.
     */
    protected int[][] getExclusionPattern() {
        return exclusionPattern;
    }
    /**
     * Protected so a subclass can change the shape set used in onAnimationEnd. It must not be
     * empty.
     */
    protected int[] getImageIdList() {
        return imageIds;
    }

}
