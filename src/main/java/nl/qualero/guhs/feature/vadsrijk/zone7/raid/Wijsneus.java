/*
 * Runs a raid boss that turns pointed-at spots and a marked player's position into silence zones.
 * Each zone is kept in a list ordered by age, and its ground is converted through Z7RaidBouw.
 * herstel puts that ground back when a zone expires, is pushed out by a newer one, or is cleared
 * by a horn blast. On every fight tick vecht first ages the zones and hurts anyone standing in
 * them, then advances the marked player and the stand-still command, then counts down cooldowns
 * that trigger pointing, marking and, in phase 3, horns and dempertjes. Horns and dempertjes are
 * tracked only by UUID and resolved through the level when needed. When blasts within 80 ticks
 * reach the horn count, schrik opens a 200-tick window in which schadeFactor doubles damage.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vorm;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * <b>De Wijsneus.</b> Raidbaas van verdieping 3: hij wijst plekken en spelers aan
 * die stille zones worden en wie erin staat dempen. In fase 3 verschijnen toeters;
 * blazen ze allemaal kort na elkaar, dan schrikt hij en krijgt hij dubbele schade.
 */
public class Wijsneus extends Z7RaidBaas {

	// ===============================================================
	// DOODBOLLEN
	// ===============================================================

	public static final double DOOD_R = 4.0, MENS_R = 3.5, LAWAAI_R = 7.0;
	/**
	 * maakStil adds m() to this cap before it pushes out the oldest zone.
	 */
	public static final int MAX_ZONES = 7;

	// ===============================================================
	// STAAT
	// ===============================================================

	public record Stil(Vec3 midden, double r, long sinds) {}

	/**
	 * Kept oldest first: maakStil appends new zones and evicts index 0, and sinds holds the game
	 * time that stilTick uses for the 1800-tick expiry.
	 */
	private final List<Stil> stil = new ArrayList<>();
	/**
	 * The length of this list, including UUIDs whose entity is no longer found, is the blast count
	 * that blaas needs before schrik.
	 */
	private final List<UUID> lawaai = new ArrayList<>();   // F3-toeters
	/**
	 * vecht prunes this list on every tick, dropping entries that are missing, removed or geplofd.
	 */
	private final List<UUID> dempers = new ArrayList<>();  // F3-dempertjes

	/** Tijdstippen van recente toeterstoten. */
	private final List<Long> geblazen = new ArrayList<>();

	/**
	 * These count down inside vecht. wijsCd and mensCd get short first values, and opFase sets
	 * lawaaiCd and demperCd when phase 3 starts.
	 */
	private int wijsCd = 160, mensCd = 200, lawaaiCd, demperCd;
	/**
	 * Ticks of fright left. Any value above 0 doubles damage in schadeFactor, and vecht counts it
	 * down to 0.
	 */
	private int schrikT;
	/**
	 * -1 means no stand-still command is running. Otherwise it holds the ticks since kiesAanval
	 * issued one.
	 */
	private int bevelT = -1;
	@Nullable private UUID mens;
	/**
	 * -1 means nobody is marked. Otherwise it holds the ticks left before the marked player's
	 * circle becomes a zone.
	 */
	private int mensT = -1;

	/**
	 * These are only incremented in this class.
	 */
	public int gewezen, doodGeraakt, mensen, schrikken, blazen;

	public Wijsneus(EntityType<? extends Monster> type, Level level) {
		super(type, level);
	}

	@Override public String baasId() { return "wijsneus"; }
	@Override public int verdieping() { return 3; }
	@Override protected double basisHp() { return 46_000; }
	@Override protected double basisKlap() { return 225D; }
	@Override protected double[] fases() { return new double[]{0.60, 0.25}; }
	/**
	 * Scales 12000 ticks by the enrage factor. For example, a factor of 0.75 gives 9000 ticks.
	 */
	@Override protected int enrageTicks() { return (int) (12000.0 * Z7Schaal.enrageFactor(n())); }
	@Override protected boolean isMika() { return true; }
	@Override protected String[] actieAnimaties() {
		return new String[]{"wijs", "prik", "bevel", "schrik", "nies", "lach"};
	}

