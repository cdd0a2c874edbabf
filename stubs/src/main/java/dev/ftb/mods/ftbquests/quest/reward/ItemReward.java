// Stand-in for the FTB mods's ItemReward: only the members that the mod calls.
package dev.ftb.mods.ftbquests.quest.reward;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** A quest reward that gives an item. */
public class ItemReward {
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final long id = NEXT_ID.incrementAndGet();
    private final ItemStack item;

    public ItemReward(ItemStack item) {
        this.item = item.copy();
    }

    public long id() { return id; }

    public ItemStack getItem() { return item; }

    /** Gives a copy of the item to the player. */
    public void claim(ServerPlayer player, boolean notify) {
        // The notify flag is ignored here; FTB Quests uses it to show the player the reward.
        player.getInventory().add(item.copy());
    }
}
