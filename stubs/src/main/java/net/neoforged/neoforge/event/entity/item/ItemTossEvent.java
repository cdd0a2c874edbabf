// Stand-in for NeoForge's ItemTossEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.item;

/** A player throws an item out; cancelling keeps it from landing in the world. */
public class ItemTossEvent extends net.neoforged.neoforge.event.entity.EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
    private final net.minecraft.world.entity.item.ItemEntity item;
    private final net.minecraft.world.entity.player.Player player;

    public ItemTossEvent(net.minecraft.world.entity.item.ItemEntity item, net.minecraft.world.entity.player.Player player) {
        super(item);
        this.item = item;
        this.player = player;
    }

    @Override
    public net.minecraft.world.entity.item.ItemEntity getEntity() { return item; }

    public net.minecraft.world.entity.player.Player getPlayer() { return player; }
}
