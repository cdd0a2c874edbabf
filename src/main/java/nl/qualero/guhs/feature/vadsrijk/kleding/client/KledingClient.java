/*
 * Client side of the clothing feature. init registers the key, the player render layer and a
 * render-state modifier on the mod bus. It also installs handlers for four incoming payload kinds,
 * each of which hops onto the client thread before touching KledingCache or the screen, and it
 * hooks logout and the client tick on the game bus. Each tick first drains presses of the key to
 * request the screen, then runs zweef, which reads the cached state and drives double jump, air
 * dash and gliding for the local player by setting its motion and reporting to the server. The
 * four static fields carry that movement state from one tick to the next.
 */
package nl.qualero.guhs.feature.vadsrijk.kleding.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.client.CollectieTabs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kleding.KledingPayloads;
import nl.qualero.guhs.feature.vadsrijk.kleding.KledingRegistry;

import org.lwjgl.glfw.GLFW;

/** Kleding, klant-kant: toets, ontvangers, render-laag en zweven. */
public final class KledingClient {

    /**
     * Identifier under which the clothing tab is registered with CollectieTabs at the end of init.
     */
    public static final String TAB = "kledingkast";

    /**
     * Defaults to the O key in KernClient's category; registered in init and polled every client
     * tick.
     */
    public static final KeyMapping KAST = new KeyMapping("key.guhs.vr_kledingkast",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, KernClient.CATEGORIE);

    /**
     * Gliding result of the previous tick; compared with the new result so the server hears only
     * about changes, and read by KledingLaag to choose the wing pose.
     */
    private static boolean zweeft;
    /**
     * Jump key state of the previous tick, so a trick fires only on the tick the key goes down and
     * not while it is held.
     */
    private static boolean sprongWas;
    /**
     * Set when a double jump or dash has fired, blocking a second one until the player touches the
     * ground.
     */
    private static boolean trucGebruikt;
    /**
     * Consecutive airborne ticks, reset to 0 whenever the player is not in the air.
     */
    private static int inLucht;

    /** Of de lokale speler nu zweeft. */
    public static boolean zweeftNu() {
        return zweeft;
    }

