/*
 * Exposes a Hashtable to scripts. The put, get and remove methods evaluate their arguments as key
 * and value, return the previous or found value, and return NullValue.INSTANCE when there is none.
 * The size method returns the count and clear returns null. Any other method name is looked up as
 * a key, so an entry stored under that name is returned instead of failing.
 */
package unnamed;

import java.util.Hashtable;

import uclient.Main.UMidlet;

public class MapObject implements ScriptObject {
   protected Hashtable map = new Hashtable();

   public Object invoke(DataSource dataSource, String method, Expression[] params) {
      Object value;
      if ("put".equals(method)) {
         if ((value = this.map.put(params[0].evaluate(dataSource), params[1].evaluate(dataSource))) != null) {
            return value;
         }

         return NullValue.INSTANCE;
      } else if ("get".equals(method)) {
         if ((value = this.map.get(params[0].evaluate(dataSource))) != null) {
            return value;
         }

         return NullValue.INSTANCE;
      } else if ("remove".equals(method)) {
         if ((value = this.map.remove(params[0].evaluate(dataSource))) != null) {
            return value;
         }

         return NullValue.INSTANCE;
      } else if ("size".equals(method)) {
         return UMidlet.toInteger(this.map.size());
      } else if ("clear".equals(method)) {
         this.map.clear();
         return null;
      } else if ((value = this.map.get(method)) != null) {
         return value;
      } else {
         throw new IllegalArgumentException();
      }
   }

   public final void put(Object key, Object value) {
      this.map.put(key, value);
   }

   public final Object get(Object key) {
      return this.map.get(key);
   }

   public final Hashtable getMap() {
      return this.map;
   }
}
