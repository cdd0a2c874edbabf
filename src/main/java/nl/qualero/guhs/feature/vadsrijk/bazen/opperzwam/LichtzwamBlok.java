/*
 * A mushroom block with a lit flag that players switch on by clicking. A server-side click lights
 * it and then calls every listener in AANGESTOKEN with the level, position and player. Other code
 * can read or set the flag directly with aan() and zet(). Both check the block type first, and
 * neither notifies listeners.
 */
package nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Een smeulende lichtzwam: een speler steekt hem aan met een klik. Wie wil weten wanneer dat gebeurt
 * (de Opperzwam, de Zwamtempel) hangt zich aan {@link #AANGESTOKEN}.
 */
public class LichtzwamBlok extends Block {

    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /** Krijgt door dat een speler een zwam aanstak. */
    @FunctionalInterface
    public interface Aangestoken {
        void aangestoken(ServerLevel sl, BlockPos pos, ServerPlayer p);
    }

    /**
     * Copy-on-write, so listeners can be added while a click is iterating the list.
     */
    public static final List<Aangestoken> AANGESTOKEN = new CopyOnWriteArrayList<>();

    public LichtzwamBlok(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    /** Brandt de lichtzwam op deze plek? */
    public static boolean aan(ServerLevel sl, BlockPos pos) {
        BlockState s = sl.getBlockState(pos);
        // Any other block at the position counts as not lit, instead of failing on a missing
        // property.
        return s.getBlock() instanceof LichtzwamBlok && s.getValue(LIT);
    }

    /** Zet de lichtzwam op deze plek aan of uit; andere blokken blijven zoals ze zijn. */
    public static void zet(ServerLevel sl, BlockPos pos, boolean aan) {
        BlockState s = sl.getBlockState(pos);
        // Writes only when the value changes, so repeated calls cause no block updates. Flag 3
        // updates neighbours and sends the change to clients.
        if (s.getBlock() instanceof LichtzwamBlok && s.getValue(LIT) != aan) sl.setBlock(pos, s.setValue(LIT, aan), 3);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // An already lit mushroom lets the click pass on, so it cannot be lit twice and listeners
        // fire once per lighting.
        if (state.getValue(LIT)) return InteractionResult.PASS;
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            sl.setBlock(pos, state.setValue(LIT, true), 3);
            // Listeners run after the block is set, so aan() already returns true inside them.
            for (Aangestoken a : AANGESTOKEN) a.aangestoken(sl, pos, sp);
        }
        // Also returned on the client, where nothing changes, so the hand swing plays while the
        // server does the work.
        return InteractionResult.SUCCESS;
    }
}
