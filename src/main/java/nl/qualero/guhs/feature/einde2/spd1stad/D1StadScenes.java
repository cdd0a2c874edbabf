/*
 * Builds the day-one city cutscenes as static Cutscene objects and offers lookups for them by
 * short name. registreer fills all ten fields: six story scenes and four look scenes, so van
 * returns only null until it has run. Positions in each scene are offsets from the scene's anchor
 * place, which anker names; r and rp turn named places and path points from Plekken in the
 * "bikinibodem" area into such offsets. Each story scene chains timed camera, actor, walk, speech,
 * sound and particle steps on one Cutscene.Builder, then calls registreer on it.
 */
package nl.qualero.guhs.feature.einde2.spd1stad;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.einde2.zwevers.E2ZweversFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * De cutscenes van de stad op dag 1.
 */
public final class D1StadScenes {

	/**
	 * Prefix for every scene id here: the id is ID plus the short name, so "patguh" becomes
	 * "einde2_sp_d1_stad_patguh"; the trailing underscore keeps the two parts apart.
	 */
	public static final String ID = "einde2_sp_d1_stad_";

	/** Het gebied waarin de plekken van deze scenes worden opgezocht. */
	private static final String areaKey = "bikinibodem";

	/**
	 * These fields stay null until registreer runs; each holds the result of the builder's own
	 * registreer call.
	 */
	public static Cutscene PATGUH;
	public static Cutscene KNIPOOG_ROOKGUH;
	public static Cutscene KWALLEN_KLAAR;
	public static Cutscene PUFGUH;
	public static Cutscene KNIPOOG_GUHDALF;
	public static Cutscene EXAMEN_KLAAR;

	public static Cutscene KIJK_PATGUH;
	public static Cutscene KIJK_KWALLEN;
	public static Cutscene KIJK_PUFGUH;
	public static Cutscene KIJK_BOOT;

	/**
	 * Each name here also has a case in van and anker and a key in LENGTES; a new scene must be
	 * added in all four places.
	 */
	public static final String[] NAMEN = {
		"patguh", "knipoog_rookguh", "kwallen_klaar", "pufguh", "knipoog_guhdalf", "examen_klaar"
	};

	/**
	 * Suffixes of the four look scenes: each id is ID plus "kijk_" plus one of these, matching the
	 * KIJK_ fields.
	 */
	static final String[] KIJK = {"patguh", "kwallen", "pufguh", "boot"};

	/**
	 * Keys match NAMEN and each value holds two numbers; Map.of makes the map unmodifiable and
	 * rejects duplicate keys, but the arrays inside can still be changed.
	 */
	public static final Map<String, int[]> LENGTES = Map.of(
		"patguh", new int[]{15, 25},
		"knipoog_rookguh", new int[]{5, 10},
		"kwallen_klaar", new int[]{10, 15},
		"pufguh", new int[]{20, 25},
		"knipoog_guhdalf", new int[]{5, 10},
		"examen_klaar", new int[]{15, 20});

	private D1StadScenes() {
	}

	/**
	 * The six story scenes are built first, then the four look scenes through StapHint.kijkScene,
	 * each with its flag set to true.
	 */
	static void registreer() {
		PATGUH = patguh();
		KNIPOOG_ROOKGUH = knipoogRookguh();
		KWALLEN_KLAAR = kwallenKlaar();
		PUFGUH = pufguh();
		KNIPOOG_GUHDALF = knipoogGuhdalf();
		EXAMEN_KLAAR = examenKlaar();

		KIJK_PATGUH = StapHint.kijkScene(ID + "kijk_patguh", true);
		KIJK_KWALLEN = StapHint.kijkScene(ID + "kijk_kwallen", true);
		KIJK_PUFGUH = StapHint.kijkScene(ID + "kijk_pufguh", true);
		KIJK_BOOT = StapHint.kijkScene(ID + "kijk_boot", true);
	}

	/** De cutscene bij een naam uit {@link #NAMEN}, of {@code null} voor een onbekende naam. */
	@Nullable
	static Cutscene van(String naam) {
		// Returns null for an unknown name, and also for a known one when registreer has not run
		// yet.
		return switch (naam) {
			case "patguh" -> PATGUH;
			case "knipoog_rookguh" -> KNIPOOG_ROOKGUH;
			case "kwallen_klaar" -> KWALLEN_KLAAR;
			case "pufguh" -> PUFGUH;
			case "knipoog_guhdalf" -> KNIPOOG_GUHDALF;
			case "examen_klaar" -> EXAMEN_KLAAR;
			default -> null;
		};
	}

