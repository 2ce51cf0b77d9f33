/*
 * Signals a MoLang parse failure, keeping the character offset where it happened and adding that
 * offset and the whole source text to the message.
 */
package com.lanvitra.freeminecraftmodels.particles.molang;

/**
 * Thrown when a MoLang expression cannot be parsed.
 */
public class MolangParseException extends IllegalArgumentException {

    private final int offset;

    public MolangParseException(String message, String source, int offset) {
        super(message + " at offset " + offset + " in '" + source + "'");
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }
}
