package nl.qualero.guhs.feature.vadsrijk.contra.schip;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De timer van het vadsschip, in de wereld in plaats van in het geheugen.
 *
 * <p>Twee getallen: hoe vaak het schip vaart, en het fase-anker waarop de omloop begint. Zo
 * overleeft de timer een herstart.
 */
public final class SchipData extends SavedData {
    /** De standaard omlooptijd in seconden: tien minuten. */
    public static final int STANDAARD = 600;

    static final SavedDataType<SchipData> TYPE =
            GuhSavedData.tagType("vw_schip", SchipData::new, SchipData::load, SchipData::save);

    /** Om de hoeveel SECONDEN het schip vaart. */
    public int periode = STANDAARD;

    /** Speltijd (ticks) waarop de omloop begint; het fase-anker van de timer. */
    public long start;

    public static SchipData get(MinecraftServer server) {
        // Always the overworld's data, so every anchor in every dimension shares one timer.
        return GuhSavedData.get(server.overworld(), TYPE, "guhs_vw_schip");
    }

    private static SchipData load(CompoundTag tag) {
        SchipData data = new SchipData();
        // The same 60-second floor as interval applies. A missing start reads as 0, so the phase
        // is then counted from game time 0.
        data.periode = Math.max(60, tag.getIntOr("periode", STANDAARD));
        data.start = tag.getLongOr("start", 0);
        return data;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("periode", periode);
        tag.putLong("start", start);
        return tag;
    }
}
