/*
 * Streams a sequence of block shapes into a gzip-compressed, ASCII-only JSON document and returns
 * totals of what it wrote. write passes each source item through the capture function. validate
 * then checks the result against its position and its own cross-references, writeBlock serialises
 * it, and only after that is it added to the counts. The totals object follows the blocks array.
 * Any failure after the file is created deletes the partial file before the failure is rethrown.
 */
package dev.syrelin.vhaccelerator.diagnostics.blockshape;

import com.google.gson.stream.JsonWriter;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

public final class BlockShapeDump {
  private BlockShapeDump() {}
  public record Value(int index, String name, String text, String valueClass) {}
  /**
   * List.copyOf stores an unmodifiable copy and throws NullPointerException for a null list or
   * null elements.
   */
  public record PropertyShape(int index, String name, String propertyClass, String valueClass, List<Value> values) {
    public PropertyShape { values = List.copyOf(values); }
  }
  public record DefaultValue(String property, int valueIndex, String name, String text, String valueClass) {}
  public record BlockShape(int index, String id, String blockClass, int stateCount,
      List<PropertyShape> properties, List<DefaultValue> defaultValues) {
    public BlockShape { properties = List.copyOf(properties); defaultValues = List.copyOf(defaultValues); }
  }
  /**
   * The counts are longs summed with Math.addExact, so overflow fails the dump instead of
   * wrapping.
   */
  public record Totals(long blockTypes, long states, long properties, long domainValues) {}

  /**
   * Returns the single position whose element equals expected under Objects.equals, so null
   * elements compare without throwing. For domain [false, true] and expected true it returns 1. An
   * empty domain or no match throws, and a second match also throws, so a default never maps to
   * two positions.
   */
  public static <T> int defaultIndex(List<T> domain, T expected) {
    int match = -1;
    for (int index = 0; index < domain.size(); index++) {
      if (Objects.equals(domain.get(index), expected)) {
        if (match != -1) throw new IllegalArgumentException("Ambiguous default domain value");
        match = index;
      }
    }
    if (match < 0) throw new IllegalArgumentException("Default value absent from domain");
    return match;
  }

  public static <B> Totals write(Path target, Instant generatedAtUtc, Iterable<B> blocks,
      Function<B, BlockShape> capture) throws IOException {
    // created becomes true only once the file exists. A FileAlreadyExistsException from CREATE_NEW
    // therefore leaves the existing file untouched, while later failures remove the partial file.
    boolean created = false;
    try {
      OutputStream raw = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
      created = true;
      // raw is listed first so it still closes if the GZIPOutputStream constructor fails.
      // Resources close in reverse order, which flushes buffered text before the gzip trailer. A
      // failing close replaces the return and reaches the catch below, so totals come back only
      // for a complete file.
      try (raw; GZIPOutputStream compressed = new GZIPOutputStream(raw);
           OutputStreamWriter text = new OutputStreamWriter(compressed, StandardCharsets.UTF_8);
           ExactJsonWriter ascii = new ExactJsonWriter(text); JsonWriter json = new JsonWriter(ascii)) {
        json.beginObject();
        json.name("schemaVersion").value(1L);
        json.name("source").value("minecraft-block-registry");
        json.name("generatedAtUtc").value(generatedAtUtc.toString());
        json.name("minecraftVersion").value("1.18.2");
        json.name("blocks").beginArray();
        long blockTypes = 0, states = 0, properties = 0, domainValues = 0;
        for (B source : blocks) {
          BlockShape block = Objects.requireNonNull(capture.apply(source));
          // blockTypes serves as the expected index, so blocks must arrive numbered 0, 1, 2 and
          // onward. An invalid block throws before any of it is written.
          validate(block, blockTypes);
          writeBlock(json, block);
          // Counts grow only after writeBlock succeeds. An ArithmeticException from addExact is a
          // RuntimeException, so it also deletes the file.
          blockTypes = Math.addExact(blockTypes, 1);
          states = Math.addExact(states, block.stateCount());
          properties = Math.addExact(properties, block.properties().size());
          for (PropertyShape property : block.properties()) {
            domainValues = Math.addExact(domainValues, property.values().size());
          }
        }
        Totals totals = new Totals(blockTypes, states, properties, domainValues);
        json.endArray();
        json.name("totals").beginObject();
        json.name("blockTypes").value(blockTypes);
        json.name("states").value(states);
        json.name("properties").value(properties);
        json.name("domainValues").value(domainValues);
        json.endObject().endObject();
        return totals;
      }
    } catch (IOException | RuntimeException | Error failure) {
      // A failing delete is attached as suppressed, so the original failure is the one rethrown.
      if (created) try { Files.deleteIfExists(target); } catch (IOException cleanup) { failure.addSuppressed(cleanup); }
      throw failure;
    }
  }