	@Override protected double schadeFactor(@Nullable LivingEntity bron) {
		return schrikT > 0 ? 2D : 1D; // dubbele schade zolang hij geschrokken is
	}

	public List<Stil> stillePlekken() { return stil; }

	/** De levende toeters uit fase 3. */
	public List<Z3Doel> lawaaitoeters() {
		// Builds a new list on each call. UUIDs that do not resolve to a Z3Doel are skipped here
		// but stay in lawaai.
		List<Z3Doel> l = new ArrayList<>();
		if (level() instanceof ServerLevel sl) {
			for (UUID u : lawaai) if (sl.getEntity(u) instanceof Z3Doel d) l.add(d);
		}
		return l;
	}

	public boolean geschrokken() { return schrikT > 0; }

	/** Ligt deze plek in een stille zone. */
	public boolean inStilte(Vec3 v) {
		// Tests a vertical cylinder around each zone. For a zone with r 4 centred at y 64, a point
		// 3 blocks east at y 66 matches, because 9 ≤ 16 and 2 < 2.5; the same point at y 66.5 does
		// not match.
		for (Stil s : stil) {
			double dx = v.x - s.midden().x, dz = v.z - s.midden().z;
			if (dx * dx + dz * dz <= s.r() * s.r()
					&& Math.abs(v.y - s.midden().y) < 2.5) return true;
		}
		return false;
	}

	// ===============================================================
	// FASES
	// ===============================================================

	@Override
	protected void opFase(int fase) {
		// Phase effects run only on the server level.
		if (!(level() instanceof ServerLevel sl)) return;
		if (fase == 2) {
			kaartAlle("vadsrijk.z7raid.wijsneus.fase2", 0xA040FF);
			zegGroep("vadsrijk.z7raid.wijsneus.zeg.fase2");
			// The first marking then comes about 40 counted ticks after the switch instead of the
			// default 200.
			mensCd = 40; // eerste mens kort na de fasewissel
		} else if (fase == 3) {
			kaartAlle("vadsrijk.z7raid.wijsneus.fase3", 0xFFD62A);
			zegGroep("vadsrijk.z7raid.wijsneus.zeg.fase3");
			later(40, () -> spreek("vadsrijk.z7raid.wijsneus.keizer.1"));
			later(100, () -> spreek("vadsrijk.z7raid.wijsneus.keizer.2"));
			later(150, () -> zegGroep("vadsrijk.z7raid.wijsneus.zeg.keizer"));
			// These first values start horns and dempertjes soon after phase 3 begins. zetLawaai
			// and vecht reset them later.
			lawaaiCd = 160;
			demperCd = 200;
		}
	}

	// ===============================================================
	// DE WIJS — telegraaf-formaat, doodgrond eronder
	// ===============================================================

	/** Wijs een plek aan: na het telegraaf wordt die plek een stille zone. */
	public void wijs(ServerLevel sl, Vec3 naar) {
		gewezen++;
		Vec3 v = voetVan(naar);
		// The same w sets the decal, the beam and the delay, so the zone appears exactly when the
		// telegraph ends.
		int w = tg(50);
		anim("wijs");
		int[] g = {Vfx.nieuweGroep()};
		Vfx.decal(sl, nl.qualero.guhs.feature.vadsrijk.vfx.Vorm.cirkel(4.0),
				v, 0, w, 0x9A9AA6, g[0]);
		Vfx.straal(sl, position().add(0, 1.6, 0), v.add(0, 0.3, 0),
				0.25, 0xFFFFFF, w); // de vinger
		if (testN == 0) {
			// Zet de lampen aan de hand van hun hoek tot de wijsrichting.
			Vec3 m = zMidden();
			// h is the angle from the arena centre to the target. Each lamp's angle is compared
			// against it.
			double h = Math.atan2(v.z - m.z, v.x - m.x);
			for (int i = 0; i < 16; i++) {
				// atan2 of sin and cos wraps the difference into [-π, π], so d lies in [0, π]. A
				// lamp at 0.3 rad with h -0.1 gives d 0.4, which gets false; lamps more than 0.5
				// rad away get true.
				double d = Math.abs(Math.atan2(Math.sin(Z7RaidPlekken.lampHoek(i) - h),
						Math.cos(Z7RaidPlekken.lampHoek(i) - h)));
				Z7RaidBouw.lamp(sl, 3, i, d > 0.5);
			}
		}
		// v is fixed when the point is made, so the zone lands at the telegraphed spot even if the
		// player walks away.
		later(w, () -> maakStil(sl, v, DOOD_R));
	}

