/*
 * Collects source characters into a fixed buffer and turns them into tokens appended to the
 * parser's token list. append adds a character and clears both the emitted and keyword flags. emit
 * flushes the buffer as a number, identifier or string token, but first gives checkKeyword a
 * chance to consume it. A matched keyword changes parser state or the parser stack and discards
 * the buffer instead of producing a token. tryEmit flushes only when something was appended or
 * markDirty was called since the last flush.
 */
package unnamed;

final class Lexer {
    private char[] buffer;
    private int length;
    private boolean emitted;
    private boolean keywordChecked;
    private final Parser parser;

    /**
     * emitted starts true, so tryEmit does nothing until append or markDirty clears it.
     */
    private Lexer(Parser parser, byte marker) {
        this.parser = parser;
        buffer = new char[256];
        length = 0;
        emitted = true;
        keywordChecked = false;
    }
    public final int getLength() { return length; }

    public final void markDirty() { emitted = false; }

    /**
     * A pending block is resolved (state 20, flag cleared) on every call, even when nothing is
     * flushed; the emit that follows is forced.
     */
    public final boolean tryEmit(int type) {
        boolean result;
        if (Parser.hasPendingBlock(parser)) {
            Parser.setState(parser, 20);
            Parser.setPendingBlock(parser, false);
        }
        if (!emitted) {
            emitted = true;
            result = true;
        } else {
            result = false;
        }
        if (result)
            emit(type, true);
        return result;
    }

    public final void emit(int type, boolean force) {
        // An empty buffer produces nothing and leaves expectValue untouched.
        if (length <= 0) return;
        // A keyword was consumed and checkKeyword already reset length, so there is nothing left
        // to flush.
        if (checkKeyword()) return;
        // Unforced flushes are deferred while a block is pending; the buffer is kept, not cleared,
        // so a later forced emit still sees it.
        if (!force && Parser.hasPendingBlock(parser)) return;
        // Type 1 always builds a fresh token and bypasses the cache.
        if (type == 1) {
            Token tok = new Token(new String(buffer, 0, length), type, 65535);
            Parser.getTokens(parser).addElement(tok);
        } else {
            // A result of 1 is parsed as decimal, any other positive result as hex, and both
            // become type-38 tokens.
            int num = Parser.numberType(buffer, length);
            if (num > 0) {
                if (num == 1)
                    Parser.getTokens(parser).addElement(new Token(38, Parser.parseDecimal(parser, buffer, length)));
                else
                    Parser.getTokens(parser).addElement(new Token(38, Parser.parseHex(parser, buffer, length)));
            } else {
                // Repeated identifiers share one cached Token instance, looked up by the buffer's
                // characters.
                Object cached = Parser.getTokenCache(parser).get(buffer, length);
                if (cached != null) {
                    Parser.getTokens(parser).addElement(cached);
                } else {
                    Token tok = new Token(new String(buffer, 0, length), type, 65535);
                    Parser.getTokenCache(parser).put(buffer, length, tok);
                    Parser.getTokens(parser).addElement(tok);
                }
            }
        }
        // Resetting length here is what lets the next append start a new token.
        length = 0;
        Parser.setExpectValue(parser, false);
    }
    public final void append(char ch) {
        buffer[length++] = ch;
        keywordChecked = false;
        emitted = false;
    }
    /**
     * Compares only the first length characters of w, so stale characters past length never affect
     * a match.
     */
    private boolean matches(char[] w, String kw) {
        if (length != kw.length()) return false;
        for (int i = 0; i < length; i++) {
            if (w[i] != kw.charAt(i)) return false;
        }
        return true;
    }
    /**
     * The check runs at most once per buffer content: after a match keywordChecked stays true
     * until the next append, so repeated calls return true without rescanning. With no match the
     * flag goes back to false and the next call scans again.
     */
    public final boolean checkKeyword() {
        try {
            if (!keywordChecked) {
                keywordChecked = true;
                if (matches(buffer, "function")) {
                    Parser.setInFunction(parser, true);
                } else if (matches(buffer, "if")) {
                    Parser.setInIf(parser, true);
                } else if (matches(buffer, "else")) {
                    // An else is accepted only when the stack top has type 19; otherwise the
                    // checked Exception is thrown and leaves unchecked through rethrow.
                    if (((Token) Parser.getStack(parser).peek()).type != 19) throw new Exception();
                    Parser.setBlockToken(parser, Parser.elseToken);
                    Parser.setPendingBlock(parser, false);
                } else if (matches(buffer, "for")) {
                    Parser.setInFor(parser, true);
                } else if (matches(buffer, "break")) {
                    Parser.getStack(parser).push(Parser.breakToken);
                } else if (matches(buffer, "return")) {
                    // The nested emit sees keywordChecked already true and flushes nothing. The
                    // call's effect is resolving a pending block and marking the buffer emitted
                    // before the return token is pushed.
                    tryEmit(0);
                    Parser.getStack(parser).push(Parser.returnToken);
                    Parser.setExpectValue(parser, true);
                } else if (matches(buffer, "synchronized")) {
                    Parser.setInSynchronized(parser, true);
                } else if (matches(buffer, "const")) {
                    Parser.setInConst(parser, true);
                } else if (matches(buffer, "in")) {
                    // The stack needs at least two entries, because the element just below the top
                    // is replaced by the in token.
                    Parser.setState(parser, 30);
                    int size = Parser.getStack(parser).size();
                    Parser.getStack(parser).setElementAt(Parser.inToken, size - 2);
                } else {
                    keywordChecked = false;
                }
                if (keywordChecked)
                    length = 0;
            }
            return keywordChecked;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    Lexer(Parser parser) {
        this(parser, (byte) 0);
    }

    static boolean isKeywordChecked(Lexer lexer) {
        return lexer.keywordChecked;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
