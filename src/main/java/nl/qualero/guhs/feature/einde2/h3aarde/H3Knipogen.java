/*
 * Plays two short extra scenes, each at most once per player, because every call first checks
 * Cutscenes.gezien; tik adds a position, step and busy check, while sjokkel plays whenever the
 * scene is unseen.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.verhaal.Cutscenes;

/** Knipogen: korte extra scènes die elk maar één keer spelen. */
public final class H3Knipogen {
    private H3Knipogen() {}

    static void tik(final ServerPlayer p, final E2H3Aarde.Stad stad, final int stap) {
        // Only from step 12 on, within 5 blocks of the marker, and only when H3Verloop.vrij allows
        // a scene.
        if (stap > 11 && stad.bij(p, "knipoog_mewtwo_dai_li", 5.0) && !Cutscenes.gezien(p, H3Scenes.KNIPOOG_MEWTWO.id()) && H3Verloop.vrij(p))
            H3Scenes.speel(p, stad, H3Scenes.KNIPOOG_MEWTWO, null);
    }

    static void sjokkel(final ServerPlayer p, final E2H3Aarde.Stad stad) {
        if (!Cutscenes.gezien(p, H3Scenes.KNIPOOG_SJOKKEL.id()))
            H3Scenes.speel(p, stad, H3Scenes.KNIPOOG_SJOKKEL, null);
    }
}
