/*
 * Frying pan whose fat counter lives in FryingPanBlockEntity. Using MIKA_VET adds VET_PER_STUK
 * fat. Using a stack that FrituurRecepten knows turns as many items as the fat allows into the
 * recipe's output, one fat per item. Recipes marked to be learned are refused until SnackRecepten
 * says the player knows them, and VETSTE_HAP goes to its own method. The fat limit is checked on
 * both sides, but frying changes the counter, the stack and the inventory on the server only.
 */
package nl.qualero.guhs.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.block.entity.FryingPanBlockEntity;
import nl.qualero.guhs.feature.frituur.FrituurRecepten;
import nl.qualero.guhs.feature.frituur.SnackRecepten;
import nl.qualero.guhs.registry.ModItems;

/**
 * De frituurpan. Mikavet erin geeft vet; een stapel met een recept erop frituurt de pan in een
 * keer, een vet per stuk. Een recept om te leren werkt pas als de speler het kent.
 */
public class FryingPanBlock extends NaarPlaatserEntityBlock {

    public static final MapCodec<FryingPanBlock> CODEC = simpleCodec(FryingPanBlock::new);
    /** Zoveel vet geeft één mikavet. */
    public static final int VET_PER_STUK = 16;
    /**
     * A flat pan, 14 by 14 pixels across and 4 pixels high.
     */
    private static final VoxelShape VORM = Block.box(1, 0, 1, 15, 4, 15);

    public FryingPanBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        return VORM;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FryingPanBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand or a missing block entity falls through to the empty-hand use.
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof FryingPanBlockEntity pan)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // Fat is checked before any recipe, so MIKA_VET is never fried even if a recipe matched
        // it.
        if (stack.is(ModItems.MIKA_VET.get())) {
            // The add is refused whole and never tops up partly: with VET_PER_STUK at 16, a pan
            // that is 10 short of MAX rejects the fat and the player keeps it.
            if (pan.getCharges() + VET_PER_STUK > FryingPanBlockEntity.MAX) return InteractionResult.FAIL;
            if (!level.isClientSide()) {
                // Only the server raises the counter and takes one fat; the client just returns
                // the same SUCCESS.
                pan.setCharges(pan.getCharges() + VET_PER_STUK);
                stack.consume(1, player);
            }
            return InteractionResult.SUCCESS;
        }
        FrituurRecepten.Recept recept = FrituurRecepten.vind(stack);
        if (recept == null) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The client stops here with SUCCESS, before the knowledge and fat checks, which run only
        // on the server.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        // A learned recipe fails for a player who does not know it yet, and the stack stays
        // untouched.
        if (recept.leren() && !SnackRecepten.kent(sp, recept.id())) return InteractionResult.FAIL;
        if (recept == FrituurRecepten.VETSTE_HAP) {
            return FrituurRecepten.maakVetsteHap(player, stack, pan) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        // The whole stack is fried at once, as far as the fat reaches.
        int n = Math.min(stack.getCount(), pan.getCharges());
        // n is how many items the fat covers. For example, 10 items with 4 fat fry 4 and leave 6
        // items and 0 fat. With no fat, n is 0 and nothing changes.
        if (n <= 0) return InteractionResult.FAIL;
        pan.setCharges(pan.getCharges() - n);
        stack.shrink(n);
        // The output count equals n, the number of items used.
        ItemStack uit = new ItemStack(recept.uit().get(), n);
        // Whatever the inventory cannot take stays in uit and is dropped at the player.
        if (!player.getInventory().add(uit)) player.drop(uit, false);
        // A null player makes the server send the sound to every nearby player, including the one
        // who fried.
        level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5F, 1.6F);
        return InteractionResult.SUCCESS;
    }
}
