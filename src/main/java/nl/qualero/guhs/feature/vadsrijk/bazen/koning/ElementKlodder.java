package nl.qualero.guhs.feature.vadsrijk.bazen.koning;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Één element-klodder van de Koning. Springt op de dichtstbijzijnde vechter van
 * de Koning en valt aan als hij dichtbij is.
 *
 * <p>De Koning koppelt een klodder via [koppel]. Is de Koning er niet meer, dan
 * ruimt de klodder zichzelf op.
 *
 * <p>Met [zetSchild] aan blokkeert het schild alle schade, behalve van het
 * zwakte-element; dat breekt het schild meteen. Na [SCHILD_KLAPPEN] geblokkeerde
 * klappen breekt het schild ook.
 */
public class ElementKlodder extends VadsrijkMob implements GeoEntity {
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/** Wie hem bezit; null tot [koppel]. */
	@Nullable private UUID koning;
	/** Klodder-slot, doorgegeven aan de Koning bij verslagen. */
	private int index;

	/**
	 * Synced entity flag for the shield. zetSchild writes it and schild() reads it.
	 */
	private static final EntityDataAccessor<Boolean> SCHILD =
			SynchedEntityData.defineId(ElementKlodder.class, EntityDataSerializers.BOOLEAN);
	/** Aantal klappen waarna het schild breekt. */
	public static final int SCHILD_KLAPPEN = 8;
	/**
	 * Blocked hits so far. It is not synced, and zetSchild resets it.
	 */
	private int schildKlappen;
	/** Ticks tot de volgende sprong of aanval. */
	private int hopT = 30;

