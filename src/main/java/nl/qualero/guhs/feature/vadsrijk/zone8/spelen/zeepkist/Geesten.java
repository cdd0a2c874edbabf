/*
 * Keeps race recordings as saved world data: the fastest run per player UUID, plus one fastest run
 * tagged with the week it was set in. Each recording holds positions along and across the track as
 * a flat int array of pairs, one pair per ELKE ticks, scaled by SCHAAL. Playback interpolates
 * between those pairs. zet compares tick counts to update both records and marks the data dirty,
 * while bewaar and laad convert to and from NBT through the registered TYPE.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Data;
import nl.qualero.guhs.storage.GuhSavedData;

/// De toptijden als geesten: per speler z'n eigen beste rit, en één beste rit van deze week.
public final class Geesten extends SavedData {
    /**
     * Ticks between two stored samples; lees divides the play time by this to find the sample
     * index.
     */
    public static final int ELKE = 4;
    /// Plekken worden in twintigsten van een blok bewaard.
    private static final double SCHAAL = 20.0;

    public record Geest(String naam, int ticks, String look, int[] plekken) {
        public double s(double t) {
            return lees(t, 0);
        }

        public double lat(double t) {
            return lees(t, 1);
        }

        /**
         * Entries alternate s and lat, so k picks the component. With 3 samples and t=6, f=1.5, so
         * i=1, j=2 and the result lies halfway between samples 1 and 2; with t=10, f clamps to 2
         * and i=j=2 holds the last position. An empty array gives 0.
         */
        private double lees(double t, int k) {
            int n = plekken.length / 2;
            if (n == 0) {
                return 0.0;
            }
            double f = Mth.clamp(t / ELKE, 0.0, n - 1);
            int i = Math.min(n - 1, (int) f);
            int j = Math.min(n - 1, i + 1);
            return Mth.lerp(f - i, plekken[i * 2 + k], plekken[j * 2 + k]) / SCHAAL;
        }

        CompoundTag tag() {
            CompoundTag t = new CompoundTag();
            t.putString("naam", naam);
            t.putInt("ticks", ticks);
            t.putString("look", look);
            t.putIntArray("p", plekken);
            return t;
        }

        static Geest lees(CompoundTag t) {
            return new Geest(t.getStringOr("naam", "?"), t.getIntOr("ticks", 0), t.getStringOr("look", ""), t.getIntArray("p").orElse(new int[0]));
        }
    }

    private final Map<UUID, Geest> eigen = new HashMap<>();
    @Nullable
    private Geest week;
    private String welkeWeek = "";

    static final SavedDataType<Geesten> TYPE = GuhSavedData.tagType(
            "vr_z8_geesten",
            Geesten::new,
            Geesten::laad,
            Geesten::bewaar
    );

    public static Geesten get(MinecraftServer server) {
        return GuhSavedData.get(server.overworld(), TYPE, "guhs_vr_z8_geesten");
    }

    /**
     * Converts a block distance to stored twentieths, rounding: 3.14 becomes 62.8, then 63.
     */
    public static int pak(double v) {
        return (int) Math.round(v * SCHAAL);
    }

    @Nullable
    public Geest eigen(UUID id) {
        return eigen.get(id);
    }

    /// De weekgeest, zolang hij uit de huidige week komt.
    @Nullable
    public Geest week() {
        // A ghost stored under another week string reads as absent.
        return welkeWeek.equals(Z3Data.week()) ? week : null;
    }

    /// 1: nieuw eigen record, 2: nieuw weekrecord (gaat voor), 0: niets nieuws.
    public int zet(UUID id, Geest g) {
        int uit = 0;
        Geest oud = eigen.get(id);
        // Strict less-than: an equal time keeps the existing record.
        if (oud == null || g.ticks < oud.ticks) {
            eigen.put(id, g);
            uit = 1;
        }
        Geest w = week();
        // Going through week() means a ghost from an earlier week is replaced whatever its time;
        // the week result 2 overrides 1.
        if (w == null || g.ticks < w.ticks) {
            week = g;
            welkeWeek = Z3Data.week();
            uit = 2;
        }
        if (uit > 0) {
            setDirty();
        }
        return uit;
    }

    public void vergeet(UUID id) {
        eigen.remove(id);
        setDirty();
    }

    CompoundTag bewaar() {
        CompoundTag t = new CompoundTag();
        CompoundTag e = new CompoundTag();
        eigen.forEach((id, g) -> e.put(id.toString(), g.tag()));
        t.put("eigen", e);
        // The week string is only written together with a week ghost; laad restores it the same
        // way, otherwise it stays empty.
        if (week != null) {
            t.put("week", week.tag());
            t.putString("welke", welkeWeek);
        }
        return t;
    }

    static Geesten laad(CompoundTag t) {
        Geesten g = new Geesten();
        CompoundTag e = t.getCompoundOrEmpty("eigen");
        // Keys that do not parse as a UUID are skipped, so one bad entry does not stop the rest
        // from loading.
        for (String k : e.keySet()) {
            try {
                g.eigen.put(UUID.fromString(k), Geest.lees(e.getCompoundOrEmpty(k)));
            } catch (IllegalArgumentException ex) {
                //Ongeldige UUID: overslaan.
            }
        }
        if (t.contains("week")) {
            g.week = Geest.lees(t.getCompoundOrEmpty("week"));
            g.welkeWeek = t.getStringOr("welke", "");
        }
        return g;
    }
}
