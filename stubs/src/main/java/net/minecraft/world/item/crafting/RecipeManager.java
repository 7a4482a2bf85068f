// Stand-in for Minecraft 1.18.2 (net.minecraft.world.item.crafting.RecipeManager): only the members the mod uses.
package net.minecraft.world.item.crafting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

public class RecipeManager implements PreparableReloadListener {
    private Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> f_44007_ = new HashMap<>();
    private Map<ResourceLocation, Recipe<?>> f_199900_ = new HashMap<>();

    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        return m_44054_(type).values().stream().flatMap(recipe -> type.m_44115_(recipe, level, container).stream()).findFirst();
    }

    public <T extends Recipe<?>> List<T> m_44013_(RecipeType<T> type) {
        return List.copyOf(m_44054_(type).values());
    }

    @SuppressWarnings("unchecked")
    private <T extends Recipe<?>> Map<ResourceLocation, T> m_44054_(RecipeType<T> type) {
        return (Map<ResourceLocation, T>) (Map<ResourceLocation, ?>) this.f_44007_.getOrDefault(type, Map.of());
    }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(this.f_199900_.get(id));
    }

    public Stream<ResourceLocation> m_44073_() {
        return this.f_44007_.values().stream().flatMap(map -> map.keySet().stream());
    }

    public void m_44024_(Iterable<Recipe<?>> recipes) {
        this.f_44007_ = new HashMap<>();
        this.f_199900_ = new HashMap<>();
        for (Recipe<?> recipe : recipes) {
            Map<ResourceLocation, Recipe<?>> byType = this.f_44007_.computeIfAbsent(recipe.m_6671_(), type -> new HashMap<>());
            if (byType.putIfAbsent(recipe.m_6423_(), recipe) != null) {
                throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.m_6423_());
            }
            this.f_199900_.put(recipe.m_6423_(), recipe);
        }
    }

    @Override
    public CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
            ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(List::<Recipe<?>>of, backgroundExecutor).thenCompose(barrier::m_6769_)
                .thenAcceptAsync(this::m_44024_, gameExecutor);
    }
}
