/*
 * A GeckoLib entity without physics or gravity, whose look is carried in synced data: model,
 * texture, animation file, animation name, scale, tilt and a large flag. maak creates one, fills
 * that data before adding it to the level, and records its UUID in StadsLeven.EIGEN; after that,
 * anim, kantel and zet change it. registerControllers plays whatever anim currently names and
 * caches each built RawAnimation. The entity is sent only to players for whom StadsLeven.ziet
 * holds.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class LevenProp extends Entity implements GeoEntity {

  private static final EntityDataAccessor<String> MODEL = SynchedEntityData.defineId(LevenProp.class,
      EntityDataSerializers.STRING);
  private static final EntityDataAccessor<String> TEXTUUR = SynchedEntityData.defineId(LevenProp.class,
      EntityDataSerializers.STRING);
  private static final EntityDataAccessor<String> ANIMBESTAND = SynchedEntityData.defineId(LevenProp.class,
      EntityDataSerializers.STRING);
  private static final EntityDataAccessor<String> ANIM = SynchedEntityData.defineId(LevenProp.class,
      EntityDataSerializers.STRING);
  private static final EntityDataAccessor<Float> SCHAAL = SynchedEntityData.defineId(LevenProp.class,
      EntityDataSerializers.FLOAT);

  private static final EntityDataAccessor<Float> KANTEL = SynchedEntityData.defineId(LevenProp.class,
      EntityDataSerializers.FLOAT);

  private static final EntityDataAccessor<Byte> GROOT = SynchedEntityData.defineId(LevenProp.class,
      EntityDataSerializers.BYTE);
  private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
  /** Eerder gebouwde animaties per naam. */
  private final Map<String, RawAnimation> anims = new HashMap<>();
  /** Kanteling van de vorige tik. */
  public float kantelO;

  public LevenProp(EntityType<?> type, Level level) {
    super(type, level);
    this.noPhysics = true;
    setNoGravity(true);
  }

  /** Maakt een prop en zet hem in de wereld, of geeft null als dat mislukt. */
  @Nullable
  static LevenProp maak(ServerLevel sl, Vec3 waar, float yaw, String model, String textuur,
      String animBestand, String anim, float schaal, boolean groot) {
    // Creation through the registered type can give null, in which case nothing is added and null
    // is returned.
    LevenProp f = StadslevenRegistry.PROP.get().create(sl, EntitySpawnReason.EVENT);
    if (f == null) {
      return null;
    }
    // All synced values are set before addFreshEntity, so the entity enters the level with its
    // look already in place.
    f.entityData.set(MODEL, model);
    f.entityData.set(TEXTUUR, textuur);
    f.entityData.set(ANIMBESTAND, animBestand);
    f.entityData.set(ANIM, anim);
    f.entityData.set(SCHAAL, schaal);
    f.entityData.set(GROOT, (byte) (groot ? 1 : 0));
    f.snapTo(waar.x, waar.y, waar.z, yaw, 0);
    f.addTag("guhs_vr_stadsleven");
    // The UUID is recorded before spawning and taken back out if addFreshEntity refuses the
    // entity, so EIGEN keeps only props that made it into the level.
    StadsLeven.EIGEN.add(f.getUUID());
    if (!sl.addFreshEntity(f)) {
      StadsLeven.EIGEN.remove(f.getUUID());
      return null;
    }
    return f;
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder bouwer) {
    // These defaults apply until maak overwrites them; maak never sets KANTEL, so tilt starts at
    // 0.
    bouwer.define(MODEL, "pieppiepmuisje");
    bouwer.define(TEXTUUR, "textures/entity/pieppiepmuisje.png");
    bouwer.define(ANIMBESTAND, "pieppiepmuisje");
    bouwer.define(ANIM, "idle");
    bouwer.define(SCHAAL, 1.0F);
    bouwer.define(KANTEL, 0.0F);
    bouwer.define(GROOT, (byte) 0);
  }

  public String model() {
    return entityData.get(MODEL);
  }

  public String textuur() {
    return entityData.get(TEXTUUR);
  }

  public String animBestand() {
    return entityData.get(ANIMBESTAND);
  }

  public String anim() {
    return entityData.get(ANIM);
  }

  public void anim(String naam) {
    // Any name that raw accepts works here, including the "1:" form, which plays once and holds;
    // an empty name makes the controller stop.
    if (!naam.equals(entityData.get(ANIM))) {
      entityData.set(ANIM, naam);
    }
  }

  public float schaal() {
    return entityData.get(SCHAAL);
  }

  public boolean groot() {
    return entityData.get(GROOT) != 0;
  }

  public float kantel() {
    return entityData.get(KANTEL);
  }

  public void kantel(float graden) {
    entityData.set(KANTEL, graden);
  }

  @Override
  public void tick() {
    // kantelO is copied before super.tick, so during a tick it holds the previous tilt while
    // kantel returns the current one.
    kantelO = kantel();
    super.tick();
  }

  /** Verplaatst de prop en draait hem naar de bewegingsrichting. */
  public void zet(Vec3 v) {
    Vec3 d = v.subtract(position());
    // As in LevenGuh.stap, moves under 0.01 blocks horizontally keep the old yaw. Here only the
    // body yaw is turned, and motion is not reset.
    if (d.horizontalDistanceSqr() > 1.0E-4) {
      setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
    }
    setPos(v.x, v.y, v.z);
  }

  @Override
  public boolean broadcastToPlayer(ServerPlayer player) {
    return StadsLeven.ziet(player);
  }

  @Override
  public boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
    return false;
  }

  /**
   * The prop is not pickable, so it is skipped when working out what a player is targeting.
   */
  @Override
  public boolean isPickable() {
    return false;
  }

  @Override
  public boolean isPushable() {
    return false;
  }

  /**
   * None of the synced fields are written or read here, so saved data for a prop holds only the
   * base entity fields.
   */
  @Override
  protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput in) {
  }

  @Override
  protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput out) {
  }

  public AABB cullDoos() {
    // Grows the box by 3 blocks on every side for large props and by 1 otherwise, so a 1×1×1 box
    // becomes 7×7×7 or 3×3×3.
    return getBoundingBox().inflate(groot() ? 3.0 : 1.0);
  }

  // "1:" vooraan betekent: één keer spelen en vasthouden, anders herhalen
  private RawAnimation raw(String naam) {
    // The cache key is the full name, so "1:wave" and "wave" get separate entries: the first plays
    // "wave" once and holds it, the second loops it.
    return anims.computeIfAbsent(naam,
        k -> k.startsWith("1:")
            ? RawAnimation.begin().thenPlayAndHold(k.substring(2))
            : RawAnimation.begin().thenLoop(k));
  }

  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    // The controller uses a 4-tick transition. An empty anim name stops it; any other name is
    // looked up through raw each time the controller is evaluated.
    controllers.add(new AnimationController<LevenProp>("anim", 4, s -> s.animatable().anim().isEmpty()
        ? PlayState.STOP
        : s.setAndContinue(raw(s.animatable().anim()))));
  }

  @Override
  public AnimatableInstanceCache getAnimatableInstanceCache() {
    return cache;
  }
}
