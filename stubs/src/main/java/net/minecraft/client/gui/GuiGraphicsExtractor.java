// Stand-in for Minecraft's GuiGraphicsExtractor: only the members that the mod calls.
package net.minecraft.client.gui;

import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * What a screen or HUD draws in a frame. Nothing is drawn here: the calls only keep the transform
 * stack and scissor in order, so that what pushes also pops, and the text drawn.
 */
public class GuiGraphicsExtractor {
    private final org.joml.Matrix3x2fStack pose = new org.joml.Matrix3x2fStack(16);
    private final int width;
    private final int height;
    private int scissors;
    private final List<String> drawnText = new java.util.ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public org.joml.Matrix3x2fStack pose() { return pose; }

    /** The text drawn so far, line by line as drawn (the console shows a screen by it). */
    public List<String> drawnText() { return drawnText; }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public void nextStratum() { }

    public void enableScissor(int x0, int y0, int x1, int y1) { scissors++; }

    /**
     * Popping with no scissor pushed is ignored here; Minecraft's scissor stack throws on
     * underflow.
     */
    public void disableScissor() { if (scissors > 0) scissors--; }

    public void fill(int x0, int y0, int x1, int y1, int color) { }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) { }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) { }

    public void outline(int x, int y, int w, int h, int color) { }

    public void hLine(int x0, int x1, int y, int color) { }

    public void vLine(int x, int y0, int y1, int color) { }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) { drawnText.add(text); }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { drawnText.add(text.getString()); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { drawnText.add(text.text()); }

    public void text(Font font, String text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void text(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void centeredText(Font font, String text, int x, int y, int color) { drawnText.add(text); }

    public void centeredText(Font font, Component text, int x, int y, int color) { drawnText.add(text.getString()); }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) { drawnText.add(text.text()); }

    /**
     * Records the whole text as one entry, unwrapped, though Minecraft draws it as wrapped lines.
     */
    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) { drawnText.add(text.getString()); }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color, boolean dropShadow) { drawnText.add(text.getString()); }

    public void item(ItemStack stack, int x, int y) { }

    public void item(ItemStack stack, int x, int y, int seed) { }

    public void fakeItem(ItemStack stack, int x, int y) { }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) { }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, String text) { }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH) { }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH, int color) { }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int uW, int vH, int texW, int texH) { }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int uW, int vH, int texW, int texH, int color) { }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) { }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<?> image, int x, int y) { }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { }

    public void setTooltipForNextFrame(Font font, net.minecraft.world.item.ItemStack stack, int x, int y) { }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<?> image, net.minecraft.world.item.ItemStack stack, int x, int y) { }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) { }

    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) { }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) { }

    public void entity(net.minecraft.client.renderer.entity.state.EntityRenderState state, float scale, org.joml.Vector3f translation,
                       org.joml.Quaternionf rotation, org.joml.Quaternionf cameraRotation, int x0, int y0, int x1, int y1) { }
}
