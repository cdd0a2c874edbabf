package nl.qualero.guhs.feature.einde2.spd1stad;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.RijGuard;

/**
 * De lesboot: een stuurman achterin en een passagier voorin.
 *
 * De server stuurt hem met de invoer van de stuurman (of met proefinvoer); bij een
 * harde botsing klinkt een tik, komen er bubbels en wordt {@link #BOTSING} gemeld.
 */
public class LesbootEntity extends Entity implements GeoEntity {
	/** Topsnelheid vooruit. */
	public static final double TOP = 0.26;
	/** Topsnelheid achteruit. */
	public static final double ACHTERUIT = 0.1;
	/** Draaisnelheid per tick bij varen. */
	public static final float DRAAI = 4.0f;
	/** Vanaf deze snelheid telt een botsing als hard. */
	public static final double BOTS_SNELHEID = 0.06;
	/** Ticks tussen twee botsmeldingen. */
	public static final int BOTS_RUST = 16;

	private final AnimatableInstanceCache cache;
	private final InterpolationHandler interpolation;

	/** Vaste stuurman; null = iedereen mag varen. */
	@Nullable
	private UUID voor;
	/** Snelheid -ACHTERUIT..TOP, bijgehouden op de server. */
	private double snelheid;
	/** Vaste invoer (vooruit, stuur) voor proefritten; vervangt de invoer van de stuurman. */
	@Nullable
	float[] proefInvoer;

	public LesbootEntity(EntityType<? extends LesbootEntity> type, Level level) {
		super(type, level);
		this.cache = GeckoLibUtil.createInstanceCache(this);
		this.interpolation = new InterpolationHandler(this);
		// Makes the boat block placement of blocks inside its box.
		this.blocksBuilding = true;
	}

	/** Geen gesyncte data nodig. */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Nullable
	public UUID voor() {
		return voor;
	}

	/** Zet wie mag varen; null = iedereen. */
	void zetVoor(@Nullable UUID voor) {
		this.voor = voor;
	}

	/** Alleen de vaste stuurman mag varen, of iedereen als er geen is. */
	public boolean magVaren(Player speler) {
		return this.voor == null || this.voor.equals(speler.getUUID());
	}

	/** @return de stuurman als hij zit én mag varen, anders null. */
	@Nullable
	public Player stuurman() {
		return this.getFirstPassenger() instanceof Player speler && magVaren(speler) ? speler : null;
	}

	public double snelheid() {
		return this.snelheid;
	}

	public void stop() {
		this.snelheid = 0;
		this.setDeltaMovement(Vec3.ZERO);
	}

	@Override
	public void tick() {
		super.tick();
		if (this.level().isClientSide()) {
			this.interpolation.interpolate();
			// Bubbels achter de boot zolang hij vaart.
			if (Math.abs(snelheidClient()) > 0.05 && this.random.nextInt(3) == 0) {
				// Bubbles spawn 0.9 blocks behind the bow direction.
				Vec3 achter = this.position().add(Vec3.directionFromRotation(0f, this.getYRot()).scale(-0.9));
				this.level().addParticle(ParticleTypes.BUBBLE_POP, achter.x, achter.y + 0.2, achter.z, 0.0, 0.02, 0.0);
			}
			return;
		}
		float vooruit = 0f;
		float stuur = 0f;
		// Test input wins over the rider. Index 0 is forward and index 1 is steering.
		if (proefInvoer != null) {
			vooruit = proefInvoer[0];
			stuur = proefInvoer[1];
		} else if (stuurman() instanceof ServerPlayer rijder) {
			Input in = rijder.getLastClientInput();
			// Each axis is -1, 0 or 1; pressing both directions cancels out.
			vooruit = (in.forward() ? 1 : 0) - (in.backward() ? 1 : 0);
			stuur = (in.right() ? 1 : 0) - (in.left() ? 1 : 0);
		}
		vaar(vooruit, stuur);
		// Removed once it falls 16 blocks below the world floor.
		if (this.getY() < this.level().getMinY() - 16) {
			this.discard();
		}
	}