    private KledingClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(KAST));
        modBus.addListener(KledingClient::lagen);
        modBus.addListener(KledingClient::renderStates);
        // An already open KledingScherm is updated in place; otherwise a new screen is opened with
        // the received data.
        KledingPayloads.schermOntvanger = s -> Minecraft.getInstance().execute(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen instanceof KledingScherm k) {
                k.update(s.data(), List.of());
            } else {
                mc.setScreen(new KledingScherm(s.data()));
            }
        });
        KledingPayloads.uiterlijkOntvanger = u -> Minecraft.getInstance().execute(() -> {
            // The old name colour is read before the new data is stored so the two can be
            // compared.
            int oud = KledingCache.naamkleur(u.speler());
            KledingCache.zet(u.speler(), u.data());
            // Alleen bij een gewijzigde naamkleur de getoonde naam verversen.
            Minecraft mc = Minecraft.getInstance();
            if (oud != KledingCache.naamkleur(u.speler()) && mc.level != null) {
                var p = mc.level.getPlayerByUUID(u.speler());
                if (p != null) p.refreshDisplayName();
            }
        });
        KledingPayloads.staatOntvanger =
                s -> Minecraft.getInstance().execute(() -> KledingCache.staat = s);
        KledingPayloads.plofOntvanger =
                p -> Minecraft.getInstance().execute(() -> Effecten.plof(p));
        // Lets code outside the client package look up name colours from this cache.
        KledingRegistry.KLIENT_NAAMKLEUR = KledingCache::naamkleur;
        // Clearing the cache on logout keeps one server's looks from carrying over to the next.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> KledingCache.wis());
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            // The loop consumes every queued press; presses made while another screen is open are
            // used up and ignored.
            while (KAST.consumeClick()) {
                if (mc.player != null && mc.screen == null) open();
            }
            zweef(mc);
            Effecten.tick();
        });

        // Tab in de collectie-GUI (zie CollectieTabs), volgorde 40.
        CollectieTabs.registreer(TAB, 40,
                () -> Component.translatable("vadsrijk.kleding.tab"),
                KledingClient::open);
    }

    /** Vraagt de staat en opent het scherm zodra die er is. */
    public static void open() {
        // Only sends a request; the screen opens when the reply arrives through schermOntvanger.
        ClientPacketDistributor.sendToServer(
                new KledingPayloads.Open(""));
    }

    /**
     * Adds a KledingLaag to the player renderer of every skin type, skipping any type that has no
     * renderer.
     */
    private static void lagen(EntityRenderersEvent.AddLayers e) {
        for (var skin : e.getSkins()) {
            var renderer = e.getPlayerRenderer(skin);
            if (renderer != null) renderer.addLayer(new KledingLaag(renderer));
        }
    }

    private static void renderStates(RegisterRenderStateModifiersEvent e) {
        e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            public <T extends Avatar & ClientAvatarEntity>
                    void accept(T avatar, AvatarRenderState state) {
                // Runs during render-state extraction and copies the clothing data of player
                // avatars into the state for KledingLaag.submit.
                if (avatar instanceof Player p) KledingLaag.extract(p, state);
            }
        });
    }

    /**
     * Cosmetische krachten van de lokale speler: een nieuwe druk op de springtoets in de lucht
     * geeft een dubbele sprong of luchtdash, de springtoets vasthouden laat je zweven.
     * Meldt trucs en zweefwissels aan de server.
     */
    private static void zweef(Minecraft mc) {
        var p = mc.player;
        // Without a player or level, gliding is reset locally without sending a Zweef packet.
        if (p == null || mc.level == null) {
            zweeft = false;
            return;
        }
        KledingPayloads.Staat st = KledingCache.staat();
        // An empty power name means no power, which makes mag false below.
        Cosmetica.Kracht kracht = st.kracht().isEmpty()
                ? null : Cosmetica.Kracht.valueOf(st.kracht());
        // Counts as airborne only when not on the ground and not riding, swimming, in lava,
        // flying, elytra-gliding, climbing or spectating.
        boolean lucht = !p.onGround() && !p.isPassenger() && !p.isInWater() && !p.isInLava()
                && !p.getAbilities().flying && !p.isFallFlying()
                && !p.onClimbable() && !p.isSpectator();
        boolean mag = Vadsrijk.in(p) && st.hier() && kracht != null;
        // Springtoets uit de invoer van de speler zelf.
        boolean sprong = p.input.keyPresses.jump();
        // Example: ground, then three airborne ticks give 1, 2, 3; the trick check below needs
        // more than 3, so the fourth airborne tick is the first that can fire.
        inLucht = lucht ? inLucht + 1 : 0;
        if (p.onGround()) trucGebruikt = false;

        // Dubbele sprong of luchtdash: eenmaal per luchtvlucht, pas na een paar ticks in de
        // lucht en alleen op een nieuwe druk op de springtoets.
        Vec3 dm = p.getDeltaMovement();
        // All conditions must hold on the same tick: allowed, airborne, a fresh jump press, at
        // least four airborne ticks, no trick used yet, and a power that is a double jump or dash.
        if (mag && lucht && sprong && !sprongWas && inLucht > 3 && !trucGebruikt
                && (kracht == Cosmetica.Kracht.DUBBELE_SPRONG
                    || kracht == Cosmetica.Kracht.LUCHTDASH)) {
            trucGebruikt = true;
            if (kracht == Cosmetica.Kracht.DUBBELE_SPRONG) {
                // Keeps the horizontal motion and replaces the vertical speed with a fixed upward
                // 0.48, whatever the fall speed was.
                p.setDeltaMovement(dm.x, 0.48, dm.z);
            } else {
                // Dash in de horizontale kijkrichting; de verticale snelheid wordt begrensd.
                Vec3 kijk = Vec3.directionFromRotation(0f, p.getYRot());
                // The yaw-only direction is scaled to 0.95 and the vertical speed is clamped to
                // between -0.05 and 0.05, so a fall at -0.4 becomes -0.05.
                p.setDeltaMovement(kijk.x * 0.95, Math.max(-0.05, Math.min(dm.y, 0.05)),
                        kijk.z * 0.95);
            }
            // Value 2 reports a trick; the glide changes at the end of the method send 1 or 0.
            ClientPacketDistributor
                    .sendToServer(new KledingPayloads.Zweef(2));
            // Eight cloud particles just above the feet, each with a random horizontal speed
            // between -0.1 and 0.1.
            for (int i = 0; i < 8; i++) {
                mc.level.addParticle(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.3, p.getZ(),
                        (p.getRandom().nextDouble() - 0.5) * 0.2, 0.02,
                        (p.getRandom().nextDouble() - 0.5) * 0.2);
            }
        }
        // Stored after the trick check so that the next tick compares against this tick's key
        // state.
        sprongWas = sprong;

        // Zweven: springtoets vasthouden in de lucht begrenst de valsnelheid.
        // Met langer zweven daal je trager.
        dm = p.getDeltaMovement();
        // Target fall speed while gliding: -0.065 with LANGER_ZWEVEN, otherwise -0.12.
        double val = kracht == Cosmetica.Kracht.LANGER_ZWEVEN ? -0.065 : -0.12;
        // Gliding starts only once the player falls at least as fast as the target, so the rising
        // part of a jump is left alone. With the target -0.12, a fall at -0.2 qualifies and one at
        // -0.1 does not.
        boolean nu = mag && st.zweven() && lucht
                && sprong && dm.y < val + 0.001;

        if (nu) {
            // Vooruit-drift alleen met de vooruit-toets en zolang de horizontale snelheid
            // onder de zweefsnelheid ligt; anders blijft de eigen beweging behouden.
            double vooruit = kracht == Cosmetica.Kracht.SNELLER_ZWEVEN ? 0.34 : 0.22;
            Vec3 kijk = Vec3.directionFromRotation(0f, p.getYRot());
            double h = Math.sqrt(dm.x * dm.x + dm.z * dm.z);
            // Example with SNELLER_ZWEVEN: at a horizontal speed of 0.1 with forward held, motion
            // becomes 0.34 along the yaw; at 0.5 the current motion is kept.
            Vec3 hor = p.input.keyPresses.forward() && h < vooruit
                    ? new Vec3(kijk.x * vooruit, 0, kijk.z * vooruit)
                    : new Vec3(dm.x, 0, dm.z);
            p.setDeltaMovement(hor.x, val, hor.z);
            p.fallDistance = 0.0;
            // Particles appear on every fourth tick: white ash with ZACHTE_LANDING, otherwise
            // cherry leaves.
            if (p.tickCount % 4 == 0) {
                mc.level.addParticle(kracht == Cosmetica.Kracht.ZACHTE_LANDING
                        ? ParticleTypes.WHITE_ASH : ParticleTypes.CHERRY_LEAVES,
                        p.getX(), p.getY() + 0.8, p.getZ(), 0, -0.05, 0);
            }
        }

        // Sends 1 when gliding starts and 0 when it stops, and nothing on unchanged ticks.
        if (nu != zweeft) ClientPacketDistributor
                .sendToServer(new KledingPayloads.Zweef(nu ? 1 : 0));
        zweeft = nu;
    }
}
