/*
 * Keeps a fixed, insertion-ordered registry of ready-made designs and hands them out as lazily
 * built, cached Blauwdruk objects. The static block registers every entry. Some entries are built
 * from Bouwdoos calls, and others are read from a structure resource when first requested. lijst
 * returns the visible entries for display, bekend checks an id, and get builds an entry's Ontwerp
 * once, wraps it with its preview and caches it. Structure-based entries need a running server,
 * and the cache for them is dropped whenever the server object changes. Blocks left out of
 * structure designs are kept per id for zonderItem.
 */
package nl.qualero.guhs.feature.bouwhulp.blauwdruk;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;
import nl.qualero.guhs.feature.bouwhulp.vormen.Daken;

import org.slf4j.Logger;

/**
 * <b>De catalogus-modus.</b> In plaats van een eigen bouwwerk te ontwerpen, kies je een
 * kant-en-klaar voorbeeldontwerp om te laten bouwen: huis, safari-hutje, boomhut... Het
 * ontwerp gaat in een blauwdruk (met zijn voorbeeld).
 */
public final class Catalogus {

    /** De groepen in de catalogus, in de volgorde waarin ze getoond worden. */
    public static final List<String> GROEPEN =
            List.of("safari", "huizen", "tuin", "torens", "snoep", "episch");

    // --- BOUW-DSL: ontwerpen opschrijven zonder te tellen ---

    /** Een ontwerp van de catalogus: wie, welke groep, hoe te bouwen, en zichtbaar in de lijst.
     *  Bouw-lambda's krijgen de server mee: sommige ontwerpen komen uit een structuur. Een
     *  {@code null}-structuur betekent een ontwerp opgebouwd met de DSL. */
    public record Ontwerpje(String id, String groep, Function<MinecraftServer, Ontwerp> bouw,
                            boolean zichtbaar, @Nullable Identifier structuur) {
    }

    /**
     * All registered entries keyed by id. LinkedHashMap keeps registration order, so lijst returns
     * designs in the order the static block adds them. Re-putting an existing id replaces the
     * entry but keeps its old position. Entries are only added by the private registration
     * helpers, which only the static block calls.
     */
    private static final Map<String, Ontwerpje> ALLE = new LinkedHashMap<>();

    /** De al gemaakte blauwdrukken per catalogus-id. */
    private static final Map<String, Blauwdruk> GEMAAKT = new ConcurrentHashMap<>();

    /** De server van de laatst gemaakte structuur-ontwerpen: bij een nieuwe wereld (ander
     *  MinecraftServer-object) de structuur-cache her-uitlezen. */
    @Nullable
    private static MinecraftServer structuurVan;

    /** Een ontwerp opgebouwd met de DSL; zichtbaar in de lijst, en bouwbaar. */
    private static void addVisibleDesign(String id, String groep, java.util.function.Supplier<Ontwerp> bouw) {
        // The Supplier ignores the server argument, and the null structure marks a DSL design, so
        // get builds it without looking up a server.
        ALLE.put(id, new Ontwerpje(id, groep, server -> bouw.get(), true, null));
    }

    /** Een ontwerp uit een structuur (zie {@link Ontwerp#uitStructuur}): zichtbaar. */
    private static void addStructureDesign(String id, String groep, Identifier structuur, boolean zonderFundering) {
        // This lambda only runs when get first builds the blueprint, not at registration, so the
        // structure is read once a server exists. Each build uses a fresh map and overwrites the
        // ZONDER_ITEM entry for this id.
        ALLE.put(id, new Ontwerpje(id, groep, server -> {
            // Wat hier niet als item bestaat, bewaren we (zie ZONDER_ITEM).
            Map<Block, Integer> weg = new LinkedHashMap<>();
            // The zonderFundering flag is passed through unchanged; addBlueprint always passes
            // false.
            Ontwerp o = Ontwerp.uitStructuur(server, structuur, zonderFundering, weg);
            // Stored before the emptiness check, so even a missing or empty structure leaves an
            // entry (possibly an empty map) that zonderItem can return.
            ZONDER_ITEM.put(id, weg);
            // An empty design is only logged, not rejected; it is still returned and get caches it
            // like any other.
            if (o.isLeeg()) {
                LOGGER.warn("[Bouwkeet] catalogus {}: structure {} is missing or empty", id, structuur);
            } else if (!weg.isEmpty()) {
                LOGGER.info("[Bouwkeet] catalogus {}: left out (no item): {}", id, weg);
            }
            return o;
        }, true, structuur));
    }

    /** De blokken die níet als item bestaan: per catalogus-id welke blok→aantal er uit het
     *  ontwerp vallen. */
    private static final Map<String, Map<Block, Integer>> ZONDER_ITEM = new ConcurrentHashMap<>();
    /**
     * Shared logger for the structure-build messages above; the messages are tagged with the
     * catalogue id and the structure identifier.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final int PLAATSHOUDERS = 3;

    /**
     * Returns an empty immutable map for an unknown id, a DSL design, or a structure design whose
     * blueprint get has not built yet, because ZONDER_ITEM is only filled inside the build lambda.
     */
    public static Map<Block, Integer> zonderItem(String id) {
        return ZONDER_ITEM.getOrDefault(id, Map.of());
    }

    /** Een blauwdruk uit de NBT ({@code guhs:blauwdruk/<id>}) als zichtbaar catalogusontwerp. */
    private static void addBlueprint(String id, String groep) {
        // Example: addBlueprint("draaimolen", "episch") registers the structure
        // Guhs.id("blauwdruk/draaimolen") as a visible design with zonderFundering false.
        addStructureDesign(id, groep, Guhs.id("blauwdruk/" + id), false);
    }

    /** Een verborgen ontwerp: bewaard maar niet getoond in de lijst. */
    private static void oud(String id, String groep, java.util.function.Supplier<Ontwerp> bouw) {
        // Hidden entries have zichtbaar false. bekend and get still find them by id, but lijst
        // leaves them out.
        ALLE.put(id, new Ontwerpje(id, groep, server -> bouw.get(), false, null));
    }

    /**
     * Builds a new list on every call, filtering ALLE in registration order. With the
     * registrations below, the first visible entry is guh_huisje_klein, because every earlier
     * safari design is registered through oud. No visible entry has the group safari or torens.
     */
    public static List<Ontwerpje> lijst() {
        List<Ontwerpje> uit = new ArrayList<>();
        for (Ontwerpje o : ALLE.values()) {
            if (o.zichtbaar()) uit.add(o);
        }
        return uit;
    }

    /**
     * True for hidden entries as well, since it checks ALLE and not the visible list.
     */
    public static boolean bekend(String id) {
        return ALLE.containsKey(id);
    }

