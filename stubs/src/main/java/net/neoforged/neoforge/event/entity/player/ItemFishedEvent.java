// Stand-in for NeoForge's ItemFishedEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

/** A player reels in a catch; cancelling keeps the catch in the water. */
public class ItemFishedEvent extends PlayerEvent implements ICancellableEvent {
    public ItemFishedEvent(Player player) {
        super(player);
    }
}
