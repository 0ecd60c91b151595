/*
 * Turns one script source into the top-level statement expressions that parse returns. Punctuation
 * is handled in parse itself, and words go through endWord to the Lexer. Every finished statement
 * goes to statementDone, which attaches it to the if, for, in, synchronized or function waiting on
 * the stack. An if is closed only once the next token shows whether an else follows, which is
 * resolvePending's work. Names resolve in turn to a const, a slot of the innermost function (or of
 * the program, for loop variables outside functions), or a Context variable created on first use.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import uclient.Main.UMidlet;

/**
 * Parses script text into statements for a Context in one pass over its characters. The Lexer
 * collects names and numbers and handles the keywords; operators and open constructs wait on the
 * stack and are reduced into nodes, whose constructors take their operands in stack order (the
 * last operand first). Operands wait in tokens, as Tokens until a node takes them. A syntax error
 * throws IllegalArgumentException.
 */
public final class Parser {
    // token types: operators carry the node kind they build, value holds their precedence
    private static final int ASSIGN = 1, EQ = 4, LT = 5, LE = 6, GT = 7, GE = 8, NE = 9, AND = 10,
            OR = 11, NOT = 12, ADD = 13, SUB = 14, MUL = 15, DIV = 16, MOD = 17, NEG = 18,
            IF_DONE = 19, DOT = 22, CALL = 25, BLOCK = 26, BREAK = 27, PAREN = 28, IN = 29,
            FOR = 31, FUNCTION = 32, IF = 33, ELSE = 34, RETURN = 36, NUMBER = 38, SYNC = 39;

    /**
     * Break and return carry precedence 1, so the reduce(1) run at ';' or '}' builds them; else
     * and in carry 0 and stay on the stack like the open constructs.
     */
    static final Token elseToken = new Token("else", ELSE, 0);
    static final Token breakToken = new Token("break", BREAK, 1);
    static final Token returnToken = new Token("return", RETURN, 1);
    static final Token inToken = new Token("in", IN, 0);
    /** an if whose statement is done, waiting to see whether an else follows */
    private static final Token ifDoneToken = new Token("if", IF_DONE, 0);

    private final String source;
    private final Context context;
    private final Lexer lexer;
    /** operands: Tokens and built nodes */
    private final Vector tokens = new Vector();
    /** operators and open constructs */
    private final Stack stack = new Stack();
    /**
     * Set through setState; 30 makes endWord turn the last word into a loop-variable local, and 20
     * makes resolvePending close a finished if as pendingBlock does.
     */
    private int state;
    /**
     * True while an if's statement is finished and its ifDoneToken waits on the stack for a
     * possible else.
     */
    private boolean pendingBlock;
    /**
     * Set through setBlockToken once an else is read; resolvePending then puts elseToken where the
     * ifDoneToken was instead of closing the if.
     */
    private Token blockToken;
    /**
     * True where an operand must come next: a '-' there is a negation, and a binary operator there
     * throws.
     */
    private boolean expectValue = true;
    /**
     * The first four are one-shot flags consumed by the next '('; inConst is cleared at the next
     * ';'.
     */
    private boolean inFunction, inIf, inFor, inSynchronized, inConst;

    /** the functions being parsed, innermost last, with their locals, parameters and names */
    private final Stack functions = new Stack();
    /**
     * Each entry of scopes maps names to frame slots of the function at the same depth in
     * functions; params holds that function's parameter names and names its name.
     */
    private final Stack scopes = new Stack();
    private final Stack params = new Stack();
    private final Stack names = new Stack();
    /** holds the slots of loop variables outside any function */
    private Function program;
    /**
     * Loop-variable slots outside functions, numbered from 1 in order of first use.
     */
    private final Hashtable programLocals = new Hashtable();
    /**
     * Maps each const name to its value expression; toExpression looks here before locals and
     * Context variables.
     */
    private final Hashtable consts = new Hashtable();

    public Parser(String source, Context context) {
        this.source = source;
        this.context = context;
        this.lexer = new Lexer(this);
    }

