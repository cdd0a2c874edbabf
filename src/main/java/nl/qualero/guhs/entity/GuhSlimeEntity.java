/*
 * A slime that, when hugged with an empty main hand, gives the player one guh slimeball and then
 * refuses more hugs for KNUFFEL_PAUZE ticks. The cooldown is stored as an absolute game time in
 * knuffelTot and saved with the entity, and knuffelWacht turns it into the remaining ticks.
 * Sneaking, using the off hand or holding an item falls through to the normal slime interaction.
 */
package nl.qualero.guhs.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.registry.ModItems;

/**
 * De guh slime: een lieve slijmbal. Knuffel je hem, dan geeft hij een guh slimeball en is hij
 * vijf minuten uitgeknuffeld. Met sluipen blijft de klik vrij om hem op te pakken.
 */
public class GuhSlimeEntity extends Slime {

    /** Vijf minuten, in ticks. */
    public static final long KNUFFEL_PAUZE = 6000L;

    /** De speltijd tot wanneer hij uitgeknuffeld is. */
    private long knuffelTot;

    public GuhSlimeEntity(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    /** Ticks tot de volgende knuffel; 0 = hij wil weer. */
    public long knuffelWacht() {
        // The result is clamped at zero so that a hug long ago never gives a negative wait; a
        // fresh slime has knuffelTot 0 and so waits 0.
        return Math.max(0L, knuffelTot - level().getGameTime());
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only a non-sneaking, empty main hand counts as a hug; anything else goes to the normal
        // slime handling, which leaves the sneak-click free for picking the slime up.
        if (player.isShiftKeyDown() || hand != InteractionHand.MAIN_HAND || !player.getItemInHand(hand).isEmpty()) {
            return super.mobInteract(player, hand);
        }
        // The client only reports success; the server decides the cooldown and the gift.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        // During the cooldown the hug returns PASS, so nothing is given and the timer is not
        // reset.
        if (knuffelWacht() > 0) return InteractionResult.PASS;
        // Example: a hug at game time 10000 allows the next one from game time 16000.
        knuffelTot = level().getGameTime() + KNUFFEL_PAUZE;
        geef(player, new ItemStack(ModItems.GUH_SLIMEBALL.get()));
        return InteractionResult.SUCCESS;
    }

    /** In de inventaris, maar niet in de hand waarmee je knuffelt; is er geen plek, dan op de grond. */
    private static void geef(Player player, ItemStack stack) {
        Inventory inv = player.getInventory();
        // The first pass tops up existing matching stacks one item at a time and skips the
        // selected hotbar slot, so the hugging hand stays empty.
        for (int i = 0; i < Inventory.INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (i == inv.getSelectedSlot()) continue;
            ItemStack in = inv.getItem(i);
            if (ItemStack.isSameItemSameComponents(in, stack) && in.getCount() < in.getMaxStackSize()) {
                in.grow(1);
                stack.shrink(1);
            }
        }
        // The second pass puts whatever is left into the first empty slot that is not the selected
        // one.
        for (int i = 0; i < Inventory.INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (i != inv.getSelectedSlot() && inv.getItem(i).isEmpty()) {
                inv.setItem(i, stack.copy());
                stack.setCount(0);
            }
        }
        // The ball is dropped only when no slot had room.
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putLong("KnuffelTot", knuffelTot);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // A missing value reads as 0, which means no cooldown.
        knuffelTot = in.getLongOr("KnuffelTot", 0L);
    }
}
