// Stand-in for CraftTweaker (com.blamejared.crafttweaker.api.action.recipe.generic.ActionRemoveGenericRecipeByOutput): only the members the mod uses.
package com.blamejared.crafttweaker.api.action.recipe.generic;

import com.blamejared.crafttweaker.api.action.base.IAction;
import com.blamejared.crafttweaker.api.ingredient.IIngredient;
import com.blamejared.crafttweaker.api.item.MCItemStack;
import com.blamejared.crafttweaker.api.recipe.RecipeList;

import java.util.List;

public class ActionRemoveGenericRecipeByOutput implements IAction {
    private final List<RecipeList<?>> lists;
    private final IIngredient output;

    public ActionRemoveGenericRecipeByOutput(List<RecipeList<?>> lists, IIngredient output) {
        this.lists = lists;
        this.output = output;
    }

    @Override
    public void apply() {
        for (RecipeList<?> list : lists) {
            list.removeByRecipeTest(recipe -> output.matches(new MCItemStack(recipe.m_8043_())));
        }
    }
}
