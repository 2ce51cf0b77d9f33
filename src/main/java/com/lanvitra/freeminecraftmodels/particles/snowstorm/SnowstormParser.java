/*
 * Turns the text of a Bedrock particle effect JSON document into an immutable
 * ParticleEffectBlueprint that holds the emitter settings, the particle settings, the named curves
 * and the texture and material names. parse is the only public way in: it splits the document into
 * its description and components objects, then hands the components to emitter and particle, which
 * call shape and then billboard and tint. One list of unsupported entries is threaded through
 * these calls and frozen into the blueprint at the end. Missing objects become empty JsonObjects
 * and missing values become constant expressions, so most absent fields fall back to a default
 * instead of failing.
 */
package com.lanvitra.freeminecraftmodels.particles.snowstorm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lanvitra.freeminecraftmodels.particles.molang.MolangContext;
import com.lanvitra.freeminecraftmodels.particles.molang.MolangExpression;
import com.lanvitra.freeminecraftmodels.particles.molang.MolangParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;

/**
 * Translates a Bedrock particle effect JSON document into a {@link ParticleEffectBlueprint}.
 */
public final class SnowstormParser {

    /** The emitter and particle components this engine understands, everything else is reported as unsupported. */
    private static final Set<String> SUPPORTED = Set.of(
            "minecraft:emitter_initialization",
            "minecraft:emitter_local_space",
            "minecraft:emitter_rate_instant",
            "minecraft:emitter_rate_steady",
            "minecraft:emitter_lifetime_looping",
            "minecraft:emitter_lifetime_once",
            "minecraft:emitter_lifetime_expression",
            "minecraft:emitter_shape_point",
            "minecraft:emitter_shape_sphere",
            "minecraft:emitter_shape_box",
            "minecraft:emitter_shape_disc",
            "minecraft:emitter_shape_custom",
            "minecraft:particle_initialization",
            "minecraft:particle_initial_speed",
            "minecraft:particle_initial_spin",
            "minecraft:particle_motion_dynamic",
            "minecraft:particle_lifetime_expression",
            "minecraft:particle_appearance_billboard",
            "minecraft:particle_appearance_tinting",
            "minecraft:particle_appearance_lighting");

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SnowstormParser() {
    }

    /**
     * Throws IllegalArgumentException, prefixed with sourceName, when the text does not parse or
     * its root or particle_effect is not an object; all later lookups then go through object,
     * which yields an empty object for anything missing.
     */
    public static ParticleEffectBlueprint parse(String json, String sourceName) {
        JsonObject root;
        try {
            // getAsJsonObject throws IllegalStateException when the root is an array or a
            // primitive, and the catch below reports that case as invalid JSON too.
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(sourceName + " is not valid JSON: " + e.getMessage(), e);
        }
        if (!root.has("particle_effect") || !root.get("particle_effect").isJsonObject()) {
            throw new IllegalArgumentException(sourceName + " has no particle_effect object");
        }
        JsonObject effect = root.getAsJsonObject("particle_effect");
        JsonObject description = object(effect, "description");
        JsonObject renderParams = object(description, "basic_render_parameters");
        JsonObject components = object(effect, "components");

        // Collects each component key outside SUPPORTED; billboard later adds unknown facing modes
        // to the same list, so emitter must run with this list before it is copied.
        List<String> unsupported = new ArrayList<>();
        for (String key : components.keySet())
            if (!SUPPORTED.contains(key)) unsupported.add(key);

        // emitter runs before particle, so entries in the unsupported list stay in that order.
        ParticleEffectBlueprint.Emitter emitter = emitter(components, unsupported);
        ParticleEffectBlueprint.Particle particle = particle(components, unsupported);
        return new ParticleEffectBlueprint(
                string(description, "identifier", ""),
                string(renderParams, "texture", ""),
                string(renderParams, "material", "particles_alpha"),
                curves(object(effect, "curves")),
                emitter,
                particle,
                List.copyOf(unsupported));
    }