	/** De plek waar de scene met deze naam verankerd is. */
	static String anker(String naam) {
		// The default branch serves "examen_klaar" and any unknown name alike, so a misspelt name
		// gets "examen_finish" instead of null.
		return switch (naam) {
			case "patguh" -> "patguh";
			case "knipoog_rookguh" -> "knipoog_rookguh_patguh";
			case "kwallen_klaar" -> "kwallen_start";
			case "pufguh" -> "pufguh";
			case "knipoog_guhdalf" -> "knipoog_guhdalf_brug";
			default -> "examen_finish";
		};
	}

	@Nullable
	private static BlockPos pos(String id) {
		// Null when the area has no place with this id.
		Plekken.Plek plek = Plekken.plek(areaKey, id);
		return plek == null ? null : plek.pos();
	}

	/**
	 * Een plek relatief aan het anker, midden in het blok. Ontbreekt een van beide, dan geldt
	 * de verschuiving vanaf het anker zelf.
	 */
	static Vec3 r(String anker, String plek, double dx, double dy, double dz) {
		BlockPos ankerPos = pos(anker);
		BlockPos plekPos = pos(plek);

		// With the anchor at (10, 64, 20), the place at (13, 65, 18) and no shift, the result is
		// (3.5, 1.0, -1.5): X and Z move to the block centre, Y stays at the block's bottom. If
		// either place is missing, only the shift from the anchor's own centre remains.
		return ankerPos == null || plekPos == null
			? new Vec3(0.5 + dx, dy, 0.5 + dz)
			: new Vec3(
			plekPos.getX() - ankerPos.getX() + 0.5 + dx,
			plekPos.getY() - ankerPos.getY() + dy,
			plekPos.getZ() - ankerPos.getZ() + 0.5 + dz);
	}

	/**
	 * Punt {@code i} van een pad, relatief aan het anker. Een index voorbij het einde valt op
	 * het laatste punt terug.
	 */
	static Vec3 rp(String anker, String pad, int i, double dx, double dy, double dz) {
		BlockPos ankerPos = pos(anker);
		Plekken.Plek padPlek = Plekken.plek(areaKey, pad);

		// Also falls back when the path has no points, so get below never sees an empty list.
		if (ankerPos != null && padPlek != null && !padPlek.punten().isEmpty()) {
			// Math.min clamps only from above: with three points, i = 4 takes index 2, but a
			// negative i is passed on and get throws IndexOutOfBoundsException.
			BlockPos puntPos = padPlek.punten().get(Math.min(i, padPlek.punten().size() - 1));
			return new Vec3(
				puntPos.getX() - ankerPos.getX() + 0.5 + dx,
				puntPos.getY() - ankerPos.getY() + dy,
				puntPos.getZ() - ankerPos.getZ() + 0.5 + dz);
		}
		return new Vec3(0.5 + dx, dy, 0.5 + dz);
	}

	private static Vec3 vec(double x, double y, double z) {
		return new Vec3(x, y, z);
	}

	/** Kijkt van {@code a} naar {@code b}. */
	static float yaw(Vec3 a, Vec3 b) {
		// Passes the direction b minus a to Cutscene.yawVan, so the result depends only on the
		// difference: a at (0.5, 0, 0.5) and b at (0.5, 0, -2.4) give the direction (0, 0, -2.9).
		return Cutscene.yawVan(b.subtract(a));
	}

	/** Zet een acteur stil en zonder AI. */
	private static Consumer<CompoundTag> stil() {
		// Adds the tags "Stil" and "NoAI", both true, to the actor's compound tag.
		return c -> {
			c.putBoolean("Stil", true);
			c.putBoolean("NoAI", true);
		};
	}

	/**
	 * Shared start for the story scenes that use it: id, duration, the "sponsguh_recept" link, the
	 * "einde2_sp_d1_start" map and a camera that dodges; knipoogRookguh and knipoogGuhdalf build
	 * their own start without a kaart call.
	 */
	private static Cutscene.Builder scene(String naam, int duur) {
		return Cutscene.maak(D1StadScenes.ID + naam)
			.duur(duur)
			.bij("sponsguh_recept")
			.kaart("einde2_sp_d1_start")
			.cameraOntwijkt();
	}

