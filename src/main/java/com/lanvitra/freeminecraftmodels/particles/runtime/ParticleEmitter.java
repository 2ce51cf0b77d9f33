/*
 * Simulates one particle effect from its blueprint: the emitter moves between active, sleeping and
 * stopped states according to its lifetime kind, and it spawns particles while active. Expressions
 * are evaluated in a shared emitter Molang context, and each particle gets a child context built
 * from it. Callers call start() first, then tick() once per step. Each tick runs the emitter and
 * particle update scripts, integrates and culls particles into a list that drainExpired() hands
 * out, then spawns by instant or steady rate. New particles are placed by sampling the emitter
 * shape, then moved into the emitter frame or the world frame according to the local position and
 * rotation flags.
 */
package com.lanvitra.freeminecraftmodels.particles.runtime;

import com.lanvitra.freeminecraftmodels.particles.molang.MolangContext;
import com.lanvitra.freeminecraftmodels.particles.molang.MolangExpression;
import com.lanvitra.freeminecraftmodels.particles.snowstorm.ParticleEffectBlueprint;
import com.lanvitra.freeminecraftmodels.particles.snowstorm.SnowstormParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.random.RandomGenerator;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Simulates the emitter and particles of one particle effect. */
public final class ParticleEmitter {

    /**
     * Tolerance used for time-threshold comparisons, for flooring accumulated sums, and for
     * treating vectors with squared length below it as zero.
     */
    private static final double EPSILON = 1.0e-9;

    /**
     * Only ACTIVE spawns particles. SLEEPING waits for the lifetime to call start() again. STOPPED
     * spawns nothing, although existing particles keep updating until they expire.
     */
    private enum State { ACTIVE, SLEEPING, STOPPED }

    private final ParticleEffectBlueprint effect;
    private final ParticleEffectBlueprint.Emitter settings;
    private final ParticleEffectBlueprint.Particle particleSpec;
    private final RandomGenerator random;
    /** Spawning ceiling for live particles (never negative). */
    private final int maxParticlesCap;
    /**
     * Emitter-level variables; every particle context is constructed from this one, and the curves
     * resolver, if any, is installed here.
     */
    private final MolangContext context;

    private final List<SimulatedParticle> particles = new ArrayList<>();
    /** Particles that expired since the last drain. */
    private final List<SimulatedParticle> expired = new ArrayList<>();
    /**
     * Reused only to receive the shape offset in createParticle; its contents are overwritten on
     * each use.
     */
    private final Vector3d scratch = new Vector3d();

    private State state = State.STOPPED;
    /** Set by stopSpawning; the emitter then never restarts. */
    private boolean permanentlyStopped;
    /**
     * True after start() when the rate is Instant, so the burst fires once per activation, on the
     * next active tick.
     */
    private boolean pendingBurst;
    /**
     * Ticks since the last start(); it is incremented before lifetime checks, so time comparisons
     * include the current tick.
     */
    private int ageTicks;
    private int sleepTicks;
    /**
     * Durations in seconds, evaluated once per start() for Once and Looping lifetimes.
     */
    private double activeTime;
    private double sleepTime;
    /**
     * Fractional particles carried between ticks by the steady rate.
     */
    private double spawnAccumulator;
    private int spawned;
    private int nextId;

    /**
     * A negative cap is clamped to 0, which prevents any spawning. The curve resolver returns null
     * for names missing from the blueprint's curves.
     */
    public ParticleEmitter(ParticleEffectBlueprint effect, RandomGenerator random, int maxParticlesCap) {
        this.effect = effect;
        this.settings = effect.emitter();
        this.particleSpec = effect.particle();
        this.random = random;
        this.maxParticlesCap = Math.max(0, maxParticlesCap);
        this.context = new MolangContext(random);
        if (!effect.curves().isEmpty()) {
            context.setResolver((name, ctx) -> {
                ParticleEffectBlueprint.Curve curve = effect.curves().get(name);
                return curve == null ? null : curve.evaluate(ctx);
            });
        }
    }