    /**
     * Chooses one rate and one lifetime variant by checking component keys in a fixed order, so
     * when a document has several of one kind, the first match wins.
     */
    private static ParticleEffectBlueprint.Emitter emitter(JsonObject components, List<String> unsupported) {
        JsonObject init = object(components, "minecraft:emitter_initialization");
        JsonObject space = object(components, "minecraft:emitter_local_space");

        ParticleEffectBlueprint.Rate rate;
        // Precedence is instant, then steady, then manual; a document with none of them emits
        // steadily at a constant 4 with a cap of 100.
        if (components.has("minecraft:emitter_rate_instant")) {
            JsonObject r = object(components, "minecraft:emitter_rate_instant");
            rate = new ParticleEffectBlueprint.Rate.Instant(expression(r, "num_particles", 10));
        } else if (components.has("minecraft:emitter_rate_steady")) {
            JsonObject r = object(components, "minecraft:emitter_rate_steady");
            rate = new ParticleEffectBlueprint.Rate.Steady(
                    expression(r, "spawn_rate", 1),
                    expression(r, "max_particles", 50));
        } else if (components.has("minecraft:emitter_rate_manual")) {
            // Manual rate carries no values, so any fields under it are ignored.
            rate = new ParticleEffectBlueprint.Rate.None();
        } else {
            rate = new ParticleEffectBlueprint.Rate.Steady(MolangExpression.constant(4),
                    MolangExpression.constant(100));
        }

        ParticleEffectBlueprint.Lifetime lifetime;
        // Precedence is once, then expression, then looping; with none present the emitter loops
        // with an active time of 1 and a sleep time of 0.
        if (components.has("minecraft:emitter_lifetime_once")) {
            JsonObject l = object(components, "minecraft:emitter_lifetime_once");
            lifetime = new ParticleEffectBlueprint.Lifetime.Once(expression(l, "active_time", 10));
        } else if (components.has("minecraft:emitter_lifetime_expression")) {
            JsonObject l = object(components, "minecraft:emitter_lifetime_expression");
            lifetime = new ParticleEffectBlueprint.Lifetime.Expression(
                    expression(l, "activation_expression", 1),
                    expression(l, "expiration_expression", 0));
        } else if (components.has("minecraft:emitter_lifetime_looping")) {
            JsonObject l = object(components, "minecraft:emitter_lifetime_looping");
            lifetime = new ParticleEffectBlueprint.Lifetime.Looping(
                    expression(l, "active_time", 10), expression(l, "sleep_time", 0));
        } else {
            lifetime = new ParticleEffectBlueprint.Lifetime.Looping(MolangExpression.constant(1),
                    MolangExpression.ZERO);
        }

        return new ParticleEffectBlueprint.Emitter(
                expression(init, "creation_expression", 0),
                expression(init, "per_update_expression", 0),
                bool(space, "position"),
                bool(space, "rotation"),
                rate,
                lifetime,
                shape(components, unsupported));
    }

