// Stand-in for Minecraft's ItemLore: only the members that the mod calls.
package net.minecraft.world.item.component;

public record ItemLore(java.util.List<net.minecraft.network.chat.Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(java.util.List.of());

    public ItemLore withLineAdded(net.minecraft.network.chat.Component line) {
        java.util.List<net.minecraft.network.chat.Component> l = new java.util.ArrayList<>(lines);
        l.add(line);
        return new ItemLore(l);
    }
}
