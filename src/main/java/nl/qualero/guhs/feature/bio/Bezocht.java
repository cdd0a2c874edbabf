/*
 * Records, per player, which dimensions the player has entered, as boolean flags in a compound
 * inside the player's persistent data. opWissel writes a flag on each dimension change and
 * dimensie reads it. A path that was never written reads as false.
 */
package nl.qualero.guhs.feature.bio;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Welke dimensies van de mod een speler ooit bezocht heeft. Bewaard in de blijvende gegevens van
 * de speler, onder {@code guhs_bezocht}, met het pad van de dimensie als sleutel.
 */
public final class Bezocht {

    private static final String SLEUTEL = "guhs_bezocht";

    private Bezocht() {}

    /** Of de speler de dimensie ooit bezocht heeft. */
    public static boolean dimensie(ServerPlayer speler, ResourceKey<Level> dimensie) {
        // Only the path of the dimension id is compared, so two dimensions with the same path in
        // different namespaces share one flag.
        return speler.getPersistentData().getCompoundOrEmpty(SLEUTEL).getBooleanOr(dimensie.identifier().getPath(), false);
    }

    /** Onthoudt dat de speler de dimensie met dit pad bezocht heeft. */
    public static void zetDimensie(ServerPlayer speler, String pad) {
        CompoundTag data = speler.getPersistentData();
        CompoundTag bezocht = data.getCompoundOrEmpty(SLEUTEL);
        bezocht.putBoolean(pad, true);
        // The compound is put back under SLEUTEL so that it is stored even when it was obtained
        // empty here, and the new flag is not lost.
        data.put(SLEUTEL, bezocht);
    }

    /** Luisteraar: een speler die een dimensie binnengaat, heeft hem bezocht. */
    public static void opWissel(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only server players are recorded. The destination's path is used, so the dimension being
        // left is not marked by this event.
        if (event.getEntity() instanceof ServerPlayer speler) zetDimensie(speler, event.getTo().identifier().getPath());
    }
}