	/**
	 * Hands out the boat type from E2SpD1StadFeature as a supplier, so it can be passed to acteur
	 * like the other entity types.
	 */
	private static Supplier<? extends EntityType<?>> boot() {
		return E2SpD1StadFeature.LESBOOT;
	}

	/**
	 * Offsets are fixed numbers from the "patguh" anchor: patguh on the anchor's centre and the
	 * player six blocks toward negative Z, walking from time 30 to 90 to a spot about 3 blocks
	 * from patguh. Patguh's last walk ends at 475, inside the duration of 480.
	 */
	private static Cutscene patguh() {
		Vec3 pat = vec(0.5, 0.0, 0.5);
		Vec3 speler = vec(0.5, 0.0, -5.5);
		Vec3 dicht = vec(0.5, 0.0, -2.4);

		return scene("patguh", 480)
			.verbergEcht(10)
			.speler(speler, 0.0f)
			.acteur("patguh", E2SponsguhFeature.PATGUH, pat, yaw(pat, dicht), stil())

			.camera(0, vec(6.5, 4.0, -8.0), vec(0.5, 1.0, -1.0))
			.camera(110, vec(4.5, 2.6, -5.5), vec(0.5, 1.0, -0.5))
			.animatie("patguh", 0, "slaap")
			.zeg(10, "verteller", "intro", 60)

			.loop("speler", 30, 90, dicht)
			.zeg(80, "patguh", "snurk", 55)
			.cameraKnip(138, vec(-1.6, 1.7, -2.4), vec(0.5, 1.3, 0.5))
			.animatie("patguh", 140, "schrik")
			.geluid(140, () -> SoundEvents.PUFFER_FISH_BLOW_UP, 0.7f, 1.3f)
			.zeg(142, "patguh", "wakker", 55)
			.animatie("patguh", 200, "praat")
			.zeg(200, "patguh", "jam", 70)
			.cameraKnip(272, vec(4.2, 1.8, -1.6), vec(0.5, 1.1, -1.0))
			.animatie("patguh", 275, "juich")
			.zeg(275, "patguh", "net", 65)
			.deeltjes(280, ParticleTypes.HAPPY_VILLAGER, vec(0.5, 1.2, -1.4), 10, 0.4)
			.animatie("patguh", 345, "praat")
			.zeg(345, "patguh", "veld", 70)
			.kijk("speler", 345, vec(-8.0, 1.0, -4.0))
			.camera(420, vec(3.5, 2.4, -3.0), vec(-4.0, 1.0, -3.5))
			.loop("patguh", 420, 475, vec(-10.5, 0.0, -3.5))
			.registreer();
	}

	/**
	 * The camera comes from point 0 of the "knipoog_rookguh_camera" path; rookguh starts at point
	 * 0 of the hover path, lowered by 1.5.
	 */
	private static Cutscene knipoogRookguh() {
		String anker = "knipoog_rookguh_patguh";
		Vec3 cam = rp(anker, "knipoog_rookguh_camera", 0, 0.0, 0.0, 0.0);

		Vec3 pat = vec(0.5, 0.0, 0.5);
		Vec3 vang = vec(-0.3, 1.5, -0.6);

		Cutscene.Builder builder = Cutscene.maak(D1StadScenes.ID + "knipoog_rookguh")
			.duur(200)
			.bij("sponsguh_recept")
			.cameraOntwijkt()
			.verbergEcht(24)
			.acteur("patguh", E2SponsguhFeature.PATGUH, pat, yaw(pat, cam), stil())
			.guh("rookguh", GuhVariant.ROOKGUH, rp(anker, "knipoog_rookguh_zweef", 0, 0.0, -1.5, 0.0), 120.0f)
			.acteur("kwal_1", E2ZweversFeature.KRUIMELKWAL, vec(-3.0, 2.4, 2.0), 0.0f, stil())
			.acteur("kwal_2", E2ZweversFeature.KRUIMELKWAL, vec(2.5, 3.2, -3.0), 0.0f, stil());

		builder.camera(0, cam, vec(-0.5, 1.8, -0.6));
		// The second camera key sits at 200, the scene's end, and moves 1.5 back on X and Z and
		// 0.5 down from the first.
		builder.camera(200, cam.add(-1.5, -0.5, -1.5), vec(0.5, 1.8, -1.0));

		return builder
			.loop("rookguh", 0, 50, vang)
			.zeg(4, "rookguh", "bloep", 40)
			.kijk("patguh", 40, vang)
			.animatie("patguh", 52, "zwaai")
			.geluid(54, () -> SoundEvents.FISHING_BOBBER_SPLASH, 0.6f, 1.4f)
			.kijk("patguh", 58, cam)
			.animatie("patguh", 58, "juich")
			.zeg(60, "patguh", "grootste", 50)
			.zeg(115, "rookguh", "zucht", 40)
			.loop("rookguh", 120, 160, rp(anker, "knipoog_rookguh_zweef", 2, 0.0, 0.0, 0.0))
			.loop("rookguh", 160, 196, rp(anker, "knipoog_rookguh_zweef", 3, 0.0, 0.0, 0.0))
			.kijk("patguh", 125, rp(anker, "knipoog_rookguh_zweef", 3, 0.0, 0.0, 0.0))
			.animatie("patguh", 150, "schrik")
			.zeg(150, "patguh", "netje", 40)
			.registreer();
	}

