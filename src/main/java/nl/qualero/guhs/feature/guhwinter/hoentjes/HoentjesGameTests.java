package nl.qualero.guhs.feature.guhwinter.hoentjes;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhDex;

/** Game tests voor de hoentjes-scène: beide soorten verschijnen, steken over en verdwijnen. */
public class HoentjesGameTests {

    private static final String WEI = "waterdiertjes_test_wei";
    private static final String BATCH = "hoentjes";

    @GuhTest(template = WEI, batch = BATCH, timeoutTicks = 800)
    public static void hoentjesSceneOversteken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Twee banen, elk richting +x, zodat de test weet waar 'oversteken' eindigt.
        Vec3 a1 = helper.absoluteVec(new Vec3(1.5, 2, 4.5));
        Vec3 b1 = helper.absoluteVec(new Vec3(12.5, 2, 4.5));
        Vec3 a2 = helper.absoluteVec(new Vec3(1.5, 2, 9.5));
        Vec3 b2 = helper.absoluteVec(new Vec3(12.5, 2, 9.5));
        Hoentje water = GuhwinterHoentjes.spawnScene(level, "waterhoen", a1, b1);
        // A different spelling than the command suggests; the assertion below requires an
        // AlpinehoenEntity.
        Hoentje alpine = GuhwinterHoentjes.spawnScene(level, "alpine hoentje", a2, b2);
        helper.assertTrue(water instanceof WaterhoenEntity && alpine instanceof AlpinehoenEntity,
                "both soorten spawn");
        // An unknown soort must not spawn anything.
        helper.assertTrue(GuhwinterHoentjes.spawnScene(level, "kip", a1, b1) == null,
                "an unknown soort gives null");
        // Een scène-hoentje wordt niet opgeslagen, is onkwetsbaar en despawnt niet op afstand.
        helper.assertTrue(water.isScene() && !water.shouldBeSaved() && water.isInvulnerable()
                        && !water.removeWhenFarAway(1_000_000.0),
                "a scene hoentje is never saved, can't be hurt and doesn't despawn mid-scene");
        // Twee extra dierenpagina's, die niet meetellen.
        helper.assertTrue(GuhDex.EXTRA.containsAll(GuhwinterHoentjes.PAGINAS)
                        && GuhwinterHoentjes.PAGINAS.stream().allMatch(GuhDex::isCreaturePage)
                        && GuhwinterHoentjes.PAGINAS.stream().noneMatch(GuhDex.TELLEND::contains),
                "two bonus creature pages");
        // We houden de verst bereikte x-afstand van elk dier bij; meer dan 9 blokken telt als overgestoken.
        double[] verst = {0, 0};
        // Tracks only while alive, so the last value is from just before the poof.
        helper.onEachTick(() -> {
            if (water.isAlive()) {
                verst[0] = Math.max(verst[0], water.getX() - a1.x);
            }
            if (alpine.isAlive()) {
                verst[1] = Math.max(verst[1], alpine.getX() - a2.x);
            }
        });
        // Checked every tick until it passes or 800 ticks run out; each 11-block lane has a scene
        // limit of 200 + 11 * 20 / 0.12 = 2033 ticks, so a timed-out scene fails here.
        helper.succeedWhen(() -> helper.assertTrue(
                water.isRemoved() && alpine.isRemoved() && verst[0] > 9 && verst[1] > 9,
                "both crossed (" + verst[0] + ", " + verst[1] + ") and vanished"));
    }
}
