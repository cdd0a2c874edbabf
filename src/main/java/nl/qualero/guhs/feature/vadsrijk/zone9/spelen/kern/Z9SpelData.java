package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Bewaarde gegevens van de zone 9-spelen: de dagrecords per spel en de mand.
 */
public final class Z9SpelData extends SavedData {

    /**
     * Saved as a copy of the tag, so later edits don't touch data already handed off.
     */
    public static final SavedDataType<Z9SpelData> TYPE =
            GuhSavedData.tagType("vr_z9spelen", Z9SpelData::new, Z9SpelData::new,
                    d -> d.tag.copy());

    /**
     * Maximum number of entries kept in the mand.
     */
    public static final int MAND = 40;

    private final CompoundTag tag;

    public Z9SpelData() {
        this(new CompoundTag());
    }

    private Z9SpelData(CompoundTag t) {
        // Copied so the given tag is never shared.
        this.tag = t.copy();
    }

    public static Z9SpelData get(MinecraftServer s) {
        return s.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    // ---- Records: per spel de beste score van VANDAAG (dus: echt dagelijks) ----

    /**
     * Zet een nieuw record als de score hoger is dan de beste van deze dag.
     * @return true als er een nieuw record is gezet
     */
    public boolean zet(String spel, long dag, String naam, int score) {
        // Must be strictly higher. A record from another day counts as 0, so a score of 0 never
        // sets a record.
        if (score <= score(spel, dag)) {
            return false;
        }
        CompoundTag t = new CompoundTag();
        t.putLong("dag", dag);
        t.putString("naam", naam);
        t.putInt("score", score);
        // One record per game: a new day's record overwrites the old one.
        this.tag.put("record_" + spel, t);
        setDirty();
        return true;
    }

    private CompoundTag record(String spel, long dag) {
        CompoundTag t = tag.getCompoundOrEmpty("record_" + spel);
        return t.getLongOr("dag", -1L) == dag ? t : new CompoundTag();
    }

    public int score(String spel, long dag) {
        return record(spel, dag).getIntOr("score", 0);
    }

    public String naam(String spel, long dag) {
        return record(spel, dag).getStringOr("naam", "-");
    }

    // ---- De mand ----

    // Formaat: "gever|item" per regel, gescheiden door ';'.

    public List<String> mand() {
        List<String> l = new ArrayList<>();
        // An empty or missing string splits into one empty entry, which is skipped.
        for (String s : tag.getStringOr("mand", "").split(";")) {
            if (!s.isEmpty()) {
                l.add(s);
            }
        }
        return l;
    }

    private void mand(List<String> l) {
        // Over MAND, the oldest entries are dropped: 41 entries lose the first one.
        while (l.size() > MAND) {
            l.removeFirst(); // de oudste vallen eruit
        }
        tag.putString("mand", String.join(";", l));
        setDirty();
    }

    public void leg(String gever, String item) {
        List<String> l = mand();
        // Neither part may contain ';', and the giver may not contain '|', or the entry is split
        // wrongly on reading.
        l.add(gever + "|" + item);
        mand(l);
    }

    /** Pakt het oudste item dat niet van deze speler zelf komt, of null. */
    @Nullable
    public String pak(String ontvanger) {
        List<String> l = mand();
        for (int i = 0; i < l.size(); i++) {
            // The '|' is part of the match, so "Ann" does not skip items from "Anna".
            if (!l.get(i).startsWith(ontvanger + "|")) {
                String s = l.remove(i);
                mand(l);
                return s.substring(s.indexOf('|') + 1);
            }
        }
        return null;
    }

    // ---- Wissen ----

    public void wis() {
        // Keys are copied first, because removing while iterating over the live key set is not
        // allowed.
        for (String k : List.copyOf(this.tag.keySet())) {
            this.tag.remove(k);
        }
        setDirty();
    }
}
