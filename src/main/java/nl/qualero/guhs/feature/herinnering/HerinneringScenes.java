/*
 * Builds the three memory cutscenes as static constants with the Cutscene builder, each ending in
 * registreer, so loading the class registers them all. Every step's first number is a moment
 * within duur, and the positions are relative to the anchor that HerinneringBellen passes when a
 * bubble plays its film. Lines use keys k1–k6, b1–b6 and s1–s7, with an empty speaker for lines
 * nobody speaks on screen. The stars film turns its camera towards targets high above and behind
 * the anchor, such as (0.5, 10, -10), where its END_ROD particles appear, and hard-cuts at 280 and
 * 425. Calling the empty laad is enough to trigger this initialisation.
 */
package nl.qualero.guhs.feature.herinnering;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * De drie herinneringsfilmpjes, met snoes in de hoofdrol.
 */
public final class HerinneringScenes {

	// ── De knabbel ───────────────────────────────────────────────────────────────────────

	public static final Cutscene KNABBEL = Cutscene.maak("herinnering_knabbel")
			.duur(440).verbergEcht(4)
			.npc("snoes", GuhNpcEntity.Kind.SNOES, new Vec3(3.5, 0, 0.5), 90)
			.zwart(0, 12)
			.camera(0, new Vec3(-2.5, 1.6, 4.5), new Vec3(1.5, 0.5, 0.5))
			.camera(430, new Vec3(-1.5, 1.2, 3.0), new Vec3(1, 0.4, 0.5))
			.zeg(20, "", "k1", 60)
			.zeg(85, "", "k2", 60)
			.loop("snoes", 120, 170, new Vec3(1.5, 0, 0.5))
			.zeg(150, "snoes", "k3", 60)
			.zeg(215, "", "k4", 70)
			.zeg(290, "snoes", "k5", 40)
			.deeltjes(292, ParticleTypes.HAPPY_VILLAGER, new Vec3(1, 0.8, 0.5), 14, 0.6)
			.zeg(335, "", "k6", 95)
			.registreer();

	// ── De Blub ──────────────────────────────────────────────────────────────────────────

	public static final Cutscene BLUB = Cutscene.maak("herinnering_blub")
			.duur(490).verbergEcht(5)
			.npc("snoes", GuhNpcEntity.Kind.SNOES, new Vec3(0.5, 0.45, 0.5), 0)
			.acteur("blub", BlubFeature.BLUBGUH, new Vec3(-0.5, 0, -3.5), 0, HerinneringScenes::blubje)
			.zwart(0, 20)
			.camera(0, new Vec3(2.5, 2.2, -2.5), new Vec3(0, 0.5, 0.5))
			.camera(480, new Vec3(1.8, 1.5, -1.8), new Vec3(0, 0.4, 0.5))
			.zeg(25, "", "b1", 70)
			.zeg(105, "snoes", "b2", 70)
			.loop("blub", 150, 200, new Vec3(-0.5, 0, 0.5))
			.zeg(180, "", "b3", 70)
			.zeg(255, "blub", "b4", 30)
			.deeltjes(260, ParticleTypes.HEART, new Vec3(-0.2, 1.0, 0.5), 8, 0.4)
			.zeg(295, "", "b5", 80)
			.zeg(385, "", "b6", 95)
			.deeltjes(390, ParticleTypes.END_ROD, new Vec3(0.2, 1.2, 0.5), 6, 0.3)
			.registreer();

	// ── De sterren ───────────────────────────────────────────────────────────────────────

	public static final Cutscene STERREN = Cutscene.maak("herinnering_sterren")
			.duur(540).verbergEcht(4)
			.npc("snoes", GuhNpcEntity.Kind.SNOES, new Vec3(0.5, 0, 1.5), 180)
			.zwart(0, 15)
			.camera(0, new Vec3(2.5, 1.4, 4.5), new Vec3(0.5, 6, -8))
			.camera(260, new Vec3(1.5, 1.0, 3.0), new Vec3(0.5, 10, -10))
			.zeg(20, "", "s1", 70)
			.zeg(95, "snoes", "s2", 60)
			.zeg(165, "", "s3", 70)
			.deeltjes(170, ParticleTypes.END_ROD, new Vec3(0.5, 14, -14), 30, 3.0)
			.zeg(240, "snoes", "s4", 70)
			.cameraKnip(280, new Vec3(0.5, 1.6, -1.5), new Vec3(0.5, 0.6, 1.5))
			.camera(420, new Vec3(1.2, 1.4, -1.0), new Vec3(0.5, 0.6, 1.5))
			.zeg(290, "", "s5", 50)
			.deeltjes(300, ParticleTypes.END_ROD, new Vec3(0.5, 12, -12), 20, 2.0)
			.zeg(345, "snoes", "s6", 70)
			.cameraKnip(425, new Vec3(3.5, 2.0, 5.0), new Vec3(0.5, 8, -10))
			.camera(535, new Vec3(4.0, 2.5, 6.0), new Vec3(0.5, 12, -12))
			.zeg(425, "", "s7", 105)
			.registreer();

	/**
	 * Same three films as HerinneringBellen.BELLEN and in the same order; the game test expects
	 * exactly three.
	 */
	public static final List<Cutscene> ALLE = List.of(KNABBEL, BLUB, STERREN);

	/** Begin-NBT van de Blub-acteur in het Blub-filmpje. */
	private static void blubje(CompoundTag tag) {
		// Fixed start values for the Blub actor, handed to acteur in the Blub film, so it always
		// begins as a blue Blub with meter 30, tint 0 and size 1.0.
		tag.putString("BlubSoort", "blauw");
		tag.putInt("Meter", 30);
		tag.putInt("Tint", 0);
		tag.putFloat("Grootte", 1.0f);
	}

	/**
	 * Holder of constants only; it cannot be instantiated.
	 */
	private HerinneringScenes() {
	}

	/** Forceert de class-laad (en dus de registraties). */
	static void laad() {
	}
}
