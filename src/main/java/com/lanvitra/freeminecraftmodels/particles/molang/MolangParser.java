/*
 * Compiles MoLang source text into a tree of MolangExpression lambdas that are later evaluated
 * against a MolangContext. The constructor first turns the whole string into a token list that
 * ends in an END token. Recursive-descent methods then walk that list with a shared index cursor:
 * program splits statements, expression handles the ternary, binary climbs the operator levels,
 * unary and primary handle prefixes, literals, names and calls, and function builds the math
 * calls. Parsing happens once; evaluation only runs the returned lambdas, which read and write
 * variables through the context and draw randomness from its generator.
 */
package com.lanvitra.freeminecraftmodels.particles.molang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.random.RandomGenerator;

/**
 * Parses MoLang as used by particle expressions.
 *
 * <p>Implemented as precedence climbing over a small tokenizer. Supported operators, in increasing
 * precedence: {@code ?:}, {@code ??}, {@code ||}, {@code &&}, {@code == !=}, {@code < <= > >=},
 * {@code + -}, {@code * /}, unary {@code - ! +}, call and parenthesis. Multi-statement scripts are
 * separated by {@code ;}; {@code return <expr>} yields a value, {@code name = <expr>} assigns a
 * {@code variable.} or {@code temp.} name.</p>
 *
 * <p>Only a fixed set of {@code math.*} functions is recognised. Unknown functions fail to parse rather
 * than evaluating to zero.</p>
 */
public final class MolangParser {

    private enum Kind {NUMBER, STRING, NAME, OPERATOR, END}

    /**
     * Offset is the index of the token's first character in the source and is used in error
     * messages.
     */
    private record Token(Kind kind, String text, int offset) {
    }

    /**
     * The tokenizer takes the first entry that matches at the current position, so two-character
     * operators come before their one-character prefixes; otherwise "<=" would split into "<" and
     * "=".
     */
    private static final String[] OPERATORS = {
            "??", "&&", "||", "==", "!=", "<=", ">=", "->",
            "<", ">", "+", "-", "*", "/", "!", "?", ":", "(", ")", ",", ";", "=", "{", "}", "[", "]"
    };

    private final String source;
    /**
     * Always ends with exactly one END token, so looking one token ahead of any non-END token
     * stays in bounds.
     */
    private final List<Token> tokens;
    /**
     * Cursor into tokens shared by every grammar method; each method consumes tokens by advancing
     * it.
     */
    private int index;

    /**
     * Top-level statement forms, built by statement and run in order by the lambda that program
     * returns.
     */
    private sealed interface Statement permits ReturnStatement, AssignStatement, ExpressionStatement {
    }

    private record ReturnStatement(MolangExpression value) implements Statement {
    }

    private record AssignStatement(String target, MolangExpression value) implements Statement {
    }

    private record ExpressionStatement(MolangExpression value) implements Statement {
    }

    private MolangParser(String source) {
        this.source = source;
        // Because tokenizing happens here, character-level errors such as an unterminated string
        // are thrown before any grammar rule runs.
        this.tokens = tokenize(source);
    }

    /**
     * Compiles a MoLang expression. A null or blank input compiles to zero.
     */
    public static MolangExpression parse(String source) {
        if (source == null || source.isBlank()) {
            return MolangExpression.ZERO;
        }
        // Each call gets a fresh parser, since the token list and cursor belong to one source
        // string.
        return new MolangParser(source).program();
    }

    // --- grammar ---

    private MolangExpression program() {
        List<Statement> statements = new ArrayList<>();
        boolean multiStatement = false;
        // Empty statements from leading or repeated semicolons are skipped, but they still mark
        // the source as a script.
        while (peek().kind != Kind.END) {
            if (matchOperator(";")) {
                multiStatement = true;
                continue;
            }
            statements.add(statement());
            if (peek().kind != Kind.END) {
                // Any token after a statement other than END must be a semicolon, so "1 2" fails
                // here.
                expectOperator(";");
                multiStatement = true;
            }
        }
        // A lone expression with no semicolon is returned directly and yields its own value: "1"
        // evaluates to 1, but "1;" becomes a script and evaluates to 0 because expression
        // statements discard their result.
        if (!multiStatement && statements.size() == 1 && statements.getFirst() instanceof ExpressionStatement es) {
            return es.value();
        }
        Statement[] compiled = statements.toArray(new Statement[0]);
        // Statements run in order against the evaluating context, and the first return ends the
        // run with its value; with no return reached the result is 0. For "v.a = 2; return v.a *
        // 3" this stores variable.a = 2 and returns 6.
        return context -> {
            for (Statement statement : compiled) {
                switch (statement) {
                    case ReturnStatement returnStatement -> {
                        return returnStatement.value().evaluate(context);
                    }
                    // Assignments write to the evaluating context's own map rather than to a
                    // parent, so they shadow any value held by its parents.
                    case AssignStatement assignStatement ->
                            context.setCanonical(assignStatement.target(), assignStatement.value().evaluate(context));
                    case ExpressionStatement expressionStatement -> expressionStatement.value().evaluate(context);
                }
            }
            return 0D;
        };
    }

