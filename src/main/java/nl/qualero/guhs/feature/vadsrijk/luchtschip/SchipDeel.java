package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Een los hitbox-deel van een {@link LuchtschipEntity}. Een deel slaat niet op
 * en stuurt interactie door naar het ouder-schip.
 */
public class SchipDeel extends PartEntity<LuchtschipEntity> {

    private final EntityDimensions maat;

    /** plek van dit deel t.o.v. het schip. */
    final Vec3 plek;

    SchipDeel(LuchtschipEntity schip, Vec3 plek, float breed, float hoog) {
        super(schip);
        this.maat = EntityDimensions.scalable(breed, hoog);
        this.plek = plek;
        // maat is only assigned after super(schip), so the size is refreshed here to make the box
        // match what getDimensions returns.
        this.refreshDimensions();
        // No block collision is applied to the part itself.
        this.noPhysics = true;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return maat;
    }

    // geen eigen gesynchroniseerde data
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // rechts-klik op het deel doorgestuurd aan het ouder-schip
        return this.getParent().interact(player, hand, location);
    }

    @Override
    public boolean isPickable() {
        // Once the parent ship is removed, its parts can no longer be targeted.
        return !this.getParent().isRemoved();
    }

    /** Een deel geldt als zichzelf én als het ouder-schip. */
    public boolean is(Entity other) {
        // Any check against the ship also matches each of its parts.
        return this == other || this.getParent() == other;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage is neither taken here nor forwarded to the ship.
        return false;  // een deel neemt zelf geen schade
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        // A part never enters the world save, so the read and write hooks stay empty.
        return false;
    }

    protected void readAdditionalSaveData(ValueInput tag) {
    }

    protected void addAdditionalSaveData(ValueOutput tag) {
    }
}