	private static Cutscene kwallenKlaar() {
		String anker = "kwallen_start";
		// Only patguh comes from a named place; midden is the midpoint of patguh and the player,
		// for example patguh at (2.5, 0, 0.5) and the player at (-1, 0, 1.5) give (0.75, 0, 1.0),
		// and most of the camera keys aim at it.
		Vec3 pat = r(anker, "kwallen_patguh", 0.0, 0.0, 0.0);
		Vec3 speler = vec(-1.0, 0.0, 1.5);
		Vec3 midden = pat.add(speler).scale(0.5);

		return scene("kwallen_klaar", 300)
			.verbergEcht(8)
			.speler(speler, yaw(speler, pat))
			.acteur("patguh", E2SponsguhFeature.PATGUH, pat, yaw(pat, speler), stil())

			.camera(0, midden.add(3.0, 2.0, 3.4), midden.add(0.0, 1.1, 0.0))
			.camera(300, midden.add(2.4, 1.7, 2.8), midden.add(0.0, 1.1, 0.0))
			.zeg(8, "verteller", "held", 60)
			.deeltjes(10, ParticleTypes.GLOW, speler.add(0.0, 1.0, 0.0), 16, 0.4)

			.cameraKnip(72, pat.add(-1.6, 1.6, 2.2), pat.add(0.0, 1.3, 0.0))
			.animatie("patguh", 74, "juich")
			.zeg(74, "patguh", "acht", 60)
			.animatie("patguh", 140, "praat")
			.zeg(140, "patguh", "jam", 70)
			.deeltjes(150, ParticleTypes.HAPPY_VILLAGER, speler.add(0.0, 1.2, 0.0), 12, 0.4)

			.cameraKnip(212, midden.add(-2.6, 1.8, 3.0), midden.add(0.0, 1.1, 0.0))
			.animatie("patguh", 214, "praat")
			.zeg(214, "patguh", "examen", 75)
			.registreer();
	}

	private static Cutscene pufguh() {
		Vec3 puf = vec(0.5, 0.0, 0.5);
		Vec3 spons = vec(3.5, 0.0, 1.9);
		Vec3 speler = vec(3.5, 0.0, -0.6);

		// All offsets are fixed from the "pufguh" anchor: pufguh on its centre, sponsguh and the
		// player three blocks along X on either side of Z.
		return scene("pufguh", 500)
			.verbergEcht(10)
			.speler(speler, yaw(speler, puf))
			.acteur("pufguh", E2SponsguhFeature.JUF_PUFGUH, puf, yaw(puf, vec(3.5, 0.0, 0.6)), stil())
			.acteur("sponsguh", E2SponsguhFeature.SPONSGUH, spons, yaw(spons, puf), stil())

			.zwart(0, 44)
			.geluid(4, SpAudio.geluid("stinger.verteller"), 1.0f, 1.0f)
			.zeg(6, "verteller", "ondertussen", 60)

			.camera(0, vec(9.0, 5.0, -6.5), vec(2.0, 1.0, 0.5))
			.camera(68, vec(7.0, 3.5, -4.5), vec(2.0, 1.0, 0.5))
			.cameraKnip(68, vec(2.6, 1.3, -1.4), vec(0.5, 0.9, 0.5))
			.animatie("pufguh", 70, "zucht")
			.zeg(70, "pufguh", "nummer", 60)

			.cameraKnip(132, vec(1.6, 1.3, 3.9), vec(3.5, 1.0, 1.9))
			.animatie("sponsguh", 135, "juich")
			.zeg(135, "sponsguh", "klaar", 70)
			.geluid(140, SpAudio.geluid("stinger.lach"), 0.8f, 1.0f)

			.cameraKnip(208, vec(2.6, 1.3, -1.4), vec(0.5, 0.9, 0.5))
			.kijk("pufguh", 205, speler.add(0.0, 1.4, 0.0))
			.animatie("pufguh", 210, "praat")
			.zeg(210, "pufguh", "maatje", 70)
			.animatie("pufguh", 285, "praat")
			.zeg(285, "pufguh", "regels", 80)

			.cameraKnip(368, vec(5.8, 1.7, 0.6), vec(2.4, 1.0, 0.7))
			.kijk("sponsguh", 365, speler.add(0.0, 1.4, 0.0))
			.animatie("sponsguh", 370, "schrik")
			.zeg(370, "sponsguh", "paniek", 60)
			.kijk("pufguh", 430, vec(5.5, 1.0, -22.0))
			.animatie("pufguh", 435, "praat")
			.zeg(435, "pufguh", "boot", 60)
			.kijk("speler", 435, vec(5.5, 1.0, -22.0))
			.registreer();
	}