    private Statement statement() {
        Token token = peek();
        if (token.kind == Kind.NAME && token.text.equalsIgnoreCase("return")) {
            index++;
            return new ReturnStatement(expression());
        }
        // The current token is a NAME, so index + 1 is at most the trailing END token.
        if (token.kind == Kind.NAME && tokens.get(index + 1).kind == Kind.OPERATOR && tokens.get(index + 1).text.equals("=")) {
            // Short prefixes are expanded before the check, so "t.x = 1" is accepted as temp.x
            // while "q.x = 1" fails.
            String name = MolangContext.canonical(token.text);
            if (!name.startsWith("variable.") && !name.startsWith("temp.")) {
                throw new MolangParseException("Only variable. and temp. names can be assigned", source, token.offset);
            }
            // Skips both the name and the '=' token.
            index += 2;
            return new AssignStatement(name, expression());
        }
        return new ExpressionStatement(expression());
    }

    private MolangExpression expression() {
        MolangExpression condition = binary(0);
        if (!matchOperator("?")) {
            return condition;
        }
        // Both branches recurse into expression, so nested ternaries group to the right: a ? b : c
        // ? d : e reads as a ? b : (c ? d : e).
        MolangExpression whenTrue = expression();
        // With no ':' the false branch is zero, so "x ? 5" yields 5 when x is nonzero and 0
        // otherwise.
        MolangExpression whenFalse = matchOperator(":") ? expression() : MolangExpression.ZERO;
        return context -> condition.evaluate(context) != 0D
                ? whenTrue.evaluate(context)
                : whenFalse.evaluate(context);
    }

    /**
     * Binary operator levels from loosest to tightest binding; an index one past the last level
     * hands over to unary.
     */
    private static final String[][] LEVELS = {
            {"??"},
            {"||"},
            {"&&"},
            {"==", "!="},
            {"<", "<=", ">", ">="},
            {"+", "-"},
            {"*", "/"},
    };

    private MolangExpression binary(int level) {
        if (level == LEVELS.length) {
            return unary();
        }
        // Each level first parses its tighter-binding operand, then loops over operators of its
        // own level.
        MolangExpression left = binary(level + 1);
        while (true) {
            Token token = peek();
            String matched = token.kind == Kind.OPERATOR ? matchingOperator(token.text, LEVELS[level]) : null;
            if (matched == null) {
                return left;
            }
            index++;
            MolangExpression right = binary(level + 1);
            // Folding into left keeps operators left-associative: "8 - 3 - 2" builds (8 - 3) - 2,
            // which is 3.
            left = combine(matched, left, right);
        }
    }

    private static String matchingOperator(String text, String[] candidates) {
        for (String candidate : candidates) {
            if (candidate.equals(text)) {
                return candidate;
            }
        }
        return null;
    }

