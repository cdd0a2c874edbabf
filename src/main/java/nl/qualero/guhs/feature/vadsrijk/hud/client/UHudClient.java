/*
 * Wires the client side of the HUD into NeoForge: key mapping and render-state modifier on the mod
 * bus, payload callbacks, movable HUD parts with default boxes, and game-bus listeners. Each
 * client tick advances the party HUD and emote poses and drains presses of the emote key. Logging
 * out clears both. Pause and options screens get an editor button only while the player is in the
 * Vadsrijk, and left clicks in chat go to the party HUD first. The editor can also be opened from
 * a payload or the client command '/hudbewerker'.
 */
package nl.qualero.guhs.feature.vadsrijk.hud.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.hud.UHudPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;

/** Client-kant van de HUD: indeling, party-HUD, emotes en de HUD-bewerker. */
public final class UHudClient {

    private UHudClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(EMOTES));
        modBus.addListener(UHudClient::renderStates);
        // Payload code calls into client classes only through these static callbacks, so they must
        // be set before the matching payloads arrive.
        UHudPayloads.partyOntvanger = PartyHud::ontvang;
        UHudPayloads.emoteOntvanger = EmotePose::ontvang;
        UHudPayloads.bewerkerOntvanger = () -> Minecraft.getInstance().setScreen(new HudBewerker(null));
        delen();
        HudIndeling.init();
        RijkHud.EIGEN_PARTY = PartyHud::actief;
        // The party layer is drawn through RijkHud under its own id, with 90 passed as its
        // ordering value.
        RijkHud.voegToe("u_hud_party", 90, PartyHud::teken);
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            PartyHud.tick();
            EmotePose.tick();
            // Emoteknop: opent het emotewiel als er geen ander scherm open is.
            Minecraft mc = Minecraft.getInstance();
            // Draining every queued click means several presses in one tick open at most one
            // wheel, because the first setScreen makes mc.screen non-null.
            while (EMOTES.consumeClick()) {
                if (mc.screen == null && mc.player != null) {
                    mc.setScreen(new EmoteWiel());
                }
            }
        });
        // Party and emote state is cleared on logout so nothing carries over to the next server.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e)
                -> { PartyHud.wis(); EmotePose.wis(); });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Init.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            if ((e.getScreen() instanceof PauseScreen
                    || e.getScreen() instanceof OptionsScreen)
                    && mc.player != null && Vadsrijk.in(mc.player)) {
                // The open pause or options screen is handed to the editor, while the payload and
                // command paths pass null.
                Screen scherm = e.getScreen();
                e.addListener(Button.builder(
                        Component.translatable("vadsrijk.uhud.bewerker.knop"),
                        b -> mc.setScreen(new HudBewerker(scherm)))
                        .bounds(4, 4, 96, 20).build());
            }
        });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseButtonPressed.Pre e) -> {
            // Button 0 is the left mouse button; PartyHud.klik reports whether the party HUD took
            // the click.
            if (e.getScreen() instanceof ChatScreen && e.getButton() == 0
                    && PartyHud.klik(e.getMouseX(), e.getMouseY())) {
                // Cancelling stops the chat screen from handling a click the party HUD already
                // used.
                e.setCanceled(true);
            }
        });
        // '/hudbewerker' opent de HUD-bewerker.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) ->
                e.getDispatcher().register(Commands.literal("hudbewerker")
                        .executes(c -> {
                            Minecraft mc = Minecraft.getInstance();
                            // Opening is queued with schedule instead of running while the command
                            // executes, and returning 1 reports success.
                            mc.schedule(() -> mc.setScreen(new HudBewerker(null)));
                            return 1;
                        })));
    }

    private static void renderStates(
            RegisterRenderStateModifiersEvent event) {
        // De emote-houding van spelers wordt naar de renderstaat gekopieerd.
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity>
                    void accept(T avatar, AvatarRenderState state) {
                // Only player avatars get the emote pose copied, and other avatars pass through
                // unchanged.
                if (avatar instanceof Player p) {
                    EmotePose.extract(p, state);
                }
            }
        });
    }

    /** Toets die het emotewiel opent. */
    public static final KeyMapping EMOTES = new KeyMapping("key.guhs.vr_emotes",
            InputConstants.Type.KEYSYM, 59, KernClient.CATEGORIE);

    /** Registreert de verplaatsbare HUD-onderdelen met hun standaardvak {x, y, breedte, hoogte}. */
    private static void delen() {
        final String n = "vadsrijk.uhud.deel.";
        // Each box is recomputed from the screen width and height. With w=320, h=240 the bars get
        // {68, 198, 184, 10}, centred on 160.
        HudIndeling.registreer("balken", n + "balken",
                (w, h) -> new int[]{w / 2 - 92, h - 42, 184, 10});
        HudIndeling.registreer("xp", n + "xp",
                (w, h) -> new int[]{w / 2 - 91, h - 30, 182, 5});
        HudIndeling.registreer("skills", n + "skills",
                (w, h) -> new int[]{w / 2 + 97, h - 23, 110, 22});
        // The info box is 104 wide and ends at w/2-98, left of the centred bars; with w=320 it
        // starts at x=-42+...=-42? No: 160-202 = -42.
        HudIndeling.registreer("info", n + "info",
                (w, h) -> new int[]{w / 2 - 98 - 104, h - 45, 104, 44});
        HudIndeling.registreer("baasbalk", n + "baasbalk",
                (w, h) -> {
                    // The boss bar is at most 300 wide and keeps 20 pixels free on each side. With
                    // w=320, bw=280, giving {18, 4, 284, 38}, a 2-pixel frame around the bar.
                    int bw = Math.min(300, w - 40);
                    return new int[]{w / 2 - bw / 2 - 2, 4, bw + 4, 38};
                });
        HudIndeling.registreer("tip", n + "tip",
                (w, h) -> new int[]{8, 8, 190, 56});
        // Deze onderdelen halen hun vak uit de indeling zelf.
        for (String plek : new String[]{"party", "buffs", "doelframe", "gietbalk", "baasgiet", "drankjesriem",
                "z6raid", "z7raid"}) {
            // Each pass gets its own plek, since the enhanced-for variable is effectively final,
            // so every lambda asks plekBox for its own part.
            HudIndeling.registreer(plek, n + plek,
                    (w, h) -> HudIndeling.plekBox(plek, w, h));
        }
        // Lagen van andere features die ook verplaatsbaar zijn.
        HudIndeling.registreerLaag(Guhs.id("vr_t_items_riem"),
                "drankjesriem", n + "drankjesriem",
                (w, h) -> HudIndeling.plekBox("drankjesriem", w, h));
        HudIndeling.registreerLaag(Guhs.id("vr_npc_volg"),
                "questvolger", n + "questvolger",
                (w, h) -> new int[]{w - 172 - 6, 6 + RijkHud.bovenVrij(), 172, 64});
        HudIndeling.registreerLaag(Guhs.id("vr_vfx_cast"),
                "baasspreuk", n + "baasspreuk",
                (w, h) -> {
                    // Like the boss bar but at most 200 wide with 30 pixels free each side; with
                    // w=320, bw=200, giving {58, 4, 204, 26}.
                    int bw = Math.min(200, w - 60);
                    return new int[]{w / 2 - bw / 2 - 2, 4, bw + 4, 26};
                });
        HudIndeling.registreerLaag(Guhs.id("vr_economie_munten"),
                "munten", n + "munten",
                (w, h) -> new int[]{w / 2 + 96, h - 43, 80, 16});
        HudIndeling.registreerLaag(Guhs.id("vr_rijdier_hud"),
                "rijdier", n + "rijdier",
                (w, h) -> new int[]{w / 2 + 98 + 92 + 21, h - 23, 22, 22});
        HudIndeling.registreerLaag(Guhs.id("vr_z4boot_wind"),
                "wind", n + "wind",
                (w, h) -> new int[]{w - 80, h / 2 - 40, 74, 44});
    }
}
