/*
 * Generates three kinds of structure for world generation: a bowl (koorkom), a row of pools
 * (poeltjes) and a tall wall (guhwand). Structuur takes the middle of a chunk and rejects water
 * and steep ground there. It derives a seed and a horizontal direction from the world seed, chunk
 * and kind, and passes them to a single Stuk. Stuk saves only those values and redraws the whole
 * structure in every chunk it overlaps, through bouw, with a writer that drops blocks outside that
 * chunk. Each redraw starts a fresh random source from the same seed and reads terrain heights
 * from the generator, so every chunk computes the same shape and the parts meet at chunk borders.
 */
package nl.qualero.guhs.feature.zingendeweide;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.registry.ModEntities;

/**
 * De bouwwerken van de Zingende Weide: de koorkom, de poeltjes en de guhwand.
 */
public final class WeideBouw {
    /**
     * Only static members and nested types; no instance is ever created.
     */
    private WeideBouw() {
    }

    // Halve breedte van het bouwgebied per soort
    static int bereik(String soort) {
        // The half-width feeds doos, so a koorkom centred at x 100 gets a box from x 78 to 122.
        // Any unrecognised kind gets 22, the same as the koorkom that bouw draws for it.
        return switch (soort) {
            case "guhwand" -> 24;
            case "poeltjes" -> 24;
            default -> 22;
        };
    }

    /**
     * Structuur die één bouwwerk van de gegeven soort plaatst op vlak, droog land vanaf hoogte 60.
     */
    public static class Structuur extends Structure {
        /**
         * The codec has two fields: the standard structure settings and the string "soort", which
         * is read back through the soort field.
         */
        public static final MapCodec<Structuur> CODEC = RecordCodecBuilder.mapCodec(instantie ->
                instantie.group(
                        settingsCodec(instantie),
                        Codec.STRING.fieldOf("soort").forGetter(s -> s.soort)
                ).apply(instantie, Structuur::new));

        /**
         * Not validated; an unknown kind generates as a koorkom.
         */
        final String soort;

        public Structuur(Structure.StructureSettings settings, String soort) {
            super(settings);
            this.soort = soort;
        }

        @Override
        protected Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
            ChunkPos c = context.chunkPos();
            // Only the chunk's middle block column is tested, so at most one structure is proposed
            // per chunk.
            int x = c.getMiddleBlockX(), z = c.getMiddleBlockZ();

