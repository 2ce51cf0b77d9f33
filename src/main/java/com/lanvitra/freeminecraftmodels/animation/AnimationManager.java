package com.lanvitra.freeminecraftmodels.animation;

import com.lanvitra.freeminecraftmodels.customentity.core.Bone;
import com.lanvitra.freeminecraftmodels.dataconverter.AnimationBlueprint;
import com.lanvitra.freeminecraftmodels.dataconverter.FileModelConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays a model's animations onto its bones: one base layer, cross-faded when it changes, and
 * one-shot actions layered on top. Call tick() once per server tick.
 */
public final class AnimationManager {

    /** Ticks a change of base animation takes to fade in. */
    private static final int BLEND_TICKS = 5;

    private final Bone[] bones;
    private final Map<String, Animation> animations = new HashMap<>();
    private final List<Playback> actions = new ArrayList<>();
    private final Pose pose;
    /** The pose shown when the base last changed, faded out over BLEND_TICKS. */
    private final Pose blendStart;
    private Playback base;
    private int blendTick = BLEND_TICKS;

    public AnimationManager(FileModelConverter model) {
        List<String> boneNames = model.getSkeletonBlueprint().getBoneNames();
        bones = new Bone[boneNames.size()];
        for (int bone = 0; bone < bones.length; bone++) bones[bone] = new Bone(boneNames.get(bone));
        if (model.getAnimationsBlueprint() != null)
            for (AnimationBlueprint blueprint : model.getAnimationsBlueprint().getAnimations().values())
                animations.put(blueprint.getAnimationName(), new Animation(blueprint, boneNames));
        pose = new Pose(bones.length);
        blendStart = new Pose(bones.length);
    }

    /** The bones in skeleton order. */
    public List<Bone> getBones() {
        return List.of(bones);
    }

    /** Makes the animation the base layer; false for an unknown name. The current base is not restarted. */
    public boolean play(String name, boolean loop) {
        Animation animation = animations.get(name);
        if (animation == null) return false;
        if (base != null && base.animation == animation) return true;
        if (base != null) {
            blendStart.copyFrom(pose);
            blendTick = 0;
        }
        base = new Playback(animation, loop);
        return true;
    }

    /** Layers a one-shot on top of the base until it finishes; false for an unknown name. */
    public boolean playAction(String name) {
        Animation animation = animations.get(name);
        if (animation == null) return false;
        actions.add(new Playback(animation, false));
        return true;
    }

    /** Drops the base layer; the bones return to rest on the next tick. */
    public void stop() {
        base = null;
        blendTick = BLEND_TICKS;
    }

    public void tick() {
        if (base != null && base.fresh()) pose.sample(base);
        else pose.setRest();
        // The factor rises from 0 (all the old pose) towards 1 (all the new one).
        if (blendTick < BLEND_TICKS) pose.blendFrom(blendStart, (float) blendTick++ / BLEND_TICKS);
        for (Playback action : actions) pose.applyAction(action);
        pose.writeTo(bones);
        if (base != null) base.advance();
        actions.forEach(Playback::advance);
        actions.removeIf(Playback::finished);
    }
}
