/*
 * Holds the shared state and tick logic of a machine core: a fixed power demand, a set of item
 * slots, whether the net currently powers it, and an optional owner. The net reads vadsVraag and
 * reports back through vadsStroom; each server tick then works when bezig holds and writes the
 * matching Snoet into the block state. Subclasses supply kanWerken, isVol and werk, mark slots as
 * input or output, and place results with pastAlles or stopAlles; changes to power or owner go
 * through sync, so clients receive the saved data.
 */
package nl.qualero.guhs.feature.vadskracht;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * De kern van een machine: vraagt {@code vraag} vadskracht zolang hij {@link #aan()} staat,
 * en werkt elke tik dat hij kracht heeft, kan werken en niet vol is. Heeft een aantal vakken
 * voor items; van buiten mag alleen in de invoervakken gestopt en uit de uitvoervakken gehaald.
 */
public abstract class MachineBlockEntity extends BlockEntity implements VadsVerbruiker {
    /**
     * This is the demand while the machine is switched on; vadsVraag reports 0 whenever aan() is
     * false.
     */
    private final int vraag;
    private final Vakken vakken;
    /**
     * Only vadsStroom sets this, and it is saved, so after loading the machine shows its last
     * power state until the net reports again.
     */
    private boolean kracht;
    @Nullable
    private UUID eigenaar;

    protected MachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int vraag, int vakken) {
        super(type, pos, state);
        this.vraag = vraag;
        this.vakken = new Vakken(vakken);
    }

    /** Of de machine nu iets kan doen (genoeg invoer, een doel...). */
    protected abstract boolean kanWerken();

    /** Of de uitvoer vol zit. */
    protected abstract boolean isVol();

    /** Eén tik werk, met kracht. */
    protected abstract void werk();

    /** Mag er van buiten iets in dit vak? */
    protected boolean isInvoer(int vak) {
        return false;
    }

    /** Mag er van buiten iets uit dit vak? */
    protected boolean isUitvoer(int vak) {
        return false;
    }

    /** Past dit in het vak? */
    protected boolean past(int vak, ItemResource wat) {
        return true;
    }

    /** Passen al deze stapels samen in de vakken {@code van} tot en met {@code tot}? Er verandert niets. */
    protected boolean pastAlles(java.util.List<ItemStack> stapels, int van, int tot) {
        // Closing the root transaction without a commit rolls back every insert, so this answers
        // whether the whole list fits while the slots stay as they were.
        try (net.neoforged.neoforge.transfer.transaction.Transaction tx = net.neoforged.neoforge.transfer.transaction.Transaction.openRoot()) {
            return stopIn(stapels, van, tot, tx);
        }
    }

    /** Stopt al deze stapels in de vakken {@code van} tot en met {@code tot}, alleen als ze er samen in passen. */
    protected boolean stopAlles(java.util.List<ItemStack> stapels, int van, int tot) {
        try (net.neoforged.neoforge.transfer.transaction.Transaction tx = net.neoforged.neoforge.transfer.transaction.Transaction.openRoot()) {
            // All stacks go in under one transaction, so if any stack does not fit, the earlier
            // stacks' partial inserts are undone and the slots are left unchanged.
            if (!stopIn(stapels, van, tot, tx)) return false;
            tx.commit();
            return true;
        }
    }

    /** Eerst op stapels van hetzelfde, dan in lege vakken; false als niet alles erin gaat. */
    private boolean stopIn(java.util.List<ItemStack> stapels, int van, int tot, TransactionContext tx) {
        for (ItemStack s : stapels) {
            if (s.isEmpty()) continue;
            ItemResource r = ItemResource.of(s);
            int over = s.getCount();
            // Round 0 tops up slots that already hold the same item, and round 1 tries every other
            // slot, so new stacks land in empty ones. For example, 20 items with a slot holding 50
            // of them and room for 64 put 14 there and 6 in an empty slot. The range van..tot is
            // inclusive, and room used by earlier stacks in the list is already taken for later
            // ones.
            for (int ronde = 0; ronde < 2 && over > 0; ronde++) {
                for (int i = van; i <= tot && over > 0; i++) {
                    boolean zelfde = vakken.getAmountAsLong(i) > 0 && vakken.getResource(i).equals(r);
                    if ((ronde == 0) == zelfde) over -= vakken.insert(i, r, over, tx);
                }
            }
            // One leftover makes the whole list fail; the caller's transaction decides whether any
            // of the inserts stay.
            if (over > 0) return false;
        }
        return true;
    }

    /** Staat de machine aan? Alleen dan vraagt hij kracht. */
    protected boolean aan() {
        return true;
    }

    /** Na elke verandering in de vakken. */
    protected void vakkenVeranderd() {
        setChanged();
    }

    /** Per tik op de client (deeltjes, geluid). */
    protected void clientTick() {
    }

    protected void opslaan(ValueOutput uit) {
    }

    protected void laden(ValueInput in) {
    }

    /** De vakken zelf, zonder beperking. */
    public ItemStacksResourceHandler vakken() {
        return vakken;
    }

    /** De vakken zoals een buis of kist aan {@code kant} ze ziet: in de invoer, uit de uitvoer. */
    public ResourceHandler<ItemResource> handler(@Nullable Direction kant) {
        // Every call builds a fresh view over the same slots. Reads pass straight through, insert
        // returns 0 outside input slots and extract returns 0 outside output slots, so from
        // outside nothing can be taken back from inputs or pushed into outputs. The side is not
        // looked at.
        return new ResourceHandler<>() {
            @Override public int size() { return vakken.size(); }
            @Override public ItemResource getResource(int i) { return vakken.getResource(i); }
            @Override public long getAmountAsLong(int i) { return vakken.getAmountAsLong(i); }
            @Override public long getCapacityAsLong(int i, ItemResource r) { return vakken.getCapacityAsLong(i, r); }
            // A slot is valid here only if it is an input and also passes the past check that
            // Vakken applies.
            @Override public boolean isValid(int i, ItemResource r) { return isInvoer(i) && vakken.isValid(i, r); }

            @Override
            public int insert(int i, ItemResource r, int n, TransactionContext tx) {
                return isInvoer(i) ? vakken.insert(i, r, n, tx) : 0;
            }

            @Override
            public int extract(int i, ItemResource r, int n, TransactionContext tx) {
                return isUitvoer(i) ? vakken.extract(i, r, n, tx) : 0;
            }
        };
    }

    /** Heeft de machine nu vadskracht? */
    public boolean heeftKracht() {
        return kracht;
    }

    /** Het snoetje van de machine: slaapt zonder kracht, anders werkt of vol. */
    public Snoet snoet() {
        return Snoet.van(kracht, isVol());
    }

    @Nullable
    public UUID eigenaar() {
        return eigenaar;
    }

    public void zetEigenaar(@Nullable UUID wie) {
        eigenaar = wie;
        // Syncing sends the new owner to clients in the next update packet.
        sync();
    }

    @Override
    public BlockPos vadsPlek() {
        return worldPosition;
    }

    @Override
    public int vadsVraag() {
        return aan() ? vraag : 0;
    }

    @Override
    public void vadsStroom(boolean stroom) {
        // Only a real change marks the entity dirty and sends an update, so reporting the same
        // state repeatedly sends no extra packets.
        if (stroom != kracht) {
            kracht = stroom;
            sync();
        }
    }

    /** Werkt de machine nu: kracht, aan, iets te doen en niet vol. */
    public boolean bezig() {
        return kracht && aan() && kanWerken() && !isVol();
    }

    /** Meldt het net dat de vraag van de machine veranderde. */
    protected void meld() {
        // Runs on the server only; call it after aan() or the demand changes, so the net is
        // rebuilt and reads vadsVraag again.
        if (level != null && !level.isClientSide()) VadsKracht.herbouw(level, worldPosition);
    }

    /** Eén tik op de server: werken als het kan, en het snoetje bijwerken. */
    void serverTick() {
        // Work happens before the face is compared, so the face already reflects what this tick
        // did to isVol. UPDATE_CLIENTS only resends the state, without neighbour updates.
        if (bezig()) werk();
        if (level != null) {
            BlockState s = level.getBlockState(worldPosition);
            // The property is checked because this position may no longer hold a machine block.
            if (s.hasProperty(MachineBlock.SNOET)) {
                Snoet nu = snoet();
                if (s.getValue(MachineBlock.SNOET) != nu) {
                    level.setBlock(worldPosition, s.setValue(MachineBlock.SNOET, nu), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** Slaat op en stuurt de nieuwe stand naar de clients. */
    public void sync() {
        setChanged();
        // sendBlockUpdated makes the server send getUpdatePacket, whose data comes from
        // getUpdateTag: the full saved state, including the slots and the subclass fields.
        if (level != null && !level.isClientSide()) {
            BlockState s = getBlockState();
            level.sendBlockUpdated(worldPosition, s, s, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // A loaded core asks the net to rebuild, so it is counted as a consumer.
        if (level != null && !level.isClientSide()) VadsKracht.herbouw(level, worldPosition);
    }

    /** Wat nog in de vakken ligt valt op de grond. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide()) {
            // Drops every stored stack at the centre of the block, on the server only, before the
            // entity goes.
            for (ItemStack s : vakken.copyToList()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, s);
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput uit) {
        super.saveAdditional(uit);
        vakken.serialize(uit.child("Vakken"));
        uit.putBoolean("Kracht", kracht);
        // When there is no owner nothing is written, and loading then falls back to null.
        uit.storeNullable("Eigenaar", UUIDUtil.CODEC, eigenaar);
        opslaan(uit);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Missing keys load as empty slots, no power and no owner.
        vakken.deserialize(in.childOrEmpty("Vakken"));
        kracht = in.getBooleanOr("Kracht", false);
        eigenaar = in.read("Eigenaar", UUIDUtil.CODEC).orElse(null);
        laden(in);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the same data as a save, so they see slot contents, power and owner.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private final class Vakken extends ItemStacksResourceHandler {
        Vakken(int n) {
            super(n);
        }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            // Slot validity comes from the subclass's past, so both the raw slots and the external
            // handler refuse what it rejects.
            return past(index, resource);
        }

        @Override
        protected void onContentsChanged(int index, ItemStack previousContents) {
            // Every slot change runs vakkenVeranderd, which marks the entity dirty unless a
            // subclass does more.
            vakkenVeranderd();
        }
    }
}
