package com.lanvitra.freeminecraftmodels.config;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The ids of the loaded models, each of which has a display item model. */
public final class DisplayModelRegistry {

    private static final Set<String> MODELS = ConcurrentHashMap.newKeySet();

    private DisplayModelRegistry() {
    }

    public static boolean hasDisplayModel(String id) {
        return id != null && MODELS.contains(id);
    }

    /** A copy, so two reads compare by contents. */
    public static Set<String> getRegisteredModels() {
        return Set.copyOf(MODELS);
    }

    public static void register(String id) {
        MODELS.add(id);
    }

    public static void clear() {
        MODELS.clear();
    }
}
