/*
 * Writes a JSON snapshot of the server's recipes so two runs can be compared. execute runs the
 * capture, writes it pretty-printed under logs/vhaccelerator in the game directory and reports the
 * file name. snapshot records per recipe its serializer and type ids, classes, network bytes,
 * display result and ingredients, then per-type recipe order, all registry tags and hashes of the
 * script files. Errors are collected rather than aborting, and the snapshot is marked complete
 * only when none occurred.
 */
package dev.syrelin.vhaccelerator.diagnostics;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.fml.loading.FMLPaths;

/** Server recipe snapshot for manager/type differentials. */
public final class RecipeDifferentialDump {
    private RecipeDifferentialDump() {}

    public static int execute(CommandSourceStack source) {
        try {
            // Failing this guard throws into the catch below, so the caller gets the failure
            // message and a 0 result instead of a partial capture.
            if (!source.m_81377_().m_18695_()) {
                throw new IllegalStateException("Recipe snapshots require the server thread");
            }
            JsonObject dump = snapshot(source);
            Path directory = FMLPaths.GAMEDIR.get().resolve("logs/vhaccelerator");
            Files.createDirectories(directory);
            // Millisecond time plus a random UUID gives each run its own name, and CREATE_NEW
            // makes the write fail rather than overwrite if that name already exists.
            Path output = directory.resolve("recipe-dump-" + System.currentTimeMillis()
                    + "-" + UUID.randomUUID() + ".json");
            Files.writeString(
                    output,
                    new GsonBuilder().setPrettyPrinting().create().toJson(dump)
                            + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE
            );
            source.m_81354_(new TextComponent("[VH Accelerator] Recipe snapshot: "
                    + output.getFileName() + " (capture complete="
                    + dump.get("complete") + ")"), false);
            // The command result is 1 only for a complete capture; a snapshot written with errors
            // still returns 0.
            return dump.get("complete").getAsBoolean() ? 1 : 0;
        } catch (Exception | LinkageError e) {
            VHAccelerator.LOGGER.warn("Recipe differential snapshot failed: {}", e.toString());
            source.m_81352_(new TextComponent("[VH Accelerator] Recipe snapshot failed: "
                    + e.getClass().getSimpleName()));
            return 0;
        }
    }

    private static JsonObject snapshot(CommandSourceStack source) throws Exception {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        JsonObject run = new JsonObject();
        run.addProperty("timestamp", Instant.now().toString());
        run.addProperty("compareMode", VHAcceleratorConfig.compareModeEnabled());
        run.addProperty("indexedRemovalsConfigured",
                VHAcceleratorConfig.COMMON.indexCraftTweakerRecipeRemovals.get());
        root.add("run", run);
        root.addProperty("coverage", "NETWORK_AND_PUBLIC_VIEWS");
        root.addProperty("coverageNote",
                "Full serializer network bytes, ingredient views and typed result NBT; "
                        + "custom serializer server-only state is not generically observable.");
        JsonArray errors = new JsonArray();
        JsonArray uncovered = new JsonArray();

        JsonObject scripts = new JsonObject();
        Path scriptRoot = FMLPaths.GAMEDIR.get().resolve("scripts");
        // A missing scripts directory is recorded as an error, which marks the whole snapshot
        // incomplete.
        if (!Files.isDirectory(scriptRoot)) {
            errors.add("scripts directory is missing");
        } else {
            try (Stream<Path> paths = Files.walk(scriptRoot)) {
                // Paths are sorted and keyed relative to the root with forward slashes, so the
                // same scripts give the same keys and order on any platform; each value is the
                // lower-case hex SHA-256 of the file bytes.
                for (Path path : paths.filter(Files::isRegularFile).sorted().toList()) {
                    scripts.addProperty(
                            scriptRoot.relativize(path).toString().replace('\\', '/'),
                            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                                    .digest(Files.readAllBytes(path)))
                    );
                }
            }
        }
        root.add("scripts", scripts);

