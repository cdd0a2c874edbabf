// Stand-in for the client half of the loader: when StandInServer loads the mods as a client, this fires the
// client's registration events on the mod buses (key mappings, menu screens, HUD layers, entity renderers and
// the rest), as the game does while it starts, and then makes every registered entity and block entity
// renderer once, as the game does when it loads its resources. It keeps what was registered. Joined to the server's
// player, it carries the payloads between the two (its connection knows the payload types the client handles), runs the
// client's ticks and clicks of the attack key, and shows the screen that is open (for the console).
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class StandInClient {
    /**
     * The client's other mod-bus registration events, in the order the game fires them; each is fired when
     * the stand-in defines it as an event with a public constructor without arguments.
     */
    private static final List<String> MOD_EVENTS = List.of(
            "net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent",
            "net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent",
            "net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent",
            "net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent",
            "net.neoforged.neoforge.client.event.AddClientReloadListenersEvent",
            "net.neoforged.neoforge.client.event.ModelEvent$RegisterStandalone",
            "net.neoforged.neoforge.client.event.RegisterFluidModelsEvent",
            "net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent",
            "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterLayerDefinitions");
    /** Fired after the renderers are made. */
    private static final List<String> LATER_MOD_EVENTS = List.of(
            "net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent",
            "net.neoforged.fml.event.lifecycle.FMLClientSetupEvent");

    private final Consumer<Event> post;
    private final RegisterKeyMappingsEvent keyMappings = new RegisterKeyMappingsEvent();
    private final RegisterMenuScreensEvent menuScreens = new RegisterMenuScreensEvent();
    private final RegisterGuiLayersEvent guiLayers = new RegisterGuiLayersEvent();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers = new LinkedHashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers = new LinkedHashMap<>();
    private final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers = new LinkedHashMap<>();
    private final List<String> fired = new ArrayList<>();

    StandInClient(Consumer<Event> post) {
        this.post = post;
    }

    /** Fires the client's registration events and makes the registered renderers. */
    void fireRegistration() {
        fire(keyMappings);
        fire(menuScreens);
        fire(guiLayers);
        for (String name : MOD_EVENTS) fireByName(name);
        fire(new EntityRenderersEvent.RegisterRenderers());
        makeRenderers();
        fire(new EntityRenderersEvent.AddLayers(entityRenderers, playerRenderers));
        for (String name : LATER_MOD_EVENTS) fireByName(name);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.client.event.RegisterClientCommandsEvent(clientCommands.getDispatcher()));
    }

    /** The client's own commands: a typed line whose first word is one of them runs on the client. */
    private final net.minecraft.commands.Commands clientCommands = new net.minecraft.commands.Commands();

    public net.minecraft.commands.Commands clientCommands() {
        return clientCommands;
    }

    /** Is the line's first word a client command? */
    public boolean isClientCommand(String line) {
        String word = (line.startsWith("/") ? line.substring(1) : line).split(" ", 2)[0];
        return clientCommands.getDispatcher().getRoot().getChild(word) != null;
    }

    private void fire(Event event) {
        post.accept(event);
        String name = event.getClass().getName();
        fired.add(name.substring(name.lastIndexOf('.') + 1).replace('$', '.'));
    }

    private void fireByName(String name) {
        Event event;
        try {
            event = (Event) Class.forName(name).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return; // That part of the stand-in does not define the event in this form: nothing to fire.
        }
        fire(event);
    }

    /** Makes each registered renderer once, as the game does when it loads its resources. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void makeRenderers() {
        for (PlayerModelType skin : PlayerModelType.values()) {
            playerRenderers.put(skin, new AvatarRenderer<>(new EntityRendererProvider.Context(), skin == PlayerModelType.SLIM));
        }
        for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> e : EntityRenderersEvent.RegisterRenderers.ENTITY_RENDERERS.entrySet()) {
            try {
                entityRenderers.put(e.getKey(), ((EntityRendererProvider) e.getValue()).create(new EntityRendererProvider.Context()));
            } catch (RuntimeException ex) {
                throw new IllegalStateException("Failed to make the renderer of entity type " + e.getKey(), ex);
            }
        }
        for (Map.Entry<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> e
                : EntityRenderersEvent.RegisterRenderers.BLOCK_ENTITY_RENDERERS.entrySet()) {
            try {
                blockEntityRenderers.put(e.getKey(),
                        ((BlockEntityRendererProvider) e.getValue()).create(new BlockEntityRendererProvider.Context()));
            } catch (RuntimeException ex) {
                throw new IllegalStateException("Failed to make the renderer of block entity type " + e.getKey(), ex);
            }
        }
    }

    /**
     * Joins the client, with its level and player, to the server's player, as the game's connection does: a payload
     * that the server sends to the player goes to the client's handler for its type, one that the client sends goes
     * to the server's handler with that player. Each is handled later on the game thread (queued on the server), as a
     * network hop would; a handler that fails is reported and the game goes on.
     */
    void connect(net.minecraft.server.MinecraftServer server, net.minecraft.server.level.ServerPlayer player) {
        // The client's own view: its level and its player, who the client's handlers work for.
        Minecraft mc = Minecraft.getInstance();
        mc.level = new net.minecraft.client.multiplayer.ClientLevel(player.level().dimension());
        mc.player = new net.minecraft.client.player.LocalPlayer(mc.level, player.getGameProfile());
        mc.player.setPos(player.position());
        IPayloadContext onClient = context(() -> Minecraft.getInstance().player, ClientPacketDistributor::sendToServer);
        IPayloadContext onServer = context(() -> player, m -> PacketDistributor.sendToPlayer(player, m));
        player.connection.channels = java.util.Set.copyOf(PayloadRegistrar.TO_CLIENT.keySet());
        PacketDistributor.delivery = (to, payload) -> {
            // Payloads sent to any other player are dropped, and payloads for the client are also
            // queued on the server's thread, where the game runs them on the client's own thread
            // once they arrive.
            if (to == player) server.execute(() -> handle(PayloadRegistrar.TO_CLIENT, payload, onClient, "client"));
        };
        ClientPacketDistributor.delivery = payload -> server.execute(() -> handle(PayloadRegistrar.TO_SERVER, payload, onServer, "server"));
    }

    /**
     * One client tick, as the game's client runs it: the tick's start, then the clicks of the attack key since the
     * last tick (each fires the interaction event as the game does; the stand-in does not swing or hit anything on
     * its own), then the tick's end.
     */
    void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        KeyMapping attack = Minecraft.getInstance().options.keyAttack;
        while (attack.consumeClick()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(0, attack, net.minecraft.world.InteractionHand.MAIN_HAND));
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private static IPayloadContext context(java.util.function.Supplier<? extends net.minecraft.world.entity.player.Player> player,
            Consumer<CustomPacketPayload> reply) {
        return new IPayloadContext() {
            @Override
            public net.minecraft.world.entity.player.Player player() {
                return player.get();
            }

            @Override
            public void reply(CustomPacketPayload payload) {
                reply.accept(payload);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static void handle(Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> handlers, CustomPacketPayload payload,
            IPayloadContext context, String side) {
        var r = (PayloadRegistrar.Registration<CustomPacketPayload>) handlers.get(payload.type());
        try {
            if (r == null) throw new IllegalStateException("no handler is registered for it");
            r.handler().handle(payload, context);
        } catch (RuntimeException e) {
            System.err.println("Payload " + payload.type().id() + " failed on the " + side + ": " + e);
            e.printStackTrace();
        }
    }

    /** The screen open on the client: its kind, title, the text it draws and its buttons, numbered for {@link #pressButton}. */
    public List<String> describeScreen() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return List.of("[screen] none");
        List<String> out = new ArrayList<>();
        out.add("[screen] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
        try {
            screen.extractRenderStateWithTooltipAndSubtitles(g, -1, -1, 0.0F);
        } catch (RuntimeException e) {
            out.add("[screen] drawing failed: " + e);
        }
        for (String text : g.drawnText()) if (text != null && !text.isBlank()) out.add("[screen]   " + text);
        List<AbstractButton> buttons = buttons(screen);
        for (int i = 0; i < buttons.size(); i++) out.add("[screen]   button " + (i + 1) + ": " + buttons.get(i).getMessage().getString());
        return out;
    }

    /** Presses the n-th button (from 1) of the open screen, as a click on it does; false when there is no such button. */
    public boolean pressButton(int n) {
        Screen screen = Minecraft.getInstance().screen;
        List<AbstractButton> buttons = screen == null ? List.of() : buttons(screen);
        if (n < 1 || n > buttons.size()) return false;
        AbstractButton b = buttons.get(n - 1);
        // Calls the button's onClick directly, without the screen's mouseClicked, so nothing
        // checks what lies under the cursor and no click sound plays as it does in the game.
        b.onClick(new MouseButtonEvent(b.getX() + 1, b.getY() + 1, new MouseButtonInfo(0, 0)), false);
        return true;
    }

    private static List<AbstractButton> buttons(Screen screen) {
        List<AbstractButton> out = new ArrayList<>();
        for (var c : screen.children()) if (c instanceof AbstractButton b && b.visible && b.active) out.add(b);
        return out;
    }

    public RegisterKeyMappingsEvent keyMappings() {
        return keyMappings;
    }

    public RegisterMenuScreensEvent menuScreens() {
        return menuScreens;
    }

    public RegisterGuiLayersEvent guiLayers() {
        return guiLayers;
    }

    /** The renderer made for each entity type that has one. */
    public Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers() {
        return entityRenderers;
    }

    public Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers() {
        return blockEntityRenderers;
    }

    /** The simple names of the events fired, in order. */
    public List<String> firedEvents() {
        return fired;
    }

    /** One line on what the client registration gave. */
    public String summary() {
        return "Client: " + keyMappings.getMappings().size() + " key mappings, " + menuScreens.getScreens().size()
                + " menu screens, " + guiLayers.getLayers().size() + " HUD layers, " + entityRenderers.size()
                + " entity renderers, " + blockEntityRenderers.size() + " block entity renderers (events: "
                + String.join(", ", fired) + ").";
    }
}
