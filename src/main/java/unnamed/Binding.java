/*
 * Runs its statements against a shared DataSource on a thread of its own, either once after
 * sleeping delay milliseconds or in a loop paced to one pass per delay. Scripts control it through
 * invoke with stop, setDelay and getExtraTime. The synchronized stop and isRunning keep the
 * running flag visible across threads.
 */
package unnamed;

/**
 * A binding is a single set of statements, executed once after a delay or
 * repeatedly with a constant delay period.
 */
public final class Binding implements Runnable, MethodInvoker
{

  private DataSource context;
  private Expression[] statements;
  private boolean repeating;
  private int delay;
  private boolean running;
  private long lastStartTime;
  private int extraTime;

  public Binding( DataSource parent, Expression[] children )
  {
    this( parent, children, false, 0 );
  }

  public Binding( DataSource parent, Expression[] children, boolean repeating, int delay )
  {
    this.extraTime = 0;
    this.running = true;
    this.context = parent;
    this.statements = children;
    this.repeating = repeating;
    this.delay = delay;
  }

  public final void start()
  {
    ( new Thread( this ) ).start();
  }
	public final synchronized void stop(){
	this.running = false;
}
  private synchronized boolean isRunning()
  {
    return this.running;
  }

  public final Object invoke( DataSource ctx, String name, Expression[] args )
  {
      if( "stop".equals( name ) ) {
	  this.stop();
	  return null;
	}
      if( "setDelay".equals( name ) ) {
	  // The new delay is read when the current pass ends, so it already shapes the next sleep.
	  this.delay = ((Integer)args[ 0 ].evaluate( ctx )).intValue();
	  return null;
      }
      if( "getExtraTime".equals( name ) ) {
	  return new Integer( this.extraTime );
      }
      throw new IllegalArgumentException();
  }

  public final void run()
  {
    // Any exception, including an interrupt, ends the thread without a report.
    try
    {
	      if (this.repeating) {
        while( isRunning() )
        {
	    this.lastStartTime = System.currentTimeMillis();

	    for( int i = 0; i < this.statements.length; i++ )
            {
		this.statements[ i ].evaluate( this.context );
            }

	              // Turns the start time into the time left. With delay 200, a pass from 1000 to
	              // 1150 leaves 50 ms to sleep; a pass ending at 1250 leaves -50, so there is no
	              // sleep and extraTime goes negative.
	              this.lastStartTime = this.lastStartTime + this.delay - System.currentTimeMillis();
        this.extraTime = (int) this.lastStartTime;
        if (this.lastStartTime > 0L)
        {
                  Thread.sleep(this.lastStartTime);
        }
        }
      } else {
        Thread.sleep ( this.delay );

        // A one-shot binding that is stopped during its sleep never runs its statements.
        if (isRunning()) {
	    for( int i = 0; i < this.statements.length; i++ )
            {
		this.statements[ i ].evaluate( this.context );
            }
        }
      }
    }
    catch( InterruptedException e )
    {
    }catch (Exception e) {
    }
  }
}
