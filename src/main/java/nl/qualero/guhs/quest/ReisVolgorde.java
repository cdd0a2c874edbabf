package nl.qualero.guhs.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Per speler bijhouden in welke volgorde diens Reisguhs in het menu staan, welke daarvan een ster
 * hebben en op welke modus de speler sorteert.
 *
 * <p>Nieuwe bestemmingen komen achteraan; sterren staan altijd bovenaan.</p>
 */
public final class ReisVolgorde {

    // ---- sorteermodi ------------------------------------------------------------------------------
    /** Eigen volgorde (standaard): alleen hier kunnen rijen verschoven worden. */
    public static final int EIGEN = 0;
    /** Op afstand. */
    public static final int AFSTAND = 1;
    /** Op naam, zonder verschil tussen hoofd- en kleine letters. */
    public static final int NAAM = 2;
    /** Aantal modi. */
    public static final int MODI = 3;

    /** Sleutels van de modi, op volgorde. */
    public static final String[] MODUS_SLEUTEL = {"eigen", "afstand", "naam"};

    // ---- toestand ---------------------------------------------------------------------------------

    /**
     * De eigen volgorde van deze speler, aangevuld met de punten die de speler kent maar die nog niet
     * in de lijst staan.
     */
    static List<UUID> eigen(Reisguh.Data data, UUID player) {
        Set<UUID> mine = data.of(player);
        List<UUID> list = data.volgorde.computeIfAbsent(player, k -> new ArrayList<>());
        // The list is never pruned and can hold ids that are no longer known. This only appends
        // missing ids, so the existing order stays intact.
        if (list.size() < mine.size() || !list.containsAll(mine)) {
            Set<UUID> al = new HashSet<>(list);
            // This takes the iteration order of data.points, so players without a stored order
            // start in that order.
            for (UUID id : data.points.keySet()) // eerst in de volgorde van de punten in de wereld
                if (mine.contains(id) && al.add(id)) list.add(id);
            for (UUID id : mine) // dan de rest, zoals punten die er niet meer zijn
                if (al.add(id)) list.add(id);
            data.setDirty();
        }
        return list;
    }

    /** De speler ontdekt dit punt; een nieuw punt komt achteraan. Geeft false als het al bekend was. */
    static boolean ontdek(Reisguh.Data data, UUID player, UUID point) {
        // This repairs the list before the point becomes known. Otherwise the repair would slot it
        // in by data.points order instead of appending it.
        List<UUID> list = eigen(data, player);
        if (!data.of(player).add(point)) return false; // was er al
        if (!list.contains(point)) list.add(point); // stond er al in: blijft op zijn plek
        data.setDirty();
        return true;
    }

    // ---- favorieten -------------------------------------------------------------------------------

    /** Of dit punt voor deze speler een ster heeft, ook als het punt er niet meer is. */
    public static boolean favoriet(Reisguh.Data data, UUID player, UUID point) {
        Set<UUID> fav = data.favorieten.get(player);
        return fav != null && fav.contains(point);
    }

    /** Ster wisselen. Niet voor wie de Reisguh niet kent, en niet voor een die er niet is. */
    public static boolean wisselFavoriet(Reisguh.Data data, UUID player, UUID point) {
        // A star can only be toggled while the point exists. A point that disappears keeps its
        // star, which comes back with it.
        if (!data.of(player).contains(point) || !data.points.containsKey(point)) return false;
        Set<UUID> fav = data.favorieten.computeIfAbsent(player, k -> new HashSet<>());
        if (!fav.remove(point)) fav.add(point);
        data.setDirty();
        return true;
    }

    // ---- sorteermodus -----------------------------------------------------------------------------

    /** De modus die deze speler in het menu ingesteld heeft. */
    public static int sortering(Reisguh.Data data, UUID player) {
        return data.sortering.getOrDefault(player, EIGEN);
    }

    public static boolean zetSortering(Reisguh.Data data, UUID player, int modus) {
        if (modus < 0 || modus >= MODI) return false;
        // Only non-default modes are stored, and load skips EIGEN too, so a missing entry always
        // means EIGEN.
        if (modus == EIGEN) data.sortering.remove(player); // de standaard wordt niet opgeslagen
        else data.sortering.put(player, modus);
        data.setDirty();
        return true;
    }

    // ---- wat op welke plek staat ------------------------------------------------------------------

    /**
     * Punten in de volgorde van het menu: sterren eerst, dan in de eigen volgorde. Het punt waar je
     * staat en punten die er niet meer zijn, staan er niet in.
     */
    public static List<Reisguh.Point> rijen(Reisguh.Data data, UUID player, UUID hier) {
        List<Reisguh.Point> out = new ArrayList<>();
        for (UUID id : eigen(data, player)) {
            Reisguh.Point p = data.points.get(id);
            // The own list keeps hidden ids, so a point that returns, or stops being hier,
            // reappears at its old place.
            if (p == null || id.equals(hier)) continue;
            out.add(p);
        }
        // With EIGEN only the star key is compared, and the stable sort keeps the own order within
        // each group. Own order A B C D with C and D starred gives C D A B. The player's mode is
        // not applied here.
        sorteer(out, EIGEN, p -> favoriet(data, player, p.id()), p -> 0, p -> "");
        return out;
    }

