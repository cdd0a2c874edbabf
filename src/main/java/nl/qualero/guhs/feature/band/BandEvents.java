/*
 * Event logic that grows the band. A newborn tame guh is recorded in the world, and feeding a
 * snack to your own band guh adds a heart and makes it happy. voer is hooked onto the game bus by
 * BandFeature and acts only on the server.
 */
package nl.qualero.guhs.feature.band;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.entity.GuhEntity;

/** Wat de band laat groeien: een nieuwe guh in de band, en een snackje voor een guh van jezelf. */
public final class BandEvents {

    /** Het hoogste aantal hartjes. */
    static final int MAX_HARTJES = 10;

    private BandEvents() {}

    /** Lust een Guh dit als snack? */
    public static boolean isSnack(ItemStack stack) {
        // Whether an item is a snack comes from the item tag BandFeature.SNACKS, so data packs
        // decide which items count.
        return stack.is(BandFeature.SNACKS);
    }

    /** Een tamme guh is geboren: hij hoort vanaf nu bij de band van zijn eigenaar, hier in de wereld. */
    public static void geboren(GuhEntity baby) {
        // GuhVolger.zet does nothing for an entity without an owner, so only babies with an owner
        // join a band.
        GuhVolger.zet(baby, PlekSoort.WERELD, "");
    }

    /** Een snackje voor een eigen bandguh: een hartje erbij, en hij is even blij. */
    static void voer(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getTarget() instanceof GuhEntity g) || !(g.level() instanceof ServerLevel level)) return;
        ItemStack stack = e.getItemStack();
        // Only the owner feeding a snack counts; anything else is left to normal handling.
        if (!isSnack(stack) || !Band.isBandGuh(g) || !e.getEntity().getUUID().equals(g.getOwnerUUID())) return;
        // Refreshes the record and its place first, so the vind below finds a record even for a
        // guh that was never written before.
        GuhVolger.zet(g, PlekSoort.WERELD, "");
        BandData data = BandData.get(level.getServer());
        BandData.Rec r = data.vind(g.getOwnerUUID(), Band.id(g));
        // Hearts stop at MAX_HARTJES; at 10 the snack still makes the guh happy and is still used
        // up.
        if (r != null && r.hartjes < MAX_HARTJES) {
            r.hartjes++;
            data.setDirty();
        }
        // 1200 ticks is one minute at 20 ticks a second; maakBlij keeps any longer joy that is
        // already running.
        Band.maakBlij(g, 1200);
        // Players in creative mode keep the snack.
        if (!e.getEntity().getAbilities().instabuild) stack.shrink(1);
        level.sendParticles(BandFeature.HARTJE.get(), g.getX(), g.getY() + g.getBbHeight() + 0.2, g.getZ(), 5, 0.3, 0.2, 0.3, 0.02);
        e.setCancellationResult(InteractionResult.SUCCESS);
        // Cancelling with SUCCESS stops the guh's own interaction from also handling the click.
        e.setCanceled(true);
    }
}
