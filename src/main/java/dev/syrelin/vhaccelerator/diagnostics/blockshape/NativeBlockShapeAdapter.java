/*
 * Turns each entry of Registry.f_122824_ into a BlockShapeDump.BlockShape lazily, one per iterator
 * step, so write validates and streams each block as it is read. For each block, capture walks
 * m_49965_().m_61092_(), and captureProperty builds the domain values and the matching default.
 * Both are numbered by position to satisfy BlockShapeDump's index checks.
 */
package dev.syrelin.vhaccelerator.diagnostics.blockshape;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class NativeBlockShapeAdapter {
  private NativeBlockShapeAdapter() {}

  public static Iterable<BlockShapeDump.BlockShape> registry() {
    // Each iterator() call starts a fresh registry iteration with index 0, so indices always
    // follow iteration order, as validate expects.
    return () -> new Iterator<>() {
      private final Iterator<Block> blocks = Registry.f_122824_.iterator();
      private int index;
      @Override public boolean hasNext() { return blocks.hasNext(); }
      @Override public BlockShapeDump.BlockShape next() {
        return capture(blocks.next(), index++);
      }
    };
  }

  private static BlockShapeDump.BlockShape capture(Block block, int index) {
    List<BlockShapeDump.PropertyShape> properties = new ArrayList<>();
    List<BlockShapeDump.DefaultValue> defaults = new ArrayList<>();
    for (Property<?> property : block.m_49965_().m_61092_()) {
      captureProperty(block, property, properties, defaults);
    }
    return new BlockShapeDump.BlockShape(
        index,
        Objects.requireNonNull(Registry.f_122824_.m_7981_(block)).toString(),
        block.getClass().getName(),
        block.m_49965_().m_61056_().size(),
        properties,
        defaults);
  }

  private static <T extends Comparable<T>> void captureProperty(
      Block block,
      Property<T> property,
      List<BlockShapeDump.PropertyShape> properties,
      List<BlockShapeDump.DefaultValue> defaults) {
    // The domain is copied into a list so its order is fixed and shared by the Value indices and
    // defaultIndex.
    List<T> domain = new ArrayList<>(property.m_6908_());
    List<BlockShapeDump.Value> values = new ArrayList<>(domain.size());
    for (T domainValue : domain) {
      // Using values.size() before each add numbers the entries 0 to n-1.
      values.add(new BlockShapeDump.Value(
          values.size(),
          Objects.requireNonNull(property.m_6940_(domainValue)),
          Objects.requireNonNull(domainValue.toString()),
          domainValue.getClass().getName()));
    }
    // Throws if the m_61143_ result is missing from the domain or equals two entries.
    int defaultIndex = BlockShapeDump.defaultIndex(
        domain,
        block.m_49966_().m_61143_(property));
    properties.add(new BlockShapeDump.PropertyShape(
        properties.size(),
        property.m_61708_(),
        property.getClass().getName(),
        property.m_61709_().getName(),
        values));
    BlockShapeDump.Value selected = values.get(defaultIndex);
    // Copying name, text and valueClass from the selected Value makes validate's default
    // comparison hold.
    defaults.add(new BlockShapeDump.DefaultValue(
        property.m_61708_(),
        defaultIndex,
        selected.name(),
        selected.text(),
        selected.valueClass()));
  }
}
