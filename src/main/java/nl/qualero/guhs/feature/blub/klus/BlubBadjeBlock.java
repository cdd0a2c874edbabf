/*
 * Defines a tub block with a foam flag that runs its own repeating scheduled tick. onPlace starts
 * the tick chain when the block is first placed, and every tick schedules the next one. Each tick
 * lets Blub-Guhs nearby bathe or walk over. Only while the tub is foamed does it also let the foam
 * vanish by chance and draw in tame Guhs without the Fris-en-blij effect to bathe. schuim and
 * badderen are static so chore code can foam a tub or give the effect directly.
 */
package nl.qualero.guhs.feature.blub.klus;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGeluid;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.knus.GuhHooks;

/**
 * Badje. Blub-Guhs in de buurt badderen erin; met schuim lokt het ook tamme
 * Guhs, die in het bad het Fris-en-blij-effect krijgen. Het schuim
 * verdwijnt na een tijdje vanzelf.
 */
public class BlubBadjeBlock extends Block {

    public static final MapCodec<BlubBadjeBlock> CODEC = simpleCodec(BlubBadjeBlock::new);

    /** Of er schuim in het badje zit. */
    public static final BooleanProperty SCHUIM = BooleanProperty.create("schuim");

    /** Ticks tussen twee geplande ticks van het badje. */
    public static final int TIK = 100;

    /** Bereik waarin Guhs naar het badje gelokt worden. */
    public static final double BEREIK = 6.0D;

    /** Duur van het Fris-en-blij-effect in ticks. */
    public static final int FRIS_TICKS = 2400;

    /** Volledige vorm en de lagere bodem voor botsingen. */
    private static final VoxelShape VORM = Block.box(1, 0, 1, 15, 8, 15);
    /**
     * Block.box works in sixteenths of a block: the outline is 14 by 8 by 14, but entities collide
     * with a floor only 3 high, so they stand inside the tub, low enough for the height check in
     * inBad.
     */
    private static final VoxelShape BODEM = Block.box(1, 0, 1, 15, 3, 15);

    public BlubBadjeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SCHUIM, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SCHUIM);
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        return VORM;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        return BODEM;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // The tick is scheduled only when the old state was a different block; a foam change
        // through setBlock keeps the same block and would otherwise start a second tick chain.
        if (!level.isClientSide() && !old.is(this)) {
            level.scheduleTick(pos, this, TIK);
        }
    }

    /** Schuimt een badje op. */
    public static void schuim(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (s.getBlock() instanceof BlubBadjeBlock) {
            // Flag 3 notifies neighbours and sends the change to clients.
            level.setBlock(pos, s.setValue(SCHUIM, true), 3);
            bubbels(level, pos, 16);
        }
    }

    static void bubbels(ServerLevel level, BlockPos pos, int n) {
        level.sendParticles(ParticleTypes.BUBBLE_POP,
                pos.getX() + 0.5D, pos.getY() + 0.6D, pos.getZ() + 0.5D,
                n, 0.3D, 0.15D, 0.3D, 0.02D);
        // n / 4 is integer division: 20 gives 5 clouds, 16 gives 4, 10 gives 2, 4 gives 1, and
        // anything below 4 gives none.
        level.sendParticles(ParticleTypes.CLOUD,
                pos.getX() + 0.5D, pos.getY() + 0.55D, pos.getZ() + 0.5D,
                n / 4, 0.25D, 0.05D, 0.25D, 0.0D);
    }

    /** Of de entity midden in het badje staat. */
    public static boolean inBad(Entity e, BlockPos pos) {
        Vec3 middelpunt = Vec3.atBottomCenterOf(pos);
        double dx = e.getX() - middelpunt.x, dz = e.getZ() - middelpunt.z;
        // Example: an entity 0.5 off the centre in x is inside, since 0.25 is below 0.49; offsets
        // of 0.6 and 0.4 give 0.52, so it is outside. It must also be less than one block above or
        // below the tub's base.
        return dx * dx + dz * dz < 0.7D * 0.7D && Math.abs(e.getY() - pos.getY()) < 1.0D;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Rescheduling comes first so the chain keeps going even when this tick returns early
        // below.
        level.scheduleTick(pos, this, TIK);
        boolean schuim = state.getValue(SCHUIM);

        // Blub-Guhs in het bad badderen; andere lopen er soms heen.
        for (BlubGuhEntity b : level.getEntitiesOfClass(BlubGuhEntity.class, new AABB(pos).inflate(BEREIK))) {
            if (inBad(b, pos)) {
                bubbels(level, pos, 10);
                BlubGeluid.KLUS_BADDEREN.speel(b);
                b.emotie(0, 60);
            } else if (b.magZelfTruc() && !b.isOrderedToSit() && random.nextInt(4) == 0) {
                b.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 1.1D);
            }
        }

        if (!schuim) return;

        // Het schuim verdwijnt af en toe vanzelf.
        if (random.nextInt(30) == 0) {
            level.setBlock(pos, state.setValue(SCHUIM, false), 3);
            return;
        }
        bubbels(level, pos, 4);

        // Tamme Guhs zonder het effect komen badderen.
        List<GuhEntity> guhs = level.getEntitiesOfClass(GuhEntity.class, new AABB(pos).inflate(BEREIK),
                guh -> guh.isAlive() && guh.isTame() && !guh.isOrderedToSit()
                        && !guh.hasEffect(BlubFeature.FRIS_EN_BLIJ));
        for (GuhEntity g : guhs) {
            if (inBad(g, pos)) {
                badderen(level, pos, g);
            } else if (g.emotes.current() == null && !GuhHooks.isBezig(g) && random.nextInt(3) == 0) {
                g.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 1.0D);
            }
        }
    }

    /** Geeft een Guh het Fris-en-blij-effect, met bubbels, hartjes en een dansje. */
    public static void badderen(ServerLevel level, BlockPos pos, GuhEntity g) {
        // Amplifier 0 is the first level, and the flags make the effect non-ambient with visible
        // particles and an icon; 2400 ticks is two minutes at 20 ticks per second.
        g.addEffect(new MobEffectInstance(BlubFeature.FRIS_EN_BLIJ, FRIS_TICKS, 0, false, true, true));
        bubbels(level, pos, 20);
        level.sendParticles(ParticleTypes.HEART, g.getX(), g.getY() + g.getBbHeight() + 0.2D, g.getZ(),
                4, 0.3D, 0.2D, 0.3D, 0.0D);
        g.emotes.start(Emote.KNUFFELDANSJE, false, GuhEmotes.Source.SELF);
    }
}