    /**
     * The unsupported list is not touched here; unknown shape fields are ignored and fall back to
     * defaults.
     */
    private static ParticleEffectBlueprint.Shape shape(JsonObject components, List<String> unsupported) {
        ParticleEffectBlueprint.ShapeType type = ParticleEffectBlueprint.ShapeType.POINT;
        JsonObject s = null;
        // Only the first shape key found in this order is used, so sphere beats box even if both
        // are present.
        for (String kind : List.of("sphere", "box", "disc", "point", "custom", "entity_aabb")) {
            String key = "minecraft:emitter_shape_" + kind;
            if (!components.has(key)) continue;
            s = object(components, key);
            type = switch (kind) {
                case "sphere" -> ParticleEffectBlueprint.ShapeType.SPHERE;
                case "box" -> ParticleEffectBlueprint.ShapeType.BOX;
                case "disc" -> ParticleEffectBlueprint.ShapeType.DISC;
                // custom and entity_aabb land here as POINT, but their object is still read for
                // offset, direction and the other fields below.
                default -> ParticleEffectBlueprint.ShapeType.POINT;
            };
            break;
        }
        // With no shape component an empty object stands in, so every field below takes its
        // default and the type stays POINT.
        if (s == null) s = new JsonObject();

        ParticleEffectBlueprint.DirectionMode directionMode = ParticleEffectBlueprint.DirectionMode.OUTWARDS;
        ParticleEffectBlueprint.Vec3 directionVector = ParticleEffectBlueprint.Vec3.ZERO;
        JsonElement direction = s.get("direction");
        // An array direction becomes a VECTOR built from up to three entries; any other primitive
        // except "inwards" leaves the OUTWARDS default.
        if (direction != null && direction.isJsonArray()) {
            directionMode = ParticleEffectBlueprint.DirectionMode.VECTOR;
            directionVector = vec3(direction.getAsJsonArray());
        } else if (direction != null && "inwards".equals(direction.getAsString())) {
            directionMode = ParticleEffectBlueprint.DirectionMode.INWARDS;
        }

        // The plane normal defaults to the Y axis, as (0, 1, 0).
        ParticleEffectBlueprint.Vec3 planeNormal = new ParticleEffectBlueprint.Vec3(
                MolangExpression.ZERO, MolangExpression.constant(1), MolangExpression.ZERO);
        JsonElement planeNormalElement = s.get("plane_normal");
        if (planeNormalElement != null && planeNormalElement.isJsonArray()) {
            planeNormal = vec3(planeNormalElement.getAsJsonArray());
        } else if (planeNormalElement != null) {
            // Only "x" and "z" change the normal; "y" or any other string keeps the Y default.
            planeNormal = switch (planeNormalElement.getAsString()) {
                case "x" -> new ParticleEffectBlueprint.Vec3(MolangExpression.constant(1), MolangExpression.ZERO,
                        MolangExpression.ZERO);
                case "z" -> new ParticleEffectBlueprint.Vec3(MolangExpression.ZERO, MolangExpression.ZERO,
                        MolangExpression.constant(1));
                default -> planeNormal;
            };
        }

        return new ParticleEffectBlueprint.Shape(
                type,
                vec3(s, "offset"),
                expression(s, "radius", 1),
                vec3(s, "half_dimensions"),
                planeNormal,
                bool(s, "surface_only"),
                directionMode,
                directionVector);
    }

    /**
     * Each component object is fetched once, and the fetch yields an empty object when the
     * component is absent, so the expression lookups below fall back to their defaults.
     */
    private static ParticleEffectBlueprint.Particle particle(JsonObject components, List<String> unsupported) {
        JsonObject init = object(components, "minecraft:particle_initialization");
        JsonObject spin = object(components, "minecraft:particle_initial_spin");
        JsonObject dynamic = object(components, "minecraft:particle_motion_dynamic");
        JsonObject lifetimeObj = object(components, "minecraft:particle_lifetime_expression");

        MolangExpression initialSpeedMagnitude = MolangExpression.ZERO;
        // A null vector means the initial speed is a scalar magnitude; an array gives a vector and
        // leaves the magnitude at zero.
        ParticleEffectBlueprint.Vec3 initialSpeedVector = null;
        JsonElement speed = components.get("minecraft:particle_initial_speed");
        if (speed != null && speed.isJsonArray()) {
            initialSpeedVector = vec3(speed.getAsJsonArray());
        } else if (speed != null) {
            initialSpeedMagnitude = expression(speed, 0);
        }

        MolangExpression maxLifetime;
        if (components.has("minecraft:particle_lifetime_expression")) {
            // No max_lifetime leaves the particle without a fixed lifetime.
            maxLifetime = lifetimeObj.has("max_lifetime")
                    ? expression(lifetimeObj, "max_lifetime", 0)
                    : null;
        } else {
            // Without a lifetime component each particle lives for a constant 1.
            maxLifetime = MolangExpression.constant(1);
        }

        return new ParticleEffectBlueprint.Particle(
                expression(init, "per_update_expression", 0),
                expression(init, "per_render_expression", 0),
                initialSpeedMagnitude,
                initialSpeedVector,
                components.has("minecraft:particle_motion_dynamic"),
                vec3(dynamic, "linear_acceleration"),
                expression(dynamic, "linear_drag_coefficient", 0),
                expression(spin, "rotation", 0),
                expression(spin, "rotation_rate", 0),
                expression(dynamic, "rotation_acceleration", 0),
                expression(dynamic, "rotation_drag_coefficient", 0),
                maxLifetime,
                expression(lifetimeObj, "expiration_expression", 0),
                billboard(components, unsupported),
                tint(object(components, "minecraft:particle_appearance_tinting")),
                components.has("minecraft:particle_appearance_lighting"));
    }

