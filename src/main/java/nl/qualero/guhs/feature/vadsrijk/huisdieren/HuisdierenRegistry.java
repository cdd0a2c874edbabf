/*
 * Registers the pet entity type and its attributes on the mod bus, hooks Huisdieren into boss
 * kills, the realm hook, the server tick and logout, and adds the gamemaster-only "huisdier"
 * command tree under the realm's root command. register needs the mod event bus and calls
 * Huisdieren.alle first, which initialises the class so the built-in pets exist before any hook
 * can fire.
 */
package nl.qualero.guhs.feature.vadsrijk.huisdieren;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.world.TikWacht;

/** Entity + commando + tick voor de huisdieren. */
public final class HuisdierenRegistry {
    private HuisdierenRegistry() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * A small MISC entity, 0.4 wide and 0.45 high with eyes at 0.3, tracked by clients within 8
     * chunks and updated every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HuisdierEntity>> HUISDIER =
            ENTITIES.register("vr_huisdier", () -> EntityType.Builder
                    .of(HuisdierEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.45f)
                    .eyeHeight(0.3f)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_huisdier"))));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // Gives the pet entity type its attribute set from HuisdierEntity.attributen.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(HUISDIER.get(), HuisdierEntity.attributen().build()));

        // dieren registreren + baas-kills & binnengaan koppelen
        Huisdieren.alle();
        // Every fallen realm boss is passed to Huisdieren.verslagen, which grants the matching
        // pets to the helpers.
        Haken.VERSLAGEN.add(Huisdieren::verslagen);
        // When the flag is true, missed pets are caught up; otherwise the summoned pet is removed
        // without particles.
        Haken.BINNEN.add((s, b) -> { if (b) Huisdieren.inhalen(s); else Huisdieren.weg(s, false); });
        // Each time this fires, Huisdieren.tick runs with the current server.
        TikWacht.post("HuisdierenRegistry:56", e -> Huisdieren.tick(e.getServer()));
        // On logout the player's summoned pet is removed; owned pets are kept.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer s) Huisdieren.uitgelogd(s);
        });
        NeoForge.EVENT_BUS.addListener(HuisdierenRegistry::commando);
    }

    public static void payloads(PayloadRegistrar registrar) { HuisdierPayloads.register(registrar); }

    @SuppressWarnings("unchecked")
    private static void commando(RegisterCommandsEvent event) {
        // Every subcommand requires gamemaster permission and acts on the player who runs it.
        LiteralArgumentBuilder<CommandSourceStack> m = Commands
                .literal("huisdier").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // The id is checked first because geef returns false both for unknown pets and for ones
        // already owned, and the two cases need different messages.
        m.then(Commands.literal("geef").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(Huisdieren.alle().stream().map(Huisdier::id), b))
                .executes(ctx -> {
                    ServerPlayer s = ctx.getSource().getPlayerOrException();
                    String id = StringArgumentType.getString(ctx, "id");
                    if (Huisdieren.van(id) == null) {
                        ctx.getSource().sendFailure(Component.literal("onbekend huisdier")); return 0; }
                    if (!Huisdieren.geef(s, id)) {
                        ctx.getSource().sendFailure(Component.literal("heb je al")); return 0; }
                    return 1;
                })));
        // Suggestions add "geen", which is turned into null to clear the active pet.
        m.then(Commands.literal("kies").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        java.util.stream.Stream.concat(Huisdieren.alle().stream().map(Huisdier::id),
                                java.util.Arrays.stream(new String[]{"geen"})), b))
                .executes(ctx -> {
                    ServerPlayer s = ctx.getSource().getPlayerOrException();
                    String id = StringArgumentType.getString(ctx, "id");
                    if (!Huisdieren.kies(s, id.equals("geen") ? null : id)) {
                        ctx.getSource().sendFailure(Component.literal("dat huisdier heb je niet")); return 0; }
                    // Reconciles right away instead of waiting for the next 10-tick pass.
                    Huisdieren.bijwerken(s); return 1;
                })));
        // Grants every registered pet the player does not own yet, each with a 10-tick wait.
        m.then(Commands.literal("alle").executes(ctx -> {
            Huisdieren.alles(ctx.getSource().getPlayerOrException()); return 1; }));
        // Wipes ownership, the summoned entity and any pending moments.
        m.then(Commands.literal("reset").executes(ctx -> {
            Huisdieren.reset(ctx.getSource().getPlayerOrException());
            ctx.getSource().sendSuccess(() -> Component.literal("huisdieren gewist"), false);
            return 1; }));
        m.then(Commands.literal("scherm").executes(ctx -> {
            Huisdieren.scherm(ctx.getSource().getPlayerOrException()); return 1; }));
        // Moves the summoned pet 20 blocks along +X and 1 block up from the player without
        // removing it.
        m.then(Commands.literal("weg").executes(ctx -> {
            ServerPlayer s = ctx.getSource().getPlayerOrException();
            HuisdierEntity e = Huisdieren.uit(s);
            if (e == null) { ctx.getSource().sendFailure(Component.literal("geen huisdier uit")); return 0; }
            e.snapTo(s.getX() + 20, s.getY() + 1, s.getZ(), 0, 0);
            return 1; }));
        // The tree is registered beneath the root built by VadsrijkCommando.wortel.
        event.getDispatcher().register(VadsrijkCommando.wortel(m));
    }
}
