/*
 * Helpers for Guhpixel game tests. gebied makes the test's bounds count as Guhpixel, and speler
 * creates a mock player in survival. klaar stops that player's session, takes the bounds away
 * again and removes the player. gebied should run before a session starts, and klaar at the end.
 */
package nl.qualero.guhs.feature.guhpixel;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.gametest.GuhMockPlayer;

/** Hulp voor de Guhpixel-tests: het testgebied geldt als Guhpixel, een testspeler, en het einde van een ronde. */
public final class PxTest {

    private PxTest() {}

    /** Laat het gebied van deze test als Guhpixel gelden, tot {@link #klaar}. */
    public static void gebied(GameTestHelper helper) {
        AABB doos = helper.getBounds();
        // The check means a second call adds the box only once, so the single remove in klaar
        // clears it.
        if (!Guhpixel.TEST_GEBIEDEN.contains(doos)) Guhpixel.TEST_GEBIEDEN.add(doos);
    }

    /** Een testspeler in overleven, in het testgebied. */
    public static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /** Rondt de ronde van deze speler af en haalt de testspeler weg. */
    public static void klaar(GameTestHelper helper, ServerPlayer p) {
        // A player who is in no session is skipped, and the cleanup still runs.
        Sessie s = Sessies.van(p);
        if (s != null) s.stop();
        Guhpixel.TEST_GEBIEDEN.remove(helper.getBounds());
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }
}
