package nl.qualero.guhs.feature.guhwinter.spellen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De spellen van GuhWinter, bijgehouden als één SavedData, zodat alles een herstart
 * van de server overleeft.
 *
 * <p>Wat hier in komt:
 *
 * <p>De borden: ieder spel heeft een eigen toplijst, met de naam van de speler erbij.
 *
 * <p>Per speler: de beste score per bord, vlaggen en de plekken die hij al heeft
 * gevonden.
 */
public final class SpellenData extends SavedData {

    public static final String RACE = "race";
    public static final String SCHAATS = "schaats";
    public static final String OLIEBOLLEN = "oliebollen";

    /** Hoeveel plaatsen een bord heeft. */
    public static final int PLAATSEN = 10;

    public record Regel(UUID speler, String naam, int score) {
    }

    private final Map<String, List<Regel>> borden = new HashMap<>();
    private final Map<UUID, CompoundTag> spelers = new HashMap<>();

    static final SavedDataType<SpellenData> TYPE = GuhSavedData.tagType(
            "guhwinter_spellen", SpellenData::new, SpellenData::laad, SpellenData::bewaar);

    public static SpellenData get(MinecraftServer server) {
        // Always stored with the overworld, whichever level the square is in.
        return GuhSavedData.get(server.overworld(), TYPE, "guhs_guhwinter_spellen");
    }

    /** Bij {@code schaats} is een lagere tijd beter, overal anders een hogere score. */
    public static boolean lagerIsBeter(String bord) {
        return SCHAATS.equals(bord);
    }

    // ── toplijsten ───────────────────────────────────────────────────────────

    public List<Regel> top(String bord) {
        // A copy, so callers cannot change the board.
        return List.copyOf(borden.getOrDefault(bord, List.of()));
    }

    /** De beste score (of tijd) ooit voor deze speler op dit bord, of {@code -1}. */
    public int beste(UUID speler, String bord) {
        CompoundTag t = spelers.get(speler);
        return t == null ? -1 : t.getCompoundOrEmpty("Beste").getIntOr(bord, -1);
    }

    public record Inzending(int plaats, boolean nieuwBeste, boolean eersteKeer) {
    }

    /**
     * Schrijft een uitslag in en zegt of hij het eigen record van de speler verbeterde,
     * of dat het zijn eerste uitslag was. {@code plaats} is de plek op het bord, 0 als
     * hij er met deze uitslag niet op staat.
     */
    public Inzending zet(ServerPlayer player, String bord, int score) {
        boolean lager = lagerIsBeter(bord);
        UUID id = player.getUUID();
        int oud = beste(id, bord);
        boolean eerste = oud < 0;
        // A first result always counts as better, whatever its score.
        boolean beter = eerste || (lager ? score < oud : score > oud);

        if (beter) {
            CompoundTag t = speler(id);
            CompoundTag b = t.getCompoundOrEmpty("Beste");
            b.putInt(bord, score);
            // Put back, because getCompoundOrEmpty may hand back a new tag that is not yet stored.
            t.put("Beste", b);
        }

        List<Regel> lijst = borden.computeIfAbsent(bord, k -> new ArrayList<>());
        // het bord houdt maar één regel per speler bij, zijn beste
        Regel eigen = lijst.stream().filter(r -> r.speler().equals(id)).findFirst().orElse(null);
        // This check is separate from the personal best above. After wis, a result worse than the
        // player's record can still get back on the board.
        if (eigen == null || (lager ? score < eigen.score() : score > eigen.score())) {
            // When the player has no row yet, eigen is null and remove does nothing.
            lijst.remove(eigen);
            lijst.add(new Regel(id, player.getGameProfile().name(), score));
            // List.sort is stable and the new row is added last, so on a tie the newcomer ranks
            // below rows that were already there.
            lijst.sort((a, c) -> lager
                    ? Integer.compare(a.score(), c.score())
                    : Integer.compare(c.score(), a.score()));
            while (lijst.size() > PLAATSEN) lijst.remove(lijst.size() - 1);
        }
        setDirty();

        // Only a row with this very score counts. If the board holds an older, better score,
        // plaats stays 0.
        int plaats = 0;
        for (int i = 0; i < lijst.size(); i++) {
            if (lijst.get(i).speler().equals(id) && lijst.get(i).score() == score) {
                plaats = i + 1;
            }
        }
        // A first result reports eersteKeer but never nieuwBeste.
        return new Inzending(plaats, beter && !eerste, eerste);
    }

