package nl.qualero.guhs.feature.vadsrijk.wezens;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * Kampklodder — een klodder die rond zijn kampplek huppelt en bij rechtsklik "aai" zegt (met hartjes).
 * <p>Hij heeft een <b>thuisplek</b> en springt daar zelf naar terug als hij er te ver vandaan is.
 * Alleen {@code GENERIC_KILL} en {@code FELL_OUT_OF_WORLD} kunnen hem kwetsen.
 */
public class Kampklodder extends PathfinderMob implements GeoEntity {

	/**
	 * The loop and one-shot names must match animation names in the model's GeckoLib animation
	 * file.
	 */
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
	private static final RawAnimation HOP = RawAnimation.begin().thenLoop("hop");
	private static final RawAnimation AAI = RawAnimation.begin().thenPlay("aai");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/** De thuisplek (zijn kamp) — blijft daar rond; zonder opgeslagen plek de positie waar ie staat. */
	@Nullable
	private BlockPos thuis;
	/**
	 * The first hop comes after 40 ticks on the ground. Later pauses are reset in tick().
	 */
	private int hopPauze = 40;
	private int aaiPauze;

	public Kampklodder(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		// Nooit despawnen.
		setPersistenceRequired();
	}

	/**
	 * Knockback resistance 1.0 cancels knockback entirely. The health only matters for the two
	 * damage types hurtServer lets through.
	 */
	public static AttributeSupplier.Builder attributen() {
		return PathfinderMob.createMobAttributes()
			.add(Attributes.MAX_HEALTH, 100.0)
			.add(Attributes.MOVEMENT_SPEED, 0.15)
			.add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
	}

