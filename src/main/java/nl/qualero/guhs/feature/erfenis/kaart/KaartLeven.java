package nl.qualero.guhs.feature.erfenis.kaart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import nl.qualero.guhs.feature.erfenis.Plot;

/**
 * De regels die van het kaartvlak een levende dorpswereld maken: NPC-dorpen volgen spelers, worden gesticht, groeien
 * en melden nieuws.
 */
public final class KaartLeven {

    private KaartLeven() {}

    public record Speler(UUID id, String naam, int cx, int cz, int hoeve) {}

    /** De dorpen die veranderd zijn en de dorpen die verwijderd zijn. */
    public record Uitkomst(List<NpcDorp> veranderd, List<NpcDorp> weg) {}

    public static final int MIN_AFSTAND = 3;
    public static final int MAX_ADOPTIE = 6;
    public static final long NIEUW_MS = 10 * 60_000;

    /** Aantal verschillende gezellig-berichten. */
    static final int GEZELLIG = 10;

    /**
     * De afwijkingen van het hoevelevel waarvoor deze speler een buurdorp krijgt: de eerste speler krijgt -1, 0 en 1,
     * elke andere speler één vaste keus daaruit, afgeleid van seed en UUID.
     */
    public static int[] afwijkingen(KaartData data, UUID speler) {
        if (speler.equals(data.eerste)) {
            return new int[] {-1, 0, 1};
        }
        // The result is -1, 0 or 1 and is fixed for a given seed and UUID. The multiplication
        // binds before the XORs.
        return new int[] {new Random(data.seed
                                ^ speler.getMostSignificantBits() * 31L
                                ^ speler.getLeastSignificantBits())
                        .nextInt(3) - 1};
    }

    /** De eerste plek op de spiraal (in stappen van drie cellen) waar ruim plaats is. */
    public static int[] spelerPlek(Set<Long> bezet) {
        // There is no upper bound, so this returns only once the spiral reaches a cell with a free
        // 5×5 area.
        for (int i = 0; ; i++) {
            int[] c = Plot.spiraal(i);
            int x = c[0] * 3, z = c[1] * 3;
            if (ruim(x, z, bezet)) {
                return new int[] {x, z};
            }
        }
    }

    /** De hoevedrempel waar deze buur ernaar toe groeit (zie {@link #afwijkingen}). */
    public static int doel(int spelerHoeve, int afwijking) {
        // The result stays within 1..10: hoeve 1 with -1 gives 1, and hoeve 10 with +1 gives 10.
        return KaartGebouwType.clamp(spelerHoeve + afwijking);
    }

    /** Chebyshev-afstand. */
    public static int afstand(int ax, int az, int bx, int bz) {
        return Math.max(Math.abs(ax - bx), Math.abs(az - bz));
    }

    /**
     * Zorgt dat elke speler zijn buurdorpen heeft: dorpen zonder speler worden geadopteerd, ontbrekende buren
     * gesticht, en wat daarna niemand volgt wordt opgeruimd.
     */
    public static Uitkomst zorgBuren(KaartData data, List<Speler> spelers, Set<Long> bezet, long nu) {
        List<NpcDorp> veranderd = new ArrayList<>();
        List<NpcDorp> weg = new ArrayList<>();

        // Villages without a followed player are the only candidates for adoption and removal.
        List<NpcDorp> oud = new ArrayList<>();
        for (NpcDorp d : data.npcs.values()) {
            if (d.volgt == null) {
                oud.add(d);
            }
        }

        // Dorpen zonder speler tellen niet als bezet; volgende dorpen en spelers wel.
        Set<Long> cellen = new HashSet<>(bezet);
        // The order matters: orphan cells are removed first, then follower and player cells are
        // added. A cell shared with a follower therefore stays blocked.
        for (NpcDorp d : oud) {
            cellen.remove(KaartData.sleutel(d.cx, d.cz));
        }
        for (NpcDorp d : data.npcs.values()) {
            if (d.volgt != null) {
                cellen.add(KaartData.sleutel(d.cx, d.cz));
            }
        }
        for (Speler s : spelers) {
            cellen.add(KaartData.sleutel(s.cx(), s.cz()));
        }

        // The first player in the list becomes eerste once and from then on gets all three
        // offsets.
        if (data.eerste == null && !spelers.isEmpty()) {
            data.eerste = spelers.get(0).id();
            data.setDirty();
        }
        for (Speler s : spelers) {
            List<NpcDorp> heeft = data.volgers(s.id());
            for (int afw : afwijkingen(data, s.id())) {
                boolean er = false;
                // For anyone but eerste, any existing follower counts as enough, even one with a
                // different offset.
                for (NpcDorp d : heeft) er |= d.afwijking == afw || !s.id().equals(data.eerste);
                if (er) continue;
                // Adoption is tried before founding. If both give null, the slot stays empty until
                // the next call.
                NpcDorp d = adopteer(oud, s, afw, cellen, data, nu);
                if (d == null) d = sticht(data, s, afw, cellen, nu);
                if (d == null) {
                    continue;
                }
                heeft.add(d);
                // Marking the new cell keeps the next neighbour founded in this loop at a
                // distance.
                cellen.add(KaartData.sleutel(d.cx, d.cz));
                veranderd.add(d);
            }
        }

        // Niet-geadopteerde dorpen verdwijnen, maar alleen als er spelers zijn of bij een oude versie.
        if (!spelers.isEmpty() || data.versie < 2) {
            for (NpcDorp d : oud) {
                // Rechecked because adopteer may have given this village a player since oud was
                // built.
                if (d.volgt == null) {
                    data.verwijder(d.id);
                    weg.add(d);
                }
            }
        }

        // One-time migration; the version bump stops it from running again.
        if (data.versie < 2) {
            data.versie = 2;
            data.gezaaid = true;
            data.setDirty();
        }
        return new Uitkomst(veranderd, weg);
    }

