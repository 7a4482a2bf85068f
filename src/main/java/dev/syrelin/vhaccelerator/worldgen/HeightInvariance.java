/*
 * Decides by static inspection whether a density function's output can change with blockY, and
 * packs the answers for six climate parameters into a bitmask. computeMask and the single-function
 * entry both go through a memoized recursion. That recursion stores a provisional false for each
 * node before evaluating it, so shared nodes are evaluated once and any cycle resolves to false.
 * evaluate matches a node by exact class, then by class name, then by two interfaces and a spline
 * type. Child functions and yScale values are read through reflected fields, which are resolved on
 * first use and cached in static volatiles. An unrecognized class, an unreadable field or a null
 * child yields false.
 */
package dev.syrelin.vhaccelerator.worldgen;

import java.lang.reflect.Field;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * Static audit for whether a density function's output is independent of {@code blockY}.
 *
 * <p>Grammar of height-invariant expressions:
 * <ul>
 *   <li>{@code Constant}</li>
 *   <li>{@code HolderHolder} bound to an invariant function</li>
 *   <li>{@code Marker}/{@code Marked} wrapping an invariant function</li>
 *   <li>{@code NoiseChunk.FlatCache}, {@code NoiseChunk.BlendAlpha}, {@code NoiseChunk.BlendOffset},
 *       {@code DensityFunctions.BlendAlpha/BlendOffset}, {@code DensityFunctions.ShiftA/B},
 *       {@code EndIslandDensityFunction}</li>
 *   <li>{@code Noise} with {@code yScale == 0}</li>
 *   <li>{@code ShiftedNoise} with {@code yScale == 0} AND every shift child invariant</li>
 *   <li>{@code Mapped}, {@code Clamp}, {@code Ap2}, {@code MulOrAdd}, {@code RangeChoice}
 *       with all children invariant</li>
 *   <li>{@code TerrainShaperSpline} with all three coordinate children invariant</li>
 * </ul>
 *
 * Any other class is conservatively treated as non-invariant.
 *
 * <p>Implementation: most of these classes are matched by class name and their children are read
 * via reflection, trying the SRG field name first and the development name second.
 */
public final class HeightInvariance {
   private HeightInvariance() {
   }

   /**
    * Each bit is a distinct power of two, so the six results OR together; for example, if only
    * temperature and depth are invariant the mask is 1 | 16 = 17.
    */
   public static final int BIT_TEMPERATURE = 1;
   public static final int BIT_HUMIDITY = 2;
   public static final int BIT_CONTINENTALNESS = 4;
   public static final int BIT_EROSION = 8;
   public static final int BIT_DEPTH = 16;
   public static final int BIT_WEIRDNESS = 32;

   /**
    * Runtime class of the object returned by DensityFunctions.m_208263_(), captured once at class
    * load so evaluate can match it by identity instead of by name.
    */
   private static final Class<?> CONSTANT_CLASS = DensityFunctions.m_208263_().getClass();

   /**
    * Binary class names compared against Class.getName(), so nested classes use '$'; a class whose
    * name differs at runtime simply never matches and falls to the non-invariant default.
    */
   private static final String NOISE_CHUNK_FLAT_CACHE =
      "net.minecraft.world.level.levelgen.NoiseChunk$FlatCache";
   private static final String NOISE_CHUNK_BLEND_ALPHA =
      "net.minecraft.world.level.levelgen.NoiseChunk$BlendAlpha";
   private static final String NOISE_CHUNK_BLEND_OFFSET =
      "net.minecraft.world.level.levelgen.NoiseChunk$BlendOffset";
   private static final String DF_BLEND_ALPHA =
      "net.minecraft.world.level.levelgen.DensityFunctions$BlendAlpha";
   private static final String DF_BLEND_OFFSET =
      "net.minecraft.world.level.levelgen.DensityFunctions$BlendOffset";
   private static final String SHIFT_A =
      "net.minecraft.world.level.levelgen.DensityFunctions$ShiftA";
   private static final String SHIFT_B =
      "net.minecraft.world.level.levelgen.DensityFunctions$ShiftB";
   private static final String END_ISLAND =
      "net.minecraft.world.level.levelgen.DensityFunctions$EndIslandDensityFunction";
   private static final String NOISE =
      "net.minecraft.world.level.levelgen.DensityFunctions$Noise";
   private static final String SHIFTED_NOISE =
      "net.minecraft.world.level.levelgen.DensityFunctions$ShiftedNoise";
   private static final String MAPPED =
      "net.minecraft.world.level.levelgen.DensityFunctions$Mapped";
   private static final String CLAMP =
      "net.minecraft.world.level.levelgen.DensityFunctions$Clamp";
   private static final String AP2 =
      "net.minecraft.world.level.levelgen.DensityFunctions$Ap2";
   private static final String MUL_OR_ADD =
      "net.minecraft.world.level.levelgen.DensityFunctions$MulOrAdd";
   private static final String RANGE_CHOICE =
      "net.minecraft.world.level.levelgen.DensityFunctions$RangeChoice";

