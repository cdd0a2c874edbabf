/*
 * Builds and registers one cutscene in which a balloon rises with the player and the werktuigguh,
 * flies to a camp of NPCs and ends high above it. Positions near the balloon are fixed scene
 * coordinates, while the camp actors are computed from named places relative to a balloon anchor,
 * with hardcoded offsets as a fallback. The Cutscene builder chain keys every actor move, camera
 * shot, line of speech, sound and particle burst to a tick, and registreer() runs when the static
 * field is initialised, so calling laad() is enough to register the scene. The phases are
 * preparation up to tick 120, the rise to 290, the flight to 500, the camp's reaction, and a fade
 * to black from 850 to 870.
 */
package nl.qualero.guhs.feature.einde2.ballon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * De vredesballon-cutscene: de ballon stijgt op met de speler en de werktuigguh, vliegt naar het team van
 * Aang en eindigt hoog boven hun kamp.
 */
public final class BallonScene {
    private BallonScene() {}

    /** Startplek van de ballon. */
    static final Vec3 BALLON = new Vec3(12.5, 2.0, 12.5);
    /** Hoeveel de ballon bij het opstijgen omhoog gaat. */
    static final double OP = 26.0;
    /** De speler onder de ballon. */
    static final Vec3 SPELER = new Vec3(11.0, 3.0, 14.6);
    /** De werktuigguh naast de speler. */
    static final Vec3 WERKTUIGGUH = new Vec3(14.0, 3.0, 14.6);

    // ── acteurs in het kamp, relatief aan het vredesballon-anker ──
    static final Vec3 AANG = rel("team_aang", -64.0, -8.0, 54.0);
    /**
     * Like AANG, these are resolved in declaration order during class initialisation, so BOVEN
     * below can read AANG because AANG is already set.
     */
    static final Vec3 KATARA = rel("team_katara", -58.0, -8.0, 54.0);
    static final Vec3 SOKKA = rel("team_sokka", -60.0, -8.0, 57.0);
    static final Vec3 TOPH = rel("team_toph", -62.0, -8.0, 57.0);
    static final Vec3 ZUKA = rel("team_zuka", -60.0, -8.0, 52.0);
    static final Vec3 MOMO = rel("team_momo", -62.0, -8.0, 52.0);
    static final Vec3 APPA = rel("appa_kamp", -70.0, -8.0, 60.0);

    /** Waar de ballon na de vlucht boven het kamp hangt. */
    static final Vec3 BOVEN = new Vec3(AANG.x + 3.0, AANG.y + 24.0, AANG.z - 4.0);

    /**
     * Phase boundaries in ticks: the rise takes 170 ticks (8.5 s at 20 ticks per second) to climb
     * OP blocks, and the flight takes 210 ticks.
     */
    private static final int OPSTIJG = 120;
    private static final int OPSTIJG_KLAAR = 290;
    private static final int VLUCHT_KLAAR = 500;

