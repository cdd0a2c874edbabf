// Stand-in for Minecraft's MerchantOffer: only the members that the mod calls.
package net.minecraft.world.item.trading;

/** One trade: what it costs, what it gives, how often it can be used. */
public class MerchantOffer {
    private final ItemCost costA;
    private final java.util.Optional<ItemCost> costB;
    private final net.minecraft.world.item.ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public MerchantOffer(ItemCost costA, java.util.Optional<ItemCost> costB, net.minecraft.world.item.ItemStack result,
            int uses, int maxUses, int xp, float priceMultiplier) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public MerchantOffer(ItemCost costA, java.util.Optional<ItemCost> costB, net.minecraft.world.item.ItemStack result,
            int maxUses, int xp, float priceMultiplier) {
        this(costA, costB, result, 0, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost costA, net.minecraft.world.item.ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, java.util.Optional.empty(), result, 0, maxUses, xp, priceMultiplier);
    }

    public ItemCost getItemCostA() { return costA; }
    public java.util.Optional<ItemCost> getItemCostB() { return costB; }
    /**
     * Always the base cost here; the game adjusts it by demand, price multiplier and special
     * price, and keeps it between 1 and the item's stack limit.
     */
    public net.minecraft.world.item.ItemStack getCostA() { return costA.itemStack(); }
    /** The first cost before any price change. */
    public net.minecraft.world.item.ItemStack getBaseCostA() { return costA.itemStack(); }
    public net.minecraft.world.item.ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(net.minecraft.world.item.ItemStack.EMPTY); }
    public net.minecraft.world.item.ItemStack getResult() { return result; }
    public int getUses() { return uses; }
    public int getMaxUses() { return maxUses; }
    public int getXp() { return xp; }
    public float getPriceMultiplier() { return priceMultiplier; }
    public void increaseUses() { uses++; }
    public void resetUses() { uses = 0; }
    public boolean isOutOfStock() { return uses >= maxUses; }
    public net.minecraft.world.item.ItemStack assemble() { return result.copy(); }

    public boolean satisfiedBy(net.minecraft.world.item.ItemStack a, net.minecraft.world.item.ItemStack b) {
        // With no second cost, any b passes here; the game then requires b to be empty.
        return costA.test(a) && a.getCount() >= costA.count()
                && costB.map(c -> c.test(b) && b.getCount() >= c.count()).orElse(true);
    }

    /** Takes the costs from the two stacks, if they satisfy the trade. */
    public boolean take(net.minecraft.world.item.ItemStack a, net.minecraft.world.item.ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.shrink(costA.count());
        costB.ifPresent(c -> b.shrink(c.count()));
        return true;
    }

    public MerchantOffer copy() {
        return new MerchantOffer(costA, costB, result.copy(), uses, maxUses, xp, priceMultiplier);
    }
}
