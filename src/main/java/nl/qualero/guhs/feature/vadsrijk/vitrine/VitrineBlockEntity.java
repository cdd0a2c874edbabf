package nl.qualero.guhs.feature.vadsrijk.vitrine;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * De data van een vitrine: de eigenaar, een gecachte foto van die eigenaar en het aantal open zone-poorten.
 * <ul>
 *   <li>{@link #open()} — open zone-poorten (uit {@code ZonePoort#open}).</li>
 *   <li>{@link #foto()} — de foto uit {@link Vitrine#foto}, ververst zolang de eigenaar online is.</li>
 *   <li>{@code eigenaar} — de plaatser, of de eerste die klikt als er nog geen eigenaar is.</li>
 * </ul>
 * Server-side wordt ongeveer elke 100 ticks ververst; de draai van het beeld zit in de renderer.
 */
@SuppressWarnings("null")
public class VitrineBlockEntity extends BlockEntity {

    /** Alle geladen vitrines server-side (zwakke referenties). */
    static final Set<VitrineBlockEntity> GELADEN = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    /** De eigenaar (UUID) — of null zolang er nog geen is. */
    @Nullable
    private UUID eigenaar;

    /** De gecachte foto (zie {@link Vitrine#foto}). Bron voor zowel het beeld als de tekst. */
    private CompoundTag foto = new CompoundTag();

    /** Het aantal open zone-poorten, gecachet uit {@code ZonePoort#open}. */
    private int open = 6;

    public VitrineBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from Vitrine.BE, so that registration must exist before any vitrine is
        // created.
        super(Vitrine.BE.get(), pos, state);
    }

    @Nullable
    public UUID eigenaar() {
        return eigenaar;
    }

    /** De gecachte foto — voor de renderer en de samenvatting. */
    public CompoundTag foto() {
        return foto;
    }

    /** Het aantal open zone-poorten — voor de renderer. */
    public int open() {
        return open;
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Only server instances are tracked. setRemoved takes them out right away rather than
        // waiting for garbage collection.
        if (!level.isClientSide())
            GELADEN.add(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        GELADEN.remove(this);
    }

    /** Stel de eigenaar in en neem direct een foto. Server. */
    public void zetEigenaar(ServerPlayer p) {
        // This overwrites any existing owner without a check. Callers must make sure that is
        // intended.
        eigenaar = p.getUUID();
        foto = Vitrine.foto(p);
        open = ZonePoort.open();
        sync();
    }

    /**
     * Ververs de foto (alleen als de eigenaar online is) en de open-telling. Synct bij een verandering of als {@code force} gezet is.
     * True als er iets veranderde.
     */
    public boolean ververs(boolean force) {
        // On the client, or before a level is set, this does nothing and reports no change.
        if (!(level instanceof ServerLevel sl)) return false;
        boolean anders = false;
        ServerPlayer p = Vitrine.online(sl.getServer(), eigenaar);
        if (p != null) { // offline ⇒ de laatste foto blijft staan
            CompoundTag nieuw = Vitrine.foto(p);
            // Compared by content, so an unchanged photo causes no sync. A new tag replaces the
            // old one and is never edited in place, which the renderer relies on.
            if (!nieuw.equals(foto)) { foto = nieuw; anders = true; }
        }
        int o = ZonePoort.open();
        if (o != open) { open = o; anders = true; }
        // force syncs even when nothing changed.
        if (anders || force) sync();
        return anders;
    }

    /** Server-tick: elke 100 ticks een ververs, per positie gespreid. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, VitrineBlockEntity be) {
        // The offset is 0..127 and the period is 100. An offset of 30 refreshes at gameTime % 100
        // == 70. Offsets 100..127 share ticks with 0..27. At 20 ticks per second this is once
        // every 5 seconds.
        if ((level.getGameTime() + (pos.asLong() & 127)) % 100 == 0) be.ververs(false);
    }

    /** Klik = de samenvatting in de chat. Zonder eigenaar wordt de klikker eigenaar. */
    public void klik(ServerPlayer p) {
        if (!(level instanceof ServerLevel sl)) return;
        // zetEigenaar already syncs. Otherwise the photo is refreshed first so the chat summary is
        // current.
        if (eigenaar == null) zetEigenaar(p); // nog geen eigenaar: de klikker wordt eigenaar
        else ververs(false); // zo vers als mogelijk bij de klik
        // eigenaar is non-null here, because the branch above sets it when missing.
        boolean online = Vitrine.online(sl.getServer(), eigenaar) != null;
        for (Component c : Vitrine.samenvatting(foto, online, open)) p.sendSystemMessage(c);
    }

    private void sync() {
        setChanged();
        // Flag 3 notifies neighbours and sends the update to clients. Old and new state are the
        // same, so only the block entity data packet matters.
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // A missing owner is left out, and loadAdditional turns the absent key back into null.
        if (eigenaar != null) out.store("Eigenaar", UUIDUtil.CODEC, eigenaar);
        // A copy is written, so later changes to the cached tag cannot affect the output.
        out.store("Foto", CompoundTag.CODEC, foto.copy());
        out.putInt("Open", open);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        eigenaar = in.read("Eigenaar", UUIDUtil.CODEC).orElse(null);
        foto = in.read("Foto", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        // 6 matches the field's initial value for data saved without a count.
        open = in.getIntOr("Open", 6);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full data: owner, photo and count. The renderer reads all of it.
        return saveWithoutMetadata(registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag and is what sendBlockUpdated delivers.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