        RecipeManager manager = source.m_81377_().m_129894_();
        JsonArray recipes = new JsonArray();
        for (ResourceLocation id : manager.m_44073_().toList()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id.toString());
            // Each recipe has its own try: a failure adds an error line, and the entry is still
            // added with the fields set before the failure, at least its id.
            try {
                Recipe<?> recipe = manager.m_44043_(id).orElseThrow();
                RecipeSerializer<?> serializer = recipe.m_7707_();
                String serializerId = Objects.requireNonNull(
                        Registry.f_122865_.m_7981_(serializer)).toString();
                entry.addProperty("serializer", serializerId);
                entry.addProperty("serializerClass", serializer.getClass().getName());
                entry.addProperty("class", recipe.getClass().getName());
                entry.addProperty("type", Objects.requireNonNull(
                        Registry.f_122864_.m_7981_(recipe.m_6671_())).toString());
                entry.addProperty("group", recipe.m_6076_());
                entry.addProperty("special", recipe.m_5598_());
                entry.addProperty("network", networkRecipe(serializer, recipe));
                entry.add("displayResult", stack(recipe.m_8043_()));

                JsonArray ingredients = new JsonArray();
                for (Ingredient ingredient : recipe.m_7527_()) {
                    JsonObject value = new JsonObject();
                    value.addProperty("class", ingredient.getClass().getName());
                    value.add("json", ingredient.m_43942_());
                    // The buffer is released in finally so a throwing write does not leave it
                    // allocated.
                    FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
                    try {
                        ingredient.m_43923_(buffer);
                        value.addProperty("network", bytes(buffer));
                    } finally {
                        buffer.release();
                    }
                    JsonArray candidates = new JsonArray();
                    for (ItemStack item : ingredient.m_43908_()) candidates.add(stack(item));
                    value.add("candidates", candidates);
                    ingredients.add(value);
                }
                entry.add("ingredients", ingredients);
                // A recipe counts as uncovered when either its serializer class or its recipe
                // class lies outside the net.minecraft.world.item.crafting package; this list does
                // not affect complete.
                if (!serializer.getClass().getName().startsWith("net.minecraft.world.item.crafting.")
                        || !recipe.getClass().getName().startsWith("net.minecraft.world.item.crafting.")) {
                    uncovered.add(id + " (" + serializerId + ")");
                }
            } catch (Exception | LinkageError e) {
                errors.add(id + ": " + e.getClass().getName() + ": " + e.getMessage());
            }
            recipes.add(entry);
        }
        root.add("recipes", recipes);

        JsonObject typeOrder = new JsonObject();
        for (Map.Entry<ResourceKey<RecipeType<?>>, RecipeType<?>> typeEntry
                : Registry.f_122864_.m_6579_()) {
            JsonArray ids = new JsonArray();
            for (Recipe<?> recipe : allRecipes(manager, typeEntry.getValue())) {
                ids.add(recipe.m_6423_().toString());
            }
            // Types with no recipes are left out, so typeOrder holds only non-empty lists, each in
            // the order the manager returns for that type.
            if (ids.size() != 0) {
                typeOrder.add(typeEntry.getKey().m_135782_().toString(), ids);
            }
        }
        root.add("typeOrder", typeOrder);

        JsonObject tags = new JsonObject();
        for (RegistryAccess.RegistryEntry<?> registry
                : source.m_81377_().m_206579_().m_206193_().toList()) {
            tags.add(registry.f_206233_().m_135782_().toString(), tags(registry.f_206234_()));
        }
        root.add("tags", tags);
        root.add("errors", errors);
        root.add("uncoveredServerSemantics", uncovered);
        // complete depends only on errors; uncovered recipes do not lower it, and
        // hiddenServerStateProven is always false.
        root.addProperty("complete", errors.size() == 0);
        root.addProperty("hiddenServerStateProven", false);
        return root;
    }

    @SuppressWarnings("unchecked")
    private static List<Recipe<?>> allRecipes(RecipeManager manager, RecipeType<?> type) {
        // The cast through List<?> changes only the static element type; no element is checked or
        // copied.
        return (List<Recipe<?>>) (List<?>) manager.m_44013_(type);
    }

    /**
     * Maps each tag name to the ids of its entries in the order the tag yields them; an entry with
     * no id throws through requireNonNull.
     */
    private static <T> JsonObject tags(Registry<T> registry) {
        JsonObject result = new JsonObject();
        registry.m_203612_().forEach(pair -> {
            JsonArray values = new JsonArray();
            pair.getSecond().m_203614_().forEach(holder ->
                    values.add(Objects.requireNonNull(
                            registry.m_7981_(holder.m_203334_())).toString()));
            result.add(pair.getFirst().f_203868_().toString(), values);
        });
        return result;
    }

    private static JsonElement stack(ItemStack stack) {
        JsonObject result = new JsonObject();
        result.addProperty("item", Objects.requireNonNull(
                Registry.f_122827_.m_7981_(stack.m_41720_())).toString());
        result.addProperty("count", stack.m_41613_());
        // The NBT gathered into a fresh CompoundTag is encoded with its types, so numeric kinds
        // and float bits compare exactly between runs.
        result.add("nbt", TypedNbtJson.encode(stack.m_41739_(new CompoundTag())));
        return result;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String networkRecipe(RecipeSerializer serializer, Recipe<?> recipe) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            serializer.m_6178_(buffer, recipe);
            return bytes(buffer);
        } finally {
            buffer.release();
        }
    }

    /**
     * Reads from readerIndex with an absolute get, so the buffer's indices stay unchanged; e.g.
     * bytes 0x01 0xAB give "01ab".
     */
    private static String bytes(FriendlyByteBuf buffer) {
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
