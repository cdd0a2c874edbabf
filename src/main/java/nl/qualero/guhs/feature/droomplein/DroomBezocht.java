package nl.qualero.guhs.feature.droomplein;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Welke dromen de speler bezocht heeft — en dus welke adressen het brievenbusje op het plein
 * weet. Opgeslagen naast de voortgang, per eiland een vlag. Het plein zelf is altijd bekend.
 */
public final class DroomBezocht {
    /**
     * Key of the child tag in the player's saved data; it holds one boolean flag per island id.
     */
    static final String KEY = "guhs_droom_bezocht";
    /** Zoveel blokken om het eiland heen telt als 'bezocht'. */
    static final int STRAAL = 40;

    private DroomBezocht() {}

    /**
     * The tag is put back into the saved data each time, so a freshly made empty tag is stored and
     * writes on the returned tag persist. Even a plain lookup creates the key.
     */
    private static CompoundTag data(ServerPlayer p) {
        CompoundTag saved = GuhQuests.saved(p);
        CompoundTag t = saved.getCompoundOrEmpty(KEY);
        saved.put(KEY, t);
        return t;
    }

    public static boolean bezocht(ServerPlayer p, String eiland) {
        // "plein" is known without any stored flag, whatever the data says.
        return eiland.equals("plein") || data(p).getBooleanOr(eiland, false);
    }

    public static void zet(ServerPlayer p, String eiland, boolean ja) {
        // Clearing removes the key instead of storing false; an absent key reads as false.
        if (ja) data(p).putBoolean(eiland, true);
        else data(p).remove(eiland);
    }

    /** De 'adressen'-lijst voor het busje. */
    static Component lijst(ServerPlayer p) {
        MutableComponent uit = null;
        for (String e : DroomEilanden.IDS) {
            // The plein is left out because it is always known. Names are joined with ", " in the
            // order of DroomEilanden.IDS.
            if (e.equals("plein") || !bezocht(p, e)) continue;
            Component naam = Component.translatable("gui.guhs.dromen.eiland." + e);
            uit = uit == null ? naam.copy() : uit.append(", ").append(naam);
        }
        // Nothing visited yet gives the "nergens" text instead of an empty list.
        return uit != null ? uit : Component.translatable("gui.guhs.droomplein.bus.nergens");
    }

    /** Elke seconde: wie dicht genoeg bij een eiland komt, heeft het bezocht. */
    static void tick(ServerTickEvent.Post event) {
        // Runs once every 20 ticks. Offset 13 gives 13 mod 5 = 3, so this never falls on a tick
        // where the fountain check (offset 2) runs.
        if (event.getServer().getTickCount() % 20 != 13) return;
        ServerLevel level = event.getServer().getLevel(DromenFeature.DIM);
        if (level == null) return;
        for (ServerPlayer p : level.players()) {
            // Only the nearest island is checked for each player per pass.
            String e = DroomEilanden.dichtstbij(p.position());
            BlockPos m = DroomEilanden.midden(e);
            if (e.equals("plein") || bezocht(p, e)) continue;
            // Horizontal distance only: the player's own Y is used, so height never counts. 40 *
            // 40 = 1600 compared with the squared distance.
            if (p.position().distanceToSqr(m.getX() + 0.5, p.getY(), m.getZ() + 0.5) < (double) STRAAL * STRAAL) {
                zet(p, e, true);
            }
        }
    }
}
