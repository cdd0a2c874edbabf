/*
 * Implements an item that unlocks the Weertje it was built with when a player uses it. On the
 * server it calls WeerUnlocks.ontgrendel and removes one item only when that call returns true, so
 * using it after the unlock keeps the item.
 */
package nl.qualero.guhs.feature.weer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Een weerpotje: gebruikt ontgrendelt het zijn weertje; nieuw ontgrendeld gaat het potje op. */
public class WeerPotjeItem extends Item {
    private final Weertje weertje;

    public WeerPotjeItem(Weertje weertje, Item.Properties properties) {
        super(properties);
        this.weertje = weertje;
    }

    public Weertje weertje() {
        return weertje;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // On the client the instanceof check fails, so nothing is unlocked or consumed there, and
        // SUCCESS is still returned.
        if (player instanceof ServerPlayer sp && WeerUnlocks.ontgrendel(sp, weertje)) {
            stack.consume(1, sp);
        }
        return InteractionResult.SUCCESS;
    }
}