    /** Het ontwerp als blauwdruk (lui gemaakt en gecachet). */
    @Nullable
    public static Blauwdruk get(String id) {
        // An unknown id gives null before any server lookup or cache change happens.
        Ontwerpje o = ALLE.get(id);
        if (o == null) return null;
        // Structuur-ontwerpen: bij een nieuwe wereld zijn de profielen gewisseld → cache leeg.
        MinecraftServer server = null;
        // Only structure-based entries need the server. DSL entries keep server null and their
        // lambda ignores it.
        if (o.structuur() != null) {
            server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
            // Without a running server, nothing is built or cached, and the caller gets the same
            // null as for an unknown id.
            if (server == null) return null;
            // The check compares object identity. On the first call structuurVan is null, so any
            // server counts as new, and the clear below finds nothing to remove.
            if (server != structuurVan) {
                structuurVan = server;
                // Removes the cached blueprint of every structure-based entry, not just the
                // requested one, so one call after a server change refreshes them all. DSL
                // blueprints stay cached. ZONDER_ITEM is not cleared here; each entry is
                // overwritten when its design is rebuilt.
                ALLE.values().stream().filter(x -> x.structuur() != null).forEach(x -> GEMAAKT.remove(x.id()));
            }
        }
        // Effectively final copy of server, which the lambda below needs because server is
        // reassigned above.
        MinecraftServer van = server;
        // computeIfAbsent runs the builder only while the id is absent, so a design and its
        // preview are built once per id until the cache entry is removed.
        return GEMAAKT.computeIfAbsent(id, k -> {
            Ontwerp ontwerp = o.bouw().apply(van);
            // The blueprint id is the catalogue id with a "c:" prefix, for example
            // "c:guh_huis_middel". The preview is computed once from the same Ontwerp, at creation
            // time.
            return new Blauwdruk("c:" + id, "", null, "Guhs", 0L, ontwerp, Voorbeeld.maak(ontwerp));
        });
    }

    // --- de palette van de taferelen ---
    private static final Block RIET = Bouwdoos.g("rieten_dak", Blocks.HAY_BLOCK);
    /**
     * Each palette block is resolved once through Bouwdoos.g, with a name and a vanilla block.
     * These fields come textually before the static block, so they are set before any design is
     * registered.
     */
    private static final Block RIET_TRAP = Bouwdoos.g("rieten_dak_trap", Blocks.OAK_STAIRS);
    private static final Block BAMBOE = Bouwdoos.g("bamboewand", Blocks.BAMBOO_PLANKS);
    private static final Block ACACIA = Bouwdoos.g("safari_acaciaplanken", Blocks.ACACIA_PLANKS);
    private static final Block OMHEINING = Bouwdoos.g("bamboe_omheining", Blocks.BAMBOO_FENCE);
    private static final Block BANKJE = Bouwdoos.g("guh_bankje_hout", Blocks.OAK_STAIRS);
    private static final Block GLAS_GUH = Bouwdoos.g("glasinlood_guh_ruit", Blocks.PINK_STAINED_GLASS_PANE);
    private static final Block GLAS_HART = Bouwdoos.g("glasinlood_hartje_ruit", Blocks.PINK_STAINED_GLASS_PANE);
    private static final Block PATRIJS = Bouwdoos.g("patrijspoort_koper", Blocks.GLASS);
    private static final Block DAKPAN = Bouwdoos.g("dakpan_roze", Blocks.BRICKS);
    private static final Block DAKPAN_BLAUW = Bouwdoos.g("dakpan_hemelsblauw", Blocks.PRISMARINE_BRICKS);
    private static final Block DAKPAN_MINT = Bouwdoos.g("dakpan_mint", Blocks.PRISMARINE);
    private static final Block HEKJE = Bouwdoos.g("guh_hekje_wit", Blocks.BIRCH_FENCE);
    private static final Block MAT = Bouwdoos.g("deurmat_welkom", Blocks.PINK_CARPET);
    private static final Block SCHOORSTEEN = Bouwdoos.g("guh_schoorsteen", Blocks.BRICKS);
    private static final Block VOGELHUISJE = Bouwdoos.g("vogelhuisje", Blocks.OAK_FENCE);
    private static final Block TEGEL = Bouwdoos.g("tegel_guhgezicht", Blocks.WHITE_CONCRETE);
    private static final Block STOEL = Bouwdoos.g("guh_stoel", Blocks.OAK_STAIRS);
    private static final Block TAFEL = Bouwdoos.g("guh_tafel", Blocks.OAK_FENCE);

    /**
     * Prefixes the colour with "pastelbaksteen_". For example, pastel("roze",
     * Blocks.PINK_TERRACOTTA) asks Bouwdoos.g for "pastelbaksteen_roze" with pink terracotta as
     * the second argument.
     */
    private static Block pastel(String kleur, Block anders) {
        return Bouwdoos.g("pastelbaksteen_" + kleur, anders);
    }

    /**
     * Same pattern as pastel with the "pleister_" prefix. For example, pleister("vanille",
     * Blocks.WHITE_TERRACOTTA) asks for "pleister_vanille".
     */
    private static Block pleister(String kleur, Block anders) {
        return Bouwdoos.g("pleister_" + kleur, anders);
    }

    // --- richtingen ---
    private static final Direction Z = Direction.SOUTH;
    /**
     * Short aliases used by the designs for door, ladder, stair and seat directions. Note that Z
     * is SOUTH and O is EAST.
     */
    private static final Direction N = Direction.NORTH;
    private static final Direction O = Direction.EAST;
    private static final Direction W = Direction.WEST;

