/*
 * Builds the winter-story cutscenes, registers each with the cutscene system, and plays them at a
 * per-scene anchor. register() must run before scenes are used. Each scene method creates a Film,
 * whose constructor resolves a named anchor (or a fixed fallback spot) and records it in ANKERS.
 * Film then turns absolute world coordinates into offsets from that anchor and shifts every cue
 * tick by its offset. register() stores the finished scenes in the public fields and in NAMEN
 * under their id without the "guhwinter_" prefix. speel fetches the recorded anchor and hands
 * scene, anchor and callback to Cutscenes.speel, while vul writes each acteur's NPC look into its
 * spawn tag.
 */
package nl.qualero.guhs.feature.guhwinter.verhaal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.guhwinter.npc.NpcDefs;
import nl.qualero.guhs.feature.guhwinter.npc.NpcFase;
import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterAnkers;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.registry.ModEntities;

public final class WinterScenes {

	/**
	 * Null until register() runs; each _TERUG variant is its scene delayed 70 ticks behind an
	 * extra opening shot.
	 */
	public static Cutscene INTOCHT;
	public static Cutscene INTOCHT_TERUG;
	public static Cutscene OZOVADS;
	public static Cutscene SINT_BLIJFT;
	public static Cutscene SINT_BLIJFT_TERUG;
	public static Cutscene PAKJESAVOND;
	public static Cutscene BOOMHALEN;
	public static Cutscene KERSTDINER;

	/**
	 * Short name to scene, kept in registration order by the LinkedHashMap; e.g.
	 * "guhwinter_sintblijft_terug" is stored as "sintblijft_terug".
	 */
	static final Map<String, Cutscene> NAMEN = new LinkedHashMap<>();

	private WinterScenes() {}

	/**
	 * Each builder call registers its scene and records its anchor as a side effect, so by the
	 * time the loop runs every id has an ANKERS entry.
	 */
	static void register() {
		INTOCHT = intocht(false);
		INTOCHT_TERUG = intocht(true);
		OZOVADS = ozovads();
		SINT_BLIJFT = sintBlijft(false);
		SINT_BLIJFT_TERUG = sintBlijft(true);
		PAKJESAVOND = pakjesavond();
		BOOMHALEN = boomhalen();
		KERSTDINER = kerstdiner();
		for (Cutscene s : new Cutscene[]{INTOCHT, INTOCHT_TERUG, OZOVADS, SINT_BLIJFT, SINT_BLIJFT_TERUG, PAKJESAVOND, BOOMHALEN, KERSTDINER}) {
			// Stripping the prefix assumes each id starts with "guhwinter_", which holds for all
			// eight; "guhwinter_intocht" becomes "intocht".
			NAMEN.put(s.id().substring("guhwinter_".length()), s);
		}
	}

	/**
	 * Plays without rotation at the scene's recorded anchor, returns whatever Cutscenes.speel
	 * reports, and passes daarna on, which may be null.
	 */
	public static boolean speel(ServerPlayer p, Cutscene s, @Nullable Consumer<ServerPlayer> daarna) {
		// An id never recorded by a Film, such as a scene built elsewhere or one played before
		// register(), falls back to the block the player stands on.
		BlockPos anker = ANKERS.getOrDefault(s.id(), p.blockPosition());
		return Cutscenes.speel(p, s, anker, Rotation.NONE, daarna);
	}

	// Scène-id → z'n anker; gebruikt door `speel`.
	private static final Map<String, BlockPos> ANKERS = new HashMap<>();

	/**
	 * Prefix of the entity tag vul adds when a Def has a look, so a look named x becomes the tag
	 * "guhwinter_look_x"; public so other code can match these tags.
	 */
	public static final String LOOK = "guhwinter_look_";

	// Eén film in relatieve coördinaten rond zijn anker, met een tijd-offset
	// zodat 'terug' de hele scène 70 ticks later laat beginnen.
	private static final class Film {
		/**
		 * Receives every cue; the scene methods reach it directly only for cues that must not be
		 * shifted by offset.
		 */
		final Cutscene.Builder builder;
		/**
		 * Resolved once in the constructor; every position handed to the builder is stored
		 * relative to it.
		 */
		final BlockPos anker;
		/**
		 * Added to every cue tick that goes through Film's methods and to the total duration in
		 * klaar.
		 */
		final int offset;

