/*
 * Runs small scripts end to end and reads back their variables. It checks recursion, for-in over
 * util collections, timers, string methods, operators and parse errors. Each test parses and runs
 * a whole program through run(), then inspects the Context with value().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Scripts run through Parser and Context, set up as ChatView sets up a chat's script. */
public class ScriptEngineTest {

    /**
     * The util library is added before the program is added and run, so its calls resolve while
     * the script runs.
     */
    private static Context run(String source) {
        Context context = new Context(0);
        Parser parser = new Parser(source, context);
        context.addLibrary("util", new UtilModule());
        context.addProgram(parser.parse());
        context.run();
        return context;
    }

    /**
     * Variables hold expressions, so each one is evaluated. A ScriptString becomes a String so it
     * can be compared with string literals.
     */
    private static Object value(Context context, String name) {
        Object value = ((Expression) context.getVariables().get(name)).evaluate(context);
        return value == null ? null : value instanceof ScriptString ? value.toString() : value;
    }

    @Test
    public void recursiveFunctionReturnsItsValue() {
        Context c = run("function f(n){ if (n < 2) return n; return f(n-1)+f(n-2); } r = f(10);");
        // fib(10) = 55.
        assertEquals(new Integer(55), value(c, "r"));
    }

    @Test
    public void forInSumsTheItemsOfAUtilVector() {
        Context c = run("v = util.newVector(); v.addElement(3); v.addElement(4); v.add(5);\n"
                + "s = 0; for (x in v) s = s + x; a = util.newArray(2); a.set(0, 5); a.set(1, 6); k = 0; for (x in a) k = k + x;\n"
                + "function sum(w) { t = 0; for (y in w) { if (y > 3) break; t = t + y; } return t; }\n"
                + "u = sum(v);");
        // Here add behaves like addElement: 3 + 4 + 5 = 12. The array gives 5 + 6 = 11.
        assertEquals(new Integer(12), value(c, "s"));
        assertEquals(new Integer(11), value(c, "k"));
        // sum adds 3, then break leaves the loop at 4, so 5 is never reached.
        assertEquals(new Integer(3), value(c, "u"));
    }

    @Test
    public void timeoutRunsOnceAndIntervalUntilStopped() throws Exception {
        Context c = run("n = 0; m = 0; util.setTimeout('n = n + 1;', 20); t = util.setInterval('m = m + 1;', 20);");
        Thread.sleep(300);
        assertEquals(new Integer(1), value(c, "n"));
        // A 20 ms interval over 300 ms should tick at least 3 times.
        assertTrue(((Integer) value(c, "m")).intValue() >= 3);
        c.executeScript("t.stop();");
        // Waits out any tick already in progress before taking the reference value.
        Thread.sleep(60);
        Object stopped = value(c, "m");
        Thread.sleep(150);
        assertEquals(stopped, value(c, "m"));
    }

    @Test
    public void stringMethods() {
        Context c = run("s = 'it\\'s a test'; l = s.length(); i = s.indexOf('a', 0); u = s.substring(0, 4);"
                + " h = s.charAt(1); r = s.replaceAll('t', 'T'); w = u + 1;");
        assertEquals(new Integer(11), value(c, "l"));
        // In "it's a test", the first 'a' is at index 5.
        assertEquals(new Integer(5), value(c, "i"));
        assertEquals("it's", value(c, "u"));
        // charAt gives the character's code as an integer, not a one-letter string.
        assertEquals(new Integer('t'), value(c, "h"));
        assertEquals("iT's a TesT", value(c, "r"));
        // Adding a number to a string concatenates.
        assertEquals("it's1", value(c, "w"));
    }

    @Test
    public void operatorsLoopsAndProperties() {
        Context c = run("const K = 0x10; h = util.newHashtable(); h.k = 2; t = 0;\n"
                + "for (i = 0; i < 5; i = i + 1) { if (i == 3 || !(i < K)) t = t + 100; else t = t + i; }\n"
                + "q = h.k * -3; p = 2 + 3 * 4 - 1; e = h.get('x') == null && 1 != 2;\n"
                + "synchronized (h) { z = p % 5; }");
        // K is 16, so !(i < K) is never true. Only i == 3 adds 100, and 0 + 1 + 2 + 4 + 100 = 107.
        assertEquals(new Integer(107), value(c, "t"));
        assertEquals(new Integer(-6), value(c, "q"));
        // Multiplication binds tighter: 2 + 12 - 1 = 13.
        assertEquals(new Integer(13), value(c, "p"));
        assertEquals(Boolean.TRUE, value(c, "e"));
        assertEquals(new Integer(3), value(c, "z"));
    }

    @Test
    public void syntaxErrorsThrowFromParse() {
        String[] bad = { "x = (1 + 2;", "x = 1 +;", "else x = 1;", "s = 'open;" };
        // Each source must make parse() throw. Reaching fail means the error went unreported.
        for (int i = 0; i < bad.length; i++) {
            try {
                new Parser(bad[i], new Context(0)).parse();
                fail(bad[i]);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void unknownMethodGivesNullAndUnknownFunctionEndsTheRun() {
        Context c = run("v = util.newVector(); a = v.nosuch(1); b = 2; nosuch(3); d = 4;");
        // A missing method yields null and the run continues to b = 2.
        assertNull(value(c, "a"));
        assertEquals(new Integer(2), value(c, "b"));
        // The unknown function stops the run, so d = 4 never takes effect.
        assertNull(value(c, "d"));
    }
}
