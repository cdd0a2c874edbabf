package nl.qualero.guhs.feature.vadsrijk.huizen;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bouwhulp.blokken.DetailBlokken;

/**
 * Bouwt een wijk rond het plein.
 *
 * <p>Alles buiten de kavels wordt blok voor blok gezet ({@link Schrijver}):
 * het plein, de fontein, de poort, het prikbord, de marktkramen, de straten,
 * de lantaarnpalen en de vier bloementuinen. De kavels krijgen daarna hun huis
 * of worden te koop gezet.
 */
public final class WijkBouw {
    /**
     * The board's slab roof spans relative x 3..7 on row z -10. isBord tests the same span with
     * literal numbers, so the two must change together.
     */
    public static final int BORD_X0 = 3;
    public static final int BORD_X1 = 7;
    public static final int BORD_Z = -10;
    public static final BlockPos MOLLIE = new BlockPos(-10, 64, 0);

    private WijkBouw() {
    }

    /**
     * Zet blokken relatief aan het wijkmidden en onthoudt wat er gezet is, zodat
     * {@link #verbind()} achteraf de vormen met de buren kan bijwerken.
     */
    static final class Schrijver {
        final ServerLevel level;
        final BlockPos origin;
        /**
         * Insertion order is kept. Writing a spot twice keeps its first place in the order, and
         * verbind reads the world rather than this map, so the later block is the one that gets
         * reshaped.
         */
        final Map<BlockPos, BlockState> geschreven = new LinkedHashMap<>();

        Schrijver(ServerLevel level, BlockPos origin) {
            this.level = level;
            this.origin = origin;
        }

        /** Zet een blok op wereldpositie (midden.x + x, y, midden.z + z). */
        void zet(int x, int y, int z, BlockState s) {
            // Only x and z are offset from origin; y is an absolute height.
            BlockPos p = new BlockPos(origin.getX() + x, y, origin.getZ() + z);
            level.setBlock(p, s, Block.UPDATE_ALL);
            geschreven.put(p, s);
        }

        void zet(int x, int y, int z, Block b) {
            zet(x, y, z, b.defaultBlockState());
        }

