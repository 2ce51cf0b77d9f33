/*
 * Checks SnowstormParser, which turns Snowstorm particle JSON (single quotes accepted) into a
 * ParticleEffectBlueprint of Molang-valued emitter and particle settings, named curves, and a list
 * of unsupported components. The tests cover a full effect, defaults for an empty one, which
 * component wins within a group, the order of unsupported entries, colour forms, curve
 * interpolation and error messages. ev evaluates against the shared static CTX; parsesEffect sets
 * v.t there before reading values that depend on it.
 */
package com.lanvitra.freeminecraftmodels.particles.snowstorm;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvitra.freeminecraftmodels.particles.molang.MolangContext;
import com.lanvitra.freeminecraftmodels.particles.molang.MolangExpression;
import com.lanvitra.freeminecraftmodels.particles.snowstorm.ParticleEffectBlueprint.*;
import java.util.*;
import org.junit.jupiter.api.*;

class SnowstormParserTest {

    static final MolangContext CTX = new MolangContext(new SplittableRandom(0));
    static final String SH = "'minecraft:emitter_shape_";

    static ParticleEffectBlueprint json(String effect) {
        return SnowstormParser.parse("{'particle_effect':{" + effect + "}}", "t");
    }

    static ParticleEffectBlueprint parse(String... components) {
        return json("'components':{" + String.join(",", components) + "}");
    }

    static double ev(MolangExpression e) {
        return e.evaluate(CTX);
    }

    static Tint tint(String color) {
        return parse("'minecraft:particle_appearance_tinting':{'color':" + color + "}").particle().tint();
    }

    @Test
    void parsesEffect() {
        var b = json("""
            'curves':{'v.Size':{'input':'v.t','nodes':[0,10,20]}},
            'components':{'minecraft:emitter_rate_steady':{'spawn_rate':'2*3','max_particles':7},
             'minecraft:emitter_lifetime_once':{'active_time':2},
             'minecraft:emitter_shape_sphere':{'radius':1.5,'direction':'inwards'},
             'minecraft:particle_appearance_billboard':{'size':[0.1,0.2],'facing_camera_mode':'lookat_y',
              'uv':{'flipbook':{'base_UV':[0,'v.t'],'max_frame':7.6,'loop':true}}},
             'minecraft:particle_appearance_tinting':{'color':{'interpolant':'v.i','gradient':{'2':'#0000FF','0':'#FF0000'}}}}
            """);
        var rate = assertInstanceOf(Rate.Steady.class, b.emitter().rate());
        // spawn_rate '2*3' is kept as an expression and evaluates to 6.
        assertEquals(6, ev(rate.rate()));
        assertEquals(7, ev(rate.max()));
        assertEquals(2, ev(assertInstanceOf(Lifetime.Once.class, b.emitter().lifetime()).active()));
        var s = b.emitter().shape();
        assertEquals(ShapeType.SPHERE, s.type());
        assertEquals(1.5, ev(s.radius()));
        assertEquals(DirectionMode.INWARDS, s.directionMode());
        var bb = b.particle().billboard();
        assertEquals(0.2, ev(bb.height()));
        assertEquals(FacingMode.LOOKAT_Y, bb.facing());
        var r = bb.region();
        // A fractional max_frame of 7.6 gives a frame count of 8.
        assertEquals(8, bb.frameCount());
        assertTrue(r.loop());
        var g = assertInstanceOf(Tint.Gradient.class, b.particle().tint());
        assertEquals(2, g.range());
        // Gradient keys are positions on a range of 2, sorted and normalized, so keys 0 and 2
        // become stops 0 and 1 with full alpha.
        assertEquals(List.of(new Stop(0, 0xFFFF0000), new Stop(1, 0xFF0000FF)), g.stops());
        CTX.set("v.t", 0.75);
        // The curve name is stored as variable.size. For v.t = 0.75, nodes 0, 10 and 20 spread
        // over 0 to 1 give 15, halfway from 10 to 20.
        assertEquals(15, b.curves().get("variable.size").evaluate(CTX), 1e-9);
        assertEquals(0.75, ev(r.v()));
        assertTrue(b.unsupportedComponents().isEmpty());
    }