	/** Maakt een stille zone; bij te veel zones verdwijnt de oudste. */
	public void maakStil(ServerLevel sl, Vec3 v, double r) {
		// At most one zone is evicted per call. It is removed from stil before herstel, so stilOp
		// no longer counts it as covering its own ground.
		if (stil.size() >= MAX_ZONES + m()) {
			Stil oud = stil.remove(0); // de oudste zone maakt plaats
			herstel(sl, oud.midden(), oud.r());
		}
		stil.add(new Stil(v, r, sl.getGameTime()));
		if (testN == 0) Z7RaidBouw.dood(sl, v, r);
		sl.sendParticles(ParticleTypes.ASH, v.x, v.y + 0.5, v.z,
				40, r * 0.4, 0.3, r * 0.4, 0.01);
		Vfx.golf(sl, v, r, 0x6A6A80, 10);
	}

	/** Een stilte-zone vergaat: alle doodgrond binnen de straal keert terug. */
	private void herstel(ServerLevel sl, Vec3 v, double r) {
		// Only converted blocks one level below the zone centre's block y are considered.
		int y = (int) Math.floor(v.y) - 1;
		// Iterates over a copy because entries are removed from DOOD_OUD inside the loop.
		for (Map.Entry<BlockPos, BlockState> e : List.copyOf(Z7RaidBouw.DOOD_OUD.entrySet())) {
			BlockPos b = e.getKey();
			double dx = b.getX() + 0.5 - v.x, dz = b.getZ() + 0.5 - v.z;
			// Uses block centres with a 0.5 margin on r². A block still covered by any zone in
			// stil is skipped and stays in DOOD_OUD, so ground shared by overlapping zones returns
			// only after the last of them is gone.
			if (b.getY() != y || dx * dx + dz * dz > r * r + 0.5
					|| stilOp(b.getX() + 0.5, b.getZ() + 0.5)) continue;
			// Only a block that is still DOOD gets its old state back. The record is dropped in
			// either case.
			if (sl.getBlockState(b).equals(Z7RaidBouw.DOOD)) {
				sl.setBlock(b, e.getValue(), 2);
			}
			Z7RaidBouw.DOOD_OUD.remove(b);
		}
	}

	/**
	 * Unlike inStilte, this checks only horizontal distance and ignores height.
	 */
	private boolean stilOp(double x, double z) {
		for (Stil s : stil) {
			double dx = x - s.midden().x, dz = z - s.midden().z;
			if (dx * dx + dz * dz <= s.r() * s.r()) return true;
		}
		return false;
	}

	/** Laat oude zones verlopen en raakt wie in een stille zone staat. */
	private void stilTick(ServerLevel sl) {
		long nu = sl.getGameTime();
		// Zones ouder dan 1800 ticks verdwijnen.
		for (int i = stil.size() - 1; i >= 0; i--) {
			if (nu - stil.get(i).sinds() > 1800) {
				Stil s = stil.remove(i);
				herstel(sl, s.midden(), s.r());
			}
		}
		// Everything below runs once per 20 ticks. A player inside a zone is therefore hit for
		// 0.06 and damped once per second.
		if (tickCount % 20 != 0) return;
		for (Stil s : stil) {
			sl.sendParticles(ParticleTypes.WHITE_ASH, s.midden().x, s.midden().y + 0.3,
					s.midden().z, 6, s.r() * 0.5, 0.1, s.r() * 0.5, 0);
		}
		for (ServerPlayer p : strijders()) {
			if (!inStilte(p.position())) continue;
			doodGeraakt++;
			mech(p, 0.06, "dood_terrein");
			Z7Raid.demp(p, 30);
		}
	}

