/*
 * Collects identifier characters one at a time for an ExpressionParser and turns each finished
 * word into an entry on the parser's token list. append fills the buffer. emit, usually reached
 * through tryEmit, first lets checkKeyword consume the word as a keyword that changes the parser's
 * mode, state or stack. Otherwise emit adds an Entry, reusing a cached Entry for a repeated name.
 * The length, the ready flag and the keyword memo are shared by these calls, and append clears the
 * last two so each new character forces a fresh check.
 */
package unnamed;

final class TokenScanner {

    /**
     * Fixed at 256 characters; appending a 257th character without an emit in between throws
     * ArrayIndexOutOfBoundsException.
     */
    private char[] buffer;
    private int length;
    /**
     * Set once tryEmit has offered the current word; append and markNotReady clear it so the next
     * tryEmit emits again.
     */
    private boolean ready;
    private final ExpressionParser owner;
    private boolean keywordChecked;

    public final int getLength() {
        return length;
    }

    public final void markNotReady() {
        ready = false;
    }

    /**
     * Returns true only on the first call after new characters or markNotReady; a repeated call
     * returns false and emits nothing.
     */
    public final boolean tryEmit(int type) {
        if (owner.isSkipping()) {
            owner.setState(20);
            owner.setSkipping(false);
        }
        boolean emit = false;
        if (!ready) {
            ready = true;
            emit = true;
        }
        if (emit) {
            emit(type, true);
        }
        return emit;
    }

    public final void emit(int type, boolean force) {
        // A matched keyword makes checkKeyword return true and empty the buffer, so keywords never
        // become entries; force lets tryEmit emit even while the parser is skipping.
        if (length > 0 && !checkKeyword() && (force || !owner.isSkipping())) {
            if (type == 1) {
                owner.getTokens().addElement(new Entry(new String(buffer, 0, length), type, 65535));
            } else {
                int symbolKind = ExpressionParser.classifySymbol(buffer, length);
                if (symbolKind > 0) {
                    if (symbolKind == 1) {
                        owner.getTokens().addElement(new Entry(38, owner.symbolToken(buffer, length)));
                    } else {
                        owner.getTokens().addElement(new Entry(38, owner.multiSymbolToken(buffer, length)));
                    }
                } else {
                    // The cache is keyed by buffer contents, so each distinct name gets one shared
                    // Entry; two uses of x add the same object twice.
                    Object cached = owner.symbolCache().get(buffer, length);
                    if (cached != null) {
                        owner.getTokens().addElement(cached);
                    } else {
                        Entry token = new Entry(new String(buffer, 0, length), type, 65535);
                        owner.symbolCache().put(buffer, length, token);
                        owner.getTokens().addElement(token);
                    }
                }
            }
            length = 0;
            owner.setPending(false);
        }
    }

    public final void append(char c) {
        buffer[length] = c;
        length += 1;
        keywordChecked = false;
        ready = false;
    }

    private boolean matches(char[] identifier, String keyword) {
        if (length != keyword.length()) return false;
        for (int i = 0; i < length; i++) {
            if (identifier[i] != keyword.charAt(i)) return false;
        }
        return true;
    }

    public final boolean checkKeyword() {
        if (!keywordChecked) {
            keywordChecked = true;

            if (matches(buffer, "function")) {
                owner.setFunctionMode(true);
            } else if (matches(buffer, "if")) {
                owner.setIfMode(true);
            } else if (matches(buffer, "else")) {
                // else is accepted only when the entry on top of the parser stack has columnNumber
                // 19; otherwise an undeclared Exception aborts the scan.
                if (((Entry) owner.stack().peek()).columnNumber == 19) {
                    owner.setState(owner.ELSE_MARK);
                    owner.setSkipping(false);
                } else {
                    throw sneakyThrow(new Exception());
                }
            } else if (matches(buffer, "for")) {
                owner.setForMode(true);
            } else if (matches(buffer, "break")) {
                owner.stack().push(owner.BREAK_MARK);
            } else if (matches(buffer, "return")) {
                // keywordChecked is already true here, so the nested emit treats the buffer as a
                // keyword and adds nothing; the call only sets ready and ends skipping.
                tryEmit(0);
                owner.stack().push(owner.RETURN_MARK);
                owner.setPending(true);
            } else if (matches(buffer, "synchronized")) {
                owner.setSyncMode(true);
            } else if (matches(buffer, "const")) {
                owner.setConstMode(true);
            } else if (matches(buffer, "in")) {
                owner.setState(30);
                // Overwrites the entry second from the top, so the stack must hold at least two
                // entries.
                owner.stack().setElementAt(owner.IN_MARK, owner.stack().size() - 2);
            } else {
                keywordChecked = false;
            }
            if (keywordChecked) {
                length = 0;
            }
        }
        return keywordChecked;
    }

	TokenScanner(ExpressionParser owner) {
            this(owner, (byte)0);
        }

        private TokenScanner(ExpressionParser owner, byte flag) {
                super();
                this.owner = owner;
                this.buffer = new char[256];
                this.length = 0;
                this.ready = true;
                this.keywordChecked = false;
        }

	static boolean isKeywordChecked(TokenScanner scanner) {
            return scanner.keywordChecked;
        }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
