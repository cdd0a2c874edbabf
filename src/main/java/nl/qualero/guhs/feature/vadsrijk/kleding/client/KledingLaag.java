/*
 * Draws a player's chosen clothing. extract runs while the render state is filled in and reads
 * KledingCache, WapenCache and Z9KlerenCache. Inside the Vadsrijk it swaps equipment for chosen
 * looks, replaces the cape texture, and resolves the wing and head accessory models into item
 * render states, which it stores under TEKEN. submit later reads that entry and draws both item
 * states attached to the model's body and head, so it draws nothing for a player whose extract
 * returned early. The drawn items are paper stacks with a custom item model and optional dye,
 * cached per combination in STAPELS.
 */
package nl.qualero.guhs.feature.vadsrijk.kleding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.Z8Wapens;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.client.WapenCache;
import nl.qualero.guhs.feature.vadsrijk.zone9.spullen.client.Z9KlerenCache;

/**
 * Kleding op de speler: past kaap en gekozen looks van de uitrusting toe en tekent
 * cosmetische vleugels op het lichaam en een accessoire op het hoofd van het model.
 */
public class KledingLaag extends RenderLayer<AvatarRenderState, PlayerModel> {

    public static final double LOD = 24.0;

    static final ContextKey<Teken> TEKEN = new ContextKey<>(Guhs.id("vr_t_kleding_teken"));

    /**
     * helm is true when the head slot is still filled after look substitution, and it makes submit
     * raise and enlarge the accessory.
     */
    record Teken(ItemStackRenderState vleugel, ItemStackRenderState hoofd, boolean helm) {
    }

    /**
     * Shared by stapel and look; the two use different key forms ("model#dye" and "look#id"), so
     * their entries cannot collide.
     */
    private static final Map<String, ItemStack> STAPELS = new ConcurrentHashMap<>();