	// ===============================================================
	// DE MENS — hij wijst een speler aan die zelf een stille zone meedraagt
	// ===============================================================

	public void wijsMens(ServerLevel sl, ServerPlayer p) {
		// Only one player can be marked at a time. A new mark replaces the previous UUID and
		// resets the timer.
		mens = p.getUUID();
		mensT = 160;
		mensen++;
		anim("wijs");
		regel("jij_stil", 0xF0B8B8C0);
		sector(p.position(), 0.4);
		meld(p, "vadsrijk.z7raid.wijsneus.jij", ChatFormatting.DARK_PURPLE);
		zeg("vadsrijk.z7raid.wijsneus.mens", ChatFormatting.GRAY, p.getDisplayName());
	}

	private void mensTick(ServerLevel sl) {
		if (mensT < 0) return;
		ServerPlayer p = mens != null
				&& sl.getEntity(mens) instanceof ServerPlayer sp ? sp : null;
		// If the marked player is gone or dead, the mark ends without leaving a zone.
		if (p == null || !p.isAlive()) { mensT = -1; return; }
		Z7Raid.demp(p, 30);
		// Every 5 ticks a new circle decal is drawn that lasts 6 ticks, so the circles overlap and
		// follow the player.
		if (mensT % 5 == 0) {
			// De aangewezen speler draagt een stille cirkel mee.
			Vfx.decal(sl, nl.qualero.guhs.feature.vadsrijk.vfx.Vorm.cirkel(MENS_R),
					voetVan(p), 0, 6, 0x9A9AA6, Vfx.nieuweGroep());
		}
		if (mensT % 20 == 0) {
			// Wie binnen MENS_R van de aangewezene staat, wordt ook geraakt en gedempt.
			for (ServerPlayer q : strijders()) {
				// Compares squared distance against 12.25, so only players within 3.5 blocks are
				// hit. The marked player is excluded here but was already damped above.
				if (q == p || q.distanceToSqr(p) >= MENS_R * MENS_R) continue;
				mech(q, 0.05, "jij_stil");
				Z7Raid.demp(q, 30);
			}
		}
		// The checks above run before the decrement. Starting at 160, the first nearby hit comes
		// at once, and the zone is dropped at the player's current feet on the 161st tick.
		if (--mensT < 0) {
			maakStil(sl, voetVan(p), MENS_R);
			licht(true);
			regel("rust", 0);
		}
	}

	// ===============================================================
	// F3 — LAWAAI: toeters die samen de wijsneus laten schrikken
	// ===============================================================

	public void zetLawaai(ServerLevel sl) {
		// Horns from an earlier round are discarded and the blast history is cleared, so each
		// round starts counting from zero.
		for (Z3Doel d : lawaaitoeters()) d.discard();
		lawaai.clear();
		geblazen.clear();
		int m = m();
		// The horns are spaced evenly on a ring of radius 9 from a random start angle. For
		// example, m() of 4 places them 90° apart.
		double start = getRandom().nextDouble() * Math.PI * 2;
		for (int i = 0; i < m; i++) {
			// A failed create skips that slot, so fewer horns than m() can be placed, and
			// lawaai.size() then sets the target.
			if (!(Z7RaidRegistry.TOETER.get().create(sl, EntitySpawnReason.MOB_SUMMONED)
					instanceof Z3Doel d)) continue;
			double a = start + i * Math.PI * 2 / m;
			Vec3 v = zMidden().add(Math.cos(a) * 9, 0, Math.sin(a) * 9);
			d.koppel(this, i, 1000D, v);
			d.zetRaakbaar(false);   // niet te raken: spelers gebruiken hem
			d.zetStand(2);          // klaar om te blazen
			d.kijk((float) Math.toDegrees(a) + 90);
			sl.addFreshEntity(d);
			lawaai.add(d.getUUID());
			Vfx.zuil(sl, v, 6, 0xFF9AD8, 40);
		}
		regel("lawaai", 0xF0FFC8E8);
		zeg("vadsrijk.z7raid.wijsneus.lawaai", ChatFormatting.LIGHT_PURPLE, m);
		// The next round is set 480 counted ticks later, whether or not the boss was frightened.
		lawaaiCd = 480;
	}

