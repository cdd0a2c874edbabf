/*
 * A decorative entity that has no physics or gravity, takes no damage, cannot be picked or pushed,
 * is never saved, and only plays one GeckoLib animation. The static factory maak creates it on the
 * server, writes model, texture, animation file, animation name and scale into synched entity
 * data, places it and adds it to the level. The getters read those values back for the client
 * renderer. The animation controller asks for the current animation name each time it runs, so
 * calling anim(String) on the server changes what clients play. Visibility can be tied to an
 * optional linked dragon.
 */
package nl.qualero.guhs.feature.vadsrijk.vriendjes;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Decoratief wezen zonder fysica dat alleen een animatie afspeelt; model, textuur, animatie en schaal worden gesynchroniseerd. */
public class VriendjeEntity extends Entity implements GeoEntity {

    /**
     * Each accessor is registered against this class; defineSynchedData gives each one a default
     * before maak or the getters touch it.
     */
    private static final EntityDataAccessor<String> MODEL = SynchedEntityData.defineId(VriendjeEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> TEXTUUR = SynchedEntityData.defineId(VriendjeEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> ANIMBESTAND = SynchedEntityData.defineId(VriendjeEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> ANIM = SynchedEntityData.defineId(VriendjeEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> SCHAAL = SynchedEntityData.defineId(VriendjeEntity.class, EntityDataSerializers.FLOAT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Caches one RawAnimation per name string, including any "1:" prefix, so the controller does
     * not build a new one on every pass; it gains one entry per distinct name.
     */
    private final Map<String, RawAnimation> anims = new HashMap<>();

    /**
     * Optional link, null allowed; it is only read by broadcastToPlayer, and only matters when it
     * is a RozeDraak. It is not persisted.
     */
    @Nullable Entity draak;

    public VriendjeEntity(EntityType<?> type, Level level) {
        super(type, level);
        // No physics and no gravity keep it exactly where maak or zet put it.
        noPhysics = true;
        setNoGravity(true);
    }

    @Nullable
    static VriendjeEntity maak(ServerLevel level, @Nullable Entity draak, Vec3 waar, float yaw,
                               String model, String textuur, String animBestand, String anim, float schaal) {
        // If create returns null, nothing is spawned and the caller gets null.
        VriendjeEntity vriendje = DraakVriendjes.VRIENDJE.get().create(level, EntitySpawnReason.EVENT);
        if (vriendje == null) return null;
        vriendje.draak = draak;
        // All values are set before addFreshEntity, so they are in place when the entity enters
        // the level instead of the pluisvinkje defaults.
        vriendje.entityData.set(MODEL, model);
        vriendje.entityData.set(TEXTUUR, textuur);
        vriendje.entityData.set(ANIMBESTAND, animBestand);
        vriendje.entityData.set(ANIM, anim);
        vriendje.entityData.set(SCHAAL, schaal);
        vriendje.snapTo(waar.x, waar.y, waar.z, yaw, 0f);
        level.addFreshEntity(vriendje);
        return vriendje;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder bouwer) {
        // standaard het pluisvinkje
        bouwer.define(MODEL, "pluisvinkje");
        bouwer.define(TEXTUUR, "textures/entity/pluisvinkje.png");
        bouwer.define(ANIMBESTAND, "pluisvinkje");
        bouwer.define(ANIM, "animation.pluisvinkje.idle");
        bouwer.define(SCHAAL, 1f);
    }

    public String model() { return entityData.get(MODEL); }
    public String textuur() { return entityData.get(TEXTUUR); }
    public String animBestand() { return entityData.get(ANIMBESTAND); }
    public String anim() { return entityData.get(ANIM); }
    public void anim(String nieuw) { entityData.set(ANIM, nieuw); }
    public float schaal() { return entityData.get(SCHAAL); }

    /**
     * Moves to the target and turns to face the horizontal direction of travel. atan2(-dx, dz)
     * yields Minecraft yaw: a step toward +z gives 0 degrees, and a step toward -x gives 90.
     * Horizontal moves under 0.01 blocks (squared 1.0e-4) keep the old yaw, so vertical moves or
     * tiny steps do not snap the facing.
     */
    public void zet(Vec3 doel) {
        Vec3 verschil = doel.subtract(position());
        if (verschil.horizontalDistanceSqr() > 1.0e-4) {
            setYRot((float) Math.toDegrees(Math.atan2(-verschil.x, verschil.z)));
        }
        setPos(doel.x, doel.y, doel.z);
    }

    /** Hoort bij een roze draak: alleen zichtbaar voor spelers die die draak ook zien. */
    public boolean broadcastToPlayer(ServerPlayer player) {
        // With no link, or a link that is not a RozeDraak, every player is sent this entity;
        // otherwise the dragon's own rule decides.
        return !(draak instanceof RozeDraak roze) || roze.broadcastToPlayer(player);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Refuses every damage source.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, and the save-data hooks below are empty, so it disappears on
        // unload and must be recreated through maak.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double afstandKwadraat) {
        // Renders only within 96 blocks (squared distance below 9216).
        return afstandKwadraat < 96.0 * 96.0;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput invoer) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }

    public AABB cullDoos() {
        // The culling box is one block larger on every side; both renderers use it so model parts
        // that stick out of the hitbox are not culled too early.
        return getBoundingBox().inflate(1.0);
    }

    /**
     * For example, "1:open" becomes "open" played once and held, while "idle" loops. The cache key
     * keeps the prefix.
     */
    private RawAnimation raw(String naam) {
        // "1:"-voorvoegsel: eenmaal afspelen en vasthouden, anders herhalen
        return anims.computeIfAbsent(naam, animNaam -> animNaam.startsWith("1:")
                ? RawAnimation.begin().thenPlayAndHold(animNaam.substring(2))
                : RawAnimation.begin().thenLoop(animNaam));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller is named "anim" and has a 4-tick transition. It reads anim() from the
        // entity on every pass, so a changed name takes over without re-registering.
        controllers.add(new AnimationController<VriendjeEntity>("anim", 4, toestand ->
                toestand.setAndContinue(raw(toestand.animatable().anim()))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

}
