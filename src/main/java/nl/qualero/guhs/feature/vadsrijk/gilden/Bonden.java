package nl.qualero.guhs.feature.vadsrijk.gilden;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.feature.vadsrijk.karakter.Karakter;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * De bonden (gilden) van de wereld.
 *
 * <p>Naast de bonden zelf wordt een index van karakter-sleutel naar bond-id
 * bijgehouden, en welke kavel bij welke bond hoort. Alle wijzigingen lopen
 * via deze klasse zodat die gegevens niet uit elkaar lopen.</p>
 */
public final class Bonden extends SavedData {

    /** Opslagtype van de gilden-data, bewaard in de overworld. */
    public static final SavedDataType<Bonden> TYPE =
            GuhSavedData.tagType("vr_gilden", Bonden::new, Bonden::load, Bonden::save);

    /**
     * De live server; levert de registry-toegang bij het opslaan van bonden.
     * Kan null zijn, dan wordt er zonder registry-toegang opgeslagen.
     */
    @Nullable
    static volatile MinecraftServer server;

    private int volgende = 1;
    private final Map<Integer, Bond> bonden = new LinkedHashMap<>();
    private final Map<String, Integer> index = new HashMap<>();

    /** Welke kavel-index bij welk bond-id hoort. */
    private final Map<Integer, Integer> kavels = new HashMap<>();

    /** Kavels onder deze waarde tellen mee in {@link #hoogsteKavel()}. */
    int gestempeld;
    boolean plein;