		/**
		 * Records the anchor in ANKERS at once, so the id plays at the right spot as soon as the
		 * Film exists.
		 */
		Film(String id, String ankerNaam, BlockPos reserve, int o) {
			GuhwinterAnkers.Anker a = GuhwinterAnkers.zoek(ankerNaam);
			// If the named anchor is not found, reserve is used; the scene coordinates are written
			// around that reserve spot.
			anker = a == null ? reserve : a.pos();
			builder = Cutscene.maak(id).cameraOntwijkt();
			offset = o;
			ANKERS.put(id, anker);
		}

		/**
		 * Turns an absolute world position into an offset from anker; with anchor (-286, 31, -672)
		 * the point (-283.5, 31, -675.5) becomes (2.5, 0, -3.5). speel later passes this same
		 * anchor, so the offsets are measured from the point the scene is played at.
		 */
		Vec3 anchorRelative(double x, double y, double z) {
			return new Vec3(x - anker.getX(), y - anker.getY(), z - anker.getZ());
		}

		/**
		 * Adds a Guh acteur named after the NPC. Its Def is fetched now, but vul fills the tag
		 * only when the builder invokes the lambda; positions are converted, but yaw is not
		 * touched by offset.
		 */
		Film guh(String npc, double x, double y, double z, float yaw, NpcFase fase, boolean zit) {
			NpcDefs.Def d = NpcDefs.van(npc);
			builder.acteur(npc, ModEntities.GUH, anchorRelative(x, y, z), yaw,
				tag -> vul(tag, d, fase, zit));
			return this;
		}

		/**
		 * Always uses acteur name "ozovads", which is how loop, kijk and anim cues address the
		 * horse, and writes Variant 0 into the horse's spawn tag.
		 */
		Film paard(double x, double y, double z, float yaw) {
			builder.acteur("ozovads", () -> EntityType.HORSE,
				anchorRelative(x, y, z), yaw, tag -> tag.putInt("Variant", 0));
			return this;
		}

		/**
		 * Places the player; later cues address the player as acteur "speler".
		 */
		Film speler(double x, double y, double z, float yaw) {
			builder.speler(anchorRelative(x, y, z), yaw);
			return this;
		}

		/**
		 * Like every cue method below, adds offset to the tick, converts both the camera position
		 * and its look target through anchorRelative, and returns this so calls chain.
		 */
		Film camera(int t, double x, double y, double z, double kx, double ky, double kz) {
			builder.camera(t + offset, anchorRelative(x, y, z), anchorRelative(kx, ky, kz));
			return this;
		}

		Film knip(int t, double x, double y, double z, double kx, double ky, double kz) {
			builder.cameraKnip(t + offset, anchorRelative(x, y, z), anchorRelative(kx, ky, kz));
			return this;
		}

		Film volgt(int t, double x, double y, double z, String acteur) {
			builder.cameraVolgt(t + offset, anchorRelative(x, y, z), acteur);
			return this;
		}

		Film knipVolgt(int t, double x, double y, double z, String acteur) {
			builder.cameraKnipVolgt(t + offset, anchorRelative(x, y, z), acteur);
			return this;
		}

		/**
		 * Both start and end ticks are shifted, and the walk target is converted to anchor space.
		 */
		Film loop(String acteur, int t0, int t1, double x, double y, double z) {
			builder.loop(acteur, t0 + offset, t1 + offset, anchorRelative(x, y, z));
			return this;
		}

		Film kijk(String acteur, int t, double x, double y, double z) {
			builder.kijk(acteur, t + offset, anchorRelative(x, y, z));
			return this;
		}

		/**
		 * Gives each acteur the same look target at the same tick; an empty list adds nothing.
		 */
		Film kijkAllen(int t, double x, double y, double z, String... acteurs) {
			for (String a : acteurs) {
				kijk(a, t, x, y, z);
			}
			return this;
		}

		Film anim(String acteur, int t, String naam) {
			builder.animatie(acteur, t + offset, naam);
			return this;
		}

		/**
		 * Staggers jumps in groups of three by 0, 2 and 4 ticks. For the nine acteurs at 304 in
		 * sintBlijft, joost, niels and pakjesguh_0 jump at 304; suus, liek and pakjesguh_1 at 306;
		 * evi, lin and speler at 308, all before offset.
		 */
		Film springAllen(int t, String... acteurs) {
			for (int i = 0; i < acteurs.length; i++) {
				anim(acteurs[i], t + (i % 3) * 2, "spring");
			}
			return this;
		}

		/**
		 * The scenes place the next cue just after t plus ticks, e.g. "intro" at 8 for 60 ends at
		 * 68 and the camera moves at 70.
		 */
		Film zeg(int t, String wie, String key, int ticks) {
			builder.zeg(t + offset, wie, key, ticks);
			return this;
		}