    /**
     * Width and height default to 0.2 only when the billboard component is absent; a component
     * without a usable size gives 0 by 0.
     */
    private static ParticleEffectBlueprint.Billboard billboard(JsonObject components, List<String> unsupported) {
        boolean present = components.has("minecraft:particle_appearance_billboard");
        JsonObject bb = object(components, "minecraft:particle_appearance_billboard");

        MolangExpression width = MolangExpression.constant(present ? 0 : 0.2);
        MolangExpression height = width;
        JsonElement size = bb.get("size");
        // A size with fewer than two entries is ignored and the defaults from above stay.
        if (size != null && size.isJsonArray() && size.getAsJsonArray().size() >= 2) {
            JsonArray array = size.getAsJsonArray();
            width = expression(array.get(0), 0);
            height = expression(array.get(1), 0);
        }

        ParticleEffectBlueprint.FacingMode facing = ParticleEffectBlueprint.FacingMode.ROTATE_XYZ;
        String facingName = string(bb, "facing_camera_mode", "rotate_xyz");
        try {
            // The mode name is uppercased, so "lookat_xyz" maps to LOOKAT_XYZ if FacingMode has
            // that constant; an unknown name keeps ROTATE_XYZ and is recorded as
            // "facing_camera_mode " plus the name.
            facing = ParticleEffectBlueprint.FacingMode.valueOf(facingName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            unsupported.add("facing_camera_mode " + facingName);
        }

        JsonObject direction = object(bb, "direction");
        // Any mode other than "custom", the default included, means the direction comes from
        // velocity.
        boolean customDirection = "custom".equals(string(direction, "mode", "derive_from_velocity"));
        double minSpeed = direction.has("min_speed_threshold")
                ? direction.get("min_speed_threshold").getAsDouble()
                : 0.01;

        JsonObject uv = object(bb, "uv");
        // Texture width and height default to 1, so UV values that are already normalised can be
        // used as they are.
        int textureWidth = uv.has("texture_width") ? uv.get("texture_width").getAsInt() : 1;
        int textureHeight = uv.has("texture_height") ? uv.get("texture_height").getAsInt() : 1;

        // A null region means no UV data was given; flipbook takes precedence over a plain uv or
        // uv_size entry.
        ParticleEffectBlueprint.TextureRegion region = null;
        if (uv.has("flipbook")) {
            JsonObject fb = uv.getAsJsonObject("flipbook");
            // Size and step are evaluated once into fixed numbers, while base_UV stays an
            // expression so it can vary per particle.
            double[] sizeUv = constantPair(fb, "size_UV");
            double[] stepUv = constantPair(fb, "step_UV");
            MolangExpression[] base = pair(fb, "base_UV");
            // max_frame is evaluated once against a context seeded with 0 and then rounded, with a
            // floor of 1: "7.6" gives 8 and 0 gives 1, and an expression that uses randomness
            // yields one fixed value.
            int maxFrames = (int) Math.max(1, Math.round(
                    expression(fb, "max_frame", 1).evaluate(new MolangContext(new SplittableRandom(0)))));
            region = new ParticleEffectBlueprint.TextureRegion(
                    base[0], base[1], sizeUv[0], sizeUv[1], stepUv[0], stepUv[1],
                    expression(fb, "frames_per_second", 0), maxFrames,
                    bool(fb, "stretch_to_lifetime"), bool(fb, "loop"));
        } else if (uv.has("uv") || uv.has("uv_size")) {
            MolangExpression[] base = pair(uv, "uv");
            double[] sizeUv = constantPair(uv, "uv_size");
            // A plain UV region is a single frame with zero step, zero frame rate and no looping.
            region = new ParticleEffectBlueprint.TextureRegion(base[0], base[1], sizeUv[0], sizeUv[1],
                    0, 0, MolangExpression.ZERO, 1, false, false);
        }

        return new ParticleEffectBlueprint.Billboard(width, height, facing, customDirection,
                minSpeed, vec3(direction, "custom_direction"),
                textureWidth, textureHeight, region);
    }

    /**
     * Gives opaque white, 0xFFFFFFFF, when no color is set or a gradient has no stops.
     */
    private static ParticleEffectBlueprint.Tint tint(JsonObject tinting) {
        JsonElement color = tinting.get("color");
        if (color == null) return new ParticleEffectBlueprint.Tint.Static(0xFFFFFFFF);

        if (color.isJsonPrimitive()) {
            // Any primitive is read as a hex string, so a bare number here is sent through
            // hexColor as its text.
            return new ParticleEffectBlueprint.Tint.Static(hexColor(color.getAsString()));
        }
        if (color.isJsonArray()) {
            JsonArray array = color.getAsJsonArray();
            boolean constant = true;
            // The array is a fixed color only if every entry is a number; [1, 0.5, 0] packs to
            // 0xFFFF8000, and an empty array packs to opaque black.
            for (JsonElement e : array)
                if (!(e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber())) constant = false;
            if (constant) return new ParticleEffectBlueprint.Tint.Static(arrayColor(array));
            // Missing channels default to 1: ["v.r", 0.5] yields green 0.5 and full blue and
            // alpha.
            return new ParticleEffectBlueprint.Tint.Expression(
                    expression(at(array, 0), 1),
                    expression(at(array, 1), 1),
                    expression(at(array, 2), 1),
                    expression(at(array, 3), 1));
        }

        // Anything that is neither a primitive nor an array is treated as a gradient object.
        JsonObject gradient = color.getAsJsonObject();
        MolangExpression interpolant = expression(gradient, "interpolant", 0);
        JsonElement stops = gradient.get("gradient");
        List<ParticleEffectBlueprint.Stop> result = new ArrayList<>();
        double range = 1;
        if (stops != null && stops.isJsonArray()) {
            JsonArray array = stops.getAsJsonArray();
            // Array stops are spread evenly across 0..1: three stops sit at 0, 0.5 and 1, and a
            // single stop sits at 0.
            for (int i = 0; i < array.size(); i++)
                result.add(new ParticleEffectBlueprint.Stop(
                        array.size() == 1 ? 0 : (double) i / (array.size() - 1),
                        elementColor(array.get(i))));
        } else if (stops != null && stops.isJsonObject()) {
            // Keyed by position, normalised against the largest key (at least 1).
            for (String key : stops.getAsJsonObject().keySet())
                range = Math.max(range, Double.parseDouble(key));
            // With keys "0" and "2" the range is 2, giving positions 0 and 1; with keys "0" and
            // "0.5" the range stays 1, giving 0 and 0.5.
            for (Map.Entry<String, JsonElement> entry : stops.getAsJsonObject().entrySet())
                result.add(new ParticleEffectBlueprint.Stop(
                        Double.parseDouble(entry.getKey()) / range, elementColor(entry.getValue())));
            // Stops are sorted because object key order follows the document, not the numeric
            // position.
            result.sort(Comparator.comparingDouble(ParticleEffectBlueprint.Stop::position));
        }
        if (result.isEmpty()) return new ParticleEffectBlueprint.Tint.Static(0xFFFFFFFF);
        // range is passed along, so positions can be scaled back to the document's keys.
        return new ParticleEffectBlueprint.Tint.Gradient(List.copyOf(result), interpolant, range);
    }

    /**
     * Receives an empty object when the effect has no curves, and then returns an empty map;
     * entries whose value is not an object are skipped.
     */
    private static Map<String, ParticleEffectBlueprint.Curve> curves(JsonObject root) {
        Map<String, ParticleEffectBlueprint.Curve> result = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            JsonObject c = entry.getValue().getAsJsonObject();
            // Unknown or missing types fall back to LINEAR.
            ParticleEffectBlueprint.CurveType type = switch (string(c, "type", "linear")) {
                case "catmull_rom" -> ParticleEffectBlueprint.CurveType.CATMULL_ROM;
                case "bezier" -> ParticleEffectBlueprint.CurveType.BEZIER;
                case "bezier_chain" -> ParticleEffectBlueprint.CurveType.BEZIER_CHAIN;
                default -> ParticleEffectBlueprint.CurveType.LINEAR;
            };
            double[] nodes = new double[0];
            List<ParticleEffectBlueprint.ChainNode> chain = new ArrayList<>();
            JsonElement nodeElement = c.get("nodes");
            if (nodeElement != null && nodeElement.isJsonArray()) {
                JsonArray array = nodeElement.getAsJsonArray();
                nodes = new double[array.size()];
                // Entries that are not numbers become 0 through number.
                for (int i = 0; i < array.size(); i++) nodes[i] = number(array.get(i));
            } else if (nodeElement != null && nodeElement.isJsonObject()) {
                for (Map.Entry<String, JsonElement> node : nodeElement.getAsJsonObject().entrySet()) {
                    JsonObject n = node.getValue().getAsJsonObject();
                    double value = n.has("value") ? number(n.get("value")) : 0;
                    double slope = n.has("slope") ? number(n.get("slope")) : 0;
                    // Each side's value and slope fall back to the shared value and slope, so a
                    // node with only "value": 2 has 2 on both sides and slope 0.
                    chain.add(new ParticleEffectBlueprint.ChainNode(Double.parseDouble(node.getKey()),
                            n.has("left_value") ? number(n.get("left_value")) : value,
                            n.has("right_value") ? number(n.get("right_value")) : value,
                            n.has("left_slope") ? number(n.get("left_slope")) : slope,
                            n.has("right_slope") ? number(n.get("right_slope")) : slope));
                }
                // Chain nodes are kept in time order no matter how the keys were written.
                chain.sort(Comparator.comparingDouble(ParticleEffectBlueprint.ChainNode::time));
            }
            // Curve names are stored in canonical form so that lookups by name match that same
            // canonical form.
            result.put(MolangContext.canonical(entry.getKey()), new ParticleEffectBlueprint.Curve(
                    type, expression(c, "input", 0), expression(c, "horizontal_range", 1),
                    nodes, List.copyOf(chain)));
        }
        return Map.copyOf(result);
    }