    /**
     * A word character only extends the current word; any other character first ends it, so the
     * word is emitted before the punctuation is acted on.
     */
    public final Expression[] parse() {
        char[] s = source.toCharArray();
        int n = s.length;
        for (int i = 0; i < n; i++) {
            char c = s[i];
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                lexer.append(c);
                continue;
            }
            endWord();
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                continue;
            }
            char next = i + 1 < n ? s[i + 1] : 0;
            // A line comment is skipped up to its line break; the loop's own i++ then steps over
            // the break.
            if (c == '/' && next == '/') {
                while (i < n && s[i] != '\n' && s[i] != '\r') {
                    i++;
                }
                continue;
            }
            // Runs before each punctuation mark so that a finished if is closed, or turned into an
            // if/else, before the mark is handled.
            resolvePending();
            switch (c) {
                case '\'': {
                    // \' stands for a quote inside the text; ScriptString unescapes it
                    int start = ++i;
                    // The scan starts one past the opening quote, so s[i - 1] never reads before
                    // the text; a quote after a backslash does not end it, and a missing closing
                    // quote throws.
                    while (i < n && (s[i] != '\'' || s[i - 1] == '\\')) {
                        i++;
                    }
                    if (i >= n) {
                        throw new IllegalArgumentException();
                    }
                    tokens.addElement(new ScriptString(37, source.substring(start, i)));
                    expectValue = false;
                    break;
                }
                case '(':
                    openParen();
                    break;
                case ')':
                    closeParen();
                    break;
                case '{': {
                    Token block = new Token("{", BLOCK, 0);
                    // The block's statements will be the tokens from this index on; closeBlock
                    // collects them from here.
                    block.index = tokens.size();
                    stack.push(block);
                    expectValue = true;
                    break;
                }
                case '}':
                    closeBlock();
                    break;
                case ';':
                    endStatement();
                    break;
                case ',':
                    // The part before the comma is reduced down to the open paren and stays on
                    // tokens; a comma outside a call or paren throws.
                    reduce(1);
                    if (stack.empty() || ((Token) stack.peek()).type != CALL && ((Token) stack.peek()).type != PAREN) {
                        throw new IllegalArgumentException();
                    }
                    expectValue = true;
                    break;
                case '.':
                    operator(DOT, 10, false);
                    break;
                case '=':
                    if (next == '=') {
                        i++;
                        operator(EQ, 5, false);
                    } else {
                        operator(ASSIGN, 2, true);
                    }
                    break;
                case '!':
                    if (next == '=') {
                        i++;
                        operator(NE, 5, false);
                    } else {
                        // A prefix operator is pushed without reducing anything, since no left
                        // operand precedes it.
                        stack.push(new Token("!", NOT, 9));
                    }
                    break;
                case '<':
                    if (next == '=') {
                        i++;
                        operator(LE, 6, false);
                    } else {
                        operator(LT, 6, false);
                    }
                    break;
                case '>':
                    if (next == '=') {
                        i++;
                        operator(GE, 6, false);
                    } else {
                        operator(GT, 6, false);
                    }
                    break;
                case '&':
                case '|':
                    if (next != c) {
                        throw new IllegalArgumentException();
                    }
                    i++;
                    // Only doubled && and || exist, and a lone & or | throws; AND binds tighter
                    // than OR, 4 against 3.
                    operator(c == '&' ? AND : OR, c == '&' ? 4 : 3, false);
                    break;
                case '+':
                    operator(ADD, 7, false);
                    break;
                case '-':
                    // The same character is a negation where an operand is expected, as at the
                    // start of "-a" or after "b * ", and a subtraction after an operand.
                    if (expectValue) {
                        stack.push(new Token("-", NEG, 9));
                    } else {
                        operator(SUB, 7, false);
                    }
                    break;
                case '*':
                    operator(MUL, 8, false);
                    break;
                case '/':
                    operator(DIV, 8, false);
                    break;
                case '%':
                    operator(MOD, 8, false);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
        endWord();
        resolvePending();
        // A last statement without a closing ';' is finished here as ';' would finish it; if
        // expectValue is still true, nothing was left open.
        if (!expectValue) {
            reduce(1);
            statementDone();
            resolvePending();
        }
        // An operator, paren, block or construct left on the stack means the source ended
        // unclosed.
        if (!stack.empty()) {
            throw new IllegalArgumentException();
        }
        if (program != null) {
            // Loop variables outside functions take slots 1..n, so the frame gets n + 1 places:
            // with x and y, x has slot 1, y slot 2 and the array length is 3.
            program.slots = new Object[programLocals.size() + 1];
        }
        Expression[] result = new Expression[tokens.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = toExpression(tokens.elementAt(i));
        }
        return result;
    }