		/**
		 * The sound is already resolved, so it is wrapped in a supplier only because
		 * builder.geluid takes one.
		 */
		Film geluid(int t, SoundEvent s, float volume, float pitch) {
			builder.geluid(t + offset, () -> s, volume, pitch);
			return this;
		}

		Film deeltjes(int t, ParticleOptions p, double x, double y, double z, int n, double spreiding) {
			builder.deeltjes(t + offset, p, anchorRelative(x, y, z), n, spreiding);
			return this;
		}

		Film schud(int t, float kracht, int ticks) {
			builder.schud(t + offset, kracht, ticks);
			return this;
		}

		/**
		 * Both ends are shifted; every scene ends with a zwart span that finishes a few ticks
		 * before its duration.
		 */
		Film zwart(int t0, int t1) {
			builder.zwart(t0 + offset, t1 + offset);
			return this;
		}

		/**
		 * Total length is duur plus offset, so a _terug scene runs 70 ticks longer; lijn and
		 * verberg pass through unchanged, and registreer() returns the finished Cutscene.
		 */
		Cutscene klaar(int duur, String lijn, double verberg) {
			return builder.duur(duur + offset).bij(lijn).verbergEcht(verberg).registreer();
		}
	}

	// Bak variant, kleren, haarkleur, look, maat en zithouding in de
	// spawn-tag van de acteur.
	static void vul(CompoundTag tag, @Nullable NpcDefs.Def d, NpcFase fase, boolean zit) {
		// Without a Def the tag gets none of the values below.
		if (d == null) {
			return;
		}
		tag.putString("Variant", d.variant().id());
		// Each piece's key comes from its slot name with only the first letter kept upper case, so
		// a slot named HAT would give "ClothesHat"; Locale.ROOT keeps that lowercasing
		// locale-independent, and a second piece in the same slot overwrites the first.
		for (GuhClothes c : d.kleren(fase)) {
			String slot = c.slot.name();
			tag.putString("Clothes" + slot.charAt(0) + slot.substring(1).toLowerCase(Locale.ROOT), c.id());
		}
		// A negative haarkleur means none is set; 0 is still written.
		if (d.haarkleur() >= 0) {
			tag.putInt("Haarkleur", d.haarkleur());
		}
		// Writes a new Tags list holding only the look tag, replacing any Tags already in the tag.
		if (d.look() != null) {
			ListTag tags = new ListTag();
			tags.add(StringTag.valueOf(LOOK + d.look()));
			tag.put("Tags", tags);
		}
		// Only a maat other than exactly 1 adds an attributes list, with one minecraft:scale entry
		// whose base is that maat.
		if (d.maat() != 1f) {
			ListTag attrs = new ListTag();
			CompoundTag a = new CompoundTag();
			a.putString("id", "minecraft:scale");
			a.putDouble("base", d.maat());
			attrs.add(a);
			tag.put("attributes", attrs);
		}
		// Only true is written; the table scenes pass true for every seated acteur.
		if (zit) {
			tag.putBoolean("Sitting", true);
		}
	}

	/**
	 * The six acteurs who turn together in intocht's kijkAllen cues.
	 */
	private static final String[] ZES = {"joost", "suus", "liek", "lin", "evi", "niels"};

