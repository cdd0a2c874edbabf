/*
 * Wall-mounted scoreboard block that faces its placer and has a thin hitbox. A server-side
 * right-click picks the game nearest the board within 60 blocks, or every game if none is that
 * close. It then shows a Praat scene with one line per game, filled from two Z8SpelData top lists:
 * one with week true and one with week false.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelData;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Het scorebord. Rechterklik toont de ranglijsten van het dichtstbijzijnde
 * spel, of van alle spellen als er geen in de buurt is.
 */
public class SpelBord extends HorizontalDirectionalBlock {

    public static final MapCodec<SpelBord> CODEC = simpleCodec(SpelBord::new);

    // Dun in z voor noord/zuid, dun in x voor oost/west.
    private static final VoxelShape NZ = Block.box(0, 0, 6, 16, 16, 10);
    /**
     * Four pixels thick around the block's centre line, from 6 to 10, so the board sits mid-block
     * on either axis.
     */
    private static final VoxelShape OW = Block.box(6, 0, 0, 10, 16, 16);

    public static final String SLEUTEL = "vr_z8_bord";

    public SpelBord(BlockBehaviour.Properties p) {
        super(p);
        // Gives a facing to states made without a placement context.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // Opposite of the placer's horizontal direction, so the front faces them; a player looking
        // north places a board facing south.
        return defaultBlockState().setValue(FACING, c.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        // NORTH and SOUTH lie on the Z axis and take the shape that is thin in z; EAST and WEST
        // take OW.
        return s.getValue(FACING).getAxis() == Direction.Axis.Z ? NZ : OW;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos, Player player, BlockHitResult h) {
        if (player instanceof ServerPlayer p) {
            open(p, dichtst(Vec3.atCenterOf(pos)));
        }
        // SUCCESS is returned on both sides, so the click is consumed even where no scene opens on
        // the client.
        return InteractionResult.SUCCESS;
    }

    /** Het spel waarvan midden of veilige plek het dichtst bij is, binnen 60 blokken. */
    @Nullable
    static SpelSoort dichtst(Vec3 v) {
        SpelSoort beste = null;
        // Squared distances are compared, so the 60-block limit is 3600; a game 50 blocks away
        // (2500) can win, one at 70 (4900) cannot.
        double bd = 60 * 60;
        for (SpelSoort s : Z8SpelKern.soorten()) {
            // A game counts by whichever of its centre or safe spot is nearer to the board.
            double d = Math.min(s.midden().get().distanceToSqr(v), s.veilig().get().distanceToSqr(v));
            if (d < bd) {
                bd = d;
                beste = s;
            }
        }
        // Null when nothing was in range, which open reads as "all games".
        return beste;
    }

    /** Toont de ranglijsten — van één spel, of van alle spellen bij null. */
    public static void open(ServerPlayer p, @Nullable SpelSoort s) {
        List<Praat.Regel> r = new ArrayList<>();
        for (SpelSoort x : s != null ? List.of(s) : Z8SpelKern.soorten()) {
            // lijst runs twice per game, once with week true and once with false, and both results
            // are arguments to the same translation key.
            r.add(new Praat.Regel(null, x.naamKey(), "vadsrijk.z8spelen.bord", lijst(p, x, true), lijst(p, x, false)));
        }
        Praat.scene(p, SLEUTEL, r);
    }

    static Component lijst(ServerPlayer p, SpelSoort s, boolean week) {
        List<Z8SpelData.Regel> l = Z8SpelData.get(p.level().getServer()).top(s.id(), week);
        if (l.isEmpty()) {
            return Component.translatable("vadsrijk.z8spelen.bord.leeg").withStyle(ChatFormatting.GRAY);
        }
        MutableComponent c = Component.empty();
        for (int i = 0; i < l.size(); i++) {
            // Entries are numbered from 1 and split by newlines; when lower is better the score is
            // shown through Z8SpelKern.tijd, otherwise as the raw number.
            c.append((i > 0 ? "\n" : "") + (i + 1) + ". " + l.get(i).naam() + "  "
                    + (s.lagerIsBeter() ? Z8SpelKern.tijd(l.get(i).score()) : String.valueOf(l.get(i).score())));
        }
        return c;
    }
}
