/*
 * Builds a branching plant from two blocks: a pipe-like stem (Plant) and a growing top (Bloem),
 * plus static helpers that grow a whole plant in one call. Both blocks check their support in
 * canSurvive. When a neighbour change removes that support, updateShape schedules a tick one tick
 * later, and that tick destroys the block with drops. A Bloem grows on random ticks: it moves up
 * and turns its old cell into stem, branches sideways, or is set to its final age. Every stem cell
 * gets its six connection flags from stam, which relies on deel and the GROND tag. groei and tak
 * build a complete plant recursively and finish each branch with a fully grown top.
 */
package nl.qualero.guhs.feature.einde2.biomes;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.block.Draaien;

/**
 * Knabbelkoor: een buisvormige plant ({@link Plant}) met een groeiende bloem
 * ({@link Bloem}) als top, plus de logica om een hele koor te laten groeien.
 */
public final class Knabbelkoor {

    /**
     * Tag for blocks that count as ground: a Bloem or Plant standing on one survives, a stem gets
     * a DOWN connection to one, and a top standing directly on one always tries to grow up.
     */
    public static final TagKey<Block> GROND = TagKey.create(Registries.BLOCK, Guhs.id("einde2/biomes_koorgrond"));

    /**
     * Fetched through the registry holder on each call; canSurvive, stam and deel use it to
     * recognise stem cells.
     */
    private static Block plant() {
        return E2BiomesFeature.KNABBELKOORPLANT.get();
    }

    private static Block bloem() {
        return E2BiomesFeature.KNABBELKOORBLOEM.get();
    }

    /** De groeiende top van de koor; valt af als hij geen steun meer heeft. */
    public static class Bloem extends Block implements BonemealableBlock {

        public static final MapCodec<Bloem> CODEC = simpleCodec(Bloem::new);

        /**
         * Ranges 0 to 5; moving up keeps the age, each sideways branch adds one, and DOOD is the
         * end value.
         */
        public static final IntegerProperty AGE = BlockStateProperties.AGE_5;

        /** Een helemaal gegroeide koor-bloem. */
        public static final int DOOD = 5;

        // steunvorm: een kolom van 14 breed, van 0 tot 15 hoog
        private static final VoxelShape STEUN = column(14.0, 0.0, 15.0);

        /**
         * New tops start at age 0 unless groeiStap, zet or tak set another age.
         */
        public Bloem(Properties properties) {
            super(properties);
            this.registerDefaultState(
                    this.stateDefinition.any().setValue(AGE, 0));
        }

        @Override
        protected MapCodec<Bloem> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(AGE);
        }

