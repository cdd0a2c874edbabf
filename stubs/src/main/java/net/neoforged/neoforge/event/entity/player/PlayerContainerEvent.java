// Stand-in for NeoForge's PlayerContainerEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.player;

/** A player opens or closes a container menu. */
public abstract class PlayerContainerEvent extends PlayerEvent {
    private final net.minecraft.world.inventory.AbstractContainerMenu container;

    protected PlayerContainerEvent(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.inventory.AbstractContainerMenu container) {
        super(player);
        this.container = container;
    }

    public net.minecraft.world.inventory.AbstractContainerMenu getContainer() {
        return container;
    }

    public static class Open extends PlayerContainerEvent {
        public Open(net.minecraft.world.entity.player.Player player, net.minecraft.world.inventory.AbstractContainerMenu container) {
            super(player, container);
        }
    }

    public static class Close extends PlayerContainerEvent {
        public Close(net.minecraft.world.entity.player.Player player, net.minecraft.world.inventory.AbstractContainerMenu container) {
            super(player, container);
        }
    }
}