    /**
     * Een rij een plek omhoog (-1) of omlaag (+1). Alleen in de eigen volgorde, en nooit over de grens
     * tussen sterren en de rest heen.
     */
    public static boolean schuif(Reisguh.Data data, UUID player, UUID hier, UUID point, int richting) {
        if (richting != -1 && richting != 1) return false;
        if (sortering(data, player) != EIGEN) return false;
        List<Reisguh.Point> rijen = rijen(data, player, hier);
        int i = -1;
        // Ids in rows are unique because the own list has no duplicates.
        for (int k = 0; k < rijen.size(); k++)
            if (rijen.get(k).id().equals(point)) i = k;
        int j = i + richting;
        // i < 0 covers hier, a removed point, and a point this player does not know.
        if (i < 0 || j < 0 || j >= rijen.size()) return false;
        UUID ander = rijen.get(j).id();
        // A swap across the boundary would have no visible effect, because the star sort would put
        // the rows back.
        if (favoriet(data, player, point) != favoriet(data, player, ander)) return false;
        // The swap happens in the full list, so hidden ids between the two rows stay where they
        // are. Both indexes are found because the rows come from this list.
        List<UUID> list = eigen(data, player); // wisselen in de eigen volgorde, ook over verborgen punten heen
        int a = list.indexOf(point), b = list.indexOf(ander);
        Collections.swap(list, a, b);
        data.setDirty();
        return true;
    }

    /**
     * Sorteert de rijen op de gekozen modus, met de sterren altijd bovenaan. Bij EIGEN blijft de
     * onderlinge volgorde verder gelijk.
     */
    public static <T> void sorteer(List<T> rows, int modus, Predicate<T> fav,
                                   ToIntFunction<T> afstand, Function<T, String> naam) {
        // Boolean ordering puts false before true, so negating fav puts starred rows first. Equal
        // keys keep their input order because the sort is stable.
        Comparator<T> c = Comparator.comparing(t -> !fav.test(t)); // sterren voorop, false < true
        if (modus == AFSTAND) c = c.thenComparingInt(afstand);
        else if (modus == NAAM) c = c.thenComparing(naam, String.CASE_INSENSITIVE_ORDER);
        rows.sort(c);
    }

    /**
     * Kan rij i met die erboven of eronder wisselen? Alleen binnen de lijst en als beide rijen wel of
     * beide geen ster hebben.
     */
    public static <T> boolean kanSchuiven(List<T> rows, int i, int richting, Predicate<T> fav) {
        // This applies the same bounds and star-boundary test as schuif, but on an already
        // displayed list.
        int j = i + richting;
        return i >= 0 && i < rows.size() && j >= 0 && j < rows.size()
                && fav.test(rows.get(i)) == fav.test(rows.get(j));
    }

    // ---- opslaan ----------------------------------------------------------------------------------

    static void save(Reisguh.Data data, CompoundTag tag) {
        // The full own list is saved, including hidden and removed points.
        tag.put("Order", lijsten(data.volgorde));
        tag.put("Fav", lijsten(data.favorieten));
        CompoundTag sort = new CompoundTag();
        data.sortering.forEach((player, modus) -> sort.putInt(player.toString(), modus));
        tag.put("Sort", sort);
    }

    static void load(Reisguh.Data data, CompoundTag tag) {
        CompoundTag order = tag.getCompoundOrEmpty("Order");
        for (String key : order.keySet())
            data.volgorde.put(UUID.fromString(key), new ArrayList<>(ids(order.getListOrEmpty(key))));
        CompoundTag fav = tag.getCompoundOrEmpty("Fav");
        for (String key : fav.keySet())
            data.favorieten.put(UUID.fromString(key), new HashSet<>(ids(fav.getListOrEmpty(key))));
        CompoundTag sort = tag.getCompoundOrEmpty("Sort");
        for (String key : sort.keySet()) {
            int modus = sort.getIntOr(key, EIGEN);
            // This mirrors zetSortering: EIGEN and out-of-range values are not stored.
            if (modus <= EIGEN || modus >= MODI) continue; // de standaard en onbekende modi niet
            data.sortering.put(UUID.fromString(key), modus);
        }
    }

    private static CompoundTag lijsten(Map<UUID, ? extends Collection<UUID>> map) {
        CompoundTag out = new CompoundTag();
        map.forEach((player, set) -> {
            ListTag ids = new ListTag();
            set.forEach(id -> ids.add(StringTag.valueOf(id.toString())));
            out.put(player.toString(), ids);
        });
        return out;
    }

    /** Leest de UUIDs uit een lijst; ongeldige en dubbele worden overgeslagen. */
    private static List<UUID> ids(ListTag list) {
        List<UUID> out = new ArrayList<>();
        for (Tag t : list) {
            try {
                // Tags without a string value and strings that are not UUIDs are skipped.
                // Duplicates keep their first position.
                UUID id = UUID.fromString(t.asString().orElse(""));
                if (!out.contains(id)) out.add(id);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    private ReisVolgorde() {
    }
}
