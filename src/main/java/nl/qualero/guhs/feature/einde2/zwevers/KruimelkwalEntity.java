package nl.qualero.guhs.feature.einde2.zwevers;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * KruimelkwalEntity: een zwevende kwal die rond zijn thuis drijft. Wie er vallend bovenop komt,
 * stuitert omhoog. Met een lege fles vang je hem in een pot.
 */
public class KruimelkwalEntity extends PathfinderMob implements GeoEntity {

	/** Verticale snelheid die een stuiterend wezen meekrijgt. */
	public static final double STUITER = 0.95;

	/** Sleutel in de persistente data met de tick van de laatste stuiter. */
	public static final String GESTUITERD = "guhs_einde2_zwevers_gestuiterd";
	/** Ticks tussen twee omgevingsgeluiden. */
	public static final int ZACHT_LANDEN = 400;
	/** Standaardstraal waarbinnen de kwal rond zijn thuis zweeft. */
	public static final int ZWERF = 5;

	/**
	 * These names must match the animations in the GeckoLib model.
	 */
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
	private static final RawAnimation ZWEM = RawAnimation.begin().thenLoop("zwem");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/** Middelpunt waar de kwal omheen zweeft. */
	@Nullable
	private Vec3 thuis;

	/**
	 * Kept at least 1 by setThuis and on load.
	 */
	private int straal = ZWERF;

	private int zwerm;

	/** Het punt waar de kwal nu heen zweeft. */
	@Nullable
	private Vec3 doel;

	/**
	 * Counts down once per AI step; when it reaches zero a new target is chosen.
	 */
	private int doelTijd;

	/** Rust na een stuiter, zodat er niet elke tick opnieuw gestuiterd wordt. */
	private int stuiterRust;

