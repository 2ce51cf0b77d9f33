package com.lanvitra.freeminecraftmodels.particles.molang;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.random.RandomGenerator;

/**
 * Holds the variable state for one MoLang evaluation.
 *
 * <p>Scopes are stacked: a child context sees all values of its parents while storing its own
 * assignments locally.</p>
 */
public final class MolangContext {

    /** Lazily resolves values that are not stored in any context of the chain. */
    @FunctionalInterface
    public interface Resolver {
        /**
         * Return null to pass the name on to the next resolver up the chain; the context passed in
         * is the one the lookup started from.
         */
        Double resolve(String canonicalName, MolangContext context);
    }

    /**
     * Stored values take precedence over every resolver, and a child's own value hides the same
     * name in its parents.
     */
    private final Map<String, Double> values = new HashMap<>();
    private Resolver resolver;
    private final MolangContext parent;
    private final RandomGenerator random;

    public MolangContext(RandomGenerator random) {
        this(null, random);
    }

    public MolangContext(MolangContext parent, RandomGenerator random) {
        this.parent = parent;
        this.random = random;
    }

    public RandomGenerator random() {
        return random;
    }

    /** Installs a resolver that is consulted when no stored value matches a name. */
    public void setResolver(Resolver resolver) {
        this.resolver = resolver;
    }

    public double get(String name) {
        return getCanonical(canonical(name));
    }

    public void set(String name, double value) {
        setCanonical(canonical(name), value);
    }

    double getCanonical(String name) {
        for (MolangContext c = this; c != null; c = c.parent) {
            Double value = c.values.get(name);
            if (value != null) {
                return value;
            }
        }
        for (MolangContext c = this; c != null; c = c.parent) {
            if (c.resolver != null) {
                // Resolvers of this context and then its ancestors are tried in order, each given
                // the innermost context.
                Double value = c.resolver.resolve(name, this);
                if (value != null) {
                    return value;
                }
            }
        }
        // Names that are neither stored nor resolved read as 0, never an error.
        return 0D;
    }

    /**
     * Resolvers are ignored here, so a name served only by a resolver counts as unset for the ??
     * operator.
     */
    boolean hasCanonical(String name) {
        for (MolangContext c = this; c != null; c = c.parent) {
            if (c.values.containsKey(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes stay in this context and never reach a parent, so a child can shadow a parent value
     * without changing it.
     */
    void setCanonical(String name, double value) {
        values.put(name, value);
    }

    /** Lower-cases a name and expands the v./t./q./c. short prefixes to their full spelling. */
    public static String canonical(String name) {
        // Locale.ROOT keeps lowercasing the same on every default locale; for example "V.Speed"
        // becomes "variable.speed".
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.startsWith("v.")) return "variable." + lower.substring(2);
        if (lower.startsWith("t.")) return "temp." + lower.substring(2);
        if (lower.startsWith("q.")) return "query." + lower.substring(2);
        if (lower.startsWith("c.")) return "context." + lower.substring(2);
        return lower;
    }
}
