/*
 * Shows a screen for choosing a starter: the constructor reads the colour ids from the data's
 * "starters" list, and the first draw after a level exists builds one preview entity per colour.
 * Each draw prints a wrapped question and an italic joke line, then puts one card per colour side
 * by side, each with a spinning preview, a bold name, a wrapped description and a choose button.
 * The button sends "kies" with the colour id. Previews are kept for the life of the screen and are
 * indexed in step with the starters list.
 */
package nl.qualero.guhs.feature.vadsrijk.economie.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** De keuze van een starter-pluimguh: per kleur een kaart met een draaiend voorbeeld,
 *  een naam, een korte uitleg en een kies-knop. */
public class StarterScherm extends EcoScherm {

    /**
     * The order here sets the card order, and voorbeelden runs parallel to it, index for index.
     */
    private final List<RijdierSoort.PluimKleur> starters = new ArrayList<>();
    private final List<RijdierEntity> voorbeelden = new ArrayList<>();

    public StarterScherm(CompoundTag data, List<ItemStack> items) {
        super("starter", Component.translatable("vadsrijk.economie.starter.titel"), data, items, 360, 250);
        ListTag l = data.getListOrEmpty("starters");
        // An entry that cannot be read as a string falls back to "roze", so the list always has
        // one colour per entry.
        for (int i = 0; i < l.size(); i++) starters.add(RijdierSoort.PluimKleur.van(l.getStringOr(i, "roze")));
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
        Minecraft mc = Minecraft.getInstance();
        // Runs only once, when the first frame with a loaded level is drawn; with no starters the
        // list stays empty and this check repeats each frame.
        if (voorbeelden.isEmpty() && mc.level != null) {
            for (RijdierSoort.PluimKleur k : starters) {
                RijdierEntity e = EcoSpul.type(RijdierSoort.PLUIMGUH).create(mc.level, EntitySpawnReason.LOAD);
                if (e != null) {
                    e.voorbeeld = true;
                    e.zetKleur(k); // elk voorbeeld in de kleur van zijn optie
                }
                // A failed create still adds null, so preview i keeps matching starter i.
                voorbeelden.add(e);
            }
        }
        int ky = top + 22;
        for (FormattedCharSequence r : font.split(Component.translatable("vadsrijk.economie.starter.vraag"), w - 16)) {
            g.centeredText(font, r, left + w / 2, ky, 0xFF4A1E46);
            ky += 10;
        }
        for (FormattedCharSequence r : font.split(Component.translatable("vadsrijk.economie.starter.grapje").withStyle(ChatFormatting.ITALIC), w - 16)) {
            g.centeredText(font, r, left + w / 2, ky, 0xFF8A5A84);
            ky += 10;
        }

        // n is clamped to 1 so an empty list cannot divide by zero. For example, w=360 with 3
        // starters gives (360-16-16)/3 = 109 pixels per card with 8-pixel gaps.
        int n = Math.max(1, starters.size()), kw = (w - 16 - (n - 1) * 8) / n;
        for (int i = 0; i < starters.size(); i++) {
            RijdierSoort.PluimKleur k = starters.get(i);
            int x = left + 8 + i * (kw + 8), y = top + 66;
            boolean hover = binnen(mx, my, x, y, kw, 168);
            g.fill(x, y, x + kw, y + 168, hover ? 0xFFFF5FAF : 0xFFF0B8D8);
            g.fill(x + 1, y + 1, x + kw - 1, y + 167, 0xFFFFF8FC);
            // A 5-pixel strip at the top of the card in the option's own colour.
            g.fill(x + 1, y + 1, x + kw - 1, y + 6, k.kleur);

            RijdierEntity e = i < voorbeelden.size() ? voorbeelden.get(i) : null;
            if (e != null) teken(g, e, x + 2, y + 6, x + kw - 2, y + 96, i);

            g.centeredText(font, Component.translatable(k.naamKey()).withStyle(ChatFormatting.BOLD), x + kw / 2, y + 100, 0xFF4A1E46);
            int ty = y + 112;
            for (FormattedCharSequence r : font.split(Component.translatable("vadsrijk.economie.starter.over." + k.id()), kw - 10)) {
                g.text(font, r, x + 5, ty, 0xFF8A5A84, false);
                ty += 9;
            }
            // The lambda captures k, so each card's button sends its own colour id.
            knop(g, mx, my, x + 6, y + 144, kw - 12, 18, Component.translatable("vadsrijk.economie.starter.kies"), true, () -> {
                CompoundTag a = new CompoundTag();
                a.putString("kleur", k.id());
                doe("kies", a);
            });
        }
    }

    private void teken(GuiGraphicsExtractor g, RijdierEntity e, int x1, int y1, int x2, int y2, int i) {
        Minecraft mc = Minecraft.getInstance();
        g.enableScissor(x1, y1, x2, y2);
        // Uses the entity height padded by 20%, but never less than 1.2, so very small models are
        // not blown up.
        float hoog = Math.max(1.2f, e.getBbHeight() * 1.2f);
        // The scale fits 66% of the box height, capped by 70% of half the box width. Example: a
        // 90-high, 105-wide box with height 1.0 gives min(59.4/1.2, 36.75) = 36.75.
        float schaal = Math.min((y2 - y1) * 0.66f / hoog, (x2 - x1) * 0.7f / 2f);
        // One full turn every 10 seconds; each card is offset by 1500 ms (54 degrees), so the
        // previews spin out of phase.
        float yaw = ((System.currentTimeMillis() + i * 1500L) % 10000) / 10000f * 360f;
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        // Tilts the view by pi/15 (12 degrees) so the model is seen slightly from above.
        Quaternionf camera = new Quaternionf().rotateX(0.20943952f);
        pose.mul(camera);
        e.yBodyRot = 180f + yaw;
        // Current and previous rotations are set equal so interpolation cannot blend toward an
        // older angle.
        e.yBodyRotO = e.yBodyRot;
        e.setYRot(180f + yaw);
        e.yRotO = e.getYRot();
        e.yHeadRot = e.getYRot();
        e.yHeadRotO = e.getYRot();
        EntityRenderState state = mc.getEntityRenderDispatcher().extractEntity(e, 1.0f);
        // Drops the shadow and the outline so only the model shows on the card.
        state.shadowPieces.clear();
        state.outlineColor = 0;
        float ms = menuSchaal;
        // The render scale and the box bounds are multiplied by menuSchaal, while the scissor
        // above uses the unscaled box; the offset lifts the model by half its height plus
        // 4/schaal.
        g.entity(state, schaal * ms, new Vector3f(0f, hoog * 0.5f + 4f / schaal, 0f), pose, camera,
                Math.round(x1 * ms), Math.round(y1 * ms), Math.round(x2 * ms), Math.round(y2 * ms));
        g.disableScissor();
    }
}
