/*
 * Runs AnimationManager against the staff model from the test resources. Each test builds a fresh
 * manager through staff(), starts a base animation with play or a layered one with playAction,
 * advances it with tick, and reads a bone's x rotation through x. The expected numbers come from
 * the keyframes, blend weights and override flags loaded from the model files.
 */
package com.lanvitra.freeminecraftmodels.animation;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvitra.freeminecraftmodels.dataconverter.FileModelConverter;
import java.io.File;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class AnimationManagerTest {

    static AnimationManager staff() {
        // FileModelConverter keeps its models in static state, so the directory is loaded again
        // before every lookup and the model does not depend on which test ran first.
        FileModelConverter.loadAll(new File("src/test/resources/models"), Logger.getAnonymousLogger());
        return new AnimationManager(FileModelConverter.getModel("staff"));
    }

    /** Ticks n times, then gives the x rotation of bone 0 (handle) or 1 (head). */
    static float x(AnimationManager manager, int ticks, int bone) {
        // Ticks run before the read, so the counts add up across calls on one manager, and a count
        // of 0 reads the current pose.
        for (int i = 0; i < ticks; i++) manager.tick();
        return manager.getBones().get(bone).getAnimationRotation().x;
    }

    @Test
    void loopingBaseHoldsKeyedRotationTimesBlendWeight() {
        AnimationManager manager = staff();
        assertFalse(manager.play("nope", true));
        assertTrue(manager.play("swing", true));
        assertEquals("handle", manager.getBones().getFirst().getName());
        // swing keys the handle at -45 with blend weight 0.5, giving -22.5. It still reads -22.5
        // twenty ticks later because a looping base holds it.
        assertEquals(-22.5f, x(manager, 6, 0), 1e-4);
        assertEquals(-22.5f, x(manager, 20, 0), 1e-4);
        manager.stop();
        // After stop, one tick returns the handle to zero.
        assertEquals(0f, x(manager, 1, 0));
    }

    @Test
    void oneShotBaseEndsAtRest() {
        AnimationManager manager = staff();
        manager.play("swing", false);
        assertEquals(-22.5f, x(manager, 10, 0), 1e-4);
        // swing lasts 10 ticks, so the eleventh tick finds the one-shot base finished and the bone
        // back at rest.
        assertEquals(0f, x(manager, 1, 0));
    }

    @Test
    void actionsAddOnTopOrOverrideAndAreDropped() {
        AnimationManager manager = staff();
        manager.play("nod", true);
        assertFalse(manager.playAction("nope"));
        manager.playAction("nod");
        assertEquals(20f, x(manager, 1, 0), 1e-4);
        assertEquals(10f, x(manager, 5, 0), 1e-4);
        manager.playAction("swing");
        // swing is an override, so it replaces the nod contributions rather than adding to them,
        // which leaves its own -22.5.
        assertEquals(-22.5f, x(manager, 1, 0), 1e-4);
    }

    @Test
    void switchingBaseCrossFades() {
        AnimationManager manager = staff();
        manager.play("held", true);
        assertEquals(81f, x(manager, 10, 1), 1e-3);
        manager.play("held", true);
        // Playing held again while it runs does not restart it: the eleventh tick reaches 90.
        assertEquals(90f, x(manager, 1, 1), 1e-3);
        manager.play("nod", true);
        // After the switch to nod, held's head rotation fades out. It reads 90, then 72, then
        // reaches 0 four ticks later.
        assertEquals(90f, x(manager, 1, 1), 1e-3);
        assertEquals(72f, x(manager, 1, 1), 1e-3);
        assertEquals(0f, x(manager, 4, 1));
    }
}
