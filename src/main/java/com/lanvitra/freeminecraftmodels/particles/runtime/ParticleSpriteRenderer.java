/*
 * Turns each particle simulated by a ParticleEmitter into a packet-only display sprite and keeps
 * it in step as the emitter ticks. render first discards sprites for particles the emitter reports
 * as expired. It then spawns a sprite for each particle id it has not seen, and sends a teleport
 * or queued metadata for known ones at most once per UPDATE_INTERVAL_TICKS. Each instance maps
 * particle ids to the last values it sent. A static map, shared by every renderer, counts the live
 * sprites per viewer so that spawn can cap each viewer; hideFrom, discard and release count down
 * again.
 */
package com.lanvitra.freeminecraftmodels.particles.runtime;

import com.lanvitra.freeminecraftmodels.easyminecraftgoals.internal.AbstractPacketBundle;
import com.lanvitra.freeminecraftmodels.easyminecraftgoals.internal.PacketModelEntity;
import com.lanvitra.freeminecraftmodels.particles.ParticleSprites;
import com.lanvitra.freeminecraftmodels.particles.snowstorm.ParticleEffectBlueprint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Renders the screen-facing particles.
 *
 * <p>Each particle is drawn as a packet-only display rather than a real
 * entity, shown to at most a fixed number of particles per viewer.</p>
 *
 * <p>Particle colours ride on the display's item colour, so one sprite
 * texture serves every colour. Position changes are sent as teleports;
 * transform, frame and colour changes queue metadata.</p>
 */
public final class ParticleSpriteRenderer {

    /**
     * Particles are interpolated display transforms refreshed every two
     * ticks.
     */
    public static final int UPDATE_INTERVAL_TICKS = 2;

    /**
     * Static, so one count is shared by every renderer instance. release removes a key once its
     * count falls to zero, so an absent key means zero live sprites.
     */
    private static final Map<UUID, AtomicInteger> LIVE_BY_VIEWER = new ConcurrentHashMap<>();

    private final ParticleSprites sprites;
    private final SpriteFactory factory;
    private final int maxPerViewer;
    private final ParticleEffectBlueprint.FacingMode facing;
    private final Display.Billboard billboard;
    private final boolean lit;
    /**
     * Keyed by particle id. An entry with a null sprite records a particle that had no eligible
     * viewer when it spawned; it stays in the map until the particle expires, so that particle is
     * never spawned again.
     */
    private final Map<Integer, Rendered> rendered = new HashMap<>();
    /**
     * Scratch vector reused for every particle: render fills it through worldPosition, and then
     * spawn or update reads it for that same particle.
     */
    private final Vector3d position = new Vector3d();

    @FunctionalInterface
    public interface SpriteFactory {

        PacketModelEntity create(Location location);
    }

    /**
     * The last state sent for one particle; update compares against it to decide which packets are
     * needed.
     */
    private static final class Rendered {

        PacketModelEntity sprite;
        final Set<UUID> viewers = new HashSet<>();
        final Vector3d position = new Vector3d();
        final Quaternionf orientation = new Quaternionf();
        double width;
        double height;
        double rotation;
        int spriteIndex;
        int color;
        int lastUpdate;
    }

    public ParticleSpriteRenderer(ParticleSprites sprites, ParticleEffectBlueprint effect,
                                  SpriteFactory factory, int maxPerViewer) {
        this.sprites = sprites;
        this.factory = factory;
        this.maxPerViewer = maxPerViewer;
        facing = effect.particle().billboard().facing();
        // Camera-facing modes are handed to the client as display billboards. Direction and
        // emitter-transform modes stay FIXED and get their facing from the transformation
        // quaternion instead.
        billboard = switch (facing) {
            case ROTATE_XYZ, LOOKAT_XYZ, LOOKAT_DIRECTION -> Display.Billboard.CENTER;
            case ROTATE_Y, LOOKAT_Y -> Display.Billboard.VERTICAL;
            default -> Display.Billboard.FIXED;
        };
        lit = effect.particle().lit();
    }

    /** Clears the per-viewer particle budget. */
    public static void resetViewerCounts() {

        LIVE_BY_VIEWER.clear();
    }

    public boolean isEmpty() {

        return rendered.isEmpty();
    }

