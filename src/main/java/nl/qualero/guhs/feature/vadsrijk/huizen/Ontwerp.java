package nl.qualero.guhs.feature.vadsrijk.huizen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;

/**
 * Bouwt de kavels van een wijk: het te-koop-perceel en de huizen in drie paletten.
 */
public final class Ontwerp {

    /** Hoeveel lagen boven y=64 leeg() nog opruimt. */
    static final int LEEG_HOOGTE = 26;

    /** Eén huisschil-palet. `nok` zit óp de muurkroon; bij `nokLangsV` loopt de nok langs de V-as. */
    public record Palet(String id, Block muur, Block rand, Block sokkel, Block dakTrap,
            Block dakPlaat, Block nok, Block vloer, Block raam, Block deur, Block hek,
            Block poort, boolean nokLangsV, boolean veranda) {
        public String naamKey() { return "vadsrijk.huizen.variant." + id; }
    }

    /** Drie paletten: kers, berk en paars. */
    public static final List<Palet> PALETTEN = List.of(
            new Palet("snoepje", Blocks.WHITE_TERRACOTTA, Blocks.STRIPPED_CHERRY_LOG,
                    Blocks.PINK_TERRACOTTA, Blocks.CHERRY_STAIRS, Blocks.CHERRY_SLAB,
                    Blocks.CHERRY_PLANKS, Blocks.CHERRY_PLANKS, Blocks.PINK_STAINED_GLASS_PANE,
                    Blocks.CHERRY_DOOR, Blocks.CHERRY_FENCE, Blocks.CHERRY_FENCE_GATE, false, false),
            new Palet("muntje", Blocks.CALCITE, Blocks.STRIPPED_BIRCH_LOG,
                    Blocks.PINK_TERRACOTTA, Blocks.WARPED_STAIRS, Blocks.WARPED_SLAB,
                    Blocks.WARPED_PLANKS, Blocks.BIRCH_PLANKS, Blocks.LIGHT_BLUE_STAINED_GLASS_PANE,
                    Blocks.BIRCH_DOOR, Blocks.BIRCH_FENCE, Blocks.BIRCH_FENCE_GATE, true, false),
            new Palet("lavendel", Blocks.SMOOTH_QUARTZ, Blocks.PURPUR_PILLAR,
                    Blocks.MAGENTA_TERRACOTTA, Blocks.PURPUR_STAIRS, Blocks.PURPUR_SLAB,
                    Blocks.PURPUR_BLOCK, Blocks.PALE_OAK_PLANKS, Blocks.MAGENTA_STAINED_GLASS_PANE,
                    Blocks.PALE_OAK_DOOR, Blocks.PALE_OAK_FENCE, Blocks.PALE_OAK_FENCE_GATE, false, true));

    /** De palet voor een paletnummer — floorMod, zodat elke int geldig is. */
    public static Palet palet(int i) {
        // floorMod wraps negatives too; -1 gives the last palette.
        return PALETTEN.get(Math.floorMod(i, PALETTEN.size()));
    }

    /** Wat een bouw opleverde. */
    public static final class Uitkomst {
        public final List<BlockPos> blokken = new ArrayList<>();
        /** Vitrine-plekken op het plankje, in wereldco, midden op een blok. */
        public final List<Vec3> trofeeen = new ArrayList<>();
        /** De plek in het stalletje. */
        public Vec3 stal = Vec3.ZERO;
        /** De hoeken van de tuin, in wereldco. */
        public Vec3 tuinMin = Vec3.ZERO;
        public Vec3 tuinMax = Vec3.ZERO;
        /** Waar het brievenvat staat, op een hekpaal. */
        public BlockPos post = BlockPos.ZERO;
        /** Het voordeurblok, onder (de hoge helft erboven). */
        public BlockPos deur = BlockPos.ZERO;
        /** Het bord aan de weg. */
        public BlockPos bord = BlockPos.ZERO;
    }

    /**
     * Schrijft in perceel-coördinaten (u, v horizontaal, y is de wereldhoogte), draait elke
     * staat mee met de kavel en onthoudt wat er geschreven is.
     */
    static final class Pen {
        final ServerLevel level;
        final WijkPlan.Kavel k;
        final Map<BlockPos, BlockState> geschreven = new LinkedHashMap<>();
        Pen(ServerLevel level, WijkPlan.Kavel k) { this.level = level; this.k = k; }

