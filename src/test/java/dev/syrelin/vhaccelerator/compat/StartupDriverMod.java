/*
 * The mod constructor drives the Selene path. It creates a dynamic pack, registers it on the mod
 * bus and posts an AddPackFindersEvent itself so the finder listener runs. It then adds one
 * resource and one root resource. It also adds a Forge-bus listener that, on each server data
 * reload, adds a reload listener, which waits on the barrier and then runs reload on the game
 * executor. reload writes and loads a KubeJS server script, posts a recipe event that removes
 * driver:a, and runs one CraftTweaker script action, so each observed startup operation happens
 * once per reload.
 */
package dev.syrelin.vhaccelerator.compat;

import com.blamejared.crafttweaker.impl.script.ScriptReloadListener;
import com.blamejared.crafttweaker.impl.script.scriptrun.ScriptRunManager;
import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.recipe.RecipeEventJS;
import dev.latvian.mods.kubejs.recipe.filter.IDFilter;
import dev.latvian.mods.kubejs.script.ScriptManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mehvahdjukaar.selene.resourcepack.DynamicResourcePack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.openzen.zenscript.codemodel.SemanticModule;

/**
 * Does at startup what Selene, KubeJS and CraftTweaker do in the game: Selene registers its
 * dynamic pack and generates resources while mods are constructed; KubeJS loads its server scripts
 * and posts the recipe event, and CraftTweaker runs its scripts, in a server data reload listener.
 */
@Mod("startupdriver")
public class StartupDriverMod {
    public StartupDriverMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        DynamicResourcePack pack = new DynamicResourcePack();
        pack.registerPack(modBus);
        // Forge posts this on every mod bus when it builds the pack repository.
        modBus.post(new AddPackFindersEvent());
        // The two-byte "{}" payload is what the startup report's reportedPayloadBytes for
        // selene.resource.generated is checked against.
        pack.addBytes(new ResourceLocation("driver", "lang/en_us.json"), "{}".getBytes());
        // A root resource alongside the namespaced one, so both the resource and the root
        // generation spans are recorded.
        pack.addRootResource("pack.mcmeta", "{\"pack\":{}}".getBytes());
        MinecraftForge.EVENT_BUS.addListener((AddReloadListenerEvent event) -> {
            // The recipe manager is taken from the event's server resources, so reload works on
            // the manager of that same reload.
            RecipeManager recipes = event.getServerResources().recipeManager();
            // The work is chained on the future from barrier.m_6769_(null) and runs on the game
            // executor; the other reload arguments are unused.
            event.addListener((barrier, manager, prepare, apply, background, game) ->
                    barrier.m_6769_(null).thenRunAsync(() -> reload(recipes), game));
        });
    }

    private static void reload(RecipeManager recipes) {
        try {
            // createDirectories returns the path and does not fail when it already exists, so
            // every reload overwrites the same recipes.js.
            Path scripts = Files.createDirectories(FMLPaths.GAMEDIR.get().resolve("kubejs/server_scripts"));
            Files.writeString(scripts.resolve("recipes.js"), "onEvent('recipes', event => event.remove({id: 'driver:a'}))");
            new ScriptManager(scripts).load();
            ResourceLocation id = new ResourceLocation("driver", "a");
            // The removal is also registered directly as a SCRIPTS callback, then cleared after
            // the post so that a later reload does not add a second one.
            RecipeEventJS.SCRIPTS.add(event -> event.remove(new IDFilter(id)));
            // Map.of is immutable, so the recipes are copied into a HashMap that the removal of
            // driver:a can change.
            new RecipeEventJS().post(recipes, new HashMap<>(Map.of(id, new JsonObject())));
            RecipeEventJS.SCRIPTS.clear();
            // The module's single statement applies an empty action through the run manager, so
            // one CraftTweaker action is recorded.
            new ScriptReloadListener().reload(recipes, new SemanticModule("driver.zs",
                    List.of(() -> ScriptRunManager.INSTANCE.applyAction(() -> { }))));
        } catch (Exception failure) {
            // Any failure is rethrown unchecked because the Runnable passed to thenRunAsync cannot
            // throw checked exceptions; the reload future then completes exceptionally.
            throw new IllegalStateException(failure);
        }
    }
}
