/*
 * Gives seven factory machines a single block class, with the stored Soort choosing each block's
 * behaviour. The enum maps each kind to a constructor, which newBlockEntity calls, and the
 * per-instance codec rebuilds blocks of the same kind. A click while holding the bank key goes to
 * the block entity if it is a MetBank. A sneaking click on the building-block factory starts
 * coupling, and on the rainbow press it advances the colour. Every other click goes to TechBlock.
 * The real work runs only on the server, but both sides return SUCCESS.
 */
package nl.qualero.guhs.feature.fabriek;

import com.mojang.serialization.MapCodec;

import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.feature.bank.BankFeature;
import nl.qualero.guhs.feature.techmachine.TechBlock;

/**
 * Fabriek-blokken: één Blok-klasse voor de zeven machines — elke
 * {@link Soort} bepaalt zijn eigen block entity. De codec moet de soort
 * kennen, dus elk blok heeft zijn eigen codec.
 */
public class FabriekBlock extends TechBlock {

    /**
     * Each constant carries the constructor that newBlockEntity uses; FabriekFeature registers a
     * block entity type with the same constructor, so a new kind needs an entry in both places.
     */
    public enum Soort {
        SPINMACHINE(SpinmachineBlockEntity::new),
        VERFBAD(VerfbadBlockEntity::new),
        KNUFFELRECYCLER(KnuffelrecyclerBlockEntity::new),
        SCHEERSTAL(ScheerstalBlockEntity::new),
        BOUWBLOKKEN_FABRIEK(BouwblokkenFabriekBlockEntity::new),
        KLEURMOLEN(KleurmolenBlockEntity::new),
        REGENBOOGPERS(RegenboogpersBlockEntity::new);

        /**
         * Package-private factory that takes the position and state and returns a fresh block
         * entity of this kind.
         */
        final BiFunction<BlockPos, BlockState, BlockEntity> maak;

        Soort(BiFunction<BlockPos, BlockState, BlockEntity> maak) {
            this.maak = maak;
        }
    }

    private final Soort soort;
    /**
     * Built per instance because simpleCodec's factory only receives properties; the lambda
     * captures soort, so a block decoded through this codec has the same kind.
     */
    private final MapCodec<FabriekBlock> codec;

    public FabriekBlock(BlockBehaviour.Properties eigenschappen, Soort soort) {
        super(eigenschappen);
        this.soort = soort;
        // De codec bouwt blokken van dezelfde soort.
        this.codec = simpleCodec(e -> new FabriekBlock(e, soort));
    }

    public Soort soort() {
        return soort;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // For example, a block created with Soort.KLEURMOLEN gets a new KleurmolenBlockEntity
        // here.
        return soort.maak.apply(pos, state);
    }

    /** Met de banksleutel in de hand gaat de klik naar de bank van de machine. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult gericht) {
        // Both conditions must hold: holding the key on a machine whose entity is not a MetBank
        // falls through to the end.
        if (stack.is((Item) BankFeature.BANK_SLEUTEL.get()) && level.getBlockEntity(pos) instanceof MetBank machine) {
            if (!level.isClientSide() && player instanceof ServerPlayer speler) {
                machine.sleutel(speler, stack, level, pos);
            }
            // Returned on the client as well, so the click counts as handled on both sides even
            // though only the server acts.
            return InteractionResult.SUCCESS;
        }
        // This lets the game run useWithoutItem for the same click, so a sneaking click with any
        // other item still reaches the checks below.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** Sluipend klikken: de bouwblokkenfabriek begint met koppelen, de
     *  regenboogpers kiest de volgende kleur. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult gericht) {
        // isSecondaryUseActive is the sneaking check; a normal click on this machine skips to the
        // later branches.
        if (soort == Soort.BOUWBLOKKEN_FABRIEK && player.isSecondaryUseActive()) {
            if (!level.isClientSide() && player instanceof ServerPlayer speler
                    && level.getBlockEntity(pos) instanceof BouwblokkenFabriekBlockEntity bank) {
                Koppelen.begin(speler, bank);
            }
            return InteractionResult.SUCCESS;
        }
        if (soort == Soort.REGENBOOGPERS && player.isSecondaryUseActive()) {
            if (!level.isClientSide() && player instanceof ServerPlayer speler
                    && level.getBlockEntity(pos) instanceof RegenboogpersBlockEntity pers) {
                pers.volgendeKleur(speler);
            }
            return InteractionResult.SUCCESS;
        }
        // Every other kind, and any click without sneaking, gets TechBlock's default handling.
        return super.useWithoutItem(state, level, pos, player, gericht);
    }
}
