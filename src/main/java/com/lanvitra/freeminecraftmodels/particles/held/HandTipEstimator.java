/*
 * Estimates where a point on a held item model sits in the world, and how it is oriented, for a
 * player holding that item. One matrix is built step by step: body placement, arm pivot and swing,
 * item placement in the hand, the item's optional display transform, then centring on the item
 * block. estimate writes its results into the caller's position and rotation objects rather than
 * returning them. itemSpace converts a model point into the 16-unit item space that estimate
 * expects.
 */
package com.lanvitra.freeminecraftmodels.particles.held;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class HandTipEstimator {
    private static final double PLAYER_MODEL_SCALE = 0.9375;
    private static final double RENDER_LIFT = -1.501;

    public record ItemTransform(Vector3d rotation, Vector3d translation, Vector3d scale) {
    }

    private HandTipEstimator() {
    }

    /**
     * Shifts x and z by 8 and leaves y alone, so (0, 4, 0) becomes (8, 4, 8), the middle of the
     * 0..16 item block at height 4.
     */
    public static Vector3d itemSpace(Vector3d blockbenchPoint) {
        return new Vector3d(blockbenchPoint).add(8, 0, 8);
    }

    public static void estimate(Vector3d feet, float bodyYaw, boolean sneaking, boolean left, double scale,
                                ItemTransform transform, Vector3d itemPoint, Vector3d position, Quaterniond rotation) {
        // Player body: position, scale, yaw and the flipped render space of the player model
        Matrix4d matrix = new Matrix4d()
                .translation(feet.x, feet.y + (sneaking ? -2.0 * scale / 16.0 : 0.0), feet.z)
                .scale(scale)
                .rotateY(Math.toRadians(180.0F - bodyYaw))
                .scale(-1.0, -1.0, 1.0)
                .scale(PLAYER_MODEL_SCALE)
                .translate(0.0, RENDER_LIFT, 0.0);
        // Arm pivot and its resting swing
        matrix.translate((left ? 5 : -5) / 16.0, (2.0 + (sneaking ? 3.2 : 0.0)) / 16.0, 0.0)
                .rotateX(-0.1 * Math.PI + (sneaking ? 0.4 : 0.0));
        // Item placement in the hand
        matrix.rotateX(Math.toRadians(-90.0)).rotateY(Math.toRadians(180.0))
                .translate((left ? -1 : 1) / 16.0, 0.125, -0.625);
        // With no display transform, the matrix stops at the plain in-hand placement.
        if (transform != null) {
            // Model display transform, mirrored for the left hand
            double direction = left ? -1.0 : 1.0;
            // Translation is in sixteenths and clamped to plus or minus 80, so 100 becomes 80,
            // which is 5.0 blocks. Only x is flipped for the left hand.
            matrix.translate(direction * clamp(transform.translation().x, 80.0) / 16.0,
                    clamp(transform.translation().y, 80.0) / 16.0,
                    clamp(transform.translation().z, 80.0) / 16.0);
            matrix.rotate(new Quaterniond().rotationXYZ(Math.toRadians(transform.rotation().x),
                    Math.toRadians(direction * transform.rotation().y),
                    Math.toRadians(direction * transform.rotation().z)));
            // Each scale axis is clamped to the range -4 to 4.
            matrix.scale(clamp(transform.scale().x, 4.0), clamp(transform.scale().y, 4.0),
                    clamp(transform.scale().z, 4.0));
        }
        // Rotation is taken before the centring translate; the matrix may carry the display scale
        // here, so the unnormalized extraction is used.
        matrix.getUnnormalizedRotation(rotation);
        // Item models are centered on the block, points are given in 1/16 units
        matrix.translate(-0.5, -0.5, -0.5)
                .transformPosition(itemPoint.x / 16.0, itemPoint.y / 16.0,
                        itemPoint.z / 16.0, position);
    }

    /**
     * Symmetric clamp to the range -maximum to maximum; for example, clamp(-5, 4) gives -4 and
     * clamp(2, 4) gives 2.
     */
    private static double clamp(double value, double maximum) {
        return Math.max(-maximum, Math.min(maximum, value));
    }
}
