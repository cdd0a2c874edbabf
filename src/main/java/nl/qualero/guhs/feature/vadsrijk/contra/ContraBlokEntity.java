/*
 * Keeps the state of one contraption anchor: whether its structure has been built, and a fill
 * level from 0 to VOL for each of the TORENS towers. Both values are saved to disk and sent to
 * clients as the full update tag. On the server, an anchor that loads unbuilt is handed to
 * Contrapties.teBouwen. On the client, each loaded anchor joins CLIENT and leaves it on removal.
 * The kind and facing are read from the block state, with fallbacks.
 */
package nl.qualero.guhs.feature.vadsrijk.contra;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Het anker van een contraptie: houdt bij of het bouwwerk staat en hoe vol
 * elke toren is.
 */
public class ContraBlokEntity extends BlockEntity {

    /** Aantal torens. */
    public static final int TORENS = 5;
    /** Volle stand van een toren. */
    public static final int VOL = 4;

    /** De ankers die aan de klant-kant geladen zijn. */
    public static final Set<ContraBlokEntity> CLIENT = Collections.newSetFromMap(
            Collections.synchronizedMap(new WeakHashMap<>()));

    /**
     * False until zetGebouwd sets it; after a load with no "Gebouwd" key it is false again.
     */
    private boolean gebouwd;
    /**
     * Every tower starts full. The array length must equal TORENS, because vulling and
     * loadAdditional index 0 to TORENS-1.
     */
    private final int[] vulling = {4, 4, 4, 4, 4};

    /**
     * Neither saveAdditional nor getUpdateTag writes this field or the public fields below it, so
     * they exist only in memory and return to their initial values when the entity is recreated.
     */
    public float kijkYaw;
    public float kijkPitch;
    public long kijkTijd = Long.MIN_VALUE;
    public int geluidFase = Integer.MIN_VALUE;

    public String ankerId;
    public boolean stil;
    public boolean wasAan;
    public boolean bekend;
    public float bevroren;
    public float tZicht;

    public double aanSinds = Double.NaN;
    public final float[] vulZicht = new float[5];

    public ContraBlokEntity(BlockPos pos, BlockState state) {
        super(Contrapties.BE.get(), pos, state);
    }

    /** Welk maaksel dit anker opdraagt — van zijn eigen blokstaat. */
    public ContraSoort soort() {
        BlockState s = getBlockState();
        // A state without the SOORT property is treated as RADERKADE rather than failing.
        return s.hasProperty(ContraBlok.SOORT) ? s.getValue(ContraBlok.SOORT) : ContraSoort.RADERKADE;
    }

    public Direction facing() {
        BlockState s = getBlockState();
        return s.hasProperty(ContraBlok.FACING) ? s.getValue(ContraBlok.FACING) : Direction.SOUTH;
    }

    public boolean gebouwd() {
        return gebouwd;
    }

    void zetGebouwd(boolean b) {
        gebouwd = b;
        setChanged();
    }

    /** Een toren buiten het bereik geldt als vol. */
    public int vulling(int toren) {
        // For example, vulling(-1) and vulling(5) both return 4.
        return toren >= 0 && toren < TORENS ? vulling[toren] : VOL;
    }

    void zetVulling(int toren, int v) {
        // The value is clamped, so zetVulling(0, 7) stores 4 and -2 stores 0; the tower index
        // itself is not checked, so an out-of-range index throws.
        vulling[toren] = Math.max(0, Math.min(VOL, v));
        setChanged();
        // Only the server sends the block update, which delivers getUpdatePacket to clients so
        // their gauges follow the new level.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null) {
            return;
        }
        if (level.isClientSide()) {
            // CLIENT holds entities weakly, so an entry can also vanish without setRemoved.
            CLIENT.add(this);
        } else if (!gebouwd) {
            // Nog niet gebouwd: aanmelden om het bouwwerk neer te zetten.
            Contrapties.teBouwen(this);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        CLIENT.remove(this);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putBoolean("Gebouwd", gebouwd);
        // A copy is written, so the stored value cannot change along with the live array.
        out.putIntArray("Vulling", vulling.clone());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        gebouwd = in.getBooleanOr("Gebouwd", false);
        // A missing array becomes null, and every tower then loads as VOL; a short array fills the
        // rest with VOL, so [1, 9] loads as 1, 4, 4, 4, 4.
        int[] v = in.getIntArray("Vulling").orElse(null);
        for (int i = 0; i < TORENS; i++) {
            vulling[i] = v != null && i < v.length ? Math.max(0, Math.min(VOL, v[i])) : VOL;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The tag carries the same Gebouwd and Vulling data that is saved, so a client that loads
        // the chunk sees the current state.
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