    /* #RRGGBB / #AARRGGBB as 0xAARRGGBB */
    static int hexColor(String hex) {
        // Works with or without a leading "#".
        String value = hex.startsWith("#") ? hex.substring(1) : hex;
        // Six digits get full alpha: "#FF8000" becomes "FFFF8000", which is 0xFFFF8000.
        if (value.length() == 6) value = "FF" + value;
        // Any length other than 6 or 8 gives opaque white; a string of the right length with
        // non-hex digits makes parseLong throw NumberFormatException.
        if (value.length() != 8) return 0xFFFFFFFF;
        // Parsing as a long and then casting keeps the low 32 bits, so an alpha of 0x80 or more
        // gives a negative int with the intended bits.
        return (int) Long.parseLong(value, 16);
    }

    private static int arrayColor(JsonArray array) {
        // Missing RGB channels are 0 and missing alpha is 1, so [0.5] is opaque dark red.
        double red = array.size() > 0 ? array.get(0).getAsDouble() : 0;
        double green = array.size() > 1 ? array.get(1).getAsDouble() : 0;
        double blue = array.size() > 2 ? array.get(2).getAsDouble() : 0;
        double alpha = array.size() > 3 ? array.get(3).getAsDouble() : 1;
        return argb(alpha, red, green, blue);
    }

