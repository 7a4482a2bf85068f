// Stand-in for Minecraft 1.18.2 (net.minecraft.server.ReloadableServerResources): only the members the mod uses.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.commands.Commands;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;

public class ReloadableServerResources {
    private final Commands commands;
    private final RecipeManager recipes = new RecipeManager();

    public ReloadableServerResources(Commands.CommandSelection selection) {
        this.commands = new Commands(selection);
    }

    /**
     * Only recipes and mod listeners reload here; Minecraft also reloads tags, loot tables, item
     * modifiers, predicates, functions and advancements.
     */
    public static CompletableFuture<ReloadableServerResources> loadResources(ResourceManager manager, Commands.CommandSelection selection,
            Executor backgroundExecutor, Executor gameExecutor) {
        ReloadableServerResources resources = new ReloadableServerResources(selection);
        AddReloadListenerEvent event = new AddReloadListenerEvent(resources);
        MinecraftForge.EVENT_BUS.post(event);
        // The vanilla listeners first, then those the mods added.
        List<PreparableReloadListener> listeners = new ArrayList<>(List.of(resources.recipes));
        listeners.addAll(event.getListeners());
        return SimpleReloadInstance.create(manager, listeners, backgroundExecutor, gameExecutor, CompletableFuture.completedFuture(null), false)
                .done().thenApply(ignored -> resources);
    }

    public Commands commands() {
        return this.commands;
    }

    public RecipeManager recipeManager() {
        return this.recipes;
    }
}
