package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.wereld.Z6WereldPlekken;

/**
 * Alle lijnen, aan alle wallen.
 *
 * <p>Een {@link Lijn} verbindt twee {@link Haven}s. De lijnen:
 * <ul>
 *   <li><b>0</b> — Kampsteiger → Haven Zwamzoet (z1)</li>
 *   <li><b>A</b> — Noordklifhaven (z1) → Kandijkom-dok (z2)</li>
 *   <li><b>B</b> — Galmdok (z2) → Weststeiger (z3)</li>
 *   <li><b>C</b> — Oosttaksteiger (z3) → Lampionhaven (z4)</li>
 *   <li><b>D</b> — Opstijgpier (z4) → Walvisrughaven (z5)</li>
 * </ul>
 *
 * <p>Elke lijn draait z'n eigen klok: de fase verzet de ronde ten opzichte van
 * de andere lijnen.
 */
public final class Lijnen {

    /** Halte waar een schip ligt: de haven en de richting waarin hij ligt. */
    public record Haven(String id, BlockPos reserve, float richting, String zone) {

        /** Afstand van de plek tot de ligplaats van het schip, langs de uit-richting. */
        public static final double UIT = 10.0;

        /** Halte waar een schip ligt: de haven en de richting waarin hij ligt. */
        public Haven(String id, BlockPos reserve, float richting, String zone) {
            this.id = id;
            this.reserve = reserve;
            this.richting = richting;
            this.zone = zone;
        }

        /** Vertaalsleutel van de havennaam. */
        public String naam() {
            return "vadsrijk.luchtschip.haven." + id;
        }

        public String zone() {
            return zone;
        }

        public BlockPos plek() {
            // Looked up through ZOEKERS on every call. reserve applies only when no source knows
            // the id.
            BlockPos b = zoek(id);
            return b != null ? b : reserve;
        }

        /** Ligplaats van het schip: {@link #UIT} blokken van de plek, de uit-richting op. */
        public Vec3 dok() {
            BlockPos p = plek();
            // dok() and zone4Haven() are inverses: the ship lies UIT blocks from plek() along
            // uit().
            return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5).add(uit().scale(UIT));
        }

        public Vec3 uit() {
            // A horizontal unit vector: 0 gives +z, 90 gives −x, 180 gives −z, and 270 gives +x.
            double r = Math.toRadians(richting);
            return new Vec3(-Math.sin(r), 0, Math.cos(r));
        }

