/*
 * Game tests for the first corner of the snack park, checking its structure templates and the play
 * features around them. The template test places five structure templates side by side in far-off,
 * preloaded chunks. It then walks each one with a breadth-first search over spots where a player
 * could stand, and checks the named targets against that walk. It also counts the required blocks
 * and the tagged entities inside each template's box. Each other test builds a small scene in the
 * shared test room with survival mock players from speler, calls one park feature directly and
 * asserts its effects and quest advancements. The players and entities made in a test are removed
 * in a finally block or at the end of its sequence.
 */
package nl.qualero.guhs.feature.park.plek;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.bio.bouwmeer.RoeibootjeEntity;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.waterdiertjes.GuhEendjeEntity;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/**
 * Plekje A van het knabbelpark: de plekken zelf, en de speeltoestellen, de
 * jukebox, de eendjes, het roeibootje, de Knabbelkoi en de kraampjesguh.
 */
public class PlekAGameTests {

    /**
     * The room template is shared by every feature test; the template test uses the empty template
     * and its own batch, BATCH plus "_bouw".
     */
    private static final String KAMER = "park_test_kamer";
    private static final String BATCH = "parkplek_a";

    /**
     * Makes a survival mock player with an emptied inventory, so item counts in later assertions
     * start from zero. It stands centred on the given test-relative block, at x+0.5 and z+0.5,
     * with its feet at the block's y.
     */
    private static ServerPlayer speler(GameTestHelper helper, BlockPos at) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        BlockPos abs = helper.absolutePos(at);
        p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
        return p;
    }

    /**
     * Dismounts first so the player leaves any seat or vehicle, then takes the player out of the
     * level at once.
     */
    private static void weg(GameTestHelper helper, ServerPlayer p) {
        p.stopRiding();
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }

    /**
     * Looks up the advancement "quest/<naam>" under the mod's id. It returns false when the server
     * has no such advancement, so a missing advancement fails the calling assertion with that
     * test's own message rather than throwing.
     */
    private static boolean adv(ServerPlayer p, String naam) {
        AdvancementHolder holder = p.level().getServer().getAdvancements().get(Guhs.id("quest/" + naam));
        return holder != null && p.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /** De vijf plekken worden echt gezet, en hun doelen zijn te voet te bereiken. */
    @GuhTest(template = "empty", batch = BATCH + "_bouw", timeoutTicks = 2000)
    public static void plekTemplates(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Every problem is gathered here and reported in one assertion at the end, so a single run
        // shows all broken plekken instead of only the first.
        List<String> fouten = new ArrayList<>();
        // i only advances once a template has been found, so a missing template does not leave a
        // gap in the row.
        int i = 0;
        for (String naam : List.of("eendenvijver", "speeltuin", "picknickweide", "muziektuin", "japanse_tuin")) {
            StructureTemplate t = level.getStructureManager().get(Guhs.id("knabbelpark/" + naam)).orElse(null);
            if (t == null) {
                fouten.add(naam + ": no template");
                continue;
            }
            // elke plek een eigen stuk land; de chunks eromheen eerst laden
            int bx = 30400 + 40 * i++;
            int bz = 960;
            for (int cx = (bx - 8) >> 4; cx <= (bx + 40) >> 4; cx++) {
                for (int cz = (bz - 8) >> 4; cz <= (bz + 40) >> 4; cz++) {
                    level.getChunk(cx, cz);
                }
            }
            // The corner sits two blocks below the world surface, so the template's bottom two
            // layers are sunk into the ground. The last argument, 2, is the block-update flag that
            // sends changes to clients.
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz);
            BlockPos hoek = new BlockPos(bx, top - 2, bz);
            t.placeInWorld(level, hoek, hoek, new StructurePlaceSettings(), level.getRandom(), 2);

            // The box reaches one block past the template on every side, hoek-1 to hoek+size
            // inclusive, which is size+2 blocks per axis. It limits the walk, the block count and
            // the entity search.
            Vec3i size = t.getSize();
            BoundingBox doos = BoundingBox.fromCorners(
                    hoek.offset(-1, -1, -1), hoek.offset(size.getX(), size.getY(), size.getZ()));

            // Alles loopt — een speeltuin moet je in op je wandelschoenen.
            Set<BlockPos> bereikt = loop(level, offsetCorner(hoek, size.getX() / 2, 2, size.getZ() - 1), doos);
            // Each target is {x, y, z, radius}, offset from the corner. For example, the jetty at
            // {9, 2, 8, 1.2} passes when a reached spot lies within 1.2 blocks horizontally of
            // hoek+(9,2,8) and within 2 blocks vertically.
            Map<String, double[]> doelen = switch (naam) {
                case "eendenvijver" -> Map.of(
                        "de steiger", new double[]{9, 2, 8, 1.2},
                        "de ligplaats", new double[]{6, 2, 7, 2.5},
                        "een bankje aan de vijver", new double[]{3, 2, 11, 1.5});
                case "speeltuin" -> Map.of(
                        "de zandbak", new double[]{4, 2, 10, 1.0},
                        "de schommels", new double[]{11, 2, 8, 1.5},
                        "de wip", new double[]{12, 2, 12, 1.5},
                        "de ladder", new double[]{1, 2, 3, 1.5},
                        "het eind van de glijbaan", new double[]{8, 2, 3, 1.5});
                case "picknickweide" -> Map.of(
                        "het kraampje", new double[]{7, 2, 2, 2.5},
                        "een kleed", new double[]{2, 2, 6, 1.5});
                case "muziektuin" -> Map.of(
                        "de jukebox", new double[]{8, 3, 9, 1.5},
                        "de kas", new double[]{13, 2, 3, 1.0},
                        "de bloemen", new double[]{2, 2, 3, 1.5});
                default -> Map.of( // japanse tuin
                        "de zenhoek over het bruggetje", new double[]{4, 2, 2, 1.5},
                        "het bankje bij de koivijver", new double[]{7, 2, 8, 1.5},
                        "de top van het bruggetje", new double[]{3, 3, 5, 1.2});
            };
            // Map.of has no fixed iteration order, so failures for one plek can be listed in any
            // order; each target is still checked.
            for (Map.Entry<String, double[]> d : doelen.entrySet()) {
                double[] v = d.getValue();
                if (!dichtbij(bereikt, offsetCorner(hoek, (int) v[0], (int) v[1], (int) v[2]), v[3])) {
                    fouten.add(naam + ": " + d.getKey() + " is not reached on foot (" + bereikt.size() + " spots)");
                }
            }

            // Eis van het ontwerp, per plekje.
            Map<Block, Integer> n = tel(level, doos);
            // Minimum block counts per plek. The counts are per Block, so every facing or state
            // of, say, the swing block adds to the same total.
            switch (naam) {
                case "eendenvijver" -> eis(fouten, naam, n, Blocks.WATER, 40);
                case "speeltuin" -> {
                    eis(fouten, naam, n, PlekA.ZANDBAK.get(), 9);
                    eis(fouten, naam, n, PlekA.GLIJBAAN.get(), 3);
                    eis(fouten, naam, n, PlekA.SCHOMMEL.get(), 2);
                    eis(fouten, naam, n, PlekA.WIP.get(), 1);
                }
                case "picknickweide" -> eis(fouten, naam, n, PlekA.PICKNICKKLEED.get(), 20);
                case "muziektuin" -> eis(fouten, naam, n, Blocks.JUKEBOX, 1);
                default -> {
                    eis(fouten, naam, n, Blocks.MANGROVE_SLAB, 12);
                    eis(fouten, naam, n, Blocks.WATER, 30);
                }
            }

            // En wat erbij staat komt ook mee.
            AABB a = AABB.of(doos);
            switch (naam) {
                case "picknickweide" -> {
                    // Exactly one stall NPC of kind KRAAMGUH must carry the occupation tag
                    // "parka_kraamguh". getStringOr with "" makes untagged entities fail the match
                    // instead of throwing.
                    if (level.getEntitiesOfClass(GuhNpcEntity.class, a, e1 ->
                            e1.getKind() == GuhNpcEntity.Kind.KRAAMGUH
                            && "parka_kraamguh".equals(e1.getPersistentData().getStringOr("guhs_bezetting", ""))).size() != 1) {
                        fouten.add(naam + ": not one kraampjesguh with its tag");
                    }
                }
                case "muziektuin" -> {
                    // Three guhs with an occupation tag that starts with "parka_danser_"; the
                    // numbered suffixes are not checked.
                    if (level.getEntitiesOfClass(GuhEntity.class, a, e1 ->
                            e1.getPersistentData().getStringOr("guhs_bezetting", "").startsWith("parka_danser_")).size() != 3) {
                        fouten.add(naam + ": not three dancers with their tags");
                    }
                }
                case "japanse_tuin" -> {
                    // Four tagged koi, each of which must also stand in a fluid source block. A
                    // koi placed beside the pond or on a flowing edge does not count.
                    if (level.getEntitiesOfClass(Knabbelkoi.class, a, e1 -> {
                        String b = e1.getPersistentData().getStringOr("guhs_bezetting", "");
                        return b.startsWith("parka_koi_") && level.getFluidState(e1.blockPosition()).isSource();
                    }).size() != 4) {
                        fouten.add(naam + ": not four Knabbelkoi's in the water");
                    }
                }
                default -> {
                }
            }
            // Discards every non-player entity in and around the box, four blocks wide, so the
            // template's guhs, koi and the like do not stay in the world; players are left alone.
            for (Entity e : level.getEntitiesOfClass(Entity.class, a.inflate(4), e1 -> !(e1 instanceof Player))) {
                e.discard();
            }
        }
        helper.assertTrue(fouten.isEmpty(), "the plekjes: " + fouten);
        helper.succeed();
    }

    /**
     * A block that does not occur at all counts as 0. The message gives the actual count next to
     * the required minimum.
     */
    private static void eis(List<String> fouten, String naam, Map<Block, Integer> n, Block b, int min) {
        if (n.getOrDefault(b, 0) < min) {
            fouten.add(naam + ": " + n.getOrDefault(b, 0) + " x " + b + " (at least " + min + ")");
        }
    }

    private static BlockPos offsetCorner(BlockPos hoek, int x, int y, int z) {
        return hoek.offset(x, y, z);
    }

    /**
     * BlockPos.betweenClosed includes the max corner, so every block of the box, rim included, is
     * counted once under its Block.
     */
    private static Map<Block, Integer> tel(ServerLevel level, BoundingBox doos) {
        Map<Block, Integer> n = new HashMap<>();
        for (BlockPos p : BlockPos.betweenClosed(
                doos.minX(), doos.minY(), doos.minZ(), doos.maxX(), doos.maxY(), doos.maxZ())) {
            n.merge(level.getBlockState(p).getBlock(), 1, Integer::sum);
        }
        return n;
    }

    /**
     * Linear scan over all reached spots: a horizontal circle of radius r around the target, plus
     * a vertical tolerance of 2. Example: with a spot at (10, y, 8) and the target at (9, y, 8),
     * dx² + dz² = 1 ≤ 1.2² = 1.44, so it passes.
     */
    private static boolean dichtbij(Set<BlockPos> bereikt, BlockPos doel, double r) {
        for (BlockPos p : bereikt) {
            double dx = p.getX() - doel.getX();
            double dz = p.getZ() - doel.getZ();
            if (dx * dx + dz * dz <= r * r && Math.abs(p.getY() - doel.getY()) <= 2) {
                return true;
            }
        }
        return false;
    }

    /** Niets om tegenaan te botsen op deze plek. */
    private static boolean vrij(ServerLevel level, BlockPos p) {
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    /**
     * Because && binds tighter than ||, the floor is either solid with its top no higher than 1.0,
     * or any fluid. Fences and walls, whose shapes rise to 1.5, are not floor, while water is, so
     * the walk can cross ponds. Body and head blocks must both be free.
     */
    private static boolean staan(ServerLevel level, BlockPos p) {
        BlockPos onder = p.below();
        BlockState s = level.getBlockState(onder);
        boolean vloer = !s.getCollisionShape(level, onder).isEmpty()
                && s.getCollisionShape(level, onder).max(Direction.Axis.Y) <= 1.0
                || !level.getFluidState(onder).isEmpty();
        return vloer && vrij(level, p) && vrij(level, p.above());
    }

    /** Alle plekken die te voet bereikt kunnen worden vanaf een punt (BFS over stappen omhoog en omlaag). */
    private static Set<BlockPos> loop(ServerLevel level, BlockPos van, BoundingBox doos) {
        Set<BlockPos> gezien = new HashSet<>();
        // Zoek een staanplek vlak boven of onder het beginpunt.
        BlockPos begin = null;
        // Tries offsets in the order 0, then +1 before -1, then +2 before -2; the first standing
        // spot wins. At dy = 0 the same block is simply tested twice.
        for (int dy = 0; dy <= 2 && begin == null; dy++) {
            for (int s : new int[]{dy, -dy}) {
                if (staan(level, van.above(s))) {
                    begin = van.above(s);
                    break;
                }
            }
        }
        if (begin == null) {
            return gezien;
        }
        // gezien is both the visited set and the result. A spot is added when it is queued, so it
        // is never queued twice.
        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        rij.add(begin);
        gezien.add(begin);
        while (!rij.isEmpty()) {
            BlockPos p = rij.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                // Neighbours outside the box are skipped, which keeps the search finite and
                // confined to the plek.
                if (!doos.isInside(n)) {
                    continue;
                }
                // For each horizontal neighbour the heights are tried as level, one step up, then
                // one to three down. Only the first standing spot found is taken, so each
                // neighbour column adds at most one spot per expansion.
                for (int dy : new int[]{0, 1, -1, -2, -3}) {
                    BlockPos q = n.above(dy);
                    // A candidate that was already found ends the search of this column, since it
                    // is already queued and lower spots there would be reached through it.
                    if (gezien.contains(q)) {
                        break;
                    }
                    // p is the feet block and p+1 the head, so rising one step needs p+2 free as
                    // well.
                    if (dy == 1 && !vrij(level, p.above(2))) {
                        continue; // een stap omhoog alleen met ruimte boven je hoofd
                    }
                    // Naar beneden alleen als de weg erheen vrij is.
                    if (dy < 0) {
                        boolean open = true;
                        for (int k = 0; k > dy; k--) {
                            open &= vrij(level, n.above(k)) && vrij(level, n.above(k + 1));
                        }
                        if (!open) {
                            break;
                        }
                    }
                    // The first candidate an entity can stand on is taken and the other heights
                    // are not tried.
                    if (staan(level, q)) {
                        gezien.add(q);
                        rij.add(q);
                        break;
                    }
                }
            }
        }
        return gezien;
    }

    /** De zandbak: één kaasknabbel per speler per dag. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void plekZandbak(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Two players, so the once-a-day limit can be shown to apply per player.
        ServerPlayer p = speler(helper, new BlockPos(5, 2, 7));
        ServerPlayer q = speler(helper, new BlockPos(6, 2, 7));
        try {
            BlockPos zand = helper.absolutePos(new BlockPos(5, 1, 5));
            level.setBlockAndUpdate(zand, PlekA.ZANDBAK.get().defaultBlockState());
            // begin zonder opgeslagen graafdag
            GuhQuests.saved(p).remove("guhs_parkplek_zandbak_dag");
            GuhQuests.saved(q).remove("guhs_parkplek_zandbak_dag");

            // First dig: true and one kaasknabbel. A second dig on the same day returns false and
            // the count stays at 1. The other player then still gets their own.
            helper.assertTrue(SpeelBlokken.Zandbak.graaf(p, zand)
                    && GuhQuests.count(p, ModItems.KAAS_KNABBELS.get()) == 1, "the kaasknabbel of the day");
            helper.assertTrue(!SpeelBlokken.Zandbak.graaf(p, zand)
                    && GuhQuests.count(p, ModItems.KAAS_KNABBELS.get()) == 1, "only once a day");
            helper.assertTrue(SpeelBlokken.Zandbak.graaf(q, zand)
                    && GuhQuests.count(q, ModItems.KAAS_KNABBELS.get()) == 1, "every player their own");

            // The game day is game time divided by 24000. For example, at time 50000 the day is 2,
            // and storing 1 makes the next dig fall on a new day, bringing the count to 2.
            GuhQuests.saved(p).putLong("guhs_parkplek_zandbak_dag", level.getGameTime() / 24000 - 1);
            helper.assertTrue(SpeelBlokken.Zandbak.graaf(p, zand)
                    && GuhQuests.count(p, ModItems.KAAS_KNABBELS.get()) == 2, "the next day another");
            helper.assertTrue(adv(p, "parkplek_zandbak"), "the advancement");
            // The sandbox block has no item form, so asItem gives air.
            helper.assertTrue(level.getBlockState(zand).getBlock().asItem() == Items.AIR, "the sandbox sand is no item");
            helper.succeed();
        } finally {
            // Runs in finally, so the mock players are removed even when an assertion throws.
            weg(helper, p);
            weg(helper, q);
        }
    }

    /** De schommel: je zit, hij zwaait, je stapt af en hij hangt weer recht. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 300)
    public static void plekSchommel(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos rel = new BlockPos(7, 2, 7);
        BlockPos pos = helper.absolutePos(rel);
        // A swing facing south, so its swing shows up along the z axis.
        level.setBlockAndUpdate(pos, PlekA.SCHOMMEL.get().defaultBlockState().setValue(SpeelBlokken.Schommel.FACING, Direction.SOUTH));
        ServerPlayer p = speler(helper, new BlockPos(7, 2, 5));
        // Puts the player on seat 0 of the swing. The test expects the player riding that seat,
        // the advancement granted, and the same seat found again through ParkZitje.op.
        ParkZitje z = ParkZitje.zet(level, pos, ParkZitje.Soort.SCHOMMEL, 0, p);
        helper.assertTrue(z != null && p.getVehicle() == z && adv(p, "parkplek_schommel"), "sitting on the swing");
        helper.assertTrue(ParkZitje.op(level, pos, 0) == z, "the swing is taken");

        // One-element arrays, because the tick lambda can only capture effectively final variables
        // but must update the extremes.
        double[] zMin = {Double.MAX_VALUE};
        double[] zMax = {-Double.MAX_VALUE};
        Set<Integer> standen = new HashSet<>();
        helper.onEachTick(() -> {
            zMin[0] = Math.min(zMin[0], z.getZ());
            zMax[0] = Math.max(zMax[0], z.getZ());
            // Records every STAND value the swing block shows while it moves.
            standen.add(level.getBlockState(pos).getValue(SpeelBlokken.STAND));
        });
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        zMax[0] - zMin[0] > 1.6 && standen.contains(0) && standen.contains(6),
                        "it swings: " + (zMax[0] - zMin[0]) + " " + standen))
                .thenExecute(() -> {
                    // de verste uitslag naar FACING: de lengte van het touw bij 42 graden
                    double mid = pos.getZ() + 0.5;
                    // South is +z, so zMax measures the swing towards FACING. The expected reach
                    // is 1.625 × sin 42° ≈ 1.087 blocks past the block centre, with a tolerance of
                    // 0.15.
                    helper.assertTrue(Math.abs((zMax[0] - mid)
                            - 1.625 * Math.sin(Math.toRadians(42.0))) < 0.15,
                            "towards FACING as far as the rope goes: " + (zMax[0] - mid));
                    // After dismounting, the next step waits until the seat entity is gone and
                    // STAND is back at 3, the middle of 0..6.
                    p.stopRiding();
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        z.isRemoved() && level.getBlockState(pos).getValue(SpeelBlokken.STAND) == 3,
                        "off: the seat gone, the swing hanging straight"))
                .thenExecute(() -> weg(helper, p))
                .thenSucceed();
    }

    /** De wip: een om en om, en dat zolang jullie allebei zitten. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 300)
    public static void plekWip(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(7, 2, 7));
        // The seesaw faces east; player a starts east of it at x 9 and b west of it at x 5.
        level.setBlockAndUpdate(pos, PlekA.WIP.get().defaultBlockState().setValue(SpeelBlokken.Wip.FACING, Direction.EAST));
        ServerPlayer a = speler(helper, new BlockPos(9, 2, 7));
        ServerPlayer b = speler(helper, new BlockPos(5, 2, 7));
        // beide spelers klikken op de wip
        BlockHitResultHolder.klik(level, pos, a);
        BlockHitResultHolder.klik(level, pos, b);
        // End 1 is expected under the east player and end -1 under the west player.
        ParkZitje za = ParkZitje.op(level, pos, 1);
        ParkZitje zb = ParkZitje.op(level, pos, -1);
        helper.assertTrue(za != null && zb != null && a.getVehicle() == za && b.getVehicle() == zb,
                "each on the end nearest to them");
        helper.assertTrue(za.getX() > pos.getX() + 1 && zb.getX() < pos.getX(), "the ends: east and west");

        Set<SpeelBlokken.Kant> kanten = new HashSet<>();
        // While both seats exist, their heights relative to pos.y + 0.62 must add up to within
        // 0.05 of zero, meaning one end rises as far as the other sinks. For example, +0.3 and
        // -0.3 keep the flag true, while +0.3 and -0.1 clear it for good.
        boolean[] tegen = {true};
        helper.onEachTick(() -> {
            kanten.add(level.getBlockState(pos).getValue(SpeelBlokken.KANT));
            if (!za.isRemoved() && !zb.isRemoved()
                    && Math.abs((za.getY() - pos.getY() - 0.62) + (zb.getY() - pos.getY() - 0.62)) > 0.05) {
                tegen[0] = false;
            }
        });
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        kanten.contains(SpeelBlokken.Kant.A) && kanten.contains(SpeelBlokken.Kant.B),
                        "up and down: " + kanten))
                .thenExecute(() -> {
                    helper.assertTrue(tegen[0], "the two ends always move against each other");
                    // Both players must have the seesaw advancement before they get off.
                    helper.assertTrue(adv(a, "parkplek_wip") && adv(b, "parkplek_wip"), "both advancements");
                    a.stopRiding();
                    b.stopRiding();
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        za.isRemoved() && zb.isRemoved() && level.getBlockState(pos).getValue(SpeelBlokken.KANT) == SpeelBlokken.Kant.VLAK,
                        "off: level again"))
                .thenExecute(() -> {
                    weg(helper, a);
                    weg(helper, b);
                })
                .thenSucceed();
    }

    /**
     * Simulates an empty-hand right-click: a hit on the top face at the block centre, passed to
     * useWithoutItem.
     */
    private static final class BlockHitResultHolder {
        static void klik(ServerLevel level, BlockPos pos, ServerPlayer p) {
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
            level.getBlockState(pos).useWithoutItem(level, p, hit);
        }
    }

    /** De glijbaan: een guh glijdt omlaag zonder val, en een speler krijgt vaart de helling af. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void plekGlijbaan(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Three slide blocks step down eastward, at (4,4), (5,3) and (6,2) along z = 7.
        for (int i = 0; i < 3; i++) {
            helper.setBlock(new BlockPos(4 + i, 4 - i, 7),
                    PlekA.GLIJBAAN.get().defaultBlockState().setValue(SpeelBlokken.Glijbaan.FACING, Direction.EAST));
        }
        GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.TRIGGERED);
        BlockPos top = helper.absolutePos(new BlockPos(4, 4, 7));
        guh.setBehavior(GuhEntity.Behavior.PASSIVE);
        // The guh starts on the top slide block, 0.3 into it from the west edge and 0.7 up.
        guh.snapTo(top.getX() + 0.3, top.getY() + 0.7, top.getZ() + 0.5, 0, 0);
        level.addFreshEntity(guh);

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        guh.getX() > helper.absolutePos(new BlockPos(7, 2, 7)).getX() && guh.onGround(),
                        "the guh slid down and out: " + guh.position()))
                .thenExecute(() -> {
                    // A fall distance under 1 and full health mean the slide carried it down
                    // without a fall.
                    helper.assertTrue(guh.fallDistance < 1 && guh.getHealth() == guh.getMaxHealth(), "no fall");
                    guh.discard();
                    ServerPlayer p = speler(helper, new BlockPos(2, 2, 2));
                    // glij is called directly; the player does not stand on the slide. It must
                    // give an east speed above 0.3 and a downward speed below -0.3 as well as the
                    // advancement.
                    SpeelBlokken.Glijbaan.glij(Direction.EAST, level, p);
                    helper.assertTrue(adv(p, "parkplek_glijbaan") && p.getDeltaMovement().x > 0.3
                            && p.getDeltaMovement().y < -0.3, "down the slope");
                    weg(helper, p);
                })
                .thenSucceed();
    }

    /** De jukebox: een klap en er komt een plaatje bij. Nog een, en het is weer stil. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void plekJukebox(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(7, 2, 7));
        level.setBlockAndUpdate(pos, Blocks.JUKEBOX.defaultBlockState());
        JukeboxBlockEntity box = (JukeboxBlockEntity) level.getBlockEntity(pos);
        ServerPlayer p = speler(helper, new BlockPos(7, 2, 5));
        try {
            // An empty-hand click must count as handled and start a park record, with the music
            // advancement.
            helper.assertTrue(PlekAEvents.jukebox(p, pos, ItemStack.EMPTY), "an empty hand: handled");
            helper.assertTrue(PlekAEvents.isPlaatje(box.getTheItem())
                    && box.getSongPlayer().isPlaying()
                    && adv(p, "parkplek_muziek"), "a park record plays");

            // een klap en de muziek gaat uit — en het plaatje wordt NIET uitgespuugd
            helper.assertTrue(PlekAEvents.jukebox(p, pos, new ItemStack(Items.DIRT)) && box.getTheItem().isEmpty(),
                    "a click: off, and the record is not dropped");
            helper.assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3)).isEmpty(),
                    "nothing on the ground");

            // een klap zet weer een plaatje op
            helper.assertTrue(PlekAEvents.jukebox(p, pos, ItemStack.EMPTY) && box.getSongPlayer().isPlaying(),
                    "on again");
            // de afloop simuleren
            box.getSongPlayer().stop(level, box.getBlockState());
            ItemStack eerst = box.getTheItem().copy();
            helper.assertTrue(PlekAEvents.jukebox(p, pos, ItemStack.EMPTY)
                    && box.getSongPlayer().isPlaying()
                    && PlekAEvents.isPlaatje(box.getTheItem()), "the song was over: another record " + eerst);

            // en een echte music disc blijft sowieso van de jukebox
            box.setTheItem(ItemStack.EMPTY);
            // A real music disc is not handled by the park code: with a disc in hand, or with one
            // in the box and an empty hand, jukebox returns false.
            helper.assertTrue(!PlekAEvents.jukebox(p, pos, new ItemStack(Items.MUSIC_DISC_CAT)),
                    "your own record: the jukebox's own");
            box.setTheItem(new ItemStack(Items.MUSIC_DISC_CAT));
            helper.assertTrue(!PlekAEvents.jukebox(p, pos, ItemStack.EMPTY), "your own record comes out as always");
            box.setTheItem(ItemStack.EMPTY);
            helper.succeed();
        } finally {
            weg(helper, p);
        }
    }

    /** De eendjes: een mama met drie kuikentjes, voeren, en een verloren rijtje komt terug. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void plekEendjes(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, new BlockPos(3, 2, 3));
        // The duck is tagged before it is added to the level. The test expects it to come with a
        // rijtje of three baby park ducklings that cannot be hurt.
        GuhEendjeEntity mama = PlekA.eendje(level,
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(7, 2, 7))));
        mama.getPersistentData().putString("guhs_bezetting", "parka_eend_1@test");
        level.addFreshEntity(mama);
        try {
            List<GuhEendjeEntity> rij = mama.rijtje();
            helper.assertTrue(rij.size() == 3 && rij.stream()
                    .allMatch(k -> k.isBaby() && PlekAEvents.isParkEendje(k) && k.isInvulnerable()),
                    "a rijtje of three park kuikentjes: " + rij.size());
            helper.assertTrue(PlekAEvents.isParkEendje(mama), "a park mama");

            ItemStack brood = new ItemStack(Items.BREAD, 3);
            // Feeding takes one bread from the stack of 3, leaving 2, and grants the advancement.
            PlekAEvents.voerEendje(p, mama, brood);
            helper.assertTrue(brood.getCount() == 2 && adv(p, "parkplek_eendjes"),
                    "fed: one bread, the advancement");
            helper.assertTrue(PlekAEvents.isEendenvoer(new ItemStack(ModItems.KAAS_KNABBELS.get()))
                    && PlekAEvents.isEendenvoer(new ItemStack(Items.WHEAT_SEEDS))
                    && !PlekAEvents.isEendenvoer(new ItemStack(Items.DIRT)), "what they eat");

            // kuikentjes raken zoek, en het rijtje komt terug
            rij.get(0).setAge(-10);
            rij.get(1).discard();
            rij.get(2).discard();
            helper.assertTrue(PlekAEvents.rijtje(level, mama) == 2 && mama.rijtje().size() == 3,
                    "a lost rijtje comes back");
            helper.assertTrue(mama.rijtje().stream().allMatch(k -> k.getAge() <= -36000),
                    "the kuikentjes stay little");
            helper.succeed();
        } finally {
            // Discards whatever row the mama has now, including ducklings made during the test.
            mama.rijtje().forEach(Entity::discard);
            mama.discard();
            weg(helper, p);
        }
    }

    /** De boot: maar één roeibootje, thuis bij de ligplaats. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void plekBoot(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A 5×5 pond at y = 1; the berth is its centre block.
        for (int x = 4; x <= 8; x++) {
            for (int z = 4; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
            }
        }
        BlockPos ligplaats = helper.absolutePos(new BlockPos(6, 1, 6));
        // The first call places a boat; a second call at the same berth must refuse. Exactly one
        // rowing boat may be found within four blocks, with the berth as its home.
        helper.assertTrue(PlekAEvents.boot(level, ligplaats, Rotation.NONE), "a boat comes");
        helper.assertTrue(!PlekAEvents.boot(level, ligplaats, Rotation.NONE), "never two");
        List<RoeibootjeEntity> boten = level.getEntitiesOfClass(RoeibootjeEntity.class,
                new AABB(ligplaats).inflate(4));
        helper.assertTrue(boten.size() == 1 && ligplaats.equals(boten.get(0).thuis()),
                "one roeibootje, at home in the berth");
        boten.forEach(Entity::discard);

        // zonder water geen boot — dan stond hij straks op het land
        helper.assertTrue(!PlekAEvents.boot(level, helper.absolutePos(new BlockPos(2, 2, 2)), Rotation.NONE),
                "no water: no boat");
        helper.succeed();
    }

    /** De Knabbelkoi: geen emmer, maar een kaasknabbel, en die eet hij. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void plekKnabbelkoi(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        for (int x = 4; x <= 8; x++) {
            for (int z = 4; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
            }
        }
        // The koi starts in the water at the pond centre.
        Knabbelkoi koi = PlekA.koi(level, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(6, 1, 6))));
        level.addFreshEntity(koi);
        ServerPlayer p = speler(helper, new BlockPos(3, 2, 6));
        try {
            // een emmer helpt niet
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
            koi.interact(p, InteractionHand.MAIN_HAND, koi.position());
            helper.assertTrue(p.getMainHandItem().is(Items.WATER_BUCKET) && koi.isAlive(),
                    "no bucket for a Knabbelkoi");

            // Two kaasknabbels go in and one must be left, with the advancement granted.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.KAAS_KNABBELS.get(), 2));
            koi.interact(p, InteractionHand.MAIN_HAND, koi.position());
            helper.assertTrue(p.getMainHandItem().getCount() == 1 && adv(p, "parkplek_knabbelkoi"),
                    "a kaasknabbel: eaten, plons");
            // uitgerust must be false, and removeWhenFarAway must be false even at a squared
            // distance of 10000, i.e. 100 blocks.
            helper.assertTrue(!koi.uitgerust() && !koi.removeWhenFarAway(10000), "no kleintjes, it stays");
            // The koi must be listed in the dex entries and extras, have a creature page and count
            // as a character.
            helper.assertTrue(GuhDex.ENTRIES.contains(GuhVariant.KNABBELKOI)
                    && GuhDex.EXTRA.contains(GuhVariant.KNABBELKOI)
                    && GuhDex.isCreaturePage(GuhVariant.KNABBELKOI)
                    && GuhVariant.KNABBELKOI.isCharacter(), "a bonus creature page");
            helper.succeed();
        } finally {
            koi.discard();
            weg(helper, p);
        }
    }

    /** De kraampjesguh handelt, en een guh ver van huis loopt terug. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void plekKraamguhEnThuis(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.TRIGGERED);
        npc.setKind(GuhNpcEntity.Kind.KRAAMGUH);
        BlockPos at = helper.absolutePos(new BlockPos(3, 2, 3));
        npc.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        level.addFreshEntity(npc);
        ServerPlayer p = speler(helper, new BlockPos(3, 2, 5));
        GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.TRIGGERED);
        guh.setBehavior(GuhEntity.Behavior.PASSIVE);
        BlockPos ver = helper.absolutePos(new BlockPos(12, 2, 12));
        guh.snapTo(ver.getX() + 0.5, ver.getY(), ver.getZ() + 0.5, 0, 0);
        level.addFreshEntity(guh);
        // klaar marks the point after which cleanup moves out of finally. If an early assertion
        // throws, everything is removed there. After that point the guh has to stay for the walk
        // home and is discarded in succeedWhen.
        boolean klaar = false;
        try {
            NpcRole rol = NpcRollen.rol(GuhNpcEntity.Kind.KRAAMGUH);
            helper.assertTrue(rol != null, "the kraampjesguh has a role");
            // At least 8 offers, each with vads as the first cost, and one of them selling the
            // swing item.
            MerchantOffers offers = rol.offers(npc);
            helper.assertTrue(offers != null && offers.size() >= 8
                    && offers.stream().allMatch(o -> o.getItemCostA().item().value() == ModItems.VAHOEGE_VADS.get()),
                    "a shop, all for vads");
            helper.assertTrue(offers.stream().anyMatch(o -> o.getResult().is(PlekA.SCHOMMEL_ITEM.get())), "a swing for sale");

            // Talking to the stall guh grants the stall advancement.
            rol.talk(npc, p);
            helper.assertTrue(adv(p, "parkplek_kraampje"), "the advancement");

            BlockPos thuis = helper.absolutePos(new BlockPos(3, 2, 10));
            // With home set to the guh's own spot, thuis returns false. The real home at (3,2,10)
            // is about 9.2 blocks away from (12,2,12), more than the radius 3, so it returns true.
            helper.assertTrue(!PlekAEvents.thuis(guh, ver, 3), "at home: stays");
            helper.assertTrue(PlekAEvents.thuis(guh, thuis, 3), "far from home: sent back");

            npc.discard();
            weg(helper, p);
            klaar = true;
            // elke seconde de guh opnieuw naar huis sturen
            helper.onEachTick(() -> {
                // The guh is sent home again every 20 ticks, once a second.
                if (helper.getTick() % 20 == 0) {
                    PlekAEvents.thuis(guh, thuis, 3);
                }
            });
            // succeedWhen repeats this check each tick until the guh is within four blocks of the
            // home's bottom centre, then discards it.
            helper.succeedWhen(() -> {
                helper.assertTrue(guh.position().distanceTo(Vec3.atBottomCenterOf(thuis)) < 4,
                        "it walks home: " + guh.position());
                guh.discard();
            });
        } finally {
            if (!klaar) {
                npc.discard();
                guh.discard();
                weg(helper, p);
            }
        }
    }
}
