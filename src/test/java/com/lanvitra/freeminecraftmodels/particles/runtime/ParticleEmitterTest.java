/*
 * Drives ParticleEmitter, built from inline Snowstorm JSON with a fixed seed and a cap on live
 * particles, through 0.05 s ticks at a fixed position and a 90 degree y rotation. The tests cover
 * steady and instant rates, once and looping lifetimes, the cap against max_particles, lifetime
 * and expiration expressions, spin under drag, stopSpawning, and how local-space settings place a
 * particle once the emitter pose changes. emitter() calls start before returning, so every test
 * begins with an active emitter.
 */
package com.lanvitra.freeminecraftmodels.particles.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvitra.freeminecraftmodels.particles.snowstorm.SnowstormParser;
import java.util.*;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.*;

class ParticleEmitterTest {

    static final Vector3d POS = new Vector3d(10, 0, 0);
    static final Quaterniond ROT = new Quaterniond().rotationY(Math.PI / 2);
    /**
     * Format templates for components that several tests share; %s takes a number or a quoted
     * Molang expression.
     */
    static final String INSTANT = "'minecraft:emitter_rate_instant':{'num_particles':%s}";
    static final String ONCE = "'minecraft:emitter_lifetime_once':{'active_time':%s}";
    static final String LIFE = "'minecraft:particle_lifetime_expression':{%s}";

    static ParticleEmitter emitter(int cap, String... components) {
        // The components are joined into a single effect and parsed under the name t; cap limits
        // how many particles are alive at once.
        var e = new ParticleEmitter(SnowstormParser.parse(
            "{'particle_effect':{'components':{" + String.join(",", components) + "}}}", "t"), new SplittableRandom(1), cap);
        e.start();
        return e;
    }

    static void tick(ParticleEmitter e, int n) {
        // Each tick is 0.05 s, twenty per second, at POS and ROT.
        for (int i = 0; i < n; i++) e.tick(POS, ROT, 0.05);
    }

    static String steady(int rate, int max) {
        return "'minecraft:emitter_rate_steady':{'spawn_rate':" + rate + ",'max_particles':" + max + "}";
    }

    @Test
    void steadyEmitterSpawnsPerTickAndStopsAfterOnce() {
        var e = emitter(100, steady(20, 100), ONCE.formatted(0.5), LIFE.formatted("'max_lifetime':9"));
        // spawn_rate 20 gives one particle per 0.05 s tick, and a 0.5 s once lifetime allows 10
        // ticks, so the count stays at 10 afterwards.
        tick(e, 1);
        assertEquals(1, e.particles().size());
        tick(e, 9);
        assertEquals(10, e.spawnedCount());
        tick(e, 5);
        assertEquals(10, e.spawnedCount());
        assertFalse(e.isLooping());
        // At 10 per second, half a particle accrues each tick, so four ticks spawn 2.
        var half = emitter(100, steady(10, 100));
        tick(half, 4);
        assertEquals(2, half.spawnedCount());
    }

    @Test
    void rotationIntegratesDraggedRate() {
        var e = emitter(1, INSTANT.formatted(1), LIFE.formatted("'max_lifetime':9"),
            "'minecraft:particle_initial_spin':{'rotation_rate':100}",
            "'minecraft:particle_motion_dynamic':{'rotation_drag_coefficient':1}");
        tick(e, 1);
        for (int ticks : new int[]{20, 40, 100}) {
            // Ticks exactly enough to bring the particle's age to each target.
            tick(e, ticks - e.particles().getFirst().ageTicks());
            // Each tick the rate loses 5% and then turns the sprite for 0.05 s.
            assertEquals(95 * (1 - Math.pow(0.95, ticks)), e.particles().getFirst().rotationDegrees(), 1e-6);
        }
    }

    @Test
    void caps() {
        // Cap 3 cuts a burst of 10 down to 3, and the once lifetime allows no second burst.
        var burst = emitter(3, INSTANT.formatted(10), ONCE.formatted(1));
        tick(burst, 1);
        assertEquals(3, burst.particles().size());
        tick(burst, 3);
        assertEquals(3, burst.spawnedCount());
        // 100 per second is 5 particles a tick, but cap 4 stops the count even with max_particles
        // at 50; with cap 50, max_particles 2 is the limit.
        var steady = emitter(4, steady(100, 50));
        tick(steady, 3);
        assertEquals(4, steady.particles().size());
        var max = emitter(50, steady(100, 2));
        tick(max, 3);
        assertEquals(2, max.particles().size());
    }

