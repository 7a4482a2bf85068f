// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.registries.ObjectHolderRef): only the members the mod uses.
package net.minecraftforge.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

// Binds a static field to the entry injectedObject of registry (an @ObjectHolder field).
public class ObjectHolderRef implements Consumer<Predicate<ResourceLocation>> {
    private final Field field;
    private final ResourceLocation injectedObject;
    private final boolean isValid;
    private final ForgeRegistry<?> registry;

    public ObjectHolderRef(Field field, ResourceLocation injectedObject, ForgeRegistry<?> registry) {
        this.field = field;
        this.injectedObject = injectedObject;
        this.registry = registry;
        this.isValid = Modifier.isStatic(field.getModifiers()) && field.trySetAccessible();
    }

    @Override
    public void accept(Predicate<ResourceLocation> filter) {
        if (!isValid || !filter.test(registry.getRegistryName())) return;
        try {
            // Forge leaves the field unchanged when the entry is not registered; this stub always
            // assigns whatever getValue returns.
            field.set(null, registry.getValue(injectedObject));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot bind object holder " + field, e);
        }
    }
}
