/*
 * Runs a three-phase zone-3 boss fight around a hive and three smoke pots, which are spawned as
 * separate target entities and kept alive by zorgVoorSpullen on every fight tick. Players use the
 * pots to drop timed smoke clouds, and they rotate the hive to aim its sting stream and the exit
 * point of swarms. In phase 2 the boss pours from one of three sticks while immune and the grauw
 * counter climbs; the hive fires along its direction, and a hit on the boss stuns her and makes
 * her damageable. Outside phase 2, kiesAanval picks honey blobs, smoke blasts, swarms and, from
 * phase 3, a shared bomb. The rook, plassen and zwermen lists hold the live effects, which expire
 * at a stored game time or when their lifetime counter runs out.
 */
package nl.qualero.guhs.feature.vadsrijk.imker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.wereld.Later;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp;

/**
 * Zone-3-baas: de imker, met een draaibare korf, rookpotten, zwermen en honingplassen.
 */
public class MikaImker extends Z3Baas {

	/**
	 * Synced so the client sees the pouring state; it is set true by naarStok and false by steek,
	 * the phase 3 switch and defeat.
	 */
	private static final EntityDataAccessor<Boolean> GIET =
			SynchedEntityData.defineId(MikaImker.class, EntityDataSerializers.BOOLEAN);

	@Override public String baasId() { return "imker"; }
	@Override public String titelKey() { return "vadsrijk.z3imker.titel"; }
	@Override protected boolean isMika() { return true; }
	@Override protected String[] actieAnimaties() { return new String[]{"slag","worp","puf","sprong","giet"}; }
	/**
	 * Health grows by 300 per level, so level 10 gives 7800 + 3000 = 10800.
	 */
	@Override protected double hp(int niveau) { return 7800 + 300 * niveau; }
	/**
	 * Level 10 gives 19 + 22 = 41.
	 */
	@Override protected double klap(int niveau) { return 19 + 2.2 * niveau; }
	/**
	 * The level is capped at 50 and the result is scaled by 1.5 with integer division, so a base
	 * of 101 gives 151.
	 */
	@Override public int xp() { return Z3Xp.baas(Math.min(50, mobLevel())) * 3 / 2; }

	@Override protected double[] fases() { return new double[]{0.66, 0.33}; }

	/**
	 * Chases 15% faster from phase 3 onwards.
	 */
	@Override protected double jaagSnelheid() { return fase() >= 3 ? 1.15 : 1.0; }

	@Override public Element standaardElement() { return Element.NATUUR; }

	public MikaImker(EntityType<? extends Monster> type, Level level) { super(type, level); }

