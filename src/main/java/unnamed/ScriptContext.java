/*
 * Keeps a script's named objects and functions, dispatches method calls to named Scriptable
 * objects, and parses and runs script text against itself. start launches a StatementRunner over
 * the body, and stop clears the running flag and hands off to a TaskRunner. Timer tasks and draw
 * commands are collected here for other threads and for painting.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptContext
{
    private Hashtable functions = new Hashtable();
    private Hashtable objects = new Hashtable();
    Expression[] body;
    private Thread worker = null;
    Vector timers = new Vector();
    private Vector drawables = null;
    private boolean running;
    
    /**
     * Only Scriptable objects are dispatched. If invoke throws, the call and each parameter
     * (evaluated again) are printed, and control falls through to the same RuntimeException used
     * for an unknown object, so the original exception does not propagate.
     */
    public final Object invokeMethod(final String objectName, final String method,
                                     final Expression[] params)
    {
        Object o = objects.get(objectName);
        try
        {
            if (o instanceof Scriptable)
                return ((Scriptable)o).invoke(this, method, params);
        } catch (Exception e)
        {
            System.out.print(objectName+"."+method+"(");
            for (int i=0;i<params.length;i++) {
                System.out.print(params[i]
                                 +"-"+params[i].evaluate(this));
                if (i<params.length-1) System.out.print(",");
            }
            System.out.println(")");
            e.printStackTrace();
        }
        throw new RuntimeException("Unknown class object "+objectName+" "
                                   +(o!=null?o.getClass().getName():null)
                                   +" method "+method); 
    }
    
    public final void putObject(final String name, final Object o)
    {
        // An Expression is evaluated once when it is stored, so later reads see that value rather
        // than a re-evaluation.
        if (o instanceof Expression)
            objects.put(name, ((Expression)o).evaluate(this));
        else objects.put(name, o);
    }
    
    public final Object getObject(final String name)
    {
        return objects.get(name);
    }
    
    public final Object resolve(final Object o)
    {
        if (o instanceof Expression)
            return ((Expression)o).evaluate(this);
        else if (o==null) return null;
        return o;
    }
    
    public final void setBody(final Expression[] body)
    {
        this.body = body;
    }

    public final void start()
    {
        // The flag is set before the worker thread starts, so isRunning already returns true when
        // the worker begins.
        this.running = true;
        worker = new StatementRunner(this, this);
        worker.start();
    }
        
    public final Object runWithThis(final Scriptable object,
                                    final String script)
    {
        // The binding of this stays in place after the script returns, until it is replaced under
        // that name.
        objects.put("this", object);
        return executeScript(script);
    }
    
    public final Object executeScript(final String script)
    {
        try
        {
            // Returns the value of the last statement, or null when the script has none; a failure
            // is printed with the script text and rethrown.
            final Expression[] statements = new StatementParser(script)
                    .parseStatements();
            Object result = null;
            for (int i=0;i<statements.length;i++)
            {
                result = statements[i].evaluate(this);
            }
            return result;
        } catch (final Exception e)
        {
            System.out.print("ERROR in function "+script);
            throw e;
        }
    }
    
    public final ScriptFunction getFunction(final String name)
    {
        return (ScriptFunction)functions.get(name);
    }
    
    public final void putFunction(final String name, 
                               final ScriptFunction function)
    {
        functions.put(name, function);
    }
    
    public final void stop()
    {
        // Clears the flag read through isRunning, then hands the context to a new TaskRunner
        // thread.
        this.running = false;
        new TaskRunner(this).start();
    }
    
    public final void addTimer(final ScriptTask st)
    {
        timers.addElement(st);
    }
    
    public final void paint(final Graphics g) 
    {
        if (drawables != null)
        {
            // Draw commands are painted in the order they were added; a null list means nothing is
            // drawn.
            for (int di=0;di<drawables.size();di++)
            {
                ((DrawCommand)drawables.elementAt(di)).paint(g);
            }
        }
    }
    
    public final void addDrawable(final DrawCommand dc)
    {
        if (drawables == null)
            drawables = new Vector();
        drawables.addElement(dc);
    }
    
    public final void clearDrawables()
    {
        // The list is dropped rather than emptied, so the next addDrawable starts a fresh one.
        drawables = null;
    }
    
    public final Hashtable getServerData()
    {
        // Requires a ScriptMap stored as toServer; any other object there raises
        // ClassCastException, and a missing one raises NullPointerException.
        return ((ScriptMap)objects.get("toServer")).getMap();
    }
    
    static boolean isRunning(final ScriptContext ctx)
    {
        return ctx.running;
    }
}