    /** Ends the word in the Lexer's buffer, first letting an else claim a finished if. */
    private void endWord() {
        if (lexer.getLength() == 0) {
            return;
        }
        if (pendingBlock) {
            // not forced: a keyword is taken, any other word waits until the if is closed
            lexer.emit(0, false);
            resolvePending();
        }
        // A word right after a dot is tried as a member (1) rather than as a plain name (0).
        boolean member = !stack.empty() && ((Token) stack.peek()).type == DOT;
        lexer.tryEmit(member ? 1 : 0);
        resolvePending();
        if (state == 30) {
            // for (x in ...): the loop variable is a local of the function (or of the program)
            state = 0;
            Token var = (Token) tokens.lastElement();
            tokens.setElementAt(local(var.text), tokens.size() - 1);
        }
    }

    /** Closes a finished if: with the else just read, or as a plain if. */
    private void resolvePending() {
        // An else was read: the waiting if stays open as an if/else, which takes one more
        // statement.
        if (blockToken != null) {
            blockToken = null;
            stack.setElementAt(elseToken, stack.lastIndexOf(ifDoneToken));
            expectValue = true;
            return;
        }
        // statementDone may finish an enclosing if as well, so the loop closes nested ifs such as
        // "if (a) if (b) x;" one after another.
        while (pendingBlock || state == 20) {
            pendingBlock = false;
            state = 0;
            // a break or return read after the if waits above it
            int at = stack.lastIndexOf(ifDoneToken);
            // Inserting each popped token at 0 keeps the lifted tokens in their stack order for
            // pushing back.
            Vector lifted = new Vector();
            while (stack.size() > at + 1) {
                lifted.insertElementAt(stack.pop(), 0);
            }
            stack.pop();
            Expression body = popExpression();
            // The body is the top token and the condition lies below it; the new if is then itself
            // a finished statement for whatever waits beneath.
            tokens.addElement(new IfNode(IF, body, popExpression()));
            statementDone();
            for (int i = 0; i < lifted.size(); i++) {
                stack.push(lifted.elementAt(i));
            }
        }
    }

    private void operator(int type, int precedence, boolean right) {
        if (expectValue) {
            throw new IllegalArgumentException();
        }
        // Left-associative operators reduce equal precedence first, so "a - b - c" groups as (a -
        // b) - c; assignment reduces only higher precedence, so "a = b = c" leaves the first '='
        // waiting and groups as a = (b = c).
        reduce(right ? precedence + 1 : precedence);
        stack.push(new Token(null, type, precedence));
        expectValue = true;
    }

    private void openParen() {
        Token paren = new Token("(", PAREN, 0);
        // The word before '(' is the function's name; it moves from tokens to names, and a new
        // frame and scope open before the parameter list.
        if (inFunction) {
            inFunction = false;
            names.push(((Token) tokens.lastElement()).text);
            tokens.removeElementAt(tokens.size() - 1);
            functions.push(new Function(FUNCTION));
            scopes.push(new Hashtable());
            stack.push(new Token("function", FUNCTION, 0));
        } else if (inIf) {
            inIf = false;
            stack.push(new Token("if", IF, 0));
        } else if (inFor) {
            inFor = false;
            stack.push(new Token("for", FOR, 0));
        } else if (inSynchronized) {
            inSynchronized = false;
            stack.push(new Token("synchronized", SYNC, 0));
        } else if (!expectValue && tokens.lastElement() instanceof Token
                && ((Token) tokens.lastElement()).text != null) {
            paren = new Token("(", CALL, 0);
        }
        // The arguments or header parts inside the paren are the tokens from this index on.
        paren.index = tokens.size();
        stack.push(paren);
        expectValue = true;
    }

