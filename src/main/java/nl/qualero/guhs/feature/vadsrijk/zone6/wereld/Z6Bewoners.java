package nl.qualero.guhs.feature.vadsrijk.zone6.wereld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Figurant;

/**
 * De bewoners en rijdieren van Zijdeland als {@link Z3Figurant}en die alleen rond spelers op Zijdeland
 * verschijnen. Tot 180 actief.
 */
public final class Z6Bewoners {

    /** Staat dit uit, dan doet {@link #tick} niets. */
    public static volatile boolean aan = true;

    private Z6Bewoners() {
    }

    /** Binnen deze straal rond een speler verschijnen bewoners. */
    public static final int ZICHT = 56;

    /** Buiten deze straal rond elke speler verdwijnen ze weer. */
    public static final int WEG = 80;
    /** Hard plafond van gelijktijdige figuranten. */
    public static final int MAX = 180;

    // index (eerst Z6WereldPlekken.BEWONERS, daarna RIJDIEREN) → figurant; alleen aanwezige
    private static final Map<Integer, Z3Figurant> NU = new HashMap<>();

    /**
     * Counts only figurants currently held, never the configured places.
     */
    public static int aantal() {
        return NU.size();
    }

    // het model van een rijdier-soort: geo, textuur (met %s voor de variant), animatie en schaal
    public record Model(String geo, String textuur, String anim, float schaal) {
    }

    /** Per rijdier-soort het model; soorten zonder model verschijnen niet. */
    public static final Map<String, Model> MODELLEN = new ConcurrentHashMap<>(Map.of(
            "pluimguh", new Model("vr_eco_pluimguh", "textures/entity/vr_eco_pluimguh_%s.png", "idle", 1.0f)));

    /** De negen bekende pluim-kleuren; een onbekende wordt roze. */
    static String pluimKleur(String v) {
        return switch (v) {
            // Exactly these nine values pass unchanged; anything else, including an empty string,
            // becomes "roze".
            case "roze", "mint", "honing", "lavendel", "goud", "wolkwit", "sterrennacht", "lampion", "kristal" -> v;
            default -> "roze";
        };
    }

    /** Spawn nabije bewoners, despawn verre — gelimiteerd tot MAX. */
    static void tick(ServerLevel sl) {
        // The flag is volatile, so a change from another thread takes effect on a later tick.
        if (!aan) return;

        // Spelers die niet toekijken en op Zijdeland staan.
        List<ServerPlayer> spelers = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            // Spectators and players outside Zijdeland neither keep residents alive nor attract
            // new ones.
            if (!p.isSpectator() && Z6WereldPlekken.inZone6(p.getX(), p.getZ())) spelers.add(p);
        }

        // 1. Despawn bewoners die geen speler binnen WEG meer heeft — altijd, ook zonder spelers.
        NU.entrySet().removeIf(e -> {
            Z3Figurant f = e.getValue();
            // An entry goes when its figurant is null, already removed, or has no counted player
            // within WEG. Distances are compared squared: 80 * 80 = 6400.
            boolean weg = f == null || f.isRemoved()
                    || spelers.stream().noneMatch(p -> p.position().distanceToSqr(f.position()) < (double) WEG * WEG);
            if (weg && f != null && !f.isRemoved()) f.discard();
            return weg;
        });
        // Despawning runs before this return, so when the last player leaves the zone everyone is
        // cleared.
        if (spelers.isEmpty()) return;

        // 2. Spawn bewoners en rijdieren die een speler naderen, tot MAX.
        List<Z6WereldPlekken.Bewoner> lijst = Z6WereldPlekken.BEWONERS;
        int n = lijst.size();
        // Keys 0..n-1 are residents and n onward are mounts. Reordering or resizing BEWONERS
        // therefore shifts every mount key. The loop stops once MAX is reached.
        for (int i = 0; i < n + Z6WereldPlekken.RIJDIEREN.size() && NU.size() < MAX; i++) {
            if (NU.containsKey(i)) continue;

            // een bewoner of een rijdier — zelfde pijplijn, ander model
            Vec3 v;
            if (i < n) {
                Z6WereldPlekken.Bewoner b = lijst.get(i);
                v = new Vec3(b.x(), b.y(), b.z());
            } else {
                Z6WereldPlekken.Rijdier r = Z6WereldPlekken.RIJDIEREN.get(i - n);
                if (!MODELLEN.containsKey(r.soort())) continue; // geen model voor deze soort
                v = new Vec3(r.x(), r.y(), r.z());
            }
            // Spawning uses ZICHT (56) and despawning uses WEG (80). A figurant between 56 and 80
            // blocks away is neither spawned nor removed, which stops flicker at the edge.
            if (!dichtbij(spelers, v)) continue;
            // The index stays absent, so it is tried again on a later tick.
            if (!sl.isLoaded(BlockPos.containing(v))) continue; // chunk niet geladen → overslaan

            Z3Figurant f;
            if (i < n) {
                Z6WereldPlekken.Bewoner b = lijst.get(i);
                // soort 1 zit, de rest staat stil
                f = Z3Figurant.maak(sl, v, b.yaw(), "guh", "textures/entity/" + b.skin() + ".png", "guh",
                        b.soort() == 1 ? "animation.guh.sit" : "animation.guh.idle", 0.8f);
            } else {
                Z6WereldPlekken.Rijdier r = Z6WereldPlekken.RIJDIEREN.get(i - n);
                Model m = MODELLEN.get(r.soort());
                // een pluimguh met een onbekende kleur wordt roze
                String variant = r.soort().equals("pluimguh") ? pluimKleur(r.variant()) : r.variant();
                f = Z3Figurant.maak(sl, v, r.yaw(), m.geo(), String.format(m.textuur(), variant),
                        m.geo(), m.anim(), m.schaal());
            }
            // A null result leaves the index free to retry next tick.
            if (f != null) NU.put(i, f);
        }
    }

    private static boolean dichtbij(List<ServerPlayer> spelers, Vec3 v) {
        for (ServerPlayer p : spelers) {
            if (p.position().distanceToSqr(v) < (double) ZICHT * ZICHT) return true;
        }
        return false;
    }

    /** Verwijder alle bewoners. */
    public static void wis() {
        for (Z3Figurant f : NU.values()) if (f != null && !f.isRemoved()) f.discard();
        NU.clear();
    }
}
