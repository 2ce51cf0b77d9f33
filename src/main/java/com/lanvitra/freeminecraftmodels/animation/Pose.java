package com.lanvitra.freeminecraftmodels.animation;

import com.lanvitra.freeminecraftmodels.customentity.core.Bone;
import com.lanvitra.freeminecraftmodels.dataconverter.AnimationFrame;

import java.util.Arrays;

/**
 * Scratch buffer of per-bone rotation/translation/scale for the chain currently being sampled.
 */
final class Pose {
    /**
     * Three floats per bone at bone * 3 + axis; track and Bone arrays must not hold more bones
     * than the constructor count.
     */
    private final float[] rotation;
    private final float[] translation;
    private final float[] scale;

    Pose(int bones) {
        rotation = new float[bones * 3];
        translation = new float[bones * 3];
        scale = new float[bones * 3];
        setRest();
    }

    void setRest() {
        Arrays.fill(rotation, 0f);
        Arrays.fill(translation, 0f);
        Arrays.fill(scale, 1f);
    }

    void copyFrom(Pose other) {
        System.arraycopy(other.rotation, 0, rotation, 0, rotation.length);
        System.arraycopy(other.translation, 0, translation, 0, translation.length);
        System.arraycopy(other.scale, 0, scale, 0, scale.length);
    }

    /**
     * Overwrites the pose with one playback's frame (base layer). Any bone missing a keyframe at
     * this tick returns to rest.
     */
    void sample(Playback playback) {
        int frame = playback.frame();
        AnimationFrame[][] tracks = playback.animation.getTracks();
        // The weight pulls each channel toward its identity; for example, rotation 90 at weight
        // 0.5 gives 45.
        float weight = (float) playback.animation.getAnimationBlueprint().getBlendWeight();
        for (int bone = 0; bone < tracks.length; bone++) {
            AnimationFrame keyed = keyed(tracks[bone], frame);
            int i = bone * 3;
            if (keyed == null) {
                rest(i);
                continue;
            }
            rotation[i] = keyed.xRotation * weight;
            rotation[i + 1] = keyed.yRotation * weight;
            rotation[i + 2] = keyed.zRotation * weight;
            translation[i] = keyed.xPosition * weight;
            translation[i + 1] = keyed.yPosition * weight;
            translation[i + 2] = keyed.zPosition * weight;
            // Scale is weighted around 1, not 0: scale 3 at weight 0.5 gives 2.
            scale[i] = weighted(keyed.scaleX, weight);
            scale[i + 1] = weighted(keyed.scaleY, weight);
            scale[i + 2] = weighted(keyed.scaleZ, weight);
        }
    }

    /**
     * Lerps the current pose toward {@code from} by {@code factor}: at 0 the pose is all
     * {@code from}, at 1 it is untouched.
     */
    void blendFrom(Pose from, float factor) {
        lerp(from.rotation, rotation, factor);
        lerp(from.translation, translation, factor);
        lerp(from.scale, scale, factor);
    }

    /**
     * Layers an action's frame on top of the pose: rotations and translations simply add,
     * scales multiply. Missing channels contribute their identity (0 delta, scale 1).
     */
    void applyAction(Playback action) {
        int frame = action.frame();
        AnimationFrame[][] tracks = action.animation.getTracks();
        boolean override = action.animation.getAnimationBlueprint().isOverride();
        float weight = (float) action.animation.getAnimationBlueprint().getBlendWeight();
        for (int bone = 0; bone < tracks.length; bone++) {
            AnimationFrame keyed = keyed(tracks[bone], frame);
            // Unkeyed bones keep the underlying pose, unlike sample(), which resets them to rest.
            if (keyed == null) continue;
            int i = bone * 3;
            // Override actions reset keyed bones to rest before adding, so those bones end up with
            // only this action's weighted values.
            if (override) {
                rest(i);
            }
            rotation[i] += keyed.xRotation * weight;
            rotation[i + 1] += keyed.yRotation * weight;
            rotation[i + 2] += keyed.zRotation * weight;
            translation[i] += keyed.xPosition * weight;
            translation[i + 1] += keyed.yPosition * weight;
            translation[i + 2] += keyed.zPosition * weight;
            scale[i] *= weighted(keyed.scaleX, weight);
            scale[i + 1] *= weighted(keyed.scaleY, weight);
            scale[i + 2] *= weighted(keyed.scaleZ, weight);
        }
    }

    /**
     * Publishes the pose onto the bones.
     */
    void writeTo(Bone[] bones) {
        // Iterates over bones.length, so the Bone array must not be longer than the pose.
        for (int bone = 0; bone < bones.length; bone++) {
            int i = bone * 3;
            bones[bone].updateAnimationRotation(rotation[i], rotation[i + 1], rotation[i + 2]);
            bones[bone].updateAnimationTranslation(translation[i], translation[i + 1], translation[i + 2]);
            bones[bone].updateAnimationScale(scale[i], scale[i + 1], scale[i + 2]);
        }
    }

    private static AnimationFrame keyed(AnimationFrame[] track, int frame) {
        // A negative frame comes from a non-positive duration; any out-of-range frame is treated
        // as unkeyed.
        if (track == null || frame < 0 || frame >= track.length) return null;
        return track[frame];
    }

    private void rest(int i) {
        for (int axis = 0; axis < 3; axis++) {
            rotation[i + axis] = 0f;
            translation[i + axis] = 0f;
            scale[i + axis] = 1f;
        }
    }

    /**
     * Scales a channel by the weight: the identity (scale 1, or a missing channel) stays
     * identity; other values deviate by the weight factor.
     */
    private static float weighted(Float value, float weight) {
        float raw = value != null ? value : 1f;
        // A missing channel becomes 1 and stays 1 at any weight.
        return 1f + (raw - 1f) * weight;
    }

    private static void lerp(float[] from, float[] to, float factor) {
        for (int i = 0; i < to.length; i++) {
            // Example: from 0, current 8, factor 0.25 gives 2.
            to[i] = from[i] + (to[i] - from[i]) * factor;
        }
    }
}
