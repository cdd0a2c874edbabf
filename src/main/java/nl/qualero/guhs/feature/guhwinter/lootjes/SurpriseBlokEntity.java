package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** State van een (kern of deel van een) surprise. */
public class SurpriseBlokEntity extends BlockEntity {

    /** Welke blokstate dit vakje voorstelt. */
    BlockState inhoud = Blocks.AIR.defaultBlockState();
    /** Positie van de kern waar dit vakje bij hoort. */
    @Nullable BlockPos kern;
    /**
     * Only the core ever gets a gift, so a non-null gift is what makes isKern() true.
     */
    @Nullable SurpriseData gift;
    /**
     * zetKern stores this as 0 to 3, but a loaded value is not checked, so draai() reduces it
     * again.
     */
    int draai;
    /** Oorsprong van de bouw. */
    @Nullable BlockPos oorsprong;
    /**
     * A null placer lets every player pick the surprise up and gives everyone the owner's text.
     */
    @Nullable UUID plaatser;
    /** Telt op bij elke load, zodat te zien is of een sync doorkomt. */
    public int versie;
    /** Vrij veld voor een weergave aan de clientkant. */
    public Object mesh;

    public SurpriseBlokEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    static SurpriseBlokEntity kern(BlockPos pos, BlockState state) {
        return new SurpriseBlokEntity(LootjesFeature.SURPRISE_BE.get(), pos, state);
    }

    static SurpriseBlokEntity deel(BlockPos pos, BlockState state) {
        return new SurpriseBlokEntity(LootjesFeature.SURPRISE_DEEL_BE.get(), pos, state);
    }

    /** Houdt dit vakje de {@link SurpriseData}? */
    public boolean isKern() {
        return gift != null;
    }

    public @Nullable SurpriseData gift() {
        return gift;
    }

    public Rotation draai() {
        // floorMod maps any int into 0 to 3, so -1 becomes 3, the last Rotation constant, instead
        // of an out-of-range index.
        return Rotation.values()[Math.floorMod(draai, 4)];
    }

    /** Oorsprong van de bouw. */
    public @Nullable BlockPos oorsprong() {
        return oorsprong;
    }

    /** Naar welke kern dit deel verwijst. */
    public @Nullable BlockPos kernPos() {
        return kern;
    }

    public BlockState inhoud() {
        return inhoud;
    }

    /** Vul een deel in en laat het naar de kern wijzen. */
    void zetDeel(BlockState in, BlockPos kernPos) {
        inhoud = in;
        kern = kernPos.immutable();
        setChanged();
    }

    /** Vul de kern in met gift, draai, oorsprong en plaatser. */
    void zetKern(BlockState in, SurpriseData gift, int draai, BlockPos oorsprong, UUID plaatser) {
        inhoud = in;
        // The core points at itself, so kernPos() is non-null for both cores and parts.
        kern = worldPosition.immutable();
        this.gift = gift;
        this.draai = Math.floorMod(draai, 4);
        this.oorsprong = oorsprong.immutable();
        this.plaatser = plaatser;
        setChanged();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys fall back to air, null or 0, so a part saved without a gift loads as a
        // non-core again.
        inhoud = input.read("Inhoud", BlockState.CODEC).orElse(Blocks.AIR.defaultBlockState());
        kern = input.read("Kern", BlockPos.CODEC).orElse(null);
        gift = input.read("Gift", SurpriseData.CODEC).orElse(null);
        draai = input.getIntOr("Draai", 0);
        oorsprong = input.read("Oorsprong", BlockPos.CODEC).orElse(null);
        plaatser = input.read("Plaatser", UUIDUtil.CODEC).orElse(null);
        versie++;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("Inhoud", BlockState.CODEC, inhoud);
        if (kern != null) output.store("Kern", BlockPos.CODEC, kern);
        // Draai, Oorsprong and Plaatser are only written for the core; a part reloads them as 0 or
        // null.
        if (gift != null) {
            output.store("Gift", SurpriseData.CODEC, gift);
            output.putInt("Draai", draai);
            if (oorsprong != null) output.store("Oorsprong", BlockPos.CODEC, oorsprong);
            if (plaatser != null) output.store("Plaatser", UUIDUtil.CODEC, plaatser);
        }
    }

    /** Stuurt de blokdata naar de client. */
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag holds the same fields as a save, so the client also receives the full
        // gift tag.
        return saveCustomOnly(registries);
    }

}