    private void closeParen() {
        // reduce(1) builds everything above the paren, whose precedence 0 stops it, so each
        // comma-separated part is now one token.
        reduce(1);
        if (stack.empty()) {
            throw new IllegalArgumentException();
        }
        Token paren = (Token) stack.pop();
        // In f(a, b) the tokens after the paren's index are a and b, so count is 2.
        int count = tokens.size() - paren.index;
        if (paren.type == CALL) {
            Expression[] args = new Expression[count];
            for (int i = 0; i < count; i++) {
                args[i] = toExpression(tokens.elementAt(paren.index + i));
            }
            tokens.setSize(paren.index);
            // The name token just before the arguments is replaced by the call.
            Token name = (Token) tokens.lastElement();
            tokens.setElementAt(new InvokeExpr(19, args, Literal.ofText(name.text, 23), context),
                    tokens.size() - 1);
            expectValue = false;
            return;
        }
        // Only a plain paren may be left; a block or construct found here means the parens are
        // unbalanced.
        if (paren.type != PAREN) {
            throw new IllegalArgumentException();
        }
        // The construct right under the paren, or 0 when none waits.
        int owner = stack.empty() ? 0 : ((Token) stack.peek()).type;
        if (owner == FUNCTION) {
            // the parameters take the slots 1..n of the frame, in order
            Function fn = (Function) functions.peek();
            Hashtable locals = (Hashtable) scopes.peek();
            Expression[] idents = new Expression[count];
            for (int i = 0; i < count; i++) {
                String name = ((Token) tokens.elementAt(paren.index + i)).text;
                locals.put(name, UMidlet.toInteger(fn.slotOf(name)));
                idents[i] = Literal.ofText(name, 23);
            }
            tokens.setSize(paren.index);
            // expectValue stays true because the function body follows the parameter list.
            params.push(idents);
            expectValue = true;
        } else if (owner == IF || owner == FOR || owner == IN || owner == SYNC) {
            // A for header has three parts split by ';' (init, condition, update), an in header
            // two (loop variable and collection), if and synchronized one; the construct now waits
            // for its statement.
            if (count != (owner == FOR ? 3 : owner == IN ? 2 : 1)) {
                throw new IllegalArgumentException();
            }
            expectValue = true;
        } else if (count != 1) {
            throw new IllegalArgumentException();
        } else {
            expectValue = false;
        }
    }

    private void closeBlock() {
        // A last statement before '}' without ';' is finished first.
        if (!expectValue) {
            reduce(1);
            statementDone();
            resolvePending();
        }
        if (stack.empty() || ((Token) stack.peek()).type != BLOCK) {
            throw new IllegalArgumentException();
        }
        Token block = (Token) stack.pop();
        Expression[] items = new Expression[tokens.size() - block.index];
        for (int i = 0; i < items.length; i++) {
            items[i] = toExpression(tokens.elementAt(block.index + i));
        }
        tokens.setSize(block.index);
        // The block becomes one statement and may be the body of a construct below it.
        tokens.addElement(new ArrayExpr(BLOCK, items));
        expectValue = true;
        statementDone();
    }

    private void endStatement() {
        // A ';' with nothing read before it is an empty statement and closes no construct, so the
        // ';' after "if (a) {...}" does not end a second statement for one below; "break;" and
        // "return;" read no value but still count.
        boolean empty = expectValue && (stack.empty() || stack.peek() != breakToken && stack.peek() != returnToken);
        reduce(1);
        expectValue = true;
        inConst = false;
        // Inside a for header a ';' only ends one part, which stays on tokens as a header part.
        if (!stack.empty() && ((Token) stack.peek()).type == PAREN && stack.size() > 1
                && ((Token) stack.elementAt(stack.size() - 2)).type == FOR) {
            // a part of a for header
            return;
        }
        if (!empty) {
            statementDone();
        }
    }

