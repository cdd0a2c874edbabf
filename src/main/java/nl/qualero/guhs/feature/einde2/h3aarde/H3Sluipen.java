package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Duwtje;
import nl.qualero.guhs.feature.verhaal.Rustpunten;

/**
 * Sluipen langs de wachten naar de appa-poort.
 *
 * <p>Zes wachten kijken heen en weer; hun blik is te zien als een bundel stofdeeltjes
 * op de vloer. Binnen hun kijkhoek en zicht, met vrije lijn naar je ogen, word je
 * betrapt en ga je terug naar het rustpunt. Gebukt is hun zicht veel korter.
 *
 * <p>De geometrie zit in {@link #ziet}: pure berekening, zonder level.
 */
public final class H3Sluipen {

	/** Aantal wachten. */
	public static final int WACHTERS = 6;
	/** Zicht in blokken. */
	public static final double ZICHT = 7.5;
	/** Zicht in blokken als je gebukt loopt. */
	public static final double ZICHT_GEBUKT = 1.8;
	/** Halve kijkhoek in graden. */
	public static final double HOEK = 38.0;
	/** Graden heen-en-weer van hun blik. */
	public static final double ZWAAI = 75.0;
	/** Afstand tot de appa-poort waarop je er bent. */
	public static final double DOEL = 1.9;

	/** Ticks na betrapt worden waarin je niet opnieuw betrapt kunt worden. */
	public static final int RUST = 80;
	/**
	 * De yaw waarmee het rustpunt wordt gezet en gecontroleerd.
	 */
	public static final float RUST_YAW = 0.0f;

	public static final String SOORT = "einde2_h3_aarde";

	/**
	 * Player UUID to the tickCount before which that player cannot be caught again. Entries are
	 * overwritten, never removed.
	 */
	private static final Map<UUID, Integer> RUST_TOT = new ConcurrentHashMap<>();

	/** Elke zoveel ticks een bundel per wacht, gespreid over de wachten. */
	static final int BUNDEL_TIK = 4;

	private H3Sluipen() {
	}

	/**
	 * Hun kijkrichting op een moment: een golf over ±ZWAAI graden, per wacht een
	 * eigen periode en fase. Puur: alleen klok en plek.
	 */
	public static float kijkt(float basis, int nr, long tik) {
		// Each guard has its own period and offset. Guard 1 has period 127 and offset 37 ticks;
		// guard 6 has 212 and 222. The result stays within basis ±75 degrees.
		int periode = 110 + nr * 17;
		double fase = 2 * Math.PI * (((tik + nr * 37L) % periode) / (double) periode);
		return basis + (float) (ZWAAI * Math.sin(fase));
	}

	/**
	 * Ziet deze wacht dit doel? Pure geometrie, zonder level en zonder lijn-van-zicht.
	 */
	public static boolean ziet(Vec3 oog, float yaw, Vec3 doel, boolean gebukt) {
		Vec3 d = doel.subtract(oog);
		// Range is horizontal only. Height counts only through the 3-block limit on d.y.
		double ver = Math.sqrt(d.x * d.x + d.z * d.z);
		if (ver > (gebukt ? ZICHT_GEBUKT : ZICHT) || Math.abs(d.y) > 3.0) return false;
		// Inside 1.2 blocks the angle is ignored. Crouching still gets caught here, since 1.2 is
		// below 1.8.
		if (ver < 1.2) return true; // vlak ervoor: altijd gezien
		float naar = Cutscene.yawVan(d);
		// Wrapping keeps the difference in -180..180. Example: naar 350 and yaw 10 give -20, which
		// is inside the 38-degree half angle.
		return Math.abs(Mth.wrapDegrees(naar - yaw)) <= HOEK;
	}

