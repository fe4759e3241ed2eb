package swim.structure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for swim's record: a mutable ordered list of items (attrs, slots and plain values).
 * The builder methods change the record itself and return it.
 */
public final class Record extends Value implements Iterable<Item> {

  private final List<Item> items;

  private Record(int capacity) {
    this.items = new ArrayList<>(capacity);
  }

  public static Record create() {
    return new Record(4);
  }

  public static Record create(int capacity) {
    return new Record(capacity);
  }

  public void add(Item item) {
    items.add(item);
  }

  public Record item(Item item) {
    add(item);
    return this;
  }

  public Record attr(String key, String value) {
    return item(Attr.of(key, value));
  }

  public Record slot(Value key, Value value) {
    return item(new Slot(key, value));
  }

  public Record slot(String key, Value value) {
    return slot(Text.from(key), value);
  }

  public Record slot(String key, String value) {
    return slot(key, Value.fromObject(value));
  }

  /**
   * Replaces the value of the slot with this key, or appends the slot when there is none.
   */
  public Record updatedSlot(String key, Value value) {
    final Text name = Text.from(key);
    for (int i = 0; i < items.size(); i += 1) {
      if (items.get(i) instanceof Slot && ((Slot) items.get(i)).key.equals(name)) {
        items.set(i, new Slot(name, value));
        return this;
      }
    }
    return slot(name, value);
  }

  public int length() {
    return items.size();
  }

  @Override
  public Iterator<Item> iterator() {
    return items.iterator();
  }

  @Override
  public Item head() {
    return items.isEmpty() ? extant() : items.get(0);
  }

  /**
   * The key of the leading attr, or null when the record does not start with one.
   */
  public String tag() {
    return head() instanceof Attr ? ((Attr) head()).key.stringValue() : null;
  }

  /**
   * The value of the first field with this key, or null when there is none.
   */
  public Value get(String key) {
    final Text name = Text.from(key);
    for (Item item : items) {
      if (item instanceof Field && ((Field) item).key.equals(name)) {
        return item.toValue();
      }
    }
    return null;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Record && items.equals(((Record) other).items);
  }

  @Override
  public int hashCode() {
    return items.hashCode();
  }

  @Override
  public String toString() {
    final StringBuilder attrs = new StringBuilder();
    int i = 0;
    while (i < items.size() && items.get(i) instanceof Attr) {
      attrs.append(items.get(i));
      i += 1;
    }
    if (i == items.size() && i > 0) {
      return attrs.toString();
    }
    final List<String> rest = new ArrayList<>();
    for (Item item : items.subList(i, items.size())) {
      rest.add(item.toString());
    }
    return attrs + "{" + String.join(",", rest) + "}";
  }

}
