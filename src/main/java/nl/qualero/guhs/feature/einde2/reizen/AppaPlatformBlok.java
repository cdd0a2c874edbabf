/*
 * Placing or clicking this block is forwarded to AppaPlatform, and the block keeps no state of its
 * own. Placing it passes the placer, level and position to AppaPlatform.geplaatst. Clicking it
 * runs AppaPlatform.controleer on the position and hands the result to AppaPlatform.meld for the
 * clicking player.
 */
package nl.qualero.guhs.feature.einde2.reizen;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Het Appa-platformblok, het midden van een eigen platform (zie {@link AppaPlatform}). Neerzetten
 * maakt het, na het verhaal, het platform van de speler; klikken zegt wat er nog mist.
 */
public class AppaPlatformBlok extends Block {

    public AppaPlatformBlok(Properties properties) {
        super(properties);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a server-side player reaches AppaPlatform. A client call does nothing, and so does
        // a placement by a mob or with no placer (null).
        if (placer instanceof ServerPlayer p) {
            AppaPlatform.geplaatst(p, level, pos);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer p) {
            AppaPlatform.meld(p, level, pos, AppaPlatform.controleer(level, pos));
        }
        // Returns SUCCESS on both sides, so the click is consumed even on the client, where
        // nothing is reported.
        return InteractionResult.SUCCESS;
    }
}