        void zet(int u, int y, int v, BlockState s) {
            BlockPos p = k.wereld(u, y, v);
            // States are written in kavel space, where NORTH faces the road at v=0, and turned
            // here by the kavel's rotation. The map stores the turned state, so verbind() and the
            // callers see what is really in the world.
            BlockState t = s.rotate(k.rotatie());
            // UPDATE_KNOWN_SHAPE keeps neighbours from reshaping during the build. That is why
            // verbind() must run only after the last zet; fences and panes written before it stay
            // unconnected.
            level.setBlock(p, t, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            // A position written twice keeps its first place in the order but holds the last
            // state, so duplicates collapse to one entry.
            geschreven.put(p, t);
        }

        void zet(int u, int y, int v, Block b) { zet(u, y, v, b.defaultBlockState()); }

        /** Werkt de vormen van alle geschreven blokken bij naar hun buren, zodat hekken en ruiten aansluiten. */
        void verbind() {
            for (Map.Entry<BlockPos, BlockState> e : geschreven.entrySet()) {
                BlockState nu = level.getBlockState(e.getKey());
                // A written spot that is air again by now is left alone, not reshaped.
                if (nu.isAir()) continue;
                BlockState goed = Block.updateFromNeighbourShapes(nu, level, e.getKey());
                // States are shared instances, so the identity check skips positions whose shape
                // did not change.
                if (goed != nu) level.setBlock(e.getKey(), goed, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    private Ontwerp() {}

    /** Maakt het perceel leeg: alles boven de grond weg, een verse gras- en aardlaag. */
    static void leeg(Pen pen) {
        for (int u = 0; u < 20; u++) for (int v = 0; v < 20; v++) {
            // Clears 27 layers, y=64 up to and including 90, and sets only non-air blocks to air.
            // These writes bypass the pen, so they never appear in blokken.
            for (int y = 64; y <= 64 + LEEG_HOOGTE; y++) {
                BlockPos p = pen.k.wereld(u, y, v);
                if (!pen.level.getBlockState(p).isAir())
                    pen.level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            // The ground layers are written straight to the level, not through the pen, so they
            // are never part of the result.
            pen.level.setBlock(pen.k.wereld(u, 63, v), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            pen.level.setBlock(pen.k.wereld(u, 62, v), Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Het te-koop-perceel: een roze hoeksteen per hoek, een pad vanaf de weg en een bord.
     */
    public static Uitkomst teKoop(ServerLevel level, WijkPlan.Kavel k) {
        Pen pen = new Pen(level, k);
        leeg(pen);
        int g = 63, y = 64, m = 19;
        // roze hoekstenen
        for (int[] c : new int[][] {{0, 0}, {m, 0}, {0, m}, {m, m}})
            pen.zet(c[0], g, c[1], Blocks.PINK_CONCRETE);
        // het looppad vanaf de weg
        for (int v = 0; v < 4; v++) pen.zet(9, g, v, Blocks.DIRT_PATH);
        // het bord, aan de weg
        pen.zet(9, y, 1, Blocks.OAK_SIGN.defaultBlockState()
                .setValue(StandingSignBlock.ROTATION, 8));
        Uitkomst uit = new Uitkomst();
        uit.bord = k.wereld(9, y, 1);
        // Without a sign block entity the text is skipped, but bord still points at the spot.
        if (level.getBlockEntity(uit.bord) instanceof SignBlockEntity sign) {
            SignText t = new SignText()
                    .setMessage(0, Component.translatable("vadsrijk.huizen.bord.te_koop"))
                    .setMessage(1, Component.translatable("vadsrijk.huizen.bord.kavel", k.nr() + 1))
                    .setMessage(2, Component.translatable("vadsrijk.huizen.bord.wijk", k.wijk() + 1))
                    .setMessage(3, Component.translatable("vadsrijk.huizen.bord.klik"));
            // Front and back get the same text, and waxing keeps players from editing it.
            sign.setText(t, true);
            sign.setText(t, false);
            sign.setWaxed(true);
            sign.setChanged();
            // Pushes the new block entity data to clients; setChanged alone does not.
            level.sendBlockUpdated(uit.bord, sign.getBlockState(), sign.getBlockState(),
                    Block.UPDATE_CLIENTS);
        }
        pen.verbind();
        uit.blokken.addAll(pen.geschreven.keySet());
        return uit;
    }

    /** Bouwt het huis van soort s in het palet van deze variant. */
    public static Uitkomst huis(ServerLevel level, WijkPlan.Kavel k, HuisSoort s, int variant) {
        Palet p = palet(variant);
        Pen pen = new Pen(level, k);
        leeg(pen);
        Uitkomst uit = new Uitkomst();
        int g = 63, y0 = 64, m = 19;
        int u0 = s.u0(), u1 = s.u1(), v0 = s.v0(), v1 = s.v1(), top = s.muurTop();
        // The seed depends only on the kavel and the variant, so a rebuild places the same
        // flowers. Reordering the random draws below changes them.
        RandomSource r = RandomSource.create(k.sleutel() * 31L + variant);

        // ── het perceel ──
        // een hek rond het hele perceel, met een poort en een looppad aan de straatkant
        for (int i = 0; i <= m; i++) {
            // The four sides share their corners; the map keeps each corner once.
            pen.zet(i, y0, 0, p.hek());
            pen.zet(i, y0, m, p.hek());
            pen.zet(0, y0, i, p.hek());
            pen.zet(m, y0, i, p.hek());
        }
        // The gate at u=9 overwrites the fence of the ring at the same spot.
        pen.zet(9, y0, 0, p.poort().defaultBlockState()
                .setValue(FenceGateBlock.FACING, Direction.NORTH));
        // naast de poort een hekpaal met een lantaarn erop
        for (int u : new int[] {8, 10}) {
            // Stacks on the ring fence at y0, so each post is two fences high with a lantern on
            // top.
            pen.zet(u, y0 + 1, 0, p.hek());
            pen.zet(u, y0 + 2, 0, Blocks.LANTERN);
        }
        for (int v = 0; v < v0; v++) pen.zet(9, g, v, Blocks.DIRT_PATH);

        // ── stampen: vloer binnen, sokkel-rand eromheen ──
        for (int u = u0; u <= u1; u++) for (int v = v0; v <= v1; v++) {
            boolean rand = u == u0 || u == u1 || v == v0 || v == v1;
            pen.zet(u, g, v, rand ? p.sokkel() : p.vloer());
        }
        // ── muren: hoekstaven, ramen, een balklaag tussen de verdiepingen ──
        for (int y = y0; y <= top; y++) {
            // Storeys are 4 high. For y0=64, y=68 gives storey 1 and layer 0, the beam layer; y=69
            // gives storey 1 and layer 1, a window layer.
            int verdieping = (y - y0) / 4, inVerdieping = (y - y0) % 4;
            for (int u = u0; u <= u1; u++) for (int v = v0; v <= v1; v++) {
                boolean hoekU = u == u0 || u == u1, hoekV = v == v0 || v == v1;
                if (!hoekU && !hoekV) continue;
                Block b = (hoekU && hoekV) || (inVerdieping == 0 && verdieping > 0)
                        ? p.rand() : p.muur();
                // ramen op de tweede en derde laag van elke verdieping, niet in de hoeken en niet naast de voordeur
                boolean raam = (inVerdieping == 1 || inVerdieping == 2) && !(hoekU && hoekV);
                if (raam) {
                    int du = Math.abs(u - 9);
                    boolean zuid = v == v1, noord = v == v0;
                    // Front and back walls get windows 2 and 5 from the middle (u=4, 7, 11, 14 for
                    // middle 9), the back wall also at u=9. Side walls get one where (v-v0)%3==2,
                    // never on the back row.
                    boolean langs = hoekV ? (du == 2 || du == 5 || (zuid && du == 0))
                            : ((v - v0) % 3 == 2 && v < v1);
                    if (langs && !(noord && du <= 1 && verdieping == 0)) b = p.raam();
                }
                // Runs after the window choice, so the beam layer is nok everywhere, corners
                // included.
                if (inVerdieping == 0 && verdieping > 0) b = p.nok(); // balklaag tussen twee verdiepingen
                pen.zet(u, y, v, b);
            }
        }
        // voordeur: onderdeur op de rand, bovendeur erboven (dezelfde hinge)
        BlockState deur = p.deur().defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.NORTH)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT);
        // The door replaces two wall blocks. Both halves must share facing and hinge or they do
        // not behave as one door.
        pen.zet(9, y0, v0, deur.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        pen.zet(9, y0 + 1, v0, deur.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        uit.deur = k.wereld(9, y0, v0);

        // ── de kroonrand op de muren ──
        for (int u = u0; u <= u1; u++) for (int v = v0; v <= v1; v++) {
            if (u == u0 || u == u1 || v == v0 || v == v1)
                pen.zet(u, top + 1, v, p.nok());
        }

        // ── verdiepingen: vloer met een gat voor de ladder, hangende lantaarns eronder ──
        int ladderU = u0 + 1, ladderV = v1 - 1;
        for (int verdieping = 1; verdieping <= s.vloeren; verdieping++) {
            // Floor heights line up with the beam layers in the walls, y0+4 per storey. The top
            // one, storey == vloeren, is the nok ceiling and has no ladder gap.
            int yp = y0 + 4 * verdieping;
            for (int u = u0 + 1; u < u1; u++) for (int v = v0 + 1; v < v1; v++) {
                boolean gat = verdieping < s.vloeren && u == ladderU && v == ladderV;
                if (gat) continue;
                pen.zet(u, yp, v, verdieping < s.vloeren ? p.vloer() : p.nok()); // bovenste laag is het plafond
            }
            // om de drie blokken een hangende lantaarn, niet boven de ladder
            for (int u = u0 + 2; u < u1 - 1; u += 3) for (int v = v0 + 2; v < v1 - 1; v += 3) {
                if (u == ladderU && v == ladderV) continue;
                pen.zet(u, yp - 1, v, Blocks.LANTERN.defaultBlockState()
                        .setValue(LanternBlock.HANGING, true));
            }
        }
        // een ladder in de achterhoek naar de eerste verdieping
        if (s.vloeren > 1) for (int y = y0; y <= y0 + 4; y++)
            pen.zet(ladderU, y, ladderV, Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, Direction.NORTH));

        // ── het plankje langs de achterwand waar de vitrines staan ──
        int plank = y0 + 1;
        for (int u = u0 + 2; u <= u1 - 2; u++) {
            if (u == ladderU && s.vloeren > 1) continue;
            pen.zet(u, plank, v1 - 1, p.dakPlaat().defaultBlockState()
                    .setValue(SlabBlock.TYPE, SlabType.TOP));
            if ((u - u0) % 2 == 0) // midden op het blok, boven het plankje
                uit.trofeeen.add(k.wereld(u + 0.5, plank + 1.0, v1 - 1 + 0.5));
        }
        // The roof starts on the crown layer at top+1 and overhangs the walls by one block on
        // every side.
        dak(pen, p, u0, u1, v0, v1, top + 1);

        // ── veranda: een afdakje voor de ingang op twee palen, en een schoorsteen op het dak ──
        if (p.veranda()) {
            int pu0 = 7, pu1 = 11;
            for (int u = pu0; u <= pu1; u++) for (int v = 2; v < v0; v++) {
                pen.zet(u, y0 + 3, v, p.dakPlaat()); // het afdak
                pen.zet(u, g, v, u == 9 ? Blocks.DIRT_PATH : p.vloer());
            }
            for (int u : new int[] {pu0, pu1}) for (int y = y0; y < y0 + 3; y++)
                pen.zet(u, y, 2, p.rand()); // twee palen
            pen.zet(9, y0 + 2, 3, Blocks.LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true));

            // schoorsteen op de achterhoek met een brandend kampvuur erop
            int cu = u1 - 1, cv = v1 - 1;
            // Chimney height follows the depth. For diep=8, (8+2)/2=5, so bricks run from top+1 to
            // top+7 and the campfire sits at top+8.
            for (int y = top + 1; y <= top + 2 + (s.diep + 2) / 2; y++)
                pen.zet(cu, y, cv, Blocks.BRICKS);
            pen.zet(cu, top + 3 + (s.diep + 2) / 2, cv, Blocks.CAMPFIRE.defaultBlockState()
                    .setValue(CampfireBlock.LIT, true));
        }

        // ── de stal: hooi op de grond, een plaatdak op vier palen ──
        for (int u = 1; u <= 4; u++) for (int v = 15; v <= 18; v++) {
            pen.zet(u, g, v, Blocks.HAY_BLOCK);
            pen.zet(u, y0 + 3, v, p.dakPlaat());
        }
        for (int[] c : new int[][] {{1, 15}, {4, 15}, {1, 18}, {4, 18}})
            for (int y = y0; y < y0 + 3; y++) pen.zet(c[0], y, c[1], p.hek()); // paaltjes
        // een hek tussen de palen aan de u=4-zijde
        for (int v = 16; v <= 17; v++) pen.zet(4, y0, v, p.hek());
        // het drinkvat: twee waterketels op een rij
        pen.zet(2, y0, 18, Blocks.WATER_CAULDRON.defaultBlockState()
                .setValue(LayeredCauldronBlock.LEVEL, 3));
        pen.zet(3, y0, 18, Blocks.WATER_CAULDRON.defaultBlockState()
                .setValue(LayeredCauldronBlock.LEVEL, 3));
        pen.zet(2, y0 + 2, 16, Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true));
        // Must equal stalPlek, which repeats these numbers with y 64.0.
        uit.stal = k.wereld(3.0, y0, 16.3);

        // een kersenboom in de tuin
        int tu = 16, tv = 16;
        for (int du = -2; du <= 2; du++) for (int dv = -2; dv <= 2; dv++)
            for (int dy = 2; dy <= 4; dy++) {
                // The leaves form a diamond of radius 3 on the two lower layers and radius 2 on
                // the top one. The trunk column is left open below dy 4 for the log.
                int d = Math.abs(du) + Math.abs(dv) + (dy == 4 ? 1 : 0);
                if (d <= 3 && !(du == 0 && dv == 0 && dy < 4))
                    pen.zet(tu + du, y0 + dy, tv + dv, Blocks.CHERRY_LEAVES.defaultBlockState()
                            .setValue(LeavesBlock.PERSISTENT, true));
            }
        for (int y = y0; y < y0 + 4; y++) pen.zet(tu, y, tv, Blocks.CHERRY_LOG);

        // losse bloemen, niet bij het huis, de stal, de boom of de paden
        Block[] bloemen = {Blocks.PINK_TULIP, Blocks.ALLIUM, Blocks.OXEYE_DAISY,
                Blocks.CORNFLOWER, Blocks.LILY_OF_THE_VALLEY, Blocks.PINK_PETALS};
        for (int u = 1; u < m; u++) for (int v = 1; v < m; v++) {
            boolean huis = u >= u0 - 1 && u <= u1 + 1 && v >= v0 - 1 && v <= v1 + 1;
            boolean stal = u <= 5 && v >= 14;
            boolean boom = Math.abs(u - tu) <= 1 && Math.abs(v - tv) <= 1;
            // && binds before ||, so these are two rectangles: the path strip, and the area around
            // the mailbox at (11,1).
            boolean pad = Math.abs(u - 9) <= 2 && v < v0 || u >= 10 && u <= 12 && v <= 2;
            // About one spot in nine gets a flower. The loop stays inside the ring, so no flower
            // lands on the fence.
            if (!huis && !stal && !boom && !pad && r.nextInt(9) == 0)
                pen.zet(u, y0, v, bloemen[r.nextInt(bloemen.length)]);
        }
        // de tuin: de rechthoek binnen het hek
        uit.tuinMin = k.wereld(1.5, y0, 1.5);
        // For m=19 the garden runs from 1.5 to 17.5, inside the fence on all sides.
        uit.tuinMax = k.wereld(m - 1.5, y0, m - 1.5);

        // het brievenvat op een hekpaal bij de poort
        pen.zet(11, y0, 1, p.hek());
        pen.zet(11, y0 + 1, 1, Blocks.BARREL.defaultBlockState()
                .setValue(BarrelBlock.FACING, Direction.NORTH));
        // The barrel position, one above its fence post.
        uit.post = k.wereld(11, y0 + 1, 1);

        pen.verbind();
        for (Map.Entry<BlockPos, BlockState> e : pen.geschreven.entrySet())
            if (!e.getValue().isAir()) uit.blokken.add(e.getKey());
        return uit;
    }

    /** Zadeldak van trappen met een plaat op de nok; de nokrichting volgt het palet. */
    static void dak(Pen pen, Palet p, int u0, int u1, int v0, int v1, int y0) {
        if (!p.nokLangsV()) {
            // nok langs de u-as: trappen van voor en achter naar het midden
            int achter = v1 + 1;
            // Rows step inward one block and up one layer per ring. With an odd span the rows meet
            // and get a slab. With an even one they cross and no slab is written; v0=5, v1=12 ends
            // on rows 8 and 9.
            for (int voor = v0 - 1, k = 0; voor <= achter; voor++, achter--, k++) {
                int y = y0 + k;
                for (int u = u0 - 1; u <= u1 + 1; u++) {
                    if (voor == achter)
                        pen.zet(u, y, voor, p.dakPlaat());
                    else {
                        pen.zet(u, y, voor, p.dakTrap().defaultBlockState()
                                .setValue(StairBlock.FACING, Direction.SOUTH).setValue(StairBlock.HALF, Half.BOTTOM));
                        pen.zet(u, y, achter, p.dakTrap().defaultBlockState()
                                .setValue(StairBlock.FACING, Direction.NORTH).setValue(StairBlock.HALF, Half.BOTTOM));
                    }
                }
                // gevel-driehoekje: vul de u0/u1-kolom onder het dak op
                for (int v = voor + 1; v < achter; v++) if (k > 0) { pen.zet(u0, y, v, p.muur()); pen.zet(u1, y, v, p.muur()); }
            }
        } else {
            // nok langs de v-as: trappen van links en rechts naar het midden
            int rechts = u1 + 1;
            for (int links = u0 - 1, k = 0; links <= rechts; links++, rechts--, k++) {
                int y = y0 + k;
                for (int v = v0 - 1; v <= v1 + 1; v++) {
                    if (links == rechts)
                        pen.zet(links, y, v, p.dakPlaat());
                    else {
                        pen.zet(links, y, v, p.dakTrap().defaultBlockState()
                                .setValue(StairBlock.FACING, Direction.EAST).setValue(StairBlock.HALF, Half.BOTTOM));
                        pen.zet(rechts, y, v, p.dakTrap().defaultBlockState()
                                .setValue(StairBlock.FACING, Direction.WEST).setValue(StairBlock.HALF, Half.BOTTOM));
                    }
                }
                for (int u = links + 1; u < rechts; u++) if (k > 0) { pen.zet(u, y, v0, p.muur()); pen.zet(u, y, v1, p.muur()); }
            }
            // een raampje in de voorgevel
            int mid = (u0 + u1) / 2;
            // Only the roof with its ridge along v gets this window, one layer above the crown.
            pen.zet(mid, y0 + 1, v0, p.raam());
        }
    }

    /** De vitrine-plekken van dit perceel in wereldco, zonder te bouwen. */
    public static List<Vec3> trofeePlekken(WijkPlan.Kavel k, HuisSoort s) {
        List<Vec3> l = new ArrayList<>();
        int ladderU = s.u0() + 1;
        // Mirrors the plank loop in huis without building anything.
        for (int u = s.u0() + 2; u <= s.u1() - 2; u++) {
            if (u == ladderU && s.vloeren > 1) continue;
            if ((u - s.u0()) % 2 == 0)
                l.add(k.wereld(u + 0.5, 66.0, s.v1() - 1 + 0.5));
        }
        return l;
    }

    /** De stal-plek van dit perceel. */
    public static Vec3 stalPlek(WijkPlan.Kavel k) { return k.wereld(3.0, 64.0, 16.3); }

    /** Ligt (x,y,z in de wereld) binnen de muren van het huis op dit perceel? */
    public static boolean inHuis(WijkPlan.Kavel k, HuisSoort s, double x, double y, double z) {
        int[] l = k.lokaal(BlockPos.containing(x, y, z));
        // The test is strict, so the walls themselves do not count. Height runs from 63.5 up to
        // below muurTop+1.
        return l[0] > s.u0() && l[0] < s.u1() && l[1] > s.v0() && l[1] < s.v1()
                && y >= 64 - 0.5 && y < s.muurTop() + 1;
    }
}