        /**
         * Survives on stem or ground below; otherwise only with air below and exactly one
         * horizontal stem neighbour, the other three sides being air. Example: stem to the north
         * and air elsewhere survives; stem to the north and east fails; stone to the west fails.
         */
        @Override
        protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            BlockState onder = level.getBlockState(pos.below());
            if (onder.is(plant()) || onder.is(GROND))
                return true;
            if (!onder.isAir())
                return false;
            // in de lucht: alleen aan precies één stam-deel opzij, verder niets ernaast
            boolean een = false;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockState naast = level.getBlockState(pos.relative(d));
                if (naast.is(plant())) {
                    if (een)
                        return false;
                    een = true;
                } else if (!naast.isAir()) {
                    return false;
                }
            }
            return een;
        }

        @Override
        protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
            BlockPos pos = hit.getBlockPos();
            // Only on the server, and only when the projectile may interact at this spot and may
            // break blocks; the block drops its loot and the projectile is passed as the breaker.
            if (level instanceof ServerLevel server && projectile.mayInteract(server, pos) && projectile.mayBreak(server))
                level.destroyBlock(pos, true, projectile);
        }

        // --- groeien, fase voor fase ---

        @Override
        protected boolean isRandomlyTicking(BlockState state) {
            // Tops at DOOD get no random ticks, so a finished top never grows again through
            // randomTick.
            return state.getValue(AGE) < DOOD;
        }

        /**
         * Other blocks test their support against this narrower shape instead of the full cube.
         */
        @Override
        public VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
            return STEUN;
        }

        /**
         * Reached through the tick that updateShape schedules; survival is checked again because
         * the neighbours may have changed during that one-tick delay.
         */
        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // breek af zodra de steun weg is
            if (!state.canSurvive(level, pos))
                level.destroyBlock(pos, true);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // The boolean result is ignored here; only direct callers of groeiStap use it.
            groeiStap(state, level, pos, random);
        }

        /**
         * Eén groeistap: omhoog als dat mag, anders zijwaarts vertakken of
         * uitgroeien. Geeft terug of er iets gebeurde.
         */
        public boolean groeiStap(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            BlockPos boven = pos.above();
            int leeftijd = state.getValue(AGE);
            // Returns false without changing anything when the top is finished, the cell above is
            // taken, or that cell is above the build limit.
            if (leeftijd >= DOOD || !level.isEmptyBlock(boven) || boven.getY() > level.getMaxY())
                return false;

            boolean omhoog = false;
            boolean opGrond = false; // staat de stam eronder op de grond?
            BlockState onder = level.getBlockState(pos.below());
            if (onder.is(GROND))
                omhoog = true;
            else if (onder.is(plant())) {
                // tel de stamhoogte eronder: een korte stam groeit altijd door,
                // een langere steeds minder vaak (op de grond wat vaker)
                int hoogte = 1;
                // Walks down at most six more cells, so hoogte stops at 7; opGrond is set only
                // when the first non-stem cell below the stem is ground, and stays false if the
                // loop runs out.
                for (int i = 0; i < 6; i++) {
                    BlockState s = level.getBlockState(pos.below(hoogte + 1));
                    if (s.is(plant())) { hoogte++; continue; }
                    opGrond = s.is(GROND);
                    break;
                }
                // Example: a top over three stem cells on ground gives hoogte 3, so the first test
                // fails and it grows up when nextInt(7) returns 3 to 6, a 4 in 7 chance; without
                // ground it is nextInt(5), a 2 in 5 chance.
                omhoog = hoogte < 3 || hoogte <= random.nextInt(opGrond ? 7 : 5);
            } else if (onder.isAir()) {
                // los in de lucht (een zijtak): altijd omhoog
                omhoog = true;
            }

            // Moving up also needs the new cell's four sides empty and a free cell above it. The
            // old top becomes stem before the top is placed one higher with the same age.
            if (omhoog && burenLeeg(level, boven, null) && level.isEmptyBlock(pos.above(2))) {
                level.setBlock(pos, stam(level, pos), Block.UPDATE_CLIENTS);
                zet(level, boven, leeftijd);
            } else if (leeftijd < 4) {
                // niet omhoog: probeer zijwaarts te vertakken
                int pogingen = random.nextInt(4) + (opGrond ? 1 : 0);
                boolean vertakt = false;
                for (int i = 0; i < pogingen; i++) {
                    Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(random);
                    BlockPos p = pos.relative(d);
                    // A branch cell needs itself and the cell below empty, and no neighbours
                    // except the old top behind it. Each new top is one age older, so after four
                    // levels of branching a blocked top at age 4 is finished.
                    if (level.isEmptyBlock(p) && level.isEmptyBlock(p.below())
                            && burenLeeg(level, p, d.getOpposite())) {
                        zet(level, p, leeftijd + 1);
                        vertakt = true;
                    }
                }
                if (vertakt) {
                    // de topcel wordt stam; de nieuwe bloemen groeien verder
                    level.setBlock(pos, stam(level, pos), Block.UPDATE_CLIENTS);
                } else {
                    // geen ruimte te krijgen: de koor is uitgegroeid
                    klaar(level, pos);
                }
            } else {
                // A top at age 4 that cannot move up does not branch; it is set to DOOD.
                klaar(level, pos);
            }
            // Returns true whenever the first check passed, even if the only change was setting
            // the top to DOOD.
            return true;
        }

        /**
         * Used both to move the top up at the same age and to start a branch at age plus one.
         */
        private void zet(Level level, BlockPos pos, int leeftijd) {
            level.setBlock(pos, defaultBlockState().setValue(AGE, leeftijd), Block.UPDATE_CLIENTS);
            level.levelEvent(1033, pos, 0);
        }

        /**
         * Setting DOOD stops random ticking through isRandomlyTicking.
         */
        private void klaar(Level level, BlockPos pos) {
            level.setBlock(pos, defaultBlockState().setValue(AGE, DOOD), Block.UPDATE_CLIENTS);
            level.levelEvent(1034, pos, 0);
        }

        /**
         * Changes above are skipped because canSurvive only looks below and to the sides; the
         * state itself is returned unchanged, and the delayed tick does the breaking.
         */
        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                BlockPos pos, Direction naar, BlockPos buurPos, BlockState buur, RandomSource random) {
            // alleen veranderingen onder of opzij kunnen de steun wegnemen
            if (naar != Direction.UP && !state.canSurvive(level, pos))
                ticks.scheduleTick(pos, this, 1);
            return super.updateShape(state, level, ticks, pos, naar, buurPos, buur, random);
        }

        // --- bonemeel ---

        @Override
        public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
            // Bonemeal is accepted only on a top that can still grow and has air above it.
            return state.getValue(AGE) < DOOD && level.isEmptyBlock(pos.above());
        }

        @Override
        public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
            // Each bonemeal use has a 40 percent chance to reach performBonemeal.
            return random.nextFloat() < 0.4F;
        }

        /**
         * Does not call groeiStap; it places the configured feature registered under GEKWEEKT at
         * this position using the chunk generator, and does nothing if that key is not in the
         * registry.
         */
        @Override
        public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
            // plaatst de gekweekte koor-feature op deze plek
            level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE)
                    .get(E2BiomesFeature.GEKWEEKT)
                    .ifPresent(f -> f.value().place(level, level.getChunkSource().getGenerator(),
                            random, pos));
        }

        // --- klank: elke bloem heeft een vaste, plaatsgebonden toon ---

        /** Vaste toonhoogte voor een positie, gekozen uit {@link Knabbelkoor#NOTEN}. */
        public static float toon(BlockPos pos) {
            // Mixes weighted coordinates through murmurHash3Mixer, and floorMod keeps the index
            // between 0 and 8 even for negative hashes, so a position always gets the same note.
            // Example: n = -12 gives 2^-1 = 0.5, n = 0 gives 1.0, n = 7 gives about 1.498.
            int n = NOTEN[Math.floorMod(
                    Mth.murmurHash3Mixer(pos.getX() * 31 + pos.getY() * 17 + pos.getZ() * 7),
                    NOTEN.length)];
            return (float) Math.pow(2.0, n / 12.0); // pitch: 2x per octaaf
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // Runs on the client; only about one call in 18 makes a sound and a particle.
            if (random.nextInt(18) != 0)
                return;
            // The same pitch sets the note particle's colour argument, (log2(toon) + 1) / 2, which
            // maps n from -12 to 7 onto 0 to about 0.79.
            float toon = toon(pos);
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    E2BiomesFeature.KNABBELKOOR_ZING.get(), SoundSource.BLOCKS, 0.35F, toon, false);

            // noot-deeltje, gekleurd naar de toonhoogte
            level.addParticle(ParticleTypes.NOTE, pos.getX() + 0.5, pos.getY() + 1.1,
                    pos.getZ() + 0.5, (Math.log(toon) / Math.log(2.0) + 1.0) / 2.0, 0.0, 0.0);
        }
    }

    // --- de toonladder van de koor, in halve tonen ---
    private static final int[] NOTEN = { -12, -10, -7, -5, -3, 0, 2, 5, 7 };

    // --- de stam ---

    /** Het stam-deel: een {@link PipeBlock} dat verbindt met aangrenzende koor-delen. */
    public static class Plant extends PipeBlock {

        public static final MapCodec<Plant> CODEC = simpleCodec(Plant::new);

        /**
         * Every side starts unconnected; placement and growth replace this with stam, which reads
         * the actual neighbours.
         */
        public Plant(Properties properties) {
            super(10.0F, properties);
            this.registerDefaultState(this.stateDefinition.any()
                    .setValue(NORTH, false)
                    .setValue(EAST, false)
                    .setValue(SOUTH, false)
                    .setValue(WEST, false)
                    .setValue(UP, false)
                    .setValue(DOWN, false));
        }

        @Override
        protected MapCodec<Plant> codec() {
            return CODEC;
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // A hand-placed stem connects at once to adjacent plant parts and to ground below.
            return stam(context.getLevel(), context.getClickedPos());
        }

        /**
         * An unsupported stem keeps its state and waits for the scheduled tick to break it.
         * Otherwise only the side facing the changed neighbour is updated: it connects to a stem
         * or top, and downward also to ground.
         */
        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                BlockPos pos, Direction naar, BlockPos buurPos, BlockState buur, RandomSource random) {
            // zonder steun: volgende tick afbreken; anders de verbinding naar de buur bijwerken
            if (!state.canSurvive(level, pos)) {
                ticks.scheduleTick(pos, this, 1);
                return super.updateShape(state, level, ticks, pos, naar, buurPos, buur, random);
            }
            return state.setValue(PROPERTY_BY_DIRECTION.get(naar),
                    deel(buur) || naar == Direction.DOWN && buur.is(GROND));
        }

        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // breek af zodra de steun weg is
            if (!state.canSurvive(level, pos))
                level.destroyBlock(pos, true);
        }

        /**
         * Staat op stam of grond, of hangt opzij aan een stam-deel dat zelf op
         * stam of grond staat. Een deel dat boven en onder ingeklemd zit, houdt
         * het met een stam-buur opzij niet.
         */
        @Override
        protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            BlockState onder = level.getBlockState(pos.below());
            boolean klem = !level.getBlockState(pos.above()).isAir() && !onder.isAir();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos naast = pos.relative(d);
                if (level.getBlockState(naast).is(this)) {
                    if (klem)
                        return false;
                    BlockState eronder = level.getBlockState(naast.below());
                    if (eronder.is(this) || eronder.is(GROND))
                        return true;
                }
            }
            return onder.is(this) || onder.is(GROND);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(NORTH, EAST, SOUTH, WEST, UP, DOWN);
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            return Draaien.kanten(state, PROPERTY_BY_DIRECTION, rotation);
        }

        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            return Draaien.kanten(state, PROPERTY_BY_DIRECTION, mirror);
        }

        @Override
        protected boolean isPathfindable(BlockState state, PathComputationType type) {
            // The stem is reported as not pathfindable for every computation type, so path
            // searches treat it as blocked.
            return false;
        }
    }

    /** Stam-toestand met verbindingen naar aangrenzende koor-delen (en naar de grond eronder). */
    public static BlockState stam(BlockGetter level, BlockPos pos) {
        // Only computes the state and places nothing; the caller writes it at pos. DOWN also
        // connects to ground, the other five sides only to stems and tops. A neighbour placed
        // later needs a new stam call or an updateShape to connect.
        BlockState onder = level.getBlockState(pos.below());
        return plant().defaultBlockState()
                .setValue(PipeBlock.DOWN, deel(onder) || onder.is(GROND))
                .setValue(PipeBlock.UP, deel(level.getBlockState(pos.above())))
                .setValue(PipeBlock.NORTH, deel(level.getBlockState(pos.north())))
                .setValue(PipeBlock.EAST, deel(level.getBlockState(pos.east())))
                .setValue(PipeBlock.SOUTH, deel(level.getBlockState(pos.south())))
                .setValue(PipeBlock.WEST, deel(level.getBlockState(pos.west())));
    }

    /** Hoort bij een koor: stam-deel of bloem. */
    private static boolean deel(BlockState state) {
        // Tops count as plant parts here, so stems connect to them, even though canSurvive only
        // counts stems.
        return state.is(plant()) || state.is(bloem());
    }

    /**
     * Checks the four horizontal neighbours for empty cells, skipping the direction behalve; with
     * null all four must be empty.
     */
    private static boolean burenLeeg(LevelReader level, BlockPos pos, @Nullable Direction behalve) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (d != behalve && !level.isEmptyBlock(pos.relative(d)))
                return false;
        }
        return true;
    }

    /** Laat een hele koor groeien vanaf {@code voet}. */
    public static void groei(LevelAccessor level, BlockPos voet, RandomSource random, int spreiding) {
        // Overwrites whatever is at voet with a stem, then starts the trunk at depth 0.
        level.setBlock(voet, stam(level, voet), Block.UPDATE_CLIENTS);
        tak(level, voet, random, voet, spreiding, 0);
    }

    private static void tak(LevelAccessor level, BlockPos van, RandomSource random, BlockPos voet, int spreiding, int diepte) {
        // The trunk aims for 3 to 7 cells above its base, side branches for 1 to 4.
        int wil = diepte == 0 ? 3 + random.nextInt(5) : 1 + random.nextInt(4);
        int hoogte = 0;
        // Climbs until the target is reached or a cell is taken or has a non-empty side; hoogte is
        // the height actually free.
        while (hoogte < wil) {
            BlockPos vol = van.above(hoogte + 1);
            if (!level.isEmptyBlock(vol) || !burenLeeg(level, vol, null))
                break;
            hoogte++;
        }
        // With no room the method places no top, so the starting cell stays a bare stem.
        if (hoogte == 0)
            return;

        // The cell below is set again because its stam ran while this cell was still air, so its
        // UP flag was false until now.
        for (int i = 1; i <= hoogte; i++) {
            BlockPos p = van.above(i);
            level.setBlock(p, stam(level, p), Block.UPDATE_CLIENTS);
            // ook het deel eronder opnieuw verbinden
            level.setBlock(p.below(), stam(level, p.below()), Block.UPDATE_CLIENTS);
        }

        boolean vertakt = false;
        // Branches only when the full target height was reached, and only below depth 4, so there
        // are at most five levels. The trunk tries 1 to 4 branches, deeper levels 0 to 3.
        if (diepte < 4 && hoogte == wil) {
            int takken = random.nextInt(4) + (diepte == 0 ? 1 : 0);
            for (int i = 0; i < takken; i++) {
                Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(random);
                BlockPos p = van.above(hoogte).relative(d);
                // Keeps branch cells within spreiding - 1 of voet on each axis; for example
                // spreiding 3 allows offsets up to 2, and spreiding 1 allows no branches.
                if (Math.abs(p.getX() - voet.getX()) < spreiding
                        && Math.abs(p.getZ() - voet.getZ()) < spreiding
                        && level.isEmptyBlock(p)
                        && level.isEmptyBlock(p.below())
                        // niets naast de zijtak, behalve de moedertak
                        && burenLeeg(level, p, d.getOpposite())) {
                    vertakt = true;
                    // The branch cell is placed first so that restamping the parent cell sees it
                    // and sets the connecting side; only then does the branch grow on from there.
                    level.setBlock(p, stam(level, p), Block.UPDATE_CLIENTS);
                    // de moedertak verbinden met de zijtak
                    level.setBlock(p.relative(d.getOpposite()), stam(level, p.relative(d.getOpposite())), Block.UPDATE_CLIENTS);
                    tak(level, p, random, voet, spreiding, diepte + 1);
                }
            }
        }

        // Without a placed branch, whether none was tried, none fitted or the height fell short,
        // the highest reached cell becomes a finished top at DOOD, so it never grows through
        // random ticks.
        if (!vertakt) {
            // geen zijtakken: een volgroeide bloem als top
            BlockPos top = van.above(hoogte);
            level.setBlock(top, bloem().defaultBlockState()
                            .setValue(Bloem.AGE, Bloem.DOOD),
                    Block.UPDATE_CLIENTS);
            // de stam onder de bloem verbinden
            level.setBlock(top.below(), stam(level, top.below()), Block.UPDATE_CLIENTS);
        }
    }

    private Knabbelkoor() {
    }
}
