/*
 * Shows the sailboat screen on top of EcoScherm: a turning preview boat with level, XP, speed and
 * dock on the left, and a row of variant squares per axis on the right. Ownership and choice come
 * only from the server's `data` tag: its "heeft" flag plus per-variant rows in "varianten".
 * Clicking a square changes only local preview state (pas, geselecteerd). Only the choose or buy
 * button sends "kies" or "koop" through doe, and the server's reply reaches this screen through
 * the receiver that BootClient installs. The preview entity is made lazily once and then reused
 * every frame.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.boot.client;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.economie.client.EcoScherm;
import nl.qualero.guhs.feature.vadsrijk.economie.client.RijdierClient;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.BootEntity;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.BootPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.BootSpul;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.BootVariant;

/**
 * Het scherm van het zeilbootje: links het bootje in beeld, rechts de varianten van
 * zeil, wimpel en boeg.
 */
public class BootScherm extends EcoScherm {

    /**
     * Side length in pixels of each variant square; squares sit 3 px apart, and axis rows VAK + 8
     * apart.
     */
    private static final int VAK = 20;

    /** Het 3D-exemplaar voor het voorbeeld in het scherm. */
    @Nullable
    private BootEntity voorbeeld;

    /** De skin die je bij elke as in beeld hebt — onafhankelijk van wat je werkelijk draagt. */
    private final int[] pas = {-1, -1, -1};

    /** Het exemplaar waarvan de uitleg en de knop onderaan staan. */
    @Nullable
    private BootVariant geselecteerd;

    public BootScherm(CompoundTag data) {
        super(BootClient.TAB, Component.translatable("vadsrijk.z4boot.scherm.titel"),
                data, List.of(), 340, 250);
    }

    @Override
    protected String collectieTab() {
        return BootClient.TAB;
    }

    @Override
    protected void doe(String actie, CompoundTag args) {
        // "dicht" is never sent. Every other action goes to the server with only the "id" string
        // from args, or an empty string when it is missing.
        if (actie.equals("dicht")) return;
        ClientPacketDistributor.sendToServer(new BootPayloads.Doe(actie, args.getStringOr("id", "")));
    }

    /**
     * Linear search of the "varianten" list by id. With no match it returns an empty tag, so heeft
     * and gekozen then read false. It runs several times per variant per frame.
     */
    private CompoundTag rij(BootVariant v) {
        ListTag lijst = data.getListOrEmpty("varianten");
        for (int i = 0; i < lijst.size(); i++) {
            CompoundTag tag = lijst.getCompoundOrEmpty(i);
            if (tag.getStringOr("id", "").equals(v.id())) return tag;
        }
        return new CompoundTag();
    }

    private boolean heeft(BootVariant v) {
        return rij(v).getBooleanOr("heeft", false);
    }

    private boolean gekozen(BootVariant v) {
        return rij(v).getBooleanOr("gekozen", false);
    }

    /** Wat voor deze as in het voorbeeld staat: je pas, anders de gekozen, anders de standaard. */
    private BootVariant toon(BootVariant.As as) {
        // pas is indexed by axis ordinal, and -1 means nothing was clicked on that axis yet. A
        // click wins over the server's chosen variant, which wins over the axis default.
        int i = pas[as.ordinal()];
        if (i >= 0) return BootVariant.van(as, i);
        for (BootVariant v : as.varianten()) if (gekozen(v)) return v;
        return as.standaard();
    }

    @Nullable
    private BootEntity voorbeeld() {
        Minecraft mc = Minecraft.getInstance();
        // The entity is created only once a level exists. If that fails, null is returned, the
        // caller skips the preview, and the next frame tries again.
        if (voorbeeld == null && mc.level != null
                && BootSpul.ZEILBOOTJE.get().create(mc.level, EntitySpawnReason.LOAD) instanceof BootEntity nieuw) {
            // This flag makes the renderer skip the launch growth and draw at 0.45 scale.
            nieuw.voorbeeld = true;
            voorbeeld = nieuw;
        }
        return voorbeeld;
    }

