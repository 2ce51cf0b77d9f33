package com.lanvitra.freeminecraftmodels.dataconverter;

import java.util.Map;

/** A model's animations by name, in file order. */
public class AnimationsBlueprint {

    private final Map<String, AnimationBlueprint> animations;

    AnimationsBlueprint(Map<String, AnimationBlueprint> animations) {
        this.animations = animations;
    }

    public Map<String, AnimationBlueprint> getAnimations() {
        return animations;
    }
}
