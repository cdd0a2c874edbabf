/*
 * Base class for the zone-8 raid bosses on top of Z3Baas. It scales max HP, hit damage and enrage
 * time to the group size n(), which comes from testN when that is positive and from the raid group
 * otherwise. Casts work as follows: giet stores a finish callback and a break callback.
 * krijgSchade adds up the real HP lost and breaks the cast once that total reaches gietNodig.
 * Otherwise each gietTick call counts one tick and runs the finish callback when gietDuur is
 * reached. Outside test mode, participation and defeat reporting go through Z8Raid.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;

/**
 * Basis voor de bazen van de zone-8-raid: schaalt HP, klap en enrage op de
 * groepsgrootte en heeft onderbreekbare gieten (casts).
 */
public abstract class Z8RaidBaas extends Z3Baas {

	/**
	 * Reference level at which basisHp and basisKlap apply; hp and klap change by 2% for each
	 * level away from it.
	 */
	public static final int LEVEL = 80;

	public static final int GOUD = 0xF2C25A;
	public static final int WIT = 0xF6F2E6;
	public static final int BLIK = 0xB4BCC8;
	public static final int LINT = 0xD63C46;

	/** > 0: testgroepsgrootte; 0 = de echte raidgroep */
	public int testN;
	/**
	 * Group size that max HP was last scaled for; it starts at -1 as a "not yet scaled" marker.
	 */
	private int geschaaldN = -1;

	protected Z8RaidBaas(EntityType<? extends Monster> type, Level level) {
		super(type, level);
	}

	/** de halte waar deze baas staat */
	public abstract int halte();

	/** VADS bij level 80 */
	protected abstract double basisHp();

	/** klap bij level 80 */
	protected abstract double basisKlap();

	public boolean echteBaas() {
		return true;
	}

	/** groepsgrootte: met testN die waarde, anders de raidgroep */
	public int n() {
		// A positive testN is also passed through Z8Schaal.n, so a test size goes through the same
		// mapping as a real group.
		return testN > 0 ? Z8Schaal.n(testN) : Z8Raid.n();
	}

	public int m() {
		return Z8Schaal.mech(n());
	}

	@Override
	public String titelKey() {
		return "vadsrijk.z8raid." + baasId();
	}

	@Override
	protected double hp(int level) {
		// Level 85 gives basisHp * 1.1 and level 75 gives basisHp * 0.9.
		return basisHp() * (1 + 0.02 * (level - LEVEL));
	}

	@Override
	protected double klap(int level) {
		// Same 2% per level as hp, times the group-size damage factor, so the hit grows with the
		// group while HP scaling happens separately in schaal.
		return basisKlap() * (1 + 0.02 * (level - LEVEL)) * Z8Schaal.schadeFactor(n());
	}

	@Override
	public int xp() {
		if (!echteBaas()) return 0;
		// The level is clamped to 1..99 before the lookup. The end boss gets half of beloningXp
		// and other bosses a quarter, rounded, with a minimum of 1.
		int l = Math.max(1, Math.min(99, mobLevel()));
		return (int) Math.max(1, Math.round(nl.qualero.guhs.feature.vadsrijk.kern.Levels.beloningXp(l)
				* (raidEindbaas() ? 0.5 : 0.25)));
	}

	/** de eindbaas geeft meer xp en geen eigen kist */
	protected boolean raidEindbaas() {
		return false;
	}

	@Override
	protected double herhaalDeel() {
		return raidEindbaas() ? 0.5 : 0.2;
	}

	@Override
	public Element standaardElement() {
		return Element.GEEN;
	}

	@Override
	protected boolean hogeZone() {
		return true;
	}

	@Override
	protected boolean isMika() {
		return true;
	}

	/** max-HP opnieuw zetten zodra de groepsgrootte verandert */
	@Override
	public void schaal(int spelers) {
		int nu = n();
		// Rescales only when the group size has changed, and never once geplofd() is true.
		if (nu == geschaaldN || geplofd()) return;
		geschaaldN = nu;
		// The new max HP is the level HP times hpFactor, so a subclass can override hpFactor to
		// scale differently.
		zetMaxVads(vadsOp(mobLevel()) * hpFactor(nu), true);
	}

	protected double hpFactor(int n) {
		return Z8Schaal.factor(n);
	}

	@Override
	public int losseStraal() {
		return 0;
	}

	@Override
	public double zStraal() {
		return 17;
	}

	/** doet mee: levend, geen toeschouwer, en in de raid voor deze halte (test: binnen 24 blokken) */
	@Override
	public boolean zDoetMee(net.minecraft.world.entity.player.Player p) {
		if (p.isSpectator() || !p.isAlive()) return false;
		if (testN > 0) {
			Vec3 m = zMidden();
			double dx = p.getX() - m.x, dz = p.getZ() - m.z;
			// Test mode: 576 is 24 squared, so this is a horizontal radius of 24 blocks around
			// zMidden, plus less than 10 blocks of height difference.
			return dx * dx + dz * dz <= 576.0 && Math.abs(p.getY() - m.y) < 10;
		}
		// Outside test mode, only server players that Z8Raid counts for this halte take part.
		return p instanceof ServerPlayer sp && Z8Raid.doetMee(sp, halte());
	}