        public String id() {
            return id;
        }
    }

    /**
     * Ticks per half round; at 20 ticks a second, 3600 is three minutes. MIN_DUUR and MAX_DUUR
     * stay below PERIODE - 20, so the cap in stand() leaves them intact.
     */
    public static final int PERIODE = 3600;
    public static final double VAART = 0.4;
    /** Kortste vluchtduur in ticks. */
    public static final int MIN_DUUR = 1200;
    /** Langste vluchtduur in ticks. */
    public static final int MAX_DUUR = 1800;

    public static final long LUXE_PRIJS = 400;

    private Lijnen() {
    }

    public static final Haven KAMPSTEIGER = new Haven(
        "haven_kamp_z1_vertrek", new BlockPos(-229, 87, 1008), 270f, "kamp");
    public static final Haven HAVEN_ZWAMZOET = new Haven(
        "haven_z1_kamp_vertrek", new BlockPos(30, 65, 470), 90f, "z1");
    public static final Haven NOORDKLIFHAVEN = new Haven(
        "haven_z1_z2_vertrek", new BlockPos(150, 121, -600), 180f, "z1");
    public static final Haven KANDIJKOM_DOK = new Haven(
        "haven_z2_z1_vertrek", new BlockPos(704, 91, -900), 0f, "z2");
    public static final Haven GALMDOK = new Haven(
        "haven_z2_z3_vertrek", new BlockPos(955, 111, -835), 270f, "z2");
    public static final Haven WESTSTEIGER = new Haven(
        "haven_z3_z2_vertrek", new BlockPos(1190, 171, -590), 90f, "z3");
    public static final Haven OOSTTAKSTEIGER = new Haven(
        "haven_z3_z4_vertrek", new BlockPos(1630, 171, -500), 270f, "z3");
    public static final Haven LAMPIONHAVEN = new Haven(
        "haven_z4_z3_vertrek", new BlockPos(1800, 71, -470), 90f, "z4");
    public static final Haven OPSTIJGPIER = new Haven(
        "haven_z4_z5_vertrek", new BlockPos(2530, 73, -565), 270f, "z4");
    public static final Haven WALVISRUGHAVEN = new Haven(
        "haven_z5_z4_vertrek", new BlockPos(2630, 217, -360), 0f, "z5");

    private static Vec3 vec(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    /** Een lijn tussen havens {@code a} en {@code b}, met via-punten en een eigen klok. */
    public record Lijn(String id, String letter, Haven a, Haven b, List<Vec3> via, int fase, int vasteDuur,
            int periode, boolean test) {

        /** Een lijn tussen twee havens. */
        public Lijn(String id, String letter, Haven a, Haven b, List<Vec3> via, int fase) {
            // vasteDuur 0 means the flight duration is derived from the path length.
            this(id, letter, a, b, via, fase, 0, PERIODE, false);
        }

        public Haven ander(Haven h) {
            // Compared by identity. Any harbour that is not a yields a.
            return h == a ? b : a;
        }

        /** Vertaalsleutel van de lijnnaam. */
        public String naam() {
            return "vadsrijk.luchtschip.lijn." + id;
        }

        public String id() {
            return id;
        }

        public String letter() {
            return letter;
        }

        public Haven a() {
            return a;
        }

        public Haven b() {
            return b;
        }

        public List<Vec3> via() {
            return via;
        }

        public int fase() {
            return fase;
        }

        public int vasteDuur() {
            return vasteDuur;
        }

        public int periode() {
            return periode;
        }

        public boolean test() {
            return test;
        }

        /**
         * Lijn kamp_z1 vaart alleen als beide havens in de wereld gevonden zijn;
         * de andere lijnen altijd.
         */
        public boolean actief() {
            // Only kamp_z1 depends on world lookups. The other lines sail on their reserve
            // positions if nothing is found.
            return !id.equals("kamp_z1") || (zoek(a.id()) != null && zoek(b.id()) != null);
        }
    }

    /**
     * The fases 0, 700, 1400, 2100 and 2800 spread the departures of the five lines 700 ticks
     * apart within one 3600-tick period.
     */
    public static final Lijn L0 = new Lijn(
        "kamp_z1", "0",
        KAMPSTEIGER, HAVEN_ZWAMZOET,
        List.of(
            vec(-150, 100, 990),
            vec(-60, 118, 900),
            vec(20, 128, 790),
            vec(80, 118, 680),
            vec(100, 98, 590)
        ),
        0
    );

    public static final Lijn LA = new Lijn(
        "z1_z2", "A",
        NOORDKLIFHAVEN, KANDIJKOM_DOK,
        List.of(
            vec(170, 175, -668),
            vec(240, 212, -700),
            vec(390, 214, -760),
            vec(500, 170, -830),
            vec(620, 135, -850),
            vec(700, 112, -862)
        ),
        700
    );

    public static final Lijn LB = new Lijn(
        "z2_z3", "B",
        GALMDOK, WESTSTEIGER,
        List.of(
            vec(1010, 104, -836),
            vec(1062, 92, -790),
            vec(1100, 100, -716),
            vec(1124, 130, -650),
            vec(1150, 168, -598)
        ),
        1400
    );

    public static final Lijn LC = new Lijn(
        "z3_z4", "C",
        OOSTTAKSTEIGER, LAMPIONHAVEN,
        List.of(
            vec(1690, 190, -540),
            vec(1712, 208, -680),
            vec(1640, 222, -830),
            vec(1730, 200, -850),
            vec(1800, 160, -700),
            vec(1770, 112, -560),
            vec(1752, 82, -478)
        ),
        2100
    );

    public static final Lijn LD = new Lijn(
        "z4_z5", "D",
        OPSTIJGPIER, WALVISRUGHAVEN,
        List.of(
            vec(2560, 96, -610),
            vec(2490, 126, -690),
            vec(2400, 160, -610),
            vec(2390, 190, -470),
            vec(2530, 205, -330),
            vec(2630, 218, -300)
        ),
        2800
    );

    /**
     * Copy-on-write: a loop over ALLE walks a snapshot, so lines added or removed meanwhile do not
     * disturb it.
     */
    public static final List<Lijn> ALLE = new CopyOnWriteArrayList<>(List.of(L0, LA, LB, LC, LD));

    public static final String VLAG_Z4_FINALE = "zone4_klaar";

    /** Bronnen waarin de plek van een haven wordt opgezocht, in volgorde. */
    public static final List<Function<String, BlockPos>> ZOEKERS = new CopyOnWriteArrayList<>(List.of(
        id -> veilig(WereldPlekken.ALLE, id),
        id -> veilig(Z2WereldPlekken.ALLE, id),
        id -> veilig(Z3WereldPlekken.ALLE, id),
        id -> veilig(Z4WereldPlekken.ALLE, id),
        id -> veilig(Z5WereldPlekken.ALLE, id),
        id -> veilig(Z6WereldPlekken.ALLE, id),
        Lijnen::zone4Haven
    ));

    /** Plek van een zone-4-haven, afgeleid uit de ankers voor schip en landing. */
    @Nullable
    private static BlockPos zone4Haven(String id) {
        // Only these two zone-4 harbours have anchors. Every other id yields null, and since this
        // is the last source, zoek() then returns null.
        String anker = id.equals("haven_z4_z3_vertrek") ? "haven_3_4"
            : id.equals("haven_z4_z5_vertrek") ? "haven_4_5"
            : null;
        if (anker == null) {
            return null;
        }
        BlockPos schip = Z4WereldPlekken.ALLE.get(anker + "_luchtschip");
        BlockPos land = Z4WereldPlekken.ALLE.get(anker + "_landing");
        if (schip == null || land == null) {
            return null;
        }
        // Vanaf het schip tegen de uit-richting in terug, op de hoogte van de landing.
        Haven h = id.equals("haven_z4_z3_vertrek") ? LAMPIONHAVEN : OPSTIJGPIER;
        Vec3 u = h.uit().scale(Haven.UIT);
        // Undoes dok(): step UIT blocks back from the ship anchor against uit, at the height of
        // the landing.
        return BlockPos.containing(schip.getX() - u.x, land.getY(), schip.getZ() - u.z);
    }

    @Nullable
    private static BlockPos veilig(Map<String, BlockPos> m, String id) {
        return m.get(id);
    }

    /** De plek van haven {@code id} uit de eerste bron die hem kent, of {@code null}. */
    @Nullable
    public static BlockPos zoek(String id) {
        for (Function<String, BlockPos> z : ZOEKERS) {
            // A source that throws is skipped like one that returns null. List order decides which
            // source wins.
            try {
                BlockPos b = z.apply(id);
                if (b != null) {
                    return b;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    /** De lijn bij een id of een letter. */
    @Nullable
    public static Lijn lijn(String id) {
        for (Lijn l : ALLE) {
            // Matches the exact id or the letter in any case. The first line in ALLE order wins.
            if (l.id().equals(id) || l.letter().equalsIgnoreCase(id)) {
                return l;
            }
        }
        return null;
    }

    /** De lijn bij een id. */
    @Nullable
    public static Lijn vanId(String id) {
        for (Lijn l : ALLE) {
            if (l.id().equals(id)) {
                return l;
            }
        }
        return null;
    }

    /** Alle havens van actieve lijnen, zonder testlijnen. */
    public static List<Haven> havens() {
        List<Haven> l = new ArrayList<>();
        for (Lijn lijn : ALLE) {
            // Test lines and inactive lines are left out. A harbour shared by two lines would
            // appear twice.
            if (!lijn.test() && lijn.actief()) {
                l.add(lijn.a());
                l.add(lijn.b());
            }
        }
        return l;
    }

    @Nullable
    public static Haven haven(String id) {
        // The first line in ALLE that has this harbour id wins.
        for (Lijn l : ALLE) {
            if (l.a().id().equals(id)) {
                return l.a();
            }
            if (l.b().id().equals(id)) {
                return l.b();
            }
        }
        return null;
    }

    /** De lijn waar deze haven toe behoort. */
    @Nullable
    public static Lijn lijnVan(Haven h) {
        for (Lijn l : ALLE) {
            // Compared by identity; the first line holding this instance wins.
            if (l.a() == h || l.b() == h) {
                return l;
            }
        }
        return null;
    }
}