	/**
	 * snelheid exists only on the server and nothing is synced, so the client estimates speed from
	 * horizontal motion.
	 */
	private double snelheidClient() {
		return this.getDeltaMovement().horizontalDistance();
	}

	/** Wordt aangeroepen bij een harde botsing. */
	public static volatile Consumer<LesbootEntity> BOTSING = b -> {};

	/** Ticks tot de volgende botsmelding mag. */
	private int botsRust;

	/** Vaart met gas en stuur in -1..1 (stuur rechts positief). */
	public void vaar(float gas, float stuur) {
		if (gas > 0.1f) {
			// 0.014 per tick: from rest to TOP takes 19 ticks, and to full reverse 8 ticks.
			snelheid = Math.min(TOP, snelheid + 0.014);
		} else if (gas < -0.1f) {
			snelheid = Math.max(-ACHTERUIT, snelheid - 0.014);
		} else {
			// Zonder gas loopt hij uit.
			snelheid *= 0.82;
			if (Math.abs(snelheid) < 0.004) {
				snelheid = 0;
			}
		}
		// Stilstaand draait hij trager; achteruit keert het stuur om.
		float draai = Math.abs(snelheid) > 0.01 ? 4f * (snelheid < 0 ? -1 : 1) : 2f;
		// Turning is 4 degrees per tick while moving and 2 at a near standstill, mirrored when
		// backing up.
		if (stuur != 0) {
			this.setYRot(this.getYRot() + stuur * draai);
		}
		Vec3 richting = Vec3.directionFromRotation(0f, this.getYRot());
		// Zwaartekracht, met een maximale valsnelheid.
		double vy = this.onGround() ? -0.08 : Math.max(-1.2, this.getDeltaMovement().y - 0.08);
		// Gravity adds 0.08 per tick down, capped at 1.2. On ground a small constant push down
		// stays applied.
		this.setDeltaMovement(richting.x * snelheid, vy, richting.z * snelheid);
		// De snelheid vóór move().
		double voor = Math.abs(snelheid);
		this.move(MoverType.SELF, this.getDeltaMovement());
		// The cooldown counts down every tick, with or without a collision.
		if (botsRust > 0) {
			botsRust--;
		}
		if (this.horizontalCollision) {
			// Harde botsing met een stuurman aan boord: geluid, bubbels en melding.
			if (voor > BOTS_SNELHEID && botsRust == 0 && stuurman() != null) {
				// The 16-tick cooldown stops scraping along a wall from reporting every tick.
				// Reports only happen above BOTS_SNELHEID and with a permitted helmsman aboard.
				botsRust = BOTS_RUST;
				this.level().playSound(null, this.blockPosition(), SoundEvents.WOOD_HIT, SoundSource.NEUTRAL, 0.9f, 0.8f);
				if (this.level() instanceof ServerLevel w) {
					w.sendParticles(ParticleTypes.BUBBLE_POP, this.getX(), this.getY() + 0.5, this.getZ(), 12, 0.6, 0.3, 0.6, 0.05);
				}
				BOTSING.accept(this);
			}
			// Every colliding tick keeps 30% of the speed: 0.26 becomes 0.078, then 0.023.
			snelheid *= 0.3;
		}
	}

	@Override
	public float maxUpStep() {
		// Lets the boat climb a full block without jumping.
		return 1f;
	}

	@Override
	public InterpolationHandler getInterpolation() {
		return this.interpolation;
	}