        /** Laat elke gezette blok zijn koppelingen met buren uitrekenen (bijvoorbeeld hekken). */
        void verbind() {
            for (BlockPos p : geschreven.keySet()) {
                BlockState nu = level.getBlockState(p);
                // Spots that ended up as air, or as a fluid source such as the fountain water, are
                // left as they stand.
                if (nu.isAir() || nu.getFluidState().isSource()) {
                    continue;
                }
                // This runs after everything is written, so fences and wall signs see their final
                // neighbours. A block is rewritten only when its shape actually changes.
                BlockState goed = Block.updateFromNeighbourShapes(nu, level, p);
                if (goed != nu) {
                    // These flags send the change to clients without triggering neighbour or shape
                    // updates from the corrected block.
                    level.setBlock(p, goed, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }

        /**
         * Een lantaarnpaal: het eigen lantaarnpaalblok als dat bestaat, anders
         * drie kersenhouten hekken met een lantaarn erop.
         */
        void lantaarnpaal(int x, int z) {
            // The block registry falls back to air for an unknown id, so the instanceof test also
            // covers an unregistered post block.
            Block paal = BuiltInRegistries.BLOCK.getValue(Guhs.id("guh_lantaarnpaal"));
            if (paal instanceof DetailBlokken.Lantaarnpaal) {
                EnumProperty<DoubleBlockHalf> half = DetailBlokken.Lantaarnpaal.HALF;
                // The post is two blocks tall: the lower half on the floor and the upper half
                // above it.
                zet(x, WijkPlan.VLOER, z, paal.defaultBlockState().setValue(half, DoubleBlockHalf.LOWER));
                zet(x, WijkPlan.VLOER + 1, z, paal.defaultBlockState().setValue(half, DoubleBlockHalf.UPPER));
                return;
            }
            // The fallback is four blocks tall: fences from floor to floor+2, with a lantern on
            // top at floor+3.
            for (int y = WijkPlan.VLOER; y < WijkPlan.VLOER + 3; y++) {
                zet(x, y, z, Blocks.CHERRY_FENCE);
            }
            zet(x, WijkPlan.VLOER + 3, z, Blocks.LANTERN);
        }

        /** Een gewaxt muurbord met tot vier vertaalde regels. */
        void bord(int x, int y, int z, Direction kant, String... regels) {
            zet(x, y, z, Blocks.SPRUCE_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, kant));
            // This is the position zet just computed. If no sign block entity is found there, the
            // sign stays blank.
            BlockPos p = new BlockPos(origin.getX() + x, y, origin.getZ() + z);
            if (level.getBlockEntity(p) instanceof SignBlockEntity sign) {
                SignText t = new SignText();
                // Lines past the fourth are dropped.
                for (int i = 0; i < regels.length && i < 4; i++) {
                    t = t.setMessage(i, Component.translatable(regels[i]));
                }
                // The text goes on the front side, and waxing keeps players from editing it.
                sign.setText(t, true);
                sign.setWaxed(true);
                sign.setChanged();
                // Pushes the new text to clients.
                level.sendBlockUpdated(p, sign.getBlockState(), sign.getBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Bouwt de wijk met het middelpunt op (wijk × {@link WijkPlan#AFSTAND}, 64, 0)
     * en zet op elke kavel het huis dat eraan hangt. Hangt er nog geen huis, dan
     * wordt de kavel te koop gezet.
     */
    public static void bouw(ServerLevel level, int wijk, HuizenData data) {
        BlockPos midden = WijkPlan.midden(wijk);
        Schrijver bouwer = new Schrijver(level, midden);
        // The fixed seed per wijk means rebuilding a wijk gives the same flowers. The long cast
        // keeps the product from overflowing int; wijk 2 gives seed 1959.
        RandomSource willekeur = RandomSource.create((long) wijk * 977 + 5);

        // ── het plein ────────────────────────────────────────────────────
        // Gepolijst dioriet met een ruitenpatroon en een rand van roze terracotta.
        int grond = WijkPlan.GROND;
        int vloer = WijkPlan.VLOER;
        int plein = WijkPlan.PLEIN;
        for (int x = -plein; x <= plein; x++) {
            for (int z = -plein; z <= plein; z++) {
                // The ring at Chebyshev distance 12 is the border. Inside it, tiles with |x| + |z|
                // divisible by 4 form diagonal diamond lines, e.g. (2, 2) is terracotta and (1, 2)
                // is diorite.
                boolean rand = Math.max(Math.abs(x), Math.abs(z)) == plein;
                bouwer.zet(x, grond, z, rand || (Math.abs(x) + Math.abs(z)) % 4 == 0
                        ? Blocks.PINK_TERRACOTTA
                        : Blocks.POLISHED_DIORITE);
            }
        }

        // ── de fontein ───────────────────────────────────────────────────
        // Een kwartsen bak met water en een zuil in het midden.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // The ring at distance 3 is the rim on floor level. The 5×5 inside gets a quartz
                // bottom at paving level, replacing the plaza tiles, with water above it.
                if (Math.max(Math.abs(x), Math.abs(z)) == 3) {
                    bouwer.zet(x, vloer, z, Blocks.SMOOTH_QUARTZ);
                } else {
                    bouwer.zet(x, grond, z, Blocks.QUARTZ_BLOCK);
                    // The centre stays clear for the pillar.
                    if (x != 0 || z != 0) {
                        bouwer.zet(x, vloer, z, Blocks.WATER);
                    }
                }
            }
        }
        bouwer.zet(0, vloer, 0, Blocks.QUARTZ_PILLAR);
        bouwer.zet(0, vloer + 1, 0, Blocks.QUARTZ_PILLAR);
        // Source water on top of the two-block pillar runs down into the basin.
        bouwer.zet(0, vloer + 2, 0, Blocks.WATER);

        // ── de poort ─────────────────────────────────────────────────────
        // Twee kwartspilaren met een terracotta balk en een kersenhouten dak erover.
        for (int hoogte = vloer; hoogte <= vloer + 3; hoogte++) {
            // The pillars at x ±2 leave blocks -1..1 open, which is the opening WijkPlan.inPoort
            // tests.
            bouwer.zet(-2, hoogte, -10, Blocks.QUARTZ_PILLAR);
            bouwer.zet(2, hoogte, -10, Blocks.QUARTZ_PILLAR);
        }
        for (int x = -2; x <= 2; x++) {
            bouwer.zet(x, vloer + 4, -10, Blocks.PINK_TERRACOTTA);
            // Pink concrete replaces the plaza tiles under the gate.
            bouwer.zet(x, grond, -10, Blocks.PINK_CONCRETE);
        }
        for (int x = -3; x <= 3; x++) {
            bouwer.zet(x, vloer + 5, -10, Blocks.CHERRY_SLAB);
        }
        // Omgekeerde trapjes aan beide uiteinden van de balk.
        bouwer.zet(-3, vloer + 4, -10, Blocks.CHERRY_STAIRS
                .defaultBlockState().setValue(StairBlock.FACING, Direction.EAST).setValue(StairBlock.HALF, Half.TOP));
        // Both stairs face inward, toward the beam.
        bouwer.zet(3, vloer + 4, -10, Blocks.CHERRY_STAIRS
                .defaultBlockState().setValue(StairBlock.FACING, Direction.WEST).setValue(StairBlock.HALF, Half.TOP));
        // The sign sits at z -9, one block south of the beam, and hangs on it.
        bouwer.bord(0, vloer + 4, -9, Direction.SOUTH,
                "vadsrijk.huizen.poort.bord1", "vadsrijk.huizen.poort.bord2");

        // ── het prikbord van de wijk ─────────────────────────────────────
        for (int hoogte = vloer; hoogte <= vloer + 1; hoogte++) {
            // The posts at x 4 and 6 carry the planks, and the sign hangs on the plank at x 5.
            bouwer.zet(4, hoogte, -10, Blocks.SPRUCE_FENCE);
            bouwer.zet(6, hoogte, -10, Blocks.SPRUCE_FENCE);
        }
        for (int x = 4; x <= 6; x++) {
            bouwer.zet(x, vloer + 2, -10, Blocks.SPRUCE_PLANKS);
            bouwer.zet(x, vloer + 3, -10, Blocks.SPRUCE_PLANKS);
        }
        for (int x = 3; x <= 7; x++) {
            bouwer.zet(x, vloer + 4, -10, Blocks.SPRUCE_SLAB);
        }
        bouwer.bord(5, vloer + 3, -9, Direction.SOUTH,
                "vadsrijk.huizen.prikbord.bord1", "vadsrijk.huizen.prikbord.bord2", "",
                "vadsrijk.huizen.bord.klik");

        // ── de markt ─────────────────────────────────────────────────────
        // Drie kramen aan de westkant van het plein: een toonbank met aanbod,
        // een gestreepte luifel en een hangende lantaarn.
        Block[] waren = {Blocks.POTTED_PINK_TULIP, Blocks.POTTED_ALLIUM, Blocks.POTTED_AZALEA};
        // i counts stalls, so each of the three stalls gets a different pot.
        int i = 0;
        for (int zc : new int[]{-5, 0, 5}) {
            // Toonbank van kersenhout en een luifel van wol.
            for (int z = zc - 1; z <= zc + 1; z++) {
                bouwer.zet(-9, vloer, z, Blocks.STRIPPED_CHERRY_WOOD);
                for (int x = -11; x <= -9; x++) {
                    // Java's % gives -1 for odd negative sums, but only 0 is tested, so the
                    // stripes still alternate.
                    bouwer.zet(x, vloer + 3, z, (x + z) % 2 == 0 ? Blocks.PINK_WOOL : Blocks.WHITE_WOOL);
                }
            }
            // Palen onder de luifel.
            for (int z : new int[]{zc - 1, zc + 1}) {
                // These posts stand on the counter at x -9, so they start one above the floor. The
                // back posts at x -11 start on the floor.
                bouwer.zet(-9, vloer + 1, z, Blocks.CHERRY_FENCE);
                bouwer.zet(-9, vloer + 2, z, Blocks.CHERRY_FENCE);
                for (int hoogte = vloer; hoogte <= vloer + 2; hoogte++) {
                    bouwer.zet(-11, hoogte, z, Blocks.CHERRY_FENCE);
                }
            }
            // Het aanbod en de lantaarn.
            bouwer.zet(-9, vloer + 1, zc, waren[i++ % waren.length]);
            // Hangs just under the awning at floor+3.
            bouwer.zet(-10, vloer + 2, zc, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }

        // ── de terrasjes aan het plein ───────────────────────────────────
        for (int z : new int[]{-3, -2, 2, 3}) {
            // x 9 lies east of the fountain, inside the plaza. The azalea stands at z 0, and z ±1
            // stays open.
            bouwer.zet(9, vloer, z, Blocks.CHERRY_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST));
        }
        bouwer.zet(9, vloer, 0, Blocks.FLOWERING_AZALEA);

        // ── lantaarnpalen op de hoeken van het plein ─────────────────────
        for (int[] paal : new int[][]{{-plein + 1, -plein + 1}, {plein - 1, -plein + 1},
                {-plein + 1, plein - 1}, {plein - 1, plein - 1}}) {
            // The corner posts stand at ±11, one block inside the border.
            bouwer.lantaarnpaal(paal[0], paal[1]);
        }

        // ── de vier straten ──────────────────────────────────────────────
        for (Direction arm : WijkPlan.ARMEN) {
            // zijde is the sideways axis. For EAST it is SOUTH, so wx = afstand and wz = z.
            Direction zijde = arm.getClockWise();
            // Bestrating tot het eind van de straat, daarachter een haag van azalea.
            for (int afstand = WijkPlan.STRAAT_BEGIN; afstand <= WijkPlan.STRAAT_EIND + 1; afstand++) {
                for (int z = -3; z <= 3; z++) {
                    int wx = afstand * arm.getStepX() + z * zijde.getStepX();
                    int wz = afstand * arm.getStepZ() + z * zijde.getStepZ();
                    // One step past STRAAT_EIND (at 90) the paving stops and a seven-wide hedge
                    // closes the street. Its persistent leaves never decay.
                    if (afstand > WijkPlan.STRAAT_EIND) {
                        bouwer.zet(wx, vloer, wz, Blocks.AZALEA_LEAVES.defaultBlockState()
                                .setValue(LeavesBlock.PERSISTENT, true));
                    } else {
                        // Seven wide: terracotta at ±3, andesite at ±2, granite in the middle
                        // three.
                        Block blok = Math.abs(z) == 3 ? Blocks.PINK_TERRACOTTA
                                : Math.abs(z) == 2 ? Blocks.POLISHED_ANDESITE : Blocks.POLISHED_GRANITE;
                        bouwer.zet(wx, grond, wz, blok);
                    }
                }
            }
            // Lantaarnpalen aan beide zijden.
            for (int afstand = 25; afstand <= WijkPlan.STRAAT_EIND; afstand += 21) {
                // Posts stand at 25, 46, 67 and 88 along the arm, on the terracotta edges.
                for (int z : new int[]{-3, 3}) {
                    bouwer.lantaarnpaal(afstand * arm.getStepX() + z * zijde.getStepX(),
                            afstand * arm.getStepZ() + z * zijde.getStepZ());
                }
            }
            // Straatnaambord naast het begin van de straat, aan een paal erachter.
            bouwer.bord(13 * arm.getStepX() + 4 * zijde.getStepX(), vloer + 1,
                    13 * arm.getStepZ() + 4 * zijde.getStepZ(), zijde.getOpposite(),
                    "vadsrijk.huizen.straat." + arm.getName());
            bouwer.zet(13 * arm.getStepX() + 5 * zijde.getStepX(), vloer + 1,
                    13 * arm.getStepZ() + 5 * zijde.getStepZ(), Blocks.SPRUCE_PLANKS);
            bouwer.zet(13 * arm.getStepX() + 5 * zijde.getStepX(), vloer,
                    13 * arm.getStepZ() + 5 * zijde.getStepZ(), Blocks.SPRUCE_FENCE);
        }

        // ── de vier bloementuinen tussen de armen ────────────────────────
        Block[] bloemen = {Blocks.PINK_TULIP, Blocks.ALLIUM, Blocks.OXEYE_DAISY, Blocks.CORNFLOWER, Blocks.PINK_PETALS};
        for (int qx : new int[]{-1, 1}) {
            for (int qz : new int[]{-1, 1}) {
                // Each tree sits in the corner between two arms, at (±19, ±19).
                int boomX = 19 * qx, boomZ = 19 * qz;
                // Garden squares run 4..25 on both axes: from beside the paving (±3) up to the
                // first lot at KAVEL_BEGIN 26.
                for (int ax = 4; ax <= WijkPlan.KAVEL_BEGIN - 1; ax++) {
                    for (int az = 4; az <= WijkPlan.KAVEL_BEGIN - 1; az++) {
                        // The part that lies inside the plaza is skipped.
                        if (Math.max(ax, az) < WijkPlan.STRAAT_BEGIN) {
                            continue;
                        }
                        int x = ax * qx, z = az * qz;
                        boolean boom = Math.abs(x - boomX) <= 2 && Math.abs(z - boomZ) <= 2;
                        // Keeps flowers off the street-name sign posts, which stand 13 along an
                        // arm and 4 to 5 to the side.
                        boolean bord = Math.abs(x) <= WijkPlan.STRAAT_BEGIN + 1
                                && Math.abs(z) <= WijkPlan.ZIJ + 2
                                || Math.abs(z) <= WijkPlan.STRAAT_BEGIN + 1
                                && Math.abs(x) <= WijkPlan.ZIJ + 2;
                        // The condition short-circuits, so nextInt(8) is drawn only where boom and
                        // bord are both false. Changing either test shifts every later flower in
                        // the wijk. About one free spot in eight gets a flower.
                        if (boom || bord || willekeur.nextInt(8) != 0) {
                            continue;
                        }
                        bouwer.zet(x, vloer, z, bloemen[willekeur.nextInt(bloemen.length)]);
                    }
                }
                // De boom zelf: een kruin van kersenbladeren en een stam van vijf blokken.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        for (int dy = 3; dy <= 5; dy++) {
                            // Layers 3 and 4 take the 5×5 minus its four corners (21 spots), and
                            // the top layer keeps |dx| + |dz| ≤ 2 (13 spots). The centre below the
                            // top is left for the trunk.
                            if (Math.abs(dx) + Math.abs(dz) + (dy == 5 ? 1 : 0) > 3
                                    || dx == 0 && dz == 0 && dy < 5) {
                                continue;
                            }
                            bouwer.zet(boomX + dx, vloer + dy, boomZ + dz,
                                    Blocks.CHERRY_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
                        }
                    }
                }
                // The trunk runs from floor to floor+4, and the leaf at dy 5 caps it.
                for (int dy = 0; dy < 5; dy++) {
                    bouwer.zet(boomX, vloer + dy, boomZ, Blocks.CHERRY_LOG);
                }
                // Twee banken onder de kruin.
                bouwer.zet(boomX - 2 * qx, vloer, boomZ, Blocks.CHERRY_SLAB
                        .defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
                // Both benches are two blocks from the trunk toward the plaza, inside the tree
                // zone, so no flower lands on them.
                bouwer.zet(boomX, vloer, boomZ - 2 * qz, Blocks.CHERRY_SLAB
                        .defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
            }
        }

        // Only the blocks written above are reshaped. The houses built below are not in the map.
        bouwer.verbind();

        // ── de huizen ────────────────────────────────────────────────────
        for (WijkPlan.Kavel k : WijkPlan.kavels(wijk)) {
            HuizenData.Huis h = data.huis(k.sleutel());
            // If no house is recorded under this lot's key, the lot is put up for sale.
            if (h == null) {
                Ontwerp.teKoop(level, k);
                continue;
            }
            Ontwerp.huis(level, k, h.soort, h.variant);
        }
    }

    /** True als {@code p} op het prikbord of het bord ervoor van een wijk ligt. */
    public static boolean isBord(BlockPos p) {
        // x is taken relative to the wijk's centre. z needs no shift because every centre lies at
        // z 0.
        int wijk = WijkPlan.wijkVan(p.getX());
        int x = p.getX() - wijk * WijkPlan.AFSTAND;
        int z = p.getZ();
        // This covers the board with its posts and roof (x 3..7, z -10) and the sign row in front
        // of it (z -9), from floor to floor+4.
        if (x < 3 || x > 7 || z != -10 && z != -9 || p.getY() < WijkPlan.VLOER || p.getY() > WijkPlan.VLOER + 4) {
            return false;
        }
        return true;
    }
}
