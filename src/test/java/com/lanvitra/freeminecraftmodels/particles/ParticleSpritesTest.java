/*
 * Checks how ParticleSprites chooses a flipbook frame for a 16x16 billboard texture with 8x8
 * frames stepping 8 along u and max_frame 4, and the item model id it builds from the effect name
 * and frame index.
 */
package com.lanvitra.freeminecraftmodels.particles;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvitra.freeminecraftmodels.particles.snowstorm.SnowstormParser;
import org.junit.jupiter.api.Test;

class ParticleSpritesTest {

    static ParticleSprites sprites(String uv) {
        return new ParticleSprites("fx", SnowstormParser.parse("{'particle_effect':{'components':{"
                + "'minecraft:particle_appearance_billboard':{'uv':{'texture_width':16,'texture_height':16" + uv + "}}}}}", "t"));
    }

    @Test
    void flipbookSteps() {
        var s = sprites(",'flipbook':{'size_UV':[8,8],'step_UV':[8,0],'max_frame':4}");
        assertEquals(0, s.spriteIndex(0, 0, 0));
        assertEquals(1, s.spriteIndex(0, 0, 1));
        assertEquals(3, s.spriteIndex(8, 8, 0));
        // Large inputs stop at index 3, one below max_frame.
        assertEquals(3, s.spriteIndex(0, 8, 9));
        assertEquals("freeminecraftmodels:particle/fx/2", s.itemModel(2));
        // Without a flipbook there is only sprite 0.
        assertEquals(0, sprites("").spriteIndex(8, 8, 3));
    }
}