    /**
     * Expired particles are processed first, so the viewer slots they free can be used by spawns
     * later in the same call.
     */
    public void render(ParticleEmitter emitter, Vector3d emitterPosition, Quaterniond emitterRotation,
                       World world, Collection<UUID> viewers, AbstractPacketBundle bundle, int tick) {

        for (SimulatedParticle expired : emitter.drainExpired()) {

            Rendered entry = rendered.remove(expired.id());
            if (entry != null) discard(entry);
        }

        for (SimulatedParticle particle : emitter.particles()) {

            particle.worldPosition(emitterPosition, emitterRotation, position);
            Rendered entry = rendered.get(particle.id());
            if (entry == null) {

                spawn(particle, emitterRotation, world, viewers, tick);
                continue;
            }
            // A particle that spawned without a sprite is never retried, even if a viewer's budget
            // frees up later.
            if (entry.sprite == null) continue;
            // Example: an entry last updated at tick 10 is skipped at tick 11 and checked again at
            // tick 12.
            if (tick - entry.lastUpdate < UPDATE_INTERVAL_TICKS) continue;

            update(entry, particle, emitterRotation, world, bundle, tick);
        }
    }

    private void spawn(SimulatedParticle particle, Quaterniond emitterRotation, World world,
                       Collection<UUID> viewers, int tick) {

        Rendered entry = new Rendered();
        // Put in the map before the budget check, so a particle rejected below still counts as
        // seen.
        rendered.put(particle.id(), entry);

        List<UUID> eligible = new ArrayList<>();
        for (UUID viewer : viewers) {

            AtomicInteger live = LIVE_BY_VIEWER.get(viewer);
            // A viewer missing from the map has no live sprites and is always eligible.
            if (live == null || live.get() < maxPerViewer) eligible.add(viewer);
        }
        if (eligible.isEmpty()) return;

        Location location = new Location(world, position.x, position.y, position.z);
        PacketModelEntity sprite = factory.create(location);
        sprite.teleport(location);
        entry.sprite = sprite;
        entry.position.set(position);
        entry.spriteIndex = sprites.spriteIndex(particle.uvU(), particle.uvV(), particle.frame());
        entry.color = particle.color();
        entry.width = particle.width();
        entry.height = particle.height();
        entry.rotation = particle.rotationDegrees();
        entry.orientation.set(orientation(particle, emitterRotation));
        entry.lastUpdate = tick;

        String model = sprites.itemModel(entry.spriteIndex);
        sprite.initializeModel(location, model);
        // Only the RGB bits of the ARGB tint are used, so alpha has no effect on the sprite.
        sprite.setItemModel(model, Color.fromRGB(entry.color & 0xFFFFFF));
        sprite.setBillboard(billboard);
        if (!lit) sprite.setBrightness(15, 15);
        sprite.setTeleportDuration(UPDATE_INTERVAL_TICKS);
        // An interpolation duration of 0 makes the first transform appear at once instead of
        // animating in.
        sprite.setTransformation(new Vector3f(), new Quaternionf(entry.orientation), scale(particle), 0);

        for (UUID viewer : eligible) {

            sprite.displayTo(viewer);
            entry.viewers.add(viewer);
            LIVE_BY_VIEWER.computeIfAbsent(viewer,
                ignored -> new AtomicInteger()).incrementAndGet();
        }
    }

    private void update(Rendered entry, SimulatedParticle particle, Quaterniond emitterRotation,
                        World world, AbstractPacketBundle bundle, int tick) {

        boolean changed = false;

        // 1e-6 on the squared distance equals a move of 0.001. Smaller moves send nothing and keep
        // the old stored position, so slow drift builds up until it passes the threshold.
        if (entry.position.distanceSquared(position) > 1e-6) {

            entry.position.set(position);
            entry.sprite.teleport(new Location(world, position.x, position.y, position.z), bundle);
            changed = true;
        }

        boolean metadata = false;
        Quaternionf orientation = orientation(particle, emitterRotation);
        // The difference from the last rotation sent, not from the previous tick; a particle
        // skipped for several ticks can build up a large value here.
        double spin = Math.abs(particle.rotationDegrees() - entry.rotation);
        if (Math.abs(particle.width() - entry.width) > 1e-4
            || Math.abs(particle.height() - entry.height) > 1e-4
            || spin > 0.01
            || !orientation.equals(entry.orientation, 1e-4f)) {

            entry.width = particle.width();
            entry.height = particle.height();
            entry.rotation = particle.rotationDegrees();
            entry.orientation.set(orientation);
            // Large spin steps are applied immediately instead of being
            // interpolated.
            entry.sprite.setTransformation(new Vector3f(), orientation, scale(particle),
                spin >= 170.0 ? 0 : UPDATE_INTERVAL_TICKS);
            metadata = true;
        }

        int spriteIndex = sprites.spriteIndex(particle.uvU(), particle.uvV(), particle.frame());
        // Both colours are masked to RGB, so a change in alpha alone sends no update.
        if (spriteIndex != entry.spriteIndex
            || (particle.color() & 0xFFFFFF) != (entry.color & 0xFFFFFF)) {

            entry.spriteIndex = spriteIndex;
            entry.color = particle.color();
            entry.sprite.setItemModel(sprites.itemModel(spriteIndex), Color.fromRGB(entry.color & 0xFFFFFF));
            metadata = true;
        }

        if (metadata) entry.sprite.queueMetadataUpdate(bundle);

        // lastUpdate advances only when something was sent, so an unchanged particle is checked
        // again on the very next tick instead of waiting two ticks.
        if (changed || metadata) entry.lastUpdate = tick;
    }