	// De intocht van de sint bij de kade.
	private static Cutscene intocht(boolean terug) {
		// terug picks the _terug id and a 70-tick offset; both variants share the kade_boot anchor
		// with fallback (-286, 31, -672).
		Film f = new Film(terug ? "guhwinter_intocht_terug" : "guhwinter_intocht",
			"kade_boot", new BlockPos(-286, 31, -672), terug ? 70 : 0);
		NpcFase s = NpcFase.SINT;
		f.speler(-283.5, 31, -675.5, 135)
			.guh("sint", -282.5, 31, -666.6, 90, s, false)
			.paard(-280, 31, -666.6, 90)
			.guh("pakjesguh_0", -281.0, 31, -668.0, 90, s, false)
			.guh("pakjesguh_1", -284.0, 31, -665.6, 90, s, false)
			.guh("lin", -292.5, 31, -674.6, -135, s, false)
			.guh("liek", -291.2, 31, -675.2, -135, s, false)
			.guh("niels", -289.8, 31, -675.6, -150, s, false)
			.guh("evi", -288.5, 31, -675.6, -160, s, false)
			.guh("joost", -287.2, 31, -675.2, 180, s, false)
			.guh("suus", -286.0, 31, -674.6, 170, s, false)
			.guh("rins", -294.0, 31, -672.4, -120, s, false)
			.guh("anthony", -295.2, 31, -673.2, -120, s, false);
		// These cues go straight to the builder, so they stay unshifted inside the first 70 ticks:
		// an opening shot at 0 and the "terug" line at 8, before the main film starts at 70.
		if (terug) {
			f.builder.camera(0, f.anchorRelative(-293, 38, -684), f.anchorRelative(-283, 32, -667))
				.zeg(8, "", "terug", 60);
		}
		// Cues need not be in tick order (the zeg at 30 follows geluid at 48) because each carries
		// its own tick. Lines are spaced so one ends just before the next cue: "welkom" at 128 for
		// 60 runs to 188, then the cut at 190. The horse leaves in two loop legs, 712 to 745 and
		// 745 to 790, while the camera follows it.
		f.camera(0, -293, 37, -683, -283, 32, -667)
			.camera(70, -290, 35.5, -679, -283, 32, -668)
			.geluid(4, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 1f, 0.6f)
			.zeg(8, "", "intro", 60)
			.schud(24, 1f, 12)
			.geluid(24, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 0.6f, 0.7f)
			.deeltjes(28, ParticleTypes.SPLASH, -284.5, 30.6, -668.8, 40, 0.8)
			.geluid(32, SoundEvents.GENERIC_SPLASH, 0.8f, 1.2f)
			.geluid(40, SoundEvents.GENERIC_SPLASH, 0.8f, 1.0f)
			.geluid(48, SoundEvents.GENERIC_SPLASH, 0.8f, 1.4f)
			.zeg(30, "", "plons", 50)
			.loop("sint", 80, 125, -284.6, 31, -671.4)
			.knipVolgt(81, -289.5, 33.6, -676.5, "sint")
			.kijk("sint", 126, -288.5, 32, -675.5)
			.kijkAllen(80, -284.6, 32, -671.4, ZES)
			.anim("sint", 128, "zwaai")
			.zeg(128, "sint", "welkom", 60)
			.knip(190, -284.0, 33.2, -670.6, -289.0, 32.4, -675.2)
			.zeg(190, "allen", "guhmension", 50)
			.knip(245, -286.8, 32.9, -673.3, -284.6, 32.8, -671.4)
			.anim("sint", 245, "buk")
			.zeg(245, "sint", "kaart", 70)
			.anim("sint", 316, "sta")
			.zeg(316, "sint", "goringuhm", 70)
			.knip(390, -292.0, 32.9, -670.6, -295.2, 32.6, -673.2)
			.anim("anthony", 392, "zwaai")
			.deeltjes(392, ParticleTypes.END_ROD, -295.0, 32.9, -673.6, 6, 0.15)
			.geluid(392, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 0.7f, 1.6f)
			.zeg(392, "anthony", "bishop", 55)
			.zeg(448, "rins", "spanje", 55)
			.zeg(504, "anthony", "boot", 45)
			.knip(552, -288.2, 32.9, -672.6, -289.6, 32.5, -675.5)
			.zeg(552, "niels", "trein", 60)
			.zeg(613, "evi", "geentrein", 50)
			.zeg(664, "niels", "nog", 40)
			.geluid(708, SoundEvents.HORSE_AMBIENT, 1f, 1.3f)
			.anim("ozovads", 708, "spring")
			.loop("ozovads", 712, 745, -287.5, 31, -671.0)
			.loop("ozovads", 745, 790, -299.0, 31, -663.0)
			.knipVolgt(709, -291.0, 35.5, -679.5, "ozovads")
			.volgt(790, -294.0, 35, -677, "ozovads")
			.kijkAllen(712, -297.0, 32, -665.0, ZES)
			.zeg(714, "pakjesguh_0", "ozovads", 60)
			.knip(796, -287.0, 32.9, -673.9, -284.6, 32.8, -671.4)
			.kijk("sint", 796, -287.0, 32.4, -674.5)
			.zeg(798, "sint", "pakjes", 70)
			.knip(870, -287.0, 32.9, -678.6, -286.0, 32.6, -674.6)
			.kijk("suus", 870, -283.5, 32.4, -675.5)
			.zeg(872, "suus", "helpen", 70)
			.zwart(944, 960);
		// Tagged with the SINT chapter id; the plain variant lasts 965 ticks, the terug variant
		// 1035.
		return f.klaar(965, WinterVerhaal.Hoofdstuk.SINT.id, 18);
	}

