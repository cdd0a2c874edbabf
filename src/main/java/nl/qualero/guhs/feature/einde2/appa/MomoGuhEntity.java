/*
 * A persistent companion mob whose owner is a player UUID held as a synced string; on the server
 * it flies toward that owner until it lands on the shoulder. Every tenth server tick it reports
 * itself to Momo. Each server tick naarBaas decides whether it is in flight, and tick stores that
 * as DATA_VLIEGT. travel reads that flag to swap normal walking physics for its own flight, and
 * the animation controller reads it to pick a loop. Interaction, damage and save/load all read the
 * same owner and home flags, which change only through zetEigenaar and setThuis. Removal
 * deregisters the mob from Momo before the superclass removes it.
 */
package nl.qualero.guhs.feature.einde2.appa;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

public class MomoGuhEntity extends PathfinderMob implements GeoEntity {

	/**
	 * Owner UUID stored as a string so that an empty value can mean "wild"; eigenaar() parses it
	 * back into a UUID.
	 */
	private static final EntityDataAccessor<String> DATA_EIGENAAR =
			SynchedEntityData.defineId(MomoGuhEntity.class, EntityDataSerializers.STRING);
	/**
	 * When true, tick never starts a flight and the animation controller plays the sitting loop.
	 */
	private static final EntityDataAccessor<Boolean> DATA_THUIS =
			SynchedEntityData.defineId(MomoGuhEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Written only by tick on the server and only when its value changes; read by travel and by
	 * the "beweeg" animation controller.
	 */
	private static final EntityDataAccessor<Boolean> DATA_VLIEGT =
			SynchedEntityData.defineId(MomoGuhEntity.class, EntityDataSerializers.BOOLEAN);

	/** Minimaal aantal ticks vliegen voordat Momo op de schouder landt. */
	public static final int MIN_LOS = 30;

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * Set only by zetEigenaar and by loading; it is saved and exposed through gen() but not
	 * otherwise used here.
	 */
	private int gen;
	/**
	 * Counts ticks spent approaching the owner; setThuis resets it, and the shoulder landing waits
	 * until it reaches MIN_LOS.
	 */
	private int los;
	/** Zit op een schouder? Dan speelt de zit-animatie.
	 *  Let op: <em>lokale</em> staat, niet gesynchroniseerd. */
	private boolean opSchouder;

	public MomoGuhEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		// Together with removeWhenFarAway returning false, this keeps her from despawning.
		setPersistenceRequired();
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 10.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.25D);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// An empty string is the default, so a new Momo starts wild.
		builder.define(DATA_EIGENAAR, "");
		builder.define(DATA_THUIS, false);
		builder.define(DATA_VLIEGT, false);
	}

	@Override
	protected void registerGoals() {
		goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
		goalSelector.addGoal(2, new RandomLookAroundGoal(this));
	}

	//---- eigenaar & staat -------------------------------------------------

	@Nullable
	public UUID eigenaar() {
		String s = entityData.get(DATA_EIGENAAR);
		// An empty or malformed string both yield null, so a corrupt saved value makes her wild
		// instead of throwing.
		if (s.isEmpty()) return null;
		try {
			return UUID.fromString(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Een wilde Momo is van niemand. */
	public boolean isEigenaar(@Nullable Entity e) {
		// For a wild Momo eigenaar() is null and equals(null) is false, so no entity matches.
		return e != null && e.getUUID().equals(eigenaar());
	}

	void zetEigenaar(UUID eigenaar, int gen) {
		entityData.set(DATA_EIGENAAR, eigenaar.toString());
		this.gen = gen;
	}

	public int gen() {
		return gen;
	}

	public boolean isThuis() {
		return entityData.get(DATA_THUIS);
	}

	void setThuis(boolean thuis) {
		entityData.set(DATA_THUIS, thuis);
		// Resetting los makes every new flight last at least MIN_LOS ticks again; zeroing motion
		// stops her drifting once she is home.
		los = 0;
		if (thuis) setDeltaMovement(Vec3.ZERO);
	}

	/** Markeert of Momo op een schouder zit (bepaalt de animatie). */
	public void opSchouder(boolean ja) {
		this.opSchouder = ja;
	}

	//---- vliegen naar baas ------------------------------------------------

	/** Haar eigenaar, als die online is op deze server. */
	@Nullable
	ServerPlayer baas() {
		UUID e = eigenaar();
		// Null when there is no owner, no server (the client side), or the owner is not online.
		return e == null || level().getServer() == null
				? null
				: level().getServer().getPlayerList().getPlayer(e);
	}

	@Override
	public void tick() {
		super.tick();
		// All behaviour below runs on the server only; clients see its effect through the synced
		// data.
		if (level().isClientSide()) return;

		// With the modulo 10 equal to 5, this runs at ticks 5, 15, 25 and so on, i.e. twice per
		// second.
		if (tickCount % 10 == 5) {
			Momo.meld(this);
			if (isRemoved()) return; // melden kan haar verwijderen
		}

		// Vliegen naar baas.
		boolean vliegt = eigenaar() != null && !isThuis() && naarBaas();
		if (vliegt != entityData.get(DATA_VLIEGT)) {
			entityData.set(DATA_VLIEGT, vliegt);
		}
	}

	/** Naar de eigenaar toe vliegen. True = zit op de vlucht. */
	private boolean naarBaas() {
		ServerPlayer baas = baas();
		// In these cases she is not flying and los does not grow.
		if (baas == null || !baas.isAlive() || baas.isSpectator()) return false;

		// Andere dimensie? Dan gaat ze direct op de schouder.
		if (baas.level() != level()) {
			// In Vadsrijk gaat ze niet mee.
			if (Vadsrijk.in(baas)) return false;
			Momo.opSchouder(baas, this);
			return false;
		}

		// Aanvliegen en pas na MIN_LOS ticks op de schouder landen.
		los++;
		// Aim at 0.8 of the owner's box height: for a 1.8-tall player that is 1.44 above the feet.
		Vec3 doel = baas.position().add(0, baas.getBbHeight() * 0.8, 0); // bij de kop
		Vec3 naar = doel.subtract(position());
		double ver = naar.length();

		// Beyond 40 blocks she jumps instead of flying; this still counts as a flight tick and los
		// has already been incremented.
		if (ver > 40) {
			// Te ver weg? Naar achter de baas teleporteren.
			Vec3 bij = baas.position().add(new Vec3(0, 1.2, -1.5)
					.yRot(-baas.getYRot() * Mth.DEG_TO_RAD));
			snapTo(bij.x, bij.y, bij.z, baas.getYRot(), 0);
			return true;
		}
		// Being close is not enough: with MIN_LOS 30, if she arrives after 20 ticks she hovers for
		// 10 more before landing.
		if (ver < 1.3 && los >= MIN_LOS) {
			Momo.opSchouder(baas, this);
			return false;
		}

		// Vloeiend naar de kop toe vliegen.
		Vec3 want = ver < 1.3 ? Vec3.ZERO : naar.normalize().scale(Math.min(0.42, 0.08 + ver * 0.06));
		// Keeping 70% of the old velocity and adding 30% of the desired one smooths turns; with a
		// zero target the speed decays by a factor of 0.7 per tick.
		Vec3 m = getDeltaMovement().scale(0.7).add(want.scale(0.3));
		setDeltaMovement(m);

		// Skips turning when horizontal speed is below 0.01 blocks per tick, so atan2 is never fed
		// near-zero motion.
		if (m.horizontalDistanceSqr() > 0.0001) {
			// atan2(-x, z) converts motion into yaw degrees: moving along +z gives 0°, and moving
			// along -x gives 90°.
			float yaw = (float) Math.toDegrees(Math.atan2(-m.x, m.z));
			setRot(yaw, 0);
			yHeadRot = yaw;
			yBodyRot = yaw;
		}
		return true;
	}

	@Override
	public void travel(Vec3 input) {
		// While flying on the server, velocity is applied directly, with no gravity or drag;
		// resetting fall distance goes with causeFallDamage returning false.
		if (!level().isClientSide() && entityData.get(DATA_VLIEGT)) {
			// Geen zwaartekracht; alleen haar eigen vliegbeweging.
			move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
			calculateEntityAnimation(true);
			resetFallDistance();
			return;
		}
		// Passing zero input stops goals from walking her; only the default physics of
		// super.travel still act.
		super.travel(Vec3.ZERO); // anders stilstaan
	}

	//---- knuffelen --------------------------------------------------------

	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		// Off-hand clicks pass, so a single click is handled only once.
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
		UUID eigenaar = eigenaar();

		// Naamlabel van de eigenaar: gewone afhandeling.
		if (player.getItemInHand(hand).is(Items.NAME_TAG) && isEigenaar(player)) {
			return InteractionResult.PASS;
		}
		// The client only reports success; the server does the work, and the cast below relies on
		// the player being a ServerPlayer there.
		if (level().isClientSide()) return InteractionResult.SUCCESS;
		ServerPlayer sp = (ServerPlayer) player;

		// Four cases: wild, owned by someone else, owner sneaking (onto the shoulder), and owner
		// petting.
		if (eigenaar == null) {
			// Wilde Momo.
			kwetter();
			zeg(sp, Component.translatable("gui.guhs.einde2_appa.momo.wild"));
		} else if (!isEigenaar(player)) {
			kwetter();
			zeg(sp, Component.translatable("gui.guhs.einde2_appa.momo.niet_van_jou",
					Appa.naamVan(level().getServer(), eigenaar)));
		} else if (player.isSecondaryUseActive()) {
			// Sluipend: op de schouder zetten.
			Momo.opSchouder(sp, this);
		} else {
			kwetter();
			// "actie" and "blij" must match the controller and trigger names registered in
			// registerControllers.
			triggerAnim("actie", "blij");
			if (level() instanceof ServerLevel server) {
				server.sendParticles(ParticleTypes.HEART, getX(), getY() + 0.9, getZ(), 3, 0.2, 0.15, 0.2, 0.02);
			}
			zeg(sp, Component.translatable("gui.guhs.einde2_appa.momo.aai", getDisplayName()));
		}
		return InteractionResult.SUCCESS;
	}

	private static void zeg(ServerPlayer p, net.minecraft.network.chat.Component tekst) {
		// Copying first means the style is added to a new component instead of to the caller's.
		p.sendOverlayMessage(tekst.copy().withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
	}

	public void kwetter() {
		// Pitch varies randomly between 0.9 and 1.2.
		playSound(E2AppaFeature.MOMO.get(), 0.9F, 0.9F + random.nextFloat() * 0.3F);
	}

	@Nullable
	@Override
	protected SoundEvent getAmbientSound() {
		return E2AppaFeature.MOMO.get();
	}

	@Override
	public int getAmbientSoundInterval() {
		return 600;
	}

	@Override
	protected float getSoundVolume() {
		return 0.5F;
	}

	//---- leven, dood, eigenschappen ---------------------------------------

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Only damage tagged as bypassing invulnerability reaches super; every other hit returns
		// false and deals nothing.
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			return super.hurtServer(level, source, amount);
		}
		// Wilde Momo: een sluipende creatieve speler haalt haar weg.
		if (eigenaar() == null && source.getEntity() instanceof ServerPlayer p
				&& p.getAbilities().instabuild && p.isShiftKeyDown()) {
			discard();
		}
		return false;
	}

	@Override
	protected void onBelowWorld() {
		// Instead of being lost below the world, she is placed 4 blocks above the minimum Y with
		// motion cleared.
		setPos(getX(), level().getMinY() + 4, getZ());
		setDeltaMovement(Vec3.ZERO);
	}

	@Override
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	protected void pushEntities() {
		// Niet duwen.
	}

	@Override
	public boolean canBeLeashed() {
		return false;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	@Override
	public boolean fireImmune() {
		return true;
	}

	@Override
	public void remove(RemovalReason reason) {
		// Runs for every removal reason, including the discard in hurtServer.
		Momo.vergeet(this); // uit Momo's administratie halen
		super.remove(reason);
	}

	//---- opslaan ----------------------------------------------------------

	@Override
	protected void addAdditionalSaveData(ValueOutput tag) {
		super.addAdditionalSaveData(tag);
		// Missing keys load as an empty owner (wild), gen 0 and not home; los and opSchouder are
		// not saved.
		tag.putString("Eigenaar", entityData.get(DATA_EIGENAAR));
		tag.putInt("Gen", gen);
		tag.putBoolean("Thuis", isThuis());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput tag) {
		super.readAdditionalSaveData(tag);
		entityData.set(DATA_EIGENAAR, tag.getStringOr("Eigenaar", ""));
		gen = tag.getIntOr("Gen", 0);
		// Setting the data directly, rather than through setThuis, leaves los and motion untouched
		// on load.
		entityData.set(DATA_THUIS, tag.getBooleanOr("Thuis", false));
	}

	//---- animaties ----------------------------------------------------------

	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
	private static final RawAnimation ZIT = RawAnimation.begin().thenLoop("zit");
	private static final RawAnimation VLIEG = RawAnimation.begin().thenLoop("vlieg");

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Bewegen: zitten, vliegen of stilstaan.
		controllers.add(new AnimationController<>("beweeg", 3, state -> state.setAndContinue(
				opSchouder || isThuis() ? ZIT
				: entityData.get(DATA_VLIEGT) ? VLIEG : IDLE)));
		// Triggerbare reacties.
		controllers.add(new AnimationController<MomoGuhEntity>("actie", 1, state -> PlayState.STOP)
				.triggerableAnim("blij", RawAnimation.begin().thenPlay("blij"))
				.triggerableAnim("jat", RawAnimation.begin().thenPlay("jat")));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
