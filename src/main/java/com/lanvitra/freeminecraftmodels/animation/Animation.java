package com.lanvitra.freeminecraftmodels.animation;

import com.lanvitra.freeminecraftmodels.dataconverter.AnimationBlueprint;
import com.lanvitra.freeminecraftmodels.dataconverter.AnimationFrame;

import java.util.List;

/**
 * An animation blueprint laid out for playback: one track of frames per skeleton bone.
 */
public final class Animation {

    private final AnimationBlueprint animationBlueprint;
    /** Indexed [bone][tick] in skeleton order; a bone the animation does not move has a null track. */
    private final AnimationFrame[][] tracks;

    public Animation(AnimationBlueprint animationBlueprint, List<String> boneNames) {
        this.animationBlueprint = animationBlueprint;
        tracks = new AnimationFrame[boneNames.size()][];
        for (int bone = 0; bone < tracks.length; bone++)
            tracks[bone] = animationBlueprint.getBoneFrames().get(boneNames.get(bone));
    }

    public AnimationBlueprint getAnimationBlueprint() {
        return animationBlueprint;
    }

    public AnimationFrame[][] getTracks() {
        return tracks;
    }
}
