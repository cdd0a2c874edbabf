package nl.qualero.guhs.feature.vadsrijk.contra.schip;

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

/** Een deel van de boot: plaats + formaat. Klikken gaat naar het hoofddeel. */
public class SchipDek extends PartEntity<Vadsschip> {
    /**
     * A fixed size; getDimensions returns it for every pose.
     */
    private final EntityDimensions maat;
    /** Plek van dit deel ten opzichte van het hoofddeel. */
    final Vec3 plek;
    /** Of dit deel de loopplank is; die is alleen te raken zolang het schip aan ligt. */
    private final boolean loopplank;

    SchipDek(Vadsschip schip, Vec3 plek, float breed, float hoog, boolean loopplank) {
        super(schip);
        this.maat = EntityDimensions.scalable(breed, hoog);
        this.plek = plek;
        this.loopplank = loopplank;
        // Recompute the bounding box now that maat holds the real size.
        refreshDimensions();
        noPhysics = true;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return maat;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    /**
     * Clicks go to the ship with the same hand and hit vector.
     */
    public InteractionResult interact(Player speler, InteractionHand hand, Vec3 treffer) {
        return getParent().interact(speler, hand, treffer);
    }

    @Override
    public boolean isPickable() {
        // De loopplank is er alleen zolang het schip aan ligt.
        return !getParent().isRemoved() && (!loopplank || getParent().aanLig());
    }

    @Override
    public boolean is(Entity entiteit) {
        // A part answers true for its ship as well as for itself, so checks against the ship also
        // match its parts.
        return this == entiteit || getParent() == entiteit;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity entiteit) {
        // Alleen botsbaar zolang het schip aan ligt, en niet met het schip of zijn eigen delen.
        return getParent().aanLig() && entiteit != getParent() && !(entiteit instanceof SchipDek);
    }

    @Override
    public boolean hurtServer(ServerLevel wereld, DamageSource bron, float schade) {
        // Parts take no damage. The overrides below also make them ignore projectiles, pushing and
        // explosions.
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion ontploffing) {
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        // Not saved. The ship type is noSave too, so neither the ship nor its parts are written to
        // the world.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {}
}