   /**
    * Reflected fields are cached after the first lookup; volatile makes a Field written by one
    * thread visible to others, and concurrent first use only repeats the lookup.
    */
   private static volatile Field noiseYScaleField;
   private static volatile Field shiftedYScaleField;
   private static volatile Field shiftedXField;
   private static volatile Field shiftedYField;
   private static volatile Field shiftedZField;
   private static volatile Field mappedInputField;
   private static volatile Field clampInputField;
   private static volatile Field ap2Arg1Field;
   private static volatile Field ap2Arg2Field;
   private static volatile Field mulOrAddInputField;
   private static volatile Field rangeInputField;
   private static volatile Field rangeInField;
   private static volatile Field rangeOutField;

   /**
    * @return a bitmask of {@link #BIT_TEMPERATURE} etc. set per parameter that is height-invariant.
    */
   public static int computeMask(
      DensityFunction temperature,
      DensityFunction humidity,
      DensityFunction continentalness,
      DensityFunction erosion,
      DensityFunction depth,
      DensityFunction weirdness
   ) {
      // Shared identity memo: the same function instance may appear under several parameters.
      java.util.IdentityHashMap<DensityFunction, Boolean> memo = new java.util.IdentityHashMap<>();
      int mask = 0;
      if (isHeightInvariant(temperature, memo)) mask |= BIT_TEMPERATURE;
      if (isHeightInvariant(humidity, memo)) mask |= BIT_HUMIDITY;
      if (isHeightInvariant(continentalness, memo)) mask |= BIT_CONTINENTALNESS;
      if (isHeightInvariant(erosion, memo)) mask |= BIT_EROSION;
      if (isHeightInvariant(depth, memo)) mask |= BIT_DEPTH;
      if (isHeightInvariant(weirdness, memo)) mask |= BIT_WEIRDNESS;
      return mask;
   }

   /**
    * Uses a fresh memo, so nothing is shared between separate calls.
    */
   public static boolean isHeightInvariant(DensityFunction df) {
      return isHeightInvariant(df, new java.util.IdentityHashMap<>());
   }

   private static boolean isHeightInvariant(DensityFunction df, java.util.IdentityHashMap<DensityFunction, Boolean> memo) {
      // A null function, which is what a missing or unreadable child becomes, counts as
      // height-dependent.
      if (df == null) return false;
      Boolean cached = memo.get(df);
      if (cached != null) return cached;
      // Insert a placeholder to make cycles fail-closed (conservative on cycles).
      memo.put(df, Boolean.FALSE);
      // If evaluation reaches df again through a cycle, the FALSE placeholder is returned, so the
      // cycle yields false; the real result then overwrites the placeholder.
      boolean result = evaluate(df, memo);
      memo.put(df, result);
      return result;
   }

