package com.lanvitra.freeminecraftmodels.dataconverter;

/** One bone's pose at one tick: rotation in degrees, position in model pixels. */
public class AnimationFrame {

    public float xRotation, yRotation, zRotation;
    public float xPosition, yPosition, zPosition;
    /** Null when the bone has no scale keyframe. */
    public Float scaleX, scaleY, scaleZ;
}
