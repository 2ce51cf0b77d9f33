/*
 * Checks HandTipEstimator.estimate, which writes into a caller-given vector and quaternion the
 * world point and rotation of an offset held in a player's hand. Its inputs are the feet position,
 * yaw, hand side, player scale and an optional item display transform. Most checks compare
 * estimates with each other rather than with fixed coordinates: mirrored hands, a 90 degree yaw
 * turn, doubled scale about the feet, and clamped translation and scale.
 */
package com.lanvitra.freeminecraftmodels.particles.held;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvitra.freeminecraftmodels.particles.held.HandTipEstimator.ItemTransform;
import org.joml.*;
import org.junit.jupiter.api.*;

class HandTipEstimatorTest {

    static final Vector3d FEET = new Vector3d(0, 64, 0);
    /**
     * estimate overwrites this quaternion on every call, so the tests copy it before making the
     * next call.
     */
    final Quaterniond rot = new Quaterniond();

    Vector3d at(float yaw, boolean left, double scale, ItemTransform t) {
        var p = new Vector3d();
        // The third argument is always false here and the offset is fixed at (8, 16, 8).
        HandTipEstimator.estimate(FEET, yaw, false, left, scale, t, new Vector3d(8, 16, 8), p, rot);
        return p;
    }

    static ItemTransform move(double x, double y, double s) {
        return new ItemTransform(new Vector3d(), new Vector3d(x, y, 0), new Vector3d(s, s, s));
    }

    static void near(Vector3d expected, Vector3d actual) {
        assertTrue(expected.equals(actual, 1e-9), expected + " vs " + actual);
    }

    @Test
    void handsLandOnOppositeSidesAtHandHeight() {
        var right = at(0, false, 1, null);
        var left = at(0, true, 1, null);
        assertTrue(right.x < -0.3 && right.z > 0.2, right.toString());
        // The left hand mirrors the right hand across x.
        near(new Vector3d(-right.x, right.y, right.z), left);
        assertTrue(right.y > 64.6 && right.y < 65, right.toString());
        // A yaw of 90 turns the point a quarter turn about the feet, mapping (x, z) to (-z, x).
        near(new Vector3d(-right.z, right.y, right.x), at(90, false, 1, null));
        // Scale 2 doubles the point's offset from the feet.
        near(new Vector3d(right).sub(FEET).mul(2).add(FEET), at(0, false, 2, null));
    }

    @Test
    void displayTransformMovesPoint() {
        var base = at(0, false, 1, null);
        // A y translation of 16 moves the point by 0.9375. Translations of 80 and 800 land on the
        // same point, as do scales of 4 and 10, so both are capped.
        assertEquals(0.9375, at(0, false, 1, move(0, 16, 1)).distance(base), 1e-9);
        near(at(0, false, 1, move(0, 80, 1)), at(0, false, 1, move(0, 800, 1)));
        var rightShift = at(0, false, 1, move(16, 0, 1)).sub(base);
        var leftShift = at(0, true, 1, move(16, 0, 1)).sub(at(0, true, 1, null));
        // A display translation mirrors between the hands just as the base point does.
        near(new Vector3d(-rightShift.x, rightShift.y, rightShift.z), leftShift);
        near(at(0, false, 1, move(0, 0, 4)), at(0, false, 1, move(0, 0, 10)));
        at(0, false, 1, null);
        var plain = new Quaterniond(rot);
        at(0, false, 1, new ItemTransform(new Vector3d(0, 90, 0), new Vector3d(), new Vector3d(1, 1, 1)));
        // A y rotation of 90 in the display transform changes the output rotation.
        assertFalse(plain.equals(rot, 1e-3));
    }

    @Test
    void rotationHasScaleNormalizedOut() {
        at(0, false, 1, null);
        // The output is a unit quaternion, and player or item scale leaves it unchanged.
        assertEquals(1, rot.lengthSquared(), 1e-9);
        var plain = new Quaterniond(rot);
        at(0, false, 2, move(0, 0, 3));
        assertTrue(plain.equals(rot, 1e-9), plain + " vs " + rot);
    }
}
