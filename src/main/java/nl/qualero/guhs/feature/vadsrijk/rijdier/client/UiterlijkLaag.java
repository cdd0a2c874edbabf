package nl.qualero.guhs.feature.vadsrijk.rijdier.client;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.rijdier.RijdierExtraRegistry;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.client.WapenBotten;

/**
 * Render-laag voor het uiterlijk van een rijdier:
 *
 *  - het patroon: een extra laagje over het model, getint of gloeiend (glitter),
 *  - het tuig: het echte voorwerp, vastgemaakt aan een bot op een vaste plek,
 *  - daarnaast de wapenbotten van de drager via {@link WapenBotten}.
 */
public final class UiterlijkLaag extends GeoRenderLayer<RijdierEntity, Void, LivingEntityRenderState> {

    /** Waar een stuk tuig op het dier komt. */
    public enum Plek { KOP, NEK, RUG }

    /**
     * The bone to attach to, the offset from that bone in pixels, and a uniform scale.
     */
    public record Anker(String bot, float x, float y, float z, float schaal) {}

    /** Per soort en plek: het bot, de verschuiving (in pixels) en de schaal. */
    public static final Map<RijdierSoort, Map<Plek, Anker>> ANKERS = new EnumMap<>(RijdierSoort.class);
    static {
        // Arguments are in the order head, neck, back, as ankers expects.
        ankers(RijdierSoort.PLUIMGUH, new Anker("hoofd", 0.0F, 11.6F, -2.5F, 1.3F),
                new Anker("nek", 0.0F, 3.0F, -7.2F, 1.2F), new Anker("zadel", 0.0F, 4.5F, 0.5F, 1.35F));
        ankers(RijdierSoort.KNUFFELHERT, new Anker("hoofd", 0.0F, 8.1F, -2.0F, 1.05F),
                new Anker("nek", 0.0F, 3.5F, -6.2F, 1.0F), new Anker("zadel", 0.0F, 4.5F, 0.0F, 1.2F));
        ankers(RijdierSoort.GUHWOLF, new Anker("hoofd", 0.0F, 11.4F, -5.0F, 1.2F),
                new Anker("body", 0.0F, 5.5F, -12.6F, 1.1F), new Anker("zadel", 0.0F, 4.5F, 0.25F, 1.25F));
        ankers(RijdierSoort.WOLKENSCHAAPJE, new Anker("head", 0.0F, 5.9F, -2.6F, 0.75F),
                /* de nek hangt hier aan het hoofd-bot */
                new Anker("head", 0.0F, -3.6F, -4.2F, 0.7F), new Anker("body", 0.0F, 9.0F, 0.5F, 0.95F));
        ankers(RijdierSoort.SLAKKIE, new Anker("kop", 0.0F, 9.4F, -3.0F, 0.85F),
                new Anker("kop", 0.0F, 0.5F, -7.2F, 0.8F), new Anker("zitje", 0.0F, 1.0F, 0.0F, 0.95F));
        ankers(RijdierSoort.DUINHUPPER, new Anker("hoofd", 0.0F, 6.0F, -2.5F, 0.8F),
                new Anker("hoofd", 0.0F, -1.5F, -6.3F, 0.75F), new Anker("zadel", 0.0F, 1.0F, 0.5F, 0.95F));
        ankers(RijdierSoort.WOLKWALKALFJE, new Anker("body", 0.0F, 6.0F, -7.0F, 0.95F),
                new Anker("body", 0.0F, -3.0F, -11.4F, 0.9F), new Anker("zadel", 0.0F, 1.0F, 0.5F, 1.1F));
        ankers(RijdierSoort.ZWAMZWIJNTJE, new Anker("hoofd", 0.0F, 4.0F, -2.5F, 0.8F),
                new Anker("hoofd", 0.0F, -3.5F, -6.2F, 0.7F), new Anker("zadel", 0.0F, 3.0F, 0.0F, 1.1F));
    }
    /**
     * Every registered species gets all three places, so a lookup only returns null for a species
     * without an entry.
     */
    private static void ankers(RijdierSoort soort, Anker kop, Anker nek, Anker rug) {
        Map<Plek, Anker> plekken = new EnumMap<>(Plek.class);
        plekken.put(Plek.KOP, kop);
        plekken.put(Plek.NEK, nek);
        plekken.put(Plek.RUG, rug);
        ANKERS.put(soort, plekken);
    }

    /** Waar een tuig thuishoort: hoofddeksels op de kop, belletjes aan de nek, de rest op de rug. */
    static Plek plek(String tuig) {
        // Any harness not listed here, including unknown ids, goes on the back.
        return switch (tuig) {
            case "kroontje", "hoedje", "bloemenkrans" -> Plek.KOP;
            case "belletjes" -> Plek.NEK;
            default -> Plek.RUG;
        };
    }

