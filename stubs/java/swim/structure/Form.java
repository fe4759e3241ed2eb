package swim.structure;

import java.lang.reflect.Array;
import java.util.Set;

/**
 * Stand-in for swim's form: turns objects of a type into structures (mold) and back (cast).
 */
public abstract class Form<T> {

  public abstract Item mold(T object);

  public abstract T cast(Item item);

  private static final Set<Class<?>> BUILTIN_TYPES = Set.of(Byte.class, Short.class,
      Integer.class, Long.class, Float.class, Double.class, Boolean.class, Character.class,
      String.class);

  /**
   * The form of a primitive, boxed or string type, or null for any other type. It only molds.
   */
  public static Form<?> forBuiltin(Class<?> type) {
    if ((type.isPrimitive() && type != void.class) || BUILTIN_TYPES.contains(type)) {
      return new Form<Object>() {
        @Override
        public Item mold(Object object) {
          return Value.fromObject(object);
        }

        @Override
        public Object cast(Item item) {
          throw new UnsupportedOperationException("builtin forms only mold here");
        }
      };
    }
    return null;
  }

  /**
   * Molds an array, primitive or not, into a record of its elements molded by the given form.
   */
  @SuppressWarnings("unchecked")
  public static <T> Form<T> forArray(Class<?> componentType, Form<?> form) {
    final Form<Object> elementForm = (Form<Object>) form;
    return new Form<T>() {
      @Override
      public Item mold(T array) {
        final int length = Array.getLength(array);
        final Record record = Record.create(length);
        for (int i = 0; i < length; i += 1) {
          record.add(elementForm.mold(Array.get(array, i)));
        }
        return record;
      }

      @Override
      public T cast(Item item) {
        throw new UnsupportedOperationException("array forms only mold here");
      }
    };
  }

}