	/** Een speler gebruikt een toeter. */
	@Override
	public void doelGebruikt(Z3Doel d, ServerPlayer p) {
		// Only horns from the current round in stand 2 can be used. blaas sets stand 0, so each
		// horn blows at most once per round.
		if (!(level() instanceof ServerLevel sl) || !lawaai.contains(d.getUUID())
				|| d.stand() != 2) return;
		blaas(sl, d, p);
	}

	/** Een toeter blaast: stille zones in de buurt verdwijnen. Blazen alle toeters
	 *  binnen 80 ticks, dan schrikt de wijsneus. */
	public void blaas(ServerLevel sl, Z3Doel d, @Nullable ServerPlayer wie) {
		blazen++;
		d.zetStand(0);
		d.speel("schiet");
		Vec3 v = d.position();
		Vfx.golf(sl, v, LAWAAI_R, 0xFF9AD8, 14);
		Vfx.deeltjes(sl, Deeltje.CONFETTI, v.add(0, 1.5, 0), 30, 0xFF8AD0, 1.5, 0.2);
		sl.sendParticles(ParticleTypes.NOTE, v.x, v.y + 1.8, v.z, 12, 1.2, 0.6, 1.2, 1.0);
		sl.playSound(null, d.blockPosition(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(),
				SoundSource.PLAYERS, 3.0F, 0.8F);
		// De knal ruimt óók de stilte-bollen die hem snijden op.
		for (int i = stil.size() - 1; i >= 0; i--) {
			Stil s = stil.get(i);
			// Compares squared horizontal distance, using the zone's own y, against 0.6·(LAWAAI_R
			// + r)². For a DOOD_R zone that is 0.6·121 = 72.6, which clears centres within about
			// 8.5 blocks.
			if (s.midden().distanceToSqr(v.x, s.midden().y, v.z)
					> (LAWAAI_R + s.r()) * (LAWAAI_R + s.r()) * 0.6) continue;
			stil.remove(i);
			herstel(sl, s.midden(), s.r());
		}
		long nu = sl.getGameTime();
		geblazen.add(nu);
		// Alleen stoten van de laatste 80 ticks tellen.
		geblazen.removeIf(t -> nu - t > 80);
		if (wie != null) {
			meld(wie, "vadsrijk.z7raid.wijsneus.geblazen", ChatFormatting.LIGHT_PURPLE,
					geblazen.size(), lawaai.size());
		}
		// Because each horn blows only once, this fires only if every horn of the round blew
		// within the 80-tick window.
		if (geblazen.size() >= lawaai.size()) schrik(sl);
	}

	/** De wijsneus schrikt: verdoofd en dubbel kwetsbaar. */
	public void schrik(ServerLevel sl) {
		schrikken++;
		// The 200-tick damage window matches the 200-tick VERDOOFD status. Clearing geblazen makes
		// later blasts start a fresh count.
		schrikT = 200;
		geblazen.clear();
		Statussen.geef(this, Status.VERDOOFD, 200, 1.0, null);
		anim("schrik");
		Vfx.schud(sl, zMidden(), 24, 0.6F, 15);
		kaartAlle("vadsrijk.z7raid.wijsneus.schrik", 0xFFD62A);
		zegGroep("vadsrijk.z7raid.wijsneus.zeg.schrik");
		licht(true);
		regel("rust", 0);
	}

	// ===============================================================
	// KIEZEN
	// ===============================================================

	@Override
	protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
		// No new attack is chosen while there are no players, a giet is running or a stand-still
		// command is active. rustT is set to 10 instead.
		if (l.isEmpty() || giet() || bevelT >= 0) { rustT = 10; return; }
		ServerPlayer d = zDoel() != null ? zDoel() : l.get(0);
		// The stiltewet, choice 2, becomes possible only from phase 2 on.
		int keuze = getRandom().nextInt(fase() >= 2 ? 3 : 2);
		if (keuze == 0) {
			// De vingerprik: een lijn van 22 blokken richting het doel.
			Vec3 a = position();
			// The line is flattened to horizontal and stretched to 22 blocks toward the target's
			// position at cast time.
			Vec3 b = a.add(d.position().subtract(a).multiply(1, 0, 1).normalize().scale(22));
			int w = tg(35);
			Telegraaf.lijn(sl, a, b, 3, w, 0xFF2A2A);
			sector(d.position(), 0.35);
			anim("prik");
			// a and b are captured at cast time, so the strike follows the telegraphed line.
			later(w, () -> {
				Vfx.straal(sl, a.add(0, 1, 0), b.add(0, 1, 0), 1.2, 0xFFFFFF, 8);
				for (ServerPlayer p : strijders()) {
					if (!inStrook(p.position(), a, b, 3)) continue;
					mech(p, 0.30, "vingerprik");
					duw(p, a, 1.0);
				}
				licht(true);
			});
			laatsteAanval = "vingerprik";
			rustT = w + 30;
		} else if (keuze == 1) {
			// De stil!-bevel: blijf staan. Lopers krijgen de vinger.
			regel("sta_stil", 0xF0F0B0A8);
			anim("bevel");
			// Starting at 0 arms bevelTick. The rustT of 140 covers the command's duration.
			bevelT = 0;
			laatsteAanval = "stiltebevel";
			rustT = 140;
		} else {
			// De stiltewet: een giet die alle strijders raakt en dempt.
			anim("bevel");
			giet(tg(60), 0.04, () -> {
				for (ServerPlayer p : strijders()) {
					mech(p, 0.25, "stiltewet");
					Z7Raid.demp(p, 120);
				}
				Vfx.golf(sl, zMidden(), 22, 0x6A6A80, 18);
				licht(true);
			}, null);
			laatsteAanval = "stiltewet";
			rustT = 100;
		}
	}

