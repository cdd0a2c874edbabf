package nl.qualero.guhs.feature.einde2.geestenwereld.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SkyDraw;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * De Geestenwereld-hemel: twee verschuivende texturelagen op een kubus rond
 * de camera.
 */
public class E2GeestenwereldSky implements CustomSkyboxRenderer {

  /** Texturen voor de twee hemellagen. */
  private static final Identifier LUCHT =
      Guhs.id("textures/environment/geestenwereld_lucht.png");
  /**
   * Both textures are drawn over the same cube; this second one goes on top as a partly
   * transparent layer.
   */
  private static final Identifier NOORDERLICHT =
      Guhs.id("textures/environment/geestenwereld_noorderlicht.png");

  @Override
  public boolean renderSky(
      LevelRenderState levelRenderState, SkyRenderState skyRenderState, Matrix4fc modelViewMatrix, Runnable setupFog) {
    // Game ticks plus the partial tick give a continuous time, so the drift moves smoothly between
    // ticks instead of stepping once per tick.
    final float t = Minecraft.getInstance().getDeltaTracker()
        .getGameTimeDeltaPartialTick(false) + levelRenderState.gameTime;

    // Twee lagen: de lucht drijft langzaam, het noorderlicht sneller en in
    // tegengestelde richting, half doorzichtig.
    laag(LUCHT, 2.0F, t * 0.00012F, 0xFFFFFFFF, modelViewMatrix, "Geestenwereld sky");
    // Drawn after the sky layer so it lies on top. Alpha 0xE0 is 224 of 255, about 88% opaque.
    // After 10000 ticks the sky has shifted 1.2 in U and this layer -3.5.
    laag(NOORDERLICHT, 1.5F, -t * 0.00035F, 0xE0FFFFFF, modelViewMatrix, "Geestenwereld northern lights");

    // Returning true stops the vanilla sky from drawing as well.
    return true; // eigen hemel; vanille-hemel overslaan
  }

  /**
   * Tekent één texturelaag op de zes vlakken van een kubus, met horizontale
   * drift van de U-coördinaat.
   */
  private static void laag(
      Identifier texture, float schaal, float drift, int kleur, Matrix4fc modelViewMatrix, String label) {
    BufferBuilder b = Tesselator.getInstance()
        .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

    // Face 0 is the quad at y = -100. The rotations carry that same quad to the other five faces:
    // X by ±90° and 180°, and Z by ±90°.
    for (int m = 0; m < 6; m++) {
      Matrix4f matrix = new Matrix4f();
      switch (m) {
        case 1 -> matrix.rotationX(1.5707964F);
        case 2 -> matrix.rotationX(-1.5707964F);
        case 3 -> matrix.rotationX(3.1415927F);
        case 4 -> matrix.rotationZ(1.5707964F);
        case 5 -> matrix.rotationZ(-1.5707964F);
        default -> {
        }
      }

      // Elk zijvlak krijgt een eigen U-verschuiving, zodat de vlakken niet
      // gelijk lopen.
      final float u0 = drift + m * 0.37F;
      // U runs from u0 to u0 + schaal and V from 0 to schaal, so schaal is how much texture one
      // face spans.
      b.addVertex(matrix, -100, -100, -100).setUv(u0, 0).setColor(kleur);
      b.addVertex(matrix, -100, -100, 100).setUv(u0, schaal).setColor(kleur);
      b.addVertex(matrix, 100, -100, 100).setUv(u0 + schaal, schaal).setColor(kleur);
      b.addVertex(matrix, 100, -100, -100).setUv(u0 + schaal, 0).setColor(kleur);
    }

    // Each layer is one draw call holding all 24 vertices. The buffer is never empty, so
    // buildOrThrow does not throw here.
    SkyDraw.drawNow(label,
        RenderPipelines.END_SKY, b.buildOrThrow(),
        SkyDraw.texture(texture),
        SkyDraw.white(1.0F), modelViewMatrix);
  }
}
