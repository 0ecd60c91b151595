/*
 * Abstract Widget subtype adding a public TextFlow field, content.
 */
package unnamed;

public abstract class BaseWidget
        extends Widget
{
    public TextFlow content;
}
