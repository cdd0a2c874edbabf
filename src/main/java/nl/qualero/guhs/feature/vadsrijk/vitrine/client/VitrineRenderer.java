package nl.qualero.guhs.feature.vadsrijk.vitrine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEntity;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.vitrine.Vitrine;
import nl.qualero.guhs.feature.vadsrijk.vitrine.VitrineBlock;
import nl.qualero.guhs.feature.vadsrijk.vitrine.VitrineBlockEntity;

/**
 * Het DRAAIENDE BEELD op de vitrine: een rijdier of huisdier uit de gecachte foto van de {@link VitrineBlockEntity}, of anders een
 * embleem. Dichtbij komt daarboven de bordtekst uit {@link Vitrine}, naar de camera gericht. Alles client-only.
 */
@SuppressWarnings("null")
public class VitrineRenderer implements BlockEntityRenderer<VitrineBlockEntity, VitrineRenderer.State> {

    /** Binnen 14 blokken krijg je de tekst. */
    private static final double TEKST_AFSTAND = 14;
    /** Binnenmaat waar het beeld in moet passen: hoogte en breedte. */
    private static final float BINNEN_HOOG = 0.56f;
    /**
     * The scale takes the smaller of the height and width ratios, so the statue fits both.
     */
    private static final float BINNEN_BREED = 0.62f;
    /** Hoogte van de voet waarop het beeld staat. */
    private static final float VOET = 9f / 32f;
    /** Schaal van de bordtekst: pixels van de font naar blokken. */
    private static final float TEKST_SCHAAL = 0.018f;
    /** Hoogte van de onderste tekstregel. */
    private static final float TEKST_Y = 1.32f;
    /** Regelhoogte in font-pixels. */
    private static final int REGEL = 10;

    /**
     * De render-state van één vitrine voor dit frame.
     */
    public static class State extends BlockEntityRenderState {

        /** De yaw van de blok-richting. */
        float yaw;
        /** De extra draaiing van het beeld in graden, uit de speltijd. */
        float draai;
        /** De state van het beeld voor de vanille entity-renderer — of null als er geen beeld is. */
        @Nullable
        EntityRenderState beeld;
        /** De schaal waarmee het beeld in de vitrine past. */
        float schaal = 1f;

        /** Item-state van het embleem, de fallback als er geen beeld is. */
        final ItemStackRenderState embleem = new ItemStackRenderState();
        /** True als het embleem (in plaats van het beeld) getoond wordt. */
        boolean metEmbleem;

        /** True als de camera dichtbij genoeg is voor de tekst. */
        boolean metTekst;
        /** De bordregels, al als FormattedCharSequence voor de Font (voorbewerkt in {@link #extractRenderState}). */
        List<FormattedCharSequence> regels = List.of();

    }

    /**
     * Per vitrine een GECACHTE kopie: het beeld (één instantie, niet elk frame opnieuw gemaakt) en de voorbewerkte tekstregels. Het beeld
     * wordt herbouwd als beeld/soort/kleur/uiterlijk of het level verandert; de regels als de foto of de open-telling verandert.
     */
    private static final Map<VitrineBlockEntity, Kopie> KOPIEEN = new WeakHashMap<>();
    /**
     * Built once, on first need, and shared by every vitrine.
     */
    @Nullable
    private static ItemStack embleemStack;

    /**
     * Kept in a weak map, so an entry goes away once its block entity is collected.
     */
    private static final class Kopie {
        /** De inhoud-sleutel: beeld, soort, kleur en uiterlijk aaneen. */
        String sleutel = "";
        @Nullable
        LivingEntity beeld;
        /**
         * Starts null, so the first frame always builds the statue, since the level is non-null by
         * then.
         */
        @Nullable
        Level level;
        /** De foto waarmee de regels gebouwd zijn (vergeleken op referentie). */
        @Nullable
        CompoundTag foto;
        /** De open-telling waarmee de regels gebouwd zijn. */
        int open = -1;
        List<FormattedCharSequence> regels = List.of();
    }

    public VitrineRenderer(BlockEntityRendererProvider.Context context) {
        this.entities = context.entityRenderer();
        this.font = context.font();
    }

