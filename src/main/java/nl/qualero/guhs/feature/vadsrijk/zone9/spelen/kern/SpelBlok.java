/*
 * Defines a decorative block that faces one of four horizontal directions, takes its outline from
 * a pixel box set by its kind, and lets players walk through it. The constructor builds one
 * outline per facing from the NORTH box. Placement turns the block toward the placer, and getShape
 * looks up the outline for the current facing. Server-side right-clicks go through klik to the
 * handler for this kind in KLIKS. That handler is looked up at click time, so it can be registered
 * after the block exists.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Spelblok zonder botsing: de {@link #soort} bepaalt de vorm per
 * oriëntatie, een klik gaat naar de handler in {@link #KLIKS}.
 */
public class SpelBlok extends HorizontalDirectionalBlock {

    /** Klik-handlers per soort. */
    public static final Map<Soort, Klik> KLIKS = new ConcurrentHashMap<>();

    /**
     * Each constant passes six pixel values to the varargs constructor, read as x1,y1,z1,x2,y2,z2
     * at NORTH; fewer than six would make the box building in the SpelBlok constructor throw.
     */
    public enum Soort {
        KOORD(5, 0, 5, 11, 16, 11),
        KIETEL(2, 2, 11, 14, 14, 16),
        DUTKUSSEN(2, 0, 2, 14, 6, 14),
        NIESKRUIS(0, 0, 0, 16, 1, 16),
        GEEFMAND(2, 0, 2, 14, 11, 14),
        SOEPLEPEL(4, 0, 4, 12, 16, 12),
        SCHEPNET(3, 0, 3, 13, 16, 13),
        KUSBEL(4, 0, 4, 12, 13, 12),
        BROEDEI(4, 0, 4, 12, 13, 12),
        PASKAART(4, 0, 6, 12, 13, 10),
        KLIMVLAG(4, 0, 4, 12, 16, 12),
        DRANKJE(5, 0, 5, 11, 13, 11),
        SLEUTEL(1, 0, 5, 15, 6, 11),
        THEEBEL(4, 0, 4, 12, 12, 12),
        SCHAAKBORD(1, 0, 1, 15, 14, 15),
        NAAMMUUR(1, 1, 6, 15, 15, 10),
        LAARZENKIST(2, 0, 2, 14, 12, 14),
        MUZIEK(3, 0, 4, 13, 16, 12),
        BOOGREK(2, 0, 4, 14, 16, 12),
        BORD(0, 0, 6, 16, 16, 10);

        /** Hitbox op facing=NORTH {x1,y1,z1,x2,y2,z2} in pixels (0–16). */
        final double[] vorm;

        Soort(double... vorm) {
            this.vorm = vorm;
        }

        /**
         * Lower-cases with Locale.ROOT so the id does not depend on the system locale; KOORD gives
         * vr_z9_spel_koord.
         */
        public String id() {
            return "vr_z9_spel_" + name().toLowerCase(Locale.ROOT);
        }
    }

    @FunctionalInterface
    public interface Klik {
        void klik(ServerPlayer p, BlockPos pos, ItemStack inHand);
    }

    private final Soort soort;
    /**
     * Filled once in the constructor for the four horizontal facings only, which is all FACING of
     * HorizontalDirectionalBlock can hold, so getShape never gets null.
     */
    private final Map<Direction, VoxelShape> vormen = new EnumMap<>(Direction.class);

    public SpelBlok(BlockBehaviour.Properties props, Soort soort) {
        super(props);
        this.soort = soort;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        double[] v = soort.vorm;
        // NORTH als basis; de + Y staat altijd omhoog, alleen naar x,z roteren.
        vormen.put(Direction.NORTH, Block.box(v[0], v[1], v[2], v[3], v[4], v[5]));
        // SOUTH turns the box 180 degrees: x and z become 16 minus their values, with min and max
        // swapped to keep the box ordered; KIETEL's z 11..16 becomes 0..5.
        vormen.put(Direction.SOUTH, Block.box(16 - v[3], v[1], 16 - v[5], 16 - v[0], v[4], 16 - v[2]));
        // EAST maps new x to 16 minus old z and new z to old x; KIETEL ends up at x 0..5, z 2..14.
        vormen.put(Direction.EAST, Block.box(16 - v[5], v[1], v[0], 16 - v[2], v[4], v[3]));
        // WEST maps new x to old z and new z to 16 minus old x; KIETEL ends up at x 11..16, z
        // 2..14.
        vormen.put(Direction.WEST, Block.box(v[2], v[1], 16 - v[3], v[5], v[4], 16 - v[0]));
    }

    public Soort soort() {
        return soort;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The kind is not among the decoded properties, so each decoded block gets the kind
        // captured from this instance.
        return simpleCodec(p -> new SpelBlok(p, soort));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The block faces back toward the placer: a player looking north places it with FACING
        // south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return vormen.get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Geen botsing: spelers lopen er doorheen.
        return Shapes.empty();
    }

    /**
     * With no handler registered for this kind, the click does nothing.
     */
    public void klik(ServerPlayer p, BlockPos pos, ItemStack inHand) {
        Klik k = KLIKS.get(soort);
        if (k != null) {
            k.klik(p, pos, inHand);
        }
    }

    // Alleen serverzijdig; met een item telt alleen de hoofdhand.
    @Override
    protected net.minecraft.world.InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        // Off-hand clicks and client-side calls skip the handler but still return SUCCESS below.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer p) {
            klik(p, pos, stack);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        if (player instanceof ServerPlayer p) {
            // Passes ItemStack.EMPTY rather than null, so handlers always receive a stack.
            klik(p, pos, ItemStack.EMPTY);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
