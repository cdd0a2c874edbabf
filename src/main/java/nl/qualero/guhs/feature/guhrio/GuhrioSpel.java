/*
 * Gives access to a player's Guhrio state: one compound under KEY in the data from
 * GuhQuests.saved.
 */
package nl.qualero.guhs.feature.guhrio;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.quest.GuhQuests;

/** Het Guhrio-spel van een speler: zijn opgeslagen stand staat in zijn quest-data. */
public final class GuhrioSpel {

    public static final String KEY = "guhs_guhrio";

    private GuhrioSpel() {}

    /** De opgeslagen stand van deze speler; wat je erin zet, blijft bewaard. */
    public static CompoundTag spaar(ServerPlayer p) {
        CompoundTag data = GuhQuests.saved(p);
        // Stored first, so the lookup below returns the compound kept in the player's data rather
        // than a stand-alone default.
        if (!data.contains(KEY)) data.put(KEY, new CompoundTag());
        return data.getCompoundOrEmpty(KEY);
    }
}