	@Override
	public boolean inGevecht(net.minecraft.world.entity.player.Player p) {
		return zDoetMee(p);
	}

	@Override
	public boolean magIntro(ServerPlayer p) {
		// The && binds tighter than the ||, so in test mode the intro is always allowed. Otherwise
		// the player must be in the group or in creative mode, and must also be inside this
		// halte's arena.
		return testN > 0 || (Z8Raid.inGroep(p) || p.isCreative()) && Z8RaidPlekken.inArena(halte(), p.getX(), p.getY(), p.getZ());
	}

	/** bij elke intro een raid-tip voor deze baas */
	@Override
	public void intro(ServerPlayer p, boolean eersteKeer) {
		super.intro(p, eersteKeer);
		Tips.toon(p, "vadsrijk.z8raid.tip." + baasId());
	}

	@Override
	protected int enrageTicks() {
		// At 20 ticks per second, 9600 ticks is 8 minutes. enrageFactor stretches or shortens that
		// per group size.
		return (int) (9600 * Z8Schaal.enrageFactor(n()));
	}

	public int enrageSeconden() {
		return enrageTijd() / 20;
	}

	@Override
	public int baasZone() {
		return 8;
	}

	public List<Object[]> hudExtra() {
		return List.of();
	}

	@Override
	protected void enrage(ServerLevel sl) {
		kaart("vadsrijk.z8raid.enrage", 0xFF2A2A);
		zegGroep("vadsrijk.z8raid." + baasId() + ".zeg.enrage");
	}

	@Nullable
	@Override
	public Identifier muziek() {
		// Bosses where echteBaas() is false get no music.
		return echteBaas() ? Z8RaidMuziek.id(baasId(), fase()) : null;
	}

	@Override
	protected nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel.Resultaat kistInhoud(ServerPlayer p,
			boolean eersteKill) {
		// The end boss and bosses where echteBaas() is false get an empty result with 0; the
		// others get their boss chest from Z8RaidLoot.
		return !echteBaas() || raidEindbaas()
				? new nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel.Resultaat(List.of(), 0L)
				: Z8RaidLoot.baasKist(baasId(), p, getRandom());
	}

	@Override
	protected void beloon(ServerLevel sl, java.util.Set<ServerPlayer> helpers) {
		if (echteBaas()) super.beloon(sl, helpers);
	}

	@Override
	public void verslagen(@Nullable net.minecraft.world.entity.LivingEntity laatste) {
		// geplofd is read before super.verslagen, so Z8Raid.baasVerslagen is called only on the
		// switch to geplofd, and only for real bosses outside test mode.
		boolean was = geplofd();
		super.verslagen(laatste);
		if (!was && geplofd() && echteBaas() && testN == 0 && level() instanceof ServerLevel sl)
			nl.qualero.guhs.feature.vadsrijk.zone8.raid.Z8Raid.baasVerslagen(sl, this);
	}

	/** confetti, rook, hartjes, een flits en een levelup-geluid bij de plof */
	@Override
	protected void opPlof() {
		if (!(level() instanceof ServerLevel sl)) return;
		Vec3 v = position().add(0, getBbHeight() / 2f, 0);
		// The radius is at least 1 and the particle counts scale with it. A width of 2 gives 48
		// confetti and 20 smoke particles.
		double r = Math.max(1, getBbWidth());
		nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.deeltjes(sl,
				nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje.CONFETTI, v, (int) (24 * r), 0xFFD86A, r * 0.7, 0.15);
		nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.deeltjes(sl,
				nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje.ROOK, v, (int) (10 * r), 0xF6F2E6, r * 0.6, 0.06);
		nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.deeltjes(sl,
				nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje.HART, v.add(0, r * 0.5, 0), 6, 0xFF6AB0, r * 0.4, 0.05);
		nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.flits(sl, v, r * 1.2, 0xFFF4D0);
		sl.playSound(null, blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
				net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 1.4F);
	}

	// --- giet: windup + onderbreekbare abilities ---------------------

	@Nullable private Runnable gietKlaar;
	/**
	 * gietKlaar being non-null is what marks a running cast; gietBreuk may stay null.
	 */
	@Nullable private Runnable gietBreuk;
	private int gietT, gietDuur;
	private double gietSchade, gietNodig;
	/** aantal onderbroken gieten */
	public int onderbroken;