	/**
	 * The parent data is defined first, then GIET with a default of false.
	 */
	@Override protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(GIET, false);
	}

	/** Staat ze op een stok te gieten (gesynchroniseerd naar de client). */
	public boolean giet() { return entityData.get(GIET); }
	private void zetGiet(boolean g) { entityData.set(GIET, g); }

	/**
	 * The smoke tip is shown on every intro, and the spoken line only when it is not the first
	 * time.
	 */
	@Override public void intro(ServerPlayer p, boolean eersteKeer) {
		super.intro(p, eersteKeer);
		Tips.toon(p, "vadsrijk.z3imker.tip.rook");
		if (!eersteKeer) spreek("vadsrijk.z3imker.zeg.weer");
	}

	// De platform-onderdelen.
	@Nullable private Z3Doel korf;
	/**
	 * Indexed like POTTEN and potKlaar: the position of a pot in this list selects its spawn point
	 * and its cooldown slot.
	 */
	private final List<Z3Doel> potten = new java.util.ArrayList<>();
	/**
	 * Game time at which pot i may puff again; it starts at 0, so every pot is usable at once.
	 */
	private final long[] potKlaar = new long[POTTEN.length];
	public @Nullable Z3Doel korf() { return korf; }
	public List<Z3Doel> potten() { return potten; }

	/**
	 * Offsets that punt turns into world positions for the hive and the three pots.
	 */
	public static final int[] KORF = { 0, 0, -2 };
	public static final int[][] POTTEN = { { -7, 0, -3 }, { 7, 0, -3 }, { 4, 0, 6 } };

	/**
	 * Direction steps for the three sticks: 0, 120 and 240 degrees, each STOK_AFSTAND blocks from
	 * the hive.
	 */
	public static final int[] STOKKEN = { 0, 2, 4 };
	public static final double STOK_AFSTAND = 7.0;
	/**
	 * Length and half-width of the hive stream, as passed to Telegraaf.lijn and inStrook.
	 */
	public static final double LAAN = 12.0;
	public static final double LAAN_BREED = 3.0;

	/**
	 * Smoke clouds last 160 ticks; a pot recharges in 300 ticks, or 200 with one fighter or fewer.
	 */
	public static final int ROOK_TICKS = 160;
	public static final int ROOK_CD = 300;
	public static final int ROOK_CD_SOLO = 200;
	public static final double ROOK_STRAAL = 3.5;
	public static final double PLAS_STRAAL = 2.2;
	public static final double ZWERM_RAAK = 1.6;
	public static final int PLAS_TICKS = 400;
	public static final int ZWERM_TICKS = 240;
	public static final int MAX_PLASSEN = 6;
	/**
	 * grauw rises by one per pouring tick in fase2Tick, so an empty counter fills after 600 ticks.
	 */
	public static final int GRAUW_VOL = 600;
	/**
	 * Shared effect lists: vecht drops smoke and puddles once their end time is reached, and
	 * zwermTick removes swarms.
	 */
	public final List<Rook> rook = new java.util.ArrayList<>();
	public final List<Plas> plassen = new java.util.ArrayList<>();
	public final List<Zwerm> zwermen = new java.util.ArrayList<>();
	/** De richting waarin de korf staat, in stappen van 60°. */
	private int richting = 3;
	/**
	 * Game time of the last hive turn; it throttles turns to one per 8 ticks.
	 */
	private long gedraaid;

	/**
	 * Ticks between hive shots while she pours, and the warning time that korfVuur receives after
	 * tg.
	 */
	public static final int KORF_VUUR = 120;
	public static final int KORF_WAARSCHUW = 30;
	public static final int STEEK_TICKS = 100;

	/**
	 * RGB colours passed to DustParticleOptions.
	 */
	public static final int HONING = 0xE0B040;
	public static final int GRAUW = 0x8A8A96;
	public static final int ROOK = 0xD8D8D0;

	/**
	 * tot is the absolute game time at which the entry expires.
	 */
	public record Rook(Vec3 plek, long tot) {}
	public record Plas(Vec3 plek, long tot) {}

	/** Een lopende zwerm die één doel achterna vliegt. */
	public static final class Zwerm {
		/**
		 * leven drops by one each tick in zwermTick, and doel is replaced when the target stops
		 * being a fighter.
		 */
		public Vec3 plek; public UUID doel; public int leven;
		/** Per speler: vanaf welke tick die weer gestoken kan worden. */
		final Map<UUID, Long> gestoken = new HashMap<>();
		Zwerm(Vec3 plek, java.util.UUID doel, int leven) { this.plek = plek; this.doel = doel; this.leven = leven; }
	}

	// Richting: 60° per stap — zes windstreken.
	public static Vec3 dir(int r) {
		double h = java.lang.Math.toRadians(r * 60.0);
		return new Vec3(java.lang.Math.cos(h), 0, java.lang.Math.sin(h));
	}

	public Vec3 korfPlek() { return punt(KORF); }
	/**
	 * For stick 1 the direction step is 2 (120°), so the stick sits at the hive plus (-3.5, 0,
	 * 6.06).
	 */
	public Vec3 stokPlek(int i) {
		Vec3 d = dir(STOKKEN[i]);
		return korfPlek().add(d.x * STOK_AFSTAND, 0, d.z * STOK_AFSTAND);
	}
	public int richting() { return richting; }

	/**
	 * floorMod keeps the value in 0..5, so -1 becomes 5 and 6 becomes 0. The hive yaw is atan2(-x,
	 * z) in degrees; direction 3 gives atan2(1, 0) = 90°.
	 */
	public void zetRichting(int r) {
		richting = Math.floorMod(r, 6);
		if (korf != null) korf.kijk((float) Math.toDegrees(Math.atan2(-dir(richting).x, dir(richting).z)));
	}

	/** Zet korf en rookpotten (opnieuw) neer zodra ze ontbreken. */
	private void zorgVoorSpullen(ServerLevel sl) {
		// A missing or removed hive is rebuilt and made unhittable, then zetRichting reapplies the
		// stored direction so the new entity faces it.
		if (korf == null || korf.isRemoved()) {
			korf = ImkerRegistry.KORF.get().create(sl, EntitySpawnReason.EVENT);
			if (korf != null) {
				korf.koppel(this, 0, 1000, korfPlek());
				korf.zetRaakbaar(false);
				sl.addFreshEntity(korf);
				zetRichting(richting);
			}
		}
		// If any pot is gone, all of them are discarded and respawned, so the list order matches
		// POTTEN and potKlaar again.
		if (potten.isEmpty() || potten.stream().anyMatch(Entity::isRemoved)) {
			potten.forEach(Entity::discard);
			potten.clear();
			for (int i = 0; i < POTTEN.length; i++) {
				Z3Doel d = ImkerRegistry.ROOKPOT.get().create(sl, EntitySpawnReason.EVENT);
				if (d != null) { d.koppel(this, i, 1000, punt(POTTEN[i])); d.zetRaakbaar(false); sl.addFreshEntity(d); potten.add(d); }
			}
		}
		// Stand van de korf volgt de grauw-teller.
		if (korf != null) korf.zetStand(grauw >= 400 ? 2 : grauw >= 200 ? 1 : 0);
	}

	/**
	 * The hive turns one step per use, or five steps while sneaking, which floorMod makes one step
	 * back. A pot that is still charging reports the seconds left, rounded up: 21 ticks gives (21
	 * + 19) / 20 = 2.
	 */
	@Override public void doelGebruikt(Z3Doel d, net.minecraft.server.level.ServerPlayer p) {
		if (!(level() instanceof ServerLevel sl)) return;
		if (d == korf) {
			if (sl.getGameTime() - gedraaid < 8) return;
			gedraaid = sl.getGameTime();
			zetRichting(richting + (p.isShiftKeyDown() ? 5 : 1));
			d.speel("klop");
			sl.playSound(null, d.blockPosition(), SoundEvents.BEEHIVE_WORK, SoundSource.BLOCKS, 1.2f, 1.0f);
			Tips.toon(p, "vadsrijk.z3imker.tip.korf");
			p.sendOverlayMessage(Component.translatable("vadsrijk.z3imker.korf.gedraaid").withStyle(ChatFormatting.GOLD));
			return;
		}
		int i = potten.indexOf(d);
		// Targets that are neither the hive nor a listed pot are ignored.
		if (i < 0) return;
		long nu = sl.getGameTime();
		if (nu < potKlaar[i]) {
			p.sendOverlayMessage(Component.translatable("vadsrijk.z3imker.pot.laden", (potKlaar[i] - nu + 19) / 20)
					.withStyle(ChatFormatting.GRAY));
			return;
		}
		// The cooldown starts at the moment of use; the shorter solo cooldown applies when
		// strijders has at most one entry.
		potKlaar[i] = nu + (strijders().size() <= 1 ? ROOK_CD_SOLO : ROOK_CD);
		rookWolk(sl, d.position());
		d.speel("pomp");
		p.sendOverlayMessage(Component.translatable("vadsrijk.z3imker.pot.rook").withStyle(ChatFormatting.WHITE));
	}

	/**
	 * Adds a cloud that ends ROOK_TICKS from now and shows it right away.
	 */
	public void rookWolk(ServerLevel sl, Vec3 v) {
		rook.add(new Rook(v, sl.getGameTime() + ROOK_TICKS));
		sl.playSound(null, v.x, v.y, v.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1.0f, 0.7f);
		sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, v.x, v.y + 0.8, v.z, 20, 1.2, 0.5, 1.2, 0.01);
	}

	/** Ligt het punt binnen een rookwolk (horizontale straal, beperkte hoogte)? */
	public boolean inRook(Vec3 v) {
		// The distance is measured at the cloud's own height, so only the horizontal gap counts,
		// with a separate vertical limit below 3. A cloud at (0, 64, 0) covers (3, 65, 1) because
		// 9 + 1 = 10 < 12.25.
		for (Rook r : rook)
			if (r.plek().distanceToSqr(v.x, r.plek().y, v.z) < ROOK_STRAAL * ROOK_STRAAL && Math.abs(v.y - r.plek().y) < 3)
				return true;
		return false;
	}

	/**
	 * Phase 2 empties grauw, rearms the hive timer and sends her to a random stick. Phase 3 stops
	 * the pouring, clears the stick and jumps to the middle; a bomb follows 100 fight ticks later
	 * and a swarm after 40.
	 */
	@Override protected void opFase(int fase) {
		kaart("vadsrijk.z3imker.fase" + fase, fase == 2 ? GRAUW : HONING);
		if (!(level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
		if (fase == 2) {
			spreek("vadsrijk.z3imker.zeg.fase2");
			grauw = 0;
			vuurT = KORF_VUUR;
			naarStok(sl, getRandom().nextInt(STOKKEN.length));
		} else if (fase == 3) {
			spreek("vadsrijk.z3imker.zeg.fase3");
			zetGiet(false);
			stok = -1;
			grauw = 0;
			zSpring(zMidden(), 20, 4.0);
			bomCd = 100;
			zwermCd = 40;
		}
	}

	/**
	 * stok and GIET are set at the start of the jump, so bezig and the phase 2 immunity apply
	 * during it, while fase2Tick waits for the jump to land.
	 */
	public void naarStok(ServerLevel sl, int i) {
		stok = i;
		Vec3 s = stokPlek(i);
		speel("sprong");
		zSpring(s, 20, 5.0);
		zetGiet(true);
		zeg("vadsrijk.z3imker.giet", ChatFormatting.GRAY);
		for (net.minecraft.server.level.ServerPlayer p : strijders()) Tips.toon(p, "vadsrijk.z3imker.tip.korf");
	}

	@Override protected boolean bezig() { return giet(); }

	/**
	 * Immune only in phase 2 while pouring and not stunned. A sting both lifts the immunity and,
	 * through schadeFactor, raises damage to 1.25×.
	 */
	@Override protected boolean immuun() { return fase() == 2 && giet() && !Statussen.heeft(this, Status.VERDOOFD); }
	@Override protected String immuunKey() { return "vadsrijk.z3imker.immuun"; }
	@Override protected double schadeFactor(@Nullable net.minecraft.world.entity.LivingEntity bron) {
		return fase() == 2 && Statussen.heeft(this, Status.VERDOOFD) ? 1.25 : 1.0;
	}

	/**
	 * stok = -1 means no stick; vuurT counts down to the next hive shot.
	 */
	public int stok = -1; public int grauw; private int vuurT = 120;
	/**
	 * These cooldowns count fight ticks and are only lowered in vecht while fighters are present;
	 * all checks use <= 0.
	 */
	private int klodderCd = 40; private int pufCd = 90;
	private int zwermCd = 60; private int bomCd = 100;
	/** Wachttijd na een steek voordat ze naar een nieuwe stok springt. */
	private int rustNaSteek;

	/** Test-haak: geen aanvallen. */
	public boolean testStil;
	/** Tellers voor de gedragstest. */
	public int gestoken, gesust, bommen;

	@Override protected boolean vechtZonderStrijders() { return true; }

	/**
	 * Priority order: in phase 2 only blobs; otherwise the bomb (phase 3), a swarm while fewer
	 * than 1 are active (2 in phase 3), a smoke blast, a blob, and if none is ready a 10-tick
	 * rest. Each attack sets both its own cooldown and rustT.
	 */
	@Override protected void kiesAanval(ServerLevel sl, java.util.List<net.minecraft.server.level.ServerPlayer> l) {
		if (testStil) { rustT = 20; return; }

		// Fase 2: alleen klodders; de korf doet de rest.
		if (fase() == 2) {
			if (klodderCd <= 0) { klodder(sl, l); klodderCd = 110; rustT = 30; }
			else rustT = 10;
			return;
		}
		boolean drie = fase() >= 3;
		if (drie && bomCd <= 0) { groteBom(sl); bomCd = 400; rustT = 50; return; }
		if (zwermCd <= 0 && zwermen.size() < (drie ? 2 : 1)) {
			net.minecraft.server.level.ServerPlayer p = l.get(getRandom().nextInt(l.size()));
			zwerm(sl, p);
			zwermCd = drie ? 200 : 220; rustT = 25;
			return;
		}
		if (pufCd <= 0) {
			// The blast aims at zDoel when there is one, else at a random fighter.
			net.minecraft.server.level.ServerPlayer p = zDoel() != null ? zDoel() : l.get(getRandom().nextInt(l.size()));
			puf(sl, p); pufCd = drie ? 140 : 160; rustT = 35;
			return;
		}
		if (klodderCd <= 0) {
			klodder(sl, l); klodderCd = drie ? 70 : 85; rustT = 25;
			return;
		}
		rustT = 10;
	}

	/**
	 * Plays the strike animation before the parent melee hit; testStil skips both.
	 */
	@Override protected void bijt(ServerLevel sl, ServerPlayer d) {
		if (testStil) return;
		speel("slag");
		super.bijt(sl, d);
	}

	/** Honingklodder: inslag op een speler, die daarna een plas achterlaat. */
	public void klodder(ServerLevel sl, List<ServerPlayer> l) {
		// Aims at the ranged target when someone keeps their distance, else at a random fighter. A
		// null target ends the call, but the caller still sets the cooldown.
		ServerPlayer v = iemandOpAfstand() ? afstandsDoel() : l.get(getRandom().nextInt(l.size()));
		if (v == null) return;
		speel("worp");
		// The impact point is fixed here, and after tg(30) ticks a puddle appears on that same
		// spot. Past MAX_PLASSEN the oldest puddles are dropped, so a seventh puddle removes the
		// first.
		Vec3 c = voetVan(v);
		inslag(c, 2.5, 30, 0.16, "klodder", Status.PLAKKERIG, new DustParticleOptions(GRAUW, 1.8f));
		later(tg(30), () -> {
			plassen.add(new Plas(c, sl.getGameTime() + PLAS_TICKS));
			while (plassen.size() > MAX_PLASSEN) plassen.remove(0);
		});
		laatsteAanval = "klodder";
	}

	/** Rookstoot in een rechte strook richting de speler, na een waarschuwing. */
	public void puf(ServerLevel sl, ServerPlayer p) {
		// The aim is flattened to the horizontal plane; when the player is within 0.1 block, it
		// falls back to +z.
		Vec3 a = position();
		Vec3 r = p.position().subtract(a).multiply(1.0, 0.0, 1.0);
		r = r.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : r.normalize();
		// The strip is 7 blocks long, with ends fixed at cast time, so moving out during the
		// warning avoids the hit.
		Vec3 b = a.add(r.scale(7.0));
		int w = tg(25);
		Telegraaf.lijn(sl, a, b, 3.0, w, 0xFF2A2A);
		speel("puf");
		zeg("vadsrijk.z3imker.puf", ChatFormatting.RED);
		Vec3 rr = r;
		later(w, () -> {
			// Particles at 0.5, 1.2 … 6.8, ten points along the strip.
			for (double s = 0.5; s < 7.0; s += 0.7) {
				Vec3 v = a.add(rr.scale(s));
				sl.sendParticles(new DustParticleOptions(GRAUW, 2.2f), v.x, v.y + 1.0, v.z, 6, 0.6, 0.4, 0.6, 0);
				sl.sendParticles(ParticleTypes.LARGE_SMOKE, v.x, v.y + 1.0, v.z, 2, 0.4, 0.3, 0.4, 0.01);
			}
			sl.playSound(null, a.x, a.y, a.z, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.0f, 0.6f);
			for (ServerPlayer q : strijders()) {
				if (inStrook(q.position(), a, b, 3.0) && Math.abs(q.getY() - a.y) < 3.0) {
					mech(q, 0.2, "puf");
					Statussen.geef(q, Status.DUIZELIG, 50, 0.4, this);
				}
			}
		});
		laatsteAanval = "puf";
	}

	/** Stuurt een zwerm vanuit de korfopening op een speler af. */
	public void zwerm(ServerLevel sl, ServerPlayer p) {
		// The swarm leaves one block out from the hive along its current direction, so turning the
		// hive moves the start point.
		Vec3 d = dir(richting);
		Vec3 start = korfPlek().add(d.x, 1.2, d.z);
		zwermen.add(new Zwerm(start, p.getUUID(), ZWERM_TICKS));
		sl.playSound(null, start.x, start.y, start.z, SoundEvents.BEE_LOOP_AGGRESSIVE, SoundSource.HOSTILE, 1.5f, 1.0f);
		zeg("vadsrijk.z3imker.zwerm", ChatFormatting.GOLD, p.getDisplayName());
		Tips.toon(p, "vadsrijk.z3imker.tip.rook");
		laatsteAanval = "zwerm";
	}

	/** Grote bom op de korf: een stapel-aanval die met genoeg spelers gedeeld moet worden. */
	public void groteBom(ServerLevel sl) {
		bommen++;
		speel("worp");
		zeg("vadsrijk.z3imker.bom", ChatFormatting.YELLOW);
		// With one fighter or none, one player is needed; with two or more, two.
		int nodig = Math.min(2, Math.max(1, strijders().size()));
		stapel(korfPlek(), 3.2, 70, 0.5, 0.4, nodig, "grote_bom", ok -> {
			Vec3 c = korfPlek();
			sl.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 1.0, c.z, 60, 5.0, 1.0, 5.0, 0.02);
			sl.sendParticles(new DustParticleOptions(GRAUW, 2.5f), c.x, c.y + 1.0, c.z, 80, 6.0, 1.0, 6.0, 0);
			sl.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.0f, 0.8f);
			zeg(ok ? "vadsrijk.z3imker.bom.ok" : "vadsrijk.z3imker.bom.mis", ok ? ChatFormatting.GREEN : ChatFormatting.RED);
		});
		laatsteAanval = "bom";
	}

	/** Korfstroom langs de huidige richting; staat de gietende imker erin, dan wordt ze gestoken. */
	public void korfVuur(ServerLevel sl, int waarschuw) {
		// The stream runs LAAN blocks from the hive along richting. Players are checked at impact
		// after the warning, and the boss is tested with a wider half-width of 4.
		Vec3 a = korfPlek().add(0, 0.2, 0);
		Vec3 d = dir(richting);
		Vec3 b = a.add(d.scale(LAAN));
		Telegraaf.lijn(sl, a, b, LAAN_BREED, waarschuw, 0xFF2A2A);
		if (korf != null) korf.speel("klop");
		later(waarschuw, () -> {
			// Particles from 1.0 to 11.8 in steps of 0.8, which is 14 points.
			for (double s = 1.0; s < LAAN; s += 0.8) {
				Vec3 v = a.add(d.scale(s));
				sl.sendParticles(new DustParticleOptions(HONING, 1.4f), v.x, v.y + 1.0, v.z, 5, 0.6, 0.4, 0.6, 0);
				sl.sendParticles(new DustParticleOptions(0x2A2018, 1.0f), v.x, v.y + 1.1, v.z, 3, 0.6, 0.4, 0.6, 0);
			}
			sl.playSound(null, a.x, a.y, a.z, SoundEvents.BEE_STING, SoundSource.HOSTILE, 1.5f, 0.9f);
			for (ServerPlayer q : strijders()) {
				if (inStrook(q.position(), a, b, LAAN_BREED) && Math.abs(q.getY() - a.y) < 3.0) {
					mech(q, 0.22, "korfstroom");
					Statussen.geef(q, Status.PLAKKERIG, 40, 0.4, this);
				}
			}
			if (giet() && inStrook(position(), a, b, 4.0)) steek(sl);
		});
	}

	/**
	 * Stuns her for STEEK_TICKS and lowers grauw by 210, floored at 0: 500 becomes 290 and 150
	 * becomes 0. Clearing GIET makes fase2Tick pick a new stick once the stun and the 40-tick rest
	 * have passed. The damage is 6% of max health divided by schadeFactor, which is 1.25 here in
	 * phase 2 because of the fresh stun, so 10000 max gives 480.
	 */
	public void steek(ServerLevel sl) {
		gestoken++;
		Statussen.geef(this, Status.VERDOOFD, STEEK_TICKS, 1.0, null);
		grauw = Math.max(0, grauw - 210);
		spreek("vadsrijk.z3imker.zeg.au");
		zeg("vadsrijk.z3imker.gestoken", ChatFormatting.GREEN);
		sl.sendParticles(new DustParticleOptions(HONING, 2f), getX(), getY() + 1.4, getZ(), 40, 0.8, 0.8, 0.8, 0);
		sl.playSound(null, blockPosition(), SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, SoundSource.HOSTILE, 1.5f, 1.4f);
		zetGiet(false);
		rustNaSteek = 40;
		krijgSchade(maxVads() * 0.06 / schadeFactor(null), null);
	}

	/**
	 * The props are ensured, expired effects are dropped and visuals drawn every 5 ticks even
	 * without fighters. Only with fighters present do cooldowns drop, puddles hurt once per 20
	 * ticks, swarms move and phase 2 logic runs.
	 */
	@Override protected void vecht(ServerLevel sl, java.util.List<net.minecraft.server.level.ServerPlayer> l) {
		zorgVoorSpullen(sl);
		long nu = sl.getGameTime();
		rook.removeIf(r -> r.tot() <= nu);
		plassen.removeIf(p -> p.tot() <= nu);

		if (tickCount % 5 == 0) {
			for (Rook r : rook) {
				Vec3 v = r.plek();
				sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, v.x, v.y + 0.5, v.z, 3, 1.75, 0.4, 1.75, 0.005);
				sl.sendParticles(new DustParticleOptions(ROOK, 2.4f), v.x, v.y + 1.0, v.z, 8, 1.75, 0.6, 1.75, 0);
			}
			for (Plas p : plassen) {
				Vec3 v = p.plek();
				sl.sendParticles(new DustParticleOptions(GRAUW, 1.5f), v.x, v.y + 0.1, v.z, 8, 1.1, 0.02, 1.1, 0);
				sl.sendParticles(ParticleTypes.DRIPPING_HONEY, v.x, v.y + 0.2, v.z, 1, 0.8800000000000001, 0.02, 0.8800000000000001, 0);
			}
		}

		if (l.isEmpty()) return;

		klodderCd--; pufCd--; zwermCd--; bomCd--;

		// Plassen: elke seconde plakkerig en een beetje schade.
		if (tickCount % 20 == 0) {
			for (Plas p : plassen) for (net.minecraft.server.level.ServerPlayer q : inCirkel(p.plek(), PLAS_STRAAL)) {
				Statussen.geef(q, Status.PLAKKERIG, 30, 0.45, this);
				mech(q, 0.03, "plas");
			}
		}

		zwermTick(sl);
		if (fase() == 2) fase2Tick(sl);
	}

	/** Beweegt en tekent de zwermen; rook sust ze, anders steken ze wie dichtbij is. */
	private void zwermTick(ServerLevel sl) {
		// Speed is in blocks per tick; the step is capped at the remaining distance, so the swarm
		// never overshoots its target.
		double snel = fase() >= 3 ? 0.20 : 0.16;
		long nu = sl.getGameTime();
		java.util.Iterator<Zwerm> it = zwermen.iterator();
		while (it.hasNext()) {
			Zwerm z = it.next();
			z.leven--;
			// The target is kept only while it is still among the fighters; otherwise the swarm
			// switches to the first fighter.
			net.minecraft.server.level.ServerPlayer d = sl.getEntity(z.doel) instanceof net.minecraft.server.level.ServerPlayer p && strijders().contains(p) ? p : null;
			if (d == null && !strijders().isEmpty()) { d = strijders().get(0); z.doel = d.getUUID(); }
			if (d != null) {
				Vec3 naar = d.position().add(0, 1.0, 0).subtract(z.plek);
				if (naar.lengthSqr() > 0.01)
					z.plek = z.plek.add(naar.normalize().scale(Math.min(snel, naar.length())));
			}
			if (tickCount % 2 == 0) {
				sl.sendParticles(new DustParticleOptions(0x2A2018, 0.9f), z.plek.x, z.plek.y, z.plek.z, 6, 0.5, 0.4, 0.5, 0);
				sl.sendParticles(new DustParticleOptions(HONING, 0.9f), z.plek.x, z.plek.y, z.plek.z, 6, 0.5, 0.4, 0.5, 0);
			}
			if (tickCount % 30 == 0)
				sl.playSound(null, z.plek.x, z.plek.y, z.plek.z, SoundEvents.BEE_LOOP_AGGRESSIVE, SoundSource.HOSTILE, 0.8f, 1.1f);

			// The smoke check comes before the stings, so a swarm entering smoke is removed
			// without stinging that tick.
			if (inRook(z.plek)) {
				gesust++;
				sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, z.plek.x, z.plek.y, z.plek.z, 10, 0.4, 0.4, 0.4, 0.01);
				sl.sendParticles(new DustParticleOptions(HONING, 1.2f), z.plek.x, z.plek.y - 0.5, z.plek.z, 16, 0.5, 0.2, 0.5, 0);
				sl.playSound(null, z.plek.x, z.plek.y, z.plek.z, SoundEvents.BEE_LOOP, SoundSource.HOSTILE, 1.0f, 0.6f);
				zeg("vadsrijk.z3imker.zwerm.suf", ChatFormatting.GREEN);
				it.remove();
				continue;
			}
			// A sting needs the player's point 1 block above the feet within 1.6 blocks, an
			// expired per-player wait, and the player not standing in smoke.
			for (net.minecraft.server.level.ServerPlayer q : strijders()) {
				if (q.position().add(0, 1.0, 0).distanceToSqr(z.plek) < ZWERM_RAAK * ZWERM_RAAK
						&& nu >= z.gestoken.getOrDefault(q.getUUID(), 0L)
						&& !inRook(q.position())) {
					z.gestoken.put(q.getUUID(), nu + 15);
					mech(q, 0.10, "zwerm");
				}
			}
			// The swarm fades once its lifetime, 240 ticks from spawn, runs out.
			if (z.leven <= 0) {
				sl.sendParticles(new DustParticleOptions(HONING, 1.0f), z.plek.x, z.plek.y, z.plek.z, 20, 0.6, 0.4, 0.6, 0.02);
				it.remove();
			}
		}
	}

	/** Fase 2: gieten op een stok, de korf laten vuren en de grauw-teller laten oplopen. */
	private void fase2Tick(ServerLevel sl) {
		// No pouring, aiming or grauw growth during the stun.
		if (Statussen.heeft(this, Status.VERDOOFD)) { // na de steek: een beat rust
			return;
		}
		if (!giet()) {
			// After a sting the 40-tick rest counts down only once the stun is over; the jump
			// happens on the tick the counter goes from 1 to 0.
			if (rustNaSteek > 0 && --rustNaSteek > 0) return;
			// Altijd een andere stok dan de huidige.
			int nieuw = (stok + 1 + getRandom().nextInt(STOKKEN.length - 1)) % STOKKEN.length;
			naarStok(sl, nieuw);
			vuurT = KORF_VUUR;
			return;
		}
		// Pouring only starts once the jump to the stick has landed.
		if (zInSprong()) return;

		getNavigation().stop();
		// Kijkt de korf aan.
		Vec3 k = korfPlek();
		getLookControl().setLookAt(k.x, k.y + 1.0, k.z);
		grauw++;

		if (tickCount % 40 == 0) speel("giet");

		// Een grauwe straal naar de korf.
		if (tickCount % 4 == 0) {
			Vec3 a = position().add(0, 1.2, 0);
			Vec3 b = k.add(0, 1.4, 0);
			// Seven points between her and the hive, excluding both ends.
			for (int i = 1; i < 8; i++) {
				Vec3 p = a.lerp(b, i / 8.0);
				sl.sendParticles(new DustParticleOptions(GRAUW, 1.1f), p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0);
			}
		}

		// The timer is rearmed before firing, so shots come every KORF_VUUR pouring ticks.
		if (--vuurT <= 0) {
			vuurT = KORF_VUUR;
			korfVuur(sl, tg(KORF_WAARSCHUW));
		}

		// Vol: de grauwe uittocht raakt alle strijders.
		if (grauw >= GRAUW_VOL) {
			grauw = 240;
			kaart("vadsrijk.z3imker.grauw", GRAUW);
			Vec3 c = korfPlek();
			sl.sendParticles(new DustParticleOptions(GRAUW, 2.6f), c.x, c.y + 1.0, c.z, 120, 7.0, 1.5, 7.0, 0);
			sl.playSound(null, c.x, c.y, c.z, SoundEvents.BEEHIVE_EXIT, SoundSource.HOSTILE, 2.0f, 0.5f);
			for (net.minecraft.server.level.ServerPlayer q : strijders()) {
				mech(q, 0.35, "grauwe_koningin");
				Statussen.geef(q, Status.DUIZELIG, 60, 0.4, this);
			}
		}
	}

	/**
	 * Comparing geplofd before and after the parent call makes these effects run only once, on the
	 * transition. The effect lists are cleared, and the hive and a copy of the pot list are
	 * discarded 240 ticks later.
	 */
	@Override public void verslagen(@Nullable net.minecraft.world.entity.LivingEntity laatste) {
		boolean was = geplofd();
		super.verslagen(laatste);
		if (!was && geplofd() && level() instanceof ServerLevel sl) {
			spreek("vadsrijk.z3imker.zeg.vlucht");
			zetGiet(false);
			if (korf != null) {
				korf.zetStand(0);
				Vec3 c = korfPlek();
				sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(HONING, 2.2f), c.x, c.y + 1.2, c.z, 80, 1.2, 1.2, 1.2, 0.02);
				sl.playSound(null, c.x, c.y, c.z, SoundEvents.BEEHIVE_ENTER, SoundSource.BLOCKS, 2.0f, 1.3f);
			}
			ImkerVerhaal.verslagen(this, sl);

			zwermen.clear();
			plassen.clear();
			rook.clear();
			// Korf en potten blijven nog even staan en verdwijnen daarna.
			Z3Doel k = korf;
			java.util.List<Z3Doel> pp = new java.util.ArrayList<>(potten);
			Later.na(12 * 20, () -> { if (k != null) k.discard(); pp.forEach(Entity::discard); });
		}
	}

	/**
	 * Before the defeat transition, the props are discarded along with the boss; after it, the
	 * delayed discard from verslagen removes them.
	 */
	@Override public void remove(Entity.RemovalReason reason) {
		if (!geplofd()) {
			if (korf != null) korf.discard();
			potten.forEach(Entity::discard);
		}
		super.remove(reason);
	}

	/**
	 * The level is capped at 50; the items are copied into a new list before the trophy and
	 * first-kill honey are added, and the coins pass through unchanged.
	 */
	@Override protected LootTabel.Resultaat kistInhoud(net.minecraft.server.level.ServerPlayer p, boolean eersteKill) {
		LootTabel.Resultaat r = Z3BazenLoot.kist(baasId(), p, java.lang.Math.min(50, mobLevel()), getRandom(), false, false);
		// Trofee: altijd bij de eerste kill, anders 25%; de eerste kill geeft ook honing en honingraat.
		List<ItemStack> items = new java.util.ArrayList<>(r.items());
		if (eersteKill || getRandom().nextDouble() < 0.25) items.add(new net.minecraft.world.item.ItemStack(ImkerRegistry.TROFEE.get()));
		if (eersteKill) { items.add(new net.minecraft.world.item.ItemStack(Items.HONEY_BOTTLE, 4)); items.add(new net.minecraft.world.item.ItemStack(Items.HONEYCOMB, 8)); }
		return new LootTabel.Resultaat(items, r.munten());
	}
}
