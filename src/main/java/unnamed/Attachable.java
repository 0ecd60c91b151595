package unnamed;

/**
 * Takes the items a screen's user activates (a link, a button, a changed form item): the
 * listener a screen's LabelView holds (GameCanvas).
 */
public interface Attachable {

   /**
    * An item was activated.
    *
    * @param item The activated item
    */
   public void attach(Widget item);

}
