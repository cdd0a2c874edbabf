/*
 * A 2 by 2 block hanging entity that shows one drawing. The drawing's UUID and maker name live in
 * synced entity data, so clients see which drawing hangs. The id is kept as a string, and an empty
 * or unparsable string means no drawing. ref() rebuilds a TekeningRef from the two fields for
 * drops, saving and pick-block. The facing is saved under "facing" and travels in the spawn
 * packet's data field. Breaking plays the painting sound and drops a drawing item only when a ref
 * exists.
 */
package nl.qualero.guhs.feature.guhwinter.tekenen;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Een gehangen tekening. Klinkt als een schilderij en hangt als een schilderij tegen
 * een wand; bij het breken valt het item weer terug.
 */
public class TekeningEntity extends HangingEntity {

    /// Breedte en hoogte in blokken
    public static final int MAAT = 2;

    /**
     * Defaults to the empty string, which tekeningId reads as no drawing. It is only filled
     * through zetRef.
     */
    private static final EntityDataAccessor<String> DATA_ID =
        SynchedEntityData.defineId(TekeningEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_MAKER =
        SynchedEntityData.defineId(TekeningEntity.class, EntityDataSerializers.STRING);

    public TekeningEntity(EntityType<? extends TekeningEntity> type, Level level) {
        super(type, level);
    }

    /**
     * ref must be non-null, because zetRef dereferences it. The ref is set before setDirection.
     */
    public TekeningEntity(Level level, BlockPos pos, Direction richting, TekeningRef ref) {
        super(TekenenFeature.TEKENING_ENTITY.get(), level, pos);
        zetRef(ref);
        setDirection(richting);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        entityData.define(DATA_ID, "");
        entityData.define(DATA_MAKER, "");
    }

    private void zetRef(TekeningRef ref) {
        entityData.set(DATA_ID, ref.id().toString());
        entityData.set(DATA_MAKER, ref.maker());
    }

    /// Welke tekening hangt er precies?
    @Nullable
    public UUID tekeningId() {
        // The empty default and any string that UUID.fromString rejects both give null, so every
        // caller treats them as no drawing.
        String s = entityData.get(DATA_ID);
        if (s.isEmpty()) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            // ongeldige id: dan hangt er geen tekening
            return null;
        }
    }

    public String maker() {
        return entityData.get(DATA_MAKER);
    }

    @Nullable
    private TekeningRef ref() {
        UUID id = tekeningId();
        return id == null ? null : new TekeningRef(id, maker());
    }

    @Override
    protected AABB calculateBoundingBox(BlockPos pos, Direction direction) {
        // Example: the block centre is 0.5 from the wall face, and moving it 0.46875 back leaves
        // 0.03125. That is half the 0.0625 thickness, so the back of the box lies flat on the
        // wall. Shifting 0.5 counterclockwise and 0.5 up centres the 2 by 2 box over the clicked
        // block and its neighbours to the side and above.
        Vec3 tegenMuur = Vec3.atCenterOf(pos).relative(direction, -0.46875);
        Vec3 midden = tegenMuur.relative(direction.getCounterClockWise(), 0.5)
            .relative(Direction.UP, 0.5);
        Direction.Axis as = direction.getAxis();
        // The box is 0.0625 thick along the facing axis and MAAT wide along the other horizontal
        // axis. Facing SOUTH, for example, gives xs 2 and zs 0.0625.
        double xs = as == Direction.Axis.X ? 0.0625 : MAAT;
        double zs = as == Direction.Axis.Z ? 0.0625 : MAAT;
        return AABB.ofSize(midden, xs, MAAT, zs);
    }

    @Override
    public void dropItem(ServerLevel level, @Nullable Entity causedBy) {
        // The break sound plays even when no drawing hangs. An item only drops for a valid ref.
        playSound(SoundEvents.PAINTING_BREAK, 1f, 1f);
        TekeningRef ref = ref();
        if (ref != null) {
            spawnAtLocation(level, Tekeningen.maakItem(ref.id(), ref.maker()));
        }
    }

    @Override
    public void playPlacementSound() {
        playSound(SoundEvents.PAINTING_PLACE, 1f, 1f);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // The facing is written with the 2D legacy id codec, and readAdditionalSaveData must read
        // it back with the same codec.
        output.store("facing", Direction.LEGACY_ID_CODEC_2D, getDirection());
        super.addAdditionalSaveData(output);
        TekeningRef ref = ref();
        if (ref != null) {
            output.store("tekening", TekeningRef.CODEC, ref);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing facing falls back to SOUTH. It is applied last, after super has read its data
        // and the ref is restored.
        Direction d = input.read("facing", Direction.LEGACY_ID_CODEC_2D)
            .orElse(Direction.SOUTH);
        super.readAdditionalSaveData(input);
        input.read("tekening", TekeningRef.CODEC).ifPresent(this::zetRef);
        setDirection(d);
    }

    @Override
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        // The rotation arguments are ignored; only the position is set.
        setPos(x, y, z); // een tekening draait niet: die hangt
    }

    @Override
    public Vec3 trackingPosition() {
        return Vec3.atLowerCornerOf(pos);
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        // The facing's 3D data value rides in the packet's data field. recreateFromPacket decodes
        // it with from3DDataValue, so both sides must use the same encoding.
        return new ClientboundAddEntityPacket(this, getDirection().get3DDataValue(),
            getPos());
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        setDirection(Direction.from3DDataValue(packet.getData()));
    }

    @Override
    public ItemStack getPickResult() {
        TekeningRef ref = ref();
        // Without a ref, pick-block gives the plain drawing item with no component.
        return ref == null
            ? new ItemStack((ItemLike) TekenenFeature.TEKENING.get())
            : Tekeningen.maakItem(ref.id(), ref.maker());
    }
}
