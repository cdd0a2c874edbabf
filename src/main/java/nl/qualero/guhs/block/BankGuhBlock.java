/*
 * Block form of the bank guh. It creates a BankGuhBlockEntity for each placed block, and a right
 * click on the server opens that block entity's menu.
 */
package nl.qualero.guhs.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.block.entity.BankGuhBlockEntity;

/** De bank-guh als blok: klikken opent zijn buik. */
public class BankGuhBlock extends BaseEntityBlock {

    /**
     * simpleCodec rebuilds the block from its properties alone, which is all this block holds.
     */
    public static final MapCodec<BankGuhBlock> CODEC = simpleCodec(BankGuhBlock::new);

    public BankGuhBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BankGuhBlockEntity(pos, state);
    }

    /**
     * The menu opens only on the server, and the position is sent along with it so the client side
     * can find the same block entity. SUCCESS comes back on both sides even without a bank block
     * entity, so the click is always consumed.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof BankGuhBlockEntity bank) {
            player.openMenu(bank, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