    private MolangExpression combine(String operator, MolangExpression left, MolangExpression right) {
        return switch (operator) {
            case "+" -> context -> left.evaluate(context) + right.evaluate(context);
            case "-" -> context -> left.evaluate(context) - right.evaluate(context);
            case "*" -> context -> left.evaluate(context) * right.evaluate(context);
            // Division by zero yields 0 through divide instead of infinity or NaN.
            case "/" -> context -> divide(left.evaluate(context), right.evaluate(context));
            // Comparisons and logic produce 1 for true and 0 for false; any nonzero operand counts
            // as true.
            case "==" -> context -> left.evaluate(context) == right.evaluate(context) ? 1D : 0D;
            case "!=" -> context -> left.evaluate(context) != right.evaluate(context) ? 1D : 0D;
            case "<" -> context -> left.evaluate(context) < right.evaluate(context) ? 1D : 0D;
            case "<=" -> context -> left.evaluate(context) <= right.evaluate(context) ? 1D : 0D;
            case ">" -> context -> left.evaluate(context) > right.evaluate(context) ? 1D : 0D;
            case ">=" -> context -> left.evaluate(context) >= right.evaluate(context) ? 1D : 0D;
            // Java's && and || skip the right operand when the left one already decides the
            // result.
            case "&&" ->
                    context -> left.evaluate(context) != 0D && right.evaluate(context) != 0D ? 1D : 0D;
            case "||" ->
                    context -> left.evaluate(context) != 0D || right.evaluate(context) != 0D ? 1D : 0D;
            case "??" -> context -> {
                // The fallback is taken only when the left side is a plain variable read whose
                // name has no stored value in the context chain; resolvers are not consulted, and
                // any other left expression is evaluated as is.
                if (left instanceof VariableRead read && !context.hasCanonical(read.name())) {
                    return right.evaluate(context);
                }
                return left.evaluate(context);
            };
            // Only operators listed in LEVELS reach combine, and each of them has a case above, so
            // this branch is not hit.
            default -> throw new IllegalStateException(operator);
        };
    }

    /**
     * A plain variable read, kept distinct so {@code ??} can check whether the variable is set.
     */
    private record VariableRead(String name) implements MolangExpression {
        @Override
        public double evaluate(MolangContext context) {
            // Missing names fall back to the resolvers and then to 0 inside getCanonical.
            return context.getCanonical(name);
        }
    }

    private MolangExpression unary() {
        // Prefix operators recurse into unary, so they stack: "--2" is 2 and "!!5" is 1.
        if (matchOperator("-")) {
            MolangExpression operand = unary();
            return context -> -operand.evaluate(context);
        }
        if (matchOperator("!")) {
            MolangExpression operand = unary();
            return context -> operand.evaluate(context) == 0D ? 1D : 0D;
        }
        if (matchOperator("+")) {
            return unary();
        }
        return primary();
    }

    private MolangExpression primary() {
        Token token = peek();
        switch (token.kind) {
            case NUMBER -> {
                index++;
                // The token text holds only digits and dots; any f suffix was already skipped by
                // the tokenizer.
                double value = Double.parseDouble(token.text);
                return MolangExpression.constant(value);
            }
            case STRING -> {
                // Strings are not evaluated and read as zero.
                index++;
                return MolangExpression.ZERO;
            }
            case NAME -> {
                index++;
                // Expanding the name here makes v.x and variable.x read the same slot.
                String name = MolangContext.canonical(token.text);
                // true and false are matched after canonicalisation and are never read from the
                // context.
                if (name.equals("true")) {
                    return MolangExpression.constant(1D);
                }
                if (name.equals("false")) {
                    return MolangExpression.constant(0D);
                }
                List<MolangExpression> arguments = null;
                // Arguments are parsed for any name followed by '(', but only math. names use
                // them; query.foo(1) reads query.foo and drops the argument.
                if (matchOperator("(")) {
                    arguments = new ArrayList<>();
                    if (!matchOperator(")")) {
                        do {
                            arguments.add(expression());
                        } while (matchOperator(","));
                        expectOperator(")");
                    }
                }
                if (name.startsWith("math.")) {
                    return function(name.substring("math.".length()), arguments, token);
                }
                return new VariableRead(name);
            }
            case OPERATOR -> {
                // A parenthesised group restarts at the loosest precedence and must be closed.
                if (matchOperator("(")) {
                    MolangExpression value = expression();
                    expectOperator(")");
                    return value;
                }
                throw new MolangParseException("Unexpected '" + token.text + "'", source, token.offset);
            }
            // Only the END token reaches here, since the other four kinds are handled above.
            default -> throw new MolangParseException("Unexpected end of expression", source, token.offset);
        }
    }

    // --- math functions ---

