/*
 * Keeps loaned items with their player. A toss of a loaned item is cancelled and a copy goes back
 * into the inventory, and loaned items are removed from a dying player's drops; register hooks up
 * both listeners.
 */
package nl.qualero.guhs.feature;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Geleende spullen ({@link Features#LOANED}): je kunt ze niet weggooien, en wie doodgaat laat ze
 * niet vallen.
 */
public final class Loaned {

    private Loaned() {}

    public static void register() {
        // Tossing a loaned item puts it straight back into the inventory.
        NeoForge.EVENT_BUS.addListener((ItemTossEvent e) -> {
            ItemStack stack = e.getEntity().getItem();
            if (!Features.isLoaned(stack)) return;
            e.setCanceled(true);
            Player p = e.getPlayer();
            if (!p.getInventory().add(stack.copy())) {
                // No room: the item is gone rather than lying on the ground.
                e.getEntity().discard();
            }
        });
        // A player who dies does not drop loaned items.
        NeoForge.EVENT_BUS.addListener((LivingDropsEvent e) -> {
            if (e.getEntity() instanceof Player) {
                // Loaned items are taken out of the drops outright rather than parked, so unlike
                // KEEP_ON_DEATH items they do not come back on respawn.
                e.getDrops().removeIf(item -> Features.isLoaned(item.getItem()));
            }
        });
    }
}
