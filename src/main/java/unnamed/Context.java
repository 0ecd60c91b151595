/*
 * Holds one script's runtime scope: variables, registered and published functions, a symbol cache,
 * recorded drawing operations and background TaskRunners. executeScript parses and evaluates text
 * synchronously. addProgram followed by run runs a statement list at once, followed by show on a
 * new thread until hide clears running. resolve and define link calls made before a function
 * exists: resolve parks the InvokeExpr under the name, and define later points every parked call
 * at the function.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class Context implements Runnable
{

  /** published script functions, by name */
  private Hashtable globals;
  /** registered functions, by name */
  private Hashtable functions;
  /** calls waiting for a function to be published, by function name */
  private final Hashtable pendingCalls;
  /** the symbol cache */
  private CharKeyMap cache;
  private int id;
  /** the variables of this scope */
  private Hashtable variables;
  /**
   * Must be set by addProgram before run or show, since run reads it on the new thread.
   */
  private Expression[] statements;
  /**
   * Volatile because hide writes it from another thread while run polls it between statements.
   */
  private volatile boolean running = true;
  private Vector tasks;
  /**
   * Null until the first post; clearDrawOps resets it to null.
   */
  private Vector drawOps = null;

  public Context(int id)
  {
    this.pendingCalls = new Hashtable();
    this.globals = new Hashtable();
    this.functions = new Hashtable();
    this.cache = new CharKeyMap( 500 );
    this.variables = new Hashtable();
    this.tasks = new Vector();
    this.id = id;
  }

  public final int getId()
  {
    return this.id;
  }

  public final CharKeyMap getCache()
  {
    return this.cache;
  }

  public final Hashtable getVariables()
  {
    return this.variables;
  }

  public final Expression lookupFunction( String name )
  {
    return (Expression) this.functions.get( name );
  }

  public final void registerFunction( String name, Expression fn )
  {
    this.functions.put( name, fn );
  }

  public final void setVariable( String name, Object value )
  {
    if( value instanceof Expression )
    {
      // An Expression is evaluated in this scope first, so the variable stores its result rather
      // than the expression.
      assignVariable( name, ( (Expression) value ).evaluate( this ) );
    }
    else
    {
      assignVariable( name, value );
    }
  }

  public final void assignVariable( String name, Object value )
  {
      Literal holder;
      // Each name keeps one Literal holder, and later assignments overwrite its value
      // in place.
      if( ( holder = (Literal) this.variables.get( name ) ) == null )
	{
	  this.variables.put( name, holder = Literal.ofText( name, -1 ) );
	}
      holder.value = value;
  }

  public final Object eval( Object object )
  {
    if( object instanceof Expression )
    {
      return ( (Expression) object ).evaluate( this );
    }
    return object;
  }

  public final void addProgram( Expression[] statements )
  {
    this.statements = statements;
  }

  public final void run()
  {
    try{
      // running is checked before every statement, so hide takes effect at the next statement; any
      // exception ends the run silently.
      for( int i = 0; i < this.statements.length && this.running; i++ )
	{
	  this.statements[ i ].evaluate( this );
	}
    }catch (Exception e) {
    }
  }
  public final void show() {
      // Setting running before the thread starts keeps the loop from exiting at once.
      this.running = true;
      ( new Thread( this ) ).start();
 }


  public final Object dispatch( Dispatchable object, String script )
  {
    // Binds the host object to the script name this before evaluating.
    assignVariable( "this", object );
    return executeScript( script );
  }

  public final Object executeScript( String script )
  {
    Expression[] expressions = new Parser( script, this ).parse();
    Object result = null;
    for( int i = 0; i < expressions.length; i++ )
      {
	// Keeps only the last expression's value; an empty script returns null.
	result = expressions[ i ].evaluate( this );
      }
    return result;
  }

  public final Function resolve( String name, InvokeExpr call )
  {
    Function fn;
    if( ( fn = (Function) this.globals.get( name ) ) != null )
    {
      return fn;
    }
    if( call == null )
    {
      return null;
    }
    synchronized( this.pendingCalls )
    {
      Vector registered;
      if( ( registered = (Vector) this.pendingCalls.get( name ) ) == null )
	{
	  this.pendingCalls.put( name, registered = new Vector() );
	}
      // Calls stay listed after define, so defining the name again retargets them; registerCall
      // removes one.
      registered.addElement( call );
    }
    return null;
  }

  public final Function getFunction( String name )
  {
    return resolve( name, null );
  }

  public final void define( String name, Function fn )
  {
    this.globals.put( name, fn );
    synchronized( this.pendingCalls )
    {
      Vector calls;
      if( ( calls = (Vector) this.pendingCalls.get( name ) ) != null )
	{
	  for( int i = 0, size = calls.size(); i < size; i++ )
	    {
	      InvokeExpr call = (InvokeExpr) calls.elementAt( i );
	      call.setTarget( fn );
	    }
	}
    }
  }

  public final void registerCall( InvokeExpr call )
  {
    synchronized( this.pendingCalls )
    {
      Vector subscribed;
      if( ( subscribed = (Vector) this.pendingCalls.get( call.name ) ) != null )
	{
	  subscribed.removeElement( call );
	}
    }
  }

  public final void hide()
  {
      this.running = false;
    for (int i = 0; i < tasks.size(); i++) {
      TaskRunner task = (TaskRunner) tasks.elementAt(i);
      // Each TaskRunner only has its flag cleared, so its thread finishes the current pass or sleep
      // first.
      task.stop();
    }
    tasks.removeAllElements();
  }

  public final void schedule( TaskRunner task )
  {
    this.tasks.addElement( task );
    task.start();
  }

  public final void removeTask( TaskRunner task )
  {
    this.tasks.removeElement( task );
  }

  public final void addLibrary( String name, Dispatchable library )
  {
    assignVariable( name, library );
  }

  public static Expression toValue( int value )
  {
    return Literal.ofValue( UMidlet.toInteger( value ), -1 );
  }

  public final void paint(Graphics g) {
    if (drawOps != null) {
      for (int i = 0, size = drawOps.size(); i < size; i++) {
        CallResult op = (CallResult) this.drawOps.elementAt(i);
        op.draw(g);
      }
    }
  }

  public final void post(CallResult op) {
    if (drawOps == null) drawOps = new Vector();
    drawOps.addElement(op);
  }

  public final void clearDrawOps() {
    drawOps = null;
  }

    public final Hashtable getServerData() {
	// Requires a toServer variable holding a ScriptMap; otherwise this throws.
	return ((ScriptMap)((Literal)this.variables.get("toServer")).value).getMap();
    }
}