    /** A statement is on top of tokens: it may be the body an open construct waits for. */
    private void statementDone() {
        while (!stack.empty()) {
            Token top = (Token) stack.peek();
            switch (top.type) {
                // The if is not built yet: it waits as ifDoneToken with pendingBlock set, and the
                // loop stops until resolvePending knows whether an else follows.
                case IF:
                    stack.pop();
                    stack.push(ifDoneToken);
                    pendingBlock = true;
                    return;
                case ELSE: {
                    stack.pop();
                    // Popped from the top: the else body, the then body, then the condition.
                    Expression otherwise = popExpression();
                    Expression then = popExpression();
                    tokens.addElement(new IfElseNode(ELSE, otherwise, then, popExpression()));
                    // Leaving the switch loops again, so a finished construct can itself be the
                    // body of the one below it.
                    break;
                }
                case FOR: {
                    stack.pop();
                    // Popped in reverse order of the source: body, update, condition, then the
                    // init part.
                    Expression body = popExpression();
                    Expression update = popExpression();
                    Expression condition = popExpression();
                    tokens.addElement(new WhileStatement(FOR, body, update, condition, popExpression()));
                    break;
                }
                case IN: {
                    stack.pop();
                    Expression body = popExpression();
                    Expression iterable = popExpression();
                    tokens.addElement(new ForEachNode(FOR, body, iterable, popExpression()));
                    break;
                }
                case SYNC: {
                    stack.pop();
                    Expression body = popExpression();
                    // A synchronized body is always held as a block; a single statement is wrapped
                    // in one.
                    if (body.type != BLOCK) {
                        body = new ArrayExpr(BLOCK, new Expression[] { body });
                    }
                    tokens.addElement(new SyncBlock(38, body, popExpression()));
                    break;
                }
                case FUNCTION: {
                    stack.pop();
                    Expression body = popExpression();
                    // A function body must be a block, so "function f() x;" throws.
                    if (body.type != BLOCK) {
                        throw new IllegalArgumentException();
                    }
                    scopes.pop();
                    Function fn = (Function) functions.pop();
                    tokens.addElement(fn.link(FUNCTION, body, (Expression[]) params.pop(),
                            Literal.ofText((String) names.pop(), 23)));
                    break;
                }
                // A block, paren, ifDoneToken or operator waits for more input, so the statement
                // stays on tokens.
                default:
                    return;
            }
        }
    }

    /** Reduces the operators on top of the stack whose precedence is at least min. */
    private void reduce(int min) {
        while (!stack.empty()) {
            Token op = (Token) stack.peek();
            // the open constructs have precedence 0
            if (op.value < min) {
                return;
            }
            stack.pop();
            switch (op.type) {
                case BREAK:
                    tokens.addElement(new BreakExpression(BREAK));
                    break;
                case RETURN:
                    // "return;" has read no value
                    tokens.addElement(new ThrowStatement(RETURN, expectValue ? Undefined.VALUE : popExpression()));
                    break;
                case NOT:
                case NEG:
                    // Negation and not have one operand; the second is null.
                    tokens.addElement(new BinaryExpr(op.type, 0, popExpression(), null));
                    break;
                case DOT: {
                    Object member = popValue();
                    Expression object = popExpression();
                    // After a dot, a call such as o.f(x) is already an InvokeExpr and becomes a
                    // call on the object; a plain name becomes a property; anything else, such as
                    // a number, throws.
                    if (member instanceof InvokeExpr) {
                        tokens.addElement(new CallNode(20, (Expression) member, object, context));
                    } else if (member instanceof Token && ((Token) member).text != null) {
                        tokens.addElement(new PropertyRef(DOT, Literal.ofText(((Token) member).text, 23), object));
                    } else {
                        throw new IllegalArgumentException();
                    }
                    break;
                }
                case ASSIGN: {
                    Expression value = popExpression();
                    Object target = popValue();
                    // "o.p = v" assigns to property p of o.
                    if (target instanceof PropertyRef) {
                        PropertyRef ref = (PropertyRef) target;
                        tokens.addElement(new AssignExpression(2, ref.object, ref.property, value));
                    } else if (target instanceof Token && ((Token) target).text != null) {
                        String name = ((Token) target).text;
                        if (inConst) {
                            // a const is read as its value wherever it is named after this
                            consts.put(name, value);
                            tokens.addElement(value);
                        } else {
                            Expression var = toExpression(target);
                            // A named target that does not resolve to a Literal throws; a number
                            // on the left throws in the last branch.
                            if (!(var instanceof Literal)) {
                                throw new IllegalArgumentException();
                            }
                            tokens.addElement(new AssignExpr(ASSIGN, var, value));
                        }
                    } else {
                        throw new IllegalArgumentException();
                    }
                    break;
                }
                default: {
                    // The right operand is on top of tokens, so it is popped first.
                    Expression right = popExpression();
                    tokens.addElement(new BinaryExpr(op.type, 0, right, popExpression()));
                }
            }
        }
    }

    private Object popValue() {
        // Too few operands for an operator throw here instead of failing inside Vector.
        if (tokens.isEmpty()) {
            throw new IllegalArgumentException();
        }
        Object value = tokens.lastElement();
        tokens.removeElementAt(tokens.size() - 1);
        return value;
    }

    private Expression popExpression() {
        return toExpression(popValue());
    }

