/*
 * Checks ParticleSpriteRenderer, which mirrors an emitter's particles as packet display entities
 * shown to chosen viewers; a factory creates each entity, and the tests record them in made. step
 * advances the current emitter by one 0.05 s tick and renders it with a tick number into a shared
 * bundle. Per-viewer counts are static and shared by every renderer, so they are reset before and
 * after each test. With the limit of 1 used here, a viewer already shown one display is skipped by
 * other renderers until hideFrom or removeAll releases it.
 */
package com.lanvitra.freeminecraftmodels.particles.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvitra.freeminecraftmodels.easyminecraftgoals.internal.AbstractPacketBundle;
import com.lanvitra.freeminecraftmodels.easyminecraftgoals.internal.PacketModelEntity;
import com.lanvitra.freeminecraftmodels.particles.ParticleSprites;
import com.lanvitra.freeminecraftmodels.particles.snowstorm.SnowstormParser;
import java.util.*;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.joml.*;
import org.junit.jupiter.api.*;

class ParticleSpriteRendererTest {

    static final World W = new World("w");
    static final UUID A = new UUID(0, 1), B = new UUID(0, 2);
    final List<PacketModelEntity> made = new ArrayList<>();
    final AbstractPacketBundle bundle = new AbstractPacketBundle();
    /**
     * Set by renderer() and ticked by step, so step acts on the emitter of the last renderer
     * created.
     */
    ParticleEmitter emitter;

    @BeforeEach
    @AfterEach
    void reset() {
        ParticleSpriteRenderer.resetViewerCounts();
    }

    ParticleSpriteRenderer renderer(String components) {
        var b = SnowstormParser.parse("{'particle_effect':{'components':{'minecraft:emitter_rate_instant':{'num_particles':1},"
            + "'minecraft:emitter_lifetime_once':{}" + components + "}}}", "t");
        emitter = new ParticleEmitter(b, new SplittableRandom(1), 9);
        emitter.start();
        // The factory records each entity it creates, so tests can inspect entities in creation
        // order.
        return new ParticleSpriteRenderer(new ParticleSprites("fx", b), b, l -> {
            var e = new PacketModelEntity(l);
            made.add(e);
            return e;
        }, 1);
    }

    void step(ParticleSpriteRenderer r, int tick, UUID... viewers) {
        emitter.tick(new Vector3d(), new Quaterniond(), 0.05);
        r.render(emitter, new Vector3d(), new Quaterniond(), W, List.of(viewers), bundle, tick);
    }

    ParticleSpriteRenderer show(UUID... viewers) {
        var r = renderer("");
        step(r, 1, viewers);
        return r;
    }

    @Test
    void displaysFollowParticlesAndGoWhenExpired() {
        var r = renderer(",'minecraft:particle_initial_speed':[20,0,0],'minecraft:particle_motion_dynamic':{},"
            + "'minecraft:particle_lifetime_expression':{'max_lifetime':0.2},"
            + "'minecraft:particle_appearance_billboard':{'size':[0.25,0.5]},"
            + "'minecraft:particle_appearance_tinting':{'color':'#80FF8800'}");
        step(r, 1, A, B);
        var s = made.getFirst();
        assertEquals(Set.of(A, B), s.getViewers());
        // Initial speed 20 for 0.05 s puts the particle 1 block along x.
        assertEquals(1, s.getLocation().getX());
        assertEquals("freeminecraftmodels:particle/fx/0", s.getItemModel());
        // #80FF8800 is ARGB, so the colour keeps FF8800 and drops the alpha.
        assertEquals(0xFF8800, s.getColor().asRGB());
        assertEquals(Display.Billboard.CENTER, s.getBillboard());
        assertEquals(15, s.getSkyLight());
        // A size of [0.25, 0.5] becomes a scale of (0.5, 1, 1).
        assertEquals(new Vector3f(0.5f, 1, 1), s.getScale());
        assertEquals(0, s.getTransformation().interpolationTicks());
        step(r, 2, A, B);
        // Later moves wait in the bundle: after ticks 2 and 3 the entity still reads 1, and send
        // moves it to 3, where three ticks of 1 block each put the particle.
        assertEquals(1, s.getLocation().getX());
        step(r, 3, A, B);
        assertEquals(1, bundle.size());
        bundle.send();
        assertEquals(3, s.getLocation().getX());
        // 0.2 s is four ticks, so the entity survives render 4 and is removed at render 5, which
        // leaves the renderer empty.
        step(r, 4, A, B);
        assertFalse(s.isRemoved());
        step(r, 5, A, B);
        assertTrue(s.isRemoved());
        assertTrue(r.isEmpty());
    }

    @Test
    void perViewerCapSpansRenderersUntilReleased() {
        var first = show(A);
        var second = show(A, B);
        // A already holds first's display, so second shows its particle only to B, and a third
        // renderer for A alone creates nothing.
        assertEquals(Set.of(B), made.getLast().getViewers());
        var blocked = show(A);
        assertEquals(2, made.size());
        // hideFrom takes A off first's entity; stepping blocked again still creates no entity.
        first.hideFrom(A);
        assertTrue(made.getFirst().getViewers().isEmpty());
        step(blocked, 2, A);
        assertEquals(2, made.size());
        // B still holds second's display, so hiding first from B does not let a new renderer show
        // B.
        first.hideFrom(B);
        show(B);
        assertEquals(2, made.size());
        // removeAll removes second's entity and releases its viewer, after which a new renderer
        // reaches both A and B.
        second.removeAll();
        assertTrue(made.get(1).isRemoved());
        assertTrue(second.isEmpty());
        show(A, B);
        assertEquals(Set.of(A, B), made.getLast().getViewers());
    }
}