	/** Rechtsklik op de boot: instappen als stuurman. */
	@Override
	public InteractionResult interact(Player speler, InteractionHand hand, Vec3 waar) {
		if (this.level().isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (speler.getVehicle() != this && this.magVaren(speler)) {
			// Only when no player is aboard. Others are taken off so the player becomes first
			// passenger, because stuurman only looks at the first passenger. They are then forced
			// back on.
			if (this.getPassengers().stream().noneMatch(p -> p instanceof Player) && RijGuard.mag(speler, this)) {
				// Andere passagiers even eraf, zodat de speler de eerste passagier wordt, daarna weer erop.
				List<Entity> ander = List.copyOf(this.getPassengers());
				ander.forEach(Entity::stopRiding);
				speler.startRiding(this);
				ander.forEach(e -> e.startRiding(this, true, true));
			}
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.PASS;
	}

	/** Zet een entity als passagier mee, als er plek is. */
	public boolean zetMee(Entity doelwit) {
		// At most two riders: the helmsman and one passenger.
		if (this.level().isClientSide() || this.getPassengers().size() >= 2 || !RijGuard.mag(doelwit, this)) {
			return false;
		}
		return doelwit.startRiding(this, true, true);
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		return this.getPassengers().size() < 2;
	}

	/** Geen besturende passagier; de boot stuurt zelf in tick(). */
	@Nullable
	@Override
	public LivingEntity getControllingPassenger() {
		// Returning null keeps vanilla rider control out; movement comes only from vaar.
		return null;
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
		Vec3 voor = Vec3.directionFromRotation(0f, this.getYRot());
		// Stuurman achterin, andere passagiers voorin.
		boolean stuurman = passenger instanceof Player;
		// Players sit 0.42 behind the centre, others 0.55 in front.
		double voorwaarts = stuurman ? -0.42 : 0.55;
		double omhoog = stuurman ? 0.55 : 0.6;
		return voor.scale(voorwaarts).add(0.0, omhoog, 0.0);
	}

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
		super.positionRider(passenger, callback);
		// Wrapped to -180..180 so crossing the 180 mark is not read as a full turn. Jumps of 45
		// degrees or more leave the player's view alone.
		float draai = Mth.wrapDegrees(this.getYRot() - this.yRotO);
		if (passenger instanceof Player) {
			// Spelers draaien mee, behalve bij grote sprongen.
			if (Math.abs(draai) < 45f) {
				passenger.setYRot(passenger.getYRot() + draai);
				passenger.setYHeadRot(passenger.getYHeadRot() + draai);
			}
		} else {
			// Andere passagiers kijken dezelfde kant op als de boot.
			passenger.setYRot(this.getYRot());
			if (passenger instanceof LivingEntity levende) {
				levende.setYBodyRot(this.getYRot());
			}
		}
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Alleen een sluipende speler in creative haalt hem weg.
		if (source.getEntity() instanceof Player speler && speler.getAbilities().instabuild && speler.isShiftKeyDown()) {
			// Every other kind of damage is ignored by returning false.
			this.weg();
			return true;
		}
		return false;
	}

	/** Passagiers eraf, bubbels, en weg. */
	public void weg() {
		// Passengers are ejected and particles sent only on the server; discard runs on both
		// sides.
		if (this.level() instanceof ServerLevel level) {
			this.ejectPassengers();
			level.sendParticles(ParticleTypes.BUBBLE_POP, this.getX(), this.getY() + 0.6, this.getZ(), 20, 0.7, 0.4, 0.7, 0.02);
		}
		this.discard();
	}

	@Override
	public boolean isPickable() {
		// Pickable so it can be clicked and hit, even though nothing collides with it.
		return !this.isRemoved();
	}

	public boolean canBeCollidedWith(@Nullable Entity other) {
		return false;
	}

	public boolean isPushable() {
		return false;
	}

	public boolean shouldRiderSit() {
		return true;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput tag) {
		if (this.voor != null) {
			// Only written when set; a missing value reads back as null, meaning anyone may steer.
			tag.store("Voor", UUIDUtil.CODEC, this.voor);
		}
	}

	@Override
	protected void readAdditionalSaveData(ValueInput tag) {
		this.voor = tag.read("Voor", UUIDUtil.CODEC).orElse(null);
	}

	private static final RawAnimation ZWEVEN =
		RawAnimation.begin().thenLoop("animation.vetbootje.zweven");

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Zero transition ticks; the float animation loops without end.
		controllers.add(new AnimationController<>("zweven", 0, state -> state.setAndContinue(ZWEVEN)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
