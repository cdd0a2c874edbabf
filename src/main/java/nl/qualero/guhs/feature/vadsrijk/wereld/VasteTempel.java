package nl.qualero.guhs.feature.vadsrijk.wereld;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.Huisjes;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.npc.Werver;
import nl.qualero.guhs.feature.wereld.Bescherming;
import nl.qualero.guhs.storage.GuhSavedData;
import nl.qualero.guhs.world.NieuwTerrein;

import org.slf4j.Logger;

/**
 * De Vadsrijk-portaaltempel — als **één vaste bouwvorm** in de wereld gezet.
 *
 * <p><b>Geheugen.</b> Deze singleton onthoudt de ene plek, met een backup van wat
 * er vóór de bouw stond. Zo kan {@link #ongedaan} ook na een server-herstart de
 * tempel weer weghalen.
 *
 * <p>**Keurings-lint.** [keur] weigert te leggen waar al iets staat dat je niet
 * wilt verzetten: bouwsels, water of lava, beschermd terrein (lokale
 * `bescherm`en spawn-`protected`), Guhhuisjes vlakbij — en ook de ondergrond
 * wordt gecheckt (kelders, ravijnen onder het maaiveld). Alleen vlakke, open
 * natuur mag.
 */
public final class VasteTempel extends SavedData {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final SavedDataType<VasteTempel> TYPE = GuhSavedData.tagType(
            "vr_vaste_tempel", VasteTempel::new, VasteTempel::load, VasteTempel::save);

    /** De bouwvorm van de portaaltempel. */
    public static final Identifier TEMPLATE = Guhs.id("vadsrijk/wereld/portaaltempel");

    /** Halve breedte van het gekeurde terrein: 63×63 blokjes. */
    public static final int HALF = 31;

    /** Hoeveel blokken de bouwvorm onder het maaiveld begint. */
    static final int ONDER = 3;
    /** Hoeveel hoogteverschil het maaiveld mag hebben binnen de doos. */
    static final int MAX_VERSCHIL = 5;
    /** Hoeveel blokken boven de doos mee in de backup gaan. */
    static final int BOVEN = 10;
    /** Hoeveel blokken onder de doos mee in de backup gaan, en hoe diep de fundering aangevuld wordt. */
    static final int FUNDERING = 6;

    /** Waar (dimensie-sleutel) — {@code null} tot er iets gebouwd is. */
    @Nullable String dim;
    /** Het maaiveld-midden. */
    @Nullable BlockPos midden;
    /** De portaal-plek (midden van de portaalblokken). */
    @Nullable BlockPos portaal;
    /** De draaiing (0 / 90 / 180 / 270). */
    int draai;
    /** De doos van de geplaatste bouwvorm. */
    @Nullable BoundingBox doos;
    /** De backup-doos (met marges rond [doos]) — wat er vóór de bouw in die ruimte stond. */
    @Nullable BoundingBox backupDoos;
    /** De backup-bestandsnaam (NBT, onder data/), leeg als er geen backup is. */
    String backup = "";
    /** Wanneer er gebouwd is (epoch-ms). */
    long tijd;

    /**
     * The data always lives in the overworld's storage, so there is one temple per server whatever
     * dimension it stands in.
     */
    public static VasteTempel get(MinecraftServer s) {
        return s.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Only a complete record is written. Otherwise the tag stays empty, and load reads it back as
     * unregistered because "dim" is missing.
     */
    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        if (dim != null && midden != null && doos != null && backupDoos != null) {
            t.putString("dim", dim);
            t.putLong("midden", midden.asLong());
            // A null portaal is stored as midden, so after a reload a registered temple always has
            // a portaal.
            t.putLong("portaal", (portaal == null ? midden : portaal).asLong());
            t.putInt("draai", draai);
            t.putIntArray("doos", new int[] {doos.minX(), doos.minY(), doos.minZ(), doos.maxX(), doos.maxY(), doos.maxZ()});
            t.putIntArray("backupDoos", new int[] {backupDoos.minX(), backupDoos.minY(), backupDoos.minZ(),
                    backupDoos.maxX(), backupDoos.maxY(), backupDoos.maxZ()});
            t.putString("backup", backup);
            t.putLong("tijd", tijd);
        }
        return t;
    }

