package nl.qualero.guhs.feature.vadsrijk.piep.leven;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;

/**
 * Brug naar het PP-album, via reflectie: ontbreekt de albumklasse, dan levert de brug lege of
 * negatieve antwoorden.
 */
public final class PpAlbumBrug {
    /**
     * Looked up by name on every call, so the album may be absent at run time.
     */
    private static final String KLASSE = "nl.qualero.guhs.feature.vadsrijk.piep.wezens.PpAlbum";

    private PpAlbumBrug() {}

    /** Eén PP-wezen uit het album, met wat het boek toont. */
    public record Soort(String id, boolean zeldzaam, String naamKey, String hintKey) {}

    /** Alle PP-wezens uit het album; leeg als het album niet te lezen is. */
    public static List<Soort> soorten() {
        List<Soort> l = new ArrayList<>();
        // Any failure, including a failed cast or a null zeldzaam, returns an empty list and drops
        // every entry read so far.
        try {
            // Expects a static rijen() returning a List whose elements have no-argument accessors
            // id, zeldzaam, naamKey and hintKey.
            Object rijen = Class.forName(KLASSE).getMethod("rijen").invoke(null);
            for (Object r : (List<?>) rijen) {
                l.add(new Soort((String) lees(r, "id"), (boolean) lees(r, "zeldzaam"),
                    (String) lees(r, "naamKey"), (String) lees(r, "hintKey")));
            }
            return l;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) { return List.of(); }
    }

    private static Object lees(Object o, String naam) throws ReflectiveOperationException {
        Method m = o.getClass().getMethod(naam);
        // The element's class need not be public. Without this, invoking even a public accessor
        // can fail.
        m.setAccessible(true);
        return m.invoke(o);
    }

    /** Staat dit PP-wezen al bij de speler op het album? */
    public static boolean heeft(ServerPlayer p, String soort) {
        try {
            // A null or non-Boolean result counts as not having it.
            return Boolean.TRUE.equals(Class.forName(KLASSE).getMethod("heeft", ServerPlayer.class, String.class).invoke(null, p, soort));
        } catch (ReflectiveOperationException | LinkageError e) { return false; }
    }

    /** Laat het album de speler controleren. */
    public static void controleer(ServerPlayer p) {
        try { Class.forName(KLASSE).getMethod("controleer", ServerPlayer.class).invoke(null, p); }
        catch (ReflectiveOperationException | LinkageError ignored) {}
    }

    /** De sleutels uit {@code PpWezens.FTB} waarvan de test voor deze speler slaagt. */
    @SuppressWarnings("unchecked")
    static List<String> ftb(ServerPlayer p) {
        List<String> l = new ArrayList<>();
        try {
            Object m = Class.forName("nl.qualero.guhs.feature.vadsrijk.piep.wezens.PpWezens").getField("FTB").get(null);
            // Keys must be strings and values predicates on the player. On a failure, keys that
            // already passed are still returned.
            for (Map.Entry<?, ?> e : (Set<Map.Entry<?, ?>>) ((Map<?, ?>) m).entrySet()) {
                Predicate<ServerPlayer> klaar = (Predicate<ServerPlayer>) e.getValue();
                if (klaar.test(p)) l.add((String) e.getKey());
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
        return l;
    }

    /** De PP-wezens als voltooiings-dingen: klaar zodra het wezen op het album staat. */
    static List<Voltooiing.Ding> vriendjes() {
        List<Voltooiing.Ding> l = new ArrayList<>();
        for (Soort s : soorten()) {
            // Ids get the prefix "vriend_". The album is asked again each time the state is read.
            l.add(new Voltooiing.Ding("vriend_" + s.id(), s.naamKey(), "", s.hintKey(),
                "", true, p -> heeft(p, s.id()) ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS,
                null, s.zeldzaam()));
        }
        return l;
    }
}