    @Test
    void bareEffectDefaults() {
        var b = json("");
        // An empty effect gets material particles_alpha, a steady rate of 4 up to 100 particles, a
        // looping 1 s lifetime with no sleep, a point shape of radius 1, a 1 s particle lifetime,
        // width 0.2, no UV region and a white tint.
        assertEquals("particles_alpha", b.material());
        var rate = assertInstanceOf(Rate.Steady.class, b.emitter().rate());
        assertEquals(4, ev(rate.rate()));
        assertEquals(100, ev(rate.max()));
        var loop = assertInstanceOf(Lifetime.Looping.class, b.emitter().lifetime());
        assertEquals(1, ev(loop.active()));
        assertEquals(0, ev(loop.sleep()));
        var s = b.emitter().shape();
        assertEquals(ShapeType.POINT, s.type());
        assertEquals(1, ev(s.radius()));
        var p = b.particle();
        assertEquals(1, ev(p.maxLifetime()));
        assertEquals(0.2, ev(p.billboard().width()));
        assertNull(p.billboard().region());
        assertEquals(new Tint.Static(0xFFFFFFFF), p.tint());
        // Components that are present but empty give width 0 and a null lifetime instead of these
        // defaults.
        var present = parse("'minecraft:particle_appearance_billboard':{}", "'minecraft:particle_lifetime_expression':{}").particle();
        assertEquals(0, ev(present.billboard().width()));
        assertNull(present.maxLifetime());
    }

    @Test
    void componentPrecedence() {
        String i = "'minecraft:emitter_rate_instant':{'num_particles':3}", st = "'minecraft:emitter_rate_steady':{}",
            m = "'minecraft:emitter_rate_manual':{}";
        // Instant beats steady and manual in any order, and steady beats manual; manual alone
        // gives Rate.None and is listed as unsupported.
        assertEquals(3, ev(assertInstanceOf(Rate.Instant.class, parse(st, i, m).emitter().rate()).count()));
        assertInstanceOf(Rate.Steady.class, parse(m, st).emitter().rate());
        var manual = parse(m);
        assertInstanceOf(Rate.None.class, manual.emitter().rate());
        assertEquals(List.of("minecraft:emitter_rate_manual"), manual.unsupportedComponents());

        String o = "'minecraft:emitter_lifetime_once':{}", x = "'minecraft:emitter_lifetime_expression':{}",
            l = "'minecraft:emitter_lifetime_looping':{'sleep_time':2}";
        // Once beats expression and looping, and an empty once is active for 10; expression beats
        // looping.
        assertEquals(10, ev(assertInstanceOf(Lifetime.Once.class, parse(l, x, o).emitter().lifetime()).active()));
        assertInstanceOf(Lifetime.Expression.class, parse(l, x).emitter().lifetime());
        assertEquals(2, ev(assertInstanceOf(Lifetime.Looping.class, parse(l).emitter().lifetime()).sleep()));

        // Sphere beats disc and box, and box beats point; entity_aabb is unsupported and falls
        // back to a point.
        assertEquals(ShapeType.SPHERE, parse(SH + "disc':{}", SH + "box':{}", SH + "sphere':{}").emitter().shape().type());
        assertEquals(ShapeType.BOX, parse(SH + "point':{}", SH + "box':{}").emitter().shape().type());
        var aabb = parse(SH + "entity_aabb':{}");
        assertEquals(ShapeType.POINT, aabb.emitter().shape().type());
        assertEquals(List.of("minecraft:emitter_shape_entity_aabb"), aabb.unsupportedComponents());
    }

