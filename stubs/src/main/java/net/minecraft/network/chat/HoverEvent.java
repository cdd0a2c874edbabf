// Stand-in for Minecraft's HoverEvent: only the members that the mod calls.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }

    record ShowItem(net.minecraft.world.item.ItemStackTemplate item) implements HoverEvent {
    }
}
