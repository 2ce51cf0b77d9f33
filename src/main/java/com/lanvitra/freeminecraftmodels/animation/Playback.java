package com.lanvitra.freeminecraftmodels.animation;

/**
 * Per-channel playback state: an Animation plus its looping flag and elapsed tick.
 * Looping playbacks wrap their frame; one-shots clamp to the last frame.
 */
final class Playback {
    final Animation animation;
    final boolean loop;
    private int tick = 0;

    Playback(Animation animation, boolean loop) {
        this.animation = animation;
        this.loop = loop;
    }

    private int duration() {
        return animation.getAnimationBlueprint().getDuration();
    }

    /**
     * Current frame index, or -1 when the duration is not positive.
     */
    int frame() {
        int duration = duration();
        if (duration <= 0) return -1;
        // Example: duration 20, tick 25 gives frame 5 when looping and frame 19 for a one-shot.
        return loop ? tick % duration : Math.min(tick, duration - 1);
    }

    boolean finished() {
        return !loop && tick >= duration();
    }

    /**
     * True while the playback has a valid frame and has not finished.
     */
    boolean fresh() {
        return frame() >= 0 && !finished();
    }

    void advance() {
        int duration = duration();
        // Looping ticks wrap at the duration, and the duration check avoids a modulo by zero;
        // one-shot ticks keep counting so finished() stays true.
        tick = loop && duration > 0 ? (tick + 1) % duration : tick + 1;
    }

    String name() {
        return animation.getAnimationBlueprint().getAnimationName();
    }
}