	@Override protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(SCHILD, false);
	}

	/**
	 * Turning the shield on or off both restart the hit count.
	 */
	public void zetSchild(boolean aan) {
		entityData.set(SCHILD, aan);
		schildKlappen = 0;
	}

	public boolean schild() { return entityData.get(SCHILD); }

	/** Het element dat het eigen element verslaat; breekt het schild direct. */
	@Nullable public Element zwakte() {
		// Returns the first element whose verslaat() matches our element. With null, the shield
		// breaks only by count.
		for (Element e : Element.values()) {
			if (e.verslaat() == element()) return e;
		}
		return null;
	}

	/**
	 * Het schild op [Schade.VOOR_KLAP]: schade van een ander element dan de
	 * zwakte wordt geblokkeerd en telt als klap (met melding in de actiebalk).
	 * Het zwakte-element of de laatste klap breekt het schild.
	 */
	public static void registreerSchild() {
		// Returning n lets the damage through and returning 0 blocks it. Non-klodders, klodders
		// without a shield and the client side pass through unchanged.
		Schade.VOOR_KLAP.add((k, n) -> {
			if (!(k.doel() instanceof ElementKlodder e) || !e.schild()
					|| !(e.level() instanceof ServerLevel sl)) return n;
			// The count only rises for non-weakness hits. The breaking hit is not blocked: with
			// SCHILD_KLAPPEN = 8, seven hits are blocked and the eighth breaks the shield and does
			// damage.
			if (k.element() == e.zwakte() || ++e.schildKlappen >= SCHILD_KLAPPEN) {
				// Het zwakte-element of de laatste klap: het schild breekt.
				e.zetSchild(false);
				sl.playSound(null, e.blockPosition(), SoundEvents.SHIELD_BREAK.value(),
						SoundSource.HOSTILE, 1.5F, 1.0F);
				sl.sendParticles(ParticleTypes.CRIT,
						e.getX(), e.getY() + 0.8, e.getZ(), 30, 0.6, 0.6, 0.6, 0.3);
				return n;
			}
			sl.playSound(null, e.blockPosition(), SoundEvents.SHIELD_BLOCK.value(),
					SoundSource.HOSTILE, 1.0F, 1.2F);
			if (k.bron() instanceof ServerPlayer p) {
				Element z = e.zwakte();
				p.sendOverlayMessage(Component.translatable("vadsrijk.bazen.kk.schild",
						z == null ? Component.literal("?")
								: Component.translatable(z.key()).withStyle(z.kleur),
						SCHILD_KLAPPEN - e.schildKlappen).withStyle(ChatFormatting.AQUA));
			}
			return 0;
		});
	}

	public ElementKlodder(EntityType<? extends Monster> type, Level level) {
		super(type, level);
	}

	/** Koppelt de klodder aan de Koning en zet zijn vads. */
	public void koppel(KoningKlodder k, int index, double vads) {
		this.koning = k.getUUID();
		this.index = index;
		this.zetMaxVads(vads, false);
		this.heal(vads);
	}

	public int index() { return index; }

	/**
	 * At level 5 this gives 400 vads and 14 damage.
	 */
	@Override protected double basisVads(int level) { return 200 + 40 * level; }
	@Override protected double basisSchade(int level) { return 6.0 + 1.6 * level; }
	/**
	 * No xp or loot of its own.
	 */
	@Override public int xp() { return 0; }
	@Override @Nullable public String lootTabel() { return null; }
	@Override public Element standaardElement() { return Element.ROZE; }

	@Nullable
	private KoningKlodder koning() {
		// Resolves only on the server, and only while that UUID belongs to a loaded KoningKlodder.
		return koning != null && level() instanceof ServerLevel sl
				&& sl.getEntity(koning) instanceof KoningKlodder k ? k : null;
	}

	/** Schade van spelers telt mee als bijdrage bij de Koning. */
	@Override public void krijgSchade(double n, @Nullable LivingEntity bron) {
		var k = koning();
		if (k != null && bron instanceof ServerPlayer p && !geplofd()) {
			// Called before super, so vads() is still the value before the hit. Overkill is not
			// counted: a 50 hit on 20 vads adds 20.
			k.bijdragen().schade(p.getUUID(), Math.min(n, vads()));
		}
		super.krijgSchade(n, bron);
	}

	@Override public void verslagen(@Nullable LivingEntity laatste) {
		// Read before super, so the Koning is told only on the first transition to geplofd.
		boolean was = geplofd();
		super.verslagen(laatste);
		var k = koning();
		if (!was && k != null) k.klodderVerslagen(index);
	}

	/** Geen eigen beloning. */
	@Override protected void beloon(net.minecraft.server.level.ServerLevel sl,
									java.util.Set<net.minecraft.server.level.ServerPlayer> helpers) {}

	/** Smelt de klodder terug in de Koning: een deeltjesspoor en weg. */
	public void smelt(KoningKlodder k) {
		if (level() instanceof ServerLevel sl) {
			for (int i = 0; i < 8; i++) {
				// t runs from 0 to 7/8, so the trail stops short of the point 2 blocks above the
				// Koning.
				double t = i / 8.0;
				sl.sendParticles(ParticleTypes.ITEM_SLIME,
						getX() + (k.getX() - getX()) * t,
						getY() + 0.5 + (k.getY() + 2.0 - getY()) * t,
						getZ() + (k.getZ() - getZ()) * t,
						3, 0.1, 0.1, 0.1, 0.01);
			}
		}
		// Removed without a death, so klodderVerslagen is not called.
		discard();
	}

	@Override public void tick() {
		super.tick();
		if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
		var k = koning();
		// Zonder Koning: opruimen.
		if (tickCount > 40 && k == null && !geplofd()) {
			discard();
			return;
		}
		if (geplofd() || k == null || stil()) return;

		// Schild: ring van stof in de kleur van het zwakte-element.
		if (schild() && tickCount % 4 == 0) {
			var z = zwakte();
			var stof = new DustParticleOptions(z == null ? 0xFFFFFF : z.rgb, 1.2F);
			for (int i = 0; i < 10; i++) {
				double a = Math.PI * 2 * i / 10 + tickCount * 0.1;
				sl.sendParticles(stof, getX() + Math.cos(a) * 1.1,
						getY() + 0.6 + Math.sin(a * 2) * 0.3, getZ() + Math.sin(a) * 1.1,
						1, 0, 0, 0, 0);
			}
		}

		// Springen naar de dichtstbijzijnde vechter van de Koning.
		if (onGround() && --hopT <= 0) {
			hopT = 26 + getRandom().nextInt(16);
			ServerPlayer doel = null;
			double best = Double.MAX_VALUE;
			for (ServerPlayer p : k.vechters()) {
				if (p.distanceToSqr(this) < best) {
					best = p.distanceToSqr(this);
					doel = p;
				}
			}
			// Compares squared distances: beyond 2.5 blocks it hops, otherwise it attacks.
			// Horizontal speed runs from 0.35 up to 0.8 at 8 blocks or more; at 4 blocks it is
			// 0.575.
			if (doel != null && best > 2.5 * 2.5) {
				// Sprong richting het doel, sterker naarmate het verder weg is
				var d = doel.position().subtract(position()).multiply(1, 0, 1);
				double len = Math.min(1.0, d.length() / 8.0);
				d = d.normalize().scale(0.35 + 0.45 * len);
				setDeltaMovement(d.x, 0.55, d.z);
				getLookControl().setLookAt(doel, 30f, 30f);
			} else if (doel != null && tickCount % 2 == 0) {
				// Dichtbij: aanvallen
				aanval(doel);
				swing(net.minecraft.world.InteractionHand.MAIN_HAND);
			}
		}
	}

	/** Klodders worden niet opgeslagen. */
	@Override public boolean shouldBeSaved() { return false; }

	@Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		var idle = RawAnimation.begin().thenLoop("idle");
		var walk = RawAnimation.begin().thenLoop("walk");
		// Switches between idle and walk with a 3-tick transition.
		controllers.add(new AnimationController<>("beweeg", 3, state ->
				state.setAndContinue(state.isMoving() ? walk : idle)));
	}

	@Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

	/**
	 * Hops never cause fall damage.
	 */
	@Override public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		return false;
	}
}
