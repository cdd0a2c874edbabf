package nl.qualero.guhs.feature.blub.knuffel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.blub.BlubFeature;

/**
 * Onder de huid van het knuffelblok. De blub hangt aan de blok-entiteit, en gaat mee
 * in de custom_data-component van het knuffel-item; het blok neemt hem weer over als
 * het uit het item geplaatst wordt.
 */
public class BlubKnuffelBlockEntity extends BlockEntity {
    public static final String KEY = "BlubKnuffel";

    private CompoundTag blub = new CompoundTag();

    public BlubKnuffelBlockEntity(BlockPos pos, BlockState state) {
        super(BlubFeature.KNUFFEL_BE.get(), pos, state);
    }

    /** De blub in dit knuffelblok. */
    public CompoundTag blub() {
        // Returns the live tag, not a copy. Changes made through it skip setChanged, so they are
        // only saved if something else marks the block changed.
        return blub;
    }

    public void zetBlub(CompoundTag blub) {
        // Stores a copy so later edits to the caller's tag don't change this block unnoticed.
        // setChanged marks the block entity so the new blub is saved.
        this.blub = blub.copy();
        setChanged();
    }

    // --- Item-bewaren-als-component --------------------------------------------------------
    // Een data-component custom_data met een "BlubKnuffel" veld: zo komt de blub mee in het
    // knuffel-item als je het blok opraapt, en zo plaats je hem weer op in het knuffelblok.

    /** Schrijf {@code blub} op een custom_data-component van {@code stack}. */
    public static void schrijf(ItemStack stack, CompoundTag blub) {
        CompoundTag t = new CompoundTag();
        // Replaces the whole custom_data of the stack, so any other keys already in it are lost.
        t.put(KEY, blub.copy());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
    }

    /** Lees de blub uit de custom_data-component van {@code stack} (of leeg). */
    public static CompoundTag lees(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return new CompoundTag();
        // A missing or non-compound key also yields an empty tag.
        return data.copyTag().getCompoundOrEmpty(KEY);
    }

    // --- Bewaren ---------------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store(KEY, CompoundTag.CODEC, blub);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A save without the key loads as an empty blub.
        blub = input.read(KEY, CompoundTag.CODEC).orElseGet(CompoundTag::new);
    }

    // --- Als het blok uit een item geplaatst wordt: neem de blub uit de component ----------

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        CustomData data = components.get(DataComponents.CUSTOM_DATA);
        // With no custom_data the current blub is kept. Custom_data without the key sets an empty
        // blub.
        if (data != null) blub = data.copyTag().getCompoundOrEmpty(KEY);
    }

    // --- Bewaar de blub in de custom_data-component, zodat hij mee naar het knuffel-item
    //     gaat als je het blok opraapt. -----------------------------------------------------

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // An empty blub adds no component, so the picked-up item has no custom_data and its
        // tooltip shows the empty text.
        if (!blub.isEmpty()) {
            CompoundTag t = new CompoundTag();
            t.put(KEY, blub.copy());
            components.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        }
    }

    // --- De blub zit al in de component; haal hem uit de opgeslagen tag -------------------

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // The blub already travels in the custom_data component, so it is dropped from the saved
        // tag to keep it from being stored on the item twice.
        output.discard(KEY);
    }

    // --- Sync met de cliënt ----------------------------------------------------------------

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends only the block's own data, including the blub written by saveAdditional, to the
        // client.
        return saveCustomOnly(registries);
    }
}