    /**
     * Packs channels in the 0..1 range, clamped, into a 0xAARRGGBB int.
     */
    public static int argb(double a, double r, double g, double b) {
        // Example: argb(1, 0.5, 0, 1) gives channels 255, 128, 0 and 255, which is 0xFF8000FF.
        return (channel(a) << 24) | (channel(r) << 16) | (channel(g) << 8) | channel(b);
    }

    private static int channel(double value) {
        // Values are clamped to 0..1 before scaling and rounded to the nearest step, so 0.5 gives
        // 128 and 1.2 gives 255.
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    /**
     * An array is read as 0..1 channels; anything else is read as a hex string.
     */
    private static int elementColor(JsonElement element) {
        return element.isJsonArray() ? arrayColor(element.getAsJsonArray()) : hexColor(element.getAsString());
    }

    /**
     * Never returns null: a null parent, a missing key or a value that is not an object all yield
     * a new empty object, which is why callers chain lookups without checks.
     */
    private static JsonObject object(JsonObject parent, String key) {
        JsonElement element = parent == null ? null : parent.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonElement at(JsonArray array, int index) {
        // Out-of-range indexes yield null, which expression maps to its fallback.
        return index < array.size() ? array.get(index) : null;
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        // Numbers and booleans come back as their text; objects, arrays and JSON null use the
        // fallback.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Only a true primitive counts; a missing key, JSON null or a non-primitive gives false.
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    private static double number(JsonElement element) {
        try {
            // Strings that do not parse and non-primitive values give 0 instead of an exception.
            return element.getAsDouble();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static MolangExpression expression(JsonObject object, String key, double fallback) {
        return expression(object.get(key), fallback);
    }

    private static MolangExpression expression(JsonElement element, double fallback) {
        // JSON null, arrays and objects, and also absent values, all become the fallback constant.
        if (element == null || !element.isJsonPrimitive()) return MolangExpression.constant(fallback);
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber()) return MolangExpression.constant(primitive.getAsDouble());
        // Booleans become 1 or 0 so they can be used in numeric expressions.
        if (primitive.isBoolean()) return MolangExpression.constant(primitive.getAsBoolean() ? 1 : 0);
        String text = primitive.getAsString();
        // A blank string is treated as absent, so "" for radius gives the default of 1, not 0.
        if (text.isBlank()) return MolangExpression.constant(fallback);
        return MolangParser.parse(text);
    }

    /**
     * A missing or non-array value gives the zero vector.
     */
    private static ParticleEffectBlueprint.Vec3 vec3(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonArray()
                ? vec3(element.getAsJsonArray())
                : ParticleEffectBlueprint.Vec3.ZERO;
    }

    /**
     * Missing components default to 0, so [1] becomes (1, 0, 0).
     */
    private static ParticleEffectBlueprint.Vec3 vec3(JsonArray array) {
        return new ParticleEffectBlueprint.Vec3(
                expression(at(array, 0), 0),
                expression(at(array, 1), 0),
                expression(at(array, 2), 0));
    }

    /**
     * Always returns two entries, padding missing ones with 0.
     */
    private static MolangExpression[] pair(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonArray())
            return new MolangExpression[]{MolangExpression.ZERO, MolangExpression.ZERO};
        JsonArray array = element.getAsJsonArray();
        return new MolangExpression[]{expression(at(array, 0), 0), expression(at(array, 1), 0)};
    }

    private static double[] constantPair(JsonObject object, String key) {
        MolangExpression[] pair = pair(object, key);
        // Both entries use one context seeded with 0, so the result stays the same from one parse
        // to the next.
        MolangContext context = new MolangContext(new SplittableRandom(0));
        return new double[]{pair[0].evaluate(context), pair[1].evaluate(context)};
    }
}
