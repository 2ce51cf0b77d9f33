/*
 * Checks MolangParser and MolangContext: expressions and semicolon scripts, precedence, null
 * coalescing, math functions, short prefixes, resolver chains across parent and child contexts,
 * and the offsets reported on parse errors. Each test shares one context seeded with 1, so
 * variables that a script assigns can be read back with ctx.get.
 */
package com.lanvitra.freeminecraftmodels.particles.molang;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.*;

class MolangParserTest {

    /**
     * The fixed seed keeps math.random_integer reproducible between runs.
     */
    private final MolangContext ctx = new MolangContext(new SplittableRandom(1));

    private double eval(String src) {
        return MolangParser.parse(src).evaluate(ctx);
    }

    private void fails(String src, int offset) {
        var e = assertThrows(MolangParseException.class, () -> MolangParser.parse(src), src);
        assertEquals(offset, e.getOffset(), src);
        assertTrue(e.getMessage().contains(src), src);
    }

    @Test
    void evaluatesExpressionAndScript() {
        assertEquals(7, eval("1 + 2 * 3"));
        // A script returns at its return statement: 2 + 6 gives 8, the trailing v.x = 9 never
        // runs, and v.x stays 2. The prefixes v and t are stored as variable and temp.
        assertEquals(8, eval("v.x = 2; t.y = v.x * 3; return v.x + t.y; v.x = 9"));
        assertEquals(2, ctx.get("variable.x"));
        assertEquals(6, ctx.get("temp.y"));
    }

    @Test
    void precedenceAndAssociativity() {
        assertEquals(5, eval("8 - 2 - 1"));
        assertEquals(1, eval("8 / 4 / 2"));
        assertEquals(-6, eval("-2 * 3"));
        // Unary operators nest: --2 is 2 and !!5 is 1.
        assertEquals(2, eval("--2"));
        assertEquals(1, eval("!!5"));
        // && binds tighter than ||, so this is 1 || (0 && 0); < binds tighter than ==; the ternary
        // groups to the right.
        assertEquals(1, eval("1 || 0 && 0"));
        assertEquals(1, eval("1 < 2 == 1"));
        assertEquals(2, eval("1 ? 2 : 0 ? 3 : 4"));
        assertEquals(4, eval("0 ? 2 : 0 ? 3 : 4"));
        // A ternary without an else gives 0 when false. A trailing semicolon makes a script with
        // no return, which gives 0.
        assertEquals(0, eval("0 ? 5"));
        assertEquals(0, eval("1 + 2;"));
        // true and false ignore case and act as 1 and 0, and a string counts as 0: 1 + 0 + 0.
        assertEquals(1, eval("TRUE + false + 'text'"));
        // Blank or null source evaluates to 0.
        assertEquals(0, eval("  "));
        assertEquals(0, eval(null));
        // A leading dot and an f suffix are accepted: .5 times 6 is 3.
        assertEquals(3, eval(".5f * 6"));
    }

    @Test
    void nullCoalescingOnlyForUnsetBareVariable() {
        assertEquals(3, eval("v.a ?? 3"));
        // ?? applies only to a bare variable: v.a + 0 is already 0 when v.a is unset, so 3 is not
        // used.
        assertEquals(0, eval("v.a + 0 ?? 3"));
        ctx.set("v.a", 0);
        // A variable set to 0 counts as set, so ?? keeps the 0.
        assertEquals(0, eval("v.a ?? 3"));
        var child = new MolangContext(ctx, ctx.random());
        child.setResolver((n, c) -> 7.0);
        // The child reads the parent's v.a before asking its resolver. For the unset v.b the
        // resolver gives 7 on a plain read, yet ?? still treats v.b as unset and returns 3.
        assertEquals(0, MolangParser.parse("v.a ?? 3").evaluate(child));
        assertEquals(7, MolangParser.parse("v.b").evaluate(child));
        assertEquals(3, MolangParser.parse("v.b ?? 3").evaluate(child));
    }

