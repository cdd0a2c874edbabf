/*
 * Draws villagers of the guh type with their own adult and baby models and textures, and scales
 * babies down. For each frame `submit` swaps the shared `model` field to the matching model before
 * the base renderer draws. On adults, the `Beroep` layer then adds profession, level and hat
 * textures, using the villager data from the render state. The crossed-arms item layer is added
 * after `Beroep`.
 */
package nl.qualero.guhs.feature.guhvillagers.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.CrossedArmsItemLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

import nl.qualero.guhs.Guhs;

/**
 * Hoe een guh er in de wereld uitziet: een eigen model en textuur voor volwassenen en kinderen,
 * met een beroepslaag en de armen-over-elkaar-itemlaag.
 */
public class GuhVillagerRenderer extends MobRenderer<Villager, VillagerRenderState, VillagerModel> {

    /**
     * Adult texture; babies use `TEXTURE_KIND` through `getTextureLocation`.
     */
    public static final Identifier TEXTURE = Guhs.id("textures/entity/villager/guh_villager.png");
    /** Textuur voor een kind-guh. */
    public static final Identifier TEXTURE_KIND = Guhs.id("textures/entity/villager/guh_villager_kind.png");
    /** De hoedjes: toverhoed, mijnhelm, vadsbril, kristalband. */
    public static final Identifier TEXTURE_HOEDJES = Guhs.id("textures/entity/villager/guh_villager_hoedjes.png");

    /** Schaal van een kind-guh. */
    public static final float KIND_SCHAAL = 0.68F;

    /** Textuurnamen van de beroepsniveaus 1 tot en met 5. */
    private static final String[] NIVEAUS = {"stone", "iron", "gold", "emerald", "diamond"};

    /**
     * Both models are kept so `submit` can switch between them; `volwassen` is the one the super
     * constructor first put in `model`.
     */
    private final VillagerModel volwassen;
    private final VillagerModel kind;

    public GuhVillagerRenderer(EntityRendererProvider.Context context) {
        // The adult model is passed in as the starting model, with a shadow radius of 0.5.
        super(context, new VillagerModel(context.bakeLayer(GuhVillagerModellen.VOLWASSEN)), 0.5F);
        this.volwassen = model;
        this.kind = new VillagerModel(context.bakeLayer(GuhVillagerModellen.KIND));
        // The profession layer gets its own hatless villager body and the hats model. Both are
        // separate from the body model, which changes per frame.
        addLayer(new Beroep(this,
                new VillagerModel(context.bakeLayer(ModelLayers.VILLAGER_NO_HAT)),
                new GuhVillagerHoedjesModel(context.bakeLayer(GuhVillagerModellen.HOEDJES))));
        addLayer(new CrossedArmsItemLayer(this));
    }

    @Override
    public void submit(VillagerRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // Kind- of volwassen model kiezen.
        model = state.isBaby ? kind : volwassen;
        super.submit(state, poseStack, collector, camera);
    }

    @Override
    protected void scale(VillagerRenderState state, PoseStack poseStack) {
        // Only babies are scaled, to 0.68 on every axis; adults keep the default size.
        if (state.isBaby) poseStack.scale(KIND_SCHAAL, KIND_SCHAAL, KIND_SCHAAL);
    }

    @Override
    public Identifier getTextureLocation(VillagerRenderState state) {
        // Must agree with the model chosen in `submit`, since the baby model is laid out for the
        // baby texture.
        return state.isBaby ? TEXTURE_KIND : TEXTURE;
    }

    @Override
    public VillagerRenderState createRenderState() {
        return new VillagerRenderState();
    }

    /**
     * Beroepslaag voor volwassen, zichtbare guhs: de beroepstextuur, de niveautextuur (behalve bij
     * nitwits) en het hoedje als het beroep er een heeft.
     */
    private static class Beroep extends RenderLayer<VillagerRenderState, VillagerModel> {

        private final VillagerModel lijf;
        private final GuhVillagerHoedjesModel hoedjes;

        Beroep(GuhVillagerRenderer parent, VillagerModel lijf, GuhVillagerHoedjesModel hoedjes) {
            super(parent);
            this.lijf = lijf;
            this.hoedjes = hoedjes;
        }

        @Override
        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                           VillagerRenderState state, float yRot, float xRot) {
            VillagerData data = state.villagerData;
            // Nothing is drawn for invisible guhs, babies, or a state without villager data.
            if (state.isInvisible || state.isBaby || data == null) return;
            Holder<VillagerProfession> beroep = data.profession();
            if (beroep.is(VillagerProfession.NONE)) return;

            // A profession holder with no registry key cannot form a texture path, so it is
            // skipped.
            Identifier key = beroep.unwrapKey().map(k -> k.identifier()).orElse(null);
            if (key == null) return;

            // The texture keeps the profession's namespace, so `guhs:toverguh` maps to
            // `guhs:textures/entity/villager/profession/toverguh.png`.
            renderColoredCutoutModel(lijf, key.withPath(p -> "textures/entity/villager/profession/" + p + ".png"),
                    poseStack, collector, light, state, -1, 2);
            // Nitwits krijgen geen niveautextuur.
            if (!beroep.is(VillagerProfession.NITWIT)) {
                // The level badge comes from the default namespace, and the level is clamped to 1
                // through 5 before indexing. Level 3 gives index 2, which is "gold", and level 9
                // gives "diamond".
                Identifier niveau = Identifier.withDefaultNamespace("textures/entity/villager/profession_level/"
                        + NIVEAUS[Math.max(1, Math.min(5, data.level())) - 1] + ".png");
                renderColoredCutoutModel(lijf, niveau, poseStack, collector, light, state, -1, 3);
            }
            // The hats model is drawn whole, but its `setupAnim` leaves only the hat of this
            // profession visible.
            if (GuhVillagerHoedjesModel.heeftHoedje(beroep)) {
                renderColoredCutoutModel(hoedjes, TEXTURE_HOEDJES, poseStack, collector, light, state, -1, 4);
            }
        }
    }
}