            ChunkGenerator gen = context.chunkGenerator();
            int y = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(),
                    context.randomState());
            int bodem = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(),
                    context.randomState());

            // WORLD_SURFACE_WG counts any non-air block and OCEAN_FLOOR_WG only motion-blocking
            // ones. A gap of more than 1 between them means water or similar above the floor.
            // Spots below height 60 are also rejected.
            if (y - bodem > 1 || y < 60) {
                return Optional.empty();
            }

            // De vier hoeken op afstand 10 mogen hooguit 6 blokken van het midden afwijken
            int r = 10;
            // Diagonal samples at ±10 on both axes. With the centre at y 70, a corner at 77 or at
            // 63 rejects the spot, while 76 passes.
            for (int[] d : new int[][]{{r, r}, {-r, r}, {r, -r}, {-r, -r}}) {
                int h = gen.getFirstOccupiedHeight(x + d[0], z + d[1], Heightmap.Types.WORLD_SURFACE_WG,
                        context.heightAccessor(), context.randomState());
                if (Math.abs(h - y) > 6) {
                    return Optional.empty();
                }
            }
            // Mixes the world seed, the packed chunk position times a fixed constant, and the
            // kind's hash. Two kinds in the same chunk therefore get different seeds.
            long seed = context.seed() ^ (c.pack() * -7046029254386353131L) ^ soort.hashCode();
            // The unsigned shift makes the value non-negative, and floorMod by 4 yields 0 to 3,
            // one of the four horizontal directions.
            Direction richting = Direction.from2DDataValue(Math.floorMod(seed >>> 7, 4));
            BlockPos pos = new BlockPos(x, y, z);
            // The stub position is the centre at surface height; the piece carries everything
            // needed to redraw it.
            return Optional.of(new Structure.GenerationStub(pos,
                    b -> b.addPiece(new Stuk(soort, x, y, z, seed, richting))));
        }

        @Override
        public StructureType<?> type() {
            return ZingendeWeideFeature.BOUW.get();
        }
    }

    /**
     * Het stuk van één bouwwerk. Bewaart alleen soort, middelpunt, seed en richting; het bouwwerk
     * wordt per chunk getekend in postProcess.
     */
    public static class Stuk extends StructurePiece {
        final String soort;
        final int x, y, z;
        final long seed;
        final Direction richting;

        public Stuk(String soort, int x, int y, int z, long seed, Direction richting) {
            // Generation depth 0; the bounding box comes from doos, so a loaded piece gets the
            // same box again.
            super(ZingendeWeideFeature.BOUW_STUK.get(), 0, doos(soort, x, y, z));
            this.soort = soort;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            this.richting = richting;
        }

        /**
         * Missing keys fall back to a koorkom at height 64 with seed 0 facing direction value 0.
         */
        public Stuk(CompoundTag tag) {
            super(ZingendeWeideFeature.BOUW_STUK.get(), tag);
            this.soort = tag.getStringOr("soort", "koorkom");
            this.x = tag.getIntOr("x", 0);
            this.y = tag.getIntOr("y", 64);
            this.z = tag.getIntOr("z", 0);
            this.seed = tag.getLongOr("seed", 0L);
            this.richting = Direction.from2DDataValue(tag.getIntOr("richting", 0));
        }

        /**
         * Vertically the box runs from 12 below the centre to 34 above it, or to 64 above for a
         * guhwand, whose wall reaches y0+44 before its ears.
         */
        static BoundingBox doos(String soort, int x, int y, int z) {
            int r = bereik(soort);
            // De guhwand reikt veel hoger dan de andere soorten
            return new BoundingBox(x - r, y - 12, z - r, x + r, y + ("guhwand".equals(soort) ? 64 : 34), z + r);
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            // These keys must match the ones read in the tag constructor, or loaded pieces fall
            // back to the defaults.
            tag.putString("soort", soort);
            tag.putInt("x", x);
            tag.putInt("y", y);
            tag.putInt("z", z);
            tag.putLong("seed", seed);
            tag.putInt("richting", richting.get2DDataValue());
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos reference) {
            // Schrijft alleen blokken binnen de huidige chunk; vloeistoffen krijgen meteen een tick
            WeideTeken.Zet zet = new WeideTeken.Zet() {
                // One mutable position is shared by zet and get. zet converts it with immutable
                // before scheduling a tick, because later calls keep moving it.
                final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

                @Override
                public void zet(int ax, int ay, int az, BlockState state) {
                    p.set(ax, ay, az);
                    if (chunk.isInside(p)) {
                        // Flag 2 sends the change to clients without neighbour updates. That is
                        // why fluids need the tick scheduled below before they start flowing.
                        level.setBlock(p, state, 2);
                        if (!state.getFluidState().isEmpty()) {
                            level.scheduleTick(p.immutable(), state.getFluidState().getType(), 0);
                        }
                    }
                }

                @Override
                public BlockState get(int ax, int ay, int az) {
                    // Reads are not clipped to the chunk, so drawing code can look at neighbouring
                    // terrain when deciding what to clear.
                    return level.getBlockState(p.set(ax, ay, az));
                }
            };
            // Heights come from the generator's terrain, not the live heightmap, so every chunk
            // reads the same value whatever was already placed by a neighbouring chunk.
            RandomState ruis = level.getLevel().getChunkSource().randomState();
            // getFirstFreeHeight returns the first free y above the surface; drawing code
            // subtracts 1 where it needs the top solid block.
            IntBinaryOperator hoogte = (px, pz) -> generator.getFirstFreeHeight(px, pz, Heightmap.Types.WORLD_SURFACE_WG,
                    level, ruis);
            // A new random source from the stored seed in every chunk replays the same draws. All
            // drawing code must therefore consume r in the same order regardless of which chunk is
            // being filled.
            bouw(soort, zet, hoogte, RandomSource.create(seed), x, y, z, richting, p -> {
                // Every chunk runs the same drawing, but only the chunk containing the position
                // spawns the badguh.
                if (chunk.isInside(p)) {
                    badguh(level, p);
                }
            });
        }
    }

    /** Tekent het bouwwerk van de gegeven soort; een onbekende soort wordt een koorkom. */
    public static void bouw(String soort, WeideTeken.Zet z, IntBinaryOperator hoogte, RandomSource r,
                            int x, int y, int cz, Direction richting, Consumer<BlockPos> npc) {
        // koorkom ignores the direction and the spawn callback, and guhwand gets no callback, so
        // only poeltjes places a badguh.
        switch (soort) {
            case "poeltjes" -> poeltjes(z, hoogte, r, x, y, cz, richting, npc);
            case "guhwand" -> guhwand(z, hoogte, r, x, y, cz, richting);
            default -> koorkom(z, hoogte, r, x, y, cz);
        }
    }

    /** Zet een blijvende badguh neer op de gegeven plek. */
    static void badguh(ServerLevelAccessor level, BlockPos pos) {
        // If the entity type cannot create an entity, nothing is spawned.
        GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level.getLevel(), EntitySpawnReason.STRUCTURE);
        if (npc == null) {
            return;
        }
        npc.setKind(ZingendeWeideFeature.BADGUH);
        // Centred on the block, with yaw 180 and pitch 0.
        npc.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 180.0F, 0.0F);
        // Keeps the badguh from despawning like an ordinary mob.
        npc.setPersistenceRequired();
        level.addFreshEntityWithPassengers(npc);
    }

    /** KOORKOM: ronde kom in oplopende ringen met een podium in het midden, bloemen eromheen, een wal
     met hekjes en lantaarns en drie pilaren met kristallen daarbuiten. */
    static void koorkom(WeideTeken.Zet z, IntBinaryOperator hoogte, RandomSource r,
                        int cx, int y0, int cz) {
        // The bowl floor sits 4 below the centre height; the rings climb back up to bodem+5, which
        // is y0+1.
        final int straal = 13;
        final int bodem = y0 - 4;
        BlockState planken = WeideTeken.s(ZingendeWeideFeature.PLANKEN.get());
        BlockState lucht = Blocks.AIR.defaultBlockState();

        BlockState rand = WeideTeken.s(ZingendeWeideFeature.GEPOLIJSTE_ZEEGROEN_STEEN.get());
        // Scans a square of half-width 15. Cells up to distance 13 form the bowl and cells from 13
        // to 15 form the wall; cells outside that are left untouched.
        for (int a = -straal - 2; a <= straal + 2; a++) {
            for (int b = -straal - 2; b <= straal + 2; b++) {
                double d = Math.sqrt(a * a + b * b);
                int x = cx + a, zz = cz + b;
                if (d <= straal) {
                    // Elke ring van 2 blokken breed ligt één blok hoger, tot 5 hoog
                    int ring = d < 3.5 ? 0 : Math.min(5, 1 + (int) ((d - 3.5) / 2.0));
                    // The ring number comes from the line above. For example, d 3.4 gives ring 0,
                    // d 3.5 gives ring 1, d 7.6 gives 1+2=3, and d 13 gives min(5, 5)=5, so the
                    // floor runs from bodem to bodem+5.
                    int vloer = bodem + ring;
                    // Eight layers of clay under each floor block give the bowl a solid base even
                    // over caves or slopes.
                    for (int y = vloer - 8; y < vloer; y++) {
                        z.zet(x, y, zz, WeideTeken.klei());
                    }
                    BlockState top = ring == 0
                            ? planken // midden
                            : (ring % 2 == 0 ? WeideTeken.groen() : WeideTeken.gras());
                    // The first 0.75 block of each 2-wide ring gets the polished edge. For
                    // example, d 5.6 gives (5.6-3.5)%2=0.1 and is an edge, while d 6.5 gives 1.0
                    // and keeps the grass or green top.
                    if (ring > 0 && (d - 3.5) % 2.0 < 0.75) {
                        top = rand; // binnenrand van een ring
                    }
                    z.zet(x, vloer, zz, top);
                    // Everything up to y0+12 above the floor is cleared, cutting the bowl into
                    // hills.
                    for (int y = vloer + 1; y <= y0 + 12; y++) {
                        z.zet(x, y, zz, lucht);
                    }
                } else if (d <= straal + 2) {
                    // Wal rond de kom
                    int top = Math.max(bodem + 5, Math.min(hoogte.applyAsInt(x, zz) - 1, bodem + 7));
                    // The line above clamps ground-1 to the range bodem+5 to bodem+7, which is
                    // y0+1 to y0+3. The wall is therefore never below the highest ring; ground at
                    // free height y0+10 gives top y0+3.
                    for (int y = top - 8; y < top; y++) {
                        z.zet(x, y, zz, WeideTeken.klei());
                    }
                    z.zet(x, top, zz, WeideTeken.gras());
                    for (int y = top + 1; y <= y0 + 12; y++) {
                        BlockState s = z.get(x, y, zz);
                        // Only non-air blocks are cleared, and only if they are replaceable, or
                        // carry no fluid and are not ground according to WeideTeken.grond. This
                        // strips plants and trees but keeps terrain.
                        if (!s.isAir() && (s.canBeReplaced() || (s.getFluidState().isEmpty() && !WeideTeken.grond(s)))) {
                            z.zet(x, y, zz, lucht);
                        }
                    }
                }
            }
        }

        // Replaces the planks laid at the ring-0 floor in the very centre.
        z.zet(cx, bodem, cz, WeideTeken.s(ZingendeWeideFeature.KOORKOM_PODIUM.get()));

        // Acht bloemen in een kring rond het podium
        for (int i = 0; i < 8; i++) {
            double hoek = i * Math.PI / 4;
            // Radius 2.4 rounded puts the flowers inside ring 0. For example, i 0 gives offset (2,
            // 0) and i 1 gives (2, 2), at distance 2.83. Colours cycle pink, yellow, blue by i%3.
            int px = cx + (int) Math.round(Math.cos(hoek) * 2.4);
            int pz = cz + (int) Math.round(Math.sin(hoek) * 2.4);
            Block bloem = switch (i % 3) {
                case 0 -> ZingendeWeideFeature.ZINGBLOEMETJE_ROZE.get();
                case 1 -> ZingendeWeideFeature.ZINGBLOEMETJE_GEEL.get();
                default -> ZingendeWeideFeature.ZINGBLOEMETJE_BLAUW.get();
            };
            // The flower stands on a green block that replaces the planks at floor height.
            z.zet(px, bodem, pz, WeideTeken.groen());
            z.zet(px, bodem + 1, pz, WeideTeken.s(bloem));
        }

        // Tien hekjes met een lantaarn op de wal
        for (int i = 0; i < 10; i++) {
            // Ten posts 36 degrees apart, starting 0.3 radians off the axis, at radius 14, inside
            // the 13-to-15 wall band.
            double hoek = i * Math.PI / 5 + 0.3;
            int px = cx + (int) Math.round(Math.cos(hoek) * (straal + 1));
            int pz = cz + (int) Math.round(Math.sin(hoek) * (straal + 1));
            // Uses the same clamp as the wall, so each fence stands directly on the wall's grass
            // top.
            int top = Math.max(bodem + 5, Math.min(hoogte.applyAsInt(px, pz) - 1, bodem + 7));
            z.zet(px, top + 1, pz, WeideTeken.s(ZingendeWeideFeature.HEK.get()));
            z.zet(px, top + 2, pz, WeideTeken.s(Blocks.LANTERN).setValue(LanternBlock.HANGING, false));
        }

        // Drie pilaren met kristallen, ongeveer gelijk verdeeld buiten de wal
        double start = r.nextDouble() * Math.PI * 2;
        for (int i = 0; i < 3; i++) {
            // Three angles 120 degrees apart from a random start, each shifted by up to ±0.3
            // radians. Radius 18 puts them outside the wall, which ends at 15.
            double hoek = start + i * Math.PI * 2 / 3 + (r.nextDouble() - 0.5) * 0.6;
            int px = cx + (int) Math.round(Math.cos(hoek) * (straal + 5));
            int pz = cz + (int) Math.round(Math.sin(hoek) * (straal + 5));
            // The base is raised to at least bodem+5 when the ground beside the bowl is lower.
            int py = Math.max(bodem + 5, hoogte.applyAsInt(px, pz));
            // The random draws give a height argument of 13 to 22 and a width argument of 1.8 to
            // 2.6. The crystals are placed 3 blocks east of each pillar.
            WeideTeken.pilaar(z, r, px, py, pz, 13 + r.nextInt(10), 1.8 + r.nextDouble() * 0.8, 0.0, 0.0, r.nextInt(3), true, false);
            WeideTeken.kristallen(z, r, px + 3, Math.max(bodem + 6, hoogte.applyAsInt(px + 3, pz)), pz);
        }
    }

    /** POELTJES: drie poelen op verschillende hoogte langs de richting, met sapgoten ertussen, een
     badhuisje opzij, twee pilaren en kristallen. */
    static void poeltjes(WeideTeken.Zet z, IntBinaryOperator hoogte, RandomSource r,
                         int cx, int y0, int cz, Direction dir, Consumer<BlockPos> npc) {
        // dwars is the side axis; the pools line up along dir.
        Direction dwars = dir.getClockWise();

        // Per poel: afstand langs de richting, hoogte boven y0, straal
        int[][] poelen = {{-8, 3, 4}, {0, 0, 5}, {8, -3, 4}};
        // Pool centres sit 8 apart along dir and step down 3 each: y0+3, y0 and y0-3, with radii
        // 4, 5 and 4.
        for (int[] p : poelen) {
            int px = cx + dir.getStepX() * p[0], pz = cz + dir.getStepZ() * p[0];
            int py = y0 + p[1];
            // Only the first pool, which is above y0, gets a mound; the others are dug into the
            // ground by poel.
            if (p[1] > 0) {
                // Verhoogde poel: eerst een heuveltje met aflopende rand eronder
                for (int a = -p[2] - 3; a <= p[2] + 3; a++) {
                    for (int b = -p[2] - 3; b <= p[2] + 3; b++) {
                        double d = Math.sqrt(a * a + b * b);
                        if (d > p[2] + 3) {
                            continue;
                        }
                        // Flat up to d p[2]+0.5, then falling 1.2 per block. For the first pool
                        // (radius 4) at d 6, (6-4.5)*1.2=1.8 is truncated to 1, so the top is
                        // py-2.
                        int top = py - 1 - (int) Math.max(0, (d - p[2] - 0.5) * 1.2);
                        for (int y = y0 - 3; y <= top; y++) {
                            z.zet(px + a, y, pz + b, y == top ? WeideTeken.groen() : WeideTeken.streep(y));
                        }
                    }
                }
            }
            // Passes the radius plus 0.4 and minus 0.3 as the two size arguments.
            WeideTeken.poel(z, r, px, py, pz, p[2] + 0.4, p[2] - 0.3, 2);
        }

        // Sapgoot van drie breed aan het eind van de eerste twee poelen
        for (int i = 0; i < 2; i++) {
            int[] p = poelen[i];
            // The channel sits one block past each pool's far edge along dir, at 1 below that
            // pool's surface. The first is at along -3, height y0+2; the second at along 6, height
            // y0-1.
            int lx = cx + dir.getStepX() * (p[0] + p[2] + 1), lz = cz + dir.getStepZ() * (p[0] + p[2] + 1);
            int ly = y0 + p[1] - 1;
            for (int w = -1; w <= 1; w++) {
                int gx = lx + dwars.getStepX() * w, gz = lz + dwars.getStepZ() * w;
                z.zet(gx, ly, gz, WeideTeken.sap());
                z.zet(gx, ly - 1, gz, WeideTeken.streep(ly - 1));
            }
        }

        // Badhuisje opzij, met de voorkant naar de poelen
        int hx = cx + dwars.getStepX() * 10, hz = cz + dwars.getStepZ() * 10;
        // The house centre is 10 to the side and never below y0. It faces back toward the pools.
        int hy = Math.max(y0, hoogte.applyAsInt(hx, hz));
        badhuisje(z, r, hx, hy, hz, dwars.getOpposite(), npc);

        // Twee pilaren aan de andere kant
        for (int i = 0; i < 2; i++) {
            // The pillars stand 9 blocks on the side opposite the house, near both ends of the
            // row, at along -11 and 12. Only the first gets true as its last argument.
            int along = i == 0 ? -11 : 12;
            int px = cx + dir.getStepX() * along - dwars.getStepX() * 9;
            int pz = cz + dir.getStepZ() * along - dwars.getStepZ() * 9;
            int py = hoogte.applyAsInt(px, pz);
            WeideTeken.pilaar(z, r, px, py, pz, 16 + r.nextInt(12), 2.0 + r.nextDouble(), 0.0, 0.0, 2 + r.nextInt(3), true, i == 0);
        }

        // The crystals are 6 blocks toward the pillar side of the centre, at the structure height
        // y0.
        WeideTeken.kristallen(z, r, cx - dwars.getStepX() * 6, y0, cz - dwars.getStepZ() * 6);
    }

    /** BADHUISJE: klein huisje van 5 bij 5 met een open voorkant, een plaatdak met oortjes, twee
     kleedjes en een hangende lantaarn; de badguh komt in het midden. */
    static void badhuisje(WeideTeken.Zet z, RandomSource r, int x, int y0, int zz,
                          Direction voor, Consumer<BlockPos> npc) {
        // In the local frame, a runs across the house along zij, and b runs front-to-back along
        // voor, with b 2 as the open front.
        Direction zij = voor.getClockWise();
        BlockState planken = WeideTeken.s(ZingendeWeideFeature.PLANKEN.get());
        BlockState stam = WeideTeken.s(ZingendeWeideFeature.GESTRIPT.get());
        BlockState plaat = WeideTeken.s(ZingendeWeideFeature.PLAAT.get());
        BlockState lucht = Blocks.AIR.defaultBlockState();

        // A 5 by 5 footprint. Each column gets clay from y0-4 to y0-2, then planks at y0-1 as the
        // floor.
        for (int a = -2; a <= 2; a++) {
            for (int b = -2; b <= 2; b++) {
                int px = x + zij.getStepX() * a + voor.getStepX() * b;
                int pz = zz + zij.getStepZ() * a + voor.getStepZ() * b;
                for (int y = y0 - 4; y < y0; y++) {
                    z.zet(px, y, pz, WeideTeken.klei());
                }
                z.zet(px, y0 - 1, pz, planken);
                boolean hoek = Math.abs(a) == 2 && Math.abs(b) == 2;
                // The walls are both sides (|a| 2) and the back (b -2). The corners are excluded
                // by hoek and get stripped logs 4 high instead.
                boolean wand = Math.abs(a) == 2 || b == -2;
                for (int y = y0; y <= y0 + 3; y++) {
                    // The only wall cell left open is a == 0 at y0+1, which is the middle of the
                    // back wall, so the back gets a one-block hole at head height.
                    BlockState st = hoek ? stam
                            : wand && b != 2 ? (y == y0 + 1 && a == 0 ? lucht : planken) : lucht;
                    if (b == 2 && !hoek) {
                        // Open voorkant: alleen een bovenplaat als drempel
                        st = y == y0 ? WeideTeken.s(ZingendeWeideFeature.PLAAT.get()).setValue(SlabBlock.TYPE, SlabType.TOP) : lucht;
                    }
                    z.zet(px, y, pz, st);
                }
                // The roof slab spans all 25 cells at y0+4.
                z.zet(px, y0 + 4, pz, plaat); // dak
            }
        }
        // Dak steekt aan de voorkant één blok uit
        for (int a = -2; a <= 2; a++) {
            // An extra row at b 3 lets the roof overhang the open front.
            int px = x + zij.getStepX() * a + voor.getStepX() * 3;
            int pz = zz + zij.getStepZ() * a + voor.getStepZ() * 3;
            z.zet(px, y0 + 4, pz, plaat);
        }

        WeideTeken.oortjes(z, x, y0 + 5, zz, 2, zij.getAxis() == Direction.Axis.X);

        // Twee kleedjes bij de ingang
        for (int a = -1; a <= 1; a += 2) {
            // The carpets go at a -1 (light blue) and a 1 (pink) in the front row, one block above
            // the top-slab threshold.
            int px = x + zij.getStepX() * a + voor.getStepX() * 2;
            int pz = zz + zij.getStepZ() * a + voor.getStepZ() * 2;
            z.zet(px, y0 + 1, pz, WeideTeken.s(a < 0 ? Blocks.LIGHT_BLUE_CARPET : Blocks.PINK_CARPET));
        }

        // The lantern hangs one block behind the centre, at y0+3, just under the roof.
        z.zet(x - voor.getStepX(), y0 + 3, zz - voor.getStepZ(),
                WeideTeken.s(Blocks.LANTERN).setValue(LanternBlock.HANGING, true));
        // The badguh stands at the centre on the plank floor; the callback decides whether it
        // actually spawns.
        npc.accept(new BlockPos(x, y0, zz));
    }

    /** GUHWAND: hoge gebogen wand met een gezicht aan de voorkant, oortjes bovenop, een sapbron opzij
     boven een poel en kristallen. */
    static void guhwand(WeideTeken.Zet z, IntBinaryOperator hoogte, RandomSource r,
                        int cx, int y0, int cz, Direction voor) {
        // u runs along langs across the wall, and v runs backward from the front face to depth 8.
        Direction langs = voor.getClockWise();
        final int breed = 17;
        final int dik = 9;
        final int hoog = 44;
        BlockState lucht = Blocks.AIR.defaultBlockState();

        int[] tops = new int[2 * breed + 1];
        for (int u = -breed; u <= breed; u++) {
            double t = (double) u / breed;
            // Hoogste in het midden, lager naar de zijkanten, met een lichte golf
            int top = y0 + (int) Math.round(hoog * (1 - 0.35 * t * t) + Math.sin(u * 0.45) * 1.5);
            // For example, u 0 gives y0+44. u ±17 gives 44*0.65=28.6 plus sin(±7.65)*1.5≈±1.47, so
            // y0+30 for u 17. The tops array is indexed by u+breed and is reused for the ears and
            // the sap source.
            tops[u + breed] = top;

            // The bend is 0 at the centre, 1 at u ±10 and 3 at the ends. It shifts the whole
            // column forward along voor.
            int boog = (int) Math.round(t * t * 3);
            for (int v = 0; v < dik; v++) {
                int vv = v - boog; // zijkanten buigen naar voren
                int x = cx + langs.getStepX() * u - voor.getStepX() * vv;
                int zz = cz + langs.getStepZ() * u - voor.getStepZ() * vv;
                // Each column reaches down to y0-3 or to one below the local ground, whichever is
                // lower. This way the wall never floats over a dip.
                int onder = Math.min(y0 - 3, hoogte.applyAsInt(x, zz) - 1);
                for (int y = onder; y <= top; y++) {
                    z.zet(x, y, zz, y == top ? WeideTeken.groen() : WeideTeken.streep(y));
                }
                // One draw per column, so the random sequence depends only on the fixed loop
                // order, as the per-chunk replay requires.
                if (r.nextInt(5) == 0) {
                    WeideFeatures.plantje(z, x, top + 1, zz, r);
                }
            }
        }

        // Gezicht op de voorkant: zet een blok op positie (u, y) van het gebogen wandvlak
        int midden = y0 + (int) (hoog * 0.55);
        // Maps (u, y) onto the v 0 front face, including its bend, so the features lie flat on the
        // curve. Here midden is y0+24.
        BiConsumer<int[], BlockState> gezicht = (uy, st) -> {
            int u = uy[0];
            double t = (double) u / breed;
            int boog = (int) Math.round(t * t * 3);
            int x = cx + langs.getStepX() * u + voor.getStepX() * boog;
            int zz = cz + langs.getStepZ() * u + voor.getStepZ() * boog;
            z.zet(x, uy[1], zz, st);
        };
        BlockState zwart = WeideTeken.s(Blocks.BLACK_CONCRETE);
        BlockState wit = WeideTeken.s(Blocks.WHITE_CONCRETE);
        BlockState blos = WeideTeken.s(Blocks.PINK_TERRACOTTA);
        for (int oog = -1; oog <= 1; oog += 2) {
            // The eyes sit at u ±6, centred 3 above midden.
            int ou = oog * 6, oy = midden + 3;
            for (int a = -3; a <= 3; a++) {
                for (int b = -4; b <= 4; b++) {
                    // An ellipse test with half-axes 3.3 across and 4.3 up. Of the 7 by 9 cells
                    // tried, only those inside become black.
                    if (((double) a / 3.3) * ((double) a / 3.3) + ((double) b / 4.3) * ((double) b / 4.3) <= 1) {
                        gezicht.accept(new int[]{ou + a, oy + b}, zwart);
                    }
                }
            }
            // Glimlichtjes in het oog
            gezicht.accept(new int[]{ou - 1, oy + 2}, wit);
            gezicht.accept(new int[]{ou - 2, oy + 2}, wit);
            gezicht.accept(new int[]{ou - 1, oy + 1}, wit);
            gezicht.accept(new int[]{ou + 1, oy - 2}, wit);
            // Blosjes op de wangen
            for (int a = -2; a <= 2; a++) {
                for (int b = -1; b <= 0; b++) {
                    // The cheeks are 5 by 2 pink patches at u ±11, rows midden-2 and midden-1,
                    // outside the eyes.
                    gezicht.accept(new int[]{oog * 11 + a, midden - 1 + b}, blos);
                }
            }
        }
        // Mondje
        int[][] mond = {{-3, 0}, {-2, -1}, {-1, -1}, {0, 0}, {1, -1}, {2, -1}, {3, 0}};
        for (int[] m : mond) {
            // Seven cells at midden-3, with the outer and centre cells one higher than the rest,
            // forming a small w-shaped smile.
            gezicht.accept(new int[]{m[0], midden - 3 + m[1]}, zwart);
        }

        // Oortjes midden op de top
        int topMidden = tops[breed];
        // dik/2 is 4, so the ears sit over the middle of the wall's thickness, at the centre
        // column's top.
        WeideTeken.oortjes(z, cx - voor.getStepX() * (dik / 2), topMidden + 1, cz - voor.getStepZ() * (dik / 2), 10,
                langs.getAxis() == Direction.Axis.X);

        // Sapbron in de voorkant, opzij van het gezicht
        int wu = breed / 2 + 2;
        // wu is 17/2+2=10. Its top is y0+37, from 38.67-1.47 rounded, so wtop is y0+33, and the
        // bend there is 1.
        int wtop = tops[wu + breed] - 4;
        double t = (double) wu / breed;
        int boog = (int) Math.round(t * t * 3);
        int wx = cx + langs.getStepX() * wu + voor.getStepX() * (boog + 1);
        int wz = cz + langs.getStepZ() * wu + voor.getStepZ() * (boog + 1);
        // Goes back one block onto the bent front face itself: the sap replaces a wall block, and
        // the two blocks above it are hollowed out.
        z.zet(wx - voor.getStepX(), wtop, wz - voor.getStepZ(), WeideTeken.sap());
        for (int y = wtop + 1; y <= wtop + 2; y++) {
            z.zet(wx - voor.getStepX(), y, wz - voor.getStepZ(), lucht);
        }
        // Poel voor de wand onder de sapbron
        int px = wx + voor.getStepX() * 3, pz = wz + voor.getStepZ() * 3;
        // The pool lies 3 further out from the sap source, at y0 or lower ground. It is drawn with
        // radius 3.5 for both size arguments.
        WeideTeken.poel(z, r, px, Math.min(y0, hoogte.applyAsInt(px, pz)), pz, 3.5, 3.5, 2);

        // The crystals are at u -10, on the opposite side of the face from the sap source, 4
        // blocks forward of the centre line at y0.
        WeideTeken.kristallen(z, r, cx - langs.getStepX() * 10 + voor.getStepX() * 4, y0,
                cz - langs.getStepZ() * 10 + voor.getStepZ() * 4);
    }
}
