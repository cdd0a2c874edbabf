package nl.qualero.guhs.feature.vadsrijk.zone4.boot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * De zee: een ellips rond (CX, CZ) met halve assen A en B, met de kringstroom
 * tussen de [BINNEN]- en [BUITEN]-ellips, plus de steigers.
 */
public final class BootZee {
    private BootZee() {}

    /**
     * With half axes 470 and 255 the ellipse spans x 1680 to 2620 and z -725 to -215.
     */
    public static final double CX = 2150, CZ = -470;
    public static final double A = 470, B = 255;
    /**
     * The current runs between 0.93 and 1.0 of the ellipse's size.
     */
    public static final double BINNEN = 0.93, BUITEN = 1.0;
    public static final double STROOM_TOT = 1.4;

    public static final double AANLEG_AFSTAND = 10.0;

    /** Voorvoegsel van de steiger-POI's. */
    public static final String POI_PREFIX = "boot_dok_";
    public static final String THUIS = "lampionhaven";

    /**
     * volatile, so a ring swapped in by zetKringstroom is seen by every thread; it is always
     * replaced whole.
     */
    private static volatile BootFysica.Kringstroom kring =
            new BootFysica.Kringstroom(CX, CZ, A, B, BINNEN, BUITEN);

    public static BootFysica.Kringstroom kring() {
        return kring;
    }

    public static void zetKringstroom(double cx, double cz, double a, double b, double binnen) {
        // binnen is capped at 0.99 so the inner ellipse stays inside the outer one at BUITEN 1.0.
        kring = new BootFysica.Kringstroom(cx, cz, a, b, Math.min(0.99, binnen), BUITEN);
    }

    public static boolean opZee(double x, double z) {
        return kring.binnen(x, z);
    }

    /** Een steiger — een plek waar je de boot bergt of haalt. */
    public record Steiger(String id, BlockPos plek, boolean placeholder) {
        public String naamKey() {
            return "vadsrijk.z4boot.steiger." + id;
        }
    }

    /** Vaste steigerposities voor als er geen POI's gevonden worden. */
    static final List<Steiger> PLACEHOLDERS = List.of(
            new Steiger("lampionhaven", new BlockPos(1880, 64, -470), true),
            new Steiger("knuffeltij", new BlockPos(1935, 64, -322), true),
            new Steiger("bloemeneiland", new BlockPos(2085, 64, -380), true),
            new Steiger("strandfeest", new BlockPos(1995, 64, -580), true),
            new Steiger("koraalbaai", new BlockPos(2160, 64, -540), true),
            new Steiger("vliegereiland", new BlockPos(2300, 64, -640), true),
            new Steiger("vuurtoren", new BlockPos(2375, 64, -500), true),
            new Steiger("mysterie", new BlockPos(2455, 64, -340), true),
            new Steiger("opstijgpier", new BlockPos(2465, 64, -545), true));

    /**
     * null means not loaded yet.
     */
    private static volatile List<Steiger> steigers;

    /**
     * On a first call from two threads both may load the list; the last write wins, and each
     * caller still gets a complete list.
     */
    public static List<Steiger> steigers() {
        List<Steiger> s = steigers;
        if (s == null) {
            s = uitPois();
            steigers = s;
        }
        return s;
    }

    /** Zet een vaste lijst; {@code null} laat {@link #steigers()} opnieuw uit de POI's laden. */
    static void zetSteigers(@Nullable List<Steiger> lijst) {
        steigers = lijst;
    }

    @Nullable
    public static Steiger steiger(String id) {
        for (Steiger s : steigers()) if (s.id().equals(id)) return s;
        return null;
    }

    /** Dichtstbijzijnde steiger (horizontaal) binnen {@code max} blokken, anders {@code null}. */
    @Nullable
    public static Steiger dichtbij(double x, double z, double max) {
        Steiger beste = null;
        // Squared distances are compared, so max 10 means a limit of 100. Distance is measured to
        // the block centre, and on a tie the later steiger wins.
        double b = max * max;
        for (Steiger s : steigers()) {
            double dx = s.plek().getX() + 0.5 - x;
            double dz = s.plek().getZ() + 0.5 - z;
            double d = dx * dx + dz * dz;
            if (d <= b) {
                b = d;
                beste = s;
            }
        }
        return beste;
    }

    public static Steiger thuis() {
        Steiger s = steiger(THUIS);
        // If lampionhaven is missing, the first steiger is used; a list set through zetSteigers
        // must therefore not be empty.
        return s != null ? s : steigers().get(0);
    }

    /** Leest de steigers via reflectie uit Z4WereldPlekken; lukt dat niet, dan de placeholders. */
    private static List<Steiger> uitPois() {
        List<Steiger> l = new ArrayList<>();
        // The class names are tried in turn, and the first one that yields steigers wins.
        for (String naam : new String[]{
                "nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken",
                "nl.qualero.guhs.feature.vadsrijk.zone4.Z4WereldPlekken"}) {
            try {
                Class<?> c = Class.forName(naam);
                Field f = c.getField("ALLE");
                Object o = f.get(null);
                // A key such as "boot_dok_koraalbaai" gives the id "koraalbaai".
                if (o instanceof Map<?, ?> m)
                    for (Map.Entry<?, ?> e : m.entrySet())
                        // *_water en *_wal tellen niet als steiger
                        if (e.getKey() instanceof String id
                                && id.startsWith(POI_PREFIX)
                                && !id.endsWith("_water") && !id.endsWith("_wal")
                                && e.getValue() instanceof BlockPos p)
                            l.add(new Steiger(id.substring(POI_PREFIX.length()), p, false));
                // Only when ALLE gave nothing is each placeholder id looked up through
                // plek(String).
                if (l.isEmpty()) {
                    Method plek = c.getMethod("plek", String.class);
                    // Anders de placeholder-ids één voor één opzoeken.
                    for (Steiger s : PLACEHOLDERS)
                        if (plek.invoke(null, POI_PREFIX + s.id()) instanceof BlockPos p)
                            l.add(new Steiger(s.id(), p, false));
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // volgende klassenaam proberen
            }
            // THUIS is sorted first and the rest by id.
            if (!l.isEmpty()) {
                // Lampionhaven eerst, dan op id.
                l.sort((a, b) -> a.id().equals(THUIS) ? -1
                        : b.id().equals(THUIS) ? 1 : a.id().compareTo(b.id()));
                return List.copyOf(l);
            }
        }
        // The placeholders are used only when neither class yields a single steiger.
        return PLACEHOLDERS;
    }
}