    /** Wist een bord. De gegevens per speler blijven. */
    public void wis(String bord) {
        borden.remove(bord);
        setDirty();
    }

    // ── de voortgang per speler ──────────────────────────────────────────────

    private CompoundTag speler(UUID id) {
        return spelers.computeIfAbsent(id, k -> new CompoundTag());
    }

    public boolean vlag(UUID id, String naam) {
        CompoundTag t = spelers.get(id);
        return t != null && t.getBooleanOr(naam, false);
    }

    public void zetVlag(UUID id, String naam, boolean aan) {
        // Flags live in the same tag as "Beste" and "Gevonden", so those two names must not be
        // used as flags.
        speler(id).putBoolean(naam, aan);
        setDirty();
    }

    /** Of deze speler het ding met deze sleutel al heeft gevonden. */
    public boolean gevonden(UUID id, String sleutel) {
        CompoundTag t = spelers.get(id);
        if (t == null) return false;
        for (Tag s : t.getListOrEmpty("Gevonden")) {
            if (s instanceof StringTag st && st.value().equals(sleutel)) return true;
        }
        return false;
    }

    public void vind(UUID id, String sleutel) {
        CompoundTag t = speler(id);
        ListTag l = t.getListOrEmpty("Gevonden");
        // Duplicates are not checked, so finding the same key twice counts twice in
        // aantalGevonden. Callers check gevonden first.
        l.add(StringTag.valueOf(sleutel));
        t.put("Gevonden", l);
        setDirty();
    }

    public int aantalGevonden(UUID id) {
        CompoundTag t = spelers.get(id);
        return t == null ? 0 : t.getListOrEmpty("Gevonden").size();
    }

    /** Wist de beste scores, vlaggen en vondsten van één speler; de borden blijven. */
    public void vergeet(UUID id) {
        spelers.remove(id);
        setDirty();
    }

    // ── bewaren ──────────────────────────────────────────────────────────────

    private CompoundTag bewaar() {
        CompoundTag tag = new CompoundTag();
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
        tag.put("Borden", b);

        CompoundTag s = new CompoundTag();
        // The copy keeps the saved tag apart from the live one.
        spelers.forEach((id, t) -> s.put(id.toString(), t.copy()));
        tag.put("Spelers", s);
        return tag;
    }

    private static SpellenData laad(CompoundTag tag) {
        SpellenData d = new SpellenData();
        CompoundTag b = tag.getCompoundOrEmpty("Borden");
        for (String bord : b.keySet()) {
            List<Regel> lijst = new ArrayList<>();
            for (Tag t : b.getListOrEmpty(bord)) {
                if (t instanceof CompoundTag c) {
                    // Rows without a readable UUID are dropped. A missing name reads as "?" and a
                    // missing score as 0.
                    c.read("Speler", UUIDUtil.CODEC).ifPresent(id ->
                            lijst.add(new Regel(id, c.getStringOr("Naam", "?"),
                                    c.getIntOr("Score", 0))));
                }
            }
            d.borden.put(bord, lijst);
        }
        CompoundTag s = tag.getCompoundOrEmpty("Spelers");
        for (String k : s.keySet()) {
            // Keys that are not UUIDs are skipped.
            try {
                d.spelers.put(UUID.fromString(k), s.getCompoundOrEmpty(k).copy());
            } catch (IllegalArgumentException ignored) {
            }
        }
        return d;
    }
}