    public static Bonden get(MinecraftServer s) {
        return s.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** De karakter-sleutel van een speler, als tekst. */
    public static String sleutel(Player p) {
        return Karakter.sleutel(p).tekst();
    }

    /** De bond van een live speler, of null als hij er geen heeft. */
    @Nullable
    public static Bond van(ServerPlayer p) {
        // Returns null when the level has no server.
        MinecraftServer s = p.level().getServer();
        return s == null ? null : get(s).vanSleutel(sleutel(p));
    }

    /** De bond bij een karakter-sleutel, of null. */
    @Nullable
    public Bond vanSleutel(String sleutel) {
        Integer id = index.get(sleutel);
        return id == null ? null : bonden.get(id);
    }

    /** De bond met dit id, of null. */
    @Nullable
    public Bond bond(int id) {
        return bonden.get(id);
    }

    /** Alle bonden, in volgorde van toevoegen. */
    public Collection<Bond> alle() {
        return bonden.values();
    }

    /** De bond met deze naam of tag (hoofdletterongevoelig), of null. */
    @Nullable
    public Bond metNaam(String naam) {
        // Matches name or tag; with several hits, the earliest-added bond wins.
        for (Bond b : bonden.values())
            if (b.naam.equalsIgnoreCase(naam.trim()) || b.tag.equalsIgnoreCase(naam.trim()))
                return b;
        return null;
    }

    /** Is deze naam al in gebruik (hoofdletterongevoelig)? */
    public boolean naamBezet(String naam) {
        for (Bond b : bonden.values())
            if (b.naam.equalsIgnoreCase(naam.trim())) return true;
        return false;
    }

    /** Is deze tag al in gebruik (hoofdletterongevoelig)? */
    public boolean tagBezet(String tag) {
        for (Bond b : bonden.values())
            if (b.tag.equalsIgnoreCase(tag.trim())) return true;
        return false;
    }

    /** De ranglijst: meeste XP eerst, bij gelijke XP de oudste bond eerst. */
    public List<Bond> ranglijst() {
        List<Bond> l = new ArrayList<>(bonden.values());
        // reversed() applies only to XP; the tiebreak on gemaakt stays ascending, so older bonds
        // come first.
        l.sort(Comparator.comparingLong((Bond b) -> b.xp).reversed()
                .thenComparingLong(b -> b.gemaakt));
        return l;
    }

    Bond nieuw(String naam, String tag, long nu) {
        // Ids start at 1 and only increase; the tag is stored in upper case.
        Bond b = new Bond(volgende++, naam.trim(), tag.trim().toUpperCase(java.util.Locale.ROOT));
        b.gemaakt = nu;
        bonden.put(b.id, b);
        setDirty();
        return b;
    }

    void zetLid(Bond b, String sleutel, Bond.Lid l) {
        b.leden.put(sleutel, l);
        index.put(sleutel, b.id);
        setDirty();
    }

    void haalWeg(Bond b, String sleutel) {
        b.leden.remove(sleutel);
        index.remove(sleutel);
        setDirty();
    }

    /** De bond opheffen: leden, kavel en de bond zelf worden verwijderd. */
    void hefOp(Bond b) {
        // The index entries must go before the members are cleared; afterwards their keys are
        // gone.
        for (String k : b.leden.keySet()) index.remove(k);
        b.leden.clear();
        if (b.kavel >= 0) kavels.remove(b.kavel);
        bonden.remove(b.id);
        setDirty();
    }

    /**
     * De kavel van de bond; heeft hij er nog geen, dan krijgt hij de laagste
     * vrije kavel-index.
     */
    int neemKavel(Bond b) {
        if (b.kavel >= 0) return b.kavel;
        // Searches from 0, so plots freed by hefOp are reused first: with plots {0, 1, 3} taken,
        // this hands out 2.
        int c = 0;
        while (kavels.containsKey(c)) c++;
        kavels.put(c, b.id);
        b.kavel = c;
        setDirty();
        return c;
    }

    /** De bond op deze kavel, of null als die vrij is. */
    @Nullable
    public Bond opKavel(int cel) {
        Integer id = kavels.get(cel);
        return id == null ? null : bonden.get(id);
    }

    /** Of deze kavel aan een bond toebehoort. */
    public boolean kavelBezet(int cel) {
        return kavels.containsKey(cel);
    }

    /** De hoogste gebruikte kavel-index (ook via gestempeld), of -1 als er geen is. */
    public int hoogsteKavel() {
        int m = -1;
        for (int c : kavels.keySet()) m = Math.max(m, c);
        // Plots below gestempeld count as used even without a bond: gestempeld 5 with plots {0, 2}
        // gives 4, and gestempeld 0 leaves the result at the highest plot.
        return Math.max(m, gestempeld - 1);
    }

    public void wisAlles() {
        bonden.clear();
        index.clear();
        kavels.clear();
        // Ids restart at 1 once everything is wiped.
        volgende = 1;
        gestempeld = 0;
        plein = false;
        setDirty();
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("Volgende", volgende);
        t.putInt("Gestempeld", gestempeld);
        t.putBoolean("Plein", plein);
        // Read once so the null check and the registry call see the same server.
        MinecraftServer s = server;
        ListTag l = new ListTag();
        // Only the bonds are written; index and kavels follow from them on load.
        for (Bond b : bonden.values()) l.add(b.save(s == null ? null : s.registryAccess()));
        t.put("Bonden", l);
        return t;
    }

    private static Bonden load(CompoundTag t) {
        Bonden d = new Bonden();
        d.volgende = t.getIntOr("Volgende", 1);
        d.gestempeld = t.getIntOr("Gestempeld", 0);
        d.plein = t.getBooleanOr("Plein", false);
        ListTag l = t.getListOrEmpty("Bonden");
        for (int i = 0; i < l.size(); i++) {
            Bond b = Bond.load(l.getCompoundOrEmpty(i));
            d.bonden.put(b.id, b);
            // Raised past the highest stored id so new ids never reuse one, even if "Volgende" is
            // missing or too low: a stored 1 with bonds 3 and 7 gives 8.
            d.volgende = Math.max(d.volgende, b.id + 1);
            // The key index and the plot map are not saved; they are rebuilt here from each bond's
            // members and plot.
            for (String k : b.leden.keySet()) d.index.put(k, b.id);
            if (b.kavel >= 0) d.kavels.put(b.kavel, b.id);
        }
        return d;
    }

}