    public ParticleEffectBlueprint effect() { return effect; }

    /**
     * Starts (or restarts) the emitter: resets the clock, randomizes the
     * emitter randoms and lifetime durations, and fires the creation script.
     */
    public void start() {
        // After stopSpawning() this is a no-op, which also blocks restarts from a sleeping looping
        // lifetime.
        if (permanentlyStopped) return;
        state = State.ACTIVE;
        ageTicks = 0;
        sleepTicks = 0;
        spawnAccumulator = 0.0;
        // The four emitter randoms are redrawn on every start, including each loop restart.
        for (int index = 1; index <= 4; index++) {
            context.set("variable.emitter_random_" + index, random.nextDouble());
        }
        context.set("variable.emitter_age", 0.0);

        // Lifetime durations are evaluated once, when the emitter becomes active.
        switch (settings.lifetime()) {
            case ParticleEffectBlueprint.Lifetime.Once once -> activeTime = once.active().evaluate(context);
            case ParticleEffectBlueprint.Lifetime.Looping looping -> {
                activeTime = looping.active().evaluate(context);
                sleepTime = looping.sleep().evaluate(context);
            }
            // Expression lifetimes publish an emitter_lifetime of 0; their expiration expression
            // is checked every active tick instead.
            case ParticleEffectBlueprint.Lifetime.Expression ignored -> activeTime = 0.0; // checked per tick
        }
        context.set("variable.emitter_lifetime", activeTime);

        settings.creation().evaluate(context);
        // Steady rates leave this false; only an Instant rate queues a burst.
        pendingBurst = settings.rate() instanceof ParticleEffectBlueprint.Rate.Instant;
    }

    /** Runs a script in this emitter's context. */
    public void runScript(MolangExpression script) {
        script.evaluate(context);
    }

    public boolean isLooping() {
        // True for both Looping and Expression lifetimes, since both can reactivate.
        return !(settings.lifetime() instanceof ParticleEffectBlueprint.Lifetime.Once);
    }

    /** Permanently halts the emitter: no pending burst, no new particles. */
    public void stopSpawning() {
        permanentlyStopped = true;
        state = State.STOPPED;
        pendingBurst = false;
    }

    /** A stopped emitter whose particles have all expired can be discarded. */
    public boolean isFinished() {
        return state == State.STOPPED && particles.isEmpty();
    }

    public List<SimulatedParticle> particles() {
        // Read-only view of the live list, so it reflects later ticks.
        return Collections.unmodifiableList(particles);
    }

    /** Particles that expired since the last call; clears the internal list. */
    public List<SimulatedParticle> drainExpired() {
        if (expired.isEmpty()) return List.of();
        // Copies before clearing so the returned list is unaffected by the clear and by later
        // expirations.
        List<SimulatedParticle> drained = List.copyOf(expired);
        expired.clear();
        return drained;
    }

    public int spawnedCount() {
        return spawned;
    }

