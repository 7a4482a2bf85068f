// Stand-in for Minecraft 1.18.2 (net.minecraft.world.item.crafting.Ingredient): only the members the mod uses.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(Stream.empty());
    private final Ingredient.Value[] f_43902_;
    @Nullable
    private ItemStack[] f_43903_;

    protected Ingredient(Stream<? extends Ingredient.Value> values) {
        this.f_43902_ = values.toArray(Ingredient.Value[]::new);
    }

    public static Ingredient m_43929_(ItemLike... items) {
        // Keeps empty stacks such as air as values, where Minecraft drops them first, so there an
        // air-only ingredient is empty.
        return new Ingredient(Arrays.stream(items).map(item -> new ItemValue(new ItemStack(item))));
    }

    public static Ingredient m_204132_(TagKey<Item> tag) {
        return new Ingredient(Stream.of(new TagValue(tag)));
    }

    public ItemStack[] m_43908_() {
        if (this.f_43903_ == null) {
            this.f_43903_ = Arrays.stream(this.f_43902_).flatMap(value -> value.m_6223_().stream()).distinct().toArray(ItemStack[]::new);
        }
        return this.f_43903_;
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (m_43947_()) {
            return stack.m_41619_();
        }
        for (ItemStack candidate : m_43908_()) {
            if (candidate.m_41720_() == stack.m_41720_()) {
                return true;
            }
        }
        return false;
    }

    public boolean m_43947_() {
        return this.f_43902_.length == 0 && (this.f_43903_ == null || this.f_43903_.length == 0);
    }

    public boolean isVanilla() {
        return getClass() == Ingredient.class;
    }

    public JsonElement m_43942_() {
        if (this.f_43902_.length == 1) {
            return this.f_43902_[0].m_6544_();
        }
        JsonArray array = new JsonArray();
        for (Ingredient.Value value : this.f_43902_) {
            array.add(value.m_6544_());
        }
        return array;
    }

    public void m_43923_(FriendlyByteBuf buffer) {
        ItemStack[] stacks = m_43908_();
        buffer.m_130130_(stacks.length);
        for (ItemStack stack : stacks) {
            // Each stack goes out as name and count only, unlike Minecraft, which writes numeric
            // ids and tags and lets Forge serialize non-vanilla ingredients.
            writeStack(buffer, stack);
        }
    }

    static void writeStack(FriendlyByteBuf buffer, ItemStack stack) {
        buffer.writeBoolean(!stack.m_41619_());
        if (!stack.m_41619_()) {
            buffer.m_130072_(String.valueOf(stack.m_41720_().getRegistryName()), 32767);
            buffer.writeByte(stack.m_41613_());
        }
    }

    public interface Value {
        Collection<ItemStack> m_6223_();

        JsonObject m_6544_();
    }

    public static class ItemValue implements Ingredient.Value {
        private final ItemStack f_43951_;

        public ItemValue(ItemStack item) {
            this.f_43951_ = item;
        }

        @Override
        public Collection<ItemStack> m_6223_() {
            return List.of(this.f_43951_);
        }

        @Override
        public JsonObject m_6544_() {
            JsonObject json = new JsonObject();
            json.addProperty("item", String.valueOf(this.f_43951_.m_41720_().getRegistryName()));
            return json;
        }
    }

    public static class TagValue implements Ingredient.Value {
        private final TagKey<Item> f_43959_;

        public TagValue(TagKey<Item> tag) {
            this.f_43959_ = tag;
        }

        @Override
        public Collection<ItemStack> m_6223_() {
            return Registry.f_122827_.m_203612_().filter(pair -> pair.getFirst().equals(this.f_43959_))
                    .flatMap(pair -> pair.getSecond().m_203614_()).map(holder -> new ItemStack(holder.m_203334_())).toList();
        }

        @Override
        public JsonObject m_6544_() {
            JsonObject json = new JsonObject();
            json.addProperty("tag", this.f_43959_.f_203868_().toString());
            return json;
        }
    }
}
