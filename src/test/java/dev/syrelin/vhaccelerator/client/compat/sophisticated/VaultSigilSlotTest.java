/*
 * Checks what the storage screen draws behind slot 0 when the slot's memorized stack or filter
 * item is the_vault:raid_sigil. render builds a one-slot menu and puts the given stacks into its
 * memorizedStacks and slotFilterItems maps. It then clears the RenderSystem.DRAWN recording, calls
 * renderSlotBackground once and returns a copy of what was drawn, so each case sees only its own
 * draw lines. An untagged sigil gives a fill plus a raised blit. Every other combination gives
 * only the single DEFAULT blit.
 */
package dev.syrelin.vhaccelerator.client.compat.sophisticated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.syrelin.vhaccelerator.TestLaunch;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedcore.client.gui.StorageScreenBase;
import net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase;
import org.junit.jupiter.api.Test;

class VaultSigilSlotTest {
    /**
     * Shader and texture text that ends every recorded blit line, shared by the default and the
     * sigil expectations.
     */
    private static final String TEXTURE = " shader=position_tex texture=sophisticatedcore:textures/gui/gui_controls.png";
    /**
     * The exact line drawn when no sigil case applies: z 0, uv at the origin, depth test on and
     * blending off.
     */
    private static final String DEFAULT = "blit 8,18,0 size 16x16 uv 0.0,0.0" + TEXTURE + " depth=true blend=false";

    /**
     * Builds a stack of a fresh Item named namespace:path; with tagged set, a compound holding
     * byte tier 3 is passed to m_41751_, which the tests use to show that a tagged sigil keeps the
     * default.
     */
    private static ItemStack stack(String namespace, String path, boolean tagged) {
        ItemStack stack = new ItemStack(new Item(new Item.Properties()).setRegistryName(new ResourceLocation(namespace, path)));
        if (tagged) {
            CompoundTag tag = new CompoundTag();
            tag.m_128344_("tier", (byte) 3);
            stack.m_41751_(tag);
        }
        return stack;
    }

    // Renders slot 0's background with this memorized stack (null: none) and filter item; returns what was drawn.
    private static List<String> render(ItemStack memorized, ItemStack filter) {
        StorageContainerMenuBase<?> menu = new StorageContainerMenuBase<>(1);
        // A null memorized stack leaves the map without an entry for slot 0, which is how the
        // tests model a slot with nothing memorized.
        if (memorized != null) {
            menu.memorizedStacks.put(0, memorized);
        }
        menu.slotFilterItems.put(0, filter);
        // The recording is global, so it is cleared before drawing or lines from earlier renders
        // would be counted.
        RenderSystem.DRAWN.clear();
        // The slot sits at 8,18 and the same x and y are passed, so every expected line starts at
        // 8,18 and the fill ends 16 pixels on, at 24,34.
        new StorageScreenBase<>(menu).renderSlotBackground(new PoseStack(), new Slot(null, 0, 8, 18), 8, 18);
        // Copied, so the next render's clear cannot empty a list a test still holds.
        return List.copyOf(RenderSystem.DRAWN);
    }

    @Test
    void anNbtlessVaultSigilSlotDrawsThePlaceholderAndFrame() throws Exception {
        TestLaunch.client("", "");
        List<String> drawn = render(stack("the_vault", "raid_sigil", false), ItemStack.f_41583_);
        // Exactly two draws: the fill over the slot area, then a blit at z 100 with a different
        // uv, depth test off and blending on.
        assertEquals(2, drawn.size());
        assertTrue(drawn.get(0).startsWith("fill 8,18 to 24,34 color 808b8b8b "));
        assertEquals("blit 8,18,100 size 16x16 uv 0.30078125,0.0" + TEXTURE + " depth=false blend=true", drawn.get(1));
    }

    @Test
    void aSigilFilterCountsOnlyWithoutAMemorizedStackAndOtherSlotsKeepTheDefault() throws Exception {
        TestLaunch.client("", "");
        // A sigil as the filter item, with no memorized stack, also takes the two-draw path.
        assertEquals(2, render(null, stack("the_vault", "raid_sigil", false)).size());
        // A tagged sigil, another the_vault item, the same path under another namespace, and a
        // memorized stone whose filter is a sigil all fall back to the default blit.
        assertEquals(List.of(DEFAULT), render(stack("the_vault", "raid_sigil", true), ItemStack.f_41583_));
        assertEquals(List.of(DEFAULT), render(stack("the_vault", "vault_crystal", false), ItemStack.f_41583_));
        assertEquals(List.of(DEFAULT), render(stack("othermod", "raid_sigil", false), ItemStack.f_41583_));
        assertEquals(List.of(DEFAULT), render(stack("minecraft", "stone", false), stack("the_vault", "raid_sigil", false)));
        assertEquals(List.of(DEFAULT), render(null, ItemStack.f_41583_));
    }
}
