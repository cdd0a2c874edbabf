// Stand-in for NeoForge's CustomSkyboxRenderer: only the members that the mod calls.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.joml.Matrix4fc;

/** A dimension's own sky. */
public interface CustomSkyboxRenderer {
    /** Draws the sky; true when it replaces the game's sky, false to let the game draw its own too. */
    boolean renderSky(LevelRenderState level, SkyRenderState sky, Matrix4fc modelViewMatrix, Runnable setupFog);
}
