/*
 * Clothing item carrying one GuhClothes value. Using it on a tame guh owned by the player puts the
 * clothes on, uses up one item and gives back whatever that slot held before.
 */
package nl.qualero.guhs.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;

/** Een kledingstuk voor een guh. Klik je je eigen guh ermee aan, dan trekt hij het aan. */
public class GuhClothingItem extends Item {

    /**
     * Fixed at construction; its slot decides which worn piece gets replaced.
     */
    private final GuhClothes clothes;

    public GuhClothingItem(GuhClothes clothes, Item.Properties props) {
        super(props);
        this.clothes = clothes;
    }

    public GuhClothes getClothes() {
        return clothes;
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Any other target, or someone else's guh, passes so normal entity interaction goes on.
        if (!(target instanceof GuhEntity guh) || !guh.isTame() || !guh.isOwnedBy(player)) return InteractionResult.PASS;
        // Changes happen on the server only; both sides return SUCCESS.
        if (!player.level().isClientSide()) {
            // Read before wear, because wear replaces what the slot holds.
            GuhClothes oud = guh.getClothes(clothes.slot);
            guh.wear(clothes);
            stack.shrink(1);
            // The piece that was worn in this slot goes back to the player.
            if (oud != null) {
                // The old piece is turned back into its item, added to the inventory, or dropped
                // when the inventory is full.
                ItemStack terug = new ItemStack(nl.qualero.guhs.registry.ModItems.clothingItem(oud));
                if (!player.getInventory().add(terug)) player.drop(terug, false);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