	// De speler vindt de verstopte ozovads en neemt hem mee.
	private static Cutscene ozovads() {
		// Anchored on paard_verstop with offset 0, so all ticks are as written.
		Film f = new Film("guhwinter_ozovads", "paard_verstop", new BlockPos(-294, 30, -644), 0);
		// The player is moved by loop and anim cues as acteur "speler", just like an NPC.
		f.speler(-295.6, 30, -650.0, 0)
			.paard(-293.5, 30, -643.4, 160)
			.camera(0, -299.5, 33, -650.5, -294, 31, -645)
			.zeg(6, "", "spoor", 60)
			.loop("speler", 20, 70, -294.2, 30, -646.6)
			.camera(70, -297.5, 32.2, -648.5, -294, 31, -645)
			.anim("speler", 74, "buk")
			.zeg(78, "speler", "psst", 50)
			.anim("speler", 130, "sta")
			.kijk("ozovads", 130, -294.2, 31.6, -646.6)
			.geluid(134, SoundEvents.HORSE_AMBIENT, 1f, 1.25f)
			.deeltjes(136, ParticleTypes.HEART, -293.5, 31.9, -643.6, 5, 0.4)
			.knip(138, -291.6, 31.9, -647.8, -293.8, 31.3, -644.6)
			.zeg(140, "ozovads", "hinnik", 70)
			.loop("ozovads", 214, 250, -293.4, 30, -645.4)
			.deeltjes(250, ParticleTypes.HEART, -293.4, 31.9, -645.4, 4, 0.4)
			.zeg(252, "", "samen", 60)
			.loop("speler", 316, 380, -297, 30, -655)
			.loop("ozovads", 318, 382, -295.6, 30, -655.6)
			.knipVolgt(316, -292, 33.5, -646, "ozovads")
			.zwart(370, 386);
		// Runs 390 ticks under the SINT chapter, with the fade covering 370 to 386.
		return f.klaar(390, WinterVerhaal.Hoofdstuk.SINT.id, 10);
	}

	// Sint blijft: de sint bedankt de speler op de kade.
	private static Cutscene sintBlijft(boolean terug) {
		// Uses the same kade_boot anchor and fallback as intocht, so both map to one ANKERS
		// position.
		Film f = new Film(terug ? "guhwinter_sintblijft_terug" : "guhwinter_sintblijft",
			"kade_boot", new BlockPos(-286, 31, -672), terug ? 70 : 0);
		NpcFase s = NpcFase.SINT;
		f.speler(-292.5, 31, -677.5, -120)
			.guh("sint", -284.4, 31, -672.4, 90, s, false)
			.paard(-282.0, 31, -673.6, 90)
			.guh("pakjesguh_0", -283.5, 31, -675.0, 60, s, false)
			.guh("pakjesguh_1", -282.6, 31, -670.8, 120, s, false)
			.guh("joost", -287.6, 31, -676.4, -150, s, false)
			.guh("suus", -286.4, 31, -676.8, -170, s, false)
			.guh("evi", -289.0, 31, -676.6, -140, s, false)
			.guh("niels", -290.2, 31, -676.0, -130, s, false)
			.guh("liek", -289.6, 31, -673.0, -100, s, false)
			.guh("lin", -290.6, 31, -672.4, -100, s, false);
		// As in intocht, the terug variant gets its own unshifted opening shot and line before
		// tick 70.
		if (terug) {
			f.builder.camera(0, f.anchorRelative(-293, 36, -683), f.anchorRelative(-285, 32, -672))
				.zeg(8, "", "terug", 60);
		}
		// The cheer lines up: springAllen at 304 spreads nine jumps over 304 to 308, with the
		// levelup sound at 304 and fireworks at 306.
		f.camera(0, -293, 35.5, -682, -286, 32, -673)
			.loop("speler", 4, 46, -286.9, 31, -673.6)
			.kijk("sint", 46, -286.9, 32.4, -673.6)
			.knip(48, -288.6, 33, -675.2, -284.4, 32.8, -672.4)
			.deeltjes(48, ParticleTypes.HAPPY_VILLAGER, -285.6, 32, -673.0, 12, 0.6)
			.zeg(50, "sint", "held", 60)
			.knip(112, -285.5, 32.8, -677.2, -283.5, 32.4, -675.0)
			.zeg(114, "pakjesguh_0", "tel", 60)
			.knip(176, -288.6, 33, -675.2, -284.4, 32.8, -672.4)
			.zeg(178, "sint", "kaart", 60)
			.knip(240, -285.0, 32.8, -674.2, -287.6, 32.4, -676.4)
			.zeg(242, "joost", "blijf", 60)
			.camera(300, -291.5, 35, -680.5, -286, 32, -674)
			.anim("sint", 302, "zwaai")
			.zeg(302, "sint", "hier", 60)
			.springAllen(304, "joost", "suus", "evi", "niels", "liek", "lin", "pakjesguh_0", "pakjesguh_1", "speler")
			.geluid(304, SoundEvents.PLAYER_LEVELUP, 0.8f, 1.2f)
			.deeltjes(306, ParticleTypes.FIREWORK, -286.5, 33.5, -674.5, 40, 1.4)
			.knip(366, -288.6, 33, -675.2, -284.4, 32.8, -672.4)
			.zeg(368, "sint", "boek", 65)
			.zeg(434, "sint", "schoen", 70)
			.knip(506, -284.6, 32.8, -675.4, -286.4, 32.4, -676.8)
			.kijk("suus", 506, -284.4, 32.6, -672.4)
			.zeg(508, "suus", "lijstje", 70)
			.zeg(580, "sint", "suus", 55)
			.kijk("joost", 636, -286.4, 32.4, -676.8)
			.zeg(636, "joost", "donut", 55)
			.zeg(692, "suus", "zucht", 45)
			.zwart(740, 756);
		// Runs 760 ticks, or 830 for the terug variant, under the SINT chapter.
		return f.klaar(760, WinterVerhaal.Hoofdstuk.SINT.id, 18);
	}

