// Stand-in for Minecraft's ItemCooldowns: how long each item still waits before it may be used again, in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    /** Per cooldown group (the group an item's use cooldown names) or per item, the start and end tick. */
    private final Map<Object, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(ItemStack stack) { return getCooldownPercent(stack, 0.0F) > 0.0F; }

    /** What the stack's cooldown is kept under: the group its use cooldown names, else its item. */
    private static Object group(ItemStack stack) {
        net.minecraft.world.item.component.UseCooldown uc = stack.get(net.minecraft.core.component.DataComponents.USE_COOLDOWN);
        // Without a cooldown group the key is the Item object itself, not the item's registry id
        // as in the game, so removeCooldown(Identifier) with an item's id does not reach it here.
        return uc != null && uc.cooldownGroup().isPresent() ? uc.cooldownGroup().get() : stack.getItem();
    }

    public float getCooldownPercent(ItemStack stack, float partialTick) {
        int[] c = cooldowns.get(group(stack));
        if (c == null) return 0.0F;
        float total = c[1] - c[0];
        float left = c[1] - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void addCooldown(ItemStack stack, int ticks) { cooldowns.put(group(stack), new int[] {tickCount, tickCount + ticks}); }
    public void addCooldown(Item item, int ticks) { cooldowns.put(item, new int[] {tickCount, tickCount + ticks}); }
    public void removeCooldown(Item item) { cooldowns.remove(item); }
    /** Ends the cooldown of a whole group of items at once. */
    public void removeCooldown(net.minecraft.resources.Identifier group) { cooldowns.remove(group); }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c[1] <= tickCount);
    }
}
