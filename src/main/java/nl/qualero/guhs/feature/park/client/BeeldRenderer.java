package nl.qualero.guhs.feature.park.client;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.park.BeeldBlockEntity;
import nl.qualero.guhs.feature.park.ParkBlokken;
import nl.qualero.guhs.feature.park.ParkFeature;

/**
 * De renderer van een beeld-blok: het guh-model op een plint, met schaal, breedte,
 * hoogte en huid afhankelijk van de soort beeld.
 */
public class BeeldRenderer extends GeoBlockRenderer<BeeldBlockEntity, BlockEntityRenderState> {

    /** Het guh-model, ook gebruikt als animatiebron. */
    private static final Identifier MODEL = Guhs.id("entity/guh");

    /** De huid van dit beeld, mee door de render-state. */
    private static final DataTicket<Identifier> TEXTUUR =
            DataTicket.create("guhs_park_beeld_textuur", Identifier.class);
    private static final DataTicket<Float> SCHAAL =
            DataTicket.create("guhs_park_beeld_schaal", Float.class);
    private static final DataTicket<Float> BREED =
            DataTicket.create("guhs_park_beeld_breed", Float.class);
    private static final DataTicket<Float> HOOG =
            DataTicket.create("guhs_park_beeld_hoog", Float.class);
    /** De variant van het eigen beeld (anders normaal). */
    private static final DataTicket<GuhVariant> VARIANT =
            DataTicket.create("guhs_park_beeld_variant", GuhVariant.class);
    /**
     * Opaque ARGB tint. 0xFFFFFFFF leaves the texture untinted.
     */
    private static final int BRONS = 0xFFD7A26A;

    public BeeldRenderer(BlockEntityRendererProvider.Context context) {
        super(context, new GeoModel<BeeldBlockEntity>() {
            @Override public Identifier getModelResource(GeoRenderState state) { return MODEL; }

            @Override
            public Identifier getTextureResource(GeoRenderState state) {
                // Null when no texture was added to this state. The normal variant's texture is
                // used then.
                Identifier tex = state.getGeckolibData(TEXTUUR);
                return tex != null ? tex : GuhVariant.NORMAL.texture();
            }

            @Override
            public Identifier getAnimationResource(BeeldBlockEntity animatable) {
                return MODEL;
            }
        });
    }

    /** Maat en huid van een beeld. */
    private record Vorm(float schaal, float breed, float hoog, Identifier textuur) {}

    /** Zet dit beeld-blok om naar maat en huid, per soort. */
    private static Vorm vorm(BeeldBlockEntity be) {
        // het eigen beeld draagt de huid van z'n variant
        if (be.getBlockState().is(ParkFeature.EIGEN_BEELD.get())) {
            // The own statue is smaller and sits on a lower plinth of 5/16 block.
            return new Vorm(0.42F, 1.0F, 5.0F / 16.0F, be.variant().texture());
        }
        // A block state without the BEELD property is drawn as LUNDE.
        ParkBlokken.Soort soort = be.getBlockState().hasProperty(ParkBlokken.BEELD)
            ? be.getBlockState().getValue(ParkBlokken.BEELD) : ParkBlokken.Soort.LUNDE;
        // Every kind needs a matching texture named after its serialized name.
        Identifier tex = Guhs.id("textures/entity/beeld_" + soort.getSerializedName() + ".png");
        return switch (soort) {
            // Hoog is the plinth height in blocks. For example, 10/16 = 0.625.
            case JOOSTVADSJE, SUUSVADSJE -> new Vorm(0.95F, 1.35F, 10.0F / 16.0F, tex);
            case TRAPGUH -> new Vorm(0.5F, 1.0F, 10.0F / 16.0F, tex);
            case OPA_KAASGUH -> new Vorm(0.9F, 1.1F, 11.0F / 16.0F, tex);
            default -> new Vorm(0.85F, 1.0F, 10.0F / 16.0F, tex);
        };
    }

    @Override
    public void addRenderData(BeeldBlockEntity be, @Nullable Void related, BlockEntityRenderState state, float partialTick) {
        Vorm vorm = vorm(be);
        state.addGeckolibData(TEXTUUR, vorm.textuur());
        state.addGeckolibData(SCHAAL, vorm.schaal());
        state.addGeckolibData(BREED, vorm.breed());
        state.addGeckolibData(HOOG, vorm.hoog());
        // Other statues always get the normal variant, so only the normal variant bones show on
        // them.
        state.addGeckolibData(VARIANT, be.getBlockState().is(ParkFeature.EIGEN_BEELD.get())
            ? be.variant() : GuhVariant.NORMAL);
    }

    /** Alleen het eigen beeld krijgt een bronskleur; de andere beelden blijven ongekleurd. */
    @Override
    public int getRenderColor(BeeldBlockEntity be, @Nullable Void related, float partialTick) {
        return be.getBlockState().is(ParkFeature.EIGEN_BEELD.get()) ? BRONS : 0xFFFFFFFF;
    }

    /** Zet het model op de plint (de hoogte hangt af van de soort). */
    @Override
    public void adjustRenderPose(RenderPassInfo<BlockEntityRenderState> info) {
        super.adjustRenderPose(info);
        // The default matches the plinth height of the default kind.
        float hoog = info.getOrDefaultGeckolibData(HOOG, 10.0F / 16.0F);
        info.poseStack().translate(0.0F, hoog, 0.0F);
    }

    /** Schaal van het model, met extra breedte per soort. */
    @Override
    public void scaleModelForRender(RenderPassInfo<BlockEntityRenderState> info, float widthScale, float heightScale) {
        float schaal = info.getOrDefaultGeckolibData(SCHAAL, 1.0F);
        float breed = info.getOrDefaultGeckolibData(BREED, 1.0F);
        // Breed widens only the horizontal scale. For JOOSTVADSJE the width is 0.95 * 1.35 ≈ 1.28
        // and the height 0.95.
        super.scaleModelForRender(info, widthScale * schaal * breed, heightScale * schaal);
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<BlockEntityRenderState> info, BoneSnapshots bones) {
        GuhVariant variant = info.getOrDefaultGeckolibData(VARIANT, GuhVariant.NORMAL);
        for (GeoBone bone : info.model().boneLookup().get().values()) {
            String naam = bone.name();
            // geen zadel of harnas op een beeld
            if (naam.equals("saddle") || naam.startsWith("armor_")) {
                // Child bones are skipped too, so anything hung under these bones stays hidden.
                bones.get(bone).skipRender(true).skipChildrenRender(true);
            } else if (GuhVariant.isVariantBone(naam)) {
                // alleen de botten van de eigen variant tonen
                bones.get(bone).skipRender(!variant.shows(naam));
            }
        }
    }

    /** Iets breder dan het blok en twee blokken hoog, zodat het hele beeld zichtbaar blijft. */
    @Override
    public AABB getRenderBoundingBox(BeeldBlockEntity be) {
        // Relative to the block, x and z run from -0.6 to 1.6, and y from the block's base to 3
        // above it.
        return new AABB(be.getBlockPos()).inflate(0.6, 0.0, 0.6).expandTowards(0.0, 2.0, 0.0);
    }
}
