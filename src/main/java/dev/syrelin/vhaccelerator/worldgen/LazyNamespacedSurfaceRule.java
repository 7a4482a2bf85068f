/*
 * Builds surface rules on demand. Each call resolves the current biome, uses the rule compiled for
 * that biome key's namespace, and falls back to a base rule when no namespace rule exists or it
 * returns null. The base rule is compiled the first time it is needed. Namespace resolution
 * results, including a missing source, are cached per namespace string, and the last biome holder
 * is cached together with its rule.
 */
package dev.syrelin.vhaccelerator.worldgen;

import dev.syrelin.vhaccelerator.mixin.worldgen.SurfaceRulesContextBiomeAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Surface rule that dispatches on the namespace of the current biome's key. The rule source for a
 * namespace is compiled only the first time that namespace is seen, then memoized by namespace
 * string. When the namespace rule is absent or yields {@code null}, the lazily compiled base rule
 * is used.
 *
 * <p>The last {@code Holder<Biome>} (compared by identity) and its resolved rule are kept, so
 * consecutive calls in the same biome skip the namespace lookup.
 */
public final class LazyNamespacedSurfaceRule implements SurfaceRules.SurfaceRule {
   /**
    * Sentinel for namespaces without a rule; it is distinct from null, so compiledRules can tell a
    * cached miss from a key that was never looked up, and it is never invoked.
    */
   private static final SurfaceRules.SurfaceRule NO_NAMESPACE_RULE = (x, y, z) -> null;

   private final SurfaceRules.Context context;
   private final Supplier<Holder<Biome>> overrideBiomeSupplier;
   private final SurfaceRules.RuleSource baseSource;
   private final Map<String, SurfaceRules.RuleSource> sources;
   private final Map<String, SurfaceRules.SurfaceRule> compiledRules;

   private SurfaceRules.SurfaceRule baseRule;
   private Holder<Biome> lastBiome;
   private SurfaceRules.SurfaceRule lastNamespaceRule;

   public LazyNamespacedSurfaceRule(SurfaceRules.Context context, SurfaceRules.RuleSource baseSource, Map<String, SurfaceRules.RuleSource> sources) {
      this(null, context, baseSource, sources);
   }

   /**
    * When overrideBiomeSupplier is non-null, it replaces the context's biome supplier on every
    * lookup.
    */
   LazyNamespacedSurfaceRule(Supplier<Holder<Biome>> overrideBiomeSupplier, SurfaceRules.Context context, SurfaceRules.RuleSource baseSource, Map<String, SurfaceRules.RuleSource> sources) {
      this.overrideBiomeSupplier = overrideBiomeSupplier;
      this.context = context;
      this.baseSource = baseSource;
      this.sources = sources;
      this.compiledRules = new HashMap<>(4);
      WorldgenOptMetrics.recordTerraBlenderRuleCreated(sources != null ? sources.size() : 0);
   }

   @Override
   @Nullable
   public BlockState m_183550_(int x, int y, int z) {
      // The context's supplier is fetched on each call rather than in the constructor, so the
      // biome current at call time is used.
      Supplier<Holder<Biome>> biomeSupplier = this.overrideBiomeSupplier != null
         ? this.overrideBiomeSupplier
         : ((SurfaceRulesContextBiomeAccessor) (Object) this.context).vha$biome();
      Holder<Biome> biome = biomeSupplier.get();
      SurfaceRules.SurfaceRule nsRule;
      // Holders are compared by identity. On the first call lastBiome is null, so a null biome
      // reuses the null lastNamespaceRule and goes straight to the base rule.
      if (biome == this.lastBiome) {
         nsRule = this.lastNamespaceRule;
      } else {
         nsRule = this.resolveNamespaceRule(biome);
         this.lastBiome = biome;
         this.lastNamespaceRule = nsRule;
      }

      BlockState state = null;
      if (nsRule != null && nsRule != NO_NAMESPACE_RULE) {
         state = nsRule.m_183550_(x, y, z);
      }
      // Covers both a missing namespace rule and a namespace rule that returns null at this
      // position.
      if (state == null) {
         SurfaceRules.SurfaceRule base = this.baseRule;
         if (base == null) {
            base = this.baseSource.apply(this.context);
            this.baseRule = base;
         }
         state = base.m_183550_(x, y, z);
      }
      return state;
   }

   private SurfaceRules.SurfaceRule resolveNamespaceRule(Holder<Biome> biome) {
      // These early returns are not written to compiledRules; they are only remembered through
      // lastBiome.
      if (biome == null || this.sources == null || this.sources.isEmpty()) {
         return NO_NAMESPACE_RULE;
      }
      Optional<ResourceKey<Biome>> keyOpt = biome.m_203543_();
      if (keyOpt.isEmpty()) {
         return NO_NAMESPACE_RULE;
      }
      String namespace = keyOpt.get().m_135782_().m_135827_();
      SurfaceRules.SurfaceRule compiled = this.compiledRules.get(namespace);
      if (compiled != null) {
         return compiled;
      }
      SurfaceRules.RuleSource source = this.sources.get(namespace);
      if (source == null) {
         // A namespace with no source is cached as the sentinel, so sources is consulted only once
         // per namespace.
         this.compiledRules.put(namespace, NO_NAMESPACE_RULE);
         return NO_NAMESPACE_RULE;
      }
      SurfaceRules.SurfaceRule built = source.apply(this.context);
      // A source that compiles to null is stored as the sentinel, so it is never compiled a second
      // time.
      SurfaceRules.SurfaceRule stored = built != null ? built : NO_NAMESPACE_RULE;
      this.compiledRules.put(namespace, stored);
      WorldgenOptMetrics.recordTerraBlenderNamespaceCompiled();
      return stored;
   }
}
