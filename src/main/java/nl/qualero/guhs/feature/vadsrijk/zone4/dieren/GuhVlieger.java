/*
 * Shows a still decorative entity whose look comes entirely from synced data: two colour ints, a
 * size and an anchor offset. zet copies one Z4DierenPlekken.Vlieger entry into it, placing the
 * entity at the entry's x/y/z and storing the anchor as the difference from that spot. anker adds
 * that difference back for whoever draws it. The entity has no physics, gravity, tick work,
 * damage, collision or saving. Whatever spawns it must call zet again after a reload.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.dieren;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GuhVlieger extends Entity {

    private static final EntityDataAccessor<Integer> DATA_KLEUR =
            SynchedEntityData.defineId(GuhVlieger.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_KLEUR2 =
            SynchedEntityData.defineId(GuhVlieger.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_GROOTTE =
            SynchedEntityData.defineId(GuhVlieger.class, EntityDataSerializers.FLOAT);
    /**
     * Anchor offsets relative to the entity, so the float fields hold small numbers rather than
     * full world coordinates.
     */
    private static final EntityDataAccessor<Float> DATA_AX =
            SynchedEntityData.defineId(GuhVlieger.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_AY =
            SynchedEntityData.defineId(GuhVlieger.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_AZ =
            SynchedEntityData.defineId(GuhVlieger.class, EntityDataSerializers.FLOAT);

    public int index = -1;

    public GuhVlieger(EntityType<? extends GuhVlieger> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Values seen until zet runs.
        builder.define(DATA_KLEUR, 0xFF78AA);
        builder.define(DATA_KLEUR2, 0xFFFFFF);
        builder.define(DATA_GROOTTE, 3.0F);
        builder.define(DATA_AX, 0.0F);
        builder.define(DATA_AY, 0.0F);
        builder.define(DATA_AZ, 0.0F);
    }

    public void zet(Z4DierenPlekken.Vlieger v) {
        setPos(v.x(), v.y(), v.z());
        entityData.set(DATA_KLEUR, v.kleur());
        entityData.set(DATA_KLEUR2, v.kleur2());
        entityData.set(DATA_GROOTTE, v.grootte());
        // Offset from the entry's own x/y/z, the same spot passed to setPos above.
        entityData.set(DATA_AX, (float) (v.ax() - v.x()));
        entityData.set(DATA_AY, (float) (v.ay() - v.y()));
        entityData.set(DATA_AZ, (float) (v.az() - v.z()));
    }

    public int kleur() {
        return entityData.get(DATA_KLEUR);
    }

    public int kleur2() {
        return entityData.get(DATA_KLEUR2);
    }

    public float grootte() {
        return entityData.get(DATA_GROOTTE);
    }

    public Vec3 anker() {
        // Turns the offset back into a world point; moving the entity later carries the anchor
        // with it.
        return position().add(entityData.get(DATA_AX), entityData.get(DATA_AY), entityData.get(DATA_AZ));
    }

    /**
     * Empty: nothing moves or changes it after zet.
     */
    @Override
    public void tick() {
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        Vec3 a = anker();
        double r = grootte() + 2.0F;
        return new net.minecraft.world.phys.AABB(
                Math.min(a.x, getX()) - r, Math.min(a.y, getY()) - r - 1.0D, Math.min(a.z, getZ()) - r,
                Math.max(a.x, getX()) + r, Math.max(a.y, getY()) + r, Math.max(a.z, getZ()) + r);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Distance arrives squared, so this draws within 192 blocks.
        return distance < 192.0 * 192.0;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
    }
}