    /** Ruimte voor het beeld en de tekst boven de sokkel. */
    @Override
    public AABB getRenderBoundingBox(VitrineBlockEntity be) {
        // Breed om de sokkel (±0.6) en omhoog tot boven de tekst (1.6).
        return new AABB(be.getBlockPos()).inflate(0.6, 0.0, 0.6).expandTowards(0.0, 1.6, 0.0);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    // De entity-renderer voor het beeld en de font voor het bord.
    private final EntityRenderDispatcher entities;
    private final Font font;

    @Override
    public void extractRenderState(
        VitrineBlockEntity be, State state, float partialTick, Vec3 camera,
        @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress
    ) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, camera, breakProgress);

        // Guarded because the state may not be a vitrine while the block is being replaced.
        state.yaw = be.getBlockState().hasProperty(VitrineBlock.FACING)
            ? be.getBlockState().getValue(VitrineBlock.FACING).toYRot() : 0f;
        state.beeld = null;
        state.metEmbleem = false;
        Level level = be.getLevel();
        if (level == null) return;
        // Gelijkmatige draai: 0.75° per tick, naadloos herhaald elke 7200 ticks.
        state.draai = (level.getGameTime() % 7200 + partialTick) * 0.75f;

        Kopie k = KOPIEEN.computeIfAbsent(be, x -> new Kopie());

        // --- De bordregels uit de foto — alleen herbouwen als de foto of de open-telling veranderd is. ---
        CompoundTag f = be.foto();
        // Compared by reference. This works only because the block entity swaps in a new tag on
        // every change. An in-place edit would go unnoticed.
        if (k.foto != f || k.open != be.open()) {
            k.foto = f;
            k.open = be.open();
            k.regels = Vitrine.bordRegels(f, be.open()).stream().map(Component::getVisualOrderText).toList();
        }

        // --- Het beeld — sleutel = de inhoud-velden aaneen, niet de referentie. ---
        String sleutel = f.getStringOr("beeld", "") + "|" + f.getStringOr("soort", "") + "|" + f.getStringOr("kleur", "")
            + "|" + f.getStringOr("uiterlijk", "");
        // The statue is created for one level, so a level change needs a new instance.
        if (!sleutel.equals(k.sleutel) || k.level != level) {
            k.sleutel = sleutel;
            k.level = level;
            k.beeld = maakBeeld(level, f);
        }

        if (k.beeld != null) {
            LivingEntity e = k.beeld;
            // Het beeld draait via de pose; de entity zelf staat op nul.
            e.setYRot(0f);
            // The previous-tick values are zeroed too, so interpolation cannot bring back a
            // leftover angle.
            e.yRotO = 0f;
            e.yHeadRotO = 0f;
            e.yHeadRot = 0f;
            e.yBodyRotO = 0f;
            e.yBodyRot = 0f;
            e.setXRot(0f);

            // De vanille entity-render-state voor het beeld.
            state.beeld = entities.extractEntity(e, 0f);
            // Hetzelfde licht als het blok.
            state.beeld.lightCoords = state.lightCoords;

            // Geen schaduw en geen naamplaatje.
            state.beeld.shadowPieces.clear();
            state.beeld.nameTag = null;

            // Schalen zodat het beeld in de binnenmaat past, in hoogte én breedte.
            float h = Math.max(0.2f, e.getBbHeight());
            float w = Math.max(0.2f, e.getBbWidth());
            state.schaal = Math.min(BINNEN_HOOG / h, BINNEN_BREED / w);
        } else if (!f.isEmpty()) {
            // Geen beeld maar wel een foto: val terug op het embleem (papier met een eigen item-model).
            if (embleemStack == null) {
                // An empty foto (no owner yet) never reaches here, so it shows neither a statue
                // nor an emblem.
                embleemStack = new ItemStack(Items.PAPER);
                embleemStack.set(DataComponents.ITEM_MODEL, Guhs.id("vr_vitrine_embleem"));
            }
            Minecraft.getInstance().getItemModelResolver()
                .updateForTopItem(state.embleem, embleemStack, ItemDisplayContext.FIXED, level, null, 0);
            state.metEmbleem = true;
        }