    @Test
    void mathFunctionsAndDivisionByZero() {
        // Division or mod by zero gives 0.
        assertEquals(0, eval("5 / 0"));
        assertEquals(0, eval("math.mod(5, 0)"));
        // Trigonometry works in degrees: sin(90) is 1 and atan2(1, 1) is 45.
        assertEquals(1, eval("math.sin(90)"), 1e-12);
        assertEquals(45, eval("math.atan2(1, 1)"), 1e-12);
        assertEquals(3, eval("math.clamp(5, 0, 3)"));
        // round takes -2.5 to -2, trunc cuts toward zero, and mod keeps the dividend's sign, so -7
        // mod 3 is -1.
        assertEquals(-2, eval("math.round(-2.5)"));
        assertEquals(-2, eval("math.trunc(-2.7)"));
        assertEquals(-1, eval("math.mod(-7, 3)"));
        // lerprotate goes the short way across 360: 350 to 10 at t = 1 ends at 370, left
        // unwrapped.
        assertEquals(370, eval("math.lerprotate(350, 10, 1)"), 1e-9);
        var seen = new TreeSet<Double>();
        // random_integer accepts its bounds in either order and includes both ends; 50 draws reach
        // 1, 2 and 3.
        for (int i = 0; i < 50; i++) seen.add(eval("math.random_integer(3, 1)"));
        assertEquals(Set.of(1.0, 2.0, 3.0), seen);
    }

    @Test
    void shortNamesExpand() {
        // canonical lowercases names and expands the one-letter prefixes v, t, q and c; a longer
        // prefix such as vx is kept as it is.
        assertEquals("variable.speed", MolangContext.canonical("V.Speed"));
        assertEquals("temp.a", MolangContext.canonical("t.a"));
        assertEquals("query.a", MolangContext.canonical("q.a"));
        assertEquals("context.a", MolangContext.canonical("c.a"));
        assertEquals("vx.a", MolangContext.canonical("vx.a"));
        ctx.set("Variable.X", 4);
        ctx.set("context.y", 5);
        // Names set with any case or prefix reach the same variable: 4 + 5 is 9.
        assertEquals(9, eval("V.x + c.Y"));
    }

    @Test
    void resolverChainAndScopes() {
        ctx.set("v.s", 1);
        ctx.setResolver((n, c) -> n.equals("query.p") ? c.get("v.own") : null);
        var child = new MolangContext(ctx, ctx.random());
        child.setResolver((n, c) -> n.equals("query.c") || n.equals("variable.s") ? 2.0 : null);
        child.set("v.own", 6);
        // The parent's resolver answers q.p with the asking child's v.own, the child's own
        // resolver answers q.c, and an unknown query gives 0.
        assertEquals(6, child.get("q.p"));
        assertEquals(2, child.get("q.c"));
        // A value set in the parent wins over the child resolver's answer for variable.s.
        assertEquals(1, child.get("v.s"));
        assertEquals(0, child.get("q.none"));
        // Assigning in the child writes only to the child; the parent keeps 1.
        MolangParser.parse("v.s = 5").evaluate(child);
        assertEquals(5, child.get("v.s"));
        assertEquals(1, ctx.get("v.s"));
    }

    @Test
    void parseErrorsCarryOffsets() {
        // Offsets point at the start of the faulty part: an unknown function, a call with the
        // wrong argument count, a function without parentheses, an unclosed string, a missing
        // operator, a missing parenthesis or operand at the end, or an unknown character.
        fails("1 + math.foo(1)", 4);
        fails("math.sin(1, 2)", 0);
        fails("2 * math.sin", 4);
        fails("1 + 'ab", 4);
        fails("1 2", 2);
        fails("(1", 2);
        fails("1 + )", 4);
        fails("1 +", 3);
        fails("1 # 2", 2);
        // Assigning to q or c names is rejected at the start of that statement, as at 9 in the
        // second script.
        fails("q.x = 1", 0);
        fails("v.a = 1; c.b = 2", 9);
    }
}