    /**
     * For ROTATE and LOOKAT modes the base is the identity, because the billboard already faces
     * the camera; only the spin is added. DIRECTION modes turn one sprite axis toward the
     * particle's facing direction. EMITTER modes start from the emitter's rotation.
     */
    private Quaternionf orientation(SimulatedParticle particle, Quaterniond emitterRotation) {

        Quaternionf base = switch (facing) {
            case ROTATE_XYZ, ROTATE_Y -> new Quaternionf();
            case LOOKAT_XYZ, LOOKAT_Y, LOOKAT_DIRECTION -> new Quaternionf();
            case DIRECTION_X -> towards(new Vector3f(1, 0, 0), particle.facingDirection());
            case DIRECTION_Y -> towards(new Vector3f(0, 1, 0), particle.facingDirection());
            case DIRECTION_Z -> towards(new Vector3f(0, 0, 1), particle.facingDirection());
            case EMITTER_TRANSFORM_XY -> new Quaternionf(emitterRotation);
            // Rotating -90 degrees about X lays the sprite's XY plane into the emitter's XZ plane.
            case EMITTER_TRANSFORM_XZ ->
                new Quaternionf(emitterRotation).rotateX((float) Math.toRadians(-90));
            // Rotating 90 degrees about Y turns the sprite's XY plane into the emitter's YZ plane.
            case EMITTER_TRANSFORM_YZ ->
                new Quaternionf(emitterRotation).rotateY((float) Math.toRadians(90));
        };
        // The particle's spin is applied about the sprite's z axis after the
        // facing has been resolved.
        return base.rotateZ((float) Math.toRadians(particle.rotationDegrees()));
    }

    private static Quaternionf towards(Vector3f axis, Vector3d direction) {

        Vector3f target = new Vector3f((float) direction.x, (float) direction.y, (float) direction.z);
        // A near-zero direction cannot be normalized, so no facing rotation is applied.
        if (target.lengthSquared() < 1.0E-8f) return new Quaternionf();
        return new Quaternionf().rotationTo(axis, target.normalize());
    }

    private static Vector3f scale(SimulatedParticle particle) {

        // Width and height are doubled to give the display scale; for example, width 0.5 and
        // height 0.25 give a scale of (1, 0.5, 1).
        return new Vector3f((float) (particle.width() * 2), (float) (particle.height() * 2), 1);
    }

    /**
     * Viewers are added only in spawn, so sprites hidden here are not shown to this viewer again.
     */
    public void hideFrom(UUID viewer) {

        for (Rendered entry : rendered.values()) {

            if (entry.sprite == null) continue;
            if (entry.viewers.remove(viewer)) {

                entry.sprite.hideFrom(viewer);
                release(viewer);
            }
        }
    }

    /**
     * Also empties the map, so any particle still alive is treated as new on the next render and
     * spawned again.
     */
    public void removeAll() {

        for (Rendered entry : rendered.values()) {

            discard(entry);
        }
        rendered.clear();
    }

    private void discard(Rendered entry) {

        // An entry without a sprite never took any viewer slots, so there is nothing to release.
        if (entry.sprite == null) return;
        entry.sprite.remove();
        for (UUID viewer : entry.viewers) {

            release(viewer);
        }
        entry.viewers.clear();
    }

    private static void release(UUID viewer) {

        // Removes the key when the count reaches zero, so viewers who are gone do not stay in the
        // shared map. A viewer with no key is left unchanged.
        LIVE_BY_VIEWER.computeIfPresent(viewer,
            (ignored, live) -> live.decrementAndGet() <= 0 ? null : live);
    }
}