    /** Of het tuig op vol licht getekend wordt. */
    static boolean gloeit(String tuig) {
        return tuig.equals("lampionnetjes");
    }

    /** Wat addRenderData per dier doorgeeft aan de render-stappen. */
    private record Laag(String soort, String vacht, String patroon, String tuig, boolean donker,
                        @javax.annotation.Nullable ItemStackRenderState item, @javax.annotation.Nullable UUID drager) {
    }

    /** Eén ItemStack per tuig, hergebruikt. */
    private final Map<String, ItemStack> stapels = new HashMap<>();
    /**
     * The key under which addRenderData hands a Laag to the render steps of the same pass.
     */
    private static final DataTicket<Laag> LAAG = DataTicket.create("guhs_vr_rijdier_uiterlijk", Laag.class);

    /** Cache van texturen, per soort en look en per patroon. */
    public static final Map<String, Identifier> TEX = new ConcurrentHashMap<>();

    /** Het patroon komt op alle botten. */
    private static final Predicate<String> ALLE_BOTTEN = bot -> true;

    private final RijdierSoort soort;

    public UiterlijkLaag(GeoRenderer<RijdierEntity, Void, LivingEntityRenderState> renderer, RijdierSoort soort) {
        super(renderer);
        this.soort = soort;
    }

    /** De textuur voor de vacht uit deze look; leeg of naturel geeft de gewone textuur. */
    public static Identifier textuur(RijdierSoort soort, String look) {
        // The key is the whole look, so looks that differ only in pattern or harness get separate
        // entries pointing at the same texture.
        return TEX.computeIfAbsent(soort.id() + "|" + look, sleutel -> {
            String vacht = Uiterlijk.delen(look)[0];
            return vacht.isEmpty() || vacht.equals("naturel")
                    ? Guhs.id("textures/entity/vr_eco_" + soort.id() + ".png")
                    : Guhs.id("textures/entity/vr_eco_" + soort.id() + "_" + vacht + ".png");
        });
    }

    @Override
    public void addRenderData(RijdierEntity rijdier, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
        String[] delen = Uiterlijk.delen(rijdier.uiterlijk());
        ItemStackRenderState item = null;
        // An item is only resolved for a registered harness and never for silhouettes. Otherwise
        // item stays null and addPerBoneRender draws nothing.
        if (!delen[2].isEmpty() && !rijdier.silhouet && RijdierExtraRegistry.TUIG.containsKey(delen[2])) {
            // The ItemStack is reused per harness id, but a fresh render state is resolved on
            // every call.
            ItemStack stapel = stapels.computeIfAbsent(delen[2],
                    sleutel -> new ItemStack(RijdierExtraRegistry.TUIG.get(sleutel).get()));
            item = new ItemStackRenderState();
            Minecraft.getInstance().getItemModelResolver().updateForTopItem(
                    item, stapel, ItemDisplayContext.FIXED, rijdier.level(), rijdier, rijdier.getId());
        }
        String vacht = delen[0];
        // For species with colours, the vacht field carries the colour id. tint reads it back
        // through PluimKleur.van.
        if (soort.kleuren()) vacht = ""; // soorten met kleuren gebruiken geen vacht uit de look
        state.addGeckolibData(LAAG, new Laag(soort.id(),
                /* bij soorten met kleuren staat de kleur-id op de plek van de vacht */
                soort.kleuren() ? rijdier.kleur().id() : vacht,
                delen[1], delen[2], rijdier.silhouet,
                item, /* silhouetten krijgen geen drager mee */
                rijdier.silhouet ? null : WapenBotten.drager(rijdier)));
    }

    /** De tint van het patroonlaagje, voor sommige patronen gemengd met de vachtkleur. */
    private int tint(Laag laag) {
        int basis = soort.kleuren() ? RijdierSoort.PluimKleur.van(laag.vacht()).kleur : Uiterlijk.vachtKleur(soort, laag.vacht());
        return switch (laag.patroon()) {
            // meng(basis, naar, f) moves each channel f of the way towards naar. For example,
            // black mixed with white at 0.6 gives 153 per channel, which is 0xFF999999.
            case "vlekjes" -> meng(basis, 0xFF4A2C40, 0.42F);
            case "streepjes" -> meng(basis, 0xFFFFFFFF, 0.6F);
            case "sterretjes" -> 0xFFFFE070;
            case "hartjes" -> 0xFFFF6FA8;
            default -> 0xFFFFFFFF;
        };
    }

