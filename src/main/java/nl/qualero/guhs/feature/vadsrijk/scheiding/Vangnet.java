package nl.qualero.guhs.feature.vadsrijk.scheiding;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Inventaris;

/**
 * Tijdens het uitpakken of ruimen gaan dingen soms “per ongeluk” op de grond.
 * Draait zo'n actie af, dan komt wat de speler weggooit
 * automatisch terug in het rijk, geen grondafval.
 */
public final class Vangnet {
    @Nullable
    private static ServerPlayer bezig;

    private Vangnet() {}

    /**
     * Nested calls restore the outer player on return, even when r throws, so a catch only covers
     * the innermost running action.
     */
    public static void tijdens(ServerPlayer p, Runnable r) {
        ServerPlayer vorige = bezig;
        bezig = p;
        try {
            r.run();
        } finally {
            bezig = vorige;
        }
    }

    static void gooi(ItemTossEvent e) {
        // Only tosses by the player whose action is running are caught. Any other player's drop
        // stays on the ground.
        if (bezig == null || e.getPlayer() != bezig) return;
        e.setCanceled(true);
        // The stack is stored in the kingdom before the item entity is removed, so it is never
        // held by neither.
        Inventaris.bewaar(bezig, e.getEntity().getItem());
        e.getEntity().discard();
    }
}