    /** Neemt het dichtstbijzijnde vrije oude dorp op MIN_AFSTAND..MAX_ADOPTIE cellen over voor deze speler. */
    @Nullable
    private static NpcDorp adopteer(List<NpcDorp> oud, Speler s, int afw, Set<Long> cellen, KaartData data, long nu) {
        // Sorting by distance, then name, makes the choice deterministic. This sorts the caller's
        // oud list in place.
        oud.sort(Comparator.comparingInt((NpcDorp d) -> afstand(d.cx, d.cz, s.cx(), s.cz()))
                .thenComparing(d -> d.naam));
        for (NpcDorp d : oud) {
            int afst = afstand(d.cx, d.cz, s.cx(), s.cz());
            // Only orphans 3..6 cells away (inclusive, Chebyshev) qualify.
            if (d.volgt != null || afst < MIN_AFSTAND || afst > MAX_ADOPTIE) {
                continue;
            }
            // cellen excludes orphan cells, so an adopted village may still sit close to other
            // orphans.
            if (!ruim(d.cx, d.cz, cellen)) {
                continue;
            }
            d.volgt = s.id();
            d.afwijking = afw;
            // Het plan wordt opnieuw gemaakt voor het nieuwe doel.
            d.plan.clear();
            // The plan is rebuilt from the village's own RNG, so the same id and seed give the
            // same plan.
            d.plan.addAll(NpcBouwer.maak(doel(s.hoeve(), afw), dorpRng(data, d.id)));
            d.gegroeid = nu;
            data.setDirty();
            return d;
        }
        return null;
    }

    /** Geen bezette cel binnen twee cellen rond deze cel. */
    static boolean ruim(int cx, int cz, Set<Long> cellen) {
        // Checks the 5×5 square from -2 to +2 around the cell.
        for (int dx = -2; dx < 3; dx++) {
            for (int dz = -2; dz < 3; dz++) {
                if (cellen.contains(KaartData.sleutel(cx + dx, cz + dz))) return false;
            }
        }
        return true;
    }

