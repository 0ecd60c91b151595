/*
 * Parses text of the form prefix(name){body}, then on evaluation runs each body statement in order
 * while holding the monitor of the context object named name.
 */
package unnamed;

public final class FunctionBlock implements Expression {
  private String name;
  private Expression body[];
  
  public FunctionBlock(String text) {
    int nameStart = text.indexOf("(");
    int nameEnd = text.indexOf("){");
    this.name = text.substring(nameStart+1, nameEnd);
    // Drops the final character, the closing brace.
    int bodyEnd = (text.length()-1);
    this.body = new StatementParser(text.substring(nameEnd+2, bodyEnd)).parseStatements();
  }
  
  public final Object evaluate(ScriptContext ctx) {
    synchronized (ctx.getObject(this.name)) {
      for (int i = 0; i < this.body.length; ++i) {
        this.body[i].evaluate(ctx);
      }
    }
    return NullValue.NULL;
  }
}