    @Override
    protected void inhoud(GuiGraphicsExtractor gfx, int mx, int my, float partialTick) {
        boolean boot = data.getBooleanOr("heeft", false);

        // ── Links: het ene bootje. De VOORkant op de kijker, iets van boven gezien. ──
        int px = left + 8, py = top + 24, pw = 150, ph = 104;
        gfx.fill(px, py, px + pw, py + ph, 0xFF8CC8F0);
        gfx.fill(px + 1, py + 1, px + pw - 1, py + ph - 1, 0xFFD8F0FF);
        // Het water onder het bootje.
        gfx.fill(px + 1, py + ph - 26, px + pw - 1, py + ph - 1, 0xFF9CD4F4);

        BootEntity voorbeeldBoot = voorbeeld();
        if (voorbeeldBoot != null) {
            // The variants are set again every frame, so a click in the right column shows on the
            // model at once.
            for (BootVariant.As as : BootVariant.As.values()) voorbeeldBoot.zetVariant(toon(as));
            voorbeeldBoot.silhouet = !boot; // nog niet van jou: als silhouet
            teken(gfx, voorbeeldBoot, px + 1, py + 1, px + pw - 1, py + ph - 1);
        }

        int iy = py + ph + 5;
        gfx.text(font, Component.translatable("vadsrijk.economie.rijdier.zeilbootje").withStyle(ChatFormatting.BOLD),
                px, iy, boot ? 0xFF4A1E46 : 0xFF8A5A84, false);
        iy += 11;

        if (!boot) {
            // Nog geen bootje: uitleg.
            for (FormattedCharSequence line : font.split(Component.translatable("vadsrijk.z4boot.scherm.nog_niet"), pw)) {
                gfx.text(font, line, px, iy, 0xFF9A3A7A, false);
                iy += 9;
            }
        } else {
            int level = data.getIntOr("level", 1);
            gfx.text(font, Component.translatable("vadsrijk.economie.stal.level",
                    level, 10), px, iy, 0xFFB07800, false);
            iy += 10;
            long xp = data.getLongOr("xp", 0L), nodig = data.getLongOr("nodig", 0L);
            gfx.fill(px, iy, px + pw, iy + 4, 0xFFE8C8DC);
            // The fill width is pw times xp/nodig, clamped to 0..1. For example, xp 30 and nodig
            // 120 give (int)(150·0.25) = 37 px. With nodig at 0 or below, the bar is full and
            // drawn in the other colour.
            gfx.fill(px, iy, px + (int) (pw * (nodig <= 0 ? 1.0 : Mth.clamp((double) xp / nodig, 0.0, 1.0))),
                    iy + 4, nodig <= 0 ? 0xFFFFC040 : 0xFFFF7FC0);
            iy += 7;
            // Speed is shown as a percentage of 0.1, so 0.12 shows 120.
            gfx.text(font, Component.translatable("vadsrijk.z4boot.scherm.snelheid",
                    Math.round(data.getDoubleOr("snelheid", 0.0) / 0.1 * 100)), px, iy, 0xFF8A5A84, false);
            iy += 10;
            gfx.text(font, Component.translatable("vadsrijk.z4boot.scherm.steiger",
                    Component.translatable(data.getStringOr("steiger", ""))), px, iy, 0xFF8A5A84, false);
        }

        // ── Rechts: de varianten per as. ──
        int rx = left + 168, ry = top + 24;
        for (BootVariant.As as : BootVariant.As.values()) {
            gfx.text(font, Component.translatable("vadsrijk.z4boot.as." + as.id()).withStyle(ChatFormatting.BOLD),
                    rx, ry, 0xFF4A1E46, false);
            ry += 11;
            int x = rx;
            for (BootVariant v : as.varianten()) {
                boolean heeft = heeft(v), aan = gekozen(v), sel = v == geselecteerd;
                boolean hover = binnen(mx, my, x, ry, VAK, VAK);
                // Border colour priority: selected first, then chosen, then hovered, then idle.
                gfx.fill(x, ry, x + VAK, ry + VAK, sel ? 0xFFFF2F8F
                        : aan ? 0xFF2E9E5A : hover ? 0xFFFFB8DC : 0xFFF0B8D8);
                gfx.fill(x + 2, ry + 2, x + VAK - 2, ry + VAK - 2, v.kleur);
                if (!heeft) {
                    // Nog niet in bezit: een vraagteken op een bleek vlak.
                    gfx.fill(x + 2, ry + 2, x + VAK - 2, ry + VAK - 2, 0x90E6DCE4);
                    gfx.text(font, "?", x + 7, ry + 6, 0xFF6A4A64, false);
                }
                if (aan) gfx.text(font, "★", x + 1, ry + 1, 0xFFFFFFFF, true);

                // The tooltip shows the name, then either the owned line or the variant's source
                // text with its price.
                List<Component> tip = new ArrayList<>();
                tip.add(Component.translatable(v.naamKey()).withStyle(ChatFormatting.BOLD));
                tip.add(Component.translatable(heeft ? "vadsrijk.economie.rijdieren.van_jou"
                        : "vadsrijk.z4boot.bron." + v.bron, Spelers.munten(v.prijs))
                        .withStyle(heeft ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
                tip(mx, my, x, ry, VAK, VAK, tip);

                // A click only updates the local selection and preview; no packet is sent here.
                klikvlak(x, ry, VAK, VAK, () -> {
                    geselecteerd = v;
                    pas[v.as.ordinal()] = v.index();
                });
                x += VAK + 3;
            }
            ry += VAK + 8;
        }

        // ── Onderin rechts: de knop van het uitgelichte exemplaar. ──
        int by = top + h - 34, bw = left + w - 8 - rx;
        // The detail block and buttons appear only when something is selected and the player owns
        // the boat.
        if (geselecteerd != null && boot) {
            BootVariant v = geselecteerd;
            gfx.text(font, Component.translatable(v.naamKey()).withStyle(ChatFormatting.BOLD),
                    rx, ry, 0xFF4A1E46, false);
            ry += 10;
            if (!heeft(v)) {
                for (FormattedCharSequence line : font.split(
                        Component.translatable("vadsrijk.z4boot.bron." + v.bron, Spelers.munten(v.prijs)), bw)) {
                    gfx.text(font, line, rx, ry, 0xFF9A3A7A, false);
                    ry += 9;
                }
            }
            CompoundTag actieData = new CompoundTag();
            actieData.putString("id", v.id());
            // An owned but unchosen variant gets a choose button, and an owned chosen one gets a
            // label. An unowned variant with a price gets a buy button, enabled only when "munten"
            // covers the price. An unowned variant with price 0 gets no button.
            if (heeft(v) && !gekozen(v)) {
                knop(gfx, mx, my, rx, by, bw, 18, Component.translatable("vadsrijk.z4boot.scherm.kies"),
                        true, () -> doe("kies", actieData));
            } else if (heeft(v)) {
                gfx.centeredText(font, Component.translatable("vadsrijk.economie.stal.gekozen_label")
                                .withStyle(ChatFormatting.BOLD), rx + bw / 2, by + 5, 0xFF2E9E5A);
            } else if (v.prijs > 0) {
                boolean kan = data.getLongOr("munten", 0L) >= v.prijs;
                knop(gfx, mx, my, rx, by, bw, 18,
                        Component.translatable("vadsrijk.economie.stal.koop", Spelers.munten(v.prijs)),
                        kan, () -> doe("koop", actieData));
            }
        }

        // ── Helemaal onderin de linker kolom: de uitleg, verkleind. ──
        String toets = RijdierClient.RIJDEN.getTranslatedKeyMessage().getString();
        int uy = top + h - 50;
        for (FormattedCharSequence line : font.split(
                Component.translatable("vadsrijk.z4boot.scherm.uitleg", toets), (int) (pw / 0.75f))) {
            gfx.pose().pushMatrix();
            gfx.pose().translate(px, uy);
            gfx.pose().scale(0.75f, 0.75f);
            gfx.text(font, line, 0, 0, 0xFF8A5A84, false);
            gfx.pose().popMatrix();
            uy += 7;
        }
    }

    /** Het bootje, schuin gezien alsof je 'm vanaf de kade beziet, en een beetje om zijn as gedraaid. */
    private void teken(GuiGraphicsExtractor gfx, BootEntity bootEntity, int x1, int y1, int x2, int y2) {
        Minecraft mc = Minecraft.getInstance();
        // The scissor clips the model to the preview box; it is released at the end.
        gfx.enableScissor(x1, y1, x2, y2);

        float schaalBasis = 0.45f;
        float hoog = 4f * schaalBasis;   // omhoog, voor de mast
        float breed = 5.6f * schaalBasis; // breedte, voor de schaal
        // Takes the smaller of a height fit (80% of the box over 1.8) and a width fit (85% over
        // 2.52). For a 148×102 box: 102·0.8/1.8 ≈ 45.3 and 148·0.85/2.52 ≈ 49.9, so 45.3.
        float schaal = Math.min((y2 - y1) * 0.8f / hoog, (x2 - x1) * 0.85f / breed);
        // Driven by wall-clock time, so one full turn takes 16 seconds whatever the game's tick
        // rate.
        float yaw = (System.currentTimeMillis() % 16000) / 16000f * 360f;

        {
            // De voorkant naar de kijker, iets van boven gezien.
            org.joml.Quaternionf pose = new org.joml.Quaternionf().rotateZ((float) Math.PI);
            // The camera tilts by 0.2793 rad, which is 16°; the pose first flips the model by 180°
            // around Z.
            org.joml.Quaternionf camera = new org.joml.Quaternionf().rotateX(0.27925268f);
            pose.mul(camera);
            // …en langzaam om zijn as draaiend.
            bootEntity.yBodyRot = 180f + yaw;
            bootEntity.yBodyRotO = bootEntity.yBodyRot;
            bootEntity.setYRot(180f + yaw);
            bootEntity.yRotO = bootEntity.getYRot();
            bootEntity.setXRot(0f);
            bootEntity.yHeadRot = bootEntity.getYRot();
            bootEntity.yHeadRotO = bootEntity.getYRot();

            net.minecraft.client.renderer.entity.state.EntityRenderState s =
                    mc.getEntityRenderDispatcher().extractEntity(bootEntity, 1f);
            // No shadow pieces or outline are drawn in the menu.
            s.shadowPieces.clear();
            s.outlineColor = 0;
            // The scale and the box corners are multiplied by menuSchaal from EcoScherm in the
            // same way, so they stay in step.
            float ms = menuSchaal;
            gfx.entity(s, schaal * ms,
                    new org.joml.Vector3f(0, hoog * 0.5f + 2f / schaal, 0),
                    pose, camera,
                    Math.round(x1 * ms), Math.round(y1 * ms), Math.round(x2 * ms), Math.round(y2 * ms));
        }
        gfx.disableScissor();
    }
}