    private static VasteTempel load(CompoundTag t) {
        VasteTempel v = new VasteTempel();
        // The presence of "dim" is the only marker for a stored temple. A missing box array
        // becomes six zeros.
        if (t.contains("dim")) {
            v.dim = t.getStringOr("dim", "");
            v.midden = BlockPos.of(t.getLongOr("midden", 0));
            v.portaal = BlockPos.of(t.getLongOr("portaal", 0));
            v.draai = t.getIntOr("draai", 0);
            int[] d = t.getIntArray("doos").orElse(new int[6]);
            int[] b = t.getIntArray("backupDoos").orElse(new int[6]);
            v.doos = new BoundingBox(d[0], d[1], d[2], d[3], d[4], d[5]);
            v.backupDoos = new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]);
            v.backup = t.getStringOr("backup", "");
            v.tijd = t.getLongOr("tijd", 0);
        }
        return v;
    }

    // -----------------------------------------------------------------------
    // Leesbaar
    // -----------------------------------------------------------------------

    public boolean geregistreerd() {
        // Only dim and doos are checked. save also needs midden and backupDoos before it writes
        // anything.
        return dim != null && doos != null;
    }

    public @Nullable BlockPos midden() {
        return midden;
    }

    public @Nullable BlockPos portaal() {
        return portaal;
    }

    public @Nullable String dim() {
        return dim;
    }

    /** De bouwvorm-doos, maar alleen als hij in [level] staat — anders {@code null}. */
    public static @Nullable BoundingBox doos(ServerLevel level) {
        VasteTempel v = get(level.getServer());
        // The stored dimension string must match this level's, so in and wijs answer false/null in
        // every other dimension.
        return v.geregistreerd() && level.dimension().identifier().toString().equals(v.dim)
                ? v.doos : null;
    }

    /** Ligt [pos] in de bouwvorm-doos? */
    public static boolean in(ServerLevel level, BlockPos pos) {
        BoundingBox b = doos(level);
        return b != null && b.isInside(pos);
    }

    /** De portaal-plek, of anders het midden. {@code null} als hier niets staat. */
    public static @Nullable BlockPos wijs(ServerLevel level) {
        VasteTempel v = get(level.getServer());
        return doos(level) != null ? (v.portaal != null ? v.portaal : v.midden) : null;
    }

    // -----------------------------------------------------------------------
    // Keur-lint: weiger te leggen waar al iets staat
    // -----------------------------------------------------------------------

    /** Natuurblokken uit de eigen namespace die de tempel mag verzetten. */
    private static final java.util.Set<String> GUHS_NATUUR = java.util.Set.of(
            "as_aarde", "bladerhoopje", "bleekhout_bladeren", "bleekhout_stam",
            "bleekhout_zaailing", "bleekmos", "bleekmos_tapijt", "diamanterts_kristal",
            "dorre_korststruik", "esdoorn_bladeren_oranje", "esdoorn_bladeren_rood",
            "esdoorn_stam", "gatenkaas", "gebarsten_korst", "glinsterpaddenstoel",
            "glitterrank", "glitterrank_bes", "gouderts_knuffel", "gouderts_kristal",
            "guh_ijsbloempje", "guh_kristal_blok", "guh_kristal_cluster",
            "guh_kristalsteen", "guhbloesem_leaves", "guhbloesem_log",
            "guhbloesem_sapling", "guhklei", "guhoortjes", "guhpaddenstoel",
            "guhpaddenstoel_hoed", "guhpaddenstoel_steel", "guhwaii_orchidee",
            "guhwaii_paradijsbloem", "guhwaii_plumeria", "ijzererts_knuffel",
            "ijzererts_kristal", "ijzererts_vilt", "kaasbloem",
            "kaasknabbel_cobblestone", "kaasknabbel_deepslate", "kaasknabbel_dirt",
            "kaasknabbel_stone", "kaasknabbelerts_knuffel", "kaasknabbelerts_vilt",
            "kaaskorrelerts", "kaaskorrelerts_knuffel", "kaaskorrelerts_kristal",
            "kaaskorst", "kaasmodder", "kaasriet", "klipkaas", "knabbelbessenstruik",
            "knabbelroos", "knuffelgras", "knuffelsteen", "knuffelwortelaarde",
            "knuffelwortels", "kolenerts_knuffel", "kolenerts_vilt",
            "kopererts_knuffel", "kopererts_vilt", "korstgras", "kristalkaas_erts",
            "kristalkaas_kristal", "kruimelzand", "lapiserts_knuffel",
            "lapiserts_kristal", "lichtmos", "lichtmosblok", "modderig_kaasgras",
            "moerasgras", "oogbloempje", "parelmoer", "pigmenterts_knuffel",
            "pigmenterts_kristal", "pluisbolletje", "pluisgras", "pluizenboom_bladeren",
            "pluizenboom_stam", "pluizenboom_zaailing", "redstoneerts_kristal",
            "rijpgras", "rijpsprietjes", "roze_gras", "roze_guhbloem", "roze_hibiscus",
            "schildjeszand", "schimmelkaas", "schimmelpaddenstoel", "smaragderts_knuffel",
            "smaragderts_vilt", "vadserts_knuffel", "vadserts_kristal", "vadshout_bladeren",
            "vadshout_stam", "vadshout_zaailing", "vadsmos", "viltsteen",
            "wolkenweide_gras", "wolkenweide_steen", "wolkenweide_steen_blauw",
            "wolkenweide_steen_lila", "zalmklei", "zalmklei_gras", "zalmklei_streep_a",
            "zalmklei_streep_b", "zeegroen_gras");

    /** Losse vanille-natuurblokken, naast de tags in [natuur]. */
    private static final java.util.Set<Block> VANILLA_NATUUR = java.util.Set.of(
            Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.COARSE_DIRT, Blocks.PODZOL,
            Blocks.ROOTED_DIRT, Blocks.MYCELIUM, Blocks.STONE, Blocks.GRAVEL,
            Blocks.CLAY, Blocks.MOSS_BLOCK, Blocks.MOSS_CARPET, Blocks.PINK_PETALS,
            Blocks.LEAF_LITTER, Blocks.SANDSTONE, Blocks.SNOW_BLOCK, Blocks.MUD,
            Blocks.BEDROCK, Blocks.SHORT_GRASS, Blocks.TALL_GRASS, Blocks.FERN,
            Blocks.LARGE_FERN, Blocks.SWEET_BERRY_BUSH, Blocks.BROWN_MUSHROOM,
            Blocks.RED_MUSHROOM, Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE,
            Blocks.DEEPSLATE, Blocks.TUFF, Blocks.CALCITE, Blocks.LILY_PAD);

    /** Is dit blok natuur (lucht, bodem, steen, planten, ijs) — dus veilig om te verzetten? */
    public static boolean natuur(BlockState s) {
        // The order matters. Block entities, persistent leaves, planks and wool are rejected
        // before any nature tag can accept them.
        if (s.isAir()) return true;
        if (s.hasBlockEntity()) return false; // kisten, ovens, trechters: bouwsel sowieso
        // Blijvende (geplaatste) bladeren tellen als bouwsel.
        if (s.getBlock() instanceof LeavesBlock
                && s.hasProperty(LeavesBlock.PERSISTENT) && s.getValue(LeavesBlock.PERSISTENT)) {
            return false;
        }
        // Planken en wol zijn altijd bewerkt.
        if (s.is(BlockTags.PLANKS) || s.is(BlockTags.WOOL)) {
            return false;
        }
        Identifier id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
        // Blocks from the own namespace are decided by the list alone; no tag is consulted for
        // them.
        if ("guhs".equals(id.getNamespace())) return GUHS_NATUUR.contains(id.getPath());
        // Replaceable blocks count only without fluid, so fluid-filled replaceables do not pass.
        return VANILLA_NATUUR.contains(s.getBlock())
                || s.is(BlockTags.DIRT) || s.is(BlockTags.GRASS_BLOCKS)
                || s.is(BlockTags.SUBSTRATE_OVERWORLD) || s.is(BlockTags.SAND)
                || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.STONE_ORE_REPLACEABLES)
                || s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES) || s.is(BlockTags.SAPLINGS)
                || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SMALL_FLOWERS)
                || s.is(BlockTags.SNOW) || s.is(BlockTags.ICE)
                || (s.is(BlockTags.REPLACEABLE) && s.getFluidState().isEmpty());
    }

    /** Een geschikte plek. [score]: hoe hoger, hoe vlakker en dichterbij. */
    public record Plek(BlockPos pos, int score, int verschil) { }

    /**
     * Mag hier een tempel staan? Bemonstert het {@code 2*half+1}-blok terrein rond
     * [midden]. Geeft `null` bij groen licht, anders de *reden*-tekst (voor de
     * chat-weigering) — vlak genoeg, alleen natuur, geen beschermd gebied.
     */
    public static @Nullable String keur(ServerLevel level, BlockPos midden, int half) {
        int x0 = midden.getX() - half;
        int z0 = midden.getZ() - half;
        int x1 = midden.getX() + half;
        int z1 = midden.getZ() + half;

        // With laden true, existing chunks are loaded. A chunk that was never generated rejects
        // the spot instead of generating it.
        if (!geladen(level, x0, z0, x1, z1, true)) {
            return "terrein nog niet gegenereerd";
        }
        int[] h = hoogtes(level, x0, z0, x1, z1, 1);
        int min = h[0], max = h[1], y = h[2];
        // The limit here is 5 blocks, measured over every column (stap 1).
        if (max - min > 5) {
            return "niet vlak genoeg (" + (max - min) + " blokken verschil)";
        }

        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The scan reaches 2 columns past the box on every side and runs from min-4 to max+12. For
        // heights 64..68 that is y 60..80: 21 blocks in each of 67×67 columns.
        for (int x = x0 - 2; x <= x1 + 2; x++) {
            for (int z = z0 - 2; z <= z1 + 2; z++) {
                // Ondergrond (kelders, ravijnen) en de lucht erboven moeten natuur zijn.
                for (int yy = min - 4; yy <= max + 12; yy++) {
                    m.set(x, yy, z);
                    BlockState s = level.getBlockState(m);
                    // Fluids are checked before natuur so that water or lava gets its own reason.
                    if (!s.getFluidState().isEmpty()) {
                        return "water of lava bij " + m.toShortString();
                    }
                    if (!natuur(s)) {
                        return "bouwsel (" + BuiltInRegistries.BLOCK.getKey(s.getBlock()) + ") bij " + m.toShortString();
                    }
                }
                // Beschermd? Lokale `bescherm`-gebieden en spawn-protected tellen
                // mee. Eén punt per 4 blokken volstaat.
                if (((x - x0) & 3) == 0 && ((z - z0) & 3) == 0) {
                    m.set(x, y, z);
                    if (Bescherming.beschermd(level, m) || Protected.at(level, m)) {
                        return "beschermd gebied bij " + m.toShortString();
                    }
                }
            }
        }
        // Any Guhhuisje within half+48 rejects the spot. The loop returns on the first one found.
        for (Huisje huisje : Huisjes.rond(level, midden, half + 48)) {
            return "een Guhhuisje vlakbij (" + huisje.pos().toShortString() + ")";
        }
        return null;
    }

    /**
     * Grondhoogtes bemonsterd elke [stap] blokken. Geeft `[min, max, mediaan]`.
     */
    static int[] hoogtes(ServerLevel level, int x0, int z0, int x1, int z1, int stap) {
        // Heights ignore leaves, so tree canopies do not count as ground. x0 must be at most x1
        // and z0 at most z1, or the list is empty and get(0) throws.
        List<Integer> hs = new ArrayList<>();
        for (int x = x0; x <= x1; x += stap) {
            for (int z = z0; z <= z1; z += stap) {
                hs.add(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
            }
        }
        hs.sort(java.util.Comparator.<Integer>naturalOrder());
        // For an even count, size/2 picks the upper of the two middle values.
        return new int[] {hs.get(0), hs.get(hs.size() - 1), hs.get(hs.size() / 2)};
    }

    /** Is het hele gebied al gegenereerd? Met [laden] worden niet-geladen, wel
     *  bestaande chunks meteen geladen; een nooit gemaakte chunk geeft {@code false}. */
    static boolean geladen(ServerLevel level, int x0, int z0, int x1, int z1, boolean laden) {
        NieuwTerrein t = NieuwTerrein.van(level);
        // >> 4 floors toward negative infinity, so block -1 lies in chunk -1. The method stops at
        // the first never-created chunk; chunks before it may already be loaded.
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    if (!t.bestaat(cx, cz)) return false;
                    if (laden) level.getChunk(cx, cz);
                }
            }
        }
        return true;
    }

    /**
     * Zoek de beste plekken in een cirkel rond [midden]. Sonde op een rooster van
     * 16; [keur] bevestigt de beste kandidaten.
     */
    public static List<Plek> zoek(ServerLevel level, BlockPos midden, int straal, int n) {
        List<Plek> ruw = new ArrayList<>();
        for (int dx = -straal; dx <= straal; dx += 16) {
            for (int dz = -straal; dz <= straal; dz += 16) {
                if (dx * dx + dz * dz > straal * straal) continue;
                int x = midden.getX() + dx, z = midden.getZ() + dz;
                if (!geladen(level, x - HALF, z - HALF, x + HALF, z + HALF, true)) continue;
                // Step 4 over 63 columns samples x0..x0+60 on each axis, 256 points in all. Narrow
                // peaks can be missed here; keur later rechecks every column.
                int[] h = hoogtes(level, x - HALF, z - HALF, x + HALF, z + HALF, 4);
                int verschil = h[1] - h[0];
                if (verschil > MAX_VERSCHIL) continue;
                // Vlakker en dichterbij geeft een hogere score.
                double afstand = Math.sqrt(dx * dx + dz * dz) / Math.max(1, straal);
                // For example, verschil 3 at half the radius gives 100 - 24 - 10 = 66. Math.max(1,
                // straal) avoids dividing by zero when straal is 0.
                int score = (int) Math.round(100 - 8.0 * verschil - 20.0 * afstand);
                // h[2] is de mediane grondhoogte.
                ruw.add(new Plek(new BlockPos(x, h[2], z), score, verschil));
            }
        }
        ruw.sort(java.util.Comparator.comparingInt(Plek::score).reversed());

        List<Plek> uit = new ArrayList<>();
        for (Plek p : ruw) {
            if (uit.size() >= n) break;
            // Kandidaten minstens één tempelbreedte uit elkaar.
            if (uit.stream().anyMatch(q -> Math.abs(q.pos().getX() - p.pos().getX()) < 2 * HALF
                    && Math.abs(q.pos().getZ() - p.pos().getZ()) < 2 * HALF)) continue;
            // The costly keur runs only for candidates that pass the spacing rule.
            if (keur(level, p.pos(), HALF) != null) continue;
            // Precieze mediaan en verschil over de hele doos, stap 1.
            int[] h = hoogtes(level, p.pos().getX() - HALF, p.pos().getZ() - HALF,
                    p.pos().getX() + HALF, p.pos().getZ() + HALF, 1);
            // The coarse score is kept, but y and verschil are replaced by the exact stap-1
            // values.
            uit.add(new Plek(new BlockPos(p.pos().getX(), h[2], p.pos().getZ()), p.score(), h[1] - h[0]));
        }
        return uit;
    }

    // -----------------------------------------------------------------------
    // Plaatsen + ongedaan maken
    // -----------------------------------------------------------------------

    static Rotation rotatie(int draai) {
        // Negative turns are normalised first: -90 becomes 270 and gives COUNTERCLOCKWISE_90.
        // Values that are not multiples of 90 round down, so 135 gives CLOCKWISE_90.
        return switch (((draai % 360) + 360) % 360 / 90) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Zet de tempel op/rond [grond], gedraaid {@code draai}.
     * Maakt eerst een **backup-NBT** + meet de portaal-plek uit de template.
     *
     * @return de reden waarom het niet lukte, óf {@code null} bij succes
     * @param opnieuw weg met een eerdere vaste tempel (backup-restore) voor dit bouwt
     */
    public static @Nullable String plaats(ServerLevel level, BlockPos grond, int draai, boolean opnieuw) {
        MinecraftServer server = level.getServer();
        VasteTempel v = get(server);
        // With opnieuw the old temple is restored before the new spot is checked. If keur then
        // rejects the spot, the old temple stays removed.
        if (v.geregistreerd()) {
            if (!opnieuw) {
                return "er staat al een vaste tempel bij " + v.midden.toShortString()
                        + " (" + v.dim + "); gebruik --opnieuw of eerst 'ongedaan'";
            }
            String fout = ongedaan(server);
            if (fout != null) return "de oude tempel weghalen lukte niet: " + fout;
        }

        String reden = keur(level, grond, HALF);
        if (reden != null) return "deze plek kan niet: " + reden;

        StructureTemplate t = level.getStructureManager().get(TEMPLATE).orElse(null);
        if (t == null) return "template " + TEMPLATE + " ontbreekt";

        StructurePlaceSettings ps = new StructurePlaceSettings()
                .setRotation(rotatie(draai))
                .setIgnoreEntities(true);

        // Waar komt de tempel, en hoe groot is de doos (voor de backup-grenzen)?
        // Zonder backup weigeren we te bouwen.
        BoundingBox nul = t.getBoundingBox(ps, BlockPos.ZERO);
        BlockPos oorsprong = new BlockPos(
                grond.getX() - (nul.minX() + nul.maxX()) / 2, grond.getY() - ONDER,
                grond.getZ() - (nul.minZ() + nul.maxZ()) / 2);
        BoundingBox doos = t.getBoundingBox(ps, oorsprong);
        // The backup box has the same footprint as doos, extended FUNDERING below and 10 above.
        BoundingBox bdoos = new BoundingBox(doos.minX(), doos.minY() - FUNDERING, doos.minZ(),
                doos.maxX(), doos.maxY() + 10, doos.maxZ());
        StructureTemplate kopie = new StructureTemplate();
        // The copy is taken before any block changes and without entities (false). Putting it back
        // at the same min corner therefore restores the pre-build state inside bdoos.
        kopie.fillFromWorld(level, new BlockPos(bdoos.minX(), bdoos.minY(), bdoos.minZ()),
                new Vec3i(bdoos.getXSpan(), bdoos.getYSpan(), bdoos.getZSpan()), false, List.of());
        // The timestamp in the name keeps successive backups from overwriting each other.
        String naam = "vr_vaste_tempel_backup_" + System.currentTimeMillis() + ".nbt";
        try {
            Path map = server.getWorldPath(LevelResource.ROOT).resolve("data");
            Files.createDirectories(map);
            NbtIo.writeCompressed(kopie.save(new CompoundTag()), map.resolve(naam));
        } catch (IOException e) {
            LOGGER.error("[Vadsrijk] vaste tempel: backup schrijven mislukt", e);
            // A failed backup aborts here, before any block in the world has changed.
            return "backup schrijven mislukt: " + e.getMessage();
        }

        // Maak alles vanaf het maaiveld tot de bovenkant van de backup-doos leeg
        // en vul de gaten eronder aan met de bovenste grondlaag en aarde.
        // Flag 18: naar clients sturen, zonder buur-updates.
        int vloer = grond.getY();
        // This is the surface block in the grond column, one below the leaf-ignoring heightmap. It
        // becomes the top layer of the filling.
        BlockState top = level.getBlockState(new BlockPos(grond.getX(),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, grond.getX(), grond.getZ()) - 1,
                grond.getZ()));
        if (!top.isSolidRender() || top.getBlock() instanceof LeavesBlock) {
            top = Blocks.GRASS_BLOCK.defaultBlockState(); // bomentop/water/lucht: fallback
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = doos.minX(); x <= doos.maxX(); x++) {
            for (int z = doos.minZ(); z <= doos.maxZ(); z++) {
                // Clearing starts at vloer, not at doos.minY. The ONDER layers below ground stay
                // and are overwritten only where the template has blocks. Everything this method
                // changes lies inside bdoos, so ongedaan can undo it all.
                for (int y = vloer; y <= bdoos.maxY(); y++) {
                    m.set(x, y, z);
                    // Skipping blocks that are already air avoids needless updates.
                    if (!level.getBlockState(m).isAir()) level.setBlock(m, Blocks.AIR.defaultBlockState(), 18);
                }
                // Fundering: vul lucht en vervangbare blokken onder de vloer aan,
                // tot de eerste vaste bodem.
                int y = vloer - 1;
                // Filling goes down at most FUNDERING blocks and stops at the first block that is
                // neither air nor replaceable. The first layer gets the surface block; deeper
                // layers get dirt.
                for (int i = 0; i < FUNDERING; i++, y--) {
                    m.set(x, y, z);
                    BlockState s = level.getBlockState(m);
                    if (s.isAir() || s.canBeReplaced()) {
                        level.setBlock(m, i == 0 ? top : Blocks.DIRT.defaultBlockState(), 18);
                    } else break;
                }
            }
        }
        // The template is placed after clearing, so its blocks overwrite the cleared air.
        t.placeInWorld(level, oorsprong, oorsprong, ps, level.getRandom(), 2);

        // De portaal-plek: het midden van de portaalblokken in de template.
        BlockPos portaal = null;
        // filterBlocks gives world positions with the rotation applied. The portal spot is the
        // rounded average x/z and the lowest y. For example, x 10..13 averages 11.5, which rounds
        // to 12. It stays null if the template has no portal blocks.
        List<StructureTemplate.StructureBlockInfo> poort =
                t.filterBlocks(oorsprong, ps, WereldRegistry.PORTAAL.get());
        if (!poort.isEmpty()) {
            long sx = 0, sz = 0;
            int minY = Integer.MAX_VALUE;
            for (var b : poort) {
                sx += b.pos().getX();
                sz += b.pos().getZ();
                minY = Math.min(minY, b.pos().getY());
            }
            portaal = new BlockPos((int) Math.round(sx / (double) poort.size()), minY,
                    (int) Math.round(sz / (double) poort.size()));
        }

        // The record changes only after a successful build. setDirty makes the server save it.
        v.dim = level.dimension().identifier().toString();
        v.midden = grond.immutable();
        v.portaal = portaal;
        v.draai = draai;
        v.doos = doos;
        v.backupDoos = bdoos;
        v.backup = naam;
        v.tijd = System.currentTimeMillis();
        v.setDirty();
        LOGGER.info("[Vadsrijk] vaste ordetempel geplaatst in {} bij {} (draai {}), doos {}, portaal {}, backup data/{}",
                v.dim, grond.toShortString(), draai, doos, portaal, naam);
        return null;
    }

    /**
     * Maak de vaste tempel ongedaan: zet de backup-NBT terug over de backup-doos
     * en ruim de wervers eromheen op. Geeft `null` bij succes.
     */
    public static @Nullable String ongedaan(MinecraftServer server) {
        VasteTempel v = get(server);
        if (!v.geregistreerd()) return "er is geen vaste tempel";
        ServerLevel level = server.getLevel(
                ResourceKey.create(Registries.DIMENSION, Identifier.parse(v.dim)));
        if (level == null) return "dimensie " + v.dim + " bestaat niet";

        Path f = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(v.backup);
        CompoundTag tag;
        try {
            tag = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            LOGGER.error("[Vadsrijk] vaste tempel: backup lezen mislukt", e);
            return "backup " + f + " lezen mislukt: " + e.getMessage();
        }
        StructureTemplate kopie = new StructureTemplate();
        kopie.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), tag);

        BoundingBox b = v.backupDoos;
        // This loads the box's chunks so that the entity search and the restore cover the whole
        // box. The result is not checked.
        geladen(level, b.minX(), b.minZ(), b.maxX(), b.maxZ(), true);
        // Wervers rond de tempel verdwijnen mee.
        level.getEntitiesOfClass(RijkGuh.class, AABB.of(b).inflate(4),
                g -> "werver".equals(g.npcId())).forEach(Entity::discard);
        BlockPos min = new BlockPos(b.minX(), b.minY(), b.minZ());
        kopie.placeInWorld(level, min, min,
                new StructurePlaceSettings().setIgnoreEntities(true).setKnownShape(true),
                level.getRandom(), 18); // 18 = geen buur-updates

        // This runs before the fields are cleared, because it still needs doos.
        Werver.vergeet(v.doos);

        LOGGER.info("[Vadsrijk] vaste ordetempel bij {} ongedaan gemaakt (backup data/{} teruggezet)",
                v.midden.toShortString(), v.backup);
        // draai and tijd are not reset. The backup file stays in data/.
        v.dim = null;
        v.midden = null;
        v.portaal = null;
        v.doos = null;
        v.backupDoos = null;
        v.backup = "";
        v.setDirty();
        return null;
    }
}
