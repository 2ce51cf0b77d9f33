package com.lanvitra.freeminecraftmodels.customentity.core;

import org.joml.Vector3f;

/**
 * One bone of a model, holding the animation pose last written to it: rotation in degrees,
 * translation in model pixels and scale per axis.
 */
public final class Bone {

    private final String name;
    private final Vector3f animationRotation = new Vector3f();
    private final Vector3f animationTranslation = new Vector3f();
    private final Vector3f animationScale = new Vector3f(1, 1, 1);

    public Bone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void updateAnimationRotation(float x, float y, float z) {
        animationRotation.set(x, y, z);
    }

    public void updateAnimationTranslation(float x, float y, float z) {
        animationTranslation.set(x, y, z);
    }

    public void updateAnimationScale(float x, float y, float z) {
        animationScale.set(x, y, z);
    }

    public Vector3f getAnimationRotation() {
        return new Vector3f(animationRotation);
    }

    public Vector3f getAnimationTranslation() {
        return new Vector3f(animationTranslation);
    }

    public Vector3f getAnimationScale() {
        return new Vector3f(animationScale);
    }
}