    /** Mengt twee kleuren per kanaal; fractie is het aandeel van naar. Alfa wordt vol. */
    private static int meng(int van, int naar, float fractie) {
        // The fraction is 0..1, so each channel stays within 0..255. The cast truncates.
        int rood = (int) (((van >> 16) & 0xFF) * (1 - fractie) + ((naar >> 16) & 0xFF) * fractie);
        int groen = (int) (((van >> 8) & 0xFF) * (1 - fractie) + ((naar >> 8) & 0xFF) * fractie);
        int blauw = (int) ((van & 0xFF) * (1 - fractie) + (naar & 0xFF) * fractie);
        return 0xFF000000 | (rood << 16) | (groen << 8) | blauw;
    }

    /** De drager voor de wapenbotten, of null zonder laag of op meer dan 64 blokken afstand. */
    @Nullable
    private static UUID drager(RenderPassInfo<LivingEntityRenderState> info) {
        Laag laag = info.getGeckolibData(LAAG);
        // Squared distance: 64 * 64 = 4096, which is 64 blocks.
        return laag == null || info.renderState().distanceToCameraSq > 64 * 64 ? null : laag.drager();
    }

    public void preRender(RenderPassInfo<LivingEntityRenderState> info, SubmitNodeCollector collector) {
        // The weapon bones are hidden before rendering and drawn per bone in addPerBoneRender.
        WapenBotten.verberg(info, drager(info));
    }

    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info, SubmitNodeCollector collector) {
        Laag laag = info.getGeckolibData(LAAG);
        /* silhouetten krijgen geen patroon */
        if (laag == null || laag.donker() || laag.patroon().isEmpty() || !info.willRender()) return;
        // Patterns are not drawn beyond 64 blocks, the same cutoff used for the weapon bones.
        if (info.renderState().distanceToCameraSq > 64 * 64) return;

        Identifier tex = TEX.computeIfAbsent("patroon|" + laag.soort() + "_" + laag.patroon(),
                sleutel -> Guhs.id("textures/entity/vr_rijpatroon_" + sleutel.substring("patroon|".length()) + ".png")); // sleutel: "patroon|<soort>_<patroon>"
        /* glitter gloeit via het eyes-rendertype */
        if (laag.patroon().equals("glitter")) getRenderer().submitRenderTasks(info, collector.order(1), GuhRenderTypes.eyes(tex));
        else GuhRenderer.submitPass(info, collector.order(1), RenderTypes.entityCutout(tex),
                    info.packedLight(), tint(laag), ALLE_BOTTEN);
    }

    public void addPerBoneRender(RenderPassInfo<LivingEntityRenderState> info,
                                 BiConsumer<GeoBone, PerBoneRender<LivingEntityRenderState>> consumer) {
        // The weapon bones are handled before the early return below, so they still draw when
        // there is no harness or layer data.
        WapenBotten.teken(info, drager(info), consumer);
        Laag laag = info.getGeckolibData(LAAG);
        if (laag == null || laag.donker() || laag.item() == null || laag.item().isEmpty() || !info.willRender()) return;
        Map<Plek, Anker> plekken = ANKERS.get(soort);
        Anker anker = plekken == null ? null : plekken.get(plek(laag.tuig()));
        // Species listed by ontbrekend end up here and show no harness.
        if (anker == null) return; // geen anker voor deze soort of plek: niets tekenen
        ItemStackRenderState item = laag.item();
        boolean licht = gloeit(laag.tuig());

        // If the model has no bone with this name, nothing is drawn.
        info.model().getBone(anker.bot()).ifPresent((bone) -> consumer.accept(bone, (pass, b, c) -> {
            PoseStack pose = pass.poseStack();
            /* pixels naar blokken (/16), met x gespiegeld */
            pose.translate(-anker.x() / 16.0F, anker.y() / 16.0F, anker.z() / 16.0F);
            pose.scale(anker.schaal(), anker.schaal(), anker.schaal());
            // 0x00F000F0 is full block and sky light, so a glowing harness ignores the surrounding
            // light.
            item.submit(pose, c, licht ? 0x00F000F0 : pass.packedLight(),
                    OverlayTexture.NO_OVERLAY, pass.renderState().outlineColor);
        }));
    }

    /** Soorten die tuig hebben maar nog geen ankers. */
    public static List<String> ontbrekend() {
        List<String> lijst = new ArrayList<>();
        for (RijdierSoort soort : RijdierSoort.values()) {
            if (!Uiterlijk.van(soort, Uiterlijk.As.TUIG).isEmpty() && !ANKERS.containsKey(soort)) {
                lijst.add(soort.id());
            }
        }
        return lijst;
    }
}