	/** Het keizerlijk bevel: blijf staan. Wie loopt krijgt de vinger. */
	private void bevelTick(ServerLevel sl) {
		if (bevelT < 0) return;
		bevelT++;
		// w is recomputed on every tick. Movement is checked at w, w+20, w+40 and w+60, so with w
		// = 50 the checks come at 50, 70, 90 and 110.
		int w = tg(50);
		if (bevelT >= w && (bevelT - w) % 20 == 0) {
			for (ServerPlayer p : strijders()) {
				// Horizontal speed squared above 0.004, about 0.063 blocks per tick, or sprinting
				// counts as moving.
				if (p.getDeltaMovement().horizontalDistanceSqr() > 0.004 || p.isSprinting()) {
					mech(p, 0.15, "sta_stil");
					Vfx.flits(sl, p.position().add(0, 1, 0), 1, 0x9A9AA6);
				}
			}
		}
		if (bevelT >= w + 60) {
			bevelT = -1;
			regel("rust", 0);
		}
	}

	// ===============================================================
	// DE WIJSRONDE
	// ===============================================================

	@Override
	protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
		// These three run before the giet, intro and empty checks, so zones, the marked player and
		// the command keep ticking during them.
		stilTick(sl);
		mensTick(sl);
		bevelTick(sl);
		dempers.removeIf(u -> !(sl.getEntity(u) instanceof Dempertje d)
				|| d.isRemoved() || d.geplofd());
		// Decrements only while above 0, and announces recovery on the tick it reaches 0.
		if (schrikT > 0 && --schrikT == 0) {
			zeg("vadsrijk.z7raid.wijsneus.herstelt", ChatFormatting.GRAY);
		}
		if (gietTick() || inIntro() || l.isEmpty()) return;
		// Om de 100 ticks licht hij op, zolang hij niet geschrokken is en niemand aanwijst.
		if (tickCount % 100 == 0 && schrikT == 0 && mensT < 0) licht(true);