    @Test
    void loopingLifetimeSleepsAndRestarts() {
        // creation_expression increments v.n at every cycle start, and the particle lifetime reads
        // v.n. Looping 0.1 s active plus 0.1 s sleep is a four-tick cycle, so spawns happen at
        // ticks 1, 5 and 9.
        var e = emitter(100, INSTANT.formatted(1), LIFE.formatted("'max_lifetime':'v.n'"),
            "'minecraft:emitter_initialization':{'creation_expression':'v.n = v.n + 1'}",
            "'minecraft:emitter_lifetime_looping':{'active_time':0.1,'sleep_time':0.1}");
        assertTrue(e.isLooping());
        tick(e, 4);
        assertEquals(1, e.spawnedCount());
        tick(e, 1);
        assertEquals(2, e.spawnedCount());
        // The second cycle has run the creation expression twice, so its particle's lifetime is 2.
        assertEquals(2, e.particles().get(1).lifetime());
        tick(e, 4);
        assertEquals(3, e.spawnedCount());
    }

    @Test
    void particlesExpireAfterLifetimeAndDrainOnce() {
        // A 0.1 s lifetime is two ticks: the particle survives tick 2 and expires on tick 3, after
        // which the finished emitter hands it out once through drainExpired.
        var e = emitter(100, INSTANT.formatted(1), ONCE.formatted(0.05), LIFE.formatted("'max_lifetime':0.1"));
        tick(e, 2);
        assertEquals(1, e.particles().size());
        assertTrue(e.drainExpired().isEmpty());
        tick(e, 1);
        assertTrue(e.particles().isEmpty());
        assertTrue(e.isFinished());
        assertTrue(e.drainExpired().get(0).isExpired());
        assertTrue(e.drainExpired().isEmpty());
        var byExpression = emitter(100, INSTANT.formatted(1), ONCE.formatted(5),
            LIFE.formatted("'expiration_expression':'v.particle_age > 1.52'"));
        tick(byExpression, 30);
        assertEquals(1, byExpression.particles().size());
        tick(byExpression, 1);
        assertTrue(byExpression.particles().isEmpty());
    }

    @Test
    void stopSpawningIsPermanent() {
        var e = emitter(100, steady(20, 100));
        tick(e, 2);
        // After stopSpawning, start does not resume spawning. The two particles live out the
        // default 1 s lifetime before isFinished turns true.
        e.stopSpawning();
        e.start();
        tick(e, 5);
        assertEquals(2, e.spawnedCount());
        assertFalse(e.isFinished());
        tick(e, 20);
        assertTrue(e.isFinished());
    }

    @Test
    void localAndWorldSpacePositions() {
        // The point shape offsets spawns by 1 on x. The emitters tick at POS rotated 90 degrees,
        // and worldPosition is then asked with a moved, half-turned pose.
        String shape = "'minecraft:emitter_shape_point':{'offset':[1,0,0]}";
        String local = "'minecraft:emitter_local_space':{'position':true,'rotation':%s}";
        var movedPos = new Vector3d(0, 5, 0);
        var movedRot = new Quaterniond().rotationY(Math.PI);
        var world = emitter(9, INSTANT.formatted(1), shape);
        var both = emitter(9, INSTANT.formatted(1), shape, local.formatted(true));
        var posOnly = emitter(9, INSTANT.formatted(1), shape, local.formatted(false));
        for (var e : List.of(world, both, posOnly)) tick(e, 1);
        // World space ignores the new pose: POS plus (1, 0, 0) turned a quarter gives (10, 0, -1).
        // Full local space follows the new pose: (0, 5, 0) plus a half-turned offset gives (-1, 5,
        // 0). Position-only local space adds the spawn-time offset (0, 0, -1) to the new position.
        assertPos(10, 0, -1, world, movedPos, movedRot);
        assertPos(-1, 5, 0, both, movedPos, movedRot);
        assertPos(0, 5, -1, posOnly, movedPos, movedRot);
        // With the original pose given back, the fully local particle lands where the world-space
        // one does.
        assertPos(10, 0, -1, both, POS, ROT);
    }

    static void assertPos(double x, double y, double z, ParticleEmitter e, Vector3d p, Quaterniond r) {
        var v = e.particles().get(0).worldPosition(p, r, new Vector3d());
        assertTrue(v.equals(new Vector3d(x, y, z), 1e-9), v.toString());
    }
}