    /**
     * Advances one tick: evaluates expressions, updates and culls existing
     * particles, then spawns according to the active emitter's rate.
     *
     * @param emitterPosition world position of the emitter
     * @param emitterRotation world rotation; applied to particles unless both
     *                        position and rotation are local
     * @param dt              seconds per tick
     */
    public void tick(Vector3d emitterPosition, Quaterniond emitterRotation, double dt) {
        // Scripts see the age from before this tick's increment; the value is refreshed after the
        // increment.
        context.set("variable.emitter_age", ageTicks * dt);
        settings.perUpdate().evaluate(context);
        // Particles spawned later in this tick are not in the list yet, so only pre-existing
        // particles get their per-update script here.
        for (SimulatedParticle particle : particles) {
            particleSpec.perUpdate().evaluate(particle.context);
            update(particle, dt);
        }
        // Particles flagged expired during update are moved, in list order, into the expired list
        // for drainExpired().
        particles.removeIf(particle -> {
            if (!particle.expired) return false;
            expired.add(particle);
            return true;
        });

        if (state == State.ACTIVE) {
            ageTicks++;
            context.set("variable.emitter_age", ageTicks * dt);

            if (pendingBurst) {
                pendingBurst = false;
                ParticleEffectBlueprint.Rate.Instant instant =
                        (ParticleEffectBlueprint.Rate.Instant) settings.rate();
                // The burst size is rounded, then limited by spawn() to the cap minus live
                // particles. For example, a count of 10 with a cap of 8 and 3 alive spawns 5.
                spawn((int) Math.round(instant.count().evaluate(context)), maxParticlesCap,
                        emitterPosition, emitterRotation, dt);
            }
            if (settings.rate() instanceof ParticleEffectBlueprint.Rate.Steady steady) {
                // At 30 particles/s and dt 0.05 the accumulator gains 1.5 per tick: the first tick
                // spawns 1 and keeps 0.5, the second reaches 2.0, spawns 2 and keeps 0. The count
                // is subtracted even when spawn() is capped.
                spawnAccumulator += steady.rate().evaluate(context) * dt;
                // The small tolerance lets accumulated floating sums that fall just short of a
                // whole number still spawn. For example, 20 particles/s at dt 0.05 adds 1.0 per
                // tick, and a sum of 0.9999999999 still yields 1.
                int count = (int) Math.floor(spawnAccumulator + EPSILON);
                spawnAccumulator -= count;
                // The effective limit is the smaller of the constructor cap and the blueprint's
                // steady max.
                int max = (int) Math.min(maxParticlesCap,
                        Math.round(steady.max().evaluate(context)));
                spawn(count, max, emitterPosition, emitterRotation, dt);
            }
            updateActiveLifetime(dt);
        } else if (state == State.SLEEPING) {
            updateSleepingLifetime(dt);
        }
    }

    /**
     * With activeTime 1.0 and dt 0.05, age reaches 1.0 on the 20th active tick and the lifetime
     * ends there.
     */
    private void updateActiveLifetime(double dt) {
        double age = ageTicks * dt;
        switch (settings.lifetime()) {
            case ParticleEffectBlueprint.Lifetime.Once ignored -> {
                // Once goes straight to STOPPED, while Looping and Expression go to SLEEPING so
                // they can restart.
                if (age + EPSILON >= activeTime) state = State.STOPPED;
            }
            case ParticleEffectBlueprint.Lifetime.Looping ignored -> {
                if (age + EPSILON >= activeTime) {
                    state = State.SLEEPING;
                    sleepTicks = 0;
                }
            }
            case ParticleEffectBlueprint.Lifetime.Expression expression -> {
                if (expression.expiration().evaluate(context) != 0.0) {
                    state = State.SLEEPING;
                    sleepTicks = 0;
                }
            }
        }
    }

    private void updateSleepingLifetime(double dt) {
        // Sleeping never resumes once stopSpawning() has been called.
        if (permanentlyStopped) return; // a stopped emitter never wakes up
        sleepTicks++;
        switch (settings.lifetime()) {
            case ParticleEffectBlueprint.Lifetime.Looping ignored -> {
                // With sleepTime 0.5 and dt 0.05, start() runs on the 10th sleeping tick, which
                // re-evaluates the durations and randoms.
                if (sleepTicks * dt + EPSILON >= sleepTime) start();
            }
            case ParticleEffectBlueprint.Lifetime.Expression expression -> {
                if (expression.activation().evaluate(context) != 0.0) start();
            }
            // A Once lifetime never enters SLEEPING through updateActiveLifetime; if it is
            // sleeping, it simply stops.
            case ParticleEffectBlueprint.Lifetime.Once ignored -> state = State.STOPPED;
        }
    }

    private void spawn(int count, int max, Vector3d emitterPosition, Quaterniond emitterRotation, double dt) {
        // When live particles already meet or exceed max, allowed is zero or negative and nothing
        // spawns.
        int allowed = Math.min(count, max - particles.size());
        for (int index = 0; index < allowed; index++) {
            SimulatedParticle particle = createParticle(emitterPosition, emitterRotation);
            particles.add(particle);
            spawned++;
            // Each new particle is integrated once immediately, including scripts, ageing and
            // expiration checks.
            update(particle, dt); // a particle spawned on tick T already moves on tick T
        }
    }