    private MolangExpression function(String name, List<MolangExpression> arguments, Token at) {
        // A name without parentheses, such as math.pi, arrives with null arguments and is treated
        // as having none.
        MolangExpression[] args = arguments == null ? new MolangExpression[0] : arguments.toArray(new MolangExpression[0]);
        // math.pi ignores any arguments
        if (name.equals("pi")) {
            return MolangExpression.constant(Math.PI);
        }
        // Arity is checked while parsing, so an unknown name or a wrong argument count fails at
        // compile time rather than during evaluation.
        int expected = switch (name) {
            case "sin", "cos", "asin", "acos", "atan", "abs", "ceil", "floor", "round",
                 "trunc", "sqrt", "exp", "ln", "hermite_blend" -> 1;
            case "atan2", "pow", "mod", "min", "max", "random", "random_integer" -> 2;
            case "clamp", "lerp", "lerprotate", "die_roll", "die_roll_integer" -> 3;
            default ->
                    throw new MolangParseException("Unsupported function math." + name, source, at.offset);
        };
        if (args.length != expected) {
            throw new MolangParseException("math." + name + " expects " + expected + " arguments", source, at.offset);
        }
        return switch (name) {
            // Trigonometry works in degrees: inputs are converted to radians and inverse results
            // back to degrees, so math.sin(90) is 1.
            case "sin" -> context -> Math.sin(Math.toRadians(args[0].evaluate(context)));
            case "cos" -> context -> Math.cos(Math.toRadians(args[0].evaluate(context)));
            case "asin" -> context -> Math.toDegrees(Math.asin(args[0].evaluate(context)));
            case "acos" -> context -> Math.toDegrees(Math.acos(args[0].evaluate(context)));
            case "atan" -> context -> Math.toDegrees(Math.atan(args[0].evaluate(context)));
            case "atan2" ->
                    context -> Math.toDegrees(Math.atan2(args[0].evaluate(context), args[1].evaluate(context)));
            case "pow" -> context -> Math.pow(args[0].evaluate(context), args[1].evaluate(context));
            case "abs" -> context -> Math.abs(args[0].evaluate(context));
            case "ceil" -> context -> Math.ceil(args[0].evaluate(context));
            case "floor" -> context -> Math.floor(args[0].evaluate(context));
            // Math.round returns a long here, which widens back to double.
            case "round" -> context -> Math.round(args[0].evaluate(context));
            case "trunc" -> context -> {
                double v = args[0].evaluate(context);
                // The cast drops the fraction toward zero, so -2.7 becomes -2.
                return (long) v;
            };
            case "sqrt" -> context -> Math.sqrt(args[0].evaluate(context));
            case "exp" -> context -> Math.exp(args[0].evaluate(context));
            case "ln" -> context -> Math.log(args[0].evaluate(context));
            case "mod" -> context -> {
                double divisor = args[1].evaluate(context);
                // A zero divisor yields 0; otherwise Java's % keeps the dividend's sign, so
                // mod(-7, 3) is -1.
                return divisor == 0D ? 0D : args[0].evaluate(context) % divisor;
            };
            case "min" -> context -> Math.min(args[0].evaluate(context), args[1].evaluate(context));
            case "max" -> context -> Math.max(args[0].evaluate(context), args[1].evaluate(context));
            // Argument order is value, min, max: clamp(15, 0, 10) takes min(10, 15) = 10, then
            // max(0, 10) = 10.
            case "clamp" -> context -> Math.max(args[1].evaluate(context),
                    Math.min(args[2].evaluate(context), args[0].evaluate(context)));
            case "lerp" -> context -> {
                double from = args[0].evaluate(context);
                // lerp(10, 20, 0.25) gives 10 + 10 * 0.25 = 12.5.
                return from + (args[1].evaluate(context) - from) * args[2].evaluate(context);
            };
            case "lerprotate" -> context -> {
                // Wraps the angle difference into [-180, 180) before interpolating.
                double from = args[0].evaluate(context);
                // Adding 540 keeps the left operand of the second % positive. From 350 to 10 at t
                // = 0.5: -340 % 360 is -340, plus 540 is 200, % 360 is 200, minus 180 is 20, so
                // the result is 350 + 10 = 360.
                double delta = (((args[1].evaluate(context) - from) % 360D) + 540D) % 360D - 180D;
                return from + delta * args[2].evaluate(context);
            };
            // Random functions draw from the context's generator on every evaluation, so one
            // compiled expression yields a new value each time it runs.
            case "random" -> context -> random(context.random(),
                    args[0].evaluate(context), args[1].evaluate(context));
            case "random_integer" -> context -> randomInteger(context.random(),
                    args[0].evaluate(context), args[1].evaluate(context));
            case "die_roll" -> context -> {
                // The count is truncated to a whole number; a count of zero or less sums nothing
                // and yields 0.
                long count = (long) args[0].evaluate(context);
                double low = args[1].evaluate(context);
                double high = args[2].evaluate(context);
                double sum = 0D;
                for (long i = 0; i < count; i++) {
                    sum += random(context.random(), low, high);
                }
                return sum;
            };
            case "die_roll_integer" -> context -> {
                long count = (long) args[0].evaluate(context);
                double low = args[1].evaluate(context);
                double high = args[2].evaluate(context);
                double sum = 0D;
                for (long i = 0; i < count; i++) {
                    sum += randomInteger(context.random(), low, high);
                }
                return sum;
            };
            case "hermite_blend" -> context -> {
                double t = args[0].evaluate(context);
                // Smoothstep curve 3t^2 - 2t^3: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
                return 3D * t * t - 2D * t * t * t;
            };
            // Every name that passes the arity switch has a case above, so this branch is not hit.
            default -> throw new IllegalStateException(name);
        };
    }

