package unnamed;

/**
 * Something that can be bound to a parent Widget.
 */
public interface Attachable {

   /**
    * Attaches this object to the specified parent.
    *
    * @param parent The parent to which this object attaches
    */
   public void attach(Widget parent);

}