    private SimulatedParticle createParticle(Vector3d emitterPosition, Quaterniond emitterRotation) {
        // Ids are sequential per emitter, and the particle context is derived from the emitter
        // context.
        SimulatedParticle particle = new SimulatedParticle(nextId++,
                new MolangContext(context, random), settings.localPosition(), settings.localRotation());
        MolangContext variables = particle.context;
        for (int index = 1; index <= 4; index++) {
            variables.set("variable.particle_random_" + index, random.nextDouble());
        }
        variables.set("variable.particle_age", 0.0);
        // A missing max lifetime gives 0, which disables age-based expiry, so only the expiration
        // expression can end the particle.
        particle.lifetime = particleSpec.maxLifetime() == null
                ? 0.0 : particleSpec.maxLifetime().evaluate(variables);
        variables.set("variable.particle_lifetime", particle.lifetime);
        particle.initialRotation = particleSpec.initialRotation().evaluate(variables);
        particle.rotationRate = particleSpec.rotationRate().evaluate(variables);
        particle.rotation = particle.initialRotation;

        // Shape position in the emitter frame + velocity.
        ParticleEffectBlueprint.Shape shape = settings.shape();
        Vector3d local = shapePosition(shape, variables, new Vector3d());
        // An explicit velocity expression wins. Otherwise speed multiplies a unit direction
        // computed from the shape sample before the offset is added, so the offset never changes
        // outward or inward directions.
        Vector3d velocity = particleSpec.velocity() != null
                ? particleSpec.velocity().evaluate(variables, new Vector3d())
                : direction(shape, local, variables).mul(particleSpec.linearSpeed().evaluate(variables));
        local.add(shape.offset().evaluate(variables, scratch));

        // Transform into the working frame: emitter frame (local spaces) or world.
        if (settings.localPosition()) {
            if (settings.localRotation()) {
                particle.position.set(local);
                particle.speed.set(velocity);
            } else {
                emitterRotation.transform(particle.position.set(local));
                emitterRotation.transform(particle.speed.set(velocity));
            }
        } else {
            emitterRotation.transform(particle.position.set(local)).add(emitterPosition);
            emitterRotation.transform(particle.speed.set(velocity));
        }

        ParticleEffectBlueprint.TextureRegion region = particleSpec.billboard().region();
        // The UV origin is evaluated once at creation and is not refreshed by update().
        if (region != null) {
            particle.uvU = region.u().evaluate(variables);
            particle.uvV = region.v().evaluate(variables);
        }
        return particle;
    }

    private Vector3d shapePosition(ParticleEffectBlueprint.Shape shape, MolangContext variables, Vector3d result) {
        switch (shape.type()) {
            case BOX -> {
                // Uniform in the box volume; with surfaceOnly one random axis is snapped to a
                // face. For example, half (1,2,3), axis 1 and sign -1 gives y = -2.
                Vector3d half = shape.halfDimensions().evaluate(variables, new Vector3d());
                result.set(randomBetween(-half.x, half.x), randomBetween(-half.y, half.y),
                        randomBetween(-half.z, half.z));
                if (shape.surfaceOnly()) {
                    int face = random.nextInt(3);
                    double sign = random.nextBoolean() ? 1.0 : -1.0;
                    result.setComponent(face, half.get(face) * sign);
                }
            }
            case SPHERE -> {
                double radius = shape.radius().evaluate(variables);
                // On the surface the distance is exactly the radius; otherwise the unit vector is
                // scaled by radius times a uniform random.
                randomUnit(result).mul(shape.surfaceOnly() ? radius : radius * random.nextDouble());
            }
            case DISC -> {
                double radius = shape.radius().evaluate(variables);
                double angle = random.nextDouble() * Math.PI * 2.0;
                // The square root makes interior points uniform over the disc area rather than
                // bunched near the centre.
                double distance = shape.surfaceOnly() ? radius : radius * Math.sqrt(random.nextDouble());
                result.set(distance * Math.cos(angle), 0.0, distance * Math.sin(angle));
                // Rotate the disc's up axis onto the plane normal.
                Vector3d normal = shape.planeNormal().evaluate(variables, new Vector3d());
                // normalize() mutates the normal in place. The rotation is skipped for a near-zero
                // normal or one already pointing up, where the XZ sample is used unchanged.
                if (normal.lengthSquared() > EPSILON && !normal.normalize().equals(0.0, 1.0, 0.0)) {
                    new Quaterniond().rotationTo(new Vector3d(0, 1, 0), normal).transform(result);
                }
            }
            case POINT -> result.set(0.0, 0.0, 0.0);
        }
        return result;
    }

