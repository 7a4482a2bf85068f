// Stand-in for CraftTweaker (com.blamejared.crafttweaker.impl.script.RecipeManagerScriptLoader): only the members the mod uses.
package com.blamejared.crafttweaker.impl.script;

import com.blamejared.crafttweaker.impl.script.scriptrun.ScriptRun;
import com.blamejared.crafttweaker.impl.script.scriptrun.runner.ExecutingScriptRunner;
import com.blamejared.crafttweaker.mixin.common.access.recipe.AccessRecipeManager;
import com.blamejared.crafttweaker.platform.helper.IAccessibleElementsProvider;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

import org.openzen.zenscript.codemodel.SemanticModule;

public class RecipeManagerScriptLoader {
    public void loadScripts(RecipeManager manager, SemanticModule scripts) throws Exception {
        fixRecipeManager(manager);
        new ScriptRun(new ExecutingScriptRunner(scripts)).execute();
    }

    private void fixRecipeManager(RecipeManager manager) {
        AccessRecipeManager access = (AccessRecipeManager) manager;
        access.crafttweaker$setByName(new HashMap<>(access.crafttweaker$getByName()));
        Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> recipes = new HashMap<>(access.crafttweaker$getRecipes());
        recipes.replaceAll((type, map) -> {
            Map<ResourceLocation, Recipe<?>> copy = new HashMap<>(map);
            access.crafttweaker$getByName().putAll(copy);
            return copy;
        });
        access.crafttweaker$setRecipes(recipes);
        IAccessibleElementsProvider.INSTANCE.recipeManager(manager);
    }
}
