/*
 * Holds the state of one live particle. Its fields are package-private and are written by the
 * simulation code in this package, while renderers read them through the accessors. worldPosition
 * turns the stored position into world space using the emitter's current position and rotation.
 */
package com.lanvitra.freeminecraftmodels.particles.runtime;

import com.lanvitra.freeminecraftmodels.particles.molang.MolangContext;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * One live particle. Position, velocity and acceleration are long-lived
 * accumulators reused across ticks.
 */
public final class SimulatedParticle {

    /**
     * The renderer keys its sprites by this id, so it must be unique among one emitter's live
     * particles.
     */
    final int id;
    final MolangContext context;
    final Vector3d position = new Vector3d();
    final Vector3d speed = new Vector3d();
    final Vector3d acceleration = new Vector3d();
    /**
     * Starts pointing straight up; the DIRECTION facing modes aim a sprite axis along this vector.
     */
    final Vector3d facingDirection = new Vector3d(0, 1, 0);
    final boolean localPosition;
    final boolean localRotation;

    int ageTicks;
    int loopTicks;
    double lifetime;
    boolean expired;

    double initialRotation;
    double rotationRate;
    double rotation;

    double width;
    double height;
    int frame;
    double uvU;
    double uvV;
    /**
     * Opaque white in ARGB, so a particle that is never tinted renders in its texture's own
     * colours.
     */
    int color = 0xFFFFFFFF;

    SimulatedParticle(int id, MolangContext context, boolean localPosition, boolean localRotation) {

        this.id = id;
        this.context = context;
        this.localPosition = localPosition;
        this.localRotation = localRotation;
    }

    public int id() {
        return id;
    }

    /**
     * Writes this particle's world position into the given vector. Local
     * particles are rotated by the emitter's rotation when local rotation is
     * enabled, then offset by the emitter's position.
     */
    public Vector3d worldPosition(Vector3d emitterPosition, Quaterniond emitterRotation, Vector3d result) {

        // Overwrites and returns the caller's vector, so no new object is made per call. Example:
        // a local particle at (1, 0, 0) with local rotation off and the emitter at (10, 64, 10)
        // gives (11, 64, 10).
        result.set(position);
        // A particle that is not local already holds world coordinates, so the emitter's transform
        // is ignored.
        if (!localPosition) return result;
        if (localRotation) emitterRotation.transform(result);
        return result.add(emitterPosition);
    }

    public boolean isExpired() {
        return expired;
    }

    public int ageTicks() {
        return ageTicks;
    }

    public double lifetime() {
        return lifetime;
    }

    public double rotationDegrees() {
        return rotation;
    }

    public double width() {
        return width;
    }

    public double height() {
        return height;
    }

    public int frame() {
        return frame;
    }

    public double uvU() {
        return uvU;
    }

    public double uvV() {
        return uvV;
    }

    /** ARGB tint. */
    public int color() {
        return color;
    }

    public Vector3d facingDirection() {
        return facingDirection;
    }

    public Vector3d speed() {
        return speed;
    }

    public boolean isLocalPosition() {
        return localPosition;
    }
}