	// Pakjesavond aan tafel: de zak komt binnen, suus leest een gedicht voor.
	private static Cutscene pakjesavond() {
		// Anchored on huis_tafel_midden with the same fallback that kerstdiner uses.
		Film f = new Film("guhwinter_pakjesavond", "huis_tafel_midden", new BlockPos(-312, 33, -727), 0);
		NpcFase s = NpcFase.SINT;
		// Seated acteurs stand at y 32.5 while the standing ones, krijn and corine, use 32.
		double zn = 32.5;
		// Three knock sounds at 64, 72 and 80 come with a 20-tick shake from 64, and all eleven
		// acteurs turn toward the door point at tick 64.
		f.speler(-310.5, zn, -725.5, 180)
			.guh("marrie", -314.5, zn, -728.5, 0, s, true)
			.guh("niels", -313.5, zn, -728.5, 0, s, true)
			.guh("evi", -312.5, zn, -728.5, 0, s, true)
			.guh("liek", -311.5, zn, -728.5, 0, s, true)
			.guh("lin", -310.5, zn, -728.5, 0, s, true)
			.guh("rins", -309.5, zn, -728.5, 0, s, true)
			.guh("anthony", -314.5, zn, -725.5, 180, s, true)
			.guh("suus", -313.5, zn, -725.5, 180, s, true)
			.guh("joost", -312.5, zn, -725.5, 180, s, true)
			.guh("krijn", -315.8, 32, -727, -90, s, false)
			.guh("corine", -308.2, 32, -727, 90, s, false)
			.camera(0, -311, 35.6, -721.8, -312, 33, -727)
			.zeg(8, "", "avond", 55)
			.geluid(64, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 0.5f, 1.5f)
			.geluid(72, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 0.5f, 1.5f)
			.geluid(80, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 0.5f, 1.5f)
			.schud(64, 0.3f, 20)
			.kijkAllen(64, -313.0, 33, -719.0, "marrie", "niels", "evi", "liek", "lin", "rins", "anthony", "suus", "joost", "krijn", "corine")
			.zeg(70, "", "bonk", 40)
			.zeg(112, "corine", "deur", 50)
			.loop("krijn", 120, 162, -313.0, 32, -719.8)
			.knipVolgt(122, -310, 34.6, -723, "krijn")
			.zeg(166, "krijn", "zak", 70)
			.loop("krijn", 238, 280, -315.8, 32, -727)
			.knip(240, -311, 35.6, -721.8, -312, 33, -727)
			.deeltjes(282, ParticleTypes.HAPPY_VILLAGER, -312, 33.4, -727, 30, 1.4)
			.geluid(284, SoundEvents.BUNDLE_DROP_CONTENTS, 0.8f, 1.0f)
			.geluid(298, SoundEvents.BUNDLE_DROP_CONTENTS, 0.8f, 1.2f)
			.zeg(284, "", "uitpakken", 60)
			.knip(346, -312.6, 34.4, -723.4, -313.5, 33.3, -725.5)
			.kijk("suus", 346, -312.5, 33.4, -725.5)
			.zeg(348, "suus", "gedicht", 55)
			.zeg(404, "suus", "rijm1", 70)
			.zeg(476, "suus", "rijm2", 70)
			.zeg(548, "suus", "rijm3", 70)
			.zeg(620, "suus", "rijm4", 55)
			.knip(676, -311.6, 34.4, -723.4, -312.5, 33.3, -725.5)
			.kijk("joost", 676, -313.5, 33.4, -725.5)
			.zeg(678, "joost", "snap", 65)
			.zeg(744, "suus", "toeval", 40)
			.zeg(786, "joost", "uienring", 55)
			.knip(842, -312, 34.6, -722.6, -314.5, 33.3, -725.5)
			.zeg(844, "anthony", "santa", 60)
			.knip(906, -312, 34.4, -731.4, -311.5, 33.3, -728.5)
			.zeg(908, "liek", "suus", 50)
			.zwart(964, 980);
		// Runs 985 ticks under the SINT chapter.
		return f.klaar(985, WinterVerhaal.Hoofdstuk.SINT.id, 12);
	}

