/*
 * Block entity for the Guhvatar statue that holds an optional owner profile. zetEigenaar stores
 * the profile, marks the entity dirty and, on the server, pushes an update to clients. Saving and
 * loading use the "Eigenaar" key with ResolvableProfile.CODEC. The update packet and tag reuse the
 * saved custom data, so clients see the same owner.
 */
package nl.qualero.guhs.feature.einde2.h4vuur;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Onthoudt van wie het Guhvatar-beeld is: het profiel van de speler die het neerzette. */
public class GuhvatarBeeldBlockEntity extends BlockEntity {

    @Nullable
    private ResolvableProfile eigenaar;

    public GuhvatarBeeldBlockEntity(BlockPos pos, BlockState state) {
        super(E2H4VuurFeature.BEELD_BE.get(), pos, state);
    }

    /** Het profiel van de eigenaar, of null voor een beeld zonder eigenaar. */
    @Nullable
    public ResolvableProfile eigenaar() {
        return eigenaar;
    }

    public void zetEigenaar(@Nullable ResolvableProfile profiel) {
        this.eigenaar = profiel;
        setChanged();
        // Flag 3 updates clients, and sendBlockUpdated makes the server send getUpdatePacket to
        // watching clients; without it, clients keep showing the old owner.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput uit) {
        super.saveAdditional(uit);
        // An owner of null writes no key. Loading turns a missing key back into null, so a statue
        // without an owner round-trips unchanged.
        if (eigenaar != null) {
            uit.store("Eigenaar", ResolvableProfile.CODEC, eigenaar);
        }
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        this.eigenaar = in.read("Eigenaar", ResolvableProfile.CODEC).orElse(null);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // saveCustomOnly carries the owner data from saveAdditional to clients at chunk load and
        // in the update packet.
        return saveCustomOnly(registries);
    }
}
