/*
 * Loads every .bbmodel under a folder into a static map from id to model. loadAll walks the folder
 * and builds one instance per file. Each instance parses the JSON, builds the skeleton, and builds
 * the animations with one seeded MoLang context. It then gathers the distinct effect names from
 * the particle keyframes and loads each effect's .particle.json from beside the model.
 * DisplayModelRegistry is cleared and filled alongside the map, so both list the same ids after a
 * load.
 */
package com.lanvitra.freeminecraftmodels.dataconverter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvitra.freeminecraftmodels.config.DisplayModelRegistry;
import com.lanvitra.freeminecraftmodels.particles.ParticleSprites;
import com.lanvitra.freeminecraftmodels.particles.ResolvedParticleEffect;
import com.lanvitra.freeminecraftmodels.particles.molang.MolangContext;
import com.lanvitra.freeminecraftmodels.particles.snowstorm.ParticleEffectBlueprint;
import com.lanvitra.freeminecraftmodels.particles.snowstorm.SnowstormParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * One model loaded from a Blockbench .bbmodel file: its skeleton, animations and the particle
 * effects its animations name.
 */
public class FileModelConverter {

    private static final String EXTENSION = ".bbmodel";
    /**
     * Filled only by loadAll and read by getModel.
     */
    private static final Map<String, FileModelConverter> MODELS = new HashMap<>();

    private final File sourceFile;
    private final SkeletonBlueprint skeletonBlueprint;
    private final AnimationsBlueprint animationsBlueprint;
    private final Map<String, ResolvedParticleEffect> particleEffects = new HashMap<>();
    private final Map<String, ParticleSprites> particleSprites = new HashMap<>();

    private FileModelConverter(File sourceFile, Logger logger) throws IOException {
        this.sourceFile = sourceFile;
        JsonObject model = JsonParser.parseString(Files.readString(sourceFile.toPath(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        skeletonBlueprint = new SkeletonBlueprint(model);
        // One context per file, so MoLang in its numbers is evaluated the same way on every load.
        MolangContext context = new MolangContext(new SplittableRandom(0));
        // Keeps file order. A repeated animation name replaces the earlier animation's value but
        // keeps the first one's position.
        Map<String, AnimationBlueprint> animations = new LinkedHashMap<>();
        if (model.has("animations")) {
            for (JsonElement element : model.getAsJsonArray("animations")) {
                AnimationBlueprint animation = new AnimationBlueprint(element.getAsJsonObject(), context);
                animations.put(animation.getAnimationName(), animation);
            }
        }
        // Null rather than empty, so callers must check for it.
        animationsBlueprint = animations.isEmpty() ? null : new AnimationsBlueprint(animations);
        // The TreeSet drops duplicate names and sorts them, so each effect is loaded once, in name
        // order.
        Set<String> effects = new TreeSet<>();
        for (AnimationBlueprint animation : animations.values()) {
            for (ParticleKeyframe keyframe : animation.getParticleKeyframes()) {
                if (keyframe.effect() != null) effects.add(keyframe.effect());
            }
        }
        for (String effect : effects) loadEffect(effect, logger);
    }

    /** A missing or invalid file leaves the effect out; the model still loads. */
    private void loadEffect(String effect, Logger logger) {
        // Resolved next to the model file: effect "spark" of models/mobs/x.bbmodel is read from
        // models/mobs/spark.particle.json.
        File file = new File(sourceFile.getParentFile(), effect + ".particle.json");
        ParticleEffectBlueprint blueprint;
        try {
            blueprint = SnowstormParser.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8), file.getName());
        } catch (IOException | RuntimeException e) {
            logger.warning("Particle effect " + effect + " of " + sourceFile.getName() + " not loaded: " + e);
            return;
        }
        // An effect with unsupported components is still loaded, with a warning.
        if (!blueprint.unsupportedComponents().isEmpty()) {
            logger.warning("Particle effect " + file.getName() + " ignores unsupported components: "
                    + String.join(", ", blueprint.unsupportedComponents()));
        }
        particleEffects.put(effect, new ResolvedParticleEffect(blueprint));
        particleSprites.put(effect, new ParticleSprites(effect, blueprint));
    }

    /**
     * Replaces the loaded models with every .bbmodel under the folder, sub-folders included. The
     * id is the file's base name in lower case; a file that fails to load is logged and skipped.
     */
    public static void loadAll(File modelsFolder, Logger logger) {
        // Both collections are emptied first, so if the folder is missing or cannot be listed, no
        // models remain rather than the old ones.
        MODELS.clear();
        DisplayModelRegistry.clear();
        if (!modelsFolder.isDirectory()) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(modelsFolder.toPath())) {
            // The extension match ignores case, so "Dragon.BBMODEL" is included. Sorting fixes the
            // load order, so when two paths give the same id, the one later in path order replaces
            // the earlier.
            files = walk.filter(path -> Files.isRegularFile(path)
                    && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION)).sorted().toList();
        } catch (IOException e) {
            logger.warning("Could not list models in " + modelsFolder + ": " + e);
            return;
        }
        for (Path path : files) {
            String name = path.getFileName().toString();
            // "Dragon.BBModel" gives the id "dragon".
            String id = name.substring(0, name.length() - EXTENSION.length()).toLowerCase(Locale.ROOT);
            try {
                MODELS.put(id, new FileModelConverter(path.toFile(), logger));
                // Registered only after construction succeeds, so the registry never lists a model
                // that failed to load.
                DisplayModelRegistry.register(id);
            } catch (IOException | RuntimeException e) {
                // A failed file leaves in place any model already loaded under the same id.
                logger.warning("Model " + path + " not loaded: " + e);
            }
        }
    }

    /** Null when no model of that id is loaded. */
    public static FileModelConverter getModel(String id) {
        return MODELS.get(id);
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public SkeletonBlueprint getSkeletonBlueprint() {
        return skeletonBlueprint;
    }

    /** Null when the model has no animations. */
    public AnimationsBlueprint getAnimationsBlueprint() {
        return animationsBlueprint;
    }

    /** Keyed by effect name. */
    public Map<String, ResolvedParticleEffect> getParticleEffects() {
        return particleEffects;
    }

    /** Keyed by effect name. */
    public Map<String, ParticleSprites> getParticleSprites() {
        return particleSprites;
    }
}