    /**
     * VECTOR mode normalizes the given direction unless it is near zero, in which case it is left
     * as is and can yield zero velocity. OUTWARDS and INWARDS use the sample position, falling
     * back to a random unit vector for a point shape or a sample at the centre.
     */
    private Vector3d direction(ParticleEffectBlueprint.Shape shape, Vector3d local, MolangContext variables) {
        Vector3d direction = new Vector3d();
        switch (shape.directionMode()) {
            case VECTOR -> {
                shape.direction().evaluate(variables, direction);
                if (direction.lengthSquared() > EPSILON) direction.normalize();
            }
            case OUTWARDS, INWARDS -> {
                if (shape.type() == ParticleEffectBlueprint.ShapeType.POINT
                        || local.lengthSquared() < EPSILON) {
                    randomUnit(direction);
                } else {
                    direction.set(local).normalize();
                }
                if (shape.directionMode() == ParticleEffectBlueprint.DirectionMode.INWARDS) {
                    direction.negate();
                }
            }
        }
        return direction;
    }

    /**
     * Order matters: the render script runs first, then age, expiry, motion, rotation, facing,
     * size, frame and colour. A particle flagged expired here is still fully updated and is only
     * removed at the next tick's cull.
     */
    private void update(SimulatedParticle particle, double dt) {
        ParticleEffectBlueprint.Particle spec = particleSpec;
        MolangContext variables = particle.context;
        spec.perRender().evaluate(variables);
        particle.ageTicks++;
        particle.loopTicks++;
        double age = particle.ageTicks * dt;
        variables.set("variable.particle_age", age);

        // With a lifetime of 1.0 and dt 0.05, age 1.05 on tick 21 is the first to exceed it, so
        // the particle lives 20 full ticks.
        if (particle.lifetime > 0.0 && age > particle.lifetime + EPSILON) particle.expired = true;
        if (spec.expiration().evaluate(variables) != 0.0) particle.expired = true;
        if (spec.dynamicMotion()) {
            double drag = spec.linearDrag().evaluate(variables);
            spec.linearAcceleration().evaluate(variables, particle.acceleration);
            // Acceleration becomes linear acceleration minus drag times speed. Speed is updated
            // first and position then uses the new speed.
            particle.acceleration.fma(-drag, particle.speed);
            particle.speed.fma(dt, particle.acceleration);
            particle.position.fma(dt, particle.speed);
        }
        // Rotation uses the same drag and integration scheme as linear motion, but on the scalar
        // rotation rate.
        double rotationAcceleration = spec.rotationAcceleration().evaluate(variables)
                - spec.rotationDrag().evaluate(variables) * particle.rotationRate;
        particle.rotationRate += rotationAcceleration * dt;
        particle.rotation += particle.rotationRate * dt;

        ParticleEffectBlueprint.Billboard billboard = spec.billboard();
        if (billboard.customDirection()) {
            billboard.direction().evaluate(variables, particle.facingDirection);
            if (particle.facingDirection.lengthSquared() > EPSILON) particle.facingDirection.normalize();
        } else if (particle.speed.length() >= billboard.minSpeedThreshold()) {
            particle.facingDirection.set(particle.speed).normalize();
        }
        particle.width = billboard.width().evaluate(variables);
        particle.height = billboard.height().evaluate(variables);
        updateFrame(particle, billboard.region(), dt);
        particle.color = color(spec.tint(), variables);
    }

