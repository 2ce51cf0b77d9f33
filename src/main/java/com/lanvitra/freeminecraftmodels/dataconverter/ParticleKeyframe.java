package com.lanvitra.freeminecraftmodels.dataconverter;

/** One particle effect started at an animation tick, at the named locator. */
public record ParticleKeyframe(int tick, String effect, String locator) {
}
