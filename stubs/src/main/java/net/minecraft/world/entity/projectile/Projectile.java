// Stand-in for Minecraft's Projectile: only the members that the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Something thrown or shot: it keeps its owner and flies by its motion each tick (no collisions here). */
public class Projectile extends net.minecraft.world.entity.Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    public Projectile(net.minecraft.world.entity.EntityType<? extends Projectile> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() != null) cachedOwner = level().getEntity(ownerUUID);
        return cachedOwner;
    }

    public boolean ownedBy(Entity e) {
        return e != null && e.getUUID().equals(ownerUUID);
    }

    /** Sets the motion toward (x, y, z) at the given speed; the stand-in adds no spread. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).normalize().scale(velocity);
        setDeltaMovement(v);
        double h = v.horizontalDistance();
        setYRot((float) (Math.atan2(v.x, v.z) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(v.y, h) * 180.0 / Math.PI));
    }

    /** Shoots along the look of the given rotation, adding the shooter's own motion. */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zRot, float velocity, float inaccuracy) {
        float f = (float) Math.toRadians(yRot), g = (float) Math.toRadians(xRot + zRot), x = (float) Math.toRadians(xRot);
        double dx = -Math.sin(f) * Math.cos(x);
        double dy = -Math.sin(g);
        double dz = Math.cos(f) * Math.cos(x);
        shoot(dx, dy, dz, velocity, inaccuracy);
        Vec3 m = shooter.getKnownMovement();
        setDeltaMovement(getDeltaMovement().add(m.x, shooter.onGround() ? 0.0 : m.y, m.z));
    }

    /**
     * Every projectile falls 0.03 per tick here; in Minecraft an entity's default gravity is zero,
     * throwables use 0.03, and arrows and tridents 0.05.
     */
    protected double getDefaultGravity() { return 0.03; }

    @Override public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        setPos(position().add(v));
        // Minecraft's Projectile does not move itself; here every subclass flies by this step.
        if (!isNoGravity()) setDeltaMovement(v.x * 0.99, v.y * 0.99 - getDefaultGravity(), v.z * 0.99);
    }

    protected boolean canHitEntity(Entity target) { return target.isAlive() && !target.isSpectator() && target != getOwner(); }

    protected void onHit(net.minecraft.world.phys.HitResult result) { }

    protected void onHitEntity(net.minecraft.world.phys.EntityHitResult result) { }

    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult result) { }

    /** Whether this projectile may change the block at {@code pos}: its owner must be allowed to build there. */
    public boolean mayInteract(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
        Entity owner = getOwner();
        return !(owner instanceof net.minecraft.world.entity.player.Player p) || p.mayBuild();
    }

    /** Whether this projectile may break blocks: the stand-in has no mob griefing rule, so it may. */
    public boolean mayBreak(net.minecraft.server.level.ServerLevel level) {
        return true;
    }
}
