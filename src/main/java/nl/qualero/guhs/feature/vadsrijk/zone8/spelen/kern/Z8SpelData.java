package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Data;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De gegevens van de Spelen: de beker, de ranglijsten (altijd en deze week), de
 * persoonlijke records en sterren, en het podium. Opgeslagen in de overworld.
 */
public final class Z8SpelData extends SavedData {
    /** Hoeveel namen {@link #top} per bord teruggeeft. */
    public static final int PLAATSEN = 5;
    /** Zoveel regels per bord bewaren we. */
    public static final int BEWAAR = 10;
    /** De drie ordes van de beker, in volgorde. */
    public static final List<String> ORDES = List.of("beer", "zwaan", "hert");

    /** Een regel op een bord. */
    public record Regel(UUID speler, String naam, int score) {}

    /**
     * Each board is sorted best first, holds at most BEWAAR rows, and has one row per player.
     */
    private final Map<String, List<Regel>> altijd = new HashMap<>();
    private final Map<String, List<Regel>> dezeWeek = new HashMap<>();
    /** Per speler: 'Beste' (spelsleutel -> score) en 'Ster' (spelsleutel -> beste ster). */
    private final Map<UUID, CompoundTag> spelers = new HashMap<>();
    /** De bekerpunten van deze week, per orde. */
    private final int[] beker = new int[3];
    /** Welke orde bij een gelijke stand als eerste aan de beurt is. */
    private int beurt;
    /** De orde die het laatst een bekerpunt kreeg (-1 = nog geen). */
    private int laatst = -1;
    private String week = "";
    /** De orde die vorige week het laatste bekerpunt kreeg ('' = geen). */
    private String excuus = "";
    /** De kampioen staat tot {@code podiumTot} op het podium. */
    private UUID podium = new UUID(0, 0);
    private String podiumNaam = "";
    private long podiumTot;

    static final SavedDataType<Z8SpelData> TYPE = GuhSavedData.tagType("vr_z8_spelen", Z8SpelData::new, Z8SpelData::laad, Z8SpelData::bewaar);

    public static Z8SpelData get(MinecraftServer server) {
        // Always stored in the overworld. Every get also runs the week check.
        Z8SpelData d = GuhSavedData.get(server.overworld(), TYPE, "guhs_vr_z8_spelen");
        d.kijkWeek();
        return d;
    }

    /** Een losse instantie, die niet wordt opgeslagen. */
    public static Z8SpelData los() {
        Z8SpelData d = new Z8SpelData();
        d.kijkWeek();
        return d;
    }

    /** Begint aan een nieuwe week als die gewisseld is: beker en weekbord gaan op nul. */
    public void kijkWeek() {
        String nu = Z3Data.week();
        if (nu.equals(week)) return;
        // When the week changes, the order that last scored a cup point becomes the excuse. The
        // first week ever seen, with week still empty, leaves the excuse unchanged.
        if (!week.isEmpty()) excuus = laatst >= 0 ? ORDES.get(laatst) : "";
        week = nu;
        // Only the cup and the weekly boards reset; all-time boards, records and stars stay.
        java.util.Arrays.fill(beker, 0);
        beurt = 0;
        laatst = -1;
        dezeWeek.clear();
        setDirty();
    }

    public String week() { return week; }

    /** Verdeelt punten één voor één over de ordes met de laagste stand. */
    public void beker(int punten) {
        kijkWeek();
        for (int i = 0; i < punten; i++) {
            // Each point goes to the lowest order, and ties are searched from beurt onward. For
            // example, {2, 1, 1} with beurt 0 gives the point to order 1, then beurt becomes 2.
            int min = Math.min(beker[0], Math.min(beker[1], beker[2]));
            int wie = beurt;
            while (beker[wie] != min) wie = (wie + 1) % 3;
            beker[wie]++;
            beurt = (wie + 1) % 3;
            laatst = wie;
        }
        // Zero or negative points change nothing.
        if (punten > 0) setDirty();
    }

    /**
     * A copy, so callers cannot change the cup.
     */
    public int[] stand() { return beker.clone(); }