	private static Cutscene knipoogGuhdalf() {
		String anker = "knipoog_guhdalf_brug";
		Vec3 cam = rp(anker, "knipoog_guhdalf_camera", 0, 0.0, 0.0, 0.0);
		// The boat starts at point 4 of "examen_route", shifted one block toward negative Z; the
		// player sits 0.55 above it and 0.4 back, sponsguh 0.6 above it and 0.5 forward.
		Vec3 voor = rp(anker, "examen_route", 4, 0.0, 0.0, -1.0);

		Vec3 o0 = rp(anker, "knipoog_guhdalf_omweg", 0, 0.0, 0.0, 0.0);
		Vec3 o1 = rp(anker, "knipoog_guhdalf_omweg", 1, 0.0, 0.0, 0.0);
		Vec3 o2 = rp(anker, "knipoog_guhdalf_omweg", 2, 0.0, 0.0, 0.0);
		Vec3 o3 = rp(anker, "knipoog_guhdalf_omweg", 3, 0.0, 0.0, 0.0);
		Vec3 puf = r(anker, "pufguh", 0.0, 0.0, 0.0);

		Vec3 zit = vec(0.0, 0.55, 0.0);
		Vec3 voorin = vec(0.0, 0.6, 0.0);

		Cutscene.Builder builder = Cutscene.maak(D1StadScenes.ID + "knipoog_guhdalf").duur(195).bij("sponsguh_recept")
			.cameraOntwijkt()
			.verbergEcht(28)
			.npc("guhdalf", GuhNpcEntity.Kind.GUHDALF, vec(0.5, 0.0, 0.5), 180.0f)
			.acteur("boot", boot(), voor, 0.0f)
			.speler(voor.add(zit).add(0.0, 0.0, -0.4), 0.0f)
			.acteur("sponsguh", E2SponsguhFeature.SPONSGUH, voor.add(voorin).add(0.0, 0.0, 0.5), 0.0f, stil())
			.acteur("pufguh", E2SponsguhFeature.JUF_PUFGUH, puf, yaw(puf, vec(0.5, 0.0, 0.5)), stil());

		builder.camera(0, cam, vec(0.5, 1.4, -3.0));
		builder.camera(150, cam.add(0.0, -0.5, 0.0), vec(6.0, 0.5, 0.5));

		// In the first leg, from 0 to 30, boat, player and sponsguh keep these seat offsets while
		// moving to the detour's point 0.
		builder
			.loop("boot", 0, 30, o0)
			.loop("speler", 0, 30, o0.add(zit).add(0.0, 0.0, -0.4))
			.loop("sponsguh", 0, 30, o0.add(voorin).add(0.0, 0.0, 0.5))
			.animatie("guhdalf", 6, "zwaai")
			.zeg(6, "guhdalf", "passeren", 55)
			.animatie("sponsguh", 64, "schrik")
			.zeg(64, "sponsguh", "omweg", 40)
			.geluid(64, SpAudio.geluid("stinger.lach"), 0.6f, 1.4f);

		// de omweg: boot, speler en sponsguh varen samen van punt naar punt
		int[] tijden = {68, 96, 126, 148};
		// tijden holds four times for three legs, so leg i runs from tijden[i] to tijden[i + 1],
		// for example leg 0 from 68 to 96 toward o1; the last leg ends at 148, just before the cut
		// at 150.
		Vec3[] punten = {o1, o2, o3};
		for (int i = 0; i < 3; i++) {
			builder.loop("boot", tijden[i], tijden[i + 1], punten[i])
				.loop("speler", tijden[i], tijden[i + 1], punten[i].add(zit))
				.loop("sponsguh", tijden[i], tijden[i + 1], punten[i].add(voorin));
		}

		// Guhdalf turns at 100 toward the second detour point, raised one block.
		builder.kijk("guhdalf", 100, o2.add(0.0, 1.0, 0.0));

		return builder
			.cameraKnip(150, puf.add(2.6, 1.3, -1.6), puf.add(0.0, 0.9, 0.0))
			.animatie("pufguh", 152, "blaas_op")
			.geluid(152, () -> SoundEvents.PUFFER_FISH_BLOW_UP, 1.0f, 1.0f)
			.zeg(156, "pufguh", "puf", 38)
			.registreer();

	}

