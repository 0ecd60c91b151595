/*
 * Holds one script's runtime scope: variables, registered and published functions, a symbol cache,
 * recorded drawing operations and background Bindings. executeScript parses and evaluates text
 * synchronously. setStatements followed by start runs a statement list on a new thread until stop
 * clears running. subscribe and publish resolve calls made before a function exists: subscribe
 * parks the FunctionCall under the name, and publish later points every parked call at the
 * function.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DataSource implements Runnable
{

  /** published script functions, by name */
  private Hashtable globals;
  /** registered functions, by name */
  private Hashtable functions;
  /** calls waiting for a function to be published, by function name */
  private final Hashtable monitors;
  /** the symbol cache */
  private CharKeyMap cache;
  private int depth;
  /** the variables of this scope */
  private Hashtable variables;
  /**
   * Must be set by setStatements before start, since run reads it on the new thread.
   */
  private Expression[] statements;
  /**
   * Volatile because stop writes it from another thread while run polls it between statements.
   */
  private volatile boolean running;
  private Vector threads;
  /**
   * Null until the first addDrawOp; clearDrawOps resets it to null.
   */
  private Vector drawOps = null;

  public DataSource(int depth)
  {
    this.monitors = new Hashtable();
    this.globals = new Hashtable();
    this.functions = new Hashtable();
    this.cache = new CharKeyMap( 500 );
    this.variables = new Hashtable();
    this.threads = new Vector();
    this.depth = depth;
  }

  public final int getDepth()
  {
    return this.depth;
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
      ConstantExpression expr;
      // Each name keeps one ConstantExpression holder, and later assignments overwrite its value
      // in place.
      if( ( expr = (ConstantExpression) this.variables.get( name ) ) == null )
	{
	  this.variables.put( name, expr = new ConstantExpression( -1, name ) );
	}
      expr.value = value;
  }

  public final Object resolve( Object object )
  {
    if( object instanceof Expression )
    {
      return ( (Expression) object ).evaluate( this );
    }
    return object == null ? null : object;
  }

  public final void setStatements( Expression[] children )
  {
    this.statements = children;
  }

  public final void run()
  {
    try{
      // running is checked before every statement, so stop takes effect at the next statement; any
      // exception ends the run silently.
      for( int i = 0; i < this.statements.length && this.running; i++ )
	{
	  this.statements[ i ].evaluate( this );
	}
    }catch (Exception e) {
    }
  }
  public final void start() {
      // Setting running before the thread starts keeps the loop from exiting at once.
      this.running = true;
      ( new Thread( this ) ).start();
 }


  public final Object invokeHost( MethodInvoker object, String script )
  {
    // Binds the host object to the script name this before evaluating.
    assignVariable( "this", object );
    return executeScript( script );
  }

  public final Object executeScript( String script )
  {
    try
    {
      ExpressionParser parser = new ExpressionParser( script, this );
      Expression[] expressions = parser.parse();
      Object result = null;
      for( int i = 0; i < expressions.length; i++ )
	{
	  // Keeps only the last expression's value; an empty script returns null.
	  result = expressions[ i ].evaluate( this );
	}
      return result;
    }
    catch( Exception e )
    {
	    throw e;
    }
  }

  public final ScriptFunction subscribe( String name, FunctionCall call )
  {
    ScriptFunction fn;
    if( ( fn = (ScriptFunction) this.globals.get( name ) ) != null )
    {
      return fn;
    }
    if( call == null )
    {
      return null;
    }
    synchronized( this.monitors )
    {
      Vector registered;
      if( ( registered = (Vector) this.monitors.get( name ) ) == null )
	{
	  this.monitors.put( name, registered = new Vector() );
	}
      // Calls stay listed after publish, so publishing the name again retargets them; unsubscribe
      // removes one.
      registered.addElement( call );
    }
    return null;
  }

  public final void publish( String name, ScriptFunction fn )
  {
    this.globals.put( name, fn );
    synchronized( this.monitors )
    {
      Vector apply;
      if( ( apply = (Vector) this.monitors.get( name ) ) != null )
	{
	  for( int i = 0, size = apply.size(); i < size; i++ )
	    {
	      FunctionCall call = (FunctionCall) apply.elementAt( i );
	      call.setTarget( fn );
	    }
	}
    }
  }

  public final void unsubscribe( FunctionCall call )
  {
    synchronized( this.monitors )
    {
      Vector subscribed;
      if( ( subscribed = (Vector) this.monitors.get( call.name ) ) != null )
	{
	  subscribed.removeElement( call );
	}
    }
  }

  public final void stop()
  {
      this.running = false;
    for (int i = 0; i < threads.size(); i++) {
      Binding binding = (Binding) threads.elementAt(i);
      // Each Binding only has its flag cleared, so its thread finishes the current pass or sleep
      // first.
      binding.stop();
    }
    threads.removeAllElements();
  }

  public final void addTask( Binding binding )
  {
    this.threads.addElement( binding );
  }

  public final void paint(Graphics g) {
    if (drawOps != null) {
      for (int i = 0, size = drawOps.size(); i < size; i++) {
        DrawOp point = (DrawOp) this.drawOps.elementAt(i);
        point.draw(g);
      }
    }
  }

  public final void addDrawOp(DrawOp pt) {
    if (drawOps == null) drawOps = new Vector();
    drawOps.addElement(pt);
  }

  public final void clearDrawOps() {
    drawOps = null;
  }

    public final Hashtable getServerData() {
	String vname = "toServer";
	// Requires a toServer variable holding a MapObject; otherwise this throws.
	return ((MapObject)((ConstantExpression)this.variables.get(vname)).value).getMap();
    }
}
