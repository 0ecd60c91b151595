package unnamed;

import java.util.Hashtable;

import uclient.Main.UMidlet;

public final class Function
    extends Expression
{

    /** Assigned name of the function if exists */
    private String name;
    /** Amount of parameters */
    private int paramCount = 0;
    /** Body of the function */
    private Expression[] body;
    /** Stores a hashtable with the indexes of the local variables */
    private Hashtable localSlots = new Hashtable();
    /** Allocated space for local variables (actual parameters included) */
    private int frameSize = 0;
    /** Element that stores the frame of the currently running function */
    public Object[] slots;
    /** Whether the last statement of the body yields the return value */
    private boolean hasReturn = false;

    public Function(int type)
    {
        super(32);
    }

    /**
     * type is not read. Locals must be collected through slotOf before this call.
     */
    public final Expression link(int type, Expression block, Expression[] idents, Expression name)
    {
        this.name = name.toString();
        this.paramCount = idents.length;
        this.body = ((ArrayExpr) block).items;

        // A trailing ThrowStatement serves as the return: invoke evaluates its value instead of
        // running it.
        if(body.length > 0 && body[body.length - 1] instanceof ThrowStatement)
        {
            hasReturn = true;
        }

        /* +1 because the _this variable is always present */
        frameSize = localSlots.size() + 1;
        // With parameters a, b and one local c, frameSize is 3 + 1 = 4. After this line, slotOf
        // fails with NullPointerException for any name but _this.
        localSlots = null;
        return this;
    }

    /**
     * Slot 0 is reserved for _this. Each new name takes the next slot, starting at 1; a repeated
     * name gets its stored slot.
     */
    public final int slotOf(String ident)
    {
        if(ident.equals("_this"))
        {
            return 0;
        }

        if(localSlots.get(ident) == null)
        {
            int nextSlot = localSlots.size() + 1;
            /* +1 because slot 0 holds _this */
            localSlots.put(ident, UMidlet.toInteger(nextSlot));
            return nextSlot;
        }
        return ((Integer) localSlots.get(ident)).intValue();
    }

    public final Object evaluate(Context ctx)
    {
        // Evaluating the definition only binds the name in the context; the body runs in invoke.
        ctx.define(name, this);
        return this;
    }

    /**
     * Invokes the current function
     *
     * @param ctx           execution context
     * @param thisRef       value of the _this variable
     * @param parameterRefs Array which stores the actual parameters
     */
    public final Object invoke(Context ctx, Object thisRef, Expression[] parameterRefs)
    {
        // slots is one field per function, so it is saved here and restored in finally. Recursive
        // calls each get a fresh frame, and the caller's returns even on an exception.
        final Object[] lastFrame = slots;
        try
        {
            /* create a new frame */
            final Object[] newFrame = new Object[frameSize];

            if(paramCount != parameterRefs.length)
            {
                throw new IllegalArgumentException();
            }

            newFrame[0] = thisRef;

            /* fill the frame: the arguments are evaluated in the caller's frame */
            for(int i = 0; i < paramCount; i++)
            {
                newFrame[i + 1] = parameterRefs[i].evaluate(ctx);
            }
            slots = newFrame;

            int statementCount = hasReturn ? body.length - 1 : body.length;

            /* execute body */
            for(int i = 0; i < statementCount; i++)
            {
                body[i].evaluate(ctx);
            }

            return hasReturn ? ((ThrowStatement) body[statementCount]).value.evaluate(ctx) : Undefined.VALUE;
        }
        catch(ThrowSignal ex)
        {
            // A ThrowSignal raised in the body ends the call early with its value as the result.
            return ex.value;
        }
        finally
        {
            slots = lastFrame;
        }
    }

    public final String getName()
    {
        return name;
    }

}
