// Stand-in for Thermal Foundation (cofh.thermal.lib.util.recipes.internal.IDynamoFuel): only the members the mod uses.
package cofh.thermal.lib.util.recipes.internal;

public interface IDynamoFuel {
    int getEnergy();
}