	public KruimelkwalEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		// No gravity: all movement comes from customServerAiStep and outside pushes.
		setNoGravity(true);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 6.0)
				.add(Attributes.MOVEMENT_SPEED, 0.1);
	}

	/** Geen doelen: customServerAiStep stuurt het zweven. */
	@Override
	protected void registerGoals() {
	}

	public int zwerm() {
		return zwerm;
	}

	public void setZwerm(int zwerm) {
		this.zwerm = zwerm;
	}

	public void setThuis(Vec3 thuis, int straal) {
		this.thuis = thuis;
		// Clamped to at least 1 so nieuwDoel always has some spread.
		this.straal = Math.max(1, straal);
	}

	@Nullable
	public Vec3 thuis() {
		return thuis;
	}

	/**
	 * Zwerven: langzaam en pulserend richting het volgende punt rond thuis. Het punt is altijd
	 * lucht.
	 */
	@Override
	protected void customServerAiStep(ServerLevel level) {
		super.customServerAiStep(level);
		// Without a saved or given home, the kwal adopts the spot of its first AI step.
		if (thuis == null) {
			thuis = position();
		}

		// Nieuw punt als er geen is, de tijd om is of het punt bereikt is
		if (doel == null || --doelTijd <= 0 || doel.distanceToSqr(position()) < 0.36) {
			doel = nieuwDoel(level);
			// 80 to 199 ticks before the target is given up.
			doelTijd = 80 + random.nextInt(120);
		}

		// The pulse swings between 0.1 and 1.0 over about 48 ticks. The id offset keeps
		// neighbouring kwallen out of step.
		double puls = 0.55 + 0.45 * Math.sin((tickCount + getId() * 7) * 0.13);
		Vec3 richting = doel.subtract(position());
		// Top speed is 0.045 blocks per tick. A near-zero direction is not normalised, which
		// avoids dividing by almost nothing.
		Vec3 wil = richting.lengthSqr() < 1.0E-4 ? Vec3.ZERO : richting.normalize().scale(0.045 * puls);
		// Moving only 12% toward the wanted velocity each tick keeps speed changes soft.
		setDeltaMovement(getDeltaMovement().lerp(wil, 0.12));

		if (richting.horizontalDistanceSqr() > 0.01) {
			// Radians to degrees, minus 90 for the game's yaw convention. The turn is limited to 4
			// degrees per tick.
			float yaw = (float) (Mth.atan2(richting.z, richting.x) * 57.2957763671875) - 90.0F;
			setYRot(Mth.approachDegrees(getYRot(), yaw, 4.0F));
			yBodyRot = getYRot();
			yHeadRot = getYRot();
		}
	}

	/** Acht pogingen op een luchtpunt rond thuis, anders gewoon ter plaatse. */
	private Vec3 nieuwDoel(ServerLevel level) {
		Vec3 midden = thuis == null ? position() : thuis;
		for (int i = 0; i < 8; i++) {
			double hoek = random.nextDouble() * Math.PI * 2;
			double afstand = random.nextDouble() * straal;
			Vec3 punt = midden.add(Math.cos(hoek) * afstand,
					(random.nextDouble() - 0.5) * Math.min(3.0, straal),
					Math.sin(hoek) * afstand);
			BlockPos blokPos = BlockPos.containing(punt);
			// The point and the blocks above and below must be air, so the target floats free of
			// surfaces.
			if (level.isLoaded(blokPos) && level.getBlockState(blokPos).isAir()
					&& level.getBlockState(blokPos.above()).isAir()
					&& level.getBlockState(blokPos.below()).isAir()) {
				return punt;
			}
		}
		// Staying in place is within 0.6 blocks, so the next AI step picks again.
		return position();
	}

	/** Client: af en toe een glansdeeltje. Server: vallende wezens bovenop laten stuiteren. */
	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide()) {
			if (random.nextInt(14) == 0) {
				level().addParticle(ParticleTypes.WAX_ON,
						getRandomX(0.6), getY() + random.nextDouble() * getBbHeight(), getRandomZ(0.6),
						0, 0.01, 0);
			}
			return;
		}

		// For 4 ticks after a bounce this kwal checks nothing.
		if (stuiterRust > 0) {
			stuiterRust--;
			return;
		}

		// De bel: het lijf plus een strook erboven
		AABB bel = getBoundingBox().inflate(0.12, 0.0, 0.12).expandTowards(0.0, 0.35, 0.0);
		for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, bel, this::stuitertOp)) {
			stuiter(e);
		}
	}

	/** Vallende wezens boven op de kwal. Kwallen en leegtewalvisguhs tellen niet. */
	public boolean stuitertOp(LivingEntity e) {
		if (e == this || !e.isAlive() || e instanceof KruimelkwalEntity || e instanceof LeegtewalvisguhEntity
				|| e.isPassenger() || e.isSpectator() || e.isShiftKeyDown() || e.isFallFlying()) {
			return false;
		}
		if (e instanceof Player p && p.getAbilities().flying) {
			return false;
		}
		// The entity must stand above 35% of the kwal's height.
		if (e.getY() < getY() + getBbHeight() * 0.35) {
			return false; // te laag: niet boven op de kwal
		}
		double vy = e instanceof Player ? e.getKnownMovement().y : e.getDeltaMovement().y;
		// Falling means airborne and either moving down faster than 0.12 per tick or having fallen
		// more than 0.4 blocks.
		boolean valt = !e.onGround() && (vy < -0.12 || e.fallDistance > 0.4);
		return valt
				&& level().getGameTime() - e.getPersistentData().getLongOr(GESTUITERD, -100L) > 6L;
	}

	/** Stuit het wezen omhoog, zonder valschade, en laat de kwal zelf even inzakken. */
	public void stuiter(LivingEntity e) {
		Vec3 snelheid = e instanceof Player ? e.getKnownMovement() : e.getDeltaMovement();
		// Horizontal speed is kept; only the vertical part is replaced.
		e.setDeltaMovement(snelheid.x, STUITER, snelheid.z);
		e.hurtMarked = true; // zodat de nieuwe snelheid naar de client gaat
		e.resetFallDistance();
		e.getPersistentData().putLong(GESTUITERD, level().getGameTime());
		stuiterRust = 4;
		// The kwal dips 0.22 downward as visible give.
		setDeltaMovement(getDeltaMovement().add(0.0, -0.22, 0.0));

		triggerAnim("actie", "stuiter");
		playSound(E2ZweversFeature.KWAL_STUITER.get(), 0.8f, 0.9f + random.nextFloat() * 0.4f);
		if (level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.WAX_ON,
					getX(), getY() + getBbHeight(), getZ(), 8, 0.3, 0.1, 0.3, 0.02);
		}
		if (e instanceof ServerPlayer p) {
			GuhAdvancements.grant(p, "einde2_zwevers_gestuiterd");
		}
	}

	/** Lege hoofdhand: aaien. Met een lege fles: vangen. */
	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		boolean fles = stack.is(Items.GLASS_BOTTLE);
		// Anything other than a bottle or an empty main hand falls back to normal interaction.
		if (!fles && !(stack.isEmpty() && hand == InteractionHand.MAIN_HAND)) {
			return super.mobInteract(player, hand);
		}
		if (level().isClientSide()) {
			// The client only reports success; the catch or the petting happens on the server.
			return InteractionResult.SUCCESS;
		}
		ServerPlayer sp = (ServerPlayer) player;
		if (fles) {
			vang(sp, stack);
		} else {
			triggerAnim("actie", "blij");
			playSound(E2ZweversFeature.KWAL.get(), 0.7f, 1.2f + random.nextFloat() * 0.3f);
			((ServerLevel) level()).sendParticles(ParticleTypes.HEART,
					getX(), getY() + getBbHeight() + 0.1, getZ(), 2, 0.2, 0.1, 0.2, 0.0);
		}
		return InteractionResult.SUCCESS;
	}

	/** Eén fles eraf, een kruimelkwalpot erbij, en de kwal verdwijnt. */
	public void vang(ServerPlayer player, ItemStack fles) {
		fles.consume(1, player);
		playSound(E2ZweversFeature.KWAL_POT.get(), 0.9f, 1.0f);
		((ServerLevel) level()).sendParticles(ParticleTypes.WAX_ON,
				getX(), getY() + getBbHeight() * 0.5, getZ(), 10, 0.25, 0.25, 0.25, 0.02);
		Minigames.give(player, new ItemStack(E2ZweversFeature.KRUIMELKWAL_POT_ITEM.get()));
		// discard removes the kwal without death, so there are no drops or death effects.
		discard();
	}

	/** Alleen onafwendbare schade telt; een klap duwt hem alleen weg. */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Only damage that bypasses invulnerability can hurt it.
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			return super.hurtServer(level, source, amount);
		}
		if (source.getEntity() != null) {
			// Horizontaal weg van de aanvaller, met een klein zetje omhoog
			Vec3 weg = position().subtract(source.getEntity().position()).multiply(1, 0, 1);
			setDeltaMovement(getDeltaMovement()
					.add(weg.lengthSqr() < 1.0E-4 ? Vec3.ZERO : weg.normalize().scale(0.25))
					.add(0.0, 0.12, 0.0));
			playSound(E2ZweversFeature.KWAL.get(), 0.6f, 1.5f);
		}
		// Always false for other damage, so no health is lost and the hit does not count.
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	protected void pushEntities() {
	}

	@Override
	protected void doPush(Entity entity) {
	}

	@Override
	public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource source) {
		return false;
	}

	@Override
	public boolean canBeLeashed() {
		return false;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		// Never despawns through distance from players.
		return false;
	}

	@Override
	protected SoundEvent getAmbientSound() {
		return E2ZweversFeature.KWAL.get();
	}

	@Override
	public int getAmbientSoundInterval() {
		return ZACHT_LANDEN;
	}

	@Override
	protected float getSoundVolume() {
		return 0.35f;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput tag) {
		super.addAdditionalSaveData(tag);
		// Stored under "Honk"; renaming keys would make saved kwallen load with defaults.
		tag.putInt("Honk", straal);
		tag.putInt("Zwerm", zwerm);
		if (thuis != null) {
			tag.putDouble("ThuisX", thuis.x);
			tag.putDouble("ThuisY", thuis.y);
			tag.putDouble("ThuisZ", thuis.z);
		}
	}

	@Override
	public void readAdditionalSaveData(ValueInput tag) {
		super.readAdditionalSaveData(tag);
		straal = Math.max(1, tag.getIntOr("Honk", ZWERF));
		zwerm = tag.getIntOr("Zwerm", 0);
		// A missing ThuisY reads as NaN and leaves no home, so the first AI step adopts the
		// current position.
		double y = tag.getDoubleOr("ThuisY", Double.NaN);
		thuis = Double.isNaN(y) ? null : new Vec3(tag.getDoubleOr("ThuisX", 0), y, tag.getDoubleOr("ThuisZ", 0));
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(
				// Zwemmen als hij beweegt, anders rust
				new AnimationController("beweeg", 5,
						state -> state.setAndContinue(state.isMoving() ? ZWEM : IDLE)),
				// Eenmalige animaties: stuiteren en blij
				new AnimationController<>("actie", 1, state -> PlayState.STOP)
						.triggerableAnim("stuiter", RawAnimation.begin().thenPlay("stuiter"))
						.triggerableAnim("blij", RawAnimation.begin().thenPlay("blij")));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