    /**
     * Ticks in the chain count from the start of the scene, and duur(870) matches the end of the
     * last zwart(850, 870). The player and the werktuigguh keep their offset from the balloon in
     * both moves. During the rise all three get +26 in y, and during the flight each target is
     * BOVEN plus its offset: SPELER - BALLON = (-1.5, 1.0, 2.1), so the player ends 1.5 west of, 1
     * above and 2.1 south of the balloon.
     */
    public static final Cutscene VREDESBALLON = Cutscene.maak("einde2_trap5_ballon_vredesballon")
            .bij("vredesballon").duur(870).verbergEcht(110)
            .acteur("ballon", E2BallonFeature.VREDESBALLON_ACTEUR, BALLON, 0)
            .speler(SPELER, 0)
            .npc("werktuigguh", GuhNpcEntity.Kind.WERKTUIGGUH, WERKTUIGGUH, 0)
            .npc("aang", GuhNpcEntity.Kind.AANG_GUH, AANG, -90)
            .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, KATARA, 90)
            .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, SOKKA, 180)
            .npc("toph", GuhNpcEntity.Kind.TOPH_GUH, TOPH, 180)
            .npc("zuka", GuhNpcEntity.Kind.ZUKA_VUURHEER, ZUKA, 0)
            .acteur("momo", E2AppaFeature.MOMO_GUH, MOMO, 0)
            .acteur("appa", E2AppaFeature.APPA_GUH, APPA, 135)
            .zwart(0, 16)
            .camera(0, v(23, 1.6, 27), v(12.5, 9, 12.5))
            .camera(60, v(21, 2.0, 25), v(12.5, 10, 12.5))

            // ── de werktuigguh is klaar, de brander gaat aan ──
            .zeg(12, "werktuigguh", "klaar", 50)
            .animatie("werktuigguh", 14, "eureka")
            .geluid(60, () -> SoundEvents.FIRECHARGE_USE, 1f, 0.7f)
            .geluid(64, () -> SoundEvents.BLAZE_SHOOT, 0.6f, 0.6f)
            .deeltjes(60, ParticleTypes.FLAME, v(12.5, 14, 12.5), 40, 0.6)
            .deeltjes(64, ParticleTypes.LARGE_SMOKE, v(12.5, 16, 12.5), 12, 1.0)
            .cameraKnip(62, v(7, 2.2, 22), v(12.5, 30, 12.5))
            .camera(118, v(6.5, 2.4, 21), v(12.5, 33, 12.5))
            .zeg(66, "", "loeit", 50)
            .deeltjes(90, ParticleTypes.END_ROD, v(7.5, 33, 12.5), 20, 1.2)
            .deeltjes(90, ParticleTypes.END_ROD, v(17.5, 33, 12.5), 20, 1.2)

            // ── opstijgen ──
            .loop("ballon", OPSTIJG, OPSTIJG_KLAAR, BALLON.add(0, OP, 0))
            .loop("speler", OPSTIJG, OPSTIJG_KLAAR, SPELER.add(0, OP, 0))
            .loop("werktuigguh", OPSTIJG, OPSTIJG_KLAAR, WERKTUIGGUH.add(0, OP, 0))
            .cameraKnipVolgt(120, v(22, 1.6, 27), "ballon")
            .cameraVolgt(290, v(30, 18, 36), "ballon")
            .schud(120, 0.4f, 10)
            .geluid(120, () -> SoundEvents.FIRECHARGE_USE, 1f, 0.5f)
            .geluid(124, () -> SoundEvents.WOOL_PLACE, 1f, 0.5f)
            .deeltjes(120, ParticleTypes.CLOUD, v(12.5, 0.5, 12.5), 60, 4.0)
            .zeg(170, "werktuigguh", "vroeger", 50)
            .animatie("werktuigguh", 172, "praat")

            // ── de vlucht naar het kamp ──
            .loop("ballon", OPSTIJG_KLAAR, VLUCHT_KLAAR, BOVEN)
            .loop("speler", OPSTIJG_KLAAR, VLUCHT_KLAAR, BOVEN.add(SPELER.subtract(BALLON)))
            .loop("werktuigguh", OPSTIJG_KLAAR, VLUCHT_KLAAR, BOVEN.add(WERKTUIGGUH.subtract(BALLON)))
            .cameraKnipVolgt(290, v(-10, 40, 95), "ballon")
            .cameraVolgt(500, v(-35, 28, 92), "ballon")
            .zeg(300, "", "luiken", 50)
            .animatie("ballon", 340, "strooi")
            .geluid(340, () -> SoundEvents.BUNDLE_DROP_CONTENTS, 1f, 0.9f)
            .geluid(344, () -> SoundEvents.PLAYER_LEVELUP, 0.5f, 1.6f)

            // ── het team ziet de ballon ──
            .cameraKnipVolgt(500, AANG.add(9, 1.4, 8), "ballon")
            .camera(718, AANG.add(7, 1.8, 10), BOVEN.add(0, 4, 0))
            .deeltjes(502, ParticleTypes.HAPPY_VILLAGER, AANG.add(3, 1.5, 0), 40, 3.0)
            .zeg(506, "aang", "regen", 40)
            .animatie("aang", 506, "spring")
            .kijk("aang", 506, BOVEN)
            .kijk("katara", 506, BOVEN)
            .kijk("sokka", 520, BOVEN)
            .kijk("toph", 520, AANG)
            .kijk("zuka", 520, BOVEN)
            .geluid(506, () -> SoundEvents.PLAYER_LEVELUP, 0.6f, 1.3f)
            .zeg(556, "sokka", "sokka", 45)
            .animatie("sokka", 556, "spring")
            .loop("momo", 556, 600, SOKKA.add(1.2, 0, -0.4))
            .zeg(610, "toph", "toph", 45)
            .zeg(664, "zuka", "zuka", 45)
            .deeltjes(664, ParticleTypes.HAPPY_VILLAGER, ZUKA.add(0, 2, 0), 12, 0.6)

            // ── slot ──
            .cameraKnipVolgt(720, BOVEN.add(WERKTUIGGUH.subtract(BALLON)).add(4.5, 1.8, 6.5), "werktuigguh")
            .zeg(726, "werktuigguh", "slot", 50)
            .animatie("werktuigguh", 728, "praat")
            .cameraKnip(790, BOVEN.add(16, 10, 28), BOVEN.add(0, 14, 0))
            .camera(868, BOVEN.add(34, 20, 58), BOVEN.add(0, 16, 0))
            .zeg(796, "", "einde", 50)
            .zwart(850, 870)
            .registreer();

    private static Vec3 v(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    /** Positie van een plek relatief aan het vredesballon-anker, met de gegeven waarden als terugval. */
    private static Vec3 rel(String id, double fbx, double fby, double fbz) {
        // Both places are looked up in the same area, and the result is the camp spot's block
        // offset from the anchor, so the camp actors share the anchor's frame with the rest of the
        // scene.
        Plekken.Plek p = Plekken.plek("zuidelijke_luchttempel", id);
        Plekken.Plek a = Plekken.plek("zuidelijke_luchttempel", "vredesballon_anker");
        // If either place is unknown, the hardcoded values are used with the same +0.5 as the
        // computed path. For example, AANG falls back to (-63.5, -8.0, 54.5).
        if (p == null || a == null) return new Vec3(fbx + 0.5, fby, fbz + 0.5);
        BlockPos d = p.pos().subtract(a.pos());
        // The +0.5 centres the actor on its block in x and z, while y stays at the block's base.
        return new Vec3(d.getX() + 0.5, d.getY(), d.getZ() + 0.5);
    }

    /** Laadt de klasse, zodat de cutscene geregistreerd wordt. */
    static void laad() {
    }
}
