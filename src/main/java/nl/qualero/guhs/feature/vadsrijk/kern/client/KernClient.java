/*
 * Wires up the client side of the Vadsrijk core: five skill key mappings in their own category,
 * renderers for the three klodder entity types, three game-bus listeners, and the init of the
 * other client parts. Each client tick the Pre listener runs before the Post listener, so when a
 * guhs key shares a button with a skill, the guhs key's clicks are drained before the skill keys
 * are read. The Post listener turns skill clicks into Skill payloads carrying the key's index. The
 * jump key at index 4 goes through the shared SprongToets state instead.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhKeys;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.SprongToets;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.beleving.client.BelevingClient;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.veilig.client.VeiligClient;
import nl.qualero.guhs.feature.vadsrijk.tmodels.client.KlodderGeoRenderer;

/** De client-kant van de kern: de skill-toetsen, de klodder-renderers en de overige client-onderdelen. */
public final class KernClient {
    /** Onze eigen toetsen-sectie. */
    public static final KeyMapping.Category CATEGORIE = new KeyMapping.Category(Guhs.id("vadsrijk"));

    /** R/V/G/Z/C — zie de Skill-pakketten voor wat ze doen. */
    public static final KeyMapping[] SKILLS = {
            new KeyMapping("key.guhs.vr_r", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, CATEGORIE),
            new KeyMapping("key.guhs.vr_v", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORIE),
            new KeyMapping("key.guhs.vr_g", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, CATEGORIE),
            new KeyMapping("key.guhs.vr_z", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, CATEGORIE),
            new KeyMapping("key.guhs.vr_sprong", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, CATEGORIE),
    };

    /**
     * Keeps jump-key state across ticks and sees the key every tick, even outside Vadsrijk,
     * through los.
     */
    private static final SprongToets SPRONG = new SprongToets();

    private KernClient() {
    }

    /**
     * Registration events go on the given mod bus; the tick and name-tag listeners go on the game
     * bus.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            e.registerCategory(CATEGORIE);
            for (KeyMapping k : SKILLS) e.register(k);
        });

        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(KernRegistry.PROEFKLODDER.get(), KlodderGeoRenderer::klein);
            e.registerEntityRenderer(KernRegistry.PROEFKLODDERTJE.get(), KlodderGeoRenderer::klein);
            e.registerEntityRenderer(KernRegistry.KLODDERREUS.get(), KlodderGeoRenderer::reus);
        });

        // In Vadsrijk gaan de skill-toetsen voor: een guhs-toets op dezelfde knop raakt zijn klikken kwijt.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || !Vadsrijk.in(mc.player)) return;
            for (KeyMapping k : mc.options.keyMappings) {
                if (k.getCategory() != GuhKeys.CATEGORY) continue;
                for (KeyMapping s : SKILLS) {
                    // same compares the bound keys; k != s skips the skill mapping itself. Only
                    // clicks are drained, so the held state of the guhs key is left alone.
                    if (k != s && k.same(s)) while (k.consumeClick()) {
                        // afvoeren
                    }
                }
            }
        });

        // Elke klik op een skill-toets wordt een pakket naar de server; de sprong loopt via SprongToets.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            boolean binnen = mc.player != null && Vadsrijk.in(mc.player);
            for (int i = 0; i < SKILLS.length; i++) {
                int klikken = 0;
                while (SKILLS[i].consumeClick()) klikken++;
                boolean mag = binnen && mc.screen == null;
                // Index 4 is the vr_sprong mapping, bound to C.
                if (i == 4) {
                    // Buiten Vadsrijk of in een scherm telt de sprong niet; SprongToets krijgt dan alleen de stand.
                    if (!mag) {
                        SPRONG.los(SKILLS[i].isDown());
                    } else if (SPRONG.tik(SKILLS[i].isDown(), klikken, mc.level.getGameTime())) {
                        ClientPacketDistributor.sendToServer(new KernPayloads.Skill(i));
                    }
                } else {
                    // One payload per click: three presses of R in one tick send Skill(0) three
                    // times.
                    for (int k = 0; mag && k < klikken; k++) {
                        ClientPacketDistributor.sendToServer(new KernPayloads.Skill(i));
                    }
                }
            }
        });

        // Het naamplaatje van een Vadsrijk-mob alleen binnen 32 blokken.
        NeoForge.EVENT_BUS.addListener((RenderNameTagEvent.CanRender e) -> {
            Entity doel = e.getEntity();
            if (!(doel instanceof VadsrijkMob m)) return;
            Minecraft mc = Minecraft.getInstance();
            // 1024 is 32 squared, which lets distanceToSqr be compared without a square root.
            boolean dichtbij = mc.player != null && mc.player.distanceToSqr(m) < 1024.0;
            // TRUE or FALSE is set both ways, so a Vadsrijk mob's tag shows within range and is
            // hidden beyond it.
            e.setCanRender(dichtbij ? TriState.TRUE : TriState.FALSE);
            // De tekst van het plaatje komt van de mob zelf.
            if (dichtbij) e.setContent(m.plaatje(RijkHud.level()));
        });

        // RijkHud, VeiligClient and BelevingClient receive the mod bus; SceneSpeler and
        // SieradenScherm are initialised without it.
        RijkHud.init(modBus);
        VeiligClient.init(modBus);
        SceneSpeler.init();
        SieradenScherm.init();
        BelevingClient.init(modBus);
    }
}
