package nl.qualero.guhs.feature.vadsrijk.items;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * Setlidmaatschap van de nieuwe stukken.
 */
public final class Sets {

    private Sets() {}

    /** basisType → naam van de set waar het stuk bij hoort. */
    static final Map<String, String> SET_VAN = new LinkedHashMap<>();

    @Nullable
    public static String setVan(String basisType) { return SET_VAN.get(basisType); }

    /** Aantal gedragen stukken van deze set in de handschoen- en capeslot;
     *  0 voor wie geen speler is. Stukken boven het spelerslevel tellen niet. */
    public static int extraStukken(LivingEntity bron, String set) {
        // A null set or a non-player source counts as zero pieces.
        if (!(bron instanceof ServerPlayer p) || set == null) return 0;
        int n = 0;
        // Only the glove and cape slots are checked, so armbands never add to a set count.
        for (Slot s : new Slot[] { Slot.HANDSCHOENEN, Slot.CAPE }) {
            Uitrusting u = Rollen.van(Sieraden.get(p, s));
            // Empty slots and verpluisd pieces are skipped before the set is compared.
            if (u == null || u.verpluisd() || !set.equals(SET_VAN.get(u.type()))) continue;
            if (u.level() > Spelers.level(p)) continue;
            n++;
        }
        return n;
    }
}