    static {
        // ===== Savanne & safari =====
        oud("lodge_hutje", "safari", () -> {
            // Every design lambda creates its own Bouwdoos and ends with ontwerp(), so each build
            // starts from an empty box.
            Bouwdoos b = new Bouwdoos();
            // Four corner posts at (0,0), (6,0), (0,6) and (6,6), each filled from height 0 to 3.
            for (int[] p : new int[][]{{0,0},{6,0},{0,6},{6,6}}) b.vul(p[0], 0, p[1], p[0], 3, p[1], Blocks.ACACIA_LOG);
            b.vul(0, 4, 0, 6, 4, 6, ACACIA).vul(0, 4, 7, 6, 4, 8, ACACIA);
            b.huis(1, 1, 5, 5, 4, 3, ACACIA, BAMBOE, Blocks.ACACIA_LOG);
            b.deur(3, 5, 5, Z, Blocks.ACACIA_DOOR).zet(1, 6, 3, Blocks.GLASS_PANE).zet(5, 6, 3, Blocks.GLASS_PANE);
            // de bamboe omheining met opening, de paal en de ladder
            b.ring(0, 5, 7, 6, 5, 8, OMHEINING).vul(1, 5, 7, 5, 5, 7, Bouwdoos.LUCHT).zet(3, 5, 8, Bouwdoos.LUCHT);
            b.vul(3, 0, 8, 3, 3, 8, Blocks.ACACIA_LOG).ladder(3, 0, 4, 9, Z).zet(3, 4, 8, ACACIA);
            b.lamp(3, 7, 3, true);
            return b.dak(Daken.Dak.ZADEL, 1, 1, 5, 5, 8, RIET, BAMBOE, 1, true, null).ontwerp();
        });
        oud("rangerpost", "safari", () -> {
            Bouwdoos b = new Bouwdoos();
            b.vul(0, 0, 0, 8, 0, 6, Blocks.COBBLESTONE);
            b.huis(0, 0, 8, 6, 1, 4, ACACIA, Blocks.STRIPPED_ACACIA_LOG, Blocks.ACACIA_LOG);
            b.deur(4, 2, 6, Z, Blocks.ACACIA_DOOR).zet(2, 3, 6, Blocks.GLASS_PANE).zet(6, 3, 6, Blocks.GLASS_PANE)
                    .zet(0, 3, 3, Blocks.GLASS_PANE).zet(8, 3, 3, Blocks.GLASS_PANE);
            b.zet(1, 2, 1, TAFEL).zet(2, 2, 1, STOEL).zet(7, 2, 1, Blocks.BARREL)
                    .zet(7, 2, 2, Blocks.CARTOGRAPHY_TABLE).lamp(4, 5, 3, true);
            // de mast op het terrein
            b.vul(10, 0, 5, 10, 8, 5, Blocks.ACACIA_FENCE).zet(10, 8, 6, Blocks.GREEN_WOOL).zet(10, 7, 6, Blocks.GREEN_WOOL);
            b.zet(4, 1, 7, MAT);
            return b.dak(Daken.Dak.ZADEL, 0, 0, 8, 6, 6, RIET, Blocks.STRIPPED_ACACIA_LOG, 1, true, null).ontwerp();
        });
        oud("acacia_uitkijktoren", "safari", () -> {
            Bouwdoos b = new Bouwdoos();
            // Same four-corner loop as the lodge, with posts 0 to 8 high on a 4-by-4 footprint.
            for (int[] p : new int[][]{{0,0},{4,0},{0,4},{4,4}}) b.vul(p[0], 0, p[1], p[0], 8, p[1], Blocks.ACACIA_LOG);
            b.vul(0, 8, 0, 4, 8, 4, ACACIA).ring(0, 9, 0, 4, 9, 4, OMHEINING).zet(2, 9, 4, Bouwdoos.LUCHT);
            b.vul(2, 0, 4, 2, 7, 4, Blocks.ACACIA_LOG).ladder(2, 1, 8, 5, Z).zet(2, 9, 4, Bouwdoos.LUCHT);
            for (int[] p : new int[][]{{0,0},{4,0},{0,4},{4,4}}) b.vul(p[0], 9, p[1], p[0], 10, p[1], Blocks.ACACIA_FENCE);
            b.zet(1, 9, 1, STOEL).zet(3, 9, 1, STOEL).lamp(2, 11, 2, true);
            return b.dak(Daken.Dak.SCHILD, 0, 0, 4, 4, 11, RIET, BAMBOE, 1, false, null).ontwerp();
        });
        oud("watergat_terras", "safari", () -> {
            Bouwdoos b = new Bouwdoos();
            // x takes 0, 5 and 10, and z takes 0 and 6, so the loop places six short posts under
            // the deck.
            for (int x = 0; x <= 10; x += 5) for (int z = 0; z <= 6; z += 6) b.vul(x, 0, z, x, 1, z, Blocks.ACACIA_LOG);
            // Clearing x 4 to 6 in the fence row z 6 opens the front exactly where the three
            // stairs at z 7 on the next line sit.
            b.vul(0, 2, 0, 10, 2, 6, ACACIA).ring(0, 3, 0, 10, 3, 6, OMHEINING).vul(4, 3, 6, 6, 3, 6, Bouwdoos.LUCHT);  // de open trap aan de voorkant
            b.trap(4, 1, 7, Blocks.ACACIA_STAIRS, N, false).trap(5, 1, 7, Blocks.ACACIA_STAIRS, N, false).trap(6, 1, 7, Blocks.ACACIA_STAIRS, N, false);
            b.gericht(2, 3, 1, BANKJE, Z).gericht(3, 3, 1, BANKJE, Z).gericht(7, 3, 1, BANKJE, Z).gericht(8, 3, 1, BANKJE, Z);
            b.zet(5, 3, 3, Blocks.ACACIA_FENCE).zet(5, 4, 3, Blocks.ACACIA_FENCE).zet(5, 5, 3, Blocks.ACACIA_FENCE);
            b.vul(4, 6, 2, 6, 6, 4, Blocks.ORANGE_WOOL).zet(5, 7, 3, Blocks.ORANGE_WOOL);
            return b.zet(1, 3, 5, Blocks.POTTED_ACACIA_SAPLING).zet(9, 3, 5, Blocks.POTTED_ACACIA_SAPLING).ontwerp();
        });
        oud("safaripoort", "safari", () -> {
            Bouwdoos b = new Bouwdoos();
            // The loop runs for x 0 and 8. Each pillar spans x to x+2, so the pillars cover x 0 to
            // 2 and 8 to 10, with the arch between them starting at x 3.
            for (int x : new int[]{0, 8}) {  // de twee pilaren met kegeldak
                b.vul(x, 0, 0, x + 2, 6, 2, BAMBOE).vul(x, 0, 0, x, 6, 0, Blocks.ACACIA_LOG)
                        .vul(x + 2, 0, 0, x + 2, 6, 0, Blocks.ACACIA_LOG).vul(x, 0, 2, x, 6, 2, Blocks.ACACIA_LOG)
                        .vul(x + 2, 0, 2, x + 2, 6, 2, Blocks.ACACIA_LOG);
                // dak is called inside the loop, so each pillar gets its own TENT roof over its
                // 3-by-3 footprint.
                b.dak(Daken.Dak.TENT, x, 0, x + 2, 2, 7, RIET, BAMBOE, 0, false, null);
                b.lamp(x + 1, 4, 3, false);
            }
            b.vul(3, 6, 1, 7, 7, 1, Blocks.STRIPPED_ACACIA_LOG).vul(4, 8, 1, 6, 8, 1, Blocks.ORANGE_TERRACOTTA)
                    .zet(5, 9, 1, Blocks.YELLOW_TERRACOTTA).zet(4, 9, 1, Blocks.PINK_WOOL).zet(6, 9, 1, Blocks.PINK_WOOL);
            return b.ontwerp();
        });
        oud("rieten_paviljoen", "safari", () -> {
            Bouwdoos b = new Bouwdoos();
            b.vul(0, 0, 0, 8, 0, 8, ACACIA);
            // The pavilion posts start at height 1 because the floor fill above already occupies
            // height 0.
            for (int[] p : new int[][]{{0,0},{8,0},{0,8},{8,8}}) b.vul(p[0], 1, p[1], p[0], 3, p[1], Blocks.ACACIA_LOG);
            b.zet(4, 1, 4, TAFEL).zet(4, 1, 3, STOEL).zet(4, 1, 5, STOEL).zet(3, 1, 4, STOEL).zet(5, 1, 4, STOEL);
            b.gericht(1, 1, 2, BANKJE, O).gericht(1, 1, 6, BANKJE, O).gericht(7, 1, 2, BANKJE, W).gericht(7, 1, 6, BANKJE, W);
            b.lamp(4, 4, 4, true);
            return b.dak(Daken.Dak.SCHILD, 0, 0, 8, 8, 4, RIET, BAMBOE, 1, false, null).ontwerp();
        });
        // ===== Lief & knus =====
        addVisibleDesign("guh_huisje_klein", "huizen", () -> {
            Bouwdoos b = new Bouwdoos();
            b.huis(0, 0, 6, 6, 0, 3, Blocks.SPRUCE_PLANKS, pastel("roze", Blocks.PINK_TERRACOTTA), Blocks.STRIPPED_OAK_LOG);
            b.deur(3, 1, 6, Z, Blocks.OAK_DOOR).zet(1, 2, 6, GLAS_GUH).zet(5, 2, 6, GLAS_GUH)
                    .zet(0, 2, 3, GLAS_HART).zet(6, 2, 3, GLAS_HART);
            b.zet(3, 0, 7, MAT).lamp(3, 3, 3, true).zet(1, 1, 1, Bouwdoos.g("knuffelblok_roze", Blocks.PINK_WOOL))
                    .zet(5, 1, 1, TAFEL).zet(5, 1, 2, STOEL);
            return b.dak(Daken.Dak.OORTJES, 0, 0, 6, 6, 4, DAKPAN, pleister("vanille", Blocks.WHITE_TERRACOTTA), 1, true, Blocks.PINK_WOOL).ontwerp();
        });
        addVisibleDesign("guh_huis_middel", "huizen", () -> {
            Bouwdoos b = new Bouwdoos();
            Block muur = pleister("perzik", Blocks.ORANGE_TERRACOTTA);
            b.huis(0, 0, 8, 8, 0, 8, Blocks.OAK_PLANKS, muur, Blocks.STRIPPED_BIRCH_LOG);
            // The floor at height 4 is filled and then a 1-by-3 strip at x 1 is cleared, making
            // the opening the ladder at x 1 climbs through.
            b.vul(1, 4, 1, 7, 4, 7, Blocks.OAK_PLANKS).vul(1, 4, 1, 1, 4, 3, Bouwdoos.LUCHT).ladder(1, 1, 4, 1, Z);
            b.deur(4, 1, 8, Z, Blocks.BIRCH_DOOR);
            // For x 2 and 6, the same pattern is placed on the front (z 8) and back (z 0) walls at
            // heights 2 and 6.
            for (int x : new int[]{2, 6}) b.zet(x, 2, 8, GLAS_HART).zet(x, 6, 8, GLAS_GUH).zet(x, 6, 0, GLAS_GUH).zet(x, 2, 0, GLAS_HART);
            b.zet(4, 6, 8, GLAS_GUH).zet(0, 2, 4, GLAS_HART).zet(8, 2, 4, GLAS_HART).zet(0, 6, 4, GLAS_HART).zet(8, 6, 4, GLAS_HART);
            b.lamp(4, 3, 4, true).lamp(4, 7, 4, true).zet(4, 0, 9, MAT)
                    .zet(7, 5, 7, Bouwdoos.g("knuffelblok_lavendel", Blocks.PURPLE_WOOL));
            b.dak(Daken.Dak.ZADEL, 0, 0, 8, 8, 9, DAKPAN_BLAUW, muur, 1, true, null);
            // The chimney is placed after the roof, from height 9 to 13, so it sits on top of
            // whatever the roof put in that column.
            return b.vul(6, 9, 2, 6, 13, 2, SCHOORSTEEN).ontwerp();
        });
        addVisibleDesign("guh_villa_groot", "huizen", () -> {
            Bouwdoos b = new Bouwdoos();
            Block muur = pleister("vanille", Blocks.WHITE_TERRACOTTA);
            Block hoek = pastel("roze", Blocks.PINK_TERRACOTTA);
            b.huis(0, 0, 14, 10, 0, 8, Blocks.BIRCH_PLANKS, muur, hoek);
            // The upper floor is opened over x 1 to 3, z 1 to 2, where the stair run of the next
            // line rises.
            b.vul(1, 4, 1, 13, 4, 9, Blocks.BIRCH_PLANKS).vul(1, 4, 1, 3, 4, 2, Bouwdoos.LUCHT);
            // i from 0 to 3 gives stairs at (1,1,2), (2,2,2), (3,3,2) and (4,4,2), each one step
            // higher and further east.
            for (int i = 0; i < 4; i++) b.trap(1 + i, 1 + i, 2, Blocks.BIRCH_STAIRS, O, false);  // trappetje naar boven
            b.deur(7, 1, 10, Z, Blocks.BIRCH_DOOR).zet(6, 1, 11, Blocks.PINK_CARPET).zet(7, 0, 11, MAT);
            // x takes 2, 4, 6, 8, 10 and 12. The lower row skips 6 and 8, next to the door at x 7,
            // so it gets windows at 2, 4, 10 and 12, while the upper row gets all six.
            for (int x = 2; x <= 12; x += 2) {
                if (x != 6 && x != 8) b.zet(x, 2, 10, GLAS_GUH).zet(x, 2, 0, GLAS_HART);
                b.zet(x, 6, 10, GLAS_GUH).zet(x, 6, 0, GLAS_HART);
            }
            b.lamp(4, 3, 5, true).lamp(10, 3, 5, true).lamp(7, 7, 5, true);
            b.dak(Daken.Dak.SCHILD, 0, 0, 14, 10, 9, DAKPAN, muur, 1, false, null);
            // de ronde hoektoren met tentdak
            b.cilinder(12.0, 9.0, 2.4, 0, 12, hoek, true).vul(12, 0, 9, 12, 0, 9, Blocks.BIRCH_PLANKS);
            b.zet(12, 6, 11, GLAS_HART).zet(12, 10, 11, GLAS_HART);
            b.dak(Daken.Dak.TENT, 10, 7, 14, 11, 13, DAKPAN, muur, 0, false, null);
            b.vul(10, 16, 9, 10, 18, 9, Blocks.PINK_WOOL).vul(14, 16, 9, 14, 18, 9, Blocks.PINK_WOOL);
            return b.ontwerp();
        });
        addVisibleDesign("guh_boerderijtje", "huizen", () -> {
            Bouwdoos b = new Bouwdoos();
            b.huis(0, 0, 6, 6, 0, 3, Blocks.SPRUCE_PLANKS, pastel("boter", Blocks.YELLOW_TERRACOTTA), Blocks.SPRUCE_LOG);
            b.deur(3, 1, 6, Z, Blocks.SPRUCE_DOOR).zet(1, 2, 6, Blocks.GLASS_PANE).zet(5, 2, 6, Blocks.GLASS_PANE).lamp(3, 3, 3, true);
            b.dak(Daken.Dak.OORTJES, 0, 0, 6, 6, 4, DAKPAN, pastel("boter", Blocks.YELLOW_TERRACOTTA), 1, true, Blocks.PINK_WOOL);
            // de schuur ernaast
            b.huis(9, -1, 17, 7, 0, 5, Blocks.COARSE_DIRT, Blocks.RED_TERRACOTTA, Blocks.STRIPPED_DARK_OAK_LOG);
            // The front wall at z 7 is cleared over x 12 to 14, heights 1 to 3, and then fence
            // gates are put at x 12 and x 14.
            b.vul(12, 1, 7, 14, 3, 7, Bouwdoos.LUCHT).zet(12, 1, 7, Blocks.SPRUCE_FENCE_GATE).zet(14, 1, 7, Blocks.SPRUCE_FENCE_GATE);
            b.vul(10, 1, 0, 11, 2, 1, Blocks.HAY_BLOCK).zet(16, 1, 0, Blocks.HAY_BLOCK).zet(16, 1, 5, Blocks.COMPOSTER);
            b.dak(Daken.Dak.ZADEL, 9, -1, 17, 7, 6, Blocks.DARK_OAK_PLANKS, Blocks.WHITE_TERRACOTTA, 1, true, null);
            // The fence ring is opened at (3, 1, 8), in line with the door at x 3.
            b.ring(0, 1, 8, 7, 1, 11, HEKJE).vul(3, 1, 8, 3, 1, 8, Bouwdoos.LUCHT);
            return b.ontwerp();
        });
        oud("guh_winkeltje", "huizen", () -> {
            Bouwdoos b = new Bouwdoos();
            Block muur = pastel("pistache", Blocks.LIME_TERRACOTTA);
            b.huis(0, 0, 7, 6, 0, 4, TEGEL, muur, Blocks.STRIPPED_BIRCH_LOG);
            b.deur(5, 1, 6, Z, Blocks.BIRCH_DOOR).vul(1, 2, 6, 3, 3, 6, Blocks.GLASS_PANE);
            // de luifel aan de voorkant, in afwisselende stroken
            for (int x = -1; x <= 8; x++) {
                // x runs from -1 to 8. Java's % keeps the sign, so -1 % 2 is -1, not 0; x = -1
                // therefore gets the pink slab like every other odd x, and the quartz slab goes on
                // even x.
                b.plaat(x, 4, 7, x % 2 == 0 ? Blocks.SMOOTH_QUARTZ_SLAB : Bouwdoos.g("dakpan_roze_plaat", Blocks.PINK_TERRACOTTA), true);
                b.plaat(x, 3, 8, x % 2 == 0 ? Blocks.SMOOTH_QUARTZ_SLAB : Bouwdoos.g("dakpan_roze_plaat", Blocks.PINK_TERRACOTTA), true);
            }
            b.vul(1, 1, 3, 4, 1, 3, Blocks.BIRCH_PLANKS).zet(2, 2, 3, Blocks.FLOWER_POT).zet(4, 2, 3, Blocks.CAKE);
            b.vul(1, 1, 1, 6, 1, 1, Blocks.BARREL).lamp(3, 4, 3, true).lamp(6, 4, 3, true);
            return b.dak(Daken.Dak.ZADEL, 0, 0, 7, 6, 5, DAKPAN_MINT, muur, 1, true, null).ontwerp();
        });
        addVisibleDesign("guh_rijtje", "huizen", () -> {
            Bouwdoos b = new Bouwdoos();
            String[] kleuren = {"roze", "hemelsblauw", "boter"};
            Block[] anders = {Blocks.PINK_TERRACOTTA, Blocks.LIGHT_BLUE_TERRACOTTA, Blocks.YELLOW_TERRACOTTA};
            for (int i = 0; i < 3; i++) {
                // x0 takes 0, 5 and 10. Each house spans x0 to x0+4, so the three houses are five
                // columns wide and do not overlap.
                int x0 = i * 5;
                Block muur = pastel(kleuren[i], anders[i]);
                b.huis(x0, 0, x0 + 4, 7, 0, 5, Blocks.OAK_PLANKS, muur, Blocks.STRIPPED_OAK_LOG);
                b.deur(x0 + 2, 1, 7, Z, Blocks.OAK_DOOR).zet(x0 + 2, 4, 7, GLAS_GUH)
                        .zet(x0 + 2, 0, 8, MAT).lamp(x0 + 2, 5, 3, true);
                // Only the middle house (i == 1) gets the pink roof; the outer two get the
                // sky-blue one.
                b.dak(Daken.Dak.ZADEL, x0, 0, x0 + 4, 7, 6, i == 1 ? DAKPAN : DAKPAN_BLAUW, muur, 0, true, null);
            }
            return b.ontwerp();
        });
        // ===== Voor in je tuin =====
        oud("kas_met_oortjes", "tuin", () -> {
            Bouwdoos b = new Bouwdoos();
            b.huis(0, 0, 6, 8, 0, 3, Blocks.MOSS_BLOCK, Blocks.GLASS, Blocks.WHITE_CONCRETE);
            b.deur(3, 1, 8, Z, Blocks.BIRCH_DOOR);
            // z takes 1, 3, 5 and 7, putting four tulips along x 1 and four ferns along x 5.
            for (int z = 1; z <= 7; z += 2) b.zet(1, 1, z, Blocks.POTTED_PINK_TULIP).zet(5, 1, z, Blocks.POTTED_FERN);
            b.dak(Daken.Dak.OORTJES, 0, 0, 6, 8, 4, Blocks.GLASS, Blocks.GLASS, 0, true, Blocks.PINK_STAINED_GLASS);
            return b.ontwerp();
        });
        oud("bloemenprieel", "tuin", () -> {
            Bouwdoos b = new Bouwdoos();
            for (int[] p : new int[][]{{0,0},{4,0},{0,4},{4,4}}) b.vul(p[0], 0, p[1], p[0], 3, p[1], HEKJE);
            b.ring(0, 4, 0, 4, 4, 4, Blocks.BIRCH_PLANKS).vul(1, 5, 1, 3, 5, 3, Blocks.FLOWERING_AZALEA_LEAVES)
                    .ring(0, 5, 0, 4, 5, 4, Blocks.AZALEA_LEAVES).zet(2, 6, 2, Blocks.FLOWERING_AZALEA_LEAVES);
            b.gericht(1, 0, 2, BANKJE, O).gericht(3, 0, 2, BANKJE, W);
            return b.zet(2, 0, 2, Blocks.PINK_PETALS).ontwerp();
        });
        oud("boogbrug", "tuin", () -> {
            Bouwdoos b = new Bouwdoos();
            // The heights form a symmetric hump over x 0 to 10, with a peak of 3 at x 4 to 6.
            int[] hoogte = {0, 1, 2, 2, 3, 3, 3, 2, 2, 1, 0};
            for (int x = 0; x < 11; x++) {
                int h = hoogte[x];
                b.vul(x, 0, 0, x, h, 4, Blocks.STONE_BRICKS);
                // This carving runs after the solid fill of the same column. For x 3 to 7, heights
                // 2, 3, 3, 3, 2 give clearing up to 0, 1, 1, 1, 0, which forms the arch. For x 3,
                // with h 2, only height 0 is cleared.
                if (x >= 3 && x <= 7) b.vul(x, 0, 0, x, h - 2, 4, Bouwdoos.LUCHT);  // de boog eronder
                // The walls go one above the deck top on both edges z 0 and z 4, so they follow
                // the hump.
                b.zet(x, h + 1, 0, Blocks.STONE_BRICK_WALL).zet(x, h + 1, 4, Blocks.STONE_BRICK_WALL);
            }
            return b.lamp(0, 2, 0, false).lamp(10, 2, 0, false).lamp(0, 2, 4, false).lamp(10, 2, 4, false).ontwerp();
        });
        oud("steiger_botenhuisje", "tuin", () -> {
            Bouwdoos b = new Bouwdoos();
            for (int x = 0; x <= 10; x += 2) {  // de steiger op palen
                b.vul(x, 0, 0, x, 1, 0, Blocks.SPRUCE_LOG).vul(x, 0, 4, x, 1, 4, Blocks.SPRUCE_LOG);
            }
            b.vul(0, 2, 0, 10, 2, 4, Blocks.SPRUCE_PLANKS);
            b.huis(6, 0, 10, 4, 2, 3, Blocks.SPRUCE_PLANKS, pastel("hemelsblauw", Blocks.LIGHT_BLUE_TERRACOTTA), Blocks.STRIPPED_SPRUCE_LOG);
            b.deur(6, 3, 2, W, Blocks.SPRUCE_DOOR).zet(8, 4, 0, PATRIJS).zet(8, 4, 4, PATRIJS);
            b.zet(8, 3, 2, Blocks.BARREL).lamp(8, 5, 2, true).zet(0, 3, 0, Blocks.SPRUCE_FENCE).zet(0, 3, 4, Blocks.SPRUCE_FENCE);
            return b.dak(Daken.Dak.ZADEL, 6, 0, 10, 4, 6, DAKPAN_MINT, pastel("hemelsblauw", Blocks.LIGHT_BLUE_TERRACOTTA), 1, true, null).ontwerp();
        });
        oud("vijver_stapstenen", "tuin", () -> {
            Bouwdoos b = new Bouwdoos();
            // een ovale vijver met een grasrand en lucht erboven
            for (int x = 0; x < 11; x++) {
                for (int z = 0; z < 9; z++) {
                    // Normalised distance from the ellipse centre (5, 4), with radii 5.5 and 4.5.
                    // For example, (5,4) gives 0, and (0,4) gives (5/5.5)^2, about 0.83.
                    double d = Math.pow((x - 5) / 5.5, 2) + Math.pow((z - 4) / 4.5, 2);
                    // Cells with a distance above 1.0 are skipped. A distance above 0.75 gives the
                    // grass rim; the inner cells get clay below, water at height 0 and LUCHT
                    // above. So (0,4) becomes grass and (5,4) becomes water.
                    if (d > 1.0) continue;
                    if (d > 0.75) b.zet(x, 0, z, Blocks.GRASS_BLOCK);
                    else b.zet(x, -1, z, Blocks.CLAY).zet(x, 0, z, Blocks.WATER).zet(x, 1, z, Bouwdoos.LUCHT);
                }
            }
            // Each stone falls on an inner water cell. For example, (1,4) has distance (4/5.5)^2,
            // about 0.53, so the stone replaces water at height 0.
            for (int[] s : new int[][]{{1,4},{3,3},{5,4},{7,5},{9,4}}) b.zet(s[0], 0, s[1], Blocks.MOSSY_COBBLESTONE);
            b.zet(2, 1, 6, Blocks.LILY_PAD).zet(8, 1, 2, Blocks.LILY_PAD).zet(6, 1, 6, Blocks.LILY_PAD);
            // The sugar cane at x 0 and x 10 stands above the grass cells (0,4) and (10,4), which
            // lie in the rim band.
            return b.zet(0, 1, 4, Blocks.SUGAR_CANE).zet(10, 1, 4, Blocks.SUGAR_CANE).ontwerp();
        });
        oud("picknickplek", "tuin", () -> {
            Bouwdoos b = new Bouwdoos();
            b.vul(0, 0, 0, 6, 0, 4, Blocks.GRASS_BLOCK).vul(2, 1, 1, 4, 1, 3, Blocks.WHITE_CARPET).zet(3, 1, 2, Blocks.PINK_CARPET);
            // The red carpet row z 2 covers the pink carpet placed at (3, 1, 2) on the line above,
            // and the cake then takes that same spot.
            b.vul(2, 1, 2, 4, 1, 2, Blocks.RED_CARPET).zet(3, 1, 2, Blocks.CAKE);
            b.vul(6, 1, 0, 6, 3, 0, Blocks.OAK_FENCE).vul(5, 4, -1, 7, 4, 1, Blocks.PINK_WOOL).zet(6, 5, 0, Blocks.PINK_WOOL);
            b.gericht(0, 1, 2, BANKJE, O);
            return b.zet(1, 1, 4, VOGELHUISJE).ontwerp();
        });
        addVisibleDesign("guh_speeltuintje", "tuin", () -> {
            Bouwdoos b = new Bouwdoos();
            b.vul(0, 0, 0, 10, 0, 8, Blocks.SAND);  // de zandbak
            b.vul(1, 1, 1, 3, 3, 1, Blocks.BIRCH_PLANKS).vul(1, 4, 1, 3, 4, 3, Blocks.BIRCH_PLANKS)
                    .vul(1, 1, 3, 1, 3, 3, Blocks.BIRCH_FENCE).vul(3, 1, 3, 3, 3, 3, Blocks.BIRCH_FENCE);
            b.ladder(2, 1, 4, 0, N);
            // i from 0 to 3 gives stairs at (2,3,4), (2,2,5), (2,1,6) and (2,0,7), each one lower
            // and one further south.
            for (int i = 0; i < 4; i++) b.trap(2, 3 - i, 4 + i, Blocks.QUARTZ_STAIRS, N, false);  // de glijbaan
            b.vul(6, 1, 2, 6, 4, 2, Blocks.SPRUCE_FENCE).vul(9, 1, 2, 9, 4, 2, Blocks.SPRUCE_FENCE)
                    .vul(6, 5, 2, 9, 5, 2, Blocks.SPRUCE_PLANKS);
            b.vul(7, 2, 2, 7, 4, 2, Blocks.IRON_CHAIN).vul(8, 2, 2, 8, 4, 2, Blocks.IRON_CHAIN)
                    .plaat(7, 1, 2, Blocks.SPRUCE_SLAB, true).plaat(8, 1, 2, Blocks.SPRUCE_SLAB, true);
            // een rand van planken met een knuffelblok erin
            b.ring(5, 0, 5, 9, 0, 8, Blocks.SPRUCE_PLANKS).zet(7, 1, 6, Bouwdoos.g("knuffelblok_roze", Blocks.PINK_WOOL));
            // The fence ring runs from -1 to 11 and -1 to 9, one block outside the sand, and is
            // opened at x 4 to 5 on the z 9 side.
            return b.ring(-1, 1, -1, 11, 1, 9, HEKJE).vul(4, 1, 9, 5, 1, 9, Bouwdoos.LUCHT).ontwerp();
        });
        // ===== Hoogbouw =====
        oud("guh_vuurtoren", "torens", () -> {
            Bouwdoos b = new Bouwdoos();
            // (y / 2) % 2 changes every two layers: heights 0 to 1 are white, 2 to 3 pink, and so
            // on, up to 12 to 13, which are white because 12 / 2 = 6 is even.
            for (int y = 0; y <= 13; y++) b.cilinder(3.0, 3.0, 3.0, y, y, (y / 2) % 2 == 0 ? Blocks.WHITE_CONCRETE : Blocks.PINK_CONCRETE, true);
            b.vul(1, 0, 1, 5, 0, 5, Blocks.WHITE_CONCRETE).deur(3, 1, 6, Z, Blocks.BIRCH_DOOR).ladder(3, 1, 13, 1, Z);
            // Clearing (3, 14, 1) opens the gallery floor above the ladder column at x 3.
            b.vul(0, 14, 0, 6, 14, 6, Blocks.WHITE_CONCRETE).zet(3, 14, 1, Bouwdoos.LUCHT);
            b.ring(0, 15, 0, 6, 16, 6, Blocks.PINK_STAINED_GLASS).zet(3, 15, 3, Blocks.SEA_LANTERN).zet(3, 16, 3, Blocks.SEA_LANTERN);
            b.dak(Daken.Dak.TENT, 0, 0, 6, 6, 17, Blocks.RED_TERRACOTTA, Blocks.RED_TERRACOTTA, 0, false, null);
            return b.vul(0, 18, 3, 0, 19, 3, Blocks.PINK_WOOL).vul(6, 18, 3, 6, 19, 3, Blocks.PINK_WOOL).ontwerp();
        });
        oud("guh_windmolen", "torens", () -> {
            Bouwdoos b = new Bouwdoos();
            b.cilinder(3.0, 3.0, 3.0, 0, 9, pastel("vanille", Blocks.WHITE_TERRACOTTA), true)
                    .vul(1, 0, 1, 5, 0, 5, Blocks.OAK_PLANKS);
            b.deur(3, 1, 6, Z, Blocks.OAK_DOOR).zet(3, 5, 6, GLAS_HART);
            b.dak(Daken.Dak.TENT, 0, 0, 6, 6, 10, DAKPAN, DAKPAN, 0, false, null);
            // de wieken, recht vooruit (naar Z), vanuit het midden op y≈9
            int cx = 3;
            int cy = 9;
            int z = 7;
            b.zet(cx, cy, z, Blocks.OAK_LOG);
            // For i from 1 to 4, pink goes on the two diagonals where x and y change in the same
            // direction, and white on the other two. The two extra pink blocks after the loop, at
            // (7,12) and (6,13), widen the ends of the upper-right sail.
            for (int i = 1; i <= 4; i++) {
                b.zet(cx + i, cy + i, z, Blocks.PINK_WOOL).zet(cx - i, cy - i, z, Blocks.PINK_WOOL)
                        .zet(cx - i, cy + i, z, Blocks.WHITE_WOOL).zet(cx + i, cy - i, z, Blocks.WHITE_WOOL);
            }
            return b.zet(cx + 4, cy + 3, z, Blocks.PINK_WOOL).zet(cx + 3, cy + 4, z, Blocks.PINK_WOOL).ontwerp();
        });
        oud("kasteeltoren", "torens", () -> {
            Bouwdoos b = new Bouwdoos();
            b.cilinder(3.5, 3.5, 3.5, 0, 11, Blocks.STONE_BRICKS, true).vul(1, 0, 1, 6, 0, 6, Blocks.COBBLESTONE);
            b.vul(3, 1, 7, 4, 2, 7, Bouwdoos.LUCHT).vul(1, 6, 1, 6, 6, 6, Blocks.SPRUCE_PLANKS).ladder(3, 1, 6, 1, Z);
            b.vul(1, 11, 1, 6, 11, 6, Blocks.SPRUCE_PLANKS).ladder(3, 7, 11, 1, Z);
            // de kantelen om de kroon
            for (int x = 0; x <= 7; x++) for (int z = 0; z <= 7; z++) {
                // Distance of each column from the tower centre (3.5, 3.5). For example, (0,4)
                // gives about 3.54, which is inside the 2.9 to 4.0 band. It is kept because 0 + 4
                // is even, while (0,3), at the same distance, is skipped because 3 is odd.
                double d = Math.hypot(x - 3.5, z - 3.5);
                if (d > 2.9 && d < 4.0 && (x + z) % 2 == 0) b.zet(x, 12, z, Blocks.STONE_BRICKS).zet(x, 13, z, Blocks.PINK_WOOL);
            }
            b.zet(0, 4, 3, Blocks.GLASS_PANE).zet(7, 8, 4, Blocks.GLASS_PANE).lamp(3, 5, 3, true);
            return b.ontwerp();
        });
        oud("boomhut", "torens", () -> {
            Bouwdoos b = new Bouwdoos();
            b.vul(3, 0, 3, 4, 9, 4, Blocks.OAK_LOG);
            b.huis(1, 1, 6, 6, 5, 3, Blocks.OAK_PLANKS, Blocks.OAK_PLANKS, Blocks.STRIPPED_OAK_LOG).vul(3, 6, 3, 4, 8, 4, Blocks.OAK_LOG);
            b.deur(4, 6, 6, Z, Blocks.OAK_DOOR).zet(1, 7, 3, Blocks.GLASS_PANE).zet(6, 7, 3, Blocks.GLASS_PANE)
                    .zet(2, 7, 6, Blocks.BLACK_STAINED_GLASS_PANE).zet(2, 8, 6, Blocks.PINK_STAINED_GLASS_PANE);
            b.ladder(3, 0, 6, 5, Z);
            b.cilinder(3.5, 3.5, 4.5, 10, 12, Blocks.OAK_LEAVES, false).cilinder(3.5, 3.5, 3.0, 13, 13, Blocks.OAK_LEAVES, false);
            return b.dak(Daken.Dak.ZADEL, 1, 1, 6, 6, 9, Blocks.SPRUCE_PLANKS, Blocks.OAK_PLANKS, 1, true, null)
                    .lamp(3, 8, 2, true).ontwerp();
        });
        oud("guhbol_koepel", "torens", () -> {
            Bouwdoos b = new Bouwdoos();
            // The loop scans a box around an ellipsoid centred at (5, 4, 5), with radii 5.4, 5.0
            // and 5.4.
            for (int x = 0; x <= 10; x++) for (int y = 0; y <= 9; y++) for (int z = 0; z <= 10; z++) {
                double d = Math.pow((x - 5) / 5.4, 2) + Math.pow((y - 4) / 5.0, 2) + Math.pow((z - 5) / 5.4, 2);
                // Cells inside the ellipsoid with a distance above 0.72 become the pink shell, and
                // the deeper ones become LUCHT. defaultBlockState() gives both branches of the
                // conditional the same type as Bouwdoos.LUCHT.
                if (d <= 1.0) b.zet(x, y, z, d > 0.72 ? Blocks.PINK_WOOL.defaultBlockState() : Bouwdoos.LUCHT);
            }
            // The floor is placed after the shell, so it overrides the shell and LUCHT cells at
            // height 0.
            b.vul(1, 0, 1, 9, 0, 9, Blocks.OAK_PLANKS);
            b.vul(3, 5, 10, 4, 6, 10, Blocks.BLACK_STAINED_GLASS).vul(6, 5, 10, 7, 6, 10, Blocks.BLACK_STAINED_GLASS);
            b.zet(4, 3, 10, Blocks.MAGENTA_WOOL).zet(5, 2, 10, Blocks.MAGENTA_WOOL).zet(6, 3, 10, Blocks.MAGENTA_WOOL);
            b.deur(5, 1, 10, Z, Blocks.CHERRY_DOOR).zet(5, 0, 11, MAT);
            // de oortjes
            b.vul(2, 9, 5, 3, 11, 5, Blocks.PINK_WOOL).zet(2, 12, 5, Blocks.PINK_WOOL)
                    .vul(7, 9, 5, 8, 11, 5, Blocks.PINK_WOOL).zet(8, 12, 5, Blocks.PINK_WOOL);
            return b.lamp(5, 7, 5, true).ontwerp();
        });
        oud("guh_klokkentoren", "torens", () -> {
            Bouwdoos b = new Bouwdoos();
            Block muur = pastel("lavendel", Blocks.PURPLE_TERRACOTTA);
            // A 5-by-5 footprint with walls 12 high; the floor at height 13 and the belfry posts
            // sit above them.
            b.huis(0, 0, 4, 4, 0, 12, Blocks.SPRUCE_PLANKS, muur, Blocks.STRIPPED_SPRUCE_LOG);
            b.deur(2, 1, 4, Z, Blocks.SPRUCE_DOOR);
            b.vul(1, 8, 4, 3, 10, 4, Blocks.WHITE_CONCRETE).zet(2, 9, 4, Blocks.BLACK_CONCRETE)
                    .zet(2, 10, 4, Blocks.BLACK_CONCRETE).zet(3, 9, 4, Blocks.BLACK_CONCRETE);  // de wijzerplaat
            b.vul(0, 13, 0, 4, 13, 4, Blocks.SPRUCE_PLANKS).ladder(2, 1, 13, 1, Z);
            for (int[] p : new int[][]{{0,0},{4,0},{0,4},{4,4}}) b.vul(p[0], 14, p[1], p[0], 15, p[1], Blocks.STRIPPED_SPRUCE_LOG);
            b.zet(2, 15, 2, Blocks.BELL);
            return b.dak(Daken.Dak.SCHILD, 0, 0, 4, 4, 16, DAKPAN, muur, 1, false, null).ontwerp();
        });
        // ===== Ontwerpen uit een structuur (true = zonder fundering) =====
        addStructureDesign("kaasfontein", "snoep", Guhs.id("cheese_fountain"), true);
        addStructureDesign("reuzentaart", "snoep", Guhs.id("giant_cake"), true);
        addStructureDesign("reuzenkaasknabbel", "snoep", Guhs.id("giant_kaasknabbel"), true);
        addStructureDesign("blokguh", "snoep", Guhs.id("block_guh"), false);
        addStructureDesign("weebhuisje", "huizen", Guhs.id("weebhuisje"), true);
        addStructureDesign("botenhuisje", "huizen", Guhs.id("botenhuisje"), true);
        addStructureDesign("villa_binnen", "huizen", Guhs.id("huisje_binnen/villa"), false);
        addStructureDesign("eendenvijver", "tuin", Guhs.id("knabbelpark/eendenvijver"), true);
        addStructureDesign("japans_tuintje", "tuin", Guhs.id("knabbelpark/japanse_tuin"), true);
        addStructureDesign("wensboom", "tuin", Guhs.id("knabbelpark/wensboom"), true);
        addStructureDesign("muziektuin", "tuin", Guhs.id("knabbelpark/muziektuin"), true);
        addStructureDesign("kampeerplekje", "tuin", Guhs.id("kampeerplekje"), true);
        // ===== Blauwdrukken uit de NBT (blauwdruk/<id>) =====
        addBlueprint("luchtballonhaven", "episch");
        addBlueprint("draaimolen", "episch");
        addBlueprint("sterrenwacht", "episch");
        addBlueprint("blubbelbadhuis", "episch");
        addBlueprint("blubseum", "episch");
        addBlueprint("piepnest", "episch");
        addBlueprint("piepmolen", "episch");
        addBlueprint("knuffelkasteel", "episch");
        addBlueprint("theepothuisje", "episch");
        addBlueprint("treinstation", "episch");
        addBlueprint("boomhuisdorpje", "episch");
        addBlueprint("reuzenblub", "episch");
        addBlueprint("reuzenpiepje", "episch");
    }

    /**
     * No instances exist; all state lives in static fields filled by the static block.
     */
    private Catalogus() {
    }
}
