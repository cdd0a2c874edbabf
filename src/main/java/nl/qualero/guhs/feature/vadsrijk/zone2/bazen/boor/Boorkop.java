/*
 * A drill-head entity bound by UUID to a Boormeester. It ignores gravity, has its motion zeroed
 * every tick and has no AI goals, so it stays where the machine places it. Damage it receives goes
 * to the machine through kopGeraakt. Colour, heat and the overheated flag are synced entity data,
 * which the client renderer and the name plate read. koppel should be called after spawning; on
 * the server, once 20 ticks have passed, a head without a live, unexploded machine discards
 * itself, and heads are never saved.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen.boor;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/** Een boorkop van de Boormeester. Zonder zwaartekracht, beweegt niet zelf; schade die hij
 *  krijgt gaat door naar de machine. Zonder levende machine verdwijnt hij. */
public class Boorkop extends VadsrijkMob implements GeoEntity {

	/** 0 rood, 1 geel, 2 blauw. */
	private static final EntityDataAccessor<Integer> KLEUR =
			SynchedEntityData.defineId(Boorkop.class, EntityDataSerializers.INT);
	/** Hittemeter 0..100. */
	private static final EntityDataAccessor<Float> HITTE =
			SynchedEntityData.defineId(Boorkop.class, EntityDataSerializers.FLOAT);
	/** Oververhit. */
	private static final EntityDataAccessor<Boolean> HEET =
			SynchedEntityData.defineId(Boorkop.class, EntityDataSerializers.BOOLEAN);

	/**
	 * Indexed by the KLEUR value and used for translation keys here and for texture names in the
	 * client renderer, so order and spelling must match those assets.
	 */
	public static final String[] KLEUREN = {"rood", "geel", "blauw"};
	/**
	 * Parallel to KLEUREN: the same index picks the title colour.
	 */
	private static final ChatFormatting[] OPMAAK = {ChatFormatting.RED, ChatFormatting.YELLOW, ChatFormatting.AQUA};

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Null until koppel runs. The head is not saved, so this is never restored from disk.
	 */
	@Nullable private UUID machine;

	public Boorkop(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		this.setNoGravity(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(KLEUR, 0);
		b.define(HITTE, 0f);
		b.define(HEET, false);
	}

	/**
	 * Stores the machine and the colour, then passes the machine's mob level and Element.VUUR to
	 * stelIn. The colour is not clamped here; readers clamp it to 0..2.
	 */
	public void koppel(Boormeester m, int kleur) {
		this.machine = m.getUUID();
		this.entityData.set(KLEUR, kleur);
		this.stelIn(m.mobLevel(), Element.VUUR, false, Set.of());
		this.zetOntvadst(false);
	}

	public int kleur() {
		return this.entityData.get(KLEUR);
	}

	public float hitte() {
		return this.entityData.get(HITTE);
	}

	/**
	 * Clamps to 0..100, so 130 becomes 100 and -5 becomes 0.
	 */
	public void zetHitte(float h) {
		this.entityData.set(HITTE, Math.max(0f, Math.min(100f, h)));
	}

	public boolean oververhit() {
		return this.entityData.get(HEET);
	}

	public void zetOververhit(boolean b) {
		this.entityData.set(HEET, b);
	}

	@Override
	protected void registerGoals() {
	}

	/**
	 * A fixed 1000 at every level, while basisSchade below is always 0.
	 */
	@Override
	protected double basisVads(int level) {
		return 1000;
	}

	@Override
	protected double basisSchade(int level) {
		return 0;
	}

	@Override
	public int xp() {
		return 0;
	}

	@Override
	@Nullable
	public String lootTabel() {
		return null;
	}

	/**
	 * Returns null on the client, before koppel, when the UUID resolves to nothing or to a
	 * non-Boormeester, and when the machine has exploded.
	 */
	@Nullable
	public Boormeester machine() {
		return machine != null && level() instanceof ServerLevel sl
				&& sl.getEntity(machine) instanceof Boormeester m && !m.geplofd() ? m : null;
	}

	/** Schade gaat naar de machine; de kop zelf toont alleen de raak-flits. */
	@Override
	public void krijgSchade(double n, @Nullable LivingEntity bron) {
		// Forwarding happens only on the server with a live machine. Otherwise the hit is dropped,
		// and super is never called, so the head's own krijgSchade handling never runs.
		Boormeester m = machine();
		if (m != null && level() instanceof ServerLevel sl) {
			m.kopGeraakt(sl, this, n, bron);
			this.hurtTime = 10;
			sl.broadcastEntityEvent(this, (byte) 2);
		}
	}

	@Override
	public void tick() {
		super.tick();
		// Cancels any knockback or push each tick, so the head keeps the position zetOpPlek gave
		// it.
		this.setDeltaMovement(Vec3.ZERO);
		// Zonder machine geen reden om te blijven.
		if (!level().isClientSide() && tickCount > 20 && machine() == null) {
			this.discard();
		}
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	/** Titel + hittemeter van tien streepjes; oververhit toont in plaats daarvan een melding. */
	@Override
	public Component plaatje() {
		// Clamping lets an out-of-range colour such as 5 still index both arrays, as 2.
		int k = Math.max(0, Math.min(2, kleur()));
		MutableComponent n = Component.translatable("vadsrijk.z2bazen.bm.kop." + KLEUREN[k]).withStyle(OPMAAK[k]);
		if (oververhit()) {
			return n.append(Component.literal(" ").append(
					Component.translatable("vadsrijk.z2bazen.bm.kop.heet").withStyle(ChatFormatting.GOLD)));
		}
		int balk = 10;
		// Example: heat 43 gives ceil(4.3) = 5 filled gold segments and 5 dark grey ones; heat 80
		// gives 8 red; heat 0 gives only grey.
		int vol = (int) Math.ceil(balk * hitte() / 100f);
		n.append(Component.literal(" " + "\u258c".repeat(vol))
				.withStyle(vol > 7 ? ChatFormatting.RED : vol > 4 ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
		n.append(Component.literal("\u258c".repeat(balk - vol)).withStyle(ChatFormatting.DARK_GRAY));
		return n;
	}

	@Override
	public boolean shouldBeSaved() {
		// Heads vanish on unload, so whatever owns the machine must create them again.
		return false;
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		RawAnimation draai = RawAnimation.begin().thenLoop("draai");
		// A single looping "draai" animation, with a 2-tick transition.
		controllers.add(new AnimationController<>("draai", 2,
				state -> state.setAndContinue(draai)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	/** Hulp voor de machine bij het zetten. */
	public void zetOpPlek(Vec3 v, float yaw) {
		// Position and all three yaw values are set together, so body and head face the same way
		// at once.
		this.setPos(v.x, v.y, v.z);
		this.setYRot(yaw);
		this.setYBodyRot(yaw);
		this.setYHeadRot(yaw);
	}
}
