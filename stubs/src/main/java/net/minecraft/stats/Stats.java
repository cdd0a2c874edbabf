// Stand-in for Minecraft's Stats: only the members that the mod calls.
package net.minecraft.stats;

public class Stats {
    public static final StatType<net.minecraft.resources.Identifier> CUSTOM = new StatType<>("custom");
    public static final StatType<net.minecraft.world.item.Item> ITEM_PICKED_UP = new StatType<>("picked_up");
    public static final net.minecraft.resources.Identifier PLAY_TIME = net.minecraft.resources.Identifier.withDefaultNamespace("play_time");
}
