/*
 * Records, sealed interfaces and enums describe a parsed particle effect: the emitter's rate,
 * lifetime and spawn shape; particle motion, billboard and tint; and named curves. Most values are
 * MolangExpressions that are evaluated against a MolangContext at runtime. Vec3.evaluate,
 * Billboard.frameCount and Curve hold the logic here. Curve divides an input by a range to get a
 * position and then interpolates its nodes by curve type.
 */
package com.lanvitra.freeminecraftmodels.particles.snowstorm;

import com.lanvitra.freeminecraftmodels.particles.molang.MolangContext;
import com.lanvitra.freeminecraftmodels.particles.molang.MolangExpression;

import java.util.List;
import java.util.Map;

import org.joml.Vector3d;

/**
 * The description of a particle effect, with the names of unsupported
 * components listed alongside.
 */
public record ParticleEffectBlueprint(
    String identifier,
    String texturePath,
    String material,
    Map<String, Curve> curves,
    Emitter emitter,
    Particle particle,
    List<String> unsupportedComponents
) {

    public record Emitter(
        MolangExpression creation,
        MolangExpression perUpdate,
        boolean localPosition,
        boolean localRotation,
        Rate rate,
        Lifetime lifetime,
        Shape shape
    ) {
    }

    /**
     * Sealed, so each switch over the rate handles exactly these three forms; None carries no
     * expressions.
     */
    public sealed interface Rate
        permits Rate.Instant, Rate.Steady, Rate.None {

        /** A fixed burst of particles. */
        record Instant(MolangExpression count) implements Rate {
        }

        /** A steady spawn rate with a maximum particle count. */
        record Steady(MolangExpression rate, MolangExpression max) implements Rate {
        }

        record None() implements Rate {
        }
    }

    public sealed interface Lifetime
        permits Lifetime.Looping, Lifetime.Once, Lifetime.Expression {

        /** The emitter repeats a cycle of active then sleep time. */
        record Looping(MolangExpression active, MolangExpression sleep) implements Lifetime {
        }

        /** One active period ends the effect. */
        record Once(MolangExpression active) implements Lifetime {
        }

        /** Activation starts the effect and expiration ends it. */
        record Expression(MolangExpression activation, MolangExpression expiration) implements Lifetime {
        }
    }

    public enum ShapeType {
        POINT,
        SPHERE,
        BOX,
        DISC
    }

    public enum DirectionMode {
        OUTWARDS,
        INWARDS,
        VECTOR
    }

    public record Shape(
        ShapeType type,
        Vec3 offset,
        MolangExpression radius,
        Vec3 halfDimensions,
        Vec3 planeNormal,
        boolean surfaceOnly,
        DirectionMode directionMode,
        Vec3 direction
    ) {
    }

    /**
     * Each axis is its own expression, so the three can depend on different context values.
     */
    public record Vec3(MolangExpression x, MolangExpression y, MolangExpression z) {

        public static final Vec3 ZERO = new Vec3(
            MolangExpression.ZERO, MolangExpression.ZERO, MolangExpression.ZERO);

        /** Evaluates into the given vector. */
        public Vector3d evaluate(MolangContext context, Vector3d result) {
            // The axes are evaluated in x, y, z order against the same context.
            return result.set(x.evaluate(context), y.evaluate(context), z.evaluate(context));
        }
    }

    public record Particle(
        MolangExpression perUpdate,
        MolangExpression perRender,
        MolangExpression linearSpeed,
        Vec3 velocity,
        boolean dynamicMotion,
        Vec3 linearAcceleration,
        MolangExpression linearDrag,
        MolangExpression initialRotation,
        MolangExpression rotationRate,
        MolangExpression rotationAcceleration,
        MolangExpression rotationDrag,
        MolangExpression maxLifetime,
        MolangExpression expiration,
        Billboard billboard,
        Tint tint,
        boolean lit
    ) {
    }

    /**
     * ParticleSpriteRenderer maps the ROTATE and LOOKAT modes to client billboards, and builds a
     * rotation for the DIRECTION and EMITTER modes.
     */
    public enum FacingMode {
        ROTATE_XYZ,
        ROTATE_Y,
        LOOKAT_XYZ,
        LOOKAT_Y,
        LOOKAT_DIRECTION,
        DIRECTION_X,
        DIRECTION_Y,
        DIRECTION_Z,
        EMITTER_TRANSFORM_XY,
        EMITTER_TRANSFORM_XZ,
        EMITTER_TRANSFORM_YZ
    }

    public record Billboard(
        MolangExpression width,
        MolangExpression height,
        FacingMode facing,
        boolean customDirection,
        double minSpeedThreshold,
        Vec3 direction,
        int textureWidth, int textureHeight,
        TextureRegion region
    ) {

        public int frameCount() {
            // An effect with no texture region always has exactly one frame.
            return region == null ? 1 : region.frames();
        }
    }

    public record TextureRegion(
        MolangExpression u, MolangExpression v,
        double width, double height,
        double stepU, double stepV,
        MolangExpression framesPerSecond,
        int frames,
        boolean stretchToLifetime,
        boolean loop
    ) {
    }

    public sealed interface Tint
        permits Tint.Static, Tint.Expression, Tint.Gradient {

        /** ARGB. */
        record Static(int argb) implements Tint {
        }

        record Expression(
            MolangExpression red, MolangExpression green,
            MolangExpression blue, MolangExpression alpha
        ) implements Tint {
        }

        record Gradient(
            List<Stop> stops,
            MolangExpression interpolant,
            double range
        ) implements Tint {
        }
    }

    public record Stop(double position, int argb) {
    }

    public enum CurveType {
        LINEAR,
        CATMULL_ROM,
        BEZIER,
        BEZIER_CHAIN
    }

    /**
     * A node has separate left and right values and slopes, which allows a jump or a kink at the
     * node. bezierChain uses the earlier node's right side and the later node's left side.
     */
    public record ChainNode(
        double time, double leftValue, double rightValue,
        double leftSlope, double rightSlope
    ) {
    }

    /**
     * One curve definition. Bezier curves use the first four node values as
     * control points.
     */
    public record Curve(
        CurveType type,
        MolangExpression input,
        MolangExpression range,
        double[] nodes,
        List<ChainNode> chain
    ) {

        /**
         * The position is input divided by range. BEZIER_CHAIN skips range and uses the raw input
         * as time. Example: input 3 and range 6 give x = 0.5.
         */
        public double evaluate(MolangContext context) {

            double inputValue = input.evaluate(context);
            double rangeValue = type == CurveType.BEZIER_CHAIN ? 1 : range.evaluate(context);
            // A zero range, or a NaN or infinite quotient, gives x = 0 instead of an undefined
            // value.
            double x = rangeValue == 0 ? 0 : inputValue / rangeValue;
            if (Double.isNaN(x) || Double.isInfinite(x)) x = 0;
            return switch (type) {
                case LINEAR -> linear(x);
                case CATMULL_ROM -> catmullRom(x);
                case BEZIER -> bezier(at(0), at(1), at(2), at(3), x);
                case BEZIER_CHAIN -> bezierChain(x);
            };
        }

        private double at(int index) {
            // Missing control points count as 0; a two-node BEZIER curve uses 0 for p2 and p3.
            return index < nodes.length ? nodes[index] : 0;
        }

        private double linear(double x) {

            if (nodes.length == 0) return 0;
            if (nodes.length == 1) return nodes[0];
            // x is clamped to 0..1. Example: nodes [0, 10, 20] with x = 0.75 give position 1.5,
            // lower 1, fraction 0.5, result 15.
            double position = Math.max(0, Math.min(1, x)) * (nodes.length - 1);
            // Capping lower keeps x = 1 inside the last segment: position 2 gives lower 1 and
            // fraction 1, so the result is 20 and the index stays in range.
            int lower = Math.min((int) Math.floor(position), nodes.length - 2);
            double fraction = position - lower;
            return nodes[lower] + (nodes[lower + 1] - nodes[lower]) * fraction;
        }

        /** Uniform Catmull-Rom with interior points as controls. */
        private double catmullRom(double x) {

            // With fewer than four nodes there are no interior points, so the curve falls back to
            // linear.
            if (nodes.length < 4) return linear(x);
            int spans = nodes.length - 3;
            // The first and last nodes only shape the ends, and the curve runs from nodes[1] to
            // nodes[length - 2]. Example: 5 nodes give 2 spans, and x = 0.25 gives position 1.5,
            // span 1, t 0.5.
            double position = Math.max(0, Math.min(1, x)) * spans + 1;
            // At x = 1, position equals nodes.length - 2, so the span is the last interior node
            // with t = 0, and the result is exactly that node.
            int span = Math.min((int) Math.floor(position), nodes.length - 2);
            double t = position - span;
            double p0 = nodes[Math.max(0, span - 1)];
            double p1 = nodes[span];
            double p2 = nodes[Math.min(nodes.length - 1, span + 1)];
            // span + 2 can reach nodes.length at x = 1, so p3 is clamped to the last node.
            double p3 = nodes[Math.min(nodes.length - 1, span + 2)];
            // Tangents are half the difference between the neighbouring points, which gives
            // uniform Catmull-Rom.
            double m1 = (p2 - p0) * 0.5;
            double m2 = (p3 - p1) * 0.5;
            double t2 = t * t;
            double t3 = t2 * t;
            // Cubic Hermite form: t = 0 returns p1 and t = 1 returns p2.
            return (2 * p1 - 2 * p2 + m1 + m2) * t3
                + (-3 * p1 + 3 * p2 - 2 * m1 - m2) * t2
                + m1 * t + p1;
        }

        /**
         * Cubic Bernstein form: t = 0 returns p0 and t = 1 returns p3, and the two middle points
         * only pull the curve.
         */
        private static double bezier(double p0, double p1, double p2, double p3, double t) {

            double inverse = 1 - t;
            return inverse * inverse * inverse * p0
                + 3 * inverse * inverse * t * p1
                + 3 * inverse * t * t * p2
                + t * t * t * p3;
        }

        /**
         * Chained bezier segments. Slopes times the segment's span, divided by
         * three, give the control point offsets.
         */
        private double bezierChain(double t) {

            ChainNode previous = null;
            ChainNode next = null;
            // The scan stops at the first node later than t, so it relies on the chain being in
            // time order; previous ends as the last node at or before t.
            for (ChainNode candidate : chain) {
                if (candidate.time() > t) {
                    next = candidate;
                    break;
                }
                previous = candidate;
            }
            // Before the first node or after the last, a zero-valued node at time 0 or time 1 is
            // used for the missing side.
            if (previous == null) previous = new ChainNode(0, 0, 0, 0, 0);
            if (next == null) next = new ChainNode(1, 0, 0, 0, 0);
            double span = next.time() - previous.time();
            // The span is zero or negative only when no real node lies on one side; for example, t
            // past a last node at time 1.5 pairs it with the time-1 node and returns that node's
            // right value.
            if (span <= 0) return previous.rightValue();
            // A right value of 2 with slope 3 over a span of 0.5 places the control at 2.5.
            double outControl = previous.rightValue() + previous.rightSlope() * span / 3;
            // Mirrors outControl from the other end. Example: next left value 4 with left slope 3
            // over a span of 0.5 places the control at 3.5.
            double inControl = next.leftValue() - next.leftSlope() * span / 3;
            return bezier(
                previous.rightValue(), outControl, inControl, next.leftValue(),
                (t - previous.time()) / span);
        }
    }
}
