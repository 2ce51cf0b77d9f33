package com.lanvitra.freeminecraftmodels.particles.molang;

/**
 * A compiled MoLang expression, evaluated against a {@link MolangContext}.
 */
@FunctionalInterface
public interface MolangExpression {

    /**
     * Shared result for blank sources, string literals and a conditional with no ':' branch.
     */
    MolangExpression ZERO = context -> 0D;

    double evaluate(MolangContext context);

    static MolangExpression constant(double value) {
        return context -> value;
    }
}
