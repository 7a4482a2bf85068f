// Stand-in for Minecraft 1.18.2 (net.minecraft.world.item.crafting.RecipeManager): only the members the mod uses.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;

public class RecipeManager implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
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
        return CompletableFuture.supplyAsync(() -> load(manager), backgroundExecutor).thenCompose(barrier::m_6769_)
                .thenAcceptAsync(this::m_44024_, gameExecutor);
    }

    // Reads the data packs' recipes/*.json; this stand-in knows the crafting_shapeless type.
    private static List<Recipe<?>> load(ResourceManager manager) {
        List<Recipe<?>> recipes = new ArrayList<>();
        for (ResourceLocation file : manager.m_6540_("recipes", name -> name.endsWith(".json"))) {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring("recipes/".length(), path.length() - ".json".length()));
            try (Resource resource = manager.m_142591_(file); Reader reader = new InputStreamReader(resource.m_6679_(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (!json.get("type").getAsString().equals("minecraft:crafting_shapeless")) throw new JsonSyntaxException("Invalid or unsupported recipe type " + json.get("type"));
                // No ingredient count check, where Minecraft rejects zero or more than nine
                // ingredients.
                NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
                // Each entry is read as one item, so tag entries and item arrays, which Minecraft
                // accepts, fail here and the file is logged and skipped; Forge conditions and the
                // group are not read either.
                json.getAsJsonArray("ingredients").forEach(ingredient -> ingredients.add(Ingredient.m_43929_(item(ingredient.getAsJsonObject()))));
                JsonObject result = json.getAsJsonObject("result");
                recipes.add(new ShapelessRecipe(id, "", new ItemStack(item(result), result.has("count") ? result.get("count").getAsInt() : 1), ingredients));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}", id, e);
            }
        }
        return recipes;
    }

    private static Item item(JsonObject json) {
        ResourceLocation id = new ResourceLocation(json.get("item").getAsString());
        // Air passes this lookup, where Minecraft's item reading for results rejects it as an
        // invalid item.
        return Registry.f_122827_.m_6579_().stream().filter(entry -> entry.getKey().m_135782_().equals(id)).map(Map.Entry::getValue)
                .findFirst().orElseThrow(() -> new JsonSyntaxException("Unknown item '" + id + "'"));
    }
}
