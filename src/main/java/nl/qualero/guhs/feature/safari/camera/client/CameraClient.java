/*
 * Gives the player client-side feedback when the camera takes a photo. init registers a scope
 * overlay for both camera items and a GUI layer drawn above everything else, and it assigns client
 * functions to static hooks in other classes. When a photo result arrives through the payload
 * receiver, uitslag stores it, sets two deadlines in game time and plays sounds. teken then reads
 * that shared state on every frame to fade a white flash and to show the result strip until the
 * deadlines pass. Nothing is drawn until the first result has arrived.
 */
package nl.qualero.guhs.feature.safari.camera.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.safari.camera.CameraFeature;
import nl.qualero.guhs.feature.safari.camera.CameraPayloads;
import nl.qualero.guhs.feature.safari.camera.Foto;
import nl.qualero.guhs.feature.safari.camera.Lokaal;
import nl.qualero.guhs.feature.safari.quests.SafariQuests;
import nl.qualero.guhs.feature.safari.spullen.SafariGeluid;

/**
 * Cliënt-helft van de camera: de zoeker bij het kijken door de camera, de korte witte flits
 * op het moment van de foto, en de strook bovenaan met sterren plus het onderschrift.
 */
public final class CameraClient {

    /** Zoekertextuur die over het beeld ligt bij het kijken door de camera. */
    static final Identifier ZOEKER = Guhs.id("textures/misc/safari_zoeker.png");

    /** Duur van de flits, in ticks. */
    private static final int FLITS = 8;
    /** Hoe lang de strook met sterren blijft staan, in ticks. */
    private static final int KAART = 90;

    /**
     * These are game-time ticks at which the flash and the strip end. The starting value of -1
     * only applies before the first result, and teken returns early in that case anyway.
     */
    private static long flitsTot = -1;
    private static long kaartTot = -1;
    /**
     * This is the most recent result. teken returns without drawing while it is still null.
     */
    private static CameraPayloads.Uitslag laatste;

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterClientExtensionsEvent event) -> event.registerItem(new IClientItemExtensions() {
            @Override
            public Identifier getScopeOverlayTexture(ItemStack stack) {
                return ZOEKER;
            }
        }, CameraFeature.CAMERA.get(), SafariQuests.GOUDEN_SAFARICAMERA.get()));
        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAboveAll(Guhs.id("safari_camera"), CameraClient::teken));
        // These three assignments hand client-only behaviour to shared classes: the payload
        // receiver, the local player's UUID (null when there is no player) and translation-key
        // lookup.
        CameraPayloads.ontvanger = CameraClient::uitslag;
        Lokaal.bron = () -> Minecraft.getInstance().player == null
                ? null : Minecraft.getInstance().player.getUUID();
        Foto.Teksten.bestaat = I18n::exists;
    }

    /**
     * Without a level the result is dropped and nothing changes. Otherwise both deadlines count
     * from the current tick; for example, at tick 1000 the flash ends at 1008 and the strip at
     * 1090.
     */
    private static void uitslag(CameraPayloads.Uitslag u) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        long nu = mc.level.getGameTime();
        flitsTot = nu + FLITS;
        kaartTot = nu + KAART;
        laatste = u;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SafariGeluid.CAMERA.get(), 1.0F, 0.9F));
        // The extra chime plays only for a non-empty photo whose stars beat the previous score.
        // The chime's pitch rises with the stars: 3 stars gives 1.0 + 0.6 = 1.6.
        if (!u.foto().isEmpty() && u.foto().getIntOr("Sterren", 1) > u.vorige()) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME.value(),
                    1.0F + 0.2F * u.foto().getIntOr("Sterren", 1), 0.6F));
        }
        SafariDexTab.vernieuwd();
    }

    private static void teken(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || laatste == null) {
            return;
        }
        long nu = mc.level.getGameTime();
        float pt = delta.getGameTimeDeltaPartialTick(false);

        if (nu < flitsTot) {
            // a is the fraction of the flash still remaining, including the partial tick. For
            // example, with flitsTot 1008, nu 1004 and pt 0.5, a is 3.5/8 = 0.4375 and alpha is
            // 96. The clamp caps alpha at 220, and the alpha byte is shifted into the top of
            // white.
            float a = (flitsTot - nu - pt) / FLITS;
            int alpha = (int) (Math.max(0.0F, Math.min(1.0F, a)) * 220);
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), (alpha << 24) | 0xFFFFFF);
        }

        if (nu < kaartTot && !mc.options.hideGui) {
            Font font = mc.font;
            CompoundTag f = laatste.foto();
            int w = 220;
            // An empty photo gets a single-line strip of height 22. Otherwise the base height is
            // 46, plus 10 for coins and 10 for missions, so a photo with both is 66 high.
            int h = f.isEmpty() ? 22 : 46 + (laatste.munten() > 0 ? 10 : 0) + (laatste.missies() > 0 ? 10 : 0);
            int x = (g.guiWidth() - w) / 2;
            int y = 8;
            // Gouden rand voor een gouden foto, anders de gewone rand.
            g.fill(x - 2, y - 2, x + w + 2, y + h + 2, f.getBooleanOr("Goud", false) ? 0xFFE8B830 : 0xFFF7B6CB);
            g.fill(x, y, x + w, y + h, 0xF0FFF8FB);

            if (f.isEmpty()) {
                g.centeredText(font, Component.translatable("gui.guhs.safari.foto.niks"), x + w / 2, y + 7, 0xFF7A2848);
                return;
            }
            int sterren = f.getIntOr("Sterren", 1);
            // sterren must stay within 0..3, because String.repeat throws on a negative count.
            Component kop = Component.literal("★".repeat(sterren) + "☆".repeat(3 - sterren) + "  ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.translatable("entity.guhs.safari." + f.getStringOr("Soort", ""))
                            .withStyle(ChatFormatting.BOLD, ChatFormatting.DARK_PURPLE));
            g.centeredText(font, kop, x + w / 2, y + 5, 0xFFFFFFFF);

            int ty = y + 17;
            // The caption wraps at 208 pixels and only lines at y+17 and y+27 are drawn. The third
            // line would start at y+37, which is past the y+36 limit.
            for (FormattedCharSequence regel : font.split(Foto.onderschrift(f), w - 12)) {
                if (ty > y + 36) {
                    break;
                }
                g.text(font, regel, x + (w - font.width(regel)) / 2, ty, 0xFF5A3A4A, false);
                ty += 10;
            }
            // This row sits at a fixed height however many caption lines were drawn. The coin and
            // mission lines each move down another 10, which matches the extra 10 per line added
            // to h.
            ty = y + 38;
            if (sterren > laatste.vorige()) {
                // A previous score of 0 chooses the "nieuw" key, and any other lower previous
                // score chooses "beter".
                Component nieuw = Component.translatable(laatste.vorige() == 0
                        ? "gui.guhs.safari.foto.nieuw" : "gui.guhs.safari.foto.beter");
                g.centeredText(font, nieuw, x + w / 2, ty - 1, 0xFF2A9A58);
            }
            if (laatste.munten() > 0) {
                ty += 10;
                g.centeredText(font, Component.translatable("gui.guhs.safari.foto.munten", laatste.munten()),
                        x + w / 2, ty, 0xFFD89A10);
            }
            if (laatste.missies() > 0) {
                ty += 10;
                g.centeredText(font, Component.translatable("gui.guhs.safari.foto.missie", laatste.missies()),
                        x + w / 2, ty, 0xFFC0407A);
            }
        }
    }

    private CameraClient() {
    }
}