	// Joost en niels bedenken bij de deur hoe de kerstboom thuiskomt.
	private static Cutscene boomhalen() {
		// Anchored on huis_deur; NpcFase KERST makes vul dress the acteurs in their KERST-phase
		// clothes.
		Film f = new Film("guhwinter_boomhalen", "huis_deur", new BlockPos(-313, 31, -717), 0);
		NpcFase k = NpcFase.KERST;
		// The key "past" is cued twice, at 252 and 328, so the same line plays two times.
		f.speler(-313, 31, -711.8, 180)
			.guh("joost", -314.6, 31, -714.4, -30, k, false)
			.guh("niels", -311.4, 31, -714.4, 30, k, false)
			.camera(0, -313, 33.4, -708, -313, 32.2, -714)
			.zeg(8, "joost", "boom", 60)
			.knip(70, -312, 32.8, -711.6, -311.4, 32.6, -714.4)
			.anim("niels", 72, "zwaai")
			.zeg(72, "niels", "plan", 70)
			.knip(144, -314, 32.8, -711.6, -314.6, 32.6, -714.4)
			.kijk("joost", 144, -311.4, 32.4, -714.4)
			.zeg(146, "joost", "meter", 50)
			.knip(198, -312, 32.8, -711.6, -311.4, 32.6, -714.4)
			.zeg(200, "niels", "fiets", 50)
			.zeg(252, "joost", "past", 35)
			.zeg(290, "niels", "bakfiets", 35)
			.zeg(328, "joost", "past", 35)
			.zeg(366, "niels", "ballon", 65)
			.camera(434, -313, 33.4, -708.5, -313, 32.2, -713)
			.kijkAllen(434, -313, 32.4, -711.8, "joost", "niels")
			.zeg(436, "speler", "dragen", 45)
			.zeg(484, "joost", "stil", 40)
			.springAllen(528, "joost", "niels")
			.zeg(528, "niels", "briljant", 55)
			.zeg(586, "joost", "plek", 60)
			.zwart(650, 666);
		// Runs 670 ticks under the KERST chapter.
		return f.klaar(670, WinterVerhaal.Hoofdstuk.KERST.id, 8);
	}