    /** A number, null, a const, a local of the function being parsed, or a context variable. */
    private Expression toExpression(Object value) {
        if (value instanceof Expression) {
            return (Expression) value;
        }
        Token token = (Token) value;
        // A token without text is a number whose value is already parsed.
        if (token.text == null) {
            return Literal.ofValue(UMidlet.toInteger(token.value), 21);
        }
        String name = token.text;
        if (name.equals("null")) {
            return Undefined.VALUE;
        }
        if (consts.get(name) != null) {
            return (Expression) consts.get(name);
        }
        Integer slot;
        // Inside a function only the innermost scope is searched: names of enclosing functions and
        // the program's loop variables fall through to Context variables.
        if (!functions.empty()) {
            if ((slot = (Integer) ((Hashtable) scopes.peek()).get(name)) != null) {
                return new VarRef(24, (Function) functions.peek(), slot.intValue(), name);
            }
        } else if ((slot = (Integer) programLocals.get(name)) != null) {
            return new VarRef(24, program, slot.intValue(), name);
        }
        // An unknown name becomes a Context variable created with null on first use, so every name
        // resolves and a misspelt one yields a new variable.
        if (context.getVariables().get(name) == null) {
            context.assignVariable(name, null);
        }
        return (Expression) context.getVariables().get(name);
    }

    private Expression local(String name) {
        if (!functions.empty()) {
            Function fn = (Function) functions.peek();
            int slot = fn.slotOf(name);
            ((Hashtable) scopes.peek()).put(name, UMidlet.toInteger(slot));
            return new VarRef(24, fn, slot, name);
        }
        if (program == null) {
            program = new Function(FUNCTION);
        }
        // Outside functions a name gets the next free slot on first use and keeps it: the first
        // loop variable gets 1, the second 2, and a repeated name reuses its slot.
        if (programLocals.get(name) == null) {
            programLocals.put(name, UMidlet.toInteger(programLocals.size() + 1));
        }
        return new VarRef(24, program, ((Integer) programLocals.get(name)).intValue(), name);
    }

    /** 1 for a decimal number, 2 for a hex number (0x...), 0 for a name. */
    static int numberType(char[] buffer, int length) {
        // A hex number needs a digit after "0x": "0x1F" gives 2 and "42" gives 1, while "0x" and
        // "1a" give 0 and count as names.
        boolean hex = length > 2 && buffer[0] == '0' && (buffer[1] == 'x' || buffer[1] == 'X');
        for (int i = hex ? 2 : 0; i < length; i++) {
            char c = buffer[i];
            if (!(c >= '0' && c <= '9' || hex && (c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F'))) {
                return 0;
            }
        }
        return hex ? 2 : 1;
    }

    static int parseDecimal(Parser parser, char[] buffer, int length) {
        // Integer.parseInt throws NumberFormatException past the int range, as for 2147483648.
        return Integer.parseInt(new String(buffer, 0, length));
    }

    static int parseHex(Parser parser, char[] buffer, int length) {
        // The digits after "0x" are read as a long and cut to 32 bits, so "0xFFFFFFFF" gives -1;
        // digits beyond a long's range make Long.parseLong throw NumberFormatException.
        return (int) Long.parseLong(new String(buffer, 2, length - 2), 16);
    }

    /**
     * These static accessors let code holding a Parser read and set its private parse state.
     */
    static boolean hasPendingBlock(Parser parser) {
        return parser.pendingBlock;
    }

    static void setPendingBlock(Parser parser, boolean pending) {
        parser.pendingBlock = pending;
    }

    static void setState(Parser parser, int state) {
        parser.state = state;
    }

    static void setBlockToken(Parser parser, Token token) {
        parser.blockToken = token;
    }

    static Vector getTokens(Parser parser) {
        return parser.tokens;
    }

    static Stack getStack(Parser parser) {
        return parser.stack;
    }

    static CharKeyMap getTokenCache(Parser parser) {
        // The token cache is taken from the Context, not kept by the Parser.
        return parser.context.getCache();
    }

    static void setExpectValue(Parser parser, boolean expect) {
        parser.expectValue = expect;
    }

    static void setInFunction(Parser parser, boolean on) {
        parser.inFunction = on;
    }

    static void setInIf(Parser parser, boolean on) {
        parser.inIf = on;
    }

    static void setInFor(Parser parser, boolean on) {
        parser.inFor = on;
    }

    static void setInSynchronized(Parser parser, boolean on) {
        parser.inSynchronized = on;
    }

    static void setInConst(Parser parser, boolean on) {
        parser.inConst = on;
    }
}
