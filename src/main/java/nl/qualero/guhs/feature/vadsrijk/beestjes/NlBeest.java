/*
 * A bare entity that only shows a GeckoLib model: it has no physics or gravity, ignores damage,
 * clicks and pushes, and stores nothing. Its look lives in five synced data values that maak fills
 * once before the entity enters the world; after that the server changes the animation name
 * through anim(String) and moves the entity with zet. On the client the animation controller reads
 * that name each time it runs and turns it, through a per-entity cache, into a looping or
 * play-once animation.
 */
package nl.qualero.guhs.feature.vadsrijk.beestjes;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Één beestje uit een groepje. Puur decoratie: geen zwaartekracht, geen fysica, niet aan
/// te klikken, niet te duwen en niet te beschadigen.
///
/// Model, textuur, animatiebestand, animatie en schaal gaan gesynchroniseerd naar de client.
public class NlBeest extends Entity implements GeoEntity {

    /**
     * Model, texture, animation file, animation name and scale, synced from server to clients;
     * their defaults are set in defineSynchedData.
     */
    private static final EntityDataAccessor<String> MODEL =
            SynchedEntityData.defineId(NlBeest.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> TEXTUUR =
            SynchedEntityData.defineId(NlBeest.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> ANIMBESTAND =
            SynchedEntityData.defineId(NlBeest.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> ANIM =
            SynchedEntityData.defineId(NlBeest.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> SCHAAL =
            SynchedEntityData.defineId(NlBeest.class, EntityDataSerializers.FLOAT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final Map<String, RawAnimation> anims = new HashMap<>();

    public NlBeest(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    static NlBeest maak(ServerLevel sl, Vec3 waar, float yaw, String model, String textuur,
                        String animBestand, String anim, float schaal) {
        // create can return null and addFreshEntity can refuse the entity, and both cases give
        // null to the caller. The data is set before the entity is added, so it goes out with the
        // first sync.
        NlBeest b = BeestjesRegistry.BEEST.get().create(sl, EntitySpawnReason.EVENT);
        if (b == null) return null;
        b.entityData.set(MODEL, model);
        b.entityData.set(TEXTUUR, textuur);
        b.entityData.set(ANIMBESTAND, animBestand);
        b.entityData.set(ANIM, anim);
        b.entityData.set(SCHAAL, schaal);
        b.snapTo(waar.x, waar.y, waar.z, yaw, 0f);
        return sl.addFreshEntity(b) ? b : null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(MODEL, "guh_eendje");
        b.define(TEXTUUR, "textures/entity/guh_eendje.png");
        b.define(ANIMBESTAND, "guh_eendje");
        b.define(ANIM, "idle");
        b.define(SCHAAL, 1f);
    }

    public String model() { return this.entityData.get(MODEL); }
    public String textuur() { return this.entityData.get(TEXTUUR); }
    public String animBestand() { return this.entityData.get(ANIMBESTAND); }
    public String anim() { return this.entityData.get(ANIM); }
    /**
     * Writes only when the name differs, so calling it every tick with the same name leaves the
     * synced value alone.
     */
    public void anim(String a) { if (!a.equals(this.entityData.get(ANIM))) this.entityData.set(ANIM, a); }
    public float schaal() { return this.entityData.get(SCHAAL); }

    public void zet(Vec3 v) {
        // Kijken de kant op waar ze heen gaan.
        Vec3 d = v.subtract(position());
        // A squared horizontal distance above 1e-4, that is more than 0.01 blocks, turns the body;
        // smaller or purely vertical steps keep the old yaw. Yaw is atan2(-dx, dz) in degrees: a
        // step of +1 on x gives -90 and a step of +1 on z gives 0.
        if (d.horizontalDistanceSqr() > 1e-4)
            setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        // setPos places the entity directly, without a movement or collision pass.
        setPos(v.x, v.y, v.z);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;   // neemt geen schade
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isPushable() { return false; }

    /**
     * Both save hooks are empty, which matches the entity type built with noSave.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput in) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {}

    /// De hitbox met een blok marge eromheen, voor het cullen.
    public AABB cullDoos() { return getBoundingBox().inflate(1.0); }

    // "1:naam" speelt één keer en blijft op het eind staan; anders loopt de animatie rond.
    private RawAnimation raw(String a) {
        // Each distinct name builds its RawAnimation once and is then cached; for "1:dans"
        // substring(2) cuts off the prefix, and dans plays once and holds.
        return anims.computeIfAbsent(a, k -> k.startsWith("1:")
                ? RawAnimation.begin().thenPlayAndHold(k.substring(2))
                : RawAnimation.begin().thenLoop(k));
    }

    /**
     * One controller named anim with a 4-tick transition; an empty name stops it, and any other
     * name is looked up through raw each time the controller runs.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("anim", 4, s ->
                ((NlBeest) s.animatable()).anim().isEmpty() ? PlayState.STOP
                        : s.setAndContinue(raw(((NlBeest) s.animatable()).anim()))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
