package nl.qualero.guhs.feature.einde2.verhaal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;

/**
 * Zet een richting van het ene punt naar het andere om in een vertaalbare zin: windstreek, een
 * geschatte afstand en eventueel boven of onder.
 *
 * <p>De losse delen zijn vertaalsleutels onder {@link #P}; twee delen gaan in het sjabloon
 * {@code zin2}, drie in {@code zin3}.
 */
public final class Richting {

    /** De voorvoegsel van de vertaalsleutels. */
    public static final String P = "gui.guhs.einde2_verhaal.richting.";

    /** De acht windstreken, vanaf noord met de klok mee. */
    public static final List<String> WINDSTREKEN =
            List.of("n", "no", "o", "zo", "z", "zw", "w", "nw");

    /** Onder deze horizontale afstand is het dichtbij. */
    public static final int DICHTBIJ = 24;
    /** Onder deze afstand is het een eindje. */
    public static final int EINDJE = 80;
    /** Onder deze afstand is het ver; daarboven heel ver. */
    public static final int VER = 300;

    /** Onder deze horizontale afstand is het "hier" (of recht boven/onder). */
    public static final int HIER = 6;
    /** Het hoogteverschil vanaf waar boven of onder genoemd wordt. */
    public static final int HOOGTE = 6;

    private Richting() {
    }

    /**
     * De zin vanuit {@code van} naar {@code naar}. Eén deel wordt direct teruggegeven, twee delen gaan
     * in {@code zin2}, meer in {@code zin3}.
     */
    public static MutableComponent van(final Vec3 van, final Vec3 naar) {
        final List<String> keys = keys(van, naar);
        final List<Object> delen = new ArrayList<>();
        for (final String k : keys) {
            delen.add(Component.translatable(P + k));
        }
        return switch (delen.size()) {
            // Only "hier", "recht_boven" and "recht_onder" give a single key, so this case is
            // never a direction plus a distance. The cast holds because each part was built with
            // Component.translatable.
            case 1 -> (MutableComponent) delen.get(0);
            case 2 -> Component.translatable(P + "zin2", delen.toArray());
            // keys returns at most three parts, so the default case only ever gets exactly three.
            default -> Component.translatable(P + "zin3", delen.toArray());
        };
    }

    /**
     * De sleutels van de zin: eerst de windstreek, dan de afstand, dan eventueel boven of onder.
     * Vlakbij is het één sleutel: {@code hier}, {@code recht_boven} of {@code recht_onder}.
     */
    public static List<String> keys(final Vec3 van, final Vec3 naar) {
        final double dx = naar.x - van.x;
        final double dz = naar.z - van.z;
        final double dy = naar.y - van.y;
        // Only the horizontal distance decides between "hier" and the distance words. Height is
        // judged separately through dy.
        final double vlak = Math.sqrt(dx * dx + dz * dz);

        // Vlakbij telt alleen nog het hoogteverschil.
        if (vlak < HIER) {
            // The comparison is strict, so a height difference of exactly 6 counts as level.
            if (dy > HOOGTE) {
                return List.of("recht_boven");
            }
            if (dy < -HOOGTE) {
                return List.of("recht_onder");
            }
            return List.of("hier");
        }

        final List<String> uit = new ArrayList<>();
        uit.add(windstreek(dx, dz));
        // The bands are: 6 to just under 24 is dichtbij, 24 to 79.9 is eindje, 80 to 299.9 is ver,
        // and 300 or more is heel_ver.
        uit.add(vlak < DICHTBIJ ? "dichtbij"
                : vlak < EINDJE ? "eindje"
                : vlak < VER ? "ver" : "heel_ver");
        if (dy > HOOGTE) {
            uit.add("boven");
        } else if (dy < -HOOGTE) {
            uit.add("onder");
        }
        return uit;
    }

    /**
     * De dichtstbijzijnde van de acht windstreken. Noord is {@code -z}, en met de klok mee is oost
     * {@code +x}.
     */
    public static String windstreek(final double dx, final double dz) {
        // atan2(dx, -dz) puts north (-z) at 0° and east (+x) at 90°. For example dx 10 and dz -10
        // give 45°, which is index 1, "no".
        final double hoek = Math.toDegrees(Math.atan2(dx, -dz));
        // Angles below zero are wrapped by floorMod: -90° rounds to -2, which becomes 6, "w". Both
        // 180° and -180° end up at 4, "z".
        final int i = (int) Math.floorMod(Math.round(hoek / 45.0), 8L);
        return WINDSTREKEN.get(i);
    }

    /**
     * De horizontale afstand in blokken, afgerond.
     */
    public static int blokken(final Vec3 van, final Vec3 naar) {
        final double dx = naar.x - van.x;
        final double dz = naar.z - van.z;
        // Height is ignored here. For example dx 3 and dz 4 give 5 blocks.
        return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
    }
}