    /** Een willekeurige ruime cel op de kleinste ring (vanaf MIN_AFSTAND) rond de speler. */
    @Nullable
    static int[] plek(long seed, Speler s, int afw, Set<Long> cellen) {
        // The spot is fixed per seed, player and offset. afw+5 keeps the multiplier nonzero for
        // offsets -1..1.
        Random rng = new Random(seed * 1000003L
                ^ s.id().getLeastSignificantBits()
                ^ (afw + 5L) * -7046029254386353131L);
        // Searches rings 3..39. Returns null when none has room, and sticht then founds nothing.
        for (int r = MIN_AFSTAND; r < 40; r++) {
            List<int[]> goed = new ArrayList<>();
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Skips inner cells; only cells exactly on ring r are considered.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    if (ruim(s.cx() + dx, s.cz() + dz, cellen)) {
                        goed.add(new int[] {s.cx() + dx, s.cz() + dz});
                    }
                }
            }
            if (!goed.isEmpty()) {
                return goed.get(rng.nextInt(goed.size()));
            }
        }
        return null;
    }

    @Nullable
    private static NpcDorp sticht(KaartData data, Speler s, int afw, Set<Long> cellen, long nu) {
        int[] c = plek(data.seed, s, afw, cellen);
        if (c == null) return null;
        // Vaste id uit seed, speler en afwijking.
        Random rng = new Random(data.seed
                ^ s.id().getMostSignificantBits()
                ^ (afw + 11L) * 2685821657736338717L);
        UUID id = new UUID(rng.nextLong(), rng.nextLong());
        Random eigen = dorpRng(data, id);
        // Owner, name, colour and plan all draw from eigen in this order. Reordering them changes
        // every village for an existing seed.
        String eigenaar = NpcNamen.eigenaar(eigen);
        NpcDorp d = new NpcDorp(id, uniekeNaam(data, eigen, eigenaar), eigenaar, NpcNamen.kleur(eigen), c[0], c[1]);
        d.volgt = s.id();
        d.afwijking = afw;
        d.plan.addAll(NpcBouwer.maak(doel(s.hoeve(), afw), eigen));
        d.gesticht = nu;
        data.voegToe(d);
        data.meld(new KaartNieuws("erfenis.kaart.nieuws.gesticht", List.of(d.eigenaar, d.naam, s.naam()), nu));
        return d;
    }

    /** Vaste RNG per dorp, uit zijn id en de seed. */
    private static Random dorpRng(KaartData data, UUID id) {
        return new Random(id.getMostSignificantBits() ^ data.seed);
    }

    private static String uniekeNaam(KaartData data, Random r, String eigenaar) {
        String naam = NpcNamen.dorp(r, eigenaar);
        // Up to 21 names are drawn, compared case-insensitively. The fallback appends the village
        // count plus one; with 7 villages this gives "Name 8".
        for (int i = 0; i < 20 && bestaat(data, naam); i++) {
            naam = NpcNamen.dorp(r, eigenaar);
        }
        return bestaat(data, naam) ? naam + " " + (data.npcs.size() + 1) : naam;
    }

    private static boolean bestaat(KaartData data, String naam) {
        for (NpcDorp d : data.npcs.values()) {
            if (d.naam.equalsIgnoreCase(naam)) return true;
        }
        return false;
    }

    /**
     * Brengt de hoeve van elk volgend dorp naar zijn doel: omhoog één level per keer, omlaag in één keer.
     */
    public static List<NpcDorp> volg(KaartData data, List<Speler> spelers, long nu) {
        List<NpcDorp> veranderd = new ArrayList<>();
        for (Speler s : spelers) {
            for (NpcDorp d : data.volgers(s.id())) {
                int h = d.hoeveLevel();
                int doel = doel(s.hoeve(), d.afwijking);
                if (h == doel) continue;
                // Seeded by village, current level and target, so the same transition always
                // builds the same way.
                Random rng = new Random(dorpRng(data, d.id).nextLong() + h * 7919L + doel);
                // Going up moves one level per call; going down jumps straight to the target.
                NpcBouwer.zetHoeve(d.plan, doel > h ? h + 1 : doel, rng);
                d.gegroeid = nu;
                data.setDirty();
                veranderd.add(d);
                if (doel > h) {
                    // Only growth is reported; a drop in level gives no news.
                    data.meld(new KaartNieuws("erfenis.kaart.nieuws.hoeve", List.of(d.naam, Integer.toString(h + 1)), nu));
                }
            }
        }
        return veranderd;
    }

    /** Eén groeistap: één of twee willekeurige dorpen groeien, en soms meldt een dorp iets gezelligs. */
    public static List<NpcDorp> groei(KaartData data, long nu) {
        // The counter advances even when there are no villages, so every step gets a new seed.
        Random rng = new Random(data.seed * 1000003L + data.groeiTeller * -7046029254386353131L);
        data.groeiTeller++;
        data.setDirty();

        List<NpcDorp> veranderd = new ArrayList<>();
        List<NpcDorp> alle = new ArrayList<>(data.npcs.values());
        if (alle.isEmpty()) return veranderd;

        // One or two picks. The same village can be picked twice; the contains check keeps it once
        // in the result.
        int n = 1 + rng.nextInt(2);
        for (int i = 0; i < n; i++) {
            NpcDorp d = alle.get(rng.nextInt(alle.size()));
            NpcBouwer.Groei g = NpcBouwer.groei(d.plan, rng);
            if (g.soort() == NpcBouwer.Groei.Soort.NIKS) continue;
            d.gegroeid = nu;
            if (!veranderd.contains(d)) veranderd.add(d);

            String type = "#" + g.type().naamKey();
            data.meld(
                    g.soort() == NpcBouwer.Groei.Soort.NIEUW
                            ? new KaartNieuws(
                                    "erfenis.kaart.nieuws.nieuw",
                                    List.of(d.eigenaar, type, d.naam),
                                    nu)
                            : new KaartNieuws(
                                    "erfenis.kaart.nieuws.verbeter",
                                    List.of(d.eigenaar, type, d.naam, Integer.toString(g.level())),
                                    nu));
        }

        // Soms heeft een buur wat te melden.
        if (rng.nextInt(4) == 0) {
            NpcDorp d = alle.get(rng.nextInt(alle.size()));
            data.meld(new KaartNieuws(
                    "erfenis.kaart.nieuws.gezellig." + rng.nextInt(GEZELLIG),
                    List.of(d.eigenaar, d.naam),
                    nu));
        }
        return veranderd;
    }
}
