package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.feature.vadsrijk.grotten.GrotData;
import nl.qualero.guhs.feature.vadsrijk.grotten.Grotten;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Blokken;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Per overwereld de echte posities die een site vindt rond zijn anker.
 *
 * <p>Pas zodra het gebied rond het anker geladen is, wordt de cirkel in één keer gescand; daarna staan alle
 * plekken van die site vast zolang het anker niet verandert. De uitkomst wordt met de wereld opgeslagen.
 */
public final class PlekWereld extends SavedData {

    public static final SavedDataType<PlekWereld> TYPE = GuhSavedData.tagType("vr_ambacht_plekken",
        PlekWereld::new, PlekWereld::load, PlekWereld::save);

    /**
     * Eén plek van een site. {@code posities} zijn de voetpunten; {@code bloemen} zijn de bloemen rond die
     * punten (alleen een bloemen-site heeft ze).
     */
    public record Spot(String id, AmbachtPlekken.Groep groep, List<BlockPos> posities, List<BlockPos> bloemen) { }

    /** Een site die al opgelost is: het anker waarvoor gescand werd, en de plekken die eruit volgden. */
    record Opgelost(long anker, List<Spot> spots) { }

    private final Map<String, Opgelost> opgelost = new HashMap<>();

    /** Extra eis op een kandidaat-plek; krijgt ook de positie ten opzichte van het anker mee. */
    public interface Regel {
        /**
         * The third argument receives the candidate minus the anchor, an offset rather than a
         * world position.
         */
        boolean mag(net.minecraft.world.level.Level niveau, BlockPos kandidaat, BlockPos bloemAt);
    }

