package nl.qualero.guhs.feature.vadsrijk.vriendjes;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.wezens.draak.DraakVlucht;

/**
 * De Roze Draak: als NEST blijft hij op zijn plek staan; als BEZOEK vliegt hij het heen-pad af,
 * landt, blijft een tijd staan en vliegt het terug-pad af. Op de grond kunnen spelers hem aaien.
 */
public class RozeDraak extends Entity implements GeoEntity {

	public static final float SCHAAL = 1.6f;
	public static final int REGELS = 6;

	public enum Soort { NEST, BEZOEK }

	private static final EntityDataAccessor<String> ANIM =
			SynchedEntityData.defineId(RozeDraak.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/** RawAnimation's gecachet per animatienaam. */
	private final Map<String, RawAnimation> anims = new HashMap<>();

	Soort soort = Soort.NEST;
	@Nullable UUID gast;
	Vec3 plek = Vec3.ZERO;
	float rustYaw;

	@Nullable List<Vec3> heen, terug;   // vliegpaden heen en terug
	int heenTicks = 200, blijf = 1400, terugTicks = 180;   // ~10s heen / ~70s rust / ~9s terug
	int t;

	private int animTot = -1;
	private final Map<UUID, Integer> aaiTeller = new HashMap<>();
	private final Map<UUID, Integer> aaiWacht = new HashMap<>();
	public final Set<UUID> geaaid = new HashSet<>();

	public RozeDraak(EntityType<?> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	@Override protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(ANIM, "idle"); }
	public String anim() { return this.entityData.get(ANIM); }
	/**
	 * Clearing animTot stops tick() from overriding this looping animation later.
	 */
	void anim(String a) { this.entityData.set(ANIM, a); animTot = -1; }
	/**
	 * The "1:" prefix makes raw() play the animation once and hold its last frame. tick() replaces
	 * it once t reaches t + ticks.
	 */
	void eenmaal(String a, int ticks) { this.entityData.set(ANIM, "1:" + a); animTot = t + ticks; }
	public Soort soort() { return soort; }
	/** Op de grond (nest, of tijdens het bezoek na de landing) -> aaibaar. */
	public boolean opGrond() { return soort == Soort.NEST || (t > heenTicks && t <= heenTicks + blijf); }

	/** Alleen spelers die RozeDraakBeheer toelaat krijgen de draak te zien. */
	@Override
	public boolean broadcastToPlayer(ServerPlayer p) { return RozeDraakBeheer.ziet(p); }

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide()) return;   // alleen de server stuurt de draak aan
		t++;
		// When a one-shot animation ends, fall back to the loop that fits the current phase.
		if (animTot >= 0 && t >= animTot) anim(opGrond() ? "idle" : "vlieg");

