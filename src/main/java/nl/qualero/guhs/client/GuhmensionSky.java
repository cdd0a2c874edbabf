/*
 * Supplies the sky renderer for a guhmension. renderSky returns false, which leaves the game's own
 * sky in place; subclasses can draw over it after calling super.renderSky.
 */
package nl.qualero.guhs.client;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;

import org.joml.Matrix4fc;

/**
 * De lucht van een guhmensie: de lucht van het spel, waar een guhmensie haar eigen dingen
 * overheen tekent (na {@code super.renderSky}).
 */
public class GuhmensionSky implements CustomSkyboxRenderer {
    /** Laat de lucht van het spel staan (false); subklassen tekenen erover. */
    @Override
    public boolean renderSky(LevelRenderState level, SkyRenderState sky, Matrix4fc modelView, Runnable setupFog) {
        return false;
    }
}
