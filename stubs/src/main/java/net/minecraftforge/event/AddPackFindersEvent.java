// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.event.AddPackFindersEvent): only the members the mod uses.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/**
 * Empty, unlike Forge's, which carries the pack type and addRepositorySource.
 */
public class AddPackFindersEvent extends Event {
}