   private static boolean evaluate(DensityFunction df, java.util.IdentityHashMap<DensityFunction, Boolean> memo) {
      Class<?> cls = df.getClass();

      // Constants have no spatial dependence at all.
      if (cls == CONSTANT_CLASS) return true;

      // Functions treated as invariant regardless of children.
      String name = cls.getName();
      // These name matches run before the interface checks below, so any of these classes is
      // accepted without inspecting its fields.
      switch (name) {
         case NOISE_CHUNK_FLAT_CACHE, NOISE_CHUNK_BLEND_ALPHA, NOISE_CHUNK_BLEND_OFFSET,
              DF_BLEND_ALPHA, DF_BLEND_OFFSET,
              SHIFT_A, SHIFT_B, END_ISLAND -> { return true; }
         default -> { /* continue below */ }
      }

      // The holder must be non-null and m_203633_() must return true before the function from
      // m_203334_() is audited; otherwise the result is false.
      if (df instanceof HolderHolderView view) {
         var holder = view.vha$function();
         return holder != null && holder.m_203633_() && isHeightInvariant(holder.m_203334_(), memo);
      }

      // Marker and Marked wrappers defer entirely to the wrapped function from m_207056_().
      if (df instanceof DensityFunctions.MarkerOrMarked marked) {
         return isHeightInvariant(marked.m_207056_(), memo);
      }

      switch (name) {
         case NOISE -> {
            // Independent of blockY when yScale == 0.
            Field f = noiseYScaleField;
            if (f == null) {
               f = resolveField(cls, "f_208789_", "yScale");
               noiseYScaleField = f;
            }
            // An unresolved or unreadable yScale falls back to 1.0, which fails the test, so the
            // noise is treated as height-dependent; only an exact 0.0 passes.
            return readDouble(df, f, 1.0) == 0.0;
         }
         case SHIFTED_NOISE -> {
            Field f = shiftedYScaleField;
            // All four fields are resolved together, keyed on the yScale cache, and yScale is
            // stored last, so a thread that sees it non-null also sees the three shift fields.
            if (f == null) {
               f = resolveField(cls, "f_208928_", "yScale");
               shiftedXField = resolveField(cls, "f_208924_", "shiftX");
               shiftedYField = resolveField(cls, "f_208925_", "shiftY");
               shiftedZField = resolveField(cls, "f_208926_", "shiftZ");
               shiftedYScaleField = f;
            }
            // Short-circuit evaluation audits the shift children only when yScale is exactly zero.
            return readDouble(df, f, 1.0) == 0.0
               && isHeightInvariant(readDensity(df, shiftedXField), memo)
               && isHeightInvariant(readDensity(df, shiftedYField), memo)
               && isHeightInvariant(readDensity(df, shiftedZField), memo);
         }
         case MAPPED -> {
            Field f = mappedInputField;
            if (f == null) { f = resolveField(cls, "f_208655_", "input"); mappedInputField = f; }
            return isHeightInvariant(readDensity(df, f), memo);
         }
         case CLAMP -> {
            Field f = clampInputField;
            if (f == null) { f = resolveField(cls, "f_208584_", "input"); clampInputField = f; }
            return isHeightInvariant(readDensity(df, f), memo);
         }
         case AP2 -> {
            Field f1 = ap2Arg1Field;
            // argument2 is stored before argument1, so a non-null argument1 cache implies
            // argument2 is already resolved.
            if (f1 == null) {
               f1 = resolveField(cls, "f_208398_", "argument1");
               ap2Arg2Field = resolveField(cls, "f_208399_", "argument2");
               ap2Arg1Field = f1;
            }
            return isHeightInvariant(readDensity(df, f1), memo)
               && isHeightInvariant(readDensity(df, ap2Arg2Field), memo);
         }
         case MUL_OR_ADD -> {
            Field f = mulOrAddInputField;
            if (f == null) { f = resolveField(cls, "f_208747_", "input"); mulOrAddInputField = f; }
            return isHeightInvariant(readDensity(df, f), memo);
         }
         case RANGE_CHOICE -> {
            Field f = rangeInputField;
            // The input field is stored last, after both branch fields, for the same visibility
            // reason as ShiftedNoise.
            if (f == null) {
               f = resolveField(cls, "f_208823_", "input");
               rangeInField = resolveField(cls, "f_208826_", "whenInRange");
               rangeOutField = resolveField(cls, "f_208827_", "whenOutOfRange");
               rangeInputField = f;
            }
            // The selecting input must be invariant too, because a height-dependent selector could
            // switch branches as blockY changes.
            return isHeightInvariant(readDensity(df, f), memo)
               && isHeightInvariant(readDensity(df, rangeInField), memo)
               && isHeightInvariant(readDensity(df, rangeOutField), memo);
         }
      }

      // This check runs after the name switch; the spline is invariant only when all three
      // accessor children are.
      if (df instanceof DensityFunctions.TerrainShaperSpline spline) {
         return isHeightInvariant(spline.f_208995_(), memo)
            && isHeightInvariant(spline.f_208996_(), memo)
            && isHeightInvariant(spline.f_208997_(), memo);
      }

      // Any class not matched above is conservatively treated as height-dependent.
      return false;
   }

   /**
    * Searches only the class's own declared fields, with no superclass walk, and returns null when
    * neither name exists.
    */
   private static Field resolveField(Class<?> cls, String srgName, String officialName) {
      for (String name : new String[] { srgName, officialName }) {
         try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException ignored) {
         }
      }
      return null;
   }

   /**
    * Callers pass a fallback chosen to fail the invariance test, so a missing field or an access
    * failure never marks a function invariant.
    */
   private static double readDouble(Object df, Field field, double fallback) {
      if (field == null) return fallback;
      try {
         return field.getDouble(df);
      } catch (IllegalAccessException e) {
         return fallback;
      }
   }

   /**
    * A non-DensityFunction value and an access failure both become null, which isHeightInvariant
    * reports as false.
    */
   private static DensityFunction readDensity(Object df, Field field) {
      if (field == null) return null;
      try {
         Object value = field.get(df);
         return value instanceof DensityFunction f ? f : null;
      } catch (IllegalAccessException e) {
         return null;
      }
   }
}