	static void tik(ServerPlayer p, E2H3Aarde.Stad stad) {
		// Buiten de basis: geen wachten.
		if (!stad.in(p, "basis", 1)) {
			H3Acteurs.wegAlle(p, "wacht");
			return;
		}
		// Een eerder gezet rustpunt met een andere yaw wordt bijgezet.
		Vec3 rust = stad.voet("rustpunt_3");
		Rustpunten.Punt punt = Rustpunten.van(p, SOORT);
		// An existing point whose yaw differs from RUST_YAW is overwritten. The begin message
		// below is not repeated.
		if (rust != null && punt != null && punt.yaw() != RUST_YAW) {
			Rustpunten.zet(p, SOORT, GuheindeFeature.GUHEINDE,rust, RUST_YAW);
		}
		// Het teken dat het hier begint.
		if (rust != null && punt == null) {
			Rustpunten.zet(p, SOORT, GuheindeFeature.GUHEINDE, rust, RUST_YAW);
			p.sendSystemMessage(Component.translatable("quest.guhs.einde2_h3_aarde.sluip.begin")
					.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
			H3Hints.titel(p,
					Component.translatable("gui.guhs.einde2_h3_aarde.sluip.titel").withStyle(ChatFormatting.GREEN),
					Component.translatable("gui.guhs.einde2_h3_aarde.sluip.onder").withStyle(ChatFormatting.YELLOW),
					70);
		}
		for (int nr = 1; nr <= WACHTERS; nr++) {
			// Ontbrekende wachten op hun plek zetten.
			if (H3Acteurs.van(p, "wacht_" + nr) == null) {
				Vec3 plek = stad.voet("sluip_wacht_" + nr);
				if (plek != null) {
					H3Acteurs.npc(p, "wacht_" + nr, GuhNpcEntity.Kind.DAI_LI_MIKA, stad.level(), plek,
							stad.plek("sluip_wacht_" + nr).yaw(), "ba_sing_guh/wacht", true);
				}
			}
		}

		// Bij de poort: wachten weg, rustpunt wissen, door naar de tralies.
		if (stad.bij(p, "appa_poort", DOEL) && H3Verloop.vrij(p)) {
			H3Acteurs.wegAlle(p, "wacht");
			Rustpunten.wis(p, SOORT);
			H3Verloop.tralies(p, stad);
		}
	}

	/**
	 * In stap 11: de wachten draaien hun blik, tonen hun bundel, en betrappen je
	 * als ze je zien met vrije lijn naar je ogen.
	 */
	static void opTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		// wacht_1 stands in as the check that the guards are spawned.
		if (E2H3Aarde.stap(p) != 11) return;
		Entity eerste = H3Acteurs.van(p, "wacht_1");
		if (eerste == null) return;
		E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(p.level());
		if (stad == null) return;
		long tik = p.level().getGameTime();
		int rust = RUST_TOT.getOrDefault(p.getUUID(), 0);
		// Een rusttijd verder weg dan RUST hoort bij een eerdere tickteller (respawn, opnieuw verbonden).
		if (rust - p.tickCount > RUST) rust = 0;
		for (int nr = 1; nr <= WACHTERS; nr++) {
			Entity w = H3Acteurs.van(p, "wacht_" + nr);
			if (w == null) continue;
			float yaw = kijkt(stad.plek("sluip_wacht_" + nr).yaw(), nr, tik);
			w.setYRot(yaw);
			w.setYHeadRot(yaw);
			if (w instanceof GuhNpcEntity npc) npc.setYBodyRot(yaw);
			// Hun blik als bundel, per wacht op een eigen tick, binnen 24 blokken.
			if (p.tickCount % BUNDEL_TIK == nr % BUNDEL_TIK && w.distanceToSqr(p) < 24 * 24) {
				bundel(p, w, yaw);
			}
			if (p.tickCount >= rust && Duwtje.mag(p)) {
				// Gezien alleen als er geen blok tussen hun ogen en de jouwe staat.
				Vec3 oog = w.getEyePosition();
				// The cone test uses feet positions; the line-of-sight test uses both pairs of
				// eyes.
				if (ziet(w.position(), yaw, p.position(), p.isShiftKeyDown()) && vrijeLijn(p, oog)) {
					betrapt(p, w);
					// Stops after the first catch, so one tick gives at most one catch and
					// teleport.
					return;
				}
			}
		}
	}

	// Kleuren van de bundel: ver en dichtbij.
	private static final DustParticleOptions BUNDEL_VER = new DustParticleOptions(0xE8D890, 0.7f);
	private static final DustParticleOptions BUNDEL_DICHT = new DustParticleOptions(0xF08A30, 0.9f);

	/**
	 * Hun kijkbundel: drie stralen (midden en beide randen van de kijkhoek), tot
	 * het zicht. Stopt zodra er een blok met botsvorm in de weg staat.
	 */
	static void bundel(ServerPlayer p, Entity wacht, float yaw) {
		Vec3 voet = wacht.position().add(0, 0.25, 0);
		for (float hoek : new float[]{(float) -HOEK, 0f, (float) HOEK}) {
			Vec3 r = Vec3.directionFromRotation(0, yaw + hoek);
			// Starts at 1.2, the always-seen radius. The centre ray is sampled more densely than
			// the edges. Points within ZICHT_GEBUKT get the near colour, marking the crouch range.
			for (double d = 1.2; d <= ZICHT; d += (hoek == 0 ? 0.9 : 1.3)) {
				Vec3 punt = voet.add(r.scale(d));
				// Checks the block 0.75 above the guard's feet.
				BlockPos b = BlockPos.containing(punt.x, punt.y + 0.5, punt.z);
				if (!p.level().getBlockState(b).getCollisionShape(p.level(), b).isEmpty()) break;
				Schijn.deeltjes(p, d <= ZICHT_GEBUKT ? BUNDEL_DICHT : BUNDEL_VER, punt, 1, 0.02, 0);
			}
		}
	}

	/** Geen blok tussen hun ogen en jouw ooghoogte? */
	private static boolean vrijeLijn(ServerPlayer p, Vec3 oog) {
		return p.level().clip(new ClipContext(oog, p.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
				.getType() == HitResult.Type.MISS;
	}

	/** Betrapt: rusttijd, berisping, terug naar het rustpunt. */
	static void betrapt(ServerPlayer p, Entity wacht) {
		// 80 ticks is 4 seconds at 20 ticks per second.
		RUST_TOT.put(p.getUUID(), p.tickCount + RUST);
		Schijn.deeltjes(p, ParticleTypes.ANGRY_VILLAGER, wacht.position().add(0, 2.3, 0), 3, 0.2, 0);
		Schijn.geluid(p, SoundEvents.VILLAGER_NO, wacht.blockPosition(), 1f, 0.6f);
		// Picks one of four lines, keys 0..3.
		E2H3Aarde.zeg(p, wacht, "sluip.halt." + p.getRandom().nextInt(4));
		if (wacht instanceof GuhNpcEntity npc) npc.speel("stenen_hand");
		Rustpunten.terug(p, SOORT);
	}

	static void stop(ServerPlayer p) {
		if (H3Acteurs.van(p, "wacht_1") != null) {
			H3Acteurs.wegAlle(p, "wacht");
		}
	}
}