  /**
   * Requires each index to equal its list position, stateCount to be at least 1 and the required
   * strings to be non-null. defaultValues must pair with properties one-to-one by position and
   * name. For values [false, true] with default valueIndex 1, the default's name, text and
   * valueClass must equal those of value 1.
   */
  private static void validate(BlockShape block, long expectedIndex) {
    if (block.index() != expectedIndex || block.stateCount() < 1 || block.id() == null
        || block.blockClass() == null || block.defaultValues().size() != block.properties().size()) {
      throw new IllegalArgumentException("Invalid block shape");
    }
    for (int propertyIndex = 0; propertyIndex < block.properties().size(); propertyIndex++) {
      PropertyShape property = block.properties().get(propertyIndex);
      DefaultValue defaultValue = block.defaultValues().get(propertyIndex);
      // A null default property name fails here too, because equals is called on the property's
      // own name, which was checked non-null just before.
      if (property.index() != propertyIndex || property.name() == null || property.propertyClass() == null
          || property.valueClass() == null || property.values().isEmpty()
          || !property.name().equals(defaultValue.property()) || defaultValue.valueIndex() < 0
          || defaultValue.valueIndex() >= property.values().size()) {
        throw new IllegalArgumentException("Invalid property shape");
      }
      for (int valueIndex = 0; valueIndex < property.values().size(); valueIndex++) {
        Value value = property.values().get(valueIndex);
        if (value.index() != valueIndex || value.name() == null || value.text() == null || value.valueClass() == null) {
          throw new IllegalArgumentException("Invalid domain value");
        }
      }
      // selected's fields were checked non-null above, so these equals calls cannot throw, and a
      // null default field fails the comparison.
      Value selected = property.values().get(defaultValue.valueIndex());
      if (!selected.name().equals(defaultValue.name()) || !selected.text().equals(defaultValue.text())
          || !selected.valueClass().equals(defaultValue.valueClass())) {
        throw new IllegalArgumentException("Invalid default value");
      }
    }
  }

  /**
   * Keys are written in a fixed order that mirrors the records, with domain values nested under
   * each property and defaults in a separate array. writeValue gives both the same name, text and
   * valueClass keys.
   */
  private static void writeBlock(JsonWriter json, BlockShape block) throws IOException {
    json.beginObject();
    json.name("index").value(block.index());
    json.name("id").value(block.id());
    json.name("blockClass").value(block.blockClass());
    json.name("stateCount").value(block.stateCount());
    json.name("properties").beginArray();
    for (PropertyShape property : block.properties()) {
      json.beginObject();
      json.name("index").value(property.index());
      json.name("name").value(property.name());
      json.name("propertyClass").value(property.propertyClass());
      json.name("valueClass").value(property.valueClass());
      json.name("values").beginArray();
      for (Value value : property.values()) {
        json.beginObject();
        json.name("index").value(value.index());
        writeValue(json, value.name(), value.text(), value.valueClass());
        json.endObject();
      }
      json.endArray().endObject();
    }
    json.endArray();
    json.name("defaultValues").beginArray();
    for (DefaultValue value : block.defaultValues()) {
      json.beginObject();
      json.name("property").value(value.property());
      json.name("valueIndex").value(value.valueIndex());
      writeValue(json, value.name(), value.text(), value.valueClass());
      json.endObject();
    }
    json.endArray().endObject();
  }

  private static void writeValue(JsonWriter json, String name, String text, String valueClass) throws IOException {
    json.name("name").value(name);
    json.name("text").value(text);
    json.name("valueClass").value(valueClass);
  }

  // Escapes every non-ASCII character as \\uXXXX so the output stays pure ASCII.
  private static final class ExactJsonWriter extends FilterWriter {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    ExactJsonWriter(Writer output) { super(output); }
    @Override public void write(int character) throws IOException {
      if (character < 0x80) out.write(character);
      else out.write(new char[] { '\\', 'u', HEX[(character >>> 12) & 0xf], HEX[(character >>> 8) & 0xf],
          HEX[(character >>> 4) & 0xf], HEX[character & 0xf] });
    }
    /**
     * Both bulk overrides send each char through write(int). Without them FilterWriter would hand
     * arrays and strings to the underlying writer unescaped.
     */
    @Override public void write(char[] characters, int offset, int length) throws IOException {
      for (int index = offset; index < offset + length; index++) write(characters[index]);
    }
    @Override public void write(String text, int offset, int length) throws IOException {
      for (int index = offset; index < offset + length; index++) write(text.charAt(index));
    }
  }
}
