/*
 * Forces Forge's cancelability query on AttachCapabilitiesEvent to a fixed answer, overriding
 * whatever the Event base class would report.
 */
package dev.syrelin.vhaccelerator.mixin.backport.modernfix.capability;

import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(AttachCapabilitiesEvent.class)
public abstract class AttachCapabilitiesEventMixin extends Event {

    /**
     * Marks capability attach events as never cancelable.
     */
    @Override
    public boolean isCancelable() {
        return false;
    }
}