	// Het kerstdiner aan tafel; daarna komt er bezoek binnen.
	private static Cutscene kerstdiner() {
		// Shares the dining-table anchor and fallback with pakjesavond.
		Film f = new Film("guhwinter_kerstdiner", "huis_tafel_midden", new BlockPos(-312, 33, -727), 0);
		NpcFase k = NpcFase.KERST;
		// Same seat height as pakjesavond; the four visitors and the player stand at y 32.
		double zn = 32.5;
		// The player takes the table-end spot krijn held in pakjesavond. The four visitors spawn
		// near the door and walk in with start ticks staggered from 700 to 706.
		f.speler(-315.8, 32, -727, -90)
			.guh("wijnand", -314.5, zn, -728.5, 0, k, true)
			.guh("marrie", -313.5, zn, -728.5, 0, k, true)
			.guh("niels", -312.5, zn, -728.5, 0, k, true)
			.guh("evi", -311.5, zn, -728.5, 0, k, true)
			.guh("lin", -310.5, zn, -728.5, 0, k, true)
			.guh("liek", -309.5, zn, -728.5, 0, k, true)
			.guh("corine", -314.5, zn, -725.5, 180, k, true)
			.guh("krijn", -313.5, zn, -725.5, 180, k, true)
			.guh("suus", -312.5, zn, -725.5, 180, k, true)
			.guh("joost", -311.5, zn, -725.5, 180, k, true)
			.guh("rins", -310.5, zn, -725.5, 180, k, true)
			.guh("anthony", -309.5, zn, -725.5, 180, k, true)
			.guh("daan", -313.4, 32, -719.6, 180, k, false)
			.guh("kim", -312.4, 32, -719.6, 180, k, false)
			.guh("finn", -313.0, 32, -720.4, 180, k, false)
			.guh("liv", -312.0, 32, -720.4, 180, k, false)
			// opening
			.camera(0, -307.4, 35.4, -727, -312, 33, -727)
			.deeltjes(4, ParticleTypes.SMOKE, -312, 33.6, -727, 10, 0.8)
			.zeg(8, "corine", "gourmet", 55)
			.knip(66, -309.6, 34.2, -723.6, -309.5, 33.3, -725.5)
			.zeg(68, "anthony", "zelf", 70)
			.knip(140, -313.6, 34.2, -723.6, -313.5, 33.3, -725.5)
			.zeg(142, "krijn", "gezellig", 45)
			.knip(190, -310.5, 34.2, -723.4, -310.0, 33.3, -725.5)
			.zeg(192, "rins", "pannetje", 55)
			.deeltjes(250, ParticleTypes.SMOKE, -309.5, 33.6, -726.6, 8, 0.2)
			.geluid(250, SoundEvents.CAMPFIRE_CRACKLE, 1f, 1.4f)
			.anim("anthony", 252, "spring")
			.zeg(252, "anthony", "chef", 60)
			.knip(316, -310.5, 34.2, -731.6, -310.5, 33.3, -728.5)
			.zeg(318, "lin", "gefrituurd", 55)
			.knip(376, -312.5, 34.2, -731.6, -312.5, 33.3, -728.5)
			.zeg(378, "niels", "optijd", 55)
			.knip(436, -312, 34.2, -723.4, -312, 33.3, -725.5)
			.kijk("suus", 436, -311.5, 33.4, -725.5)
			.zeg(438, "suus", "toetje", 70)
			.kijk("joost", 510, -312.5, 33.4, -725.5)
			.zeg(510, "joost", "nogeen", 45)
			.zeg(558, "suus", "ja", 45)
			// de vraag, dan de deur
			.knip(606, -314, 34.2, -731.6, -314.5, 33.3, -728.5)
			.kijk("corine", 606, -314.5, 33.4, -728.5)
			.zeg(608, "corine", "opa", 45)
			.zeg(656, "wijnand", "naam", 35)
			.geluid(696, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 0.4f, 1.6f)
			.geluid(704, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 0.4f, 1.6f)
			.camera(696, -307.4, 35.4, -724, -312, 33, -723)
			.zeg(698, "", "deur", 55)
			.loop("daan", 704, 760, -308.2, 32, -723.4)
			.loop("kim", 706, 762, -308.2, 32, -730.4)
			.loop("finn", 700, 744, -315.0, 32, -730)
			.loop("liv", 702, 750, -308.0, 32, -725)
			.kijk("wijnand", 746, -315, 33, -730)
			.knip(756, -317.2, 33.6, -731.4, -315, 32.6, -730)
			.anim("finn", 758, "spring")
			.zeg(758, "finn", "jochum", 40)
			.zeg(800, "wijnand", "finn", 50)
			.knip(852, -306.2, 33.4, -725.4, -308.0, 32.5, -725)
			.anim("liv", 854, "spring")
			.zeg(854, "liv", "kaas", 50)
			.knip(906, -306.0, 34, -722.4, -308.2, 33, -723.4)
			.zeg(908, "daan", "even", 55)
			.zeg(964, "kim", "kerst", 45)
			// slot
			.camera(1010, -307, 36, -727, -312, 33, -727)
			.zeg(1012, "allen", "vahoeg", 55)
			.springAllen(1014, "finn", "liv", "daan", "kim", "speler")
			.deeltjes(1016, ParticleTypes.HEART, -312, 34, -727, 16, 2.0)
			.geluid(1016, SoundEvents.PLAYER_LEVELUP, 0.7f, 1.4f)
			.zwart(1070, 1086);
		// Runs 1090 ticks under the KERST chapter, the longest of the eight scenes.
		return f.klaar(1090, WinterVerhaal.Hoofdstuk.KERST.id, 12);
	}
}