	/**
	 * Offsets are fixed from the "examen_finish" anchor, which anker gives this scene through its
	 * default branch.
	 */
	private static Cutscene examenKlaar() {
		Vec3 puf = vec(-2.6, 0.0, 0.5);
		Vec3 speler = vec(0.6, 0.0, -0.4);
		Vec3 spons = vec(0.6, 0.0, 1.5);

		return scene("examen_klaar", 400)
			.verbergEcht(24)
			.speler(speler, yaw(speler, puf))
			.acteur("pufguh", E2SponsguhFeature.JUF_PUFGUH, puf, yaw(puf, vec(0.6, 0.0, 0.6)), stil())
			.acteur("sponsguh", E2SponsguhFeature.SPONSGUH, spons, yaw(spons, puf), stil())

			.camera(0, vec(2.6, 2.0, -3.6), vec(-1.0, 0.9, 0.5))
			.camera(130, vec(2.2, 1.8, -3.0), vec(-1.0, 0.9, 0.5))
			.animatie("pufguh", 8, "blaas_op")
			.geluid(8, () -> SoundEvents.PUFFER_FISH_BLOW_UP, 1.0f, 0.9f)
			.zeg(10, "pufguh", "geslaagd", 55)

			.cameraKnip(66, spons.add(1.8, 1.2, 1.6), spons.add(0.0, 1.0, 0.0))
			.animatie("sponsguh", 68, "juich")
			.zeg(68, "sponsguh", "rijbewijs", 55)
			.deeltjes(70, ParticleTypes.HAPPY_VILLAGER, spons.add(0.0, 1.4, 0.0), 14, 0.5)

			.cameraKnip(124, puf.add(2.4, 1.3, -1.4), puf.add(0.0, 0.9, 0.0))
			.animatie("pufguh", 126, "zucht")
			.zeg(126, "pufguh", "voorlopig", 70)

			.cameraKnip(198, vec(2.6, 2.0, -3.6), vec(-1.0, 0.9, 0.5))
			.animatie("sponsguh", 200, "lach")
			.zeg(200, "sponsguh", "team", 50)
			.geluid(252, () -> SoundEvents.BELL_BLOCK, 0.6f, 1.0f)
			.geluid(262, () -> SoundEvents.BELL_BLOCK, 0.6f, 1.0f)
			.geluid(272, () -> SoundEvents.BELL_BLOCK, 0.6f, 1.0f)
			.schud(252, 0.2f, 20)
			.camera(254, vec(1.5, 4.0, -6.0), vec(30.0, 3.0, -10.0))
			.kijk("sponsguh", 254, vec(40.0, 2.0, -10.0))
			.kijk("pufguh", 254, vec(40.0, 2.0, -10.0))
			.kijk("speler", 254, vec(40.0, 2.0, -10.0))
			.zeg(256, "verteller", "bel", 60)
			.cameraKnip(320, spons.add(1.8, 1.2, 1.6), spons.add(0.0, 1.0, 0.0))
			.kijk("sponsguh", 318, speler.add(0.0, 1.4, 0.0))
			.animatie("sponsguh", 322, "schrik")
			.zeg(322, "sponsguh", "alarm", 70)
			.registreer();
	}

}
