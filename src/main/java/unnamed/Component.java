package unnamed;

/**
 * An item that is a piece of a rich-text paragraph (LabelItem, TextBlock): target is the
 * ItemText it belongs to.
 */
public abstract class Component extends Widget {

  public ItemText target;

  protected Component(ItemText owner) {
    target = owner;
  }
}
