/*
 * Callback through which an Item is handed to an implementing object.
 */
package unnamed;

public interface Listener {
    void accept(Item item);
}
