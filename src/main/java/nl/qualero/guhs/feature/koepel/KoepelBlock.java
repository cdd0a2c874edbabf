/*
 * One block class serves five machine kinds. The Soort given at construction fixes the size
 * reported to MachineBlock and which block entity newBlockEntity creates. Clicks reach that block
 * entity through the KoepelMachine interface: useItemOn offers held items. useWithoutItem runs for
 * an empty hand or after an item was refused, and it passes ItemStack.EMPTY so the machine can
 * report its state.
 */
package nl.qualero.guhs.feature.koepel;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.feature.vadskracht.MachineBlock;

/**
 * Eén blok voor alle koepel-machines: de {@link Soort} bepaalt de maat en welke blok-entiteit het
 * werk doet.
 */
public class KoepelBlock extends MachineBlock {
    /**
     * Implemented by the koepel block entities, so the block can forward clicks without knowing
     * the concrete class.
     */
    public interface KoepelMachine {
        /** Verwerkt een klik met het item in de hand; true als de machine er iets mee deed. */
        boolean klik(ServerPlayer speler, ItemStack inHand);
    }

    /** De soorten koepels. */
    public enum Soort {
        MEGA_OVEN("mega_oven", 3, 2, 2),
        WEERSTATION("knabbel_weerstation", 1, 2, 1),
        STERRENKOEPEL("sterrenkoepel", 3, 2, 2),
        DRAAIMOLEN("draaimolen", 3, 2, 2),
        WOLKENVANGER("wolkenvanger", 1, 1, 1);

        /** Registry-id van blok en item. */
        public final String id;
        /** Breedte, hoogte en diepte in blokken. */
        final int breed, hoog, diep;

        Soort(String id, int breed, int hoog, int diep) {
            this.id = id;
            this.breed = breed;
            this.hoog = hoog;
            this.diep = diep;
        }
    }

    private final Soort soort;
    private final MapCodec<KoepelBlock> codec;

    public KoepelBlock(Soort soort, BlockBehaviour.Properties properties) {
        super(properties);
        this.soort = soort;
        // The codec is built per instance and captures this block's soort, so a block decoded
        // through it gets the same kind back.
        this.codec = simpleCodec(p -> new KoepelBlock(soort, p));
    }

    public Soort soort() {
        return soort;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    public int breed() {
        return soort.breed;
    }

    @Override
    public int hoog() {
        return soort.hoog;
    }

    @Override
    public int diep() {
        return soort.diep;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // This switch expression covers every Soort without a default, so adding a constant
        // without a case here does not compile.
        return switch (soort) {
            case MEGA_OVEN -> new MegaOvenBlockEntity(pos, state);
            case WEERSTATION -> new WeerstationBlockEntity(pos, state);
            case STERRENKOEPEL -> new SterrenkoepelBlockEntity(pos, state);
            case DRAAIMOLEN -> new DraaimolenBlockEntity(pos, state);
            case WOLKENVANGER -> new WolkenvangerBlockEntity(pos, state);
        };
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                           Player player, InteractionHand hand, BlockHitResult hit) {
        // Met iets in de hand: aan de machine aanbieden.
        if (stack.isEmpty()) {
            // An empty hand is passed on to useWithoutItem by returning TRY_WITH_EMPTY_HAND.
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (level.getBlockEntity(pos) instanceof KoepelMachine machine) {
            // Op de client succes voorspellen; de server beslist.
            if (player instanceof ServerPlayer sp) {
                // A refused item also returns TRY_WITH_EMPTY_HAND, so the empty-hand path runs
                // next and the machine reports its state.
                return machine.klik(sp, stack) ? InteractionResult.SUCCESS : InteractionResult.TRY_WITH_EMPTY_HAND;
            }
            // The client cannot know the server's answer, so it predicts success whenever a
            // machine is present.
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                BlockHitResult hit) {
        // Lege hand: de machine meldt haar toestand; altijd succes.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof KoepelMachine machine) {
            machine.klik(sp, ItemStack.EMPTY);
        }
        return InteractionResult.SUCCESS;
    }
}
