/*
 * Registers two blocks, their items and three world-generation features, and carries out the
 * features: stream and spring-stream paths across the surface, and small cave lakes on a stone
 * floor. Each feature first records water columns in a Plan with zet, then calls controleer, which
 * rejects water that would not be held in and raises lips shared by several cells, and only then
 * writes blocks with plaats. Beekje measures the terrain through a lazily filled 48×48 Kaart,
 * walks a path of single cells scored by slope and heading, widens it and ends it in a pond unless
 * it ran into existing water. Grotmeertje drops to a floor, moves to the lowest floor nearby and
 * fills a connected patch. Both then decorate the bank columns that oevers reports. register must
 * be given the mod event bus before any of the deferred entries exist.
 */
package nl.qualero.guhs.feature.onderwol;

import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.knuffelbad.KnuffelbadFeature;
import nl.qualero.guhs.world.BouwRuimte;

/**
 * Water in de onderwol: kronkel- en bronbeekjes die in een vijver of ander water uitkomen,
 * grotmeertjes op een stenen vloer, en de blokken {@link Bronnetje} en {@link Glinsterriet}.
 */
public final class OnderWolWater {

    /**
     * No instances; every member is static or a nested class.
     */
    private OnderWolWater() {}

    /**
     * Nothing in these registers exists in the game until register(modBus) attaches them to the
     * mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "guhs");

    /**
     * Only part of a block tall and does not hide its neighbours; it gives light level 5 whatever
     * its waterlogged state.
     */
    public static final DeferredBlock<Bronnetje> BRONNETJE = BLOCKS.registerBlock("bronnetje", Bronnetje::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(1f, 4f)
                    .sound(SoundType.WOOL).requiresCorrectToolForDrops().noOcclusion().lightLevel(s -> 5));
    /**
     * Has no collision, can be replaced and is destroyed when pushed; the XZ offset moves it a
     * little per position, which Glinsterriet.getShape follows through getOffset.
     */
    public static final DeferredBlock<Glinsterriet> GLINSTERRIET = BLOCKS.registerBlock("glinsterriet", Glinsterriet::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).noCollision().instabreak()
                    .replaceable().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ)
                    .pushReaction(PushReaction.DESTROY).lightLevel(s -> 3));

    /** Blokken uit dit stuk waar een item voor is — één plek voor register en tabblad. */
    public static final List<DeferredBlock<? extends Block>> BLOCK_ITEMS = List.of(BRONNETJE, GLINSTERRIET);

    static {
        // Each block in BLOCK_ITEMS gets a LoreBlockItem under the same id path; b.get() sits
        // inside the lambda, so the block is only looked up once the item is built.
        for (DeferredBlock<? extends Block> b : BLOCK_ITEMS) {
            ITEMS.registerItem(b.getId().getPath(), p -> new LoreBlockItem(b.get(), p),
                    p -> p.useBlockDescriptionPrefix());
        }
    }

    /**
     * Both features use the Beekje class; the bron flag alone picks the spring-stream rules
     * instead of the meandering ones.
     */
    public static final DeferredHolder<Feature<?>, Beekje> KRONKELBEEKJE =
            FEATURES.register("onderwol_kronkelbeekje", () -> new Beekje(false));
    public static final DeferredHolder<Feature<?>, Beekje> BRONBEEKJE =
            FEATURES.register("onderwol_bronbeekje", () -> new Beekje(true));
    public static final DeferredHolder<Feature<?>, Grotmeertje> GROTMEERTJE =
            FEATURES.register("onderwol_grotmeertje", Grotmeertje::new);

    /** Biomen waar de beekjes in mogen lopen. */
    public static final TagKey<Biome> BEEK_BIOMES = TagKey.create(Registries.BIOME, Guhs.id("onderwol/beekjes"));

    /** De stenen vloer van een grotmeertje. */
    public static final TagKey<Block> LAAGSTEEN = TagKey.create(Registries.BLOCK, Guhs.id("onderwol/laagsteen"));

    /**
     * MIN is the shortest path in cells that is accepted, and LANG plus random.nextInt(EXTRA) is
     * the target length, giving 20 to 35 cells for a meander and 14 to 27 for a spring stream;
     * BRON_VAL is how far a spring stream must drop.
     */
    static final int KRONKEL_MIN = 14, KRONKEL_LANG = 20, KRONKEL_EXTRA = 16;
    static final int BRON_MIN = 9, BRON_LANG = 14, BRON_EXTRA = 14, BRON_VAL = 2;
    /**
     * RIET, GLINSTER and GRAS are summed into thresholds on a single random float in versier: for
     * a meander, below 0.08 gives reed, up to 0.16 glitter reed and up to 0.32 grass. A spring
     * stream lowers only the reed threshold to 0.056, so glitter reed takes the range from 0.056
     * to 0.16.
     */
    static final float RIET = 0.08f, GLINSTER = RIET, GRAS = 0.16f,
            LELIE_BEEK = 0.05f, LELIE_VIJVER = 0.14f;

    /**
     * Call once with the mod event bus; all three registers must be attached so the features can
     * find their blocks.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        FEATURES.register(modBus);
    }

    /**
     * Adds one stack per entry of BLOCK_ITEMS, in list order.
     */
    public static void creative(Consumer<ItemStack> output) {
        for (DeferredBlock<? extends Block> b : BLOCK_ITEMS) output.accept(new ItemStack(b.get()));
    }

    /** Lucht, of iets vervangbaars zonder vloeistof. */
    static boolean leeg(BlockState s) {
        // && binds tighter than ||, so this means air, or a replaceable block with no fluid; a
        // replaceable block holding water does not count as empty.
        return s.isAir() || s.canBeReplaced() && s.getFluidState().isEmpty();
    }

    /** Een vast, heel blok zonder vloeistof. */
    static boolean vast(WorldGenLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // Waterlogged blocks, replaceable blocks and blocks with a partial collision shape all
        // fail this test.
        return !s.isAir() && s.getFluidState().isEmpty() && !s.canBeReplaced()
                && s.isCollisionShapeFullBlock(level, p);
    }

    /** Een bronblok van water. */
    static boolean waterBron(BlockState s) {
        // Only source water counts; a waterlogged block also passes because its fluid state is a
        // water source, while flowing water does not.
        FluidState f = s.getFluidState();
        return f.isSource() && f.is(FluidTags.WATER);
    }

    /** Pak een kolom in één sleutel. */
    static long kol(int x, int z) {
        // x goes in the high 32 bits and z, masked to 32 bits so a negative z does not sign-extend
        // over x, in the low bits; kol(1, -1) is 0x00000001_FFFFFFFF. The shifted x has zero low
        // bits, so the XOR works like an OR.
        return (long) x << 32 ^ (z & 0xFFFFFFFFL);
    }

    // ── De beekjes ──────────────────────────────────────────────────────────────────────────

    /**
     * Een beekje dat over de grond omlaag kronkelt en in een vijver of in ander water uitkomt.
     * <p>
     * Een bronbeekje klimt eerst naar het hoogste punt in de buurt en moet daarna genoeg dalen;
     * een kronkelbeekje begint alleen waar het niet boven de omgeving uitsteekt.
     */
    public static class Beekje extends Feature<NoneFeatureConfiguration> {

        /**
         * Together with the map corner chosen in place, 48 columns cover the origin chunk plus one
         * chunk on every side; RAND keeps paths 7 columns away from each edge.
         */
        private static final int N = 48;      // zijde van de kaart
        private static final int RAND = 7;    // marge binnen de kaart, op elke kant

        /** De vier windstreken. */
        private static final int[][] RICHTINGEN = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

        // Soort van een kolom op de kaart; ONBEKEND is nog niet gemeten.
        private static final byte ONBEKEND = 0, GROND = 1, WATER = 2, ANDERS = 3;

        /**
         * Selects the spring-stream rules: climbing to a peak first, a wider downward range,
         * different costs, a narrower width and a smaller pond.
         */
        private final boolean bron;

        public Beekje(boolean bron) {
            super(NoneFeatureConfiguration.CODEC);
            this.bron = bron;
        }

        /**
         * Soort en hoogte van het oppervlak per kolom, pas gemeten als erom gevraagd wordt.
         * <p>
         * Vanaf de heightmap zakt de meting tot vijf lege blokken omlaag.
         */
        private static final class Kaart {
            final WorldGenLevel level;
            final int x0, z0;        // de hoek van de kaart
            /**
             * Both arrays are indexed as (x - x0) * N + (z - z0); they start at zero, which equals
             * ONBEKEND, so each column is measured only when first asked for. Callers must keep x
             * and z inside the 48×48 square, because cellIndex does not check the bounds.
             */
            final byte[] soort = new byte[N * N];
            final int[] hoogte = new int[N * N];
            final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

            Kaart(WorldGenLevel level, int x0, int z0) {
                this.level = level;
                this.x0 = x0;
                this.z0 = z0;
            }

            /**
             * The square with the RAND margin cut off on each side; place tests this before a cell
             * enters the path, the widening or the pond.
             */
            boolean binnen(int x, int z) {
                return x >= x0 + RAND && x < x0 + N - RAND && z >= z0 + RAND && z < z0 + N - RAND;
            }

            /**
             * Measures the column on first use and caches its kind and height; later calls only
             * compute the index.
             */
            private int cellIndex(int x, int z) {
                int i = (x - x0) * N + (z - z0);
                if (soort[i] == ONBEKEND) {
                    // WORLD_SURFACE_WG is the first free y, so one below it is the top block of
                    // the column.
                    int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                    cursor.set(x, y, z);
                    // Steps past up to five empty blocks such as grass or flowers; after five
                    // steps the block reached is classified whatever it is. Example: top at 70 is
                    // short grass over a ground block at 69, so the height is 69.
                    for (int k = 0; k < 5 && leeg(level.getBlockState(cursor)); k++) cursor.move(Direction.DOWN);
                    BlockState s = level.getBlockState(cursor);
                    hoogte[i] = cursor.getY();
                    // Water source wins; otherwise the block must be in the ground tag and hold no
                    // fluid to be GROND, and anything else is ANDERS.
                    soort[i] = waterBron(s) ? WATER
                            : s.is(OnderWolOppervlak.GROND) && s.getFluidState().isEmpty() ? GROND : ANDERS;
                }
                return i;
            }

            byte soort(int x, int z) { return soort[cellIndex(x, z)]; }

            int hoogteAt(int x, int z) { return hoogte[cellIndex(x, z)]; }
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos origin = context.origin();

            // & ~15 rounds down to the chunk start, negatives included, and 16 more moves one
            // chunk back. Example: origin x = 37 gives x0 = 16, so the map covers x 16..63 and
            // binnen allows 23..56.
            Kaart k = new Kaart(level, (origin.getX() & ~15) - 16, (origin.getZ() & ~15) - 16);

            int x = origin.getX(), z = origin.getZ();
            // The origin lies in the middle chunk, so this lookup stays in the map even though
            // binnen is only checked further down.
            if (k.soort(x, z) != GROND) return false;   // alleen op grond beginnen

            if (bron) {
                // Klim naar het hoogste punt in de buurt.
                for (int stap = 0; stap < 16; stap++) {
                    // Each climbing step looks at the eight surrounding columns and moves to the
                    // highest GROND column that is strictly higher than the current one; the first
                    // of several equal heights is kept.
                    int bx = x, bz = z, bh = k.hoogteAt(x, z);
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            int nx = x + dx, nz = z + dz;
                            // Only columns inside the margin are visited, so the climb cannot
                            // leave the usable square.
                            if (k.binnen(nx, nz) && k.soort(nx, nz) == GROND && k.hoogteAt(nx, nz) > bh) {
                                bx = nx; bz = nz; bh = k.hoogteAt(nx, nz);
                            }
                        }
                    }
                    // At a local peak nothing is higher, so the climb ends before its 16 steps are
                    // used.
                    if (bx == x && bz == z) break;
                    x = bx; z = bz;
                }
            } else {
                // Kronkel: niet meer dan één blok boven het gemiddelde van de omgeving beginnen,
                // en genoeg bruikbare buren nodig.
                int som = 0, n = 0;
                // Eight samples, four on the axes at distance 8 and four on the diagonals at (6,
                // 6), which is about 8.5 away; columns marked ANDERS are left out of the average.
                for (int[] r : new int[][]{{8, 0}, {-8, 0}, {0, 8}, {0, -8}, {6, 6}, {-6, 6}, {6, -6}, {-6, -6}}) {
                    if (k.binnen(x + r[0], z + r[1]) && k.soort(x + r[0], z + r[1]) != ANDERS) {
                        som += k.hoogteAt(x + r[0], z + r[1]);
                        n++;
                    }
                }
                // h * n > som + n is h > average + 1 without division. Example: five samples
                // summing to 350 (average 70) accept a start height of 71 (355 is not above 355)
                // and reject 72 (360 > 355).
                if (n < 5 || k.hoogteAt(x, z) * n > som + n) return false;

            }
            // The origin or the end of the climb may still lie outside the margin, and the biome
            // is sampled at the measured surface height.
            if (!k.binnen(x, z) || !level.getBiome(new BlockPos(x, k.hoogteAt(x, z), z)).is(BEEK_BIOMES)) return false;

            // ── Het pad naar de uitmonding ──────────────────────────────────────────────────
            List<int[]> pad = new ArrayList<>();        // {x, z, waterhoogte, dx, dz}
            // Maps a map cell to its position in pad; it stops the path from revisiting a cell and
            // feeds teDichtBij.
            int[] index = new int[N * N];               // index in pad per cel, of -1
            Arrays.fill(index, -1);
            // Water level of the current cell; it starts at the ground height and can only fall.
            int w = k.hoogteAt(x, z);
            // The walk stops at this length, or earlier when no neighbour is usable or water is
            // reached.
            int doel = bron ? BRON_LANG + random.nextInt(BRON_EXTRA) : KRONKEL_LANG + random.nextInt(KRONKEL_EXTRA);

            // Beginrichting: de helling omlaag, of willekeurig op vlak land.
            double bx = 0, bz = 0;
            // Sums the four directions, each weighted by how far the ground at distance 3 and 6
            // lies below the start, so the vector points downhill. Example: ground east lower by 1
            // at 3 and by 2 at 6 adds 3 to bx.
            for (int[] r : RICHTINGEN) for (int afstand = 3; afstand <= 6; afstand += 3) {
                int nx = x + r[0] * afstand, nz = z + r[1] * afstand;
                if (k.binnen(nx, nz) && k.soort(nx, nz) != ANDERS) {
                    double val = w - k.hoogteAt(nx, nz);
                    bx += r[0] * val;
                    bz += r[1] * val;
                }
            }
            // A vector shorter than 0.1 counts as flat land and gets a random heading; either way
            // only the angle is kept and bx, bz become a unit vector.
            double hoek0 = bx * bx + bz * bz < 0.01 ? random.nextDouble() * Math.PI * 2 : Math.atan2(bz, bx);
            bx = Math.cos(hoek0);
            bz = Math.sin(hoek0);

            // Random phase so streams that start alike still wind differently.
            double fase = random.nextDouble() * Math.PI * 2;   // de golfhoek verschilt van beek tot beek
            // golf is the swing of the heading in radians; the sine argument grows by 1/golfLengte
            // per cell, so one swing takes about 16 cells for a spring stream and about 21 for a
            // meander.
            double golf = bron ? 0.55 : 0.95, golfLengte = bron ? 2.6 : 3.3;

            // Path entries are {x, z, water level, dx, dz}; the first cell has no step, so its
            // direction is 0, 0.
            pad.add(new int[]{x, z, w, 0, 0});
            index[(x - k.x0) * N + (z - k.z0)] = 0;
            boolean samen = false;
            int laagste = w;

            // Each round either appends one cell or leaves the loop.
            while (pad.size() < doel) {
                int[] cur = pad.get(pad.size() - 1);

                // De gewenste richting volgt het momentum, met een golf erop.
                double hoek = Math.atan2(bz, bx) + golf * Math.sin(pad.size() / golfLengte + fase);
                double hx = Math.cos(hoek), hz = Math.sin(hoek);

                int[] beste = null;
                double besteKost = Double.MAX_VALUE;
                boolean besteSamen = false;
                for (int[] r : RICHTINGEN) {
                    int nx = cur[0] + r[0], nz = cur[1] + r[1];
                    // A neighbour is skipped if it is outside the margin, already on the path, or
                    // touches an older part of the path.
                    if (!k.binnen(nx, nz) || index[(nx - k.x0) * N + (nz - k.z0)] >= 0
                            || teDichtBij(index, k, nx, nz, pad.size())) continue;
                    byte s = k.soort(nx, nz);
                    int dh = k.hoogteAt(nx, nz) - cur[2];
                    double kost;
                    boolean meer = false;
                    if (s == WATER) {
                        // Water is accepted only at the current level or up to one block lower
                        // (two for a spring stream). Its cost of -5 beats every ground cell: the
                        // heading penalty plus random noise is below 3.8, so water scores under
                        // -1.2 while ground scores at least -0.4.
                        if (dh > 0 || dh < (bron ? -2 : -1)) continue;
                        kost = -5;   // samenvloeien met ander water gaat voor
                        meer = true;
                    } else if (s == GROND && dh <= 2 && dh >= (bron ? -2 : -1)) {
                        // Ground may rise up to two blocks at a high cost per block, because the
                        // water level does not follow it up and the raised ground is dug out
                        // later. A flat step costs 0.6 or 0, one block down costs -0.4 for a
                        // spring stream and 0.8 for a meander, and two blocks down is allowed only
                        // for a spring stream and costs 0.3.
                        kost = dh > 0 ? dh * (bron ? 3.0 : 2.5)
                                : dh == 0 ? (bron ? 0.6 : 0.0)
                                : dh == -1 ? (bron ? -0.4 : 0.8) : 0.3;
                    } else continue;
                    // Afwijken van de gewenste richting kost extra, met wat toeval erbij.
                    if (!level.getBiome(new BlockPos(nx, k.hoogteAt(nx, nz), nz)).is(BEEK_BIOMES)) continue;
                    // 1 minus the dot product runs from 0 (straight along the heading) to 2
                    // (straight back). Example: with the heading due east, a meander pays 1.6 to
                    // step north and 3.2 to step west, plus up to 0.6 of random noise.
                    kost += (1 - (r[0] * hx + r[1] * hz)) * (bron ? 1.2 : 1.6)
                            + random.nextFloat() * 0.6;
                    if (kost < besteKost) {
                        besteKost = kost;
                        beste = r;
                        besteSamen = meer;
                    }
                }
                // No usable neighbour is left, so the path ends here and the length check below
                // decides.
                if (beste == null) break;   // geen uitweg meer
                int nx = cur[0] + beste[0], nz = cur[1] + beste[1];

                // The water cell itself is not added; samen tells the drawing step to skip the
                // pond.
                if (besteSamen) { samen = true; break; }   // aangesloten op ander water

                // Taking the minimum keeps the water level from ever rising downstream, even where
                // the ground climbs.
                int nw = Math.min(cur[2], k.hoogteAt(nx, nz));

                // The step direction is stored with the cell so the widening step can find the
                // perpendicular.
                pad.add(new int[]{nx, nz, nw, beste[0], beste[1]});
                index[(nx - k.x0) * N + (nz - k.z0)] = pad.size() - 1;
                laagste = Math.min(laagste, nw);
                // Exponential smoothing, 80% old momentum and 20% new step; it is not normalised
                // again because only its angle is used.
                bx = bx * 0.8 + beste[0] * 0.2;
                bz = bz * 0.8 + beste[1] * 0.2;
            }

            // Too short a path means the walk got stuck early, and nothing is placed.
            if (pad.size() < (bron ? BRON_MIN : KRONKEL_MIN)) return false;
            // Een bronbeek moet genoeg dalen, of op ander water uitkomen.
            if (bron && k.hoogteAt(x, z) - laagste < BRON_VAL && !samen) return false;

            // ── Het beekje tekenen ──────────────────────────────────────────────────────────
            Plan plan = new Plan(level);
            // A separate random phase for the width, so width and winding do not line up.
            double breedteFase = random.nextDouble() * Math.PI * 2;
            // Path cells enter the plan first; zet keeps the first entry for a column, so widening
            // and pond cells never overwrite them.
            for (int i = 0; i < pad.size(); i++) {
                int[] c = pad.get(i);
                // Top and bottom are both the water level, so the channel is one block deep; the
                // ground height is at least the water level, and plaats clears anything between
                // them.
                plan.zet(c[0], c[1], c[2], c[2], Math.max(c[2], k.hoogteAt(c[0], c[1])));
            }
            for (int i = 0; i < pad.size(); i++) {
                int[] c = pad.get(i);
                // Period of about 26 cells (2π × 4.1), so the width changes in long smooth
                // stretches.
                double s = Math.sin(i / 4.1 + breedteFase);       // een golvende breedte, niet willekeurig
                // A spring stream stays one wide for its first half and then becomes two wide
                // where s > 0.3. A meander is one wide for three cells, then three wide where s >
                // 0.55, two where s > -0.45 and one otherwise.
                int breedte = bron
                        ? (i < pad.size() / 2 ? 1 : s > 0.3 ? 2 : 1)
                        : (i < 3 ? 1 : s > 0.55 ? 3 : s > -0.45 ? 2 : 1);

                // Dwarsrichting: loodrecht op de stap van deze cel (bij de eerste: van de volgende).
                int[] r = i + 1 < pad.size() ? pad.get(i + 1) : c;
                // The first cell has no step of its own, so it borrows the step into the second
                // cell.
                int dx = i == 0 ? r[3] : c[3], dz = i == 0 ? r[4] : c[4];
                // Turning the step by 90°: a step east (1, 0) gives the cross direction (0, 1).
                int px = -dz, pz = dx;
                // The second column goes to the side given by the sign of s and the third to the
                // opposite side, so a three-wide stretch is centred on the path.
                if (breedte >= 2) breedteCel(plan, k, c[0] + px * (s >= 0 ? 1 : -1), c[1] + pz * (s >= 0 ? 1 : -1), c[2]);
                if (breedte == 3) breedteCel(plan, k, c[0] + px * (s >= 0 ? -1 : 1), c[1] + pz * (s >= 0 ? -1 : 1), c[2]);
            }

            int[] eind = pad.get(pad.size() - 1);

            // Zonder samenvloeiing eindigt de beek in een vijver.
            List<int[]> vijver = new ArrayList<>();
            if (!samen) {
                // Pond radii are 2.0 to 3.2 for a spring stream and 2.4 to 3.6 for a meander; R is
                // the larger radius rounded up.
                double rx = (bron ? 2.0 : 2.4) + random.nextDouble() * 1.2;
                double rz = (bron ? 2.0 : 2.4) + random.nextDouble() * 1.2;
                int R = (int) Math.ceil(Math.max(rx, rz));
                // The centre is pushed R - 1 cells further along the last step, so the pond lies
                // ahead of the mouth. Example: R = 3 and a last step east put the centre two
                // columns east of the end cell.
                int mx = eind[0] + eind[3] * (R - 1), mz = eind[1] + eind[4] * (R - 1);
                for (int dx = -R; dx <= R; dx++) {
                    for (int dz = -R; dz <= R; dz++) {
                        // Distance scaled per axis; 1 is the edge of the ellipse.
                        double d = Math.sqrt(dx / rx * (dx / rx) + dz / rz * (dz / rz));
                        // Columns already planned, so the path and its widening, keep their own
                        // depth.
                        if (d > 1 || !k.binnen(mx + dx, mz + dz) || plan.heeft(mx + dx, mz + dz)) continue;
                        if (k.soort(mx + dx, mz + dz) != GROND) continue;
                        int h = k.hoogteAt(mx + dx, mz + dz);
                        // The pond only covers ground from the end water level up to two blocks
                        // above it, so its surface matches the end of the stream.
                        if (h < eind[2] || h > eind[2] + 2) continue;
                        // In het midden een blok dieper.
                        int bodem = d < 0.5 ? eind[2] - 1 : eind[2];
                        plan.zet(mx + dx, mz + dz, eind[2], bodem, h);
                        vijver.add(new int[]{mx + dx, mz + dz});
                    }
                }
                // With fewer than five pond cells the stream has no real end, and the whole
                // feature is dropped.
                if (vijver.size() < 5) return false;
            }

            // controleer may raise some cells; the box below is computed only after that.
            if (!plan.controleer()) return false;
            int[] kader = plan.kader();
            // The plan's box is widened by 3 on each side, 2 more below and 4 more above; if
            // BouwRuimte reports a building there, nothing is placed.
            if (BouwRuimte.touchesBuilding(level, kader[0] - 3,
                    kader[1] - 2, kader[2] - 3, kader[3] + 3, kader[4] + 4, kader[5] + 3)) return false;

            // Viltkiezel plugs the holes that controleer found; it is also laid under the bed in
            // 60% (spring stream) or 75% of the cells.
            plan.plaats(random, OnderWolFeature.VILTKIEZEL.get().defaultBlockState(), bron ? 0.6f : 0.75f);
            // Decoration runs after the water exists, because it reads the placed blocks.
            versier(level, random, plan, pad, vijver);
            return true;
        }

        /** Of een cel naast een eerder stuk van het pad ligt; de laatste twee stappen tellen niet. */
        private static boolean teDichtBij(int[] index, Kaart k, int x, int z, int lengte) {
            // Checks the 3×3 block around the candidate; the newest two path cells (indices lengte
            // - 2 and lengte - 1) are ignored. Example: with 10 cells, indices 8 and 9 may touch,
            // but 0 to 7 block the move, so a stream never runs alongside or diagonally into
            // itself.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                int ax = x + dx - k.x0, az = z + dz - k.z0;
                if (ax < 0 || az < 0 || ax >= N || az >= N) continue;
                int i = index[ax * N + az];
                if (i >= 0 && i < lengte - 2) return true;
            }
            return false;
        }

        /** Een extra cel naast de beek, alleen op grond tot twee blokken boven het water. */
        private static void breedteCel(Plan plan, Kaart k, int x, int z, int w) {
            // Widening cells take the water level of their path cell, one block deep, and only
            // where the ground is at most two blocks higher, so little digging is needed.
            if (!k.binnen(x, z) || plan.heeft(x, z) || k.soort(x, z) != GROND) return;
            int h = k.hoogteAt(x, z);
            if (h < w || h > w + 2) return;
            plan.zet(x, z, w, w, h);
        }

        /**
         * Places the springs first, then bank gravel and plants, then water lilies; plan, pad and
         * vijver must come from the same place call, after plaats.
         */
        private void versier(WorldGenLevel level, RandomSource random, Plan plan, List<int[]> pad, List<int[]> vijver) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

            BlockState kiezel = OnderWolFeature.VILTKIEZEL.get().defaultBlockState();
            // If the fallback block given here is not a DoublePlantBlock the reed is skipped
            // below, which is why that case is checked.
            BlockState lelie = OnderWolOppervlak.blok("guh_waterlelie", Blocks.LILY_PAD);
            BlockState riet = OnderWolOppervlak.blok("bloesemmeertje_riet", Blocks.TALL_GRASS);
            BlockState gras = OnderWolOppervlak.blok("roze_gras", Blocks.SHORT_GRASS);
            BlockState glinster = GLINSTERRIET.get().defaultBlockState();
            BlockState bronnetje = BRONNETJE.get().defaultBlockState().setValue(Bronnetje.WATERLOGGED, true);
            // The world seed feeds OnderWolOppervlak.hash, so which banks get gravel depends on
            // seed and column, not on this call's random.
            long zaad = level.getSeed();

            // Een bronnetje op de bodem aan de kop van de beek.
            int[] kop = plan.cel(pad.get(0)[0], pad.get(0)[1]);
            // The head's bottom block is water after plaats; the spring replaces it and is
            // waterlogged so the water stays put.
            level.setBlock(p.set(kop[0], kop[3], kop[1]), bronnetje, 2);

            // Soms ook een bronnetje in het diepe deel van de vijver.
            if (!vijver.isEmpty() && random.nextBoolean()) {
                // Among the deep pond cells (bottom below top), the first is taken and each later
                // one replaces it with a one in three chance.
                int[] m = null;
                for (int[] v : vijver) {
                    int[] c = plan.cel(v[0], v[1]);
                    if (c[3] < c[2] && (m == null || random.nextInt(3) == 0)) m = c;
                }
                // m stays null when the pond has no deep cell.
                if (m != null) level.setBlock(p.set(m[0], m[3], m[1]), bronnetje, 2);
            }

            // Each bank column is visited once, with the highest water level next to it.
            for (int[] o : plan.oevers().values()) {
                int x = o[0], z = o[1], w = o[2];
                // Zoek de oevergrond, vlak bij de waterlijn en met lucht erboven.
                int hb = Integer.MIN_VALUE;
                // Scans down from three above to one below the water level for the first block
                // that is not empty.
                for (int y = w + 3; y >= w - 1; y--) {
                    if (!leeg(level.getBlockState(p.set(x, y, z)))) { hb = y; break; }
                }
                // Only ground at the waterline or one block above, which must be a solid full
                // block, gets decoration.
                if (hb < w || hb > w + 1 || !vast(level, p.set(x, hb, z))) continue;
                // Something other than air above the ground means the bank is already covered.
                if (!level.getBlockState(p.set(x, hb + 1, z)).isAir()) continue;

                // Een deel van de oever op waterhoogte wordt viltkiezel.
                BlockState grond = level.getBlockState(p.set(x, hb, z));
                // About half of the banks at water level turn into gravel, chosen by the seed
                // hash; this needs a ground-tag block with a solid block under it.
                if (hb == w && grond.is(OnderWolOppervlak.GROND) && OnderWolOppervlak.hash(zaad, x, z, 29) < 0.5
                        && vast(level, p.set(x, hb - 1, z)))
                    level.setBlock(p.set(x, hb, z), kiezel, 2);

                // From here on p is the air block on top of the bank.
                p.set(x, hb + 1, z);
                // A single draw picks at most one plant per bank.
                float f = random.nextFloat();
                // Bronbeekjes krijgen minder riet.
                if (f < RIET * (bron ? 0.7f : 1)) {
                    // A double plant needs free air two blocks high, and placeAt writes both
                    // halves.
                    if (level.getBlockState(p.above()).isAir() && riet.getBlock() instanceof DoublePlantBlock)
                        DoublePlantBlock.placeAt(level, riet, p.immutable(), 2);
                } else if (f < RIET + GLINSTER) {
                    // The glitter reed goes straight into the air block above the bank.
                    level.setBlock(p, glinster, 2);
                } else if (f < RIET + GLINSTER + GRAS) {
                    level.setBlock(p, gras, 2);
                }
            }

            // Waterlelies vaker op de vijver dan op de beek; niet aan de kop en niet onder een lip.
            Set<Long> inVijver = new HashSet<>();
            // Pond columns are collected as packed keys so the loop below can tell pond from
            // stream.
            for (int[] v : vijver) inVijver.add(kol(v[0], v[1]));

            // Every plan cell is a chance for a water lily: 14% on the pond, 5% on a meander and
            // 2.5% on a spring stream.
            for (int[] c : plan.cellen.values()) {
                float kans = inVijver.contains(kol(c[0], c[1])) ? LELIE_VIJVER : LELIE_BEEK * (bron ? 0.5f : 1f);
                // c == kop works by reference, since cel returns the array stored in the plan.
                // Cells under or at a lip are skipped because their water flows.
                if (c == kop || random.nextFloat() >= kans || plan.onderLip(c[0], c[1])) continue;
                // The lily sits on the water surface only if the block above is air.
                if (level.getBlockState(p.set(c[0], c[2] + 1, c[1])).isAir())
                    level.setBlock(p, lelie, 2);
            }
        }
    }

    // ── De grotmeertjes ─────────────────────────────────────────────────────────────────────

    /** Grenzen voor de hoogte van de vloer van een grotmeertje. */
    static final int GROT_MIN_Y = 14, GROT_MAX_Y = 60;

    /**
     * Een meertje op een vloer van {@link #LAAGSTEEN} in een grot, met lichtmos en
     * paddenstoelen op de oever en soms een bronnetje in het midden.
     */
    public static class Grotmeertje extends Feature<NoneFeatureConfiguration> {
        /**
         * No configuration; all sizes are picked in place.
         */
        public Grotmeertje() { super(NoneFeatureConfiguration.CODEC); }

        /**
         * Starts in air, drops to a floor, moves to the lowest floor nearby, then fills an
         * irregular ellipse into the floor and keeps only the part connected to its centre.
         */
        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos origin = context.origin();
            // Alleen beginnen in lucht.
            if (!level.getBlockState(origin).isAir()) return false;

            // ── Zak tot op de vloer ─────────────────────────────────────────────────────────
            BlockPos.MutableBlockPos p = origin.mutable();
            // Drops at most 16 blocks through air; p ends on the lowest air block.
            for (int i = 0; i < 16 && level.getBlockState(p.below()).isAir(); i++) p.move(Direction.DOWN);
            // The floor right below must be a solid block of the laagsteen tag, or nothing
            // happens.
            if (!vloer(level, p.getX(), p.getY() - 1, p.getZ())) return false;
            // L is the height of the floor block; the lake surface is later placed at L itself, so
            // the lake is sunk into the floor.
            int x = p.getX(), z = p.getZ(), L = p.getY() - 1;

            // ── Zoek het laagste punt in de buurt ─────────────────────────────────────────
            for (int stap = 0; stap < 8; stap++) {
                // Up to eight steps; each moves to the lowest floor among the four neighbours and
                // stops when no neighbour is strictly lower.
                int bx = x, bz = z, bl = L;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int nx = x + d.getStepX(), nz = z + d.getStepZ();
                    if (!level.getBlockState(p.set(nx, L + 1, nz)).isAir()) continue;
                    // A neighbour is only tried if it is open at L + 1; the drop then falls
                    // through air down to a floor at most four blocks below L.
                    int y = L + 1;
                    while (y > L - 3 && level.getBlockState(p.set(nx, y - 1, nz)).isAir()) y--;
                    // Example: air at L and L - 1 and stone at L - 2 make that floor two lower,
                    // and the step is taken if the stone is laagsteen.
                    if (y - 1 < bl && vloer(level, nx, y - 1, nz)) {
                        bx = nx;
                        bz = nz;
                        bl = y - 1;
                    }
                }
                // No lower neighbour means the lowest point is reached.
                if (bx == x && bz == z) break;
                x = bx;
                z = bz;
                L = bl;
            }
            // The final floor must lie between y 14 and 60 and within nine columns of the origin
            // on each axis.
            if (L < GROT_MIN_Y || L > GROT_MAX_Y || Math.abs(x - origin.getX()) > 9
                    || Math.abs(z - origin.getZ()) > 9) return false;

            // ── Geen andere vloeistof dan water in de buurt ─────────────────────────────────
            for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++)
                for (int y = L - 2; y <= L + 3; y++) {
                    // Searches a 13×13 area from L - 2 to L + 3; any fluid other than water, such
                    // as lava, cancels the lake.
                    FluidState f = level.getBlockState(p.set(x + dx, y, z + dz)).getFluidState();
                    if (!f.isEmpty() && !f.is(FluidTags.WATER)) return false;
                }

            // ── Vul meertje ────────────────────────────────────────────────────────────
            double rx = 2.0 + random.nextDouble() * 2.2, rz = 2.0 + random.nextDouble() * 2.2;
            // Radii run from 2.0 to just under 4.2, and R bounds the square that is scanned.
            int R = (int) Math.ceil(Math.max(rx, rz));
            Plan plan = new Plan(level);
            long zaad = level.getSeed();

            for (int dx = -R; dx <= R; dx++) {
                for (int dz = -R; dz <= R; dz++) {
                    int cx = x + dx, cz = z + dz;
                    // A hash of seed and column is added to the distance, so the shore is ragged
                    // but the same for the same seed.
                    double d = Math.sqrt(dx / rx * (dx / rx) + dz / rz * (dz / rz))
                            + OnderWolOppervlak.hash(zaad, cx, cz, 31) * 0.18;   // wazige rand, geen zuivere ellips
                    // A lake cell needs laagsteen at exactly L with air on top, so steps in the
                    // floor are left out.
                    if (d > 1 || !vloer(level, cx, L, cz)
                            || !level.getBlockState(p.set(cx, L + 1, cz)).isAir()) continue;
                    // Two deep only where the block two below is solid, because controleer needs a
                    // solid block under each bottom.
                    int bodem = d < 0.5 && vast(level, p.set(cx, L - 2, cz)) ? L - 1 : L;
                    // Top and ground height are both L, so plaats digs nothing above the water.
                    plan.zet(cx, cz, L, bodem, L);
                }
            }
            // Alleen het deel dat met het midden verbonden is blijft.
            Set<Long> verbonden = new HashSet<>();
            ArrayDeque<long[]> rij = new ArrayDeque<>();
            // If the centre did not qualify, nothing is connected, retainAll empties the plan and
            // the size check fails.
            if (plan.heeft(x, z)) {
                rij.add(new long[]{x, z});
                verbonden.add(kol(x, z));
            }
            // Breadth-first fill over the four horizontal neighbours, starting at the centre.
            while (!rij.isEmpty()) {
                long[] c = rij.poll();
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int nx = (int) c[0] + d.getStepX(), nz = (int) c[1] + d.getStepZ();
                    if (plan.heeft(nx, nz) && verbonden.add(kol(nx, nz))) rij.add(new long[]{nx, nz});
                }
            }
            // retainAll on the key view removes cells from the map itself.
            plan.cellen.keySet().retainAll(verbonden);
            // At least four connected cells, and the water must be held in.
            if (plan.cellen.size() < 4 || !plan.controleer()) return false;

            // ── Aankleden ──────────────────────────────────────────────────────────────
            BlockState lichtmosblok = OnderWolFeature.LICHTMOSBLOK.get().defaultBlockState();
            // Holes in the shore are filled with light-moss block, and 45% of the cells get gravel
            // under the bed.
            plan.plaats(random, lichtmosblok, 0.45f);
            BlockState lichtmos = OnderWolFeature.LICHTMOS.get().defaultBlockState();
            BlockState paddenstoel = OnderWolFeature.GLINSTERPADDENSTOEL.get().defaultBlockState();
            // The shore gets moss blocks on the ground and small plants on top of it.
            for (int[] o : plan.oevers().values()) {
                int x2 = o[0], z2 = o[1];
                p.set(x2, L, z2);
                // A shore column is used only when its block at L is solid with air above it.
                if (!vast(level, p) || !level.getBlockState(p.set(x2, L + 1, z2)).isAir()) continue;
                // Only laagsteen becomes a light-moss block, with a 45% chance.
                if (level.getBlockState(p.set(x2, L, z2)).is(LAAGSTEEN) && random.nextFloat() < 0.45f)
                    level.setBlock(p, lichtmosblok, 2);
                // Independent draw: 45% light moss, 13% glitter mushroom, otherwise nothing.
                float f = random.nextFloat();
                if (f < 0.45f) level.setBlock(p.set(x2, L + 1, z2), lichtmos, 2);
                else if (f < 0.58f) level.setBlock(p.set(x2, L + 1, z2), paddenstoel, 2);
            }

            // Soms een bronnetje op de bodem in het midden.
            if (random.nextFloat() < 0.30f) {
                // The centre is in the plan here, since every kept cell is connected to it and the
                // plan is not empty.
                int[] m = plan.cel(x, z);
                // Placed at the bottom of the centre column, replacing water, and waterlogged so
                // the water stays.
                level.setBlock(p.set(m[0], m[3], m[1]), BRONNETJE.get().defaultBlockState()
                        .setValue(Bronnetje.WATERLOGGED, true), 2);
            }
            return true;
        }

        /**
         * A floor is a solid full block that is also in the laagsteen tag.
         */
        private static boolean vloer(WorldGenLevel level, int x, int y, int z) {
            BlockPos p = new BlockPos(x, y, z);
            return vast(level, p) && level.getBlockState(p).is(LAAGSTEEN);
        }
    }

    /**
     * Een klein bronnetje. Droog glinstert het af en toe; onder water borrelt het,
     * en aan het wateroppervlak erboven komen belletjes en glinstering op.
     */
    public static class Bronnetje extends Block implements SimpleWaterloggedBlock {

        /**
         * Used by codec(), which the block system requires.
         */
        public static final MapCodec<Bronnetje> CODEC = simpleCodec(Bronnetje::new);
        public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
        /**
         * 14 by 14 pixels wide and 5 high, centred in the block.
         */
        private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 5, 15);

        public Bronnetje(BlockBehaviour.Properties properties) {
            super(properties);
            // Starts dry; placement and world generation set waterlogged when needed.
            registerDefaultState(stateDefinition.any().setValue(WATERLOGGED, false));
        }

        @Override
        protected MapCodec<? extends Bronnetje> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(WATERLOGGED);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                CollisionContext context) {
            return SHAPE;
        }

        @Nullable
        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // Fluids.WATER is the source fluid, so placing into flowing water leaves the block
            // dry.
            return defaultBlockState().setValue(WATERLOGGED,
                    context.getLevel().getFluidState(context.getClickedPos()).getType() == Fluids.WATER);
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
            // While waterlogged, a water tick is scheduled on each shape update so the water
            // around it keeps flowing.
            if (state.getValue(WATERLOGGED)) ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
            return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
        }

        @Override
        protected FluidState getFluidState(BlockState state) {
            // A waterlogged spring reports a still water source; this is why waterBron and
            // controleer treat it as water.
            return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            double x = pos.getX() + 0.5, z = pos.getZ() + 0.5;
            // Dry: a single glitter particle on one call in four, then nothing more.
            if (!state.getValue(WATERLOGGED)) {
                if (random.nextInt(4) == 0)
                    level.addParticle(KnuffelbadFeature.GLINSTERING.get(),
                            x + (random.nextDouble() - 0.5) * 0.6, pos.getY() + 0.4,
                            z + (random.nextDouble() - 0.5) * 0.6, 0, 0.01, 0);
                return;
            }
            // Two bubbles per call, rising at 0.12 to 0.18 per tick.
            for (int i = 0; i < 2; i++)
                level.addParticle(ParticleTypes.BUBBLE,
                        x + (random.nextDouble() - 0.5) * 0.4, pos.getY() + 0.35,
                        z + (random.nextDouble() - 0.5) * 0.4, 0, 0.12 + random.nextDouble() * 0.06, 0);

            // Zoek het wateroppervlak boven het bronnetje, hoogstens vijf blokken hoger.
            BlockPos.MutableBlockPos p = pos.mutable();
            // Counts water blocks above the spring; p ends on the first block that is not water.
            // Example: spring at 60, water at 61 and 62, air at 63 gives diep 2 and a surface y of
            // 63.02.
            int diep = 0;
            while (diep < 5 && level.getFluidState(p.move(Direction.UP)).is(FluidTags.WATER)) diep++;
            // Five or more water blocks, or a solid block above the water, means no surface
            // effects.
            if (diep >= 5 || !level.getBlockState(p).isAir()) return;   // geen open oppervlak, geen opborrel
            // Particles start just above the water surface.
            double y = p.getY() + 0.02;   // net boven het wateroppervlak
            if (random.nextInt(3) == 0)
                level.addParticle(KnuffelbadFeature.ZEEPBELLETJE.get(),
                        x + (random.nextDouble() - 0.5) * 0.5, y,
                        z + (random.nextDouble() - 0.5) * 0.5, 0, 0.015, 0);
            if (random.nextInt(3) == 0)
                level.addParticle(KnuffelbadFeature.GLINSTERING.get(),
                        x + (random.nextDouble() - 0.5) * 1.2, y + 0.1 + random.nextDouble() * 0.5,
                        z + (random.nextDouble() - 0.5) * 1.2, 0, 0.01, 0);
            // Af en toe een zacht geborrel.
            if (random.nextInt(140) == 0)
                level.playLocalSound(x, y, z, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT,
                        SoundSource.BLOCKS, 0.25f, 1.3f + random.nextFloat() * 0.3f, false);
        }
    }

    /** Glinsterend riet langs de oevers; groeit op een stevige bovenkant. */
    public static class Glinsterriet extends VegetationBlock {
        public static final MapCodec<Glinsterriet> CODEC = simpleCodec(Glinsterriet::new);
        /**
         * A 10-pixel-wide column 14 pixels high, centred; getShape moves it by the block's offset.
         */
        private static final VoxelShape SHAPE = Block.column(10, 0, 14);

        public Glinsterriet(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends VegetationBlock> codec() {
            return CODEC;
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            // Needs a sturdy top face on the block below, whatever that block is.
            return state.isFaceSturdy(level, pos, Direction.UP);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                CollisionContext context) {
            // Keeps the outline on the randomly offset model.
            return SHAPE.move(state.getOffset(pos));
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // One call in seven gives a glitter particle over the middle part of the block.
            if (random.nextInt(7) == 0)
                level.addParticle(KnuffelbadFeature.GLINSTERING.get(),
                        pos.getX() + 0.2 + random.nextDouble() * 0.6, pos.getY() + 0.5 + random.nextDouble() * 0.5,
                        pos.getZ() + 0.2 + random.nextDouble() * 0.6, 0, 0.008, 0);
        }
    }

    /** Blokitem met een extra grijze regel tooltiptekst ({@code .lore}). */
    static class LoreBlockItem extends BlockItem {
        LoreBlockItem(Block block, Item.Properties properties) {
            super(block, properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                Consumer<Component> tooltip, TooltipFlag flag) {
            // The key is the description id with ".lore" added; the grey line is always added,
            // whatever the tooltip flag.
            tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Een plan van watercellen dat eerst gecontroleerd en daarna in één keer geplaatst wordt.
     */
    static final class Plan {

        final WorldGenLevel level;
        /**
         * Array layout {x, z, water top, water bottom, ground height}. Insertion order is kept, so
         * iteration and the random draws tied to it follow the order of the zet calls.
         */
        final Map<Long, int[]> cellen = new LinkedHashMap<>();    // {x, z, waterspiegel, bodem, grondhoogte}
        /**
         * Keyed by packed position, so a hole seen from several cells is filled once.
         */
        final Map<Long, BlockPos> vullingen = new HashMap<>();    // gaten in de oever die dicht moeten
        // Cellen waar het water over de rand naar lager water loopt.
        final Set<Long> lippen = new HashSet<>();

        /**
         * at and vastAt share this cursor, so a position taken from it must not be kept.
         */
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        Plan(WorldGenLevel level) { this.level = level; }

        boolean heeft(int x, int z) { return cellen.containsKey(kol(x, z)); }

        /**
         * Returns the stored array itself; changing it, as controleer does, changes the plan.
         */
        @Nullable
        int[] cel(int x, int z) { return cellen.get(kol(x, z)); }

        void zet(int x, int z, int top, int bottom, int h) {
            // The first entry for a column wins; later calls for the same column do nothing.
            cellen.putIfAbsent(kol(x, z), new int[]{x, z, top, bottom, h});
        }

        BlockState at(int x, int y, int z) { return level.getBlockState(cursor.set(x, y, z)); }

        boolean vastAt(int x, int y, int z) { return vast(level, cursor.set(x, y, z)); }

        /**
         * Of het water overal ingesloten is. Een lip die door meerdere cellen gedeeld wordt,
         * wordt zelf verhoogd, waarna opnieuw gecontroleerd wordt (hoogstens tien rondes).
         */
        boolean controleer() {
            // Each round checks every cell; if shared lips were raised, the next round checks the
            // new heights again.
            for (int ronde = 0; ronde < 10; ronde++) {
                // Holes and lips are rebuilt each round, so only the last round's results reach
                // plaats.
                vullingen.clear();
                lippen.clear();
                Map<Long, Integer> lipTelling = new HashMap<>();
                Map<Long, Boolean> lipEigen = new HashMap<>();   // of de lip een cel van het plan is

                for (int[] c : cellen.values()) {
                    int x = c[0], z = c[1], top = c[2], bottom = c[3];
                    // Every column needs a solid full block right under its bottom water.
                    if (!vastAt(x, bottom - 1, z)) return false;

                    // Every water height of the column is checked against its four neighbours.
                    for (int y = bottom; y <= top; y++) {
                        for (Direction d : Direction.Plane.HORIZONTAL) {
                            int nx = x + d.getStepX(), nz = z + d.getStepZ();
                            int[] n = cel(nx, nz);
                            // The neighbour holds water at this height too, so the water joins up.
                            if (n != null && n[3] <= y && y <= n[2]) continue;   // hetzelfde meer

                            // A planned neighbour with a lower surface: water may spill over only
                            // at the top and may drop at most two blocks. The spill point is
                            // counted by the neighbour's position at this y, and this cell becomes
                            // a lip.
                            if (n != null && n[2] < y) {
                                // Lagere buurcel: alleen aan de top en hoogstens twee blokken lager.
                                if (y != top || y - n[2] > 2) return false;
                                // Keys include y, so two cells with the same top spilling into one
                                // lower cell share a key and count 2.
                                long k = BlockPos.asLong(nx, y, nz);
                                lipTelling.merge(k, 1, Integer::sum);
                                lipEigen.put(k, true);
                                lippen.add(kol(x, z));
                                continue;
                            }
                            // A planned neighbour whose water starts above this height must be a
                            // solid wall here.
                            if (n != null) {
                                if (!vastAt(nx, y, nz)) return false;
                                continue;
                            }

                            // Unplanned neighbour: a solid block or a water source holds the
                            // water.
                            BlockState s = at(nx, y, nz);
                            // A waterlogged block passes as a water source, since its fluid state
                            // is one.
                            if (vastAt(nx, y, nz) || waterBron(s)) continue;   // een muur of een echte bron

                            // Only at the top may an open side be accepted, either as an outflow
                            // or as a hole to fill.
                            if (y == top && leeg(s)) {
                                // Open rand aan de top: uitloop naar bestaand water, of een gat om te dichten.
                                BlockState b = at(nx, y - 1, nz);
                                // An outflow needs a water source right below the open block, or
                                // an empty block over a water source two below.
                                if (waterBron(b)
                                        || leeg(b) && b.getFluidState().isEmpty() && waterBron(at(nx, y - 2, nz))) {
                                    // Outflows into the same outside spot are counted too; marked
                                    // false because they are not plan cells.
                                    long k = BlockPos.asLong(nx, y, nz);
                                    lipTelling.merge(k, 1, Integer::sum);
                                    lipEigen.putIfAbsent(k, false);
                                    lippen.add(kol(x, z));
                                    continue;
                                }
                                // An open block with solid ground under it becomes a hole that
                                // plaats fills with the bank block.
                                if (vastAt(nx, y - 1, nz)) {
                                    vullingen.put(BlockPos.asLong(nx, y, nz), new BlockPos(nx, y, nz));
                                    continue;
                                }
                            }
                            // Any other open side would let the water run away, so the whole plan
                            // fails.
                            return false;
                        }
                    }
                    // The two blocks above the top may hold fluid only where they are still ground
                    // that plaats clears (y up to the ground height).
                    for (int y = top + 1; y <= top + 2; y++) {
                        // Fluid in the column above the surface past the ground height would end
                        // up on top of the new water.
                        if (!at(x, y, z).getFluidState().isEmpty() && y > c[4]) return false;
                        for (Direction d : Direction.Plane.HORIZONTAL) {
                            int nx = x + d.getStepX(), nz = z + d.getStepZ();
                            int[] n = cel(nx, nz);
                            // Geen vloeistof vlak boven het water, behalve in het plan zelf.
                            if (n != null && n[3] <= y && y <= n[2]) continue;
                            // Fluid beside those two layers is allowed only as the water of a
                            // planned cell whose column covers that height.
                            if (!at(nx, y, nz).getFluidState().isEmpty()) return false;
                        }
                    }
                }

                // Een lip die door twee of meer cellen gedeeld wordt, wordt zelf verhoogd.
                boolean verhoogd = false;
                // A spill point counted twice or more is raised instead of left as a shared lip.
                for (Map.Entry<Long, Integer> e : lipTelling.entrySet()) {
                    if (e.getValue() < 2) continue;
                    // A shared outflow into a spot outside the plan cannot be raised, so the plan
                    // fails.
                    if (!lipEigen.get(e.getKey())) return false;
                    BlockPos lip = BlockPos.of(e.getKey());
                    int[] c = cel(lip.getX(), lip.getZ());
                    // Top and bottom rise together, so the raised cell keeps its depth. Example: a
                    // cell at 62 next to two cells spilling at 63 moves to 63, and the next round
                    // checks it again.
                    c[2]++;
                    c[3]++;
                    verhoogd = true;
                }
                // A round with nothing raised means every column is held in.
                if (!verhoogd) return true;
            }
            // Still raising after ten rounds counts as a failure.
            return false;
        }

        /** {minX, minY, minZ, maxX, maxY, maxZ} van het plan. */
        int[] kader() {
            // The starting values stay in place for an empty plan; both callers only use a plan
            // that has cells.
            int[] k = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            for (int[] c : cellen.values()) {
                k[0] = Math.min(k[0], c[0]);
                // The lowest y is the solid block under the deepest bottom.
                k[1] = Math.min(k[1], c[3] - 1);
                k[2] = Math.min(k[2], c[1]);
                k[3] = Math.max(k[3], c[0]);
                // The top of the box is two above the higher of the water surface and the ground.
                k[4] = Math.max(k[4], Math.max(c[2], c[4]) + 2);
                k[5] = Math.max(k[5], c[1]);
            }
            return k;
        }

        void plaats(RandomSource random, BlockState bank, float kiezelBed) {
            // Order matters: ground is cleared, then holes are filled, then water goes in, and
            // only then are lips ticked.
            BlockState lucht = Blocks.AIR.defaultBlockState();
            BlockState water = Blocks.WATER.defaultBlockState();
            BlockState kiezel = OnderWolFeature.VILTKIEZEL.get().defaultBlockState();

            for (int[] c : cellen.values()) {
                int x = c[0], z = c[1], top = c[2];
                // Digs out the ground above the water surface up to the measured ground height,
                // which lowers a channel through raised ground.
                for (int y = top + 1; y <= c[4]; y++)
                    level.setBlock(cursor.set(x, y, z), lucht, 2);
                // Above that, up to four replaceable blocks such as plants are cleared; air or a
                // solid block ends the clearing.
                for (int y = Math.max(top, c[4]) + 1; y <= Math.max(top, c[4]) + 4; y++) {
                    BlockState s = at(x, y, z);
                    // s.isAir() stops at open air, and !leeg(s) stops at solid blocks.
                    if (s.isAir() || !leeg(s)) break;
                    level.setBlock(cursor.set(x, y, z), lucht, 2);
                }
            }
            // Holes are filled before the water is placed, so no water leaks through them.
            for (BlockPos v : vullingen.values()) {
                // Vervangbaar spul boven een opvulling gaat weg.
                BlockState boven = at(v.getX(), v.getY() + 1, v.getZ());
                // A replaceable block on the hole is removed first, so no plant is left floating
                // over the bank block.
                if (!boven.isAir() && leeg(boven)) level.setBlock(cursor.set(v.getX(), v.getY() + 1, v.getZ()), lucht, 2);
                level.setBlock(v, bank, 2);
            }
            // The random draw happens for every cell in order, whether or not gravel is placed.
            for (int[] c : cellen.values()) {
                int x = c[0], z = c[1];
                // Gravel under the bed only where the block two below is solid, so it has support.
                if (random.nextFloat() < kiezelBed && vastAt(x, c[3] - 2, z))
                    level.setBlock(cursor.set(x, c[3] - 1, z), kiezel, 2);
                // Water fills each column from bottom to top, replacing springs or gravel placed
                // before only where versier writes later.
                for (int y = c[3]; y <= c[2]; y++)
                    level.setBlock(cursor.set(x, y, z), water, 2);
            }
            // Laat het water over de lippen stromen.
            for (long l : lippen) {
                // Each lip is a plan cell; a zero-delay water tick at its surface lets the water
                // spill over the edge.
                int[] c = cellen.get(l);
                level.scheduleTick(new BlockPos(c[0], c[2], c[1]), Fluids.WATER, 0);
            }
        }

        /** Aangrenzende kolommen buiten het plan, met de hoogste waterspiegel ernaast. */
        Map<Long, int[]> oevers() {
            // Insertion order follows the cell order, and each value is {x, z, highest water top
            // next to it}.
            Map<Long, int[]> out = new LinkedHashMap<>();
            for (int[] c : cellen.values()) for (Direction d : Direction.Plane.HORIZONTAL) {
                int nx = c[0] + d.getStepX(), nz = c[1] + d.getStepZ();
                if (heeft(nx, nz)) continue;
                int[] oud = out.get(kol(nx, nz));
                // When a column borders several cells, the one with the highest surface wins.
                if (oud == null || oud[2] < c[2]) out.put(kol(nx, nz), new int[]{nx, nz, c[2]});
            }
            return out;
        }

        /** Of een buurcel hoger water heeft, of de cel zelf een lip is. */
        boolean onderLip(int x, int z) {
            // x and z must be a plan cell; c is used without a null check.
            int[] c = cel(x, z);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int[] n = cel(x + d.getStepX(), z + d.getStepZ());
                if (n != null && n[2] > c[2]) return true;
            }
            // A cell that spills over its own edge counts as under a lip too.
            return lippen.contains(kol(x, z));
        }
    }
}