    private static double divide(double dividend, double divisor) {
        return divisor == 0D ? 0D : dividend / divisor;
    }

    private static double random(RandomGenerator random, double low, double high) {
        // Uniform in [low, high) when low < high; swapped bounds give values in (high, low].
        return low + random.nextDouble() * (high - low);
    }

    private static double randomInteger(RandomGenerator random, double low, double high) {
        // Both bounds are rounded and ordered, and nextLong's exclusive bound gets +1 so hi itself
        // can occur: random_integer(5, 1) uses lo = 1 and hi = 5 and returns 1 to 5.
        long lo = Math.round(Math.min(low, high));
        long hi = Math.round(Math.max(low, high));
        return lo + random.nextLong(hi - lo + 1L);
    }

    // --- tokenizer ---

    private Token peek() {
        // The END token keeps this in bounds, since no grammar method advances past it.
        return tokens.get(index);
    }

    private boolean matchOperator(String text) {
        Token token = peek();
        if (token.kind == Kind.OPERATOR && token.text.equals(text)) {
            index++;
            return true;
        }
        return false;
    }

    private void expectOperator(String text) {
        // The token is captured before matching so the error reports the offset of what was found
        // instead.
        Token token = peek();
        if (!matchOperator(text)) {
            throw new MolangParseException("Expected '" + text + "'", source, token.offset);
        }
    }

    private List<Token> tokenize(String text) {
        List<Token> out = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int start = i;
            // A leading dot followed by a digit starts a number, so ".5" is a number while "v.x"
            // stays a name.
            if (Character.isDigit(c) || (c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))) {
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                String numberText = text.substring(start, i);
                // Numbers may carry a trailing f suffix, which is skipped.
                if (i < text.length() && Character.toLowerCase(text.charAt(i)) == 'f') {
                    i++;
                }
                out.add(new Token(Kind.NUMBER, numberText, start));
            } else if (Character.isLetter(c) || c == '_') {
                // Names absorb dots, so query.anim_time forms a single NAME token; its text is
                // lower-cased here.
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i))
                        || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                    i++;
                }
                out.add(new Token(Kind.NAME, text.substring(start, i).toLowerCase(Locale.ROOT), start));
            } else if (c == '\'') {
                // Strings are single-quoted and have no escape sequences; the next quote closes
                // them.
                int end = text.indexOf('\'', i + 1);
                if (end < 0) {
                    throw new MolangParseException("Unterminated string", text, start);
                }
                // The token keeps the text between the quotes, and its offset points at the
                // opening quote.
                out.add(new Token(Kind.STRING, text.substring(start + 1, end), start));
                i = end + 1;
            } else {
                String matched = null;
                for (String operator : OPERATORS) {
                    if (text.startsWith(operator, i)) {
                        matched = operator;
                        break;
                    }
                }
                if (matched == null) {
                    // Any character that starts no number, name, string or operator fails
                    // tokenizing.
                    throw new MolangParseException("Unexpected character '" + c + "'", text, start);
                }
                out.add(new Token(Kind.OPERATOR, matched, start));
                i += matched.length();
            }
        }
        // END sits at an offset equal to the source length, so end-of-input errors point just past
        // the last character.
        out.add(new Token(Kind.END, "", text.length()));
        return out;
    }
}