    public String excuus() { return excuus; }

    public List<Regel> top(String spel, boolean vanDeWeek) {
        kijkWeek();
        List<Regel> l = (vanDeWeek ? dezeWeek : altijd).getOrDefault(spel, List.of());
        // Returns at most PLAATSEN rows as an unmodifiable copy, though up to BEWAAR are stored.
        return List.copyOf(l.subList(0, Math.min(PLAATSEN, l.size())));
    }

    /** -1 als er nog geen score is. */
    public int beste(UUID id, String spel) {
        CompoundTag t = spelers.get(id);
        if (t == null) return -1;
        return t.getCompoundOrEmpty("Beste").getIntOr(spel, -1);
    }

    /** De beste ster die deze speler bij dit spel haalde; niet gespeeld = 0. */
    public int ster(UUID id, String spel) {
        CompoundTag t = spelers.get(id);
        return t == null ? 0 : t.getCompoundOrEmpty("Ster").getIntOr(spel, 0);
    }

    /** Bewaart de ster alleen als die hoger is dan de vorige. */
    public void ster(UUID id, String spel, int ster) {
        // A star only ever goes up.
        if (ster > ster(id, spel)) zetIn(id, "Ster", spel, ster);
    }

    private void zetIn(UUID id, String vak, String spel, int score) {
        CompoundTag t = spelers.computeIfAbsent(id, k -> new CompoundTag());
        CompoundTag b = t.getCompoundOrEmpty(vak);
        b.putInt(spel, score);
        // Put back so a sub-tag that did not exist yet is kept.
        t.put(vak, b);
        setDirty();
    }

    /**
     * Noteert een score. Levert {@code true} als een eerder persoonlijk record is verbeterd.
     */
    public boolean zet(ServerPlayer hero, String spel, int score, boolean lagerIsBeter) {
        return zet(hero.getUUID(), hero.getGameProfile().name(), spel, score, lagerIsBeter);
    }

    /** Dezelfde, met uuid en naam. */
    public boolean zet(UUID held, String naam, String spel, int score, boolean lagerIsBeter) {
        kijkWeek();
        int oud = beste(held, spel);
        // The first score always counts as best, but the return value is only true when an earlier
        // record was beaten.
        boolean beter = oud < 0 || (lagerIsBeter ? score < oud : score > oud);
        if (beter) {
            zetIn(held, "Beste", spel, score);
        }
        // Both boards get the score; bord only replaces a player's row if the score is better.
        bord(altijd, held, naam, spel, score, lagerIsBeter);
        bord(dezeWeek, held, naam, spel, score, lagerIsBeter);
        setDirty();
        return beter && oud >= 0;
    }

    private static void bord(Map<String, List<Regel>> borden, UUID held, String naam, String spel, int score, boolean lagerIsBeter) {
        List<Regel> l = borden.computeIfAbsent(spel, k -> new ArrayList<>());
        // A player's shown name only changes along with a better score.
        Regel eigen = l.stream().filter(r -> r.speler().equals(held)).findFirst().orElse(null);
        if (eigen == null || (lagerIsBeter ? score < eigen.score() : score > eigen.score())) {
            l.remove(eigen);
            l.add(new Regel(held, naam, score));
            // The sort is stable and the new row is added last, so on equal scores the earlier row
            // stays ahead.
            l.sort((a, c) -> lagerIsBeter ? Integer.compare(a.score(), c.score()) : Integer.compare(c.score(), a.score()));
            while (l.size() > BEWAAR) l.remove(l.size() - 1);
        }
    }

    /** Wist borden, spelers, beker en podium. */
    public void wis() {
        // The podium player and name stay, but podiumTot 0 makes podium() return null.
        altijd.clear();
        dezeWeek.clear();
        spelers.clear();
        java.util.Arrays.fill(beker, 0);
        beurt = 0;
        laatst = -1;
        excuus = "";
        podiumTot = 0;
        setDirty();
    }

