/*
 * Loads the .bbmodel fixtures through FileModelConverter.loadAll and checks the resulting
 * skeleton, locators, frame-expanded animations, particle data and display-model registration. A
 * handler attached by logger() records every logged message so the tests can check warnings by
 * substring. The second test shows that loading another directory replaces the earlier models,
 * that a broken file is skipped and named in a warning, and that a model without animations has a
 * null animations blueprint.
 */
package com.lanvitra.freeminecraftmodels.dataconverter;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvitra.freeminecraftmodels.config.DisplayModelRegistry;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class FileModelConverterTest {

    /**
     * Filled by the handler from logger() with the message of each record; a fresh list is used
     * per test instance.
     */
    final List<String> warnings = new ArrayList<>();

    Logger logger() {
        Logger logger = Logger.getAnonymousLogger();
        // Turning off parent handlers keeps records out of the console, so they reach only the
        // list.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) { warnings.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        return logger;
    }

    @Test
    void loadsStaff() {
        FileModelConverter.loadAll(new File("src/test/resources/models"), logger());
        FileModelConverter staff = FileModelConverter.getModel("staff");
        assertTrue(DisplayModelRegistry.hasDisplayModel("staff"));
        assertEquals(List.of("handle", "head"), staff.getSkeletonBlueprint().getBoneNames());
        // Locators are looked up by name; the tip sits 12 up on y, and an unknown name gives null.
        assertEquals(12, staff.getSkeletonBlueprint().getLocatorByName("tip").getPosition().y);
        assertNull(staff.getSkeletonBlueprint().getLocatorByName("rod"));
        var held = staff.getAnimationsBlueprint().getAnimations().get("held");
        assertEquals(20, held.getDuration());
        assertEquals(1, held.getBlendWeight());
        assertFalse(held.isOverride());
        // Each particle keyframe keeps its tick, effect name and locator. The one naming missing
        // stays in the list even though no such effect loaded, and a warning mentions it.
        assertEquals(List.of(new ParticleKeyframe(0, "spark", "tip"), new ParticleKeyframe(10, "missing", "tip")),
                held.getParticleKeyframes());
        AnimationFrame[] head = held.getBoneFrames().get("head");
        // Frames are expanded to one per tick: held lasts 20 ticks, so head has 20 frames, with x
        // rotation 45 at tick 5 and 90 at tick 19. Scale left unkeyed stays null rather than 1.
        assertEquals(20, head.length);
        assertEquals(45, head[5].xRotation, 1e-4);
        assertEquals(90, head[19].xRotation, 1e-4);
        assertNull(head[5].scaleX);
        var swing = staff.getAnimationsBlueprint().getAnimations().get("swing");
        assertEquals(10, swing.getDuration());
        assertEquals(0.5, swing.getBlendWeight());
        assertTrue(swing.isOverride());
        assertEquals(-45, swing.getBoneFrames().get("handle")[0].xRotation);
        // Only bones that swing keys get a frame array.
        assertEquals(Set.of("handle"), swing.getBoneFrames().keySet());
        assertEquals(Set.of("spark"), staff.getParticleEffects().keySet());
        assertEquals(Set.of("spark"), staff.getParticleSprites().keySet());
        assertTrue(warnings.stream().anyMatch(w -> w.contains("particle_kill_plane")));
        assertTrue(warnings.stream().anyMatch(w -> w.contains("missing")));
        assertEquals("staff.bbmodel", staff.getSourceFile().getName());
    }

    @Test
    void skipsBrokenModel() {
        FileModelConverter.loadAll(new File("src/test/resources/models"), logger());
        FileModelConverter.loadAll(new File("src/test/resources/broken"), logger());
        // The second load replaces the first, so staff is gone. bad.bbmodel fails and is named in
        // a warning, and good is the only registered display model.
        assertNull(FileModelConverter.getModel("staff"));
        assertNull(FileModelConverter.getModel("bad"));
        assertEquals(Set.of("good"), DisplayModelRegistry.getRegisteredModels());
        // good has no animations, so its blueprint is null rather than empty.
        assertNull(FileModelConverter.getModel("good").getAnimationsBlueprint());
        assertTrue(warnings.stream().anyMatch(w -> w.contains("bad.bbmodel")));
    }
}
