// Stand-in for CraftTweaker (com.blamejared.crafttweaker.api.action.recipe.ActionRemoveRecipeByOutput): only the members the mod uses.
package com.blamejared.crafttweaker.api.action.recipe;

import com.blamejared.crafttweaker.api.action.base.IAction;
import com.blamejared.crafttweaker.api.ingredient.IIngredient;
import com.blamejared.crafttweaker.api.item.MCItemStack;
import com.blamejared.crafttweaker.api.recipe.RecipeList;

public class ActionRemoveRecipeByOutput implements IAction {
    private final RecipeList<?> list;
    private final IIngredient output;

    public ActionRemoveRecipeByOutput(RecipeList<?> list, IIngredient output) {
        this.list = list;
        this.output = output;
    }

    @Override
    public void apply() {
        list.removeByRecipeTest(recipe -> output.matches(new MCItemStack(recipe.m_8043_())));
    }
}