    /** Zet deze speler een uur lang op het podium. */
    public void podium(ServerPlayer held) {
        podium = held.getUUID();
        podiumNaam = held.getGameProfile().name();
        // One hour of wall-clock time, so it also counts down while the server is off.
        podiumTot = System.currentTimeMillis() + 3600000L;
        setDirty();
    }

    /** Wie op het podium staat, of {@code null} als die tijd voorbij is. */
    @Nullable
    public UUID podium() { return System.currentTimeMillis() < podiumTot ? podium : null; }

    /** Diens naam, of leeg als het podium vrij is. */
    public String podiumNaam() { return podium() == null ? "" : podiumNaam; }

    public CompoundTag bewaar() {
        CompoundTag tag = new CompoundTag();
        tag.put("Altijd", lijst(altijd));
        tag.put("Week", lijst(dezeWeek));
        CompoundTag s = new CompoundTag();
        // Copies, so the saved tag does not share player tags with the live map.
        spelers.forEach((id, t) -> s.put(id.toString(), t.copy()));
        tag.put("Spelers", s);
        tag.putIntArray("Beker", beker.clone());
        tag.putInt("Beurt", beurt);
        tag.putInt("Laatst", laatst);
        tag.putString("WeekNr", week);
        tag.putString("Excuus", excuus);
        tag.store("Podium", UUIDUtil.CODEC, podium);
        tag.putString("PodiumNaam", podiumNaam);
        tag.putLong("PodiumTot", podiumTot);
        return tag;
    }

    private static CompoundTag lijst(Map<String, List<Regel>> borden) {
        CompoundTag b = new CompoundTag();
        borden.forEach((bord, lijst) -> {
            ListTag l = new ListTag();
            for (Regel r : lijst) {
                CompoundTag t = new CompoundTag();
                t.store("Speler", UUIDUtil.CODEC, r.speler());
                t.putString("Naam", r.naam());
                t.putInt("Score", r.score());
                l.add(t);
            }
            b.put(bord, l);
        });
        return b;
    }

    private static void leesLijst(CompoundTag b, Map<String, List<Regel>> naar) {
        for (String bord : b.keySet()) {
            List<Regel> l = new ArrayList<>();
            for (Tag t : b.getListOrEmpty(bord)) {
                if (t instanceof CompoundTag c) {
                    // Rows without a readable UUID are dropped; a missing name becomes "?".
                    c.read("Speler", UUIDUtil.CODEC).ifPresent(id ->
                            l.add(new Regel(id, c.getStringOr("Naam", "?"), c.getIntOr("Score", 0))));
                }
            }
            naar.put(bord, l);
        }
    }

    public static Z8SpelData laad(CompoundTag tag) {
        Z8SpelData d = new Z8SpelData();
        leesLijst(tag.getCompoundOrEmpty("Altijd"), d.altijd);
        leesLijst(tag.getCompoundOrEmpty("Week"), d.dezeWeek);
        CompoundTag s = tag.getCompoundOrEmpty("Spelers");
        for (String k : s.keySet()) {
            try {
                // Keys that are not valid UUIDs are skipped.
                d.spelers.put(UUID.fromString(k), s.getCompoundOrEmpty(k).copy());
            } catch (IllegalArgumentException ignored) { }
        }
        int[] b = tag.getIntArray("Beker").orElse(new int[0]);
        // A shorter array leaves the remaining orders at 0, and extra values are ignored.
        System.arraycopy(b, 0, d.beker, 0, Math.min(3, b.length));
        // floorMod keeps beurt in 0..2 even if a stored value is negative or too large, because it
        // indexes beker.
        d.beurt = Math.floorMod(tag.getIntOr("Beurt", 0), 3);
        d.laatst = tag.getIntOr("Laatst", -1);
        d.week = tag.getStringOr("WeekNr", "");
        d.excuus = tag.getStringOr("Excuus", "");
        d.podium = tag.read("Podium", UUIDUtil.CODEC).orElse(new UUID(0, 0));
        d.podiumNaam = tag.getStringOr("PodiumNaam", "");
        d.podiumTot = tag.getLongOr("PodiumTot", 0);
        return d;
    }
}