	/** begin een giet; schade van maxVadsZonderZone() * breek tijdens de giet
	 * onderbreekt 'm (verdoving + bijBreuk), anders loopt klaar na de duur. */
	public void giet(String naam, int ticks, double breek,
			Runnable klaar, @Nullable Runnable bijBreuk) {
		gietT = 0;
		// The duration is at least 10 ticks. The break threshold below is at least 1 HP: with a
		// max of 10000 and breek 0.1, the cast breaks after 1000 real damage.
		gietDuur = Math.max(10, ticks);
		gietSchade = 0;
		gietNodig = Math.max(1, maxVadsZonderZone() * breek);
		gietKlaar = klaar;
		gietBreuk = bijBreuk;
		nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.cast(this,
				"vadsrijk.z8raid.cast." + naam, gietDuur, true);
		nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx.windup(this, gietDuur);
		// The boss stops walking for the windup.
		getNavigation().stop();
	}

	public boolean giet() {
		return gietKlaar != null;
	}

	@Override
	public void krijgSchade(double n, @Nullable net.minecraft.world.entity.LivingEntity bron) {
		// HP is measured before and after super.krijgSchade, so only damage that actually lowered
		// vads counts toward breaking the cast.
		double voor = vads();
		super.krijgSchade(n, bron);
		double echt = voor - vads();
		if (gietKlaar != null && echt > 0) {
			gietSchade += echt;
			nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.castBreuk(this,
					(float) Math.min(1, gietSchade / gietNodig));
			if (gietSchade >= gietNodig) {
				// The callback is saved and the cast fields are cleared before the effects and
				// before b.run(). That way the cast cannot break twice, and a new giet started
				// inside bijBreuk is not wiped.
				var b = gietBreuk;
				gietKlaar = null;
				gietBreuk = null;
				onderbroken++;
				nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.castStop(this, true);
				// A broken cast stuns the boss for 40 ticks.
				nl.qualero.guhs.feature.vadsrijk.kern.Statussen.geef(this,
						nl.qualero.guhs.feature.vadsrijk.kern.Status.VERDOOFD, 40, 1.0, null);
				if (level() instanceof ServerLevel sl)
					nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.deeltjes(sl,
							nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje.STER,
							position().add(0, getBbHeight() + 0.3, 0), 12, 0xF2C25A, 0.6, 0.05);
				zeg("vadsrijk.z8raid.onderbroken", net.minecraft.ChatFormatting.GOLD);
				if (b != null) b.run();
			}
		}
	}

	/** true zolang een giet loopt; voert klaar uit zodra de duur om is */
	protected boolean gietTick() {
		if (gietKlaar == null) return false;
		if (++gietT >= gietDuur) {
			// Same order as a break: the fields are cleared first, so klaar may start the next
			// giet itself.
			var k = gietKlaar;
			gietKlaar = null;
			gietBreuk = null;
			nl.qualero.guhs.feature.vadsrijk.vfx.Vfx.castStop(this, false);
			k.run();
			return false;
		}
		return true;
	}

	@Override
	protected boolean bezig() {
		// While a cast is running, bezig() reports true.
		return giet();
	}

	public void zegGroep(String key, Object... args) {
		spreek(key, args);
	}

	public void kaartAlle(String key, int kleur) {
		kaart(key, kleur);
	}

	/** overlay-bericht naar één speler */
	public static void meld(ServerPlayer p, String key, net.minecraft.ChatFormatting kleur, Object... args) {
		p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(key, args).withStyle(kleur));
	}

	/** n knechten op een willekeurige plek op 12 blokken van het midden */
	protected void roepKnechten(ServerLevel sl, int n) {
		for (int i = 0; i < n; i++) {
			// Each knecht gets its own random angle on a 12-block circle around zMidden, at its
			// height.
			double a = getRandom().nextDouble() * Math.PI * 2;
			Vec3 v =
					zMidden().add(Math.cos(a) * 12, 0, Math.sin(a) * 12);
			BurchtKnecht k = BurchtKnecht.zet(sl, v, halte(), testN);
			// zet may return null. Placed knechten inherit testFilter.
			if (k != null) k.testFilter = testFilter;
		}
	}

	// --- GeckoLib-animatie ------------------

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		var idle = RawAnimation.begin().thenLoop("idle");
		var walk = RawAnimation.begin().thenLoop("walk");

		// beweging: idle of walk
		controllers.add(new AnimationController<Z8RaidBaas>("beweeg", 4,
				state -> state.setAndContinue(state.isMoving() ? walk : idle)));

		// actie: alleen triggerbare animaties
		var actie = new AnimationController<Z8RaidBaas>("actie", 2, state -> PlayState.STOP);
		// Each name from actieAnimaties becomes a triggerable animation that plays once.
		for (String a : actieAnimaties())
			actie.triggerableAnim(a, RawAnimation.begin().thenPlay(a));
		controllers.add(actie);
		nl.qualero.guhs.feature.vadsrijk.vfx.BaasAnims.controllers(controllers);
	}

	/** start een van de actie-animaties */
	public void anim(String a) {
		// Triggers the action animation with this name through speel.
		speel(a);
	}
}
