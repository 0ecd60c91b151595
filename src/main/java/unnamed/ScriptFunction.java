/*
 * Represents a script function. Local names get slots through slotOf while the function is built,
 * and define then fixes its name, parameter count and frame size. slotOf must be called before
 * define, since define drops the slot table. Evaluating the function registers it in the
 * DataSource under its name. invoke runs the body in a new locals array and puts the caller's
 * array back afterwards, so a nested call to the same function gets its own frame. A ThrowValue
 * raised in the body ends the call, and its value becomes the result.
 */
package unnamed;

import java.util.Hashtable;

import uclient.Main.UMidlet;

public final class ScriptFunction extends Expression {
    private String name;
    private int paramCount = 0;
    private Expression[] body;
    private Hashtable slots = new Hashtable();
    private int frameSize = 0;
    public Object[] locals;
    private boolean endsWithReturn = false;

    public ScriptFunction(int line) {
        super(32);
    }

    public final Expression define(int line, Expression bodyBlock, Expression[] params, Expression nameExpr) {
        this.name = nameExpr.toString();
        this.paramCount = params.length;
        this.body = ((Block)bodyBlock).statements;
        // A final return is kept apart so that invoke can evaluate its expression as the call's
        // result.
        if(this.body.length > 0 && this.body[this.body.length - 1] instanceof ReturnStmt) {
            this.endsWithReturn = true;
        }

        // One more than the number of names, for slot 0; for example, names a and b give a frame
        // of 3.
        this.frameSize = this.slots.size() + 1;
        this.slots = null;
        return this;
    }

    // slot 0 is reserved for the receiver ("_this")
    public final int slotOf(String varName) {
        int slot;
        if(varName.equals("_this")) {
            slot = 0;
        } else {
            // A new name takes the next free slot, size plus one, so the first name gets 1 and the
            // second gets 2.
            if(this.slots.get(varName) == null) {
                slot = this.slots.size() + 1;
                this.slots.put(varName, UMidlet.integerOf(slot));
            } else {
                slot = ((Integer)this.slots.get(varName)).intValue();
            }
        }

        return slot;
    }

    public final Object evaluate(DataSource ctx) {
        ctx.defineFunction(this.name, this);
        return this;
    }

    public final Object invoke(DataSource ctx, Object self, Expression[] args) {
        Object[] savedLocals = this.locals;

        try {
            this.locals = new Object[this.frameSize];

            try {
                // The argument count must match exactly; there are no optional parameters.
                if(this.paramCount != args.length) {
                    throw new IllegalArgumentException();
                }

                this.locals[0] = self;

                int i;
                for(i = 0; i < this.paramCount; ++i) {
                    this.locals[i + 1] = args[i].evaluate(ctx);
                }

                // The loop stops before a final return, whose expression is evaluated below.
                i = this.endsWithReturn?this.body.length - 1:this.body.length;

                for(int j = 0; j < i; ++j) {
                    this.body[j].evaluate(ctx);
                }

                Object result;
                if(this.endsWithReturn) {
                    result = ((ReturnStmt)this.body[i]).expression.evaluate(ctx);
                } else {
                    result = NullValue.INSTANCE;
                }

                return result;
            } catch (ThrowValue signal) {
                return signal.value;
            }
        } finally {
            // The caller's frame is put back even when the body throws.
            this.locals = savedLocals;
        }
    }

    public final String getName() {
        return this.name;
    }
}