	/**
	 * Plaats een Kampklodder op {@code pos}. Staat er al een binnen 64 blokken, dan krijgt die {@code pos}
	 * als thuisplek en wordt hij daarheen verplaatst; anders wordt er een nieuwe gespawnd.
	 */
	@Nullable
	public static Kampklodder plaats(ServerLevel sl, BlockPos pos) {
		// The box reaches 64 blocks in every direction, vertically too, so it is a cube and not a
		// sphere.
		List<Kampklodder> bestaand = sl.getEntitiesOfClass(Kampklodder.class, new AABB(pos).inflate(64.0));
		// Only the first match is re-pinned, moved and returned. Any others inside the box keep
		// their home.
		for (Kampklodder k : bestaand) {
			k.thuis = pos; // her-pin de thuisplek
			// Centred on the block, keeping the current heading and levelling the pitch.
			k.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, k.getYRot(), 0.0F);
			return k;
		}
		Kampklodder k = WezensRegistry.KAMPKLODDER.get().create(sl, EntitySpawnReason.TRIGGERED);
		if (k == null) return null;
		k.thuis = pos;
		k.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, sl.getRandom().nextFloat() * 360.0F, 0.0F);
		sl.addFreshEntity(k);
		// Hearts appear only for a fresh spawn, not when an existing one is moved.
		sl.sendParticles(ParticleTypes.HEART, k.getX(), k.getY() + 2.5, k.getZ(), 10, 1.0, 0.5, 1.0, 0.0);
		return k;
	}

	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
		this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
		// GEEN RandomStroll — we sturen hem zelf in tick() (beperkt tot z'n thuisplek).
	}

	@Override
	public void tick() {
		super.tick();
		// Home tracking and hopping run on the server only. The client just receives the resulting
		// movement.
		if (level().isClientSide()) return;
		if (thuis == null) thuis = blockPosition(); // geen thuisplek bekend → waar 'ie is
		if (aaiPauze > 0) aaiPauze--;

		// Alleen op de grond springen. Meer dan 8 blokken van de kampplek: rechtstreeks terug ernaartoe;
		// anders een klein sprongetje in een willekeurige richting.
		if (onGround() && --hopPauze <= 0) {
			// The && short-circuits, so hopPauze only counts down on the ground and time in the
			// air never shortens a pause. The new pause is 50 + 0..79 = 50 to 129 ticks.
			hopPauze = 50 + getRandom().nextInt(80);
			double vx, vz;
			// distSqr > 64 means more than 8 blocks away, measured in 3D, so a height difference
			// counts too.
			if (thuis.distSqr(blockPosition()) > 64.0) {
				double dx = thuis.getX() + 0.5 - getX();
				double dz = thuis.getZ() + 0.5 - getZ();
				double len = Math.sqrt(dx * dx + dz * dz);
				// Normalised to a horizontal speed of 0.25, a little faster than the 0.20 of a
				// random hop.
				vx = len > 0.0 ? dx / len * 0.25 : 0.0; // richting de kampplek
				vz = len > 0.0 ? dz / len * 0.25 : 0.0;
			} else {
				double hoek = getRandom().nextDouble() * Math.PI * 2.0; // bij de plek: klein, willekeurig sprongetje
				vx = Math.cos(hoek) * 0.20;
				vz = Math.sin(hoek) * 0.20;
			}
			setDeltaMovement(vx, 0.45, vz);
			// Yaw 0 faces +Z, hence atan2(-vx, vz). For example, vx = 0.25 and vz = 0 give -90
			// degrees, facing +X.
			setYRot((float) Math.toDegrees(Math.atan2(-vx, vz))); // kijken waar ie heen springt
			setYBodyRot(getYRot());
			playSound(SoundEvents.SLIME_JUMP, 0.6F, 0.7F);
		}
	}

	/** Rechtsklik met de hoofdhand = "aai". */
	@Override
	protected InteractionResult mobInteract(Player p, InteractionHand hand) {
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
		// The client only reports success. Particles, sounds, the message and the cooldown all
		// happen on the server.
		if (!(level() instanceof ServerLevel sl)) return InteractionResult.SUCCESS;
		// During the 25-tick cooldown, counted down in tick(), the click is still consumed but
		// does nothing.
		if (aaiPauze > 0) return InteractionResult.SUCCESS;
		aaiPauze = 25; // cooldown
		// Both names must match the "aai" controller and trigger registered in
		// registerControllers.
		triggerAnim("aai", "aai"); // de EIGEN "aai"-beweging
		sl.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.3, getZ(), 6, 0.8, 0.3, 0.8, 0.0);
		// slijmig, iets te hoog
		sl.playSound(null, blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.NEUTRAL, 1.0f, 1.3f);
		sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.6f, 1.6f);
		// No suffix 1 time in 3, otherwise "2" or "3" with half each, so each of the three lines
		// has a 1 in 3 chance.
		p.sendOverlayMessage(Component.translatable("vadsrijk.wezens.kampklodder.aai" + (getRandom().nextInt(3) == 0 ? "" : (getRandom().nextBoolean() ? "2" : "3"))));
		return InteractionResult.SUCCESS;
	}

	/**
	 * Onkwetsbaar voor alle schade behalve {@code GENERIC_KILL} en de void ({@code FELL_OUT_OF_WORLD});
	 * die gaan gewoon door naar {@code super}.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		// Every other source returns false before super runs, so it causes no damage and no hurt
		// handling.
		if (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
			return super.hurtServer(level, source, damage);
		}
		return false;
	}

	/** Niet wegschuiven door andere wezens. */
	@Override
	public boolean isPushable() {
		return false;
	}

	/** Despawnt nooit, ook niet ver van spelers. */
	@Override
	public boolean removeWhenFarAway(double d) {
		return false;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// A four-tick blend: idle on the ground, the hop loop while airborne, matching the jumps
		// from tick().
		controllers.add(new AnimationController<>("main", 4,
			s -> s.setAndContinue(((Kampklodder) s.animatable()).onGround() ? IDLE : HOP)));
		// Its handler always stops, so this controller only plays when triggered from mobInteract.
		controllers.add(new AnimationController<>("aai", 0, s -> PlayState.STOP).triggerableAnim("aai", AAI));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		// No key is written while thuis is null. Reading then gives null, and tick() takes the
		// current position.
		if (thuis != null) output.putLong("vr_thuis", thuis.asLong());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		// Long.MIN_VALUE marks a missing key. Renaming "vr_thuis" would lose the homes already
		// saved.
		long t = input.getLongOr("vr_thuis", Long.MIN_VALUE);
		thuis = (t == Long.MIN_VALUE) ? null : BlockPos.of(t);
	}
}
