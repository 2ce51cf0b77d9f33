package com.lanvitra.freeminecraftmodels.particles;

import com.lanvitra.freeminecraftmodels.particles.snowstorm.ParticleEffectBlueprint;

/** A particle effect a model loaded from its .particle.json file. */
public record ResolvedParticleEffect(ParticleEffectBlueprint blueprint) {
}
