/*
 * Mast poles and mast tops share this class, and the `top` flag picks the shape and the block
 * entity. Only a top gets a Kern, which keeps a list of at most four positions of other masts its
 * cables run to. Every change to that list goes through voegToe or haalWeg, which call veranderd.
 * veranderd marks the entity dirty, pushes a block update to clients and rebuilds the VadsKracht
 * network from this mast. When a top is removed, its Kern takes itself out of each linked mast
 * that is loaded and drops one cable item per link.
 */
package nl.qualero.guhs.feature.vksurvival;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.vadskracht.VadsKracht;

/**
 * Mast: paaldelen en een top. Alleen de top heeft een kern die de kabels naar
 * andere masten bijhoudt, hooguit vier.
 */
public class MastBlock extends VkKnoopBlock {

    /**
     * A centred 6×16×6 post for the pole variant.
     */
    private static final VoxelShape PAAL = Block.box(5, 0, 5, 11, 16, 11);
    /**
     * Three stacked parts: a post up to height 10, a 10×2×10 platform from 10 to 12, and a 4-wide
     * spire from 12 to 16.
     */
    private static final VoxelShape MAST = Shapes.or(Block.box(5, 0, 5, 11, 10, 11),
            Block.box(3, 10, 3, 13, 12, 13),
            Block.box(6, 12, 6, 10, 16, 10));

    public final boolean top;
    private final MapCodec<MastBlock> codec;

    public MastBlock(BlockBehaviour.Properties p, boolean top) {
        super(p);
        this.top = top;
        // The codec captures `top`, so decoded blocks keep the same variant.
        this.codec = simpleCodec(props -> new MastBlock(props, top));
        registerDefaultState(stateDefinition.any().setValue(AAN, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AAN);
    }

    @Override
    public boolean verbindt(BlockState state, Direction kant) {
        // The mast connects on every side, whatever the state.
        return true;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return top ? MAST : PAAL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the top gets a Kern with a cable list. A pole gets a plain VkKern.Kijker.
        return top ? new Kern(pos, state) : new VkKern.Kijker(pos, state);
    }

    @Override
    public Component regel(BlockState state) {
        // Both variants return null here.
        return null;
    }

    public static class Kern extends VkKern.Kijker {

        /** Posities van de masten waar kabels naartoe lopen. */
        private final List<BlockPos> kabels = new ArrayList<>();

        public Kern(BlockPos pos, BlockState state) {
            // Both variants construct their Kern with the MAST_BE type.
            super(VkFeature.MAST_BE.get(), pos, state);
        }

        public List<BlockPos> kabels() {
            // Callers get an unmodifiable snapshot, so changes to it cannot bypass voegToe or
            // haalWeg.
            return List.copyOf(kabels);
        }

        @Override
        public Collection<BlockPos> vadsVerre() {
            // Unlike kabels(), this returns the list itself, not a copy.
            return kabels;
        }

        @Override
        public void vadsRegels(Consumer<Component> regels) {
            // The count is shown against the fixed cap, for example arguments 2 and 4 for two
            // cables.
            regels.accept(Component.translatable("guhs.vk.mast.kabels", kabels.size(), 4));
        }

        boolean heeft(BlockPos ander) {
            return kabels.contains(ander);
        }

        boolean vol() {
            // voegToe does not check this cap itself, so callers must ask vol() first to keep the
            // list at four or fewer.
            return kabels.size() >= 4;
        }

        void voegToe(BlockPos ander) {
            // A duplicate position is ignored and causes no update.
            if (!kabels.contains(ander)) {
                // The position is stored immutable, so a MutableBlockPos passed in cannot change
                // the stored entry later.
                kabels.add(ander.immutable());
                veranderd();
            }
        }

        void haalWeg(BlockPos ander) {
            // veranderd runs only when an entry was actually removed.
            if (kabels.remove(ander)) veranderd();
        }

        private void veranderd() {
            setChanged();
            if (level instanceof ServerLevel server) {
                server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
                // The network is rebuilt from this mast after the list changes, so the new cable
                // set is used.
                VadsKracht.herbouw(server, worldPosition);
            }
        }

        @Override
        public void preRemoveSideEffects(BlockPos pos, BlockState state) {
            super.preRemoveSideEffects(pos, state);
            // The super call runs first. On the client, or with no cables, there is nothing
            // further to undo.
            if (!(level instanceof ServerLevel server) || kabels.isEmpty()) return;
            // De verbinding ook aan de andere kant weghalen en de kabels laten
            // vallen, één per verbinding.
            for (BlockPos ander : List.copyOf(kabels)) {
                // Masts in unloaded chunks are skipped and keep their entry for this position.
                if (server.isLoaded(ander)
                        && server.getBlockEntity(ander) instanceof Kern k) {
                    // Each remote haalWeg calls veranderd on that mast, so it also updates clients
                    // and rebuilds the network.
                    k.haalWeg(pos);
                }
            }
            // Example: three links drop a single stack of three cables at the block centre.
            Containers.dropItemStack(server, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    new ItemStack(VkFeature.VADSKABEL.get(), kabels.size()));
            // The list is cleared so nothing after removal still sees links.
            kabels.clear();
        }

        @Override
        protected void loadAdditional(ValueInput in) {
            super.loadAdditional(in);
            // Clearing first makes a reload replace the list instead of appending to it.
            kabels.clear();
            in.read("Kabels", BlockPos.CODEC.listOf()).ifPresent(l -> {
                for (BlockPos p : l) {
                    // Entries beyond the fourth are dropped on load.
                    if (kabels.size() < 4) kabels.add(p);
                }
            });
        }

        @Override
        protected void saveAdditional(ValueOutput uit) {
            super.saveAdditional(uit);
            uit.store("Kabels", BlockPos.CODEC.listOf(), List.copyOf(kabels));
        }

        // Stuurt de kabels mee naar de client.

        @Override
        public Packet<ClientGamePacketListener> getUpdatePacket() {
            // The update packet carries the tag from getUpdateTag, so clients receive the cable
            // list.
            return ClientboundBlockEntityDataPacket.create(this);
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            // saveCustomOnly includes the Kabels list written by saveAdditional.
            return saveCustomOnly(registries);
        }
    }
}