    public KledingLaag(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /** Papier-stapel met het gegeven itemmodel en eventueel verf, per combinatie bewaard. */
    static ItemStack stapel(String model, int verf) {
        // Example: model "vr_t_kleding_accessoire_x" with dye -1 is stored under key
        // "vr_t_kleding_accessoire_x#-1" and gets no dye component, because a negative dye means
        // undyed. The returned stack is shared between callers.
        return STAPELS.computeIfAbsent(model + '#' + verf, k -> {
            ItemStack s = new ItemStack(Items.PAPER);
            s.set(DataComponents.ITEM_MODEL, Guhs.id(model));
            if (verf >= 0) s.set(DataComponents.DYED_COLOR, new DyedItemColor(verf));
            return s;
        });
    }

    /** Stapel van een bestaand item naar z'n item-id; leeg als het item onbekend is. */
    static ItemStack look(String itemId) {
        return STAPELS.computeIfAbsent("look#" + itemId, k -> {
            // An unparseable id or an unknown item, which the item registry resolves to air, is
            // cached as EMPTY, so the lookup happens once per id.
            var id = Identifier.tryParse(itemId);
            Item it = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
            return it == null || it == Items.AIR
                    ? ItemStack.EMPTY : new ItemStack(it);
        });
    }

    static void extract(Player player, AvatarRenderState state) {
        UUID u = player.getUUID();
        CompoundTag uit = KledingCache.uiterlijk(u);
        boolean tekent = WapenCache.tekent(u);
        // Players with neither stored looks nor the weapon cape keep their vanilla state and get
        // no TEKEN entry.
        if (uit.isEmpty() && !tekent) return;
        if (player.isInvisible()) return;
        // Gekozen looks voor de uitrusting gelden alleen binnen het Vadsrijk.
        if (Vadsrijk.in(player)) {
            state.headEquipment = tm(uit, EquipmentSlot.HEAD, state.headEquipment);
            state.chestEquipment = tm(uit, EquipmentSlot.CHEST, state.chestEquipment);
            state.legsEquipment = tm(uit, EquipmentSlot.LEGS, state.legsEquipment);
            state.feetEquipment = tm(uit, EquipmentSlot.FEET, state.feetEquipment);
        }

        // A missing "verf" gives -1, so the wing and accessory stacks are undyed.
        int verf = uit.getIntOr("verf", -1);
        Cosmetica.Ding vleugel = KledingCache.vleugel(u);
        // Geen vleugels bij geleende zwanenvleugels.
        if (Z9KlerenCache.leent(u, "zwanenvleugels")) vleugel = null;
        // Geen vleugels naast een echte glider op de borst.
        if (vleugel != null && state.chestEquipment.has(DataComponents.GLIDER)) vleugel = null;
        // Tekent de speler, dan krijgt hij de wapenkaap in plaats van de eigen kaap.
        Cosmetica.Ding kaap = tekent ? Z8Wapens.KAAP
                : KledingCache.kaap(u);
        // The skin is rebuilt with only the cape texture changed. For the weapon cape, WapenCache
        // gets whether the camera is more than 64 blocks away: at 70 blocks, 4900 > 4096.
        if (kaap != null) {
            // De wapenkaap gebruikt op grote afstand een andere textuur.
            Identifier tex = kaap
                    != Z8Wapens.KAAP
                    ? Guhs.id("textures/vadsrijk/kleding/kaap_" + kaap.naam() + ".png")
                    : WapenCache.kaap(u,
                        Minecraft.getInstance().gameRenderer.getMainCamera()
                            .position().distanceToSqr(player.position()) > 64 * 64d);
            PlayerSkin s = state.skin;
            state.skin = new PlayerSkin(s.body(), new ClientAsset.ResourceTexture(
                    Guhs.id("vadsrijk/kleding/kaap_" + kaap.naam()), tex), s.elytra(), s.model(), s.secure());
            state.showCape = true;
        } else if (vleugel != null) {
            // When wings are shown and no cape is chosen, the vanilla cape is hidden.
            state.showCape = false;
        }
        Cosmetica.Ding hoofd = Cosmetica.van(uit.getStringOr("hoofd", ""));
        // Drawing the weapon cape also suppresses the wings, after the cape has already been
        // decided.
        if (tekent) vleugel = null;

        // Returning here leaves TEKEN unset, so submit draws nothing.
        if (vleugel == null && hoofd == null) return;
        Minecraft mc = Minecraft.getInstance();
        ItemStackRenderState vl = new ItemStackRenderState();
        ItemStackRenderState hd = new ItemStackRenderState();
        // The wing model name ends in the pose from pose(): "dicht", "op" or "open".
        if (vleugel != null) {
            mc.getItemModelResolver().updateForLiving(vl,
                    stapel("vr_t_kleding_vleugel_" + vleugel.naam() + "_" + pose(player, mc), verf),
                    ItemDisplayContext.NONE, player);
        }
        if (hoofd != null) {
            mc.getItemModelResolver().updateForLiving(hd,
                    stapel("vr_t_kleding_accessoire_" + hoofd.naam(), verf),
                    ItemDisplayContext.NONE, player);
        }
        state.setRenderData(TEKEN, new Teken(vl, hd, !state.headEquipment.isEmpty()));
    }

    /** De gekozen look voor een gevuld slot: verborgen, een ander item of de echte uitrusting. */
    private static ItemStack tm(CompoundTag uit, EquipmentSlot slot, ItemStack echt) {
        // The tag key uses the slot's name, for example "tm.chest". Empty slots stay empty,
        // "verborgen" hides the item, and an unknown item id falls back to the real equipment.
        String k = uit.getStringOr("tm." + slot.getName(), "");
        if (k.isEmpty() || echt.isEmpty()) return echt;
        if (k.equals("verborgen")) return ItemStack.EMPTY;
        ItemStack l = look(k);
        return l.isEmpty() ? echt : l;
    }

    private static String pose(Player p, Minecraft mc) {
        // This airborne test is looser than the one in KledingClient.zweef: lava, flying and
        // elytra do not close the wings here.
        boolean lucht = !p.onGround() && !p.isPassenger() && !p.isInWater() && !p.onClimbable();
        if (!lucht) return "dicht";
        // Vertical distance moved since the previous tick.
        double dy = p.getY() - p.yo;
        // Eigen speler: de echte zweefstatus; anderen: geschat uit een trage val.
        boolean zweeft = p == mc.player ? KledingClient.zweeftNu()
                : (dy < -0.02 && dy > -0.17);
        // Op afstand geen fladderende vleugels.
        boolean ver = mc.gameRenderer.getMainCamera().position().distanceToSqr(p.position()) > 24 * 24d;
        // While gliding within 24 blocks, the pose alternates every four ticks: ticks 0 to 3 give
        // "op" and ticks 4 to 7 give "open". Beyond that distance, or when not gliding, it stays
        // "open".
        return zweeft && !ver && (p.tickCount / 4) % 2 == 0 ? "op" : "open";
    }

    @Override
    public void submit(PoseStack ps, SubmitNodeCollector collector, int light, AvatarRenderState state,
            float yRot, float xRot) {
        // Null when extract returned early for this player.
        Teken t = state.getRenderData(TEKEN);
        if (t == null) return;
        PlayerModel model = getParentModel();

        if (!t.vleugel().isEmpty()) {
            ps.pushPose();
            model.root().translateAndRotate(ps); // het sluipen/de pas draagt ook mee
            model.body.translateAndRotate(ps);
            ps.mulPose(Axis.ZP.rotationDegrees(180f)); // gewone-model-items staan op hun kop
            // After the flip, this shift moves the item by half a unit along the part's flipped
            // axis before it is drawn.
            ps.translate(0, 0.5, 0);
            t.vleugel().submit(ps, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
            ps.popPose();
        }

        if (!t.hoofd().isEmpty()) {
            ps.pushPose();
            model.root().translateAndRotate(ps);
            model.head.translateAndRotate(ps);
            // Met een helm op iets hoger en groter tekenen.
            if (t.helm()) {
                ps.translate(0, -0.075, 0);
                ps.scale(1.12f, 1.12f, 1.12f);
            }
            ps.mulPose(Axis.ZP.rotationDegrees(180f));
            ps.translate(0, 0.5, 0);
            t.hoofd().submit(ps, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
            ps.popPose();
        }
    }
}
