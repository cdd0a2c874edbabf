/*
 * Sets up the city zone on the server. It registers the tram cabin entity type, a payload channel
 * and two quest actions, initialises puzzles, tram and spots, and adds listeners for login,
 * respawn, logout, server ticks, block clicks and dismounting. Quest actions and the gamemaster
 * /z7stad commands both go through stad and licht, so a command and a quest step change player
 * state in the same way. Right-clicks on registered city spots are routed to puzzles or tram
 * stops. StadData.sync resends per-player state on login and respawn, and logout drops the
 * player's scene, tram and puzzle state.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.stad;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;

/**
 * Zone 7, de stad: wijklicht, puzzels, scènes en tram, met de
 * questacties "z7_stad" en "z7_licht".
 */
public final class Z7Stad {

    private Z7Stad() {}

    public static final String K = "vadsrijk.z7stad.";

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * Cabin type: 1.4 by 1.2 blocks, not summonable by command, fire immune, tracked by clients
     * within 12 chunks and resent every 20 ticks. The resource key uses the same "vw_tramcabine"
     * name as the registry entry so the built type matches its holder.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TramCabine>> CABINE =
            ENTITY_TYPES.register("vw_tramcabine", () -> EntityType.Builder
                    .<TramCabine>of(TramCabine::new, MobCategory.MISC)
                    .sized(1.4f, 1.2f)
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vw_tramcabine"))));

    /**
     * Needs the mod event bus, because the DeferredRegister and the payload listener attach to it.
     * Game events go on NeoForge.EVENT_BUS instead.
     */
    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        // City payloads register under version string "1", which both sides compare when the
        // channel connects.
        modBus.addListener((RegisterPayloadHandlersEvent e) ->
                StadPayloads.registreer(e.registrar("1")));
        // Quest actions go into QuestMotor.ACTIES here, so quests can only call "z7_stad" and
        // "z7_licht" after register has run.
        acties();
        StadPuzzels.init();
        Tram.init();
        StadPlekken.register();
        NeoForge.EVENT_BUS.addListener(Z7Stad::commandos);
        // Login and respawn both resend stored city state, so the client view matches the server
        // after joining or after a new player entity is made.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                StadData.sync(p);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                StadData.sync(p);
            }
        });
        // Scene, tram and open puzzle for the player are dropped on logout, so none of them
        // outlives the session.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                StadScenes.uitgelogd(p);
                Tram.uitgelogd(p);
                StadPuzzels.vergeet(p);
            }
        });
        // Scenes advance once per server tick, after that tick's work (Post phase).
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) ->
                StadScenes.tik(e.getServer()));
        NeoForge.EVENT_BUS.addListener(Z7Stad::klik);
        // Uitstappen uit een tramcabine mag alleen als de tram het toelaat.
        NeoForge.EVENT_BUS.addListener((EntityMountEvent e) -> {
            // Only server-side dismounts from a TramCabine are checked. Mounting, client events
            // and other vehicles pass through unchanged.
            if (e.isDismounting() && !e.getLevel().isClientSide()
                    && e.getEntityBeingMounted() instanceof TramCabine
                    && !Tram.magUitstappen(e.getEntityMounting(), e.getEntityBeingMounted())) {
                e.setCanceled(true);
            }
        });
    }

    private static void acties() {
        // The casts give both method references the BiConsumer<ServerPlayer, String> target type.
        QuestMotor.ACTIES.put("z7_stad", (BiConsumer<ServerPlayer, String>) Z7Stad::stad);
        QuestMotor.ACTIES.put("z7_licht", (BiConsumer<ServerPlayer, String>) Z7Stad::licht);
    }

    /** Gedeelde kant van contract én dev: één weg per gebeuren. */
    static void stad(ServerPlayer p, String arg) {
        // An argument that matches no case and lacks the "puzzel_" prefix falls into default and
        // does nothing.
        switch (arg) {
            // Only starts the bridge scene. The "brug" flag is set later, when
            // StadScenes.brugKlaar runs.
            case "brug" -> StadScenes.brug(p);
            case "poortwachter" -> {
                StadData.zetVlag(p, "poortwachter", true);
                p.sendSystemMessage(Component.translatable("vadsrijk.z7stad.poortwachter.chat")
                        .withStyle(ChatFormatting.GOLD));
            }
            case "tram" -> {
                StadData.zetVlag(p, "tram", true);
                p.sendSystemMessage(Component.translatable("vadsrijk.z7stad.tram.chat.aan")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                StadScenes.geluid(p, SoundEvents.BELL_BLOCK, 0.8f, 1.6f);
            }
            case "klok" -> {
                StadData.zetVlag(p, "klok", true);
                p.sendSystemMessage(Component.translatable("vadsrijk.z7stad.klok.chat")
                        .withStyle(ChatFormatting.GOLD));
                StadScenes.geluid(p, SoundEvents.BELL_BLOCK, 1.0f, 0.6f);
            }
            default -> {
                // Example: "puzzel_haven" gives w = "haven", and the puzzle opens at the server
                // position StadPlekken.waar returns for spot "puzzel_haven".
                if (arg.startsWith("puzzel_")) {
                    String w = arg.substring("puzzel_".length());
                    StadPuzzels.open(p, w, StadPlekken.waar(p.level().getServer(),
                            "puzzel_" + w));
                }
            }
        }
    }

    /** Gedeelde lichtkant: "vol" laat de stad ontwaken, "uit" wist alles,
     *  anders gaat de wijk aan en speelt alleen een nieuw lichte wijk zijn scène. */
    static void licht(ServerPlayer p, String arg) {
        // "vol" and "uit" are tested before the ward lookup, so they work even though they are not
        // ward names.
        if (arg.equals("vol")) { StadScenes.ontwaak(p); return; }
        if (arg.equals("uit")) { StadData.wis(p); return; }
        // Unknown names give a negative index and leave state untouched.
        int w = Z7Wijken.index(arg);
        if (w < 0) {
            return;
        }
        // The old level is read before zetLicht writes 1. The first "haven" finds 0 and plays the
        // ward scene; a repeat finds 1 and stays quiet.
        boolean nieuw = StadData.licht(p, w) == 0;
        StadData.zetLicht(p, w, 1);
        if (nieuw) {
            StadScenes.wijkLicht(p, w);
        }
    }

    private static void klik(PlayerInteractEvent.RightClickBlock e) {
        // Only server-side main-hand clicks by a real player inside the Vadsrijk level are
        // handled. The hand check keeps one click, which fires once per hand, from acting twice.
        if (e.getLevel().isClientSide()
                || !(e.getEntity() instanceof ServerPlayer p)
                || !(e.getLevel() instanceof ServerLevel sl)
                || e.getHand() != InteractionHand.MAIN_HAND
                || !Vadsrijk.in(sl)) {
            return;
        }
        // Returns the spot name at this position and block state, or null for an ordinary block,
        // which keeps its normal use.
        String wat = StadPlekken.wat(sl, e.getPos(), sl.getBlockState(e.getPos()));
        if (wat == null) {
            return;
        }
        // Cancelling with SUCCESS stops the normal block use and counts the click as handled. A
        // known spot with neither prefix is still cancelled, but nothing else happens.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        // The prefix is stripped before the call, so "halte_x" calls Tram.halte(p, "x"). Puzzles
        // also get the clicked position.
        if (wat.startsWith("puzzel_")) {
            StadPuzzels.open(p, wat.substring("puzzel_".length()), e.getPos());
        } else if (wat.startsWith("halte_")) {
            Tram.halte(p, wat.substring("halte_".length()));
        }
    }

    /**
     * Tab suggestions only. The licht argument accepts any word, and licht ignores unknown wards.
     */
    private static final List<String> LICHT =
            List.of("ambacht", "haven", "uitvinder", "station",
                    "platteland", "vol", "uit");

    /**
     * Builds /z7stad for gamemasters only and mounts it under VadsrijkCommando.wortel. Every
     * subcommand that uses getPlayerOrException fails when run from a non-player source such as
     * the console.
     */
    private static void commandos(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> z = Commands.literal("z7stad")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        z.then(Commands.literal("licht")
                .then(Commands.argument("wijk", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(LICHT, b))
                        .executes(c -> {
                            String w = StringArgumentType.getString(c, "wijk");
                            licht(c.getSource().getPlayerOrException(), w);
                            return ok(c, "licht", w);
                        })));
        z.then(Commands.literal("puzzel")
                .then(Commands.argument("wijk", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(Z7Wijken.WIJKEN, b))
                        .executes(c -> {
                            // Goes through stad, so the puzzle opens at the position
                            // StadPlekken.waar gives for its spot.
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            stad(p, "puzzel_" + StringArgumentType.getString(c, "wijk"));
                            return 1;
                        })
                        .then(Commands.literal("los").executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            String w = StringArgumentType.getString(c, "wijk");
                            // Opens the ward's puzzle without a position and solves it at once. If
                            // losOp returns false, the command returns 0 and sends no success
                            // message.
                            StadPuzzels.open(p, w, null);
                            return StadPuzzels.losOp(p) ? ok(c, "puzzel.los", w) : 0;
                        }))));
        // With no argument this sets the tram flag. With a word it goes to tramCmd, which is
        // offered "rit" and every stop name.
        z.then(Commands.literal("tram")
                .executes(c -> { stad(c.getSource().getPlayerOrException(), "tram"); return ok(c, "tram", ""); })
                .then(Commands.argument("waar", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                Stream.concat(Stream.of("rit"),
                                        StadPlekken.HALTE_PLEK.keySet().stream()), b))
                        .executes(Z7Stad::tramCmd)));
        z.then(Commands.literal("brug").executes(c -> {
            stad(c.getSource().getPlayerOrException(), "brug"); return ok(c, "brug", ""); }));
        z.then(Commands.literal("poortwachter").executes(c -> {
            stad(c.getSource().getPlayerOrException(), "poortwachter"); return ok(c, "poortwachter", ""); }));
        z.then(Commands.literal("klok").executes(c -> {
            stad(c.getSource().getPlayerOrException(), "klok"); return ok(c, "klok", ""); }));
        z.then(Commands.literal("parade").executes(c -> {
            // Sends a Parade(1) payload only to the player who ran the command.
            StadPayloads.stuur(c.getSource().getPlayerOrException(),
                    new StadPayloads.Parade(1));
            return ok(c, "parade", "");
        }));
        z.then(Commands.literal("plekken").executes(c -> {
            // Reports the count StadPlekken.zetAlle returns, or 0 when there is no Vadsrijk level.
            ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
            int n = sl == null ? 0 : StadPlekken.zetAlle(sl);
            return ok(c, "plekken", String.valueOf(n));
        }));
        z.then(Commands.literal("status").executes(Z7Stad::status));
        z.then(Commands.literal("reset").executes(c -> {
            StadData.wis(c.getSource().getPlayerOrException());
            return ok(c, "reset", "");
        }));
        event.getDispatcher().register(VadsrijkCommando.wortel(z));
    }

    /**
     * Sends the translated "cmd.<wat>" message with arg to the source, with broadcast set to true.
     * It returns 1 as Brigadier's success count.
     */
    private static int ok(CommandContext<CommandSourceStack> c, String wat, String arg) {
        c.getSource().sendSuccess(() -> Component.translatable(
                "vadsrijk.z7stad.cmd." + wat, arg), true);
        return 1;
    }

    private static int tramCmd(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String waar = StringArgumentType.getString(c, "waar");
        // A ride needs the tram flag, so stad sets it first, which also sends the chat line and
        // bell.
        if (!StadData.vlag(p, "tram")) {
            stad(p, "tram");
        }
        // Hoek van de speler rond het middelpunt van de ring.
        double hoek = Math.atan2(p.getZ() - -1919.5, p.getX() - 3840.5);
        // The nearest stop to the player's angle is the departure stop. A player due east of the
        // centre has angle 0, because atan2 returns radians in -π..π.
        String van = Tram.dichtste(hoek);
        // "rit" rides from the nearest stop back to itself, with the flag set to true. Tram.rit
        // returns null when no ride starts, which gives 0.
        if (waar.equals("rit")) {
            return Tram.rit(p, van, van, true) != null ? 1 : 0;
        }
        // An unknown stop name gets a failure message and returns 0 before any ride is tried.
        if (!StadPlekken.HALTE_PLEK.containsKey(waar)) {
            c.getSource().sendFailure(Component.translatable(
                    "vadsrijk.z7stad.cmd.onbekend", waar));
            return 0;
        }
        return Tram.rit(p, van, waar, false) != null ? 1 : 0;
    }

    private static int status(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        StringBuilder b = new StringBuilder();
        // Each ward shows as name=light level, with "(p) " after a solved puzzle. The flags follow
        // as 0 or 1, for example "haven=1(p) ... tram=1 ".
        for (int w = 0; w < Z7Wijken.WIJKEN.size(); w++) {
            b.append(Z7Wijken.WIJKEN.get(w)).append('=').append(StadData.licht(p, w))
                    .append(StadData.puzzelOpgelost(p, Z7Wijken.WIJKEN.get(w)) ? "(p) " : " ");
        }
        for (String v : new String[]{"vol", "brug", "poortwachter", "tram", "tramrit", "klok"}) {
            b.append(v).append('=').append(StadData.vlag(p, v) ? 1 : 0).append(' ');
        }
        String s = b.toString();
        // Broadcast is false here, so only the caller sees the status.
        c.getSource().sendSuccess(() -> Component.translatable(
                "vadsrijk.z7stad.cmd.status", s), false);
        return 1;
    }
}