        Vec3 midden = Vec3.atCenterOf(be.getBlockPos());
        // 14² = 196, compared squared to avoid a square root.
        state.metTekst = camera.distanceToSqr(midden) < TEKST_AFSTAND * TEKST_AFSTAND; // dichtbij = tekst
        state.regels = k.regels;
    }

    /**
     * Bouw het beeld uit de vitrine-foto: een rijdier ("r", niet voor watersoorten) of een huisdier ("h"). Null als er niets te tonen is.
     */
    @Nullable
    private static LivingEntity maakBeeld(Level level, CompoundTag f) {
        String beeld = f.getStringOr("beeld", "");
        String soort = f.getStringOr("soort", "");
        try {
            if (beeld.equals("r")) {
                RijdierSoort s = RijdierSoort.van(soort);
                if (s == null || s.water()) return null;
                // Created only for rendering. It is never added to the level.
                RijdierEntity r = EcoSpul.type(s).create(level, EntitySpawnReason.LOAD);
                if (r != null) {
                    r.voorbeeld = true; // alleen als beeld
                    // A missing kleur falls back to "roze".
                    if (s.kleuren()) r.zetKleur(RijdierSoort.PluimKleur.van(f.getStringOr("kleur", "roze")));
                    r.zetUiterlijk(f.getStringOr("uiterlijk", ""));
                }
                return r;
            }
            // Anything other than "r" or "h", or "h" without a soort, shows no statue.
            if (!beeld.equals("h") || soort.isEmpty()) return null;
            HuisdierEntity h = HuisdierenRegistry.HUISDIER.get().create(level, EntitySpawnReason.LOAD);
            if (h != null) { h.voorbeeld = true; h.zetSoort(soort); }
            return h;
        } catch (RuntimeException e) {
            // Een onbekende soort mag de renderer niet breken — dan geen beeld.
            LogUtils.getLogger().warn("Vadsrijk-vitrine: no statue for {} {}: {}", beeld, soort, e.toString());
            return null;
        }
    }

    /** Tekent het beeld of het embleem, en dichtbij de bordtekst. */
    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {

        // --- Het beeld, op de voet. ---
        if (state.beeld != null) {
            pose.pushPose();
            pose.translate(0.5, VOET, 0.5); // midden, op de voet
            // -yaw undoes the block facing; draai adds the spin on top.
            pose.mulPose(Axis.YP.rotationDegrees(-state.yaw + state.draai)); // blok-richting + de draai
            pose.scale(state.schaal, state.schaal, state.schaal);
            entities.submit(state.beeld, camera, 0, 0, 0, pose, collector);
            pose.popPose();
        } else if (state.metEmbleem) {
            // De fallback: het embleem, draaiend boven de voet.
            pose.pushPose();
            pose.translate(0.5, 0.58125, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(state.draai)); // alleen de draai, zonder blok-richting
            pose.scale(0.55f, 0.55f, 0.55f);
            state.embleem.submit(pose, collector, 15728880, OverlayTexture.NO_OVERLAY, 0); // vol licht
            pose.popPose();
        }

        // --- De bordtekst boven het beeld, altijd naar de camera gericht. ---
        if (state.metTekst && !state.regels.isEmpty()) {
            pose.pushPose();
            // Meer regels schuiven het bord omhoog, zodat de onderste regel op TEKST_Y blijft.
            pose.translate(0.5, TEKST_Y + (state.regels.size() - 1) * REGEL * TEKST_SCHAAL, 0.5);
            pose.mulPose(camera.orientation);
            pose.scale(TEKST_SCHAAL, -TEKST_SCHAAL, TEKST_SCHAAL); // y omgedraaid: de font loopt naar beneden
            int y = 0;
            for (FormattedCharSequence r : state.regels) {
                float w = font.width(r);
                // -w/2 centres each line on the block.
                collector.submitText(pose, -w / 2f, y, r,
                    // vol licht, witte tekst op een halfdoorzichtige donkere achtergrond
                    false, Font.DisplayMode.NORMAL, 0x00f000f0, -1, 0x55140a1e, 0);
                // Must stay equal to REGEL, or the upward shift above no longer matches the line
                // spacing.
                y += 10;
            }
            pose.popPose();
        }
    }

}
