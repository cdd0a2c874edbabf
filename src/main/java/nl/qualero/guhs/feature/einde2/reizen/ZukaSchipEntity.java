/*
 * A ship entity with no physics that is never saved. The server moves it toward a target point and
 * turns it toward a look-at point, and it carries at most one rider at its bow. Each stuur call
 * sets those points and resets a 40-tick lifetime. If the calls stop, the ship ejects its rider
 * and removes itself. zetKijkers decides which players are sent the entity at all. On the client,
 * tick replays server position updates through the custom interpolation handler and emits chimney
 * smoke. The synced sputter flag picks both the smoke style and the Geckolib animation.
 */
package nl.qualero.guhs.feature.einde2.reizen;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ZukaSchipEntity extends Entity implements GeoEntity {

	/**
	 * Render scale that SchipRenderer passes to withScale, so the offsets below are in world
	 * blocks rather than model units.
	 */
	public static final float SCHAAL = 4.0f;

	/**
	 * Largest distance in blocks the server moves the ship per tick; at 20 ticks per second that
	 * is 32 blocks per second.
	 */
	public static final double MAX_VAART = 1.6;

	/**
	 * Rider seat offset in the ship's own frame, where +Z is forward; getPassengerAttachmentPoint
	 * rotates it by the current yaw.
	 */
	static final Vec3 BOEG = new Vec3(0, 2.1, 3.6);

	static final Vec3 KANON = new Vec3(0, 2.6, 5.2);

	/**
	 * Synced to clients so smoke and animation can react; nothing in this class ever sets it back
	 * to false.
	 */
	private static final EntityDataAccessor<Boolean> DATA_SPUTTER = SynchedEntityData.defineId(
		ZukaSchipEntity.class,
		EntityDataSerializers.BOOLEAN
	);

	/**
	 * Server ticks the ship survives without a fresh stuur call.
	 */
	private static final int LEVEND = 40;

	private static final RawAnimation VAAR = RawAnimation.begin().thenLoop("vaar");
	private static final RawAnimation SPUTTER = RawAnimation.begin().thenLoop("sputter");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * UUIDs of the players allowed to receive this entity; while the set is empty, no player is
	 * sent it.
	 */
	private final Set<UUID> kijkers = new HashSet<>();

	@Nullable
	private Vec3 doelPlek;

	@Nullable
	private Vec3 kijkNaar;

	private int levend = LEVEND;

	public ZukaSchipEntity(EntityType<? extends ZukaSchipEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_SPUTTER, false);
	}

	/**
	 * Copies the given UUIDs into the set, replacing the previous ones, so later changes to the
	 * caller's set have no effect here.
	 */
	void zetKijkers(Set<UUID> wie) {
		this.kijkers.clear();
		this.kijkers.addAll(wie);
	}

	/**
	 * Acts as a keep-alive as well as a steering call. A null kijk leaves the current yaw alone.
	 */
	void stuur(Vec3 plek, @Nullable Vec3 kijk) {
		this.doelPlek = plek;
		this.kijkNaar = kijk;
		this.levend = LEVEND;
	}

	void sputter() {
		this.entityData.set(DATA_SPUTTER, true);
	}

	public boolean sputtert() {
		return this.entityData.get(DATA_SPUTTER);
	}

	/**
	 * World position of the cannon point. At yaw 0 the offset stays (0, 2.6, 5.2). At yaw 90 the
	 * rotation by -90 degrees turns it into (-5.2, 2.6, 0), which is still ahead of the ship.
	 */
	Vec3 kanon() {
		return this.position().add(KANON.yRot(-this.getYRot() * Mth.DEG_TO_RAD));
	}

	@Override
	public boolean broadcastToPlayer(ServerPlayer player) {
		return this.kijkers.contains(player.getUUID());
	}

	@Override
	public void tick() {
		super.tick();

		// The client does not simulate. It closes the gap to the last server position in equal
		// shares: with 3 steps left it moves 1/3 of the way, then 1/2 of what remains, then the
		// rest.
		if (this.level().isClientSide()) {
			if (this.lerpStappen > 0) {
				double f = 1.0 / this.lerpStappen;
				this.setPos(
					this.getX() + (this.lerpX - this.getX()) * f,
					this.getY() + (this.lerpY - this.getY()) * f,
					this.getZ() + (this.lerpZ - this.getZ()) * f
				);
				// wrapDegrees picks the short way round, so going from 350 to 10 turns +20
				// degrees, not -340.
				this.setYRot(this.getYRot() + Mth.wrapDegrees(this.lerpYRot - this.getYRot()) * (float) f);
				this.lerpStappen--;
			}
			rook();
			return;
		}

		// Pre-decrement from 40 means the ship is removed on the 41st tick after the last stuur.
		// Passengers are ejected first so the rider is not left mounted on a discarded entity.
		if (--this.levend < 0) {
			this.ejectPassengers();
			this.discard();
			return;
		}

		if (this.doelPlek != null) {
			Vec3 d = this.doelPlek.subtract(this.position());
			double lang = d.length();
			// The step is capped at MAX_VAART. A target 4 blocks away gives a 1.6-block step; a
			// target 1 block away is reached exactly.
			Vec3 stap = lang > MAX_VAART ? d.scale(MAX_VAART / lang) : d;
			this.setPos(this.getX() + stap.x, this.getY() + stap.y, this.getZ() + stap.z);
		}
		if (this.kijkNaar != null) {
			Vec3 k = this.kijkNaar.subtract(this.position());
			// Skips turning when the look-at point is almost straight above or below, where atan2
			// would give an unstable heading.
			if (k.horizontalDistanceSqr() > 1.0E-4) {
				// Converts to Minecraft yaw, where 0 faces +Z. A target due +Z gives atan2(1, 0) =
				// 90 degrees, minus 90, which is 0.
				float yaw = (float) (Mth.atan2(k.z, k.x) * Mth.RAD_TO_DEG) - 90.0f;
				// Turns at most 4 degrees per tick, so a half turn takes 45 ticks.
				this.setYRot(Mth.approachDegrees(this.getYRot(), yaw, 4.0f));
			}
		}
	}

	/**
	 * Runs on the client only, and only on even ticks, halving particle output.
	 */
	private void rook() {
		if (this.tickCount % 2 != 0) {
			return;
		}
		Vec3 schoorsteen = this.position().add(
			new Vec3(0, 6.6, -1.2).yRot(-this.getYRot() * Mth.DEG_TO_RAD)
		);
		if (sputtert()) {
			this.level().addParticle(
				ParticleTypes.LARGE_SMOKE,
				schoorsteen.x,
				schoorsteen.y,
				schoorsteen.z,
				(this.random.nextDouble() - 0.5) * 0.1,
				0.05,
				0
			);
			// Roughly one tick in four while sputtering also drops smoke around the hull.
			if (this.random.nextInt(4) == 0) {
				this.level().addParticle(
					ParticleTypes.SMOKE,
					this.getX() + this.random.nextGaussian() * 2.0,
					this.getY() + 1.5,
					this.getZ() + this.random.nextGaussian() * 3.0,
					0,
					-0.05,
					0
				);
			}
		} else {
			this.level().addParticle(
				ParticleTypes.CAMPFIRE_COSY_SMOKE,
				schoorsteen.x,
				schoorsteen.y,
				schoorsteen.z,
				0,
				0.08,
				0
			);
		}
	}

	/**
	 * Written by the interpolation handler below and used up by the client branch of tick.
	 */
	private double lerpX, lerpY, lerpZ;
	private float lerpYRot;
	private int lerpStappen;

	// Client-side smoothing: the target is stored here and approached over a few ticks in tick().
	private final InterpolationHandler glijden = new InterpolationHandler(this) {
		@Override
		public void interpolateTo(Vec3 position, float yRot, float xRot) {
			lerpX = position.x;
			lerpY = position.y;
			lerpZ = position.z;
			lerpYRot = yRot;
			// Each server update is reached in three client ticks.
			lerpStappen = 3;
		}

		@Override
		public boolean hasActiveInterpolation() {
			return lerpStappen > 0;
		}

		// Left empty because tick applies the stepping itself.
		@Override
		public void interpolate() {}

		@Override
		public void cancel() {
			lerpStappen = 0;
		}
	};

	@Override
	public InterpolationHandler getInterpolation() {
		return this.glijden;
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		// Only one rider can board at a time.
		return this.getPassengers().isEmpty();
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
		return BOEG.yRot(-this.getYRot() * Mth.DEG_TO_RAD);
	}

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
		super.positionRider(passenger, callback);
		// Turns the rider's body and head to match the ship's heading.
		passenger.setYRot(this.getYRot());
		passenger.setYHeadRot(this.getYRot());
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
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
	public boolean isPushedByFluid() {
		return false;
	}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		return true;
	}

	@Override
	public boolean canUsePortal(boolean ignorePassenger) {
		return false;
	}

	/**
	 * Not written to disk, which is why both save-data methods below are empty.
	 */
	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// Renders up to 256 blocks away.
		return distance < 256.0 * 256.0;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput tag) {}

	@Override
	protected void addAdditionalSaveData(ValueOutput tag) {}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Blends over 10 ticks when the sputter flag switches between the two looping animations.
		controllers.add(
			new AnimationController<>("vaar", 10, state -> state.setAndContinue(sputtert() ? SPUTTER : VAAR))
		);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
