/*
 * Runs a per-tick loop that plays particle effects for custom items held by online players. Each
 * tick, tickAll maps each hand's item id to a cached Profile and keeps one HandState per player
 * and hand. A Profile holds one animation's particle keyframes, locator points and display
 * transforms. tickHand fires due keyframes, places each emitter at the estimated hand tip through
 * HandTipEstimator, and renders sprites for nearby viewers into a single packet bundle that is
 * sent at the end of the tick. The hands and profiles maps are static shared state; start replaces
 * any running timer, and shutdown or disabling particles in config removes every displayed
 * particle.
 */
package com.lanvitra.freeminecraftmodels.particles.held;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvitra.freeminecraftmodels.config.DefaultConfig;
import com.lanvitra.freeminecraftmodels.dataconverter.AnimationBlueprint;
import com.lanvitra.freeminecraftmodels.dataconverter.FileModelConverter;
import com.lanvitra.freeminecraftmodels.dataconverter.LocatorBlueprint;
import com.lanvitra.freeminecraftmodels.dataconverter.ParticleKeyframe;
import com.lanvitra.freeminecraftmodels.easyminecraftgoals.NMSAdapter;
import com.lanvitra.freeminecraftmodels.easyminecraftgoals.NMSManager;
import com.lanvitra.freeminecraftmodels.easyminecraftgoals.internal.AbstractPacketBundle;
import com.lanvitra.freeminecraftmodels.easyminecraftgoals.thirdparty.BedrockChecker;
import com.lanvitra.freeminecraftmodels.magmacore.util.AttributeManager;
import com.lanvitra.freeminecraftmodels.particles.ParticleSprites;
import com.lanvitra.freeminecraftmodels.particles.ResolvedParticleEffect;
import com.lanvitra.freeminecraftmodels.particles.runtime.ParticleEmitter;
import com.lanvitra.freeminecraftmodels.particles.runtime.ParticleSpriteRenderer;
import com.lanvitra.freeminecraftmodels.scripting.ItemScriptManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class HeldItemParticles {
    /**
     * Compared against distanceSquared, so viewers must be within 48 blocks.
     */
    private static final double VIEW_DISTANCE_SQUARED = 48.0 * 48.0;
    /**
     * One timer period, since tickAll runs every server tick at 20 ticks per second.
     */
    private static final double TICK_SECONDS = 0.05;
    /**
     * Fallback emitter point for keyframes whose locator has no stored point: the centre of the
     * 16-unit item space.
     */
    private static final Vector3d ITEM_CENTER = new Vector3d(8, 8, 8);
    /**
     * Index 0 is the main hand and index 1 the off hand; a slot is null while that hand has no
     * active state.
     */
    private static final Map<UUID, HandState[]> hands = new HashMap<>();
    /**
     * Items with no usable particles are cached as empty Optionals, so their model is not looked
     * up again; the cache is cleared only by shutdown.
     */
    private static final Map<String, Optional<Profile>> profiles = new ConcurrentHashMap<>();
    private static BukkitTask task;
    private static int tick;

    private HeldItemParticles() {
    }

    /**
     * Calls shutdown first so a repeated start never leaves an older timer running; tickAll then
     * runs every tick after a one-tick delay.
     */
    public static void start(Plugin plugin) {
        shutdown();
        task = Bukkit.getScheduler().runTaskTimer(plugin, HeldItemParticles::tickAll, 1L, 1L);
    }

    /**
     * Clearing profiles as well means the next start rebuilds every profile from the current model
     * data.
     */
    public static void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        for (HandState[] states : hands.values()) {
            for (HandState state : states) {
                if (state != null) {
                    state.removeAll();
                }
            }
        }
        hands.clear();
        profiles.clear();
    }

    private static void tickAll() {
        // Turning particles off in config removes all hand states once; the tick counter stays
        // paused while disabled.
        if (!DefaultConfig.particleEffectsEnabled) {
            if (!hands.isEmpty()) {
                shutdownHands();
            }
            return;
        }
        tick++;
        NMSAdapter adapter = NMSManager.getAdapter();
        // Without a usable adapter, existing hand states are kept as they are until a later tick.
        if (!NMSManager.isEnabled() || adapter == null) {
            return;
        }
        // Packets from every hand and viewer are collected here and sent together at the end of
        // the tick.
        AbstractPacketBundle bundle = adapter.createPacketBundle();
        Set<UUID> online = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            online.add(player.getUniqueId());
            HandState[] states = hands.get(player.getUniqueId());
            for (int hand = 0; hand < 2; hand++) {
                ItemStack item = hand == 0 ? player.getInventory().getItemInMainHand()
                        : player.getInventory().getItemInOffHand();
                String itemId = itemId(item);
                // A hand with no item id gets no profile, so any existing state for it is dropped
                // below.
                Profile profile = itemId == null ? null : profiles.computeIfAbsent(itemId, HeldItemParticles::profile)
                        .orElse(null);
                HandState state = states == null ? null : states[hand];
                // An old state is discarded when the item changed, the item lost its profile, the
                // player died, or the player changed world; a fresh state then starts again at
                // frame 0.
                if (state != null && (profile == null || !state.itemId.equals(itemId) || player.isDead()
                        || state.world != player.getWorld())) {
                    state.removeAll();
                    states[hand] = null;
                    state = null;
                }
                // Dead players and items without a profile keep no state; a states array may
                // remain with both slots null.
                if (profile == null || player.isDead()) {
                    continue;
                }
                // The per-player array is created lazily, only once some hand actually needs a
                // state.
                if (states == null) {
                    states = new HandState[2];
                    hands.put(player.getUniqueId(), states);
                }
                if (state == null) {
                    state = new HandState(itemId, profile, player.getWorld());
                    states[hand] = state;
                }
                tickHand(player, hand, state, adapter, bundle);
            }
        }
        // Runs after the loop, so online holds every player; states of players who have left are
        // cleaned up and their entries removed.
        hands.entrySet().removeIf(entry -> {
            if (online.contains(entry.getKey())) {
                return false;
            }
            for (HandState state : entry.getValue()) {
                if (state != null) {
                    state.removeAll();
                }
            }
            return true;
        });
        bundle.send();
    }

    private static void shutdownHands() {
        for (HandState[] states : hands.values()) {
            for (HandState state : states) {
                if (state != null) {
                    state.removeAll();
                }
            }
        }
        hands.clear();
    }

    /**
     * Frames wrap by modulo: with a duration of 40, frame counter 45 gives frame 5. A keyframe
     * fires only on the exact tick that matches it.
     */
    private static void tickHand(Player player, int hand, HandState state, NMSAdapter adapter, AbstractPacketBundle bundle) {
        Profile profile = state.profile;
        int frame = state.frame % profile.duration();
        state.frame++;
        for (int index = 0; index < profile.keyframes().size(); index++) {
            ParticleKeyframe keyframe = profile.keyframes().get(index);
            if (keyframe.tick() == frame) {
                start(state, index, keyframe);
            }
        }
        // Viewer and position work is skipped while no emitter is active.
        if (state.emitters.isEmpty()) {
            return;
        }
        Set<UUID> viewers = viewers(player);
        // Players who have left the view range are hidden from every emitter, then the stored set
        // is replaced with the current viewers.
        for (UUID former : state.viewers) {
            if (!viewers.contains(former)) {
                for (HeldEmitter emitter : state.emitters) {
                    emitter.renderer().hideFrom(former);
                }
            }
        }
        state.viewers.clear();
        state.viewers.addAll(viewers);
        boolean mainHandRight = player.getMainHand() == MainHand.RIGHT;
        // Hand 0 is the main hand, so it is the left hand only for left-handed players; the off
        // hand is the left hand exactly when the main hand is right.
        boolean left = hand == 0 ? !mainHandRight : mainHandRight;
        Vector3d feet = new Vector3d(player.getLocation().getX(), player.getLocation().getY(), player.getLocation().getZ());
        float bodyYaw = adapter.getBodyRotation(player);
        double scale = scale(player);
        Vector3d position = new Vector3d();
        Quaterniond rotation = new Quaterniond();
        Iterator<HeldEmitter> iterator = state.emitters.iterator();
        while (iterator.hasNext()) {
            HeldEmitter held = iterator.next();
            // estimate overwrites the shared position and rotation for each emitter before that
            // emitter uses them.
            HandTipEstimator.estimate(feet, bodyYaw, player.isSneaking(), left, scale,
                    left ? profile.left() : profile.right(), held.itemPoint(), position, rotation);
            held.emitter().tick(position, rotation, TICK_SECONDS);
            held.renderer().render(held.emitter(), position, rotation, player.getWorld(), viewers, bundle, tick);
            // An emitter is dropped only when it has finished and its renderer holds no more
            // particles, so trailing particles still play out.
            if (held.emitter().isFinished() && held.renderer().isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * A keyframe restarts its own unfinished emitter instead of adding a second one; if that
     * emitter has finished, a new one is created while the old one drains.
     */
    private static void start(HandState state, int index, ParticleKeyframe keyframe) {
        for (HeldEmitter held : state.emitters) {
            if (held.keyframe() == index && !held.emitter().isFinished()) {
                held.emitter().start();
                return;
            }
        }
        ResolvedParticleEffect effect = state.profile.converter().getParticleEffects().get(keyframe.effect());
        ParticleSprites sprites = state.profile.converter().getParticleSprites().get(keyframe.effect());
        // Keyframes that name an effect with no resolved effect or sprites are ignored.
        if (effect == null || sprites == null) {
            return;
        }
        ParticleEmitter emitter = new ParticleEmitter(effect.blueprint(), new SplittableRandom(),
                DefaultConfig.maxParticlesPerEmitter);
        emitter.start();
        // Keyframes whose locator was not resolved in the profile fall back to the item centre.
        Vector3d point = state.profile.locatorPoints().getOrDefault(keyframe.locator(), ITEM_CENTER);
        state.emitters.add(new HeldEmitter(index, emitter,
                new ParticleSpriteRenderer(sprites, effect.blueprint(),
                        location -> NMSManager.getAdapter().createPacketDisplayEntity(location),
                        DefaultConfig.maxParticlesPerViewer),
                point));
    }

    /**
     * Includes the holder, who is at distance 0, and only players in the same world; Bedrock
     * players and anyone beyond 48 blocks are left out.
     */
    private static Set<UUID> viewers(Player holder) {
        Set<UUID> viewers = new HashSet<>();
        for (Player player : holder.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(holder.getLocation()) > VIEW_DISTANCE_SQUARED
                    || BedrockChecker.isBedrock(player))
                continue;
            viewers.add(player.getUniqueId());
        }
        return viewers;
    }

    /**
     * Uses the player's scale attribute value, or 1.0 when the player has no such attribute.
     */
    private static double scale(Player player) {
        AttributeInstance instance = player.getAttribute(AttributeManager.getAttribute("generic_scale"));
        return instance == null ? 1.0 : instance.getValue();
    }

    /**
     * Reads the custom item id string from the item's persistent data; the result is null for
     * items without meta or without that key.
     */
    private static String itemId(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return null;
        ItemMeta meta = item.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer()
                .get(ItemScriptManager.ITEM_ID_KEY, PersistentDataType.STRING);
    }

    /**
     * Returns empty when there is no model, no particle effects, no animations, or no suitable
     * animation. Locator points are converted into item space, and keyframes whose locator is
     * unknown are skipped here. Display transforms come from a .json file with the same base name
     * as the model source, in the same directory.
     */
    private static Optional<Profile> profile(String itemId) {
        FileModelConverter converter = FileModelConverter.getModel(itemId);
        if (converter == null || converter.getParticleEffects().isEmpty() ||
                converter.getAnimationsBlueprint() == null) {
            return Optional.empty();
        }
        AnimationBlueprint chosen = heldAnimation(converter);
        if (chosen == null) {
            return Optional.empty();
        }
        Map<String, Vector3d> points = new HashMap<>();
        for (ParticleKeyframe keyframe : chosen.getParticleKeyframes()) {
            LocatorBlueprint locator = converter.getSkeletonBlueprint().getLocatorByName(keyframe.locator());
            if (locator == null) {
                continue;
            }
            points.put(keyframe.locator(), HandTipEstimator.itemSpace(new Vector3d(locator.getPosition().x,
                    locator.getPosition().y, locator.getPosition().z)));
        }
        HandTipEstimator.ItemTransform right = null;
        HandTipEstimator.ItemTransform left = null;
        File source = converter.getSourceFile();
        if (source != null) {
            String name = source.getName();
            File display = new File(source.getParentFile(),
                    name.substring(0, name.lastIndexOf('.')) + ".json");
            if (display.isFile()) {
                try {
                    JsonObject transforms = JsonParser.parseString(Files.readString(display.toPath(), StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonObject("display");
                    // A missing left-hand entry reuses the right-hand one. If reading or parsing
                    // fails, the exception is swallowed and the profile is still built with no
                    // transforms.
                    right = transform(transforms, "thirdperson_righthand");
                    left = transform(transforms, "thirdperson_lefthand");
                    if (left == null) {
                        left = right;
                    }
                } catch (RuntimeException | IOException ignored) {
                }
            }
        }
        // The keyframe list and point map are copied, so later changes to the model's lists do not
        // reach the cached profile.
        return Optional.of(new Profile(List.copyOf(chosen.getParticleKeyframes()), chosen.getDuration(),
                Map.copyOf(points), right, left, converter));
    }

    /**
     * Prefers the animation named "held" if it has particle keyframes; otherwise takes the first
     * animation, by sorted name, that has any. A duration of 0 or less is rejected, because
     * tickHand takes the frame modulo the duration.
     */
    public static AnimationBlueprint heldAnimation(FileModelConverter converter) {
        if (converter == null || converter.getAnimationsBlueprint() == null) {
            return null;
        }
        Map<String, AnimationBlueprint> animations = converter.getAnimationsBlueprint().getAnimations();
        AnimationBlueprint chosen = animations.get("held");
        if (chosen == null || chosen.getParticleKeyframes().isEmpty()) {
            chosen = animations.keySet().stream().sorted().map(animations::get)
                    .filter(animation -> !animation.getParticleKeyframes().isEmpty())
                    .findFirst().orElse(null);
        }
        return chosen != null && chosen.getDuration() > 0 ? chosen : null;
    }

    /**
     * Returns null when the display object or the key is missing; absent fields default to
     * rotation 0, translation 0 and scale 1.
     */
    private static HandTipEstimator.ItemTransform transform(JsonObject display, String key) {
        if (display == null || !display.has(key))
            return null;
        JsonObject transform = display.getAsJsonObject(key);
        return new HandTipEstimator.ItemTransform(vector(transform, "rotation", 0.0),
                vector(transform, "translation", 0.0), vector(transform, "scale", 1.0));
    }

    /**
     * Needs an array with at least 3 elements and ignores any extra ones; anything else gives the
     * fallback on all three axes.
     */
    private static Vector3d vector(JsonObject object, String key, double fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonArray() && element.getAsJsonArray().size() >= 3
                ? new Vector3d(element.getAsJsonArray().get(0).getAsDouble(),
                element.getAsJsonArray().get(1).getAsDouble(), element.getAsJsonArray().get(2).getAsDouble())
                : new Vector3d(fallback);
    }

    /**
     * Per-hand runtime state. itemId and world are kept to detect a swapped item or a world
     * change, and frame counts ticks since the state was created.
     */
    private static final class HandState {
        final String itemId;
        final Profile profile;
        final World world;
        final List<HeldEmitter> emitters = new ArrayList<>();
        final Set<UUID> viewers = new HashSet<>();
        int frame;

        HandState(String itemId, Profile profile, World world) {
            this.itemId = itemId;
            this.profile = profile;
            this.world = world;
        }

        /**
         * Removes every emitter's rendered particles and forgets all viewers, leaving the state
         * empty.
         */
        void removeAll() {
            for (HeldEmitter emitter : emitters) {
                emitter.renderer().removeAll();
            }
            emitters.clear();
            viewers.clear();
        }
    }

    /**
     * keyframe is the index into the profile's keyframe list, used to restart the same emitter;
     * itemPoint is in 16-unit item space.
     */
    private record HeldEmitter(int keyframe, ParticleEmitter emitter, ParticleSpriteRenderer renderer,
                               Vector3d itemPoint) {
    }

    /**
     * Immutable per-item data built once by profile and shared by every hand holding that item;
     * right and left may be null.
     */
    private record Profile(List<ParticleKeyframe> keyframes, int duration, Map<String, Vector3d> locatorPoints,
                           HandTipEstimator.ItemTransform right, HandTipEstimator.ItemTransform left,
                           FileModelConverter converter) {
    }
}