    private static void updateFrame(SimulatedParticle particle,
                                    ParticleEffectBlueprint.TextureRegion region, double dt) {
        if (region == null || region.frames() <= 1) return;
        // When stretching, the frames are spread over the lifetime: 10 frames over 2 s gives 5
        // fps. Without a lifetime, the fps expression is used.
        double framesPerSecond = region.stretchToLifetime() && particle.lifetime > 0.0
                ? region.frames() / particle.lifetime
                : region.framesPerSecond().evaluate(particle.context);
        // The frame only moves forward within a loop.
        int candidate = (int) Math.floor(particle.loopTicks * dt * framesPerSecond + EPSILON);
        if (candidate > particle.frame) particle.frame = candidate;
        // A looping animation wraps to frame 0 and restarts its loop clock, while a non-looping
        // one holds the last frame.
        if (particle.frame >= region.frames()) {
            if (region.loop()) {
                particle.frame = 0;
                particle.loopTicks = 0;
            } else {
                particle.frame = region.frames() - 1;
            }
        }
    }

    private static int color(ParticleEffectBlueprint.Tint tint, MolangContext variables) {
        return switch (tint) {
            case ParticleEffectBlueprint.Tint.Static fixed -> fixed.argb();
            case ParticleEffectBlueprint.Tint.Expression expression -> SnowstormParser.argb(
                    expression.alpha().evaluate(variables),
                    expression.red().evaluate(variables),
                    expression.green().evaluate(variables),
                    expression.blue().evaluate(variables));
            case ParticleEffectBlueprint.Tint.Gradient gradient -> gradient(gradient, variables);
        };
    }

    /** Interpolates between the stops around interpolant / range. */
    private static int gradient(ParticleEffectBlueprint.Tint.Gradient gradient, MolangContext variables) {
        // The stops must be in ascending position order: the loop keeps the last stop at or before
        // the position and stops at the first one after it.
        double position = gradient.interpolant().evaluate(variables) / gradient.range();
        List<ParticleEffectBlueprint.Stop> stops = gradient.stops();
        ParticleEffectBlueprint.Stop before = null;
        ParticleEffectBlueprint.Stop after = null;
        for (ParticleEffectBlueprint.Stop stop : stops) {
            if (stop.position() <= position + EPSILON) before = stop;
            else { after = stop; break; }
        }
        if (before == null) return stops.getFirst().argb(); // before the first stop
        if (after == null) return before.argb();            // past the last stop
        // Stops at 0.0 and 1.0 with position 0.25 give a mix of 0.25 toward the second colour.
        double mix = (position - before.position()) / (after.position() - before.position());
        return mixColor(before.argb(), after.argb(), mix);
    }

    private static int mixColor(int from, int to, double mix) {
        int result = 0;
        // Each of the four 8-bit ARGB channels is interpolated independently: channel values 0 and
        // 255 at mix 0.5 give round(127.5) = 128.
        for (int shift = 0; shift <= 24; shift += 8) {
            int start = (from >>> shift) & 0xFF;
            int end = (to >>> shift) & 0xFF;
            result |= (((int) Math.round(start + (end - start) * mix)) & 0xFF) << shift;
        }
        return result;
    }

    private double randomBetween(double low, double high) {
        return low + random.nextDouble() * (high - low);
    }

    private Vector3d randomUnit(Vector3d result) {
        // A uniform z in [-1, 1] combined with a uniform azimuth gives points distributed
        // uniformly over the unit sphere.
        double z = random.nextDouble() * 2.0 - 1.0;
        double angle = random.nextDouble() * Math.PI * 2.0;
        double radius = Math.sqrt(1.0 - z * z);
        return result.set(radius * Math.cos(angle), radius * Math.sin(angle), z);
    }
}