    @Test
    void unsupportedInDocumentOrder() {
        var b = parse("'x:b':{}", "'minecraft:emitter_rate_instant':{}", "'x:a':{}",
            "'minecraft:particle_appearance_billboard':{'facing_camera_mode':'odd'}");
        // Unknown components and bad values are listed in document order, a bad value as its key
        // and value, while known components are left out.
        assertEquals(List.of("x:b", "x:a", "facing_camera_mode odd"), b.unsupportedComponents());
    }

    @Test
    void colours() {
        // #RRGGBB gets alpha FF, #AARRGGBB keeps its own alpha in either case, and the three-digit
        // form gives white.
        assertEquals(new Tint.Static(0xFFFF8800), tint("'#FF8800'"));
        assertEquals(new Tint.Static(0x80FF8800), tint("'#80ff8800'"));
        assertEquals(new Tint.Static(0xFFFFFFFF), tint("'#123'"));
        // Array channels run 0 to 1 and are clamped; 0.5 becomes 0x80, and [1.2, -0.1, 0, 0]
        // becomes red with alpha 0.
        assertEquals(new Tint.Static(0xFFFF8000), tint("[1,0.5,0]"));
        assertEquals(new Tint.Static(0x00FF0000), tint("[1.2,-0.1,0,0]"));
        // An array containing an expression becomes Tint.Expression, with alpha 1 when no alpha is
        // given.
        assertEquals(1, ev(assertInstanceOf(Tint.Expression.class, tint("['v.r',0]")).alpha()));
        var g = assertInstanceOf(Tint.Gradient.class, tint("{'gradient':['#000000','#FFFFFF','#FF0000']}"));
        // A plain gradient list is spaced evenly from 0 to 1, and an empty one gives white.
        assertEquals(List.of(0.0, 0.5, 1.0), g.stops().stream().map(Stop::position).toList());
        assertEquals(new Tint.Static(0xFFFFFFFF), tint("{'gradient':[]}"));
    }

    @Test
    void curveTypes() {
        var c = json("'curves':{'a':{'type':'catmull_rom','input':1,'horizontal_range':4,'nodes':[9,0,5,10,9]},"
            + "'b':{'type':'bezier','input':0.5,'nodes':[0,3]},'c':{'input':1,'horizontal_range':0,'nodes':[7,8]}}").curves();
        // Catmull-rom treats the first and last nodes as control points: input 1 of range 4 is a
        // quarter, halfway through the segment from 0 to 5 with neighbours 9 and 10, which gives
        // 1.625.
        assertEquals(1.625, c.get("a").evaluate(CTX), 1e-9);
        assertEquals(1.125, c.get("b").evaluate(CTX), 1e-9);
        // A horizontal_range of 0 gives the first node, 7.
        assertEquals(7, c.get("c").evaluate(CTX));
    }

    @Test
    void bezierChainSlopeIsPerUnitOfInput() {
        var chain = json("'curves':{'v.c':{'type':'bezier_chain','input':'v.t',"
            + "'nodes':{'0':{'value':0,'slope':1},'0.25':{'value':0.25,'slope':1}}}}").curves().get("variable.c");
        var context = new MolangContext(new SplittableRandom(0));
        for (double t = 0.05; t < 0.21; t += 0.05) {
            context.set("v.t", t);
            assertEquals(t, chain.evaluate(context), 1e-9);
        }
    }

    @Test
    void rejectsNonJsonAndMissingEffect() {
        for (String bad : List.of("{nope", "[1]", "{'a':1}", "{'particle_effect':1}")) {
            var e = assertThrows(IllegalArgumentException.class, () -> SnowstormParser.parse(bad, "fx"), bad);
            // Unparsable text and a non-object root report invalid JSON; an object without an
            // object-valued particle_effect reports it missing; each message starts with the
            // effect name.
            assertTrue(e.getMessage().startsWith(bad.contains("'") ? "fx has no particle_effect" : "fx is not valid JSON"), bad);
        }
    }
}