		if (--wijsCd <= 0) {
			// The pointing interval is 180 ticks from phase 2 on and 240 ticks before that.
			wijsCd = fase() >= 2 ? 180 : 240;
			ServerPlayer p = l.get(getRandom().nextInt(l.size()));
			// The target is either a random player's position or a point offset from the centre by
			// a Gaussian with a spread of 8 blocks.
			wijs(sl, getRandom().nextBoolean() ? p.position()
					: zMidden().add(getRandom().nextGaussian() * 8, 0,
							getRandom().nextGaussian() * 8));
		}
		// mensCd only counts down while nobody is marked.
		if (fase() >= 2 && mensT < 0 && --mensCd <= 0) {
			mensCd = 400;
			wijsMens(sl, l.get(getRandom().nextInt(l.size())));
		}
		if (fase() < 3) return;

		if (--lawaaiCd <= 0) zetLawaai(sl);
		if (--demperCd <= 0) {
			demperCd = 400; // 20s
			// Dempertjes are placed at random angles on a 12-block ring around the centre. A
			// failed create skips that slot.
			int n = adds(Z7Schaal.adds(n()));
			for (int i = 0; i < n; i++) {
				double a = getRandom().nextDouble() * Math.PI * 2;
				Vec3 v = zMidden().add(Math.cos(a) * 12, 0, Math.sin(a) * 12);
				if (!(Z7RaidRegistry.DEMPERTJE.get().create(sl,
						EntitySpawnReason.MOB_SUMMONED) instanceof Dempertje dm)) continue;
				dm.vloer = 3;
				dm.testN = testN;
				dm.testFilter = testFilter;
				dm.stelIn(mobLevel(), element(), false, Set.of());
				dm.schaal(0);
				dm.snapTo(v.x, v.y, v.z, 0, 0);
				dm.zetThuis(zMidden());
				sl.addFreshEntity(dm);
				dempers.add(dm.getUUID());
			}
		}
	}

	// ===============================================================

	@Override
	public void remove(Entity.RemovalReason reason) {
		if (level() instanceof ServerLevel sl) {
			// Discards any horns and dempertjes that are still found in the level, so they do not
			// outlive the boss.
			for (List<UUID> l : List.of(lawaai, dempers)) {
				for (UUID u : l) {
					if (sl.getEntity(u) instanceof LivingEntity e) e.discard();
				}
			}
			if (testN == 0) Z7RaidBouw.herstelDood(sl);
		}
		super.remove(reason);
	}

	@Override
	public void verslagen(@Nullable LivingEntity laatste) {
		// was records the state before super.verslagen, so the first lines play only once, and the
		// closing lines play only if that call switched geplofd on.
		boolean was = geplofd();
		if (!was && level() instanceof ServerLevel sl) {
			anim("nies");
			zegGroep("vadsrijk.z7raid.wijsneus.zeg.einde1");
			for (Stil s : List.copyOf(stil)) herstel(sl, s.midden(), s.r());
			stil.clear();
			if (testN == 0) Z7RaidBouw.herstelDood(sl);
			Vfx.zuil(sl, position(), 20, 0xFF9AD8, 120);
		}
		super.verslagen(laatste);
		if (!was && geplofd()) {
			anim("lach");
			zegGroep("vadsrijk.z7raid.wijsneus.zeg.einde2");
			zegGroep("vadsrijk.z7raid.wijsneus.zeg.einde3");
		}
	}
}
