/*
 * Reads one animation object of a .bbmodel file and bakes it for playback. The name, length,
 * override flag and blend weight are read first. Each effect animator then adds particle
 * keyframes, and each bone animator gathers its rotation, position and scale keyframes into
 * time-sorted maps. frames() then samples those maps once per tick. Any MoLang text is evaluated
 * once with the given context, so the baked frames do not change after loading.
 */
package com.lanvitra.freeminecraftmodels.dataconverter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvitra.freeminecraftmodels.particles.molang.MolangContext;
import com.lanvitra.freeminecraftmodels.particles.molang.MolangParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** One animation of a model, baked into one frame per tick for each animated bone. */
public class AnimationBlueprint {

    /**
     * The index in this array is the channel's slot in the channels list, and frames() relies on
     * it: 0 is rotation, 1 is position and 2 is scale.
     */
    private static final String[] CHANNELS = {"rotation", "position", "scale"};

    private final String animationName;
    private final int duration;
    private final double blendWeight;
    private final boolean override;
    private final List<ParticleKeyframe> particleKeyframes = new ArrayList<>();
    private final Map<String, AnimationFrame[]> boneFrames = new HashMap<>();

    /** Numbers and MoLang text are evaluated once, here, with the given context. */
    AnimationBlueprint(JsonObject json, MolangContext context) {
        animationName = json.get("name").getAsString();
        // Seconds to ticks: length 0.5 gives 10.
        duration = (int) Math.round(number(json.get("length"), context) * 20);
        override = json.has("override") && json.get("override").getAsBoolean();
        JsonElement weight = json.get("blend_weight");
        // A missing, null or blank weight gives a full weight of 1. A JSON number reads back as
        // its text, so a number is never blank.
        blendWeight = weight == null || weight.isJsonNull() || weight.getAsString().isBlank()
                ? 1 : number(weight, context);
        // Without animators the name and duration are still set, but there are no bone frames and
        // no particle keyframes.
        if (!json.has("animators")) return;
        for (JsonElement element : json.getAsJsonObject("animators").asMap().values()) {
            JsonObject animator = element.getAsJsonObject();
            if (!animator.has("keyframes")) continue;
            // Effect animators only contribute "particle" keyframes. Their other channels are
            // skipped below.
            boolean effect = animator.has("type") && "effect".equals(animator.get("type").getAsString());
            // Per channel: keyframe time in seconds -> x, y, z.
            List<TreeMap<Double, double[]>> channels = List.of(new TreeMap<>(), new TreeMap<>(), new TreeMap<>());
            for (JsonElement keyElement : animator.getAsJsonArray("keyframes")) {
                JsonObject keyframe = keyElement.getAsJsonObject();
                String channel = keyframe.get("channel").getAsString();
                double time = number(keyframe.get("time"), context);
                if (effect) {
                    if (!channel.equals("particle")) continue;
                    for (JsonElement point : keyframe.getAsJsonArray("data_points")) {
                        // The time is rounded to the nearest tick, so 0.26 s becomes 5.2 and then
                        // 5. The effect or locator is null when the data point lacks it.
                        particleKeyframes.add(new ParticleKeyframe((int) Math.round(time * 20),
                                string(point.getAsJsonObject(), "effect"), string(point.getAsJsonObject(), "locator")));
                    }
                    continue;
                }
                int index = List.of(CHANNELS).indexOf(channel);
                // Channels other than rotation, position and scale are ignored.
                if (index < 0) continue;
                JsonObject point = keyframe.getAsJsonArray("data_points").get(0).getAsJsonObject();
                // Only the first data point of a keyframe is used. A second keyframe at the same
                // time replaces the first one in the map.
                channels.get(index).put(time, new double[]{number(point.get("x"), context),
                        number(point.get("y"), context), number(point.get("z"), context)});
            }
            // A bone with keyframes only in ignored channels gets no entry, so its playback track
            // is null.
            if (!effect && channels.stream().anyMatch(keys -> !keys.isEmpty()))
                boneFrames.put(animator.get("name").getAsString(), frames(channels));
        }
    }

    private AnimationFrame[] frames(List<TreeMap<Double, double[]>> channels) {
        // Ticks run from 0 to duration - 1. With length 0.5 s (10 ticks) the last sample falls at
        // 0.45 s, so a keyframe placed exactly at the end is only reached through interpolation. A
        // duration of 0 gives an empty array.
        AnimationFrame[] frames = new AnimationFrame[duration];
        for (int tick = 0; tick < duration; tick++) {
            AnimationFrame frame = frames[tick] = new AnimationFrame();
            double time = tick / 20.0;
            double[] rotation = sample(channels.get(0), time);
            double[] position = sample(channels.get(1), time);
            double[] scale = sample(channels.get(2), time);
            // A channel with no keyframes leaves the frame's defaults: 0 for rotation and
            // position, and null scale components.
            if (rotation != null) {
                frame.xRotation = (float) rotation[0];
                frame.yRotation = (float) rotation[1];
                frame.zRotation = (float) rotation[2];
            }
            if (position != null) {
                frame.xPosition = (float) position[0];
                frame.yPosition = (float) position[1];
                frame.zPosition = (float) position[2];
            }
            if (scale != null) {
                frame.scaleX = (float) scale[0];
                frame.scaleY = (float) scale[1];
                frame.scaleZ = (float) scale[2];
            }
        }
        return frames;
    }

    /**
     * Linear between the keyframes around the time; before the first and after the last their
     * values hold. Null when the channel has no keyframes.
     */
    private static double[] sample(TreeMap<Double, double[]> keys, double time) {
        var before = keys.floorEntry(time);
        var after = keys.ceilingEntry(time);
        // Before the first keyframe, that keyframe's value is held.
        if (before == null) return after == null ? null : after.getValue();
        // Keys are equal when the time falls exactly on a keyframe, which also avoids dividing by
        // zero below.
        if (after == null || after.getKey().equals(before.getKey())) return before.getValue();
        // With keys 0 s → 0 and 0.5 s → 10, tick 2 (0.1 s) gives a fraction of 0.2 and a value of
        // 2.
        double fraction = (time - before.getKey()) / (after.getKey() - before.getKey());
        double[] result = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            result[axis] = before.getValue()[axis] + (after.getValue()[axis] - before.getValue()[axis]) * fraction;
        }
        return result;
    }

    /** A JSON number, or MoLang text; absent or blank gives 0. */
    static double number(JsonElement element, MolangContext context) {
        if (element == null || element.isJsonNull()) return 0;
        // Non-number primitives, such as MoLang strings, are parsed and evaluated with the shared
        // context.
        if (element.getAsJsonPrimitive().isNumber()) return element.getAsDouble();
        return MolangParser.parse(element.getAsString()).evaluate(context);
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    public String getAnimationName() {
        return animationName;
    }

    /** In ticks. */
    public int getDuration() {
        return duration;
    }

    public double getBlendWeight() {
        return blendWeight;
    }

    public boolean isOverride() {
        return override;
    }

    public List<ParticleKeyframe> getParticleKeyframes() {
        // Returns the live list, not a copy.
        return particleKeyframes;
    }

    /** Bone name -> one frame per tick of the duration; only the bones this animation moves. */
    public Map<String, AnimationFrame[]> getBoneFrames() {
        return boneFrames;
    }
}