    public static PlekWereld get(MinecraftServer s) {
        // Data always lives in the overworld's storage, whichever level spots is called with.
        return s.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * De plekken van een site (scant ze als het gebied geladen is), of {@code null} zonder anker of als het gebied
     * nog half ligt — dan klopt de set niet en wachten we.
     */
    public @Nullable List<Spot> spots(ServerLevel sl, AmbachtPlekken.Groep g) {
        BlockPos a = g.anker();
        if (a == null) return null;
        Opgelost o = opgelost.get(g.id());
        // The cache is keyed on the anchor as a long. Moving the anchor makes this miss and forces
        // a fresh scan.
        if (o != null && o.anker() == a.asLong()) return o.spots();
        // Returns null without caching anything, so a later call retries once the area has loaded.
        if (!geladen(sl, a, g.straal())) return null;
        List<Spot> s = scan(sl, a, g);
        opgelost.put(g.id(), new Opgelost(a.asLong(), s));
        // This marks the data dirty so the new scan is written with the world.
        setDirty();
        return s;
    }

    /** Wat al opgelost is — of {@code null}, zonder te scannen. */
    public @Nullable List<Spot> bekend(AmbachtPlekken.Groep g) {
        BlockPos a = g.anker();
        Opgelost o = opgelost.get(g.id());
        // Like spots, but it never scans and never checks whether the area is loaded.
        return o != null && a != null && o.anker() == a.asLong() ? o.spots() : null;
    }

    public net.minecraft.nbt.CompoundTag saveVoorTest() { return save(); }
    /**
     * This copies the map entries, and the Spot objects are shared with w.
     */
    public void zetVoorTest(PlekWereld w) { opgelost.clear(); opgelost.putAll(w.opgelost); }

    /** Vergeet alle opgeloste plekken. */
    public void vergeet() {
        opgelost.clear();
        setDirty();
    }

    /** Alle gevraagde gebied-chunks moeten geladen zijn — anders is een scan half en loopt de set mank. */
    static boolean geladen(Level l, BlockPos a, int r) {
        // This only samples chunks on a grid stepped by max(8, r). For r = 20, dx and dz take -20,
        // 0 and 20, giving 9 chunk checks.
        for (int dx = -r; dx <= r; dx += Math.max(8, r))
            for (int dz = -r; dz <= r; dz += Math.max(8, r))
                if (!l.hasChunk(SectionPos.blockToSectionCoord(a.getX() + dx),
                        SectionPos.blockToSectionCoord(a.getZ() + dz))) return false;
        return true;
    }

    /**
     * Scant de cirkel rond het anker en verdeelt de gevonden kandidaten over hoogstens {@code aantal} plekken van
     * elk tot {@value #KRAP} posities.
     */
    public static List<Spot> scan(Level l, BlockPos anker, AmbachtPlekken.Groep g) {
        int nodig = g.aantal() * KRAP;
        // Seeded from the site id and the anchor, so the same site at the same anchor always draws
        // the same candidates. The multiply binds before the XOR: (hashCode * 31) ^ anchor.
        RandomSource r = RandomSource.create(g.id().hashCode() * 31L ^ anker.asLong());
        List<BlockPos> gevonden = new ArrayList<>();
        Map<BlockPos, List<BlockPos>> bloemen = new HashMap<>();
        /* Ligt het anker in een grot, dan zoekt de site alleen binnen die grot. */
        GrotData.Grot grot = Grotten.op(anker.getX() + 0.5, anker.getY() + 3.5, anker.getZ() + 0.5);
        /* Een binnen-site zoekt alleen kolommen die vanuit het anker bereikbaar zijn. */
        java.util.Set<Long> binnen = BINNEN.contains(g.id()) ? bereikbaar(l, anker, g.straal()) : null;
        boolean honing = HONING.contains(g.id());
        Regel regel = REGELS.get(g.id());
        /* Minimale gekwadrateerde afstand tussen twee posities. */
        int afstand2 = g.zoek() == AmbachtPlekken.Zoek.WATER ? 4 : 9;
        /* Twee rondes willekeurige pogingen: eerst streng (natuurlijke bodem), dan ruimer. */
        for (int pass = 0; pass < 2 && gevonden.size() < nodig; pass++) {
            boolean streng = pass == 0;
            // The attempt budget is nodig * 40 per pass. For aantal 3 that is 12 positions and 480
            // attempts.
            for (int poging = 0; poging < nodig * 40 && gevonden.size() < nodig; poging++) {
                double hoek = r.nextDouble() * Math.PI * 2;
                // The distance is drawn from 3 up to straal, which keeps candidates off the anchor
                // itself. The fallback ring's d2 >= 9 matches this.
                double afstand = 3 + r.nextDouble() * (g.straal() - 3);
                int x = anker.getX() + (int) Math.round(Math.cos(hoek) * afstand);
                int z = anker.getZ() + (int) Math.round(Math.sin(hoek) * afstand);
                BlockPos p = kolom(l, x, z, anker, g.zoek(), streng, false, grot, binnen, honing);
                if (p == null || teDichtbij(gevonden, p, afstand2)) continue;
                if (regel != null && !regel.mag(l, p, p.subtract(anker))) continue;
                if (g.zoek() == AmbachtPlekken.Zoek.BLOEM) {
                    List<BlockPos> b = bloemenBij(l, p, 6);
                    // The strict pass needs at least 2 flowers nearby. The looser pass accepts a
                    // flower site with none.
                    if (streng && b.size() < 2) continue; /* eerst plekken met genoeg bloemen */
                    bloemen.put(p, b);
                }
                gevonden.add(p);
            }
        }
        /* Nog te weinig? Loop dan alle kolommen in de ring in willekeurige volgorde af, per ronde ruimer.
           Bloemen-sites doen dit niet. */
        if (g.zoek() != AmbachtPlekken.Zoek.BLOEM && gevonden.size() < nodig) {
            List<int[]> kolommen = new ArrayList<>();
            int s = g.straal();
            for (int dx = -s; dx <= s; dx++) for (int dz = -s; dz <= s; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 >= 9 && d2 <= s * s) kolommen.add(new int[] { anker.getX() + dx, anker.getZ() + dz });
            }
            // This is a Fisher–Yates shuffle using the same seeded source, so the fallback order
            // is also repeatable per site and anchor.
            for (int i = kolommen.size() - 1; i > 0; i--) { int j = r.nextInt(i + 1); int[] t = kolommen.get(i); kolommen.set(i, kolommen.get(j)); kolommen.set(j, t); }
            // Each round walks every column again with wider rules. Columns already taken are kept
            // out by the distance check against gevonden.
            for (Ronde ronde : rondes(g.zoek(), afstand2)) for (int[] k : kolommen) {
                if (gevonden.size() >= nodig) break;
                BlockPos p = kolom(l, k[0], k[1], anker, g.zoek(), ronde.streng(), ronde.los(), grot, binnen, honing);
                if (p == null || teDichtbij(gevonden, p, ronde.afstand2())) continue;
                if (regel != null && !regel.mag(l, p, p.subtract(anker))) continue;
                gevonden.add(p);
            }
        }
        // Any find gives at least one spot, even with fewer than KRAP positions. For example, 3
        // found gives 1 spot, 9 found gives 2, and none gives 0. The count is then capped at
        // aantal.
        int n = Math.max(gevonden.isEmpty() ? 0 : 1, gevonden.size() / KRAP);
        n = Math.min(n, g.aantal());
        List<Spot> uit = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            List<BlockPos> pos = new ArrayList<>();
            /* Stride, niet aaneen: de posities van een plek verspreiden zich over de cirkel. */
            for (int k = i; k < gevonden.size() && pos.size() < KRAP; k += n) pos.add(gevonden.get(k));
            List<BlockPos> bl = new ArrayList<>();
            for (BlockPos p : pos) bl.addAll(bloemen.getOrDefault(p, List.of()));
            // The id suffix "_" + i must match the one rebuilt in load, or spot ids change after a
            // reload.
            uit.add(new Spot(g.id() + "_" + i, g, List.copyOf(pos),
                List.copyOf(bl.subList(0, Math.min(8, bl.size())))));
        }
        return uit;
    }

    /** Eigen zoek-eis per plek-id. */
    public static final Map<String, Regel> REGELS = new java.util.concurrent.ConcurrentHashMap<>();

    /** Hoeveel posities per plek. */
    public static final int KRAP = 4;
    public static final int KRAP_WATER = 2;
    public static final int DUIK_DIEP = 8;

    /**
     * Eén ronde van de terugval-zoektocht. {@code los} laat een boom-plek ook op strand-achtige bodem toe, zonder
     * stam in de buurt.
     */
    record Ronde(boolean streng, boolean los, int afstand2) {}

    /** De rondes per zoek-soort: eerst streng, daarna ruimer en ten slotte met een kleinere afstand. */
    static List<Ronde> rondes(AmbachtPlekken.Zoek zoek, int afstand2) {
        return switch (zoek) {
            // WATER rounds never relax the ground rule. The last round's 2 rejects direct
            // neighbours but allows diagonal ones.
            case WATER -> List.of(new Ronde(true, false, afstand2), new Ronde(true, false, 2));
            case BOOM -> List.of(new Ronde(true, false, afstand2), new Ronde(false, false, afstand2),
                new Ronde(false, true, afstand2), new Ronde(false, true, 4));
            // The final round's 4 still lets positions sit 2 blocks apart.
            default -> List.of(new Ronde(true, false, afstand2), new Ronde(false, false, afstand2),
                new Ronde(false, false, 4));
        };
    }

    /** Zoekt op deze kolom het voetpunt, in de grot, binnen het bereik of in het venster rond het anker. */
    private static @Nullable BlockPos kolom(Level l, int x, int z, BlockPos anker, AmbachtPlekken.Zoek zoek,
                                             boolean streng, boolean los, @Nullable GrotData.Grot grot,
                                             @Nullable java.util.Set<Long> binnen, boolean honing) {
        // A cave takes precedence over the reachable set, and the reachable set over the open
        // window of 20 above to 30 below the anchor.
        BlockPos p = grot != null
            ? zoekGrotY(l, x, z, anker.getY(), zoek, streng, los, grot)
            : binnen != null
                ? zoekBinnenY(l, x, z, anker.getY(), zoek, streng, los, binnen)
                : zoekY(l, x, z, anker.getY() + 20, anker.getY() - 30, zoek, streng, los);
        // Honey is only a fallback, tried when the normal search finds nothing in this column.
        if (p == null && honing) p = zoekHoningY(l, x, z, anker.getY());
        return p;
    }

    private static boolean teDichtbij(List<BlockPos> l, BlockPos p, int afstand2) {
        for (BlockPos q : l) if (q.distSqr(p) < afstand2) return true;
        return false;
    }

    /** {@link #zoekGrotY(Level, int, int, int, AmbachtPlekken.Zoek, boolean, boolean, GrotData.Grot)} zonder {@code los}. */
    static @Nullable BlockPos zoekGrotY(Level l, int x, int z, int ankerY, AmbachtPlekken.Zoek zoek, boolean streng,
                                         GrotData.Grot grot) {
        return zoekGrotY(l, x, z, ankerY, zoek, streng, false, grot);
    }

    /** Zoekt in de grot, van net boven het anker tot zes hoog, alleen op hoogtes die binnen de grot vallen. */
    static @Nullable BlockPos zoekGrotY(Level l, int x, int z, int ankerY, AmbachtPlekken.Zoek zoek, boolean streng,
                                         boolean los, GrotData.Grot grot) {
        // The column is probed at anchor height + 3.5, the same height used to pick the cave in
        // scan.
        if (!grot.bevat(x + 0.5, ankerY + 3.5, z + 0.5)) return null; /* niet bij deze grot */
        for (int y = ankerY + 1; y <= ankerY + 6; y++) {
            // Every height must itself lie inside the cave. zoekY with hoog == laag tests just
            // that one level.
            if (!grot.bevat(x + 0.5, y + 0.5, z + 0.5)) continue;
            BlockPos p = zoekY(l, x, z, y, y, zoek, streng, los);
            if (p != null) return p;
        }
        return null;
    }

    /** Sites die ook op een honingblok mogen liggen. */
    public static final java.util.Set<String> HONING = java.util.Set.of("z3_vis_honingvijver");

    /** Een honingblok met twee vrije blokken erboven. */
    public static boolean honing(Level l, BlockPos p) {
        return l.getBlockState(p).is(Blocks.HONEY_BLOCK)
            && vrij(l, p.above()) && vrij(l, p.above(2));
    }

    /** Zoekt een honingblok van 20 boven tot 30 onder het anker. */
    static @Nullable BlockPos zoekHoningY(Level l, int x, int z, int ankerY) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = ankerY + 20; y >= ankerY - 30; y--) {
            m.set(x, y, z);
            if (honing(l, m)) return m.immutable();
        }
        return null;
    }

    /** Sites die alleen plekken zoeken die vanuit het anker bereikbaar zijn. */
    public static final java.util.Set<String> BINNEN = java.util.Set.of(
        "z2_mijn_ijsgrot", "z7_mijn_kopermijn");

    /** Zoekt rond {@code ankerY} (±1) een voetpunt dat in het bereik ligt. */
    static @Nullable BlockPos zoekBinnenY(Level l, int x, int z, int ankerY, AmbachtPlekken.Zoek zoek,
                                           boolean streng, boolean los, java.util.Set<Long> bereik) {
        for (int y = ankerY - 1; y <= ankerY + 1; y++) {
            BlockPos p = zoekY(l, x, z, y, y, zoek, streng, los);
            // The foot position must be found within ±1 of the anchor height and must be in the
            // reachable set. Otherwise the next height is tried.
            if (p != null && bereik.contains(p.asLong())) return p;
        }
        return null;
    }

    /** De open blokken die vanuit het anker bereikbaar zijn, binnen een begrensde doos. */
    static java.util.Set<Long> bereikbaar(Level l, BlockPos anker, int straal) {
        java.util.Set<Long> gezien = new java.util.HashSet<>();
        java.util.ArrayDeque<BlockPos> rij = new java.util.ArrayDeque<>();
        /* Begin met de open blokken direct rond het anker. */
        for (BlockPos p : BlockPos.betweenClosed(anker.offset(-2, -1, -2), anker.offset(2, 3, 2)))
            if (open(l, p) && gezien.add(p.asLong())) rij.add(p.immutable());
        int r = straal + 2; /* twee ruimer dan de zoekcirkel */
        // The 200,000 cap bounds the flood fill. The fill is also boxed to ±(straal + 2)
        // horizontally and -3..+6 vertically, so a candidate outside that box never counts as
        // reachable.
        while (!rij.isEmpty() && gezien.size() < 200_000) {
            BlockPos p = rij.poll();
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                if (Math.abs(q.getX() - anker.getX()) > r || Math.abs(q.getZ() - anker.getZ()) > r) continue;
                if (q.getY() < anker.getY() - 3 || q.getY() > anker.getY() + 6) continue;
                if (gezien.contains(q.asLong())) continue;
                if (!open(l, q)) continue;
                gezien.add(q.asLong());
                rij.add(q);
            }
        }
        return gezien;
    }

    /** Lucht, steigers of een blok zonder botsvorm. */
    private static boolean open(Level l, BlockPos p) {
        BlockState s = l.getBlockState(p);
        return s.isAir() || s.is(Blocks.SCAFFOLDING) || s.getCollisionShape(l, p).isEmpty();
    }

    /** Zoekt van 20 boven tot 30 onder {@code ankerY}. */
    static @Nullable BlockPos zoekY(Level l, int x, int z, int ankerY, AmbachtPlekken.Zoek zoek, boolean streng) {
        return zoekY(l, x, z, ankerY + 20, ankerY - 30, zoek, streng);
    }

    /** Zelfde als {@link #zoekY(Level,int,int,int,int,AmbachtPlekken.Zoek,boolean,boolean)} zonder {@code los}. */
    static @Nullable BlockPos zoekY(Level l, int x, int z, int hoog, int laag, AmbachtPlekken.Zoek zoek, boolean streng) {
        return zoekY(l, x, z, hoog, laag, zoek, streng, false);
    }

    /**
     * Zakt door de kolom van {@code hoog} naar {@code laag} en geeft het eerste voetpunt dat bij de zoek-soort past.
     * {@code streng} vraagt de natuurlijke bodem van de soort; {@code los} laat een boom-plek op strand-bodem toe.
     */
    static @Nullable BlockPos zoekY(Level l, int x, int z, int hoog, int laag, AmbachtPlekken.Zoek zoek, boolean streng, boolean los) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The search runs top-down, so the highest matching foot position in the window wins.
        for (int y = hoog; y >= laag; y--) {
            m.set(x, y, z);
            BlockState onder = l.getBlockState(m.below());
            if (zoek == AmbachtPlekken.Zoek.KORAAL) {
                /* Bronwater op een volle, droge bodem, 2 tot 8 blokken onder het oppervlak. */
                if (l.getBlockState(m).is(Blocks.WATER) && l.getFluidState(m).isSource()
                    && onder.isCollisionShapeFullBlock(l, m.below()) && onder.getFluidState().isEmpty()
                    && (!streng || natuur(onder))) {
                    int diep = oppervlak(l, m);
                    // Depth is counted from the water block to the first air, 2 to 8 inclusive. A
                    // return of 0 (no air within 10, or a non-water block in between) fails.
                    if (diep >= 2 && diep <= 8) return m.immutable();
                }
            } else if (zoek == AmbachtPlekken.Zoek.WATER) {
                /* Bronwater met lucht erboven en een oever ernaast. */
                FluidState f = l.getFluidState(m);
                if (f.is(FluidTags.WATER) && f.isSource() && l.getBlockState(m.above()).isAir()
                    && l.getBlockState(m).is(Blocks.WATER) && oever(l, m)) return m.immutable();
                // An ice hole is tried even when this level is not open water.
                if (wak(l, m)) return m.immutable();
            } else if (!(onder.getBlock() instanceof GrondstofBlok) && vrij(l, m) && vrij(l, m.above()) && onder.isCollisionShapeFullBlock(l, m.below()) && l.getFluidState(m).isEmpty()) {
                boolean geschikt = switch (zoek) {
                    // Under los, only strand ground counts and no nearby trunk is required.
                    // Otherwise the ground test and stamBij must both hold.
                    case BOOM -> los ? strand(onder) : (streng ? grond(onder) : natuur(onder)) && stamBij(l, m);
                    case STEEN -> streng ? steen(onder) : natuur(onder);
                    case KOPER -> streng ? koperGrond(onder) : natuur(onder);
                    case GROND, BLOEM -> streng ? grond(onder) : natuur(onder);
                    default -> false;
                };
                if (geschikt) return m.immutable();
            }
        }
        return null;
    }

    /** IJs met bronwater eronder en twee vrije blokken erboven. */
    public static boolean wak(Level l, BlockPos p) {
        BlockState s = l.getBlockState(p);
        if (!s.is(Blocks.ICE) && !s.is(Blocks.PACKED_ICE) && !s.is(Blocks.BLUE_ICE) && !s.is(Blocks.FROSTED_ICE))
            return false;
        FluidState onder = l.getFluidState(p.below());
        return onder.is(FluidTags.WATER) && onder.isSource()
            && vrij(l, p.above()) && vrij(l, p.above(2));
    }

    /** Lucht, een vervangbaar blok zonder vloeistof en botsvorm, of een grondstof-blok. */
    private static boolean vrij(Level l, BlockPos p) {
        BlockState s = l.getBlockState(p);
        // This reads as air, or a replaceable block with no fluid and no collision, or a
        // GrondstofBlok.
        return s.isAir() || s.canBeReplaced() && s.getFluidState().isEmpty() && s.getCollisionShape(l, p).isEmpty()
            || s.getBlock() instanceof GrondstofBlok;
    }

    /** Natuurlijke grond-blokken. */
    private static final Set<Block> GROND = Set.of(Blocks.GRASS_BLOCK, Blocks.MOSS_BLOCK, Blocks.PODZOL,
        Blocks.MYCELIUM, Blocks.ROOTED_DIRT, Blocks.DIRT, Blocks.SNOW_BLOCK, Blocks.PALE_MOSS_BLOCK,
        Blocks.MUD, Blocks.MUDDY_MANGROVE_ROOTS, Blocks.CLAY);

    /** Blokken die niet als natuur tellen: paden, bouwblokken en gemaakte dingen. */
    private static final java.util.Set<Block> PAD = java.util.Set.of(Blocks.DIRT_PATH,
        Blocks.GRAVEL, Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.STONE_BRICKS,
        Blocks.MOSSY_STONE_BRICKS, Blocks.BRICKS, Blocks.SMOOTH_STONE, Blocks.POLISHED_ANDESITE,
        Blocks.POLISHED_GRANITE, Blocks.POLISHED_DIORITE, Blocks.HAY_BLOCK, Blocks.COARSE_DIRT,
        Blocks.PACKED_MUD, Blocks.MUD_BRICKS, Blocks.SANDSTONE, Blocks.SMOOTH_SANDSTONE,
        Blocks.QUARTZ_BLOCK, Blocks.CAMPFIRE, Blocks.FARMLAND,
        Blocks.GLASS, Blocks.TINTED_GLASS, Blocks.BOOKSHELF, Blocks.CRAFTING_TABLE);

    public static final int OEVER_HOOG = 3;

    /**
     * De versie van het opgeslagen formaat. Bij het laden van een oudere versie worden sommige sites weggelaten,
     * zodat ze opnieuw gescand worden.
     */
    public static final int VERSIE = 7;
    static final String VERSIE_SLEUTEL = "_versie";

    /** Natuurlijke grond, ook papiergras. */
    static boolean grond(BlockState s) { return GROND.contains(s.getBlock()) || s.getBlock() == Z9Blokken.PAPIERGRAS.get(); }

    /** Grond, aarde of zand. */
    static boolean strand(BlockState s) { return grond(s) || s.is(BlockTags.DIRT) || s.is(BlockTags.SAND); }

    /** Natuurlijke steen en een paar steenachtige blokken. */
    static boolean steen(BlockState s) {
        if (s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.STONE_ORE_REPLACEABLES)
            || s.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)) return true;
        Block b = s.getBlock();
        return b == Blocks.DRIPSTONE_BLOCK || b == Blocks.CALCITE || b == Blocks.AMETHYST_BLOCK
            || b == Blocks.SMOOTH_BASALT || b == Blocks.BASALT || b == Blocks.PACKED_ICE
            || b == Blocks.BLUE_ICE || b == Blocks.COBBLED_DEEPSLATE || b == Blocks.TERRACOTTA;
    }

    /** Bodem voor een koper-site: steen, grond, tufsteen, grove aarde of grind. */
    static boolean koperGrond(BlockState s) {
        return steen(s) || grond(s) || s.is(Blocks.TUFF_BRICKS) || s.is(Blocks.POLISHED_TUFF)
            || s.is(Blocks.COARSE_DIRT) || s.is(Blocks.GRAVEL);
    }

    /** Alles wat geen pad, bouwblok, gemaakt hout, wol, loof of lucht is. */
    static boolean natuur(BlockState s) {
        return !PAD.contains(s.getBlock())
            && !s.is(BlockTags.PLANKS) && !s.is(BlockTags.SLABS) && !s.is(BlockTags.STAIRS)
            && !s.is(BlockTags.WOOL) && !s.is(BlockTags.LEAVES) && !s.is(BlockTags.LOGS)
            && !s.is(BlockTags.FENCES) && !s.is(BlockTags.WALLS) && !s.is(BlockTags.TERRACOTTA)
            && !s.is(BlockTags.DOORS) && !s.is(BlockTags.TRAPDOORS) && !s.isAir();
    }

    /** Staat er een stam (of paddenstoelsteel of kristalblok) binnen twee blokken, tot twee hoog? */
    static boolean stamBij(Level l, BlockPos p) {
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // Only the centre column itself is skipped. The trunk may be directly diagonal or two
            // blocks away.
            if (Math.abs(dx) + Math.abs(dz) == 0) continue;
            for (int dy = 0; dy <= 2; dy++) {
                BlockState s = l.getBlockState(p.offset(dx, dy, dz));
                if (s.is(BlockTags.LOGS) || s.is(Blocks.MUSHROOM_STEM)
                        || s.is(ModBlocks.GUH_KRISTAL_BLOK.get())) return true;
            }
        }
        return false;
    }

    /** Hoeveel blokken boven {@code p} de lucht begint, als er alleen water tussen zit; anders 0. */
    static int oppervlak(Level l, BlockPos p) {
        for (int dy = 1; dy <= 10; dy++) {
            BlockPos q = p.above(dy);
            BlockState s = l.getBlockState(q);
            // Water at p + 1 and air at p + 2 gives 2.
            if (s.isAir()) return dy;
            if (!s.is(Blocks.WATER)) return 0;
        }
        return 0;
    }

    /** Vrije ruimte boven het water en een droge plek om te staan binnen twee blokken. */
    static boolean oever(Level l, BlockPos p) {
        // Blocks 2 and 3 above must be free. Block 1 above is already checked for air by the
        // caller.
        for (int k = 2; k <= 3; k++) if (!vrij(l, p.above(k))) return false;
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            if (dx == 0 && dz == 0) continue;
            for (int dy = 0; dy <= 3; dy++) {
                BlockPos q = p.offset(dx, dy, dz);
                BlockState s = l.getBlockState(q);
                if (!s.getFluidState().isEmpty()) continue;
                // A full block at most 1 up needs one free block above it. Any other solid,
                // non-leaf block needs two.
                if (dy <= 1 && s.isCollisionShapeFullBlock(l, q) && vrij(l, q.above())) return true;
                if (!s.getCollisionShape(l, q).isEmpty() && !s.is(BlockTags.LEAVES) && vrij(l, q.above())
                    && vrij(l, q.above(2))) return true;
            }
        }
        return false;
    }

    /** Alle bloemen binnen {@code r} blokken (en twee hoog/laag) rond {@code p}. */
    static List<BlockPos> bloemenBij(Level l, BlockPos p, int r) {
        List<BlockPos> uit = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) for (int dy = -2; dy <= 2; dy++) {
            BlockPos q = p.offset(dx, dy, dz);
            BlockState s = l.getBlockState(q);
            if (s.is(BlockTags.FLOWERS) || s.is(Blocks.PINK_PETALS) || s.is(Blocks.FLOWERING_AZALEA)
                    || s.is(Blocks.SPORE_BLOSSOM)) uit.add(q.immutable());
        }
        return uit;
    }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // load treats a missing version as 1, so every version-gated drop applies to such data.
        t.putInt(VERSIE_SLEUTEL, VERSIE);
        opgelost.forEach((id, o) -> {
            CompoundTag g = new CompoundTag();
            g.putLong("anker", o.anker());
            ListTag spots = new ListTag();
            for (Spot s : o.spots()) {
                CompoundTag c = new CompoundTag();
                c.put("pos", lijst(s.posities()));
                c.put("bloem", lijst(s.bloemen()));
                spots.add(c);
            }
            g.put("spots", spots);
            t.put(id, g);
        });
        return t;
    }

    private static ListTag lijst(List<BlockPos> l) {
        ListTag t = new ListTag();
        for (BlockPos p : l) t.add(LongTag.valueOf(p.asLong()));
        return t;
    }

    private static List<BlockPos> posities(ListTag t) {
        List<BlockPos> l = new ArrayList<>();
        // Entries that are not long tags are skipped.
        for (Tag x : t) if (x instanceof LongTag lt) l.add(BlockPos.of(lt.longValue()));
        return l;
    }

    static PlekWereld load(CompoundTag t) {
        PlekWereld w = new PlekWereld();
        // Older data defaults to version 1 here.
        int versie = t.getIntOr(VERSIE_SLEUTEL, 1);
        for (String id : t.keySet()) {
            AmbachtPlekken.Groep g = AmbachtPlekken.groep(id);
            // Ids that no longer name a group are dropped from the loaded data.
            if (g == null) continue;
            CompoundTag c = t.getCompoundOrEmpty(id);
            ListTag spots = c.getListOrEmpty("spots");
            List<Spot> l = new ArrayList<>();
            for (int i = 0; i < spots.size(); i++) {
                CompoundTag s = spots.getCompoundOrEmpty(i);
                l.add(new Spot(id + "_" + i, g, posities(s.getListOrEmpty("pos")), posities(s.getListOrEmpty("bloem"))));
            }
            /* Sites uit een oudere versie die opnieuw gescand moeten worden. */
            if (versie < 6 && g.soort() != NodeSoort.KORF && l.size() < g.aantal()
                    || versie < 7 && id.equals("eiland_groeve") || versie < 4 && BINNEN.contains(id)
                    || versie < 3 && g.soort() != NodeSoort.KORF && id.startsWith("grot_")) continue;
            w.opgelost.put(id, new Opgelost(c.getLongOr("anker", 0L), l));
        }
        return w;
    }

}