		if (soort == Soort.NEST) {   // nest: op de plek blijven en naar spelers kijken
			setPos(plek.x, plek.y, plek.z);
			if (t % 10 == 0) kijkNaarSpeler();
			return;
		}
		if (t <= heenTicks && heen != null) {   // heen vliegen en landen
			vliegLangs(heen, (double) t / heenTicks);
			// With the defaults the landing animation starts at t = 180 and runs exactly until
			// arrival at t = 200.
			if (t == heenTicks - 20) eenmaal("land", 20); // landingsanimatie 1s voor aankomst
			// rustYaw is fixed to the heading at arrival. kijkNaarSpeler keeps the head within
			// ±35° of it.
			if (t == heenTicks) { snapTo(plek.x, plek.y, plek.z, getYRot(), 0f); rustYaw = getYRot(); anim("idle"); landWolk(); DraakVriendjes.volg(this); }
		} else if (t <= heenTicks + blijf) {   // bezoek: blijven staan en kijken
			setPos(plek.x, plek.y, plek.z);
			if (t % 10 == 0) kijkNaarSpeler();
		} else if (terug != null && t <= heenTicks + blijf + terugTicks) {   // terugvliegen
			// This is the first return tick (1601 by default), so the wing sound and loop start
			// once.
			if (t == heenTicks + blijf + 1) {
				anim("vlieg");
				((ServerLevel) level()).playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.NEUTRAL, 4f, 1.1f);
			}
			// The fraction runs from 1/terugTicks up to exactly 1.0 on the last return tick.
			vliegLangs(terug, (double) (t - heenTicks - blijf) / terugTicks);
		} else discard();
	}

	/** Zet de draak op fractie f [0,1] van het pad, met yaw in de vliegrichting. */
	private void vliegLangs(List<Vec3> pad, double f) {
		Vec3 pos = DraakVlucht.punt(pad, f);
		// The look-ahead is clamped to 1.0. At the path's end r becomes zero, and the check below
		// keeps the previous yaw.
		Vec3 verder = DraakVlucht.punt(pad, Math.min(1.0, f + 0.01));
		Vec3 r = verder.subtract(pos);
		float yaw = r.horizontalDistanceSqr() > 1e-6
				? (float) Math.toDegrees(Math.atan2(-r.x, r.z)) : getYRot();
		snapTo(pos.x, pos.y, pos.z, yaw, 0f);   // pitch blijft 0
		// A running one-shot such as "land" is not cut off by the flight loop.
		if (!"vlieg".equals(anim()) && animTot < 0) anim("vlieg");   // vlieg-loop starten als geen eenmalige animatie loopt
		if (t % 30 == 0 && level() instanceof ServerLevel sl)   // wiekslag-geluid elke 30 ticks
			sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.NEUTRAL, 3f, 1.2f);
	}

	/** Landingseffect: wolk, bloesem en draakgeluid. */
	private void landWolk() {
		if (level() instanceof ServerLevel sl) {
			sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.3, getZ(), 40, 3, 0.2, 3, 0.05);
			sl.sendParticles(ParticleTypes.CHERRY_LEAVES, getX(), getY() + 2, getZ(), 30, 4, 1.5, 4, 0.02);
			sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_AMBIENT, SoundSource.NEUTRAL, 1.5f, 1.8f);
		}
	}

	/** Draait langzaam naar de dichtstbijzijnde speler binnen 24 blokken die de draak ziet. */
	private void kijkNaarSpeler() {
		if (!(level() instanceof ServerLevel sl)) return;
		// Comparing squared distances avoids a sqrt. Only players closer than 24 blocks can win.
		ServerPlayer dichtst = null; double best = 24 * 24;
		for (ServerPlayer p : sl.players()) { double d = p.distanceToSqr(this); if (d < best && broadcastToPlayer(p)) { best = d; dichtst = p; } }
		float doel = rustYaw;
		if (dichtst != null) {
			Vec3 r = dichtst.position().subtract(position());
			float naar = (float) Math.toDegrees(Math.atan2(-r.x, r.z));
			// Wrapping picks the short way round. For example, rustYaw 170° and a player at -170°
			// gives 20°, not -340°.
			float verschil = Mth.wrapDegrees(naar - rustYaw);
			doel = rustYaw + Math.max(-35f, Math.min(35f, verschil));   // max ±35° van de rust-yaw
		}
		float nu = getYRot();
		// Each call covers 15% of the remaining turn, and it is called every 10 ticks.
		setYRot(nu + Mth.wrapDegrees(doel - nu) * 0.15f);   // zacht bijdraaien
	}

	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
		// Non-server players get SUCCESS without a pet being counted. Only the server instance
		// runs aai.
		if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
		return aai(sp) ? InteractionResult.SUCCESS : InteractionResult.PASS;
	}

	/** Eén aai: hartjes, geluid, buig-animatie en een overlay-regel. */
	public boolean aai(ServerPlayer p) {
		if (!opGrond() || !broadcastToPlayer(p) || !(level() instanceof ServerLevel sl)) return false;
		int nu = t;
		// The default of -1000 lets a player's first pet through. The wait is 30 ticks measured in
		// this entity's own t.
		if (aaiWacht.getOrDefault(p.getUUID(), -1000) > nu) return false;  // ~1.5s cooldown
		aaiWacht.put(p.getUUID(), nu + 30);
		geaaid.add(p.getUUID());
		// i is zero-based, so i % REGELS cycles through the lines. The seventh pet shows line 0
		// again.
		int i = aaiTeller.merge(p.getUUID(), 1, Integer::sum) - 1;
		// The head point is 3.5 blocks ahead along the yaw and 4.5 blocks up.
		Vec3 kop = position().add(Vec3.directionFromRotation(0f, getYRot()).scale(3.5)).add(0, 4.5, 0);
		sl.sendParticles(ParticleTypes.HEART, kop.x, kop.y, kop.z, 8, 1.2, 0.8, 1.2, 0.0);  // hartjes bij de kop
		sl.sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + 1.8, p.getZ(), 2, 0.3, 0.2, 0.3, 0.0);  // hartjes bij de speler
		sl.playSound(null, kop.x, kop.y, kop.z, SoundEvents.SNIFFER_HAPPY, SoundSource.NEUTRAL, 2.5f, 0.6f);   // lage zachte klanken
		sl.playSound(null, kop.x, kop.y, kop.z, SoundEvents.ENDER_DRAGON_AMBIENT, SoundSource.NEUTRAL, 0.6f, 1.9f);
		// A running one-shot, such as landing or an earlier bow, is not restarted.
		if (!anim().startsWith("1:")) eenmaal("buig", 48);   // 2.4s buig-animatie
		p.sendOverlayMessage(Component.translatable("vadsrijk.vriendjes.aai." + (i % REGELS)).withStyle(ChatFormatting.LIGHT_PURPLE));
		return true;
	}

	@Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
	@Override public boolean isAttackable() { return false; }
	@Override public boolean skipAttackInteraction(Entity o) { return true; }
	@Override public boolean isPickable() { return opGrond(); }   // alleen op de grond aanklikbaar
	@Override public boolean canBeHitByProjectile() { return false; }
	@Override public boolean isPushable() { return false; }
	/**
	 * Nothing is saved, so soort, plek and the paths only live as long as this instance.
	 */
	@Override public boolean shouldBeSaved() { return false; }   // wordt niet opgeslagen
	@Override public boolean shouldRenderAtSqrDistance(double d) { return d < 320.0 * 320.0; }
	public AABB cullDoos() { return getBoundingBox().inflate(10, 6, 10); }
	@Override protected void readAdditionalSaveData(ValueInput in) {}
	@Override protected void addAdditionalSaveData(ValueOutput out) {}

	/**
	 * The key includes the "1:" prefix, so the one-shot and looping versions of a name are cached
	 * separately.
	 */
	private RawAnimation raw(String a) { return anims.computeIfAbsent(a, k ->
			k.startsWith("1:") ? RawAnimation.begin().thenPlayAndHold(k.substring(2))   // one-shot, blijf staan
							   : RawAnimation.begin().thenLoop(k)); }
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar c) {
		// The 6-tick transition blends between animations when ANIM changes.
		c.add(new AnimationController<>("anim", 6, s -> s.setAndContinue(raw(((RozeDraak) s.animatable()).anim()))));
	}
	@Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
