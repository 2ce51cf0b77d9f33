package com.lanvitra.freeminecraftmodels.particles;

import com.lanvitra.freeminecraftmodels.particles.snowstorm.ParticleEffectBlueprint;

/**
 * The sprites of one effect: its billboard texture cut into cells of the UV region's size, one
 * item model per cell, numbered row by row.
 */
public final class ParticleSprites {

    private final String effectName;
    private final ParticleEffectBlueprint.TextureRegion region;
    private final int columns;
    private final int cells;

    public ParticleSprites(String effectName, ParticleEffectBlueprint blueprint) {
        this.effectName = effectName;
        ParticleEffectBlueprint.Billboard billboard = blueprint.particle().billboard();
        ParticleEffectBlueprint.TextureRegion uv = billboard.region();
        // Without a usable region the whole texture is the one sprite.
        region = uv != null && uv.width() > 0 && uv.height() > 0 ? uv : null;
        columns = region == null ? 1 : Math.max(1, (int) (billboard.textureWidth() / region.width()));
        int rows = region == null ? 1 : Math.max(1, (int) (billboard.textureHeight() / region.height()));
        cells = columns * rows;
    }

    /** The cell at (u, v) moved frame steps along the flipbook, clamped to the texture's cells. */
    public int spriteIndex(double u, double v, int frame) {
        if (region == null) return 0;
        int column = (int) Math.floor((u + frame * region.stepU()) / region.width());
        int row = (int) Math.floor((v + frame * region.stepV()) / region.height());
        return Math.max(0, Math.min(cells - 1, row * columns + column));
    }

    public String itemModel(int index) {
        return "freeminecraftmodels:particle/" + effectName + "/" + index;
    }
}
