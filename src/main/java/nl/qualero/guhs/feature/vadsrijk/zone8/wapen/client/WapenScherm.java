/*
 * Runs a drawing screen for a coat of arms that adds a shape picker, a rotating figure of the
 * local player and a horse panel beside the shared canvas. The shape comes from the open payload,
 * and the save and cancel packets both carry its token. Whenever pixels are edited or a shape tile
 * is clicked, the vuil flag is set, and the next extra() call pushes the shape and pixels to
 * WapenCache as a preview for this player. paard() links a preview horse to the player through
 * WapenBotten. removed() stops the preview and undoes that link.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wapen.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhwinter.tekenen.Doel;
import nl.qualero.guhs.feature.guhwinter.tekenen.client.TekenScherm;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.WapenVorm;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.Z8WapenPayloads;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class WapenScherm extends TekenScherm {

    /** Extra breedte voor de vorm-kiezer, het poppetje en het paard. */
    private static final int EXTRA = 84 + 8;
    /** Hoogte van het vak met het poppetje. */
    private static final int PASPOP_H = 92;
    /** Hoogte van het vak met het paard, onder het poppetje. */
    private static final int PAARD_H = 56;

    /**
     * Ordinal of the opening shape, so picking another shape counts as a change even with
     * untouched pixels, and picking the original back undoes that.
     */
    private final int beginVorm;
    private WapenVorm vorm;
    /**
     * Starts true so the first extra() call registers a preview before anything is edited.
     */
    private boolean vuil = true;
    private @Nullable Entity paard;
    /**
     * Makes the horse lookup in paard() succeed at most once per screen, even when it yields no
     * entity, so a missing type is not retried every frame.
     */
    private boolean paardGezocht;

    public WapenScherm(Z8WapenPayloads.Open p, int[] px) {
        super(p.token(), Doel.WAPEN, px, Component.translatable("vadsrijk.z8wapen.scherm.titel"));
        this.beginVorm = p.vorm();
        this.vorm = WapenVorm.van(p.vorm());
    }

    @Override
    protected int extraBreedte() {
        return EXTRA;
    }

    @Override
    protected boolean gewijzigd() {
        return super.gewijzigd() || vorm.ordinal() != beginVorm;
    }

    @Override
    protected void pixelsVeranderd() {
        vuil = true; // het vaandel op het poppetje hangt aan de pixels
    }

    @Override
    protected void verstuur(byte[] pixels) {
        // The shape travels as its ordinal, the same number WapenVorm.van() turns back into a
        // shape.
        ClientPacketDistributor.sendToServer(new Z8WapenPayloads.Opslaan(token, vorm.ordinal(), pixels));
    }

    @Override
    protected void verstuurAnnuleer() {
        ClientPacketDistributor.sendToServer(new Z8WapenPayloads.Annuleer(token));
    }

    @Override
    public void removed() {
        super.removed();
        WapenCache.stopVoorbeeld();
        // Resets both fields that paard() set, so the preview horse's entity id is no longer tied
        // to this player.
        WapenBotten.voorbeeldEntity = Integer.MIN_VALUE;
        WapenBotten.voorbeeldVan = null;
    }

    @Override
    protected void overCanvas(GuiGraphicsExtractor g, int cx, int cy, int s) {
        // per rij de stukken buiten de vorm afdekken.
        for (int y = 0; y < 32; y++) {
            // van is the first column of the current run of outside pixels, or -1 when no run is
            // open. Each run becomes one rectangle instead of one per pixel.
            int van = -1;
            for (int x = 0; x <= 32; x++) {
                // Column 32 counts as inside, so a run reaching the right edge is still closed and
                // filled. For example, outside columns 28 to 31 are filled as a single rectangle
                // when x reaches 32.
                boolean buiten = x < 32 && !vorm.binnen(x, y);
                if (buiten && van < 0) van = x;
                else if (!buiten && van >= 0) {
                    g.fill(cx + van * s, cy + y * s, cx + x * s, cy + (y + 1) * s, 0xB0402030);
                    van = -1;
                }
            }
        }
    }

    @Override
    protected @Nullable Component extra(GuiGraphicsExtractor g, int x, int y, int mx, int my) {
        Minecraft mc = Minecraft.getInstance();
        // If there is no player yet, the flag stays set, and the preview is sent on the first
        // frame that has one.
        if (vuil && mc.player != null) { // het vaandel op de speler
            vuil = false;
            WapenCache.voorbeeld(mc.player.getUUID(), vorm, px);
        }

        Component tip = null;

        // de vorm-kiezer: een rij tegels met elk een schetsje van de vorm.
        WapenVorm[] vormen = WapenVorm.values();
        for (int i = 0; i < vormen.length; i++) {
            // Tiles are 16 wide on a 17-pixel step. klikExtra() uses the same geometry, so a click
            // lands on the tile drawn under it.
            int tx = x + i * 17;
            boolean over = in(mx, my, tx, y, 16, 16);
            tegel(g, tx, y, 16, 16, vorm == vormen[i], over);
            // een klein schetsje van de vorm
            for (int py = 0; py < 12; py++) for (int pxx = 0; pxx < 12; pxx++) {
                // Each of the 12x12 sketch dots samples canvas cell p*32/12 + 1. p = 0 samples 1
                // and p = 11 samples 352/12 + 1 = 30.
                if (vormen[i].binnen(Math.min(31, pxx * 32 / 12 + 1), Math.min(31, py * 32 / 12 + 1)))
                    g.fill(tx + 2 + pxx, y + 2 + py, tx + 3 + pxx, y + 3 + py, 0xFFB03A75);
            }
            // When the mouse is over a tile, tip is set to that shape's name, and it is returned
            // as the hover text.
            if (over) tip = Component.translatable("vadsrijk.z8wapen.vorm." + vormen[i].id());
        }

        // Draaiend poppetje van de speler, daaronder het paard.
        float yaw = System.currentTimeMillis() % 9000 / 9000f * 360f;
        // The figure panel starts 20 pixels below the tile row, below the 16-pixel tiles.
        int px0 = x, py0 = y + 20, px1 = x + 84, py1 = py0 + PASPOP_H;
        g.fill(px0, py0, px1, py1, 0xFFFFE3EF);
        if (mc.player != null) figuur(g, mc.player, px0, py0, px1, py1, 38f, yaw);

        int qy0 = py1 + 4, qy1 = qy0 + PAARD_H;
        Entity eq = paard(mc);
        if (eq != null) {
            g.fill(px0, qy0, px1, qy1, 0xFFFFE3EF);
            // The scale is 40 over the bounding-box height, capped at 22 and never divided by less
            // than 1. A height of 1.6 gives 25, which is capped to 22, and a height of 2.5 gives
            // 16. The extra 90 degrees turns the horse sideways to the player.
            figuur(g, eq, px0, qy0, px1, qy1, Math.min(22f, 40f / Math.max(1f, eq.getBbHeight())), yaw + 90f);
        } else {
            // Geen paard beschikbaar: dan het wapenbeeld zelf tonen.
            int d2 = 48;
            // Centres the 48-pixel image in the 84-wide panel: (84 - 48) / 2 = 18.
            int px2 = px0 + (84 - d2) / 2;
            g.fill(px0, qy0, px1, qy1, 0xFFFFE3EF);
            WapenCache.Beeld b = mc.player == null ? null : WapenCache.beeld(mc.player.getUUID());
            // The full 32x32 image is scaled up to 48x48.
            if (b != null) g.blit(RenderPipelines.GUI_TEXTURED, b.wapen(), px2, qy0 + 4, 0, 0, d2, d2, 32, 32, 32, 32);
        }

        return tip;
    }

    @Override
    protected boolean klikExtra(double mx, double my, int x, int y) {
        for (int i = 0; i < WapenVorm.values().length; i++) {
            // The first tile under the click wins. Setting vuil makes the next frame send the new
            // shape as the preview.
            if (in(mx, my, x + i * 17, y, 16, 16)) {
                vorm = WapenVorm.van(i);
                vuil = true;
                return true;
            }
        }
        return false;
    }

    private @Nullable Entity paard(Minecraft mc) {
        // Without a level or player the search is not marked as done, so a later frame tries
        // again.
        if (!paardGezocht && mc.level != null && mc.player != null) {
            paardGezocht = true;
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Guhs.id("vr_eco_ridderpaard")).orElse(null);
            // When the type is not registered or create returns null, paard stays null and extra()
            // shows the flat image instead.
            paard = type == null ? null : type.create(mc.level, EntitySpawnReason.LOAD);
            if (paard != null) {
                // het voorbeeldpaard koppelen aan de speler, zodat het diens wapen toont.
                WapenBotten.voorbeeldEntity = paard.getId();
                WapenBotten.voorbeeldVan = mc.player.getUUID();
            }
        }
        return paard;
    }

    private static void figuur(GuiGraphicsExtractor g, Entity e, int x1, int y1, int x2, int y2, float scale, float yaw) {
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        // 0.17453292 rad is 10 degrees. The tilt goes into the pose and is also passed as the
        // camera rotation, while the Z half-turn flips the figure for GUI y-down coordinates.
        Quaternionf k = new Quaternionf().rotateX(0.17453292f);
        pose.mul(k);
        EntityRenderState st = Minecraft.getInstance().getEntityRenderDispatcher().extractEntity(e, 1f);
        // Shadows, outline and name tag are removed so that only the body shows in the panel.
        st.shadowPieces.clear();
        st.outlineColor = 0;
        st.nameTag = null;
        if (st instanceof LivingEntityRenderState ls) {
            // At yaw 0 the body faces the viewer. With head yaw and pitch zeroed, the head turns
            // along with the body.
            ls.bodyRot = 180f + yaw;
            ls.yRot = 0f;
            ls.xRot = 0f;
        }
        // The scissor clips the figure to its own panel, so a large entity cannot paint over the
        // neighbouring panel.
        g.enableScissor(x1, y1, x2, y2);
        // Lifting by half the bounding-box height plus 0.06 centres the entity on its panel.
        g.entity(st, scale, new Vector3f(0f, e.getBbHeight() / 2f + 0.06f, 0f), pose, k, x1, y1, x2, y2);
        g.disableScissor();
    }
}
