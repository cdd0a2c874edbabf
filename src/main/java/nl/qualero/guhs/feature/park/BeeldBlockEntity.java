/*
 * Block entity for a statue block that stores which guh variant and name it shows, and moves that
 * pair between the world, the client and item stacks. zet is the setter that vanItem uses: it
 * marks the entity dirty and, on the server, sends a block update, so getUpdatePacket and
 * getUpdateTag carry the new pair to clients. naarItem and the static schrijf put the pair into an
 * item's custom data. They use the same VARIANT and NAAM keys that saveAdditional and
 * loadAdditional use. It is a GeckoLib animatable with no controllers.
 */
package nl.qualero.guhs.feature.park;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.taal.Tekst;

/** Bewaart welke guh op dit beeldje staat (variant + naam). */
public class BeeldBlockEntity extends BlockEntity implements GeoBlockEntity {
    public BeeldBlockEntity(BlockPos pos, BlockState state) {
        super(ParkFeature.BEELD_BE.get(), pos, state);
    }

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The same keys serve the saved block data and the item's custom-data tag, so vanItem can read
     * back a stack that schrijf wrote.
     */
    public static final String VARIANT = "guhs_beeld_variant", NAAM = "guhs_beeld_naam";

    /**
     * A statue placed without any data shows the NORMAL variant with an empty name.
     */
    private GuhVariant variant = GuhVariant.NORMAL;
    private Component naam = Component.empty();

    public GuhVariant variant() {
        return variant;
    }

    public Component naam() {
        return naam;
    }

    public void zet(GuhVariant variant, Component naam) {
        this.variant = variant;
        this.naam = naam;
        setChanged();
        // level is null before the entity is placed. Only the server sends the update, which then
        // reaches clients through getUpdatePacket.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /** Zet dit beeld vanuit een (geposeerd) eigen-beeld-item. */
    public void vanItem(ItemStack stack) {
        // A stack without custom data leaves the statue unchanged. A tag without the variant key
        // falls back to "normal".
        var data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            var tag = data.copyTag();
            zet(GuhVariant.byId(tag.getStringOr(VARIANT, "normal")), Tekst.get(tag, NAAM));
        }
    }

    /** Schrijf dit beeld terug naar een eigen-beeld-item. */
    public void naarItem(ItemStack stack) {
        schrijf(stack, variant, naam);
    }

    /** Schrijf eigen-beeld-data (variant + naam) op een item-stapel. */
    public static void schrijf(ItemStack stack, GuhVariant variant, Component naam) {
        // Existing custom data is kept and only the two keys are overwritten, so other entries on
        // the stack survive a new pose.
        var tag = stack.has(DataComponents.CUSTOM_DATA)
                ? stack.get(DataComponents.CUSTOM_DATA).copyTag() : new CompoundTag();
        tag.putString(VARIANT, variant.id());
        Tekst.put(tag, NAAM, naam);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A missing variant falls back to the same "normal" default that vanItem uses.
        variant = GuhVariant.byId(in.getStringOr(VARIANT, "normal"));
        naam = Tekst.get(in, NAAM);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putString(VARIANT, variant.id());
        Tekst.put(out, NAAM, naam);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // saveCustomOnly carries the fields written by saveAdditional, so the client gets the
        // variant and name that the server saved.
        return saveCustomOnly(registries);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) { /* statisch beeld */ }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
}
