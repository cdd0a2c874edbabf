/*
 * Hooks the Appa and Momo feature into NeoForge game events on the server and registers the /guhs
 * einde2 appa command tree. Each handler first narrows the event to a ServerPlayer (for mounting,
 * also to an airborne AppaGuhEntity) and then hands off to static helpers in Appa, Momo, Schouder
 * and E2AppaPayloads, so the class keeps no state of its own. Login, dimension change and respawn
 * resend a player's Momo shoulder state, and tracking start sends it to a new watcher. Commands
 * funnel their outcome through antwoord, which turns a boolean into a translated reply and a 1 or
 * 0 result.
 */
package nl.qualero.guhs.feature.einde2.appa;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.piep.Schouder;
import nl.qualero.guhs.network.ModNetworking;

/** NeoForge-gebeurtenissen voor Appa/Momo (einde 2): vliegen, schouder, schade, drops, commando's. */
public final class E2AppaEvents {
    private E2AppaEvents() {}

    /** Shift laat je niet van Appa afstappen zolang hij in de lucht is. */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Only dismounts on the logical server are considered; mounting and client-side events
        // pass through unchanged.
        if (!event.isDismounting() || event.getLevel().isClientSide()) {
            return;
        }
        // The block applies only while this Appa reports isLucht; a set uitstappen flag or a
        // removed Appa lets the dismount go through.
        if (!(event.getEntityBeingMounted() instanceof AppaGuhEntity appa)
                || !appa.isLucht() || appa.uitstappen || appa.isRemoved()) {
            return;
        }
        // Only a living player holding sneak is held back, so dismounts caused by death, removal
        // or non-player riders still happen.
        if (!(event.getEntityMounting() instanceof ServerPlayer player)
                || !player.isAlive() || player.isRemoved() || !player.isShiftKeyDown()) {
            return;
        }
        event.setCanceled(true);
        // Stuurt de eigenaar zelf, dan geen melding.
        if (!appa.isEigenaar(player) || appa.vliegtZelf()) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.einde2_appa.blijf_zitten")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Fires once after the server has shut down; Appa.leeg runs before Momo.leeg.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        Appa.leeg();
        Momo.leeg();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Appa.neerTick(player);
        // The modulo thins Momo's per-player work to every tenth tick, twice a second at 20 ticks
        // per second: tickCount 30 runs it, 31 to 39 skip, 40 runs again.
        if (player.tickCount % 10 == 0) {
            Momo.spelerTick(player);
        }
    }

    /** Appa-passagiers krijgen geen muurschade; zacht neergezette spelers ook geen valschade. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        DamageSource bron = event.getSource();
        boolean muur = bron.is(DamageTypes.IN_WALL);
        boolean val = bron.is(DamageTypes.FALL);
        // Wall damage is cancelled for anyone riding an AppaGuhEntity; wall and fall damage are
        // both cancelled when Appa.zacht reports the player. Fall damage on an Appa without zacht
        // still applies.
        if ((muur && player.getVehicle() instanceof AppaGuhEntity) || ((muur || val) && Appa.zacht(player))) {
            event.setCanceled(true);
        }
    }

    /** Merk de drops van een gestorven speler met wie er stierf en wanneer. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Every dropped stack gets the dead player's UUID as a string and the level's game time
        // (its tick counter, not the time of day) in its entity persistent data.
        for (ItemEntity item : event.getDrops()) {
            item.getPersistentData().putString("guhs_einde2_appa_dood_van", player.getUUID().toString());
            item.getPersistentData().putLong("guhs_einde2_appa_dood_tijd", player.level().getGameTime());
        }
    }

    /**
     * Sluipend met lege hand op een blok klikken terwijl Momo op je schouder zit, zet Momo's thuis
     * bij dat blok.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Main hand only, since the event fires once per hand and the off-hand pass would
        // otherwise repeat the action.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // All four must hold: sneaking (secondary use), empty main hand, Momo.opSchouder true and
        // Schouder.heeft false; otherwise the click proceeds normally.
        if (!player.isSecondaryUseActive() || !player.getMainHandItem().isEmpty()
                || !Momo.opSchouder(player) || Schouder.heeft(player)) {
            return;
        }
        // Het blok naast het aangeklikte vlak.
        BlockPos at = event.getPos().relative(
                event.getFace() == null ? Direction.UP : event.getFace());
        // The home is centred on x and z at the block's floor: clicking the top of the block at
        // (10, 64, -3) gives (10.5, 65.0, -2.5).
        Momo.zetThuis(player, new Vec3(at.getX() + 0.5, at.getY(), at.getZ() + 0.5));
        // Cancelling with SUCCESS stops the clicked block's own use action and reports the click
        // as handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** Stuur de schouder-stand van de gevolgde speler naar de kijker. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Both sides must be server players; the watcher receives the target's current shoulder
        // state the moment it starts tracking them.
        if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer watcher) {
            ModNetworking.sendTo(watcher, E2AppaPayloads.bericht(target));
        }
    }

    /**
     * HIGH priority runs Appa.bijVertrek before normal-priority logout listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Appa.bijVertrek(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // On login the player and everyone within tracking range get the player's shoulder state.
        if (event.getEntity() instanceof ServerPlayer player) {
            E2AppaPayloads.sync(player);
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change puts the player among a different set of nearby players, so the state
        // is sent again.
        if (event.getEntity() instanceof ServerPlayer player) {
            E2AppaPayloads.sync(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn creates a fresh player entity with a new entity id, so the shoulder state is
        // resent under that id.
        if (event.getEntity() instanceof ServerPlayer player) {
            E2AppaPayloads.sync(player);
        }
    }

    /** /guhs einde2 appa … (gamemaster): roepen, weghouden, vliegen, stoppen, geven, Momo thuis/jat. */
    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Subcommands that act on the caller use getPlayerOrException, which throws for a
        // non-player source such as the console; geef and momo take an optional players selector
        // and otherwise target the caller.
        LiteralArgumentBuilder<CommandSourceStack> appa = Commands.literal("appa")
                .then(Commands.literal("geef")
                        .executes(c -> geef(c, List.of(c.getSource().getPlayerOrException()), false))
                        .then(Commands.argument("spelers", EntityArgument.players())
                                .executes(c -> geef(c, EntityArgument.getPlayers(c, "spelers"), false))))
                .then(Commands.literal("momo")
                        .executes(c -> geef(c, List.of(c.getSource().getPlayerOrException()), true))
                        .then(Commands.argument("spelers", EntityArgument.players())
                                .executes(c -> geef(c, EntityArgument.getPlayers(c, "spelers"), true))))
                .then(Commands.literal("roep").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Success means Appa.roep returned a non-null value.
                    return antwoord(c, Appa.roep(p) != null, "geroepen", p);
                }))
                .then(Commands.literal("weg").then(Commands.argument("weg", BoolArgumentType.bool()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    boolean weg = BoolArgumentType.getBool(c, "weg");
                    Appa.houdWeg(p, weg);
                    // The reported success is Appa.heeft after houdWeg, while the message key
                    // follows the requested flag.
                    return antwoord(c, Appa.heeft(p), weg ? "weg" : "niet_weg", p);
                })))
                .then(Commands.literal("vlieg")
                        .then(Commands.argument("plek", Vec3Argument.vec3())
                                .executes(c -> vlieg(c, false))
                                .then(Commands.literal("stuur").executes(c -> vlieg(c, true)))))
                .then(Commands.literal("stop").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Read before stop so the reply reflects whether a flight was running when the
                    // command came in.
                    boolean vloog = Appa.vliegt(p);
                    Appa.stop(p);
                    return antwoord(c, vloog, "gestopt", p);
                }))
                .then(Commands.literal("thuis").then(Commands.argument("thuis", BoolArgumentType.bool()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    boolean thuis = BoolArgumentType.getBool(c, "thuis");
                    Momo.zetThuis(p, thuis);
                    // As with weg, success is Momo.heeft afterwards and the key follows the
                    // requested flag (thuis or mee).
                    return antwoord(c, Momo.heeft(p), thuis ? "thuis" : "mee", p);
                })))
                .then(Commands.literal("jat").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    return antwoord(c, Momo.jat(p), "jat", p);
                }));
        // The permission check sits on einde2, so every appa subcommand needs gamemaster level
        // (2).
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("einde2")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(appa)));
    }

    /**
     * Gives to each selected player with one success line per player, broadcast to operators
     * (true); returns the number of players, e.g. 3 for a selector matching three.
     */
    private static int geef(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> spelers, boolean momo) {
        for (ServerPlayer p : spelers) {
            if (momo) {
                Momo.geef(p);
            } else {
                Appa.geef(p);
            }
            c.getSource().sendSuccess(() -> Component.translatable(
                    "gui.guhs.einde2_appa.commando." + (momo ? "momo" : "gegeven"), p.getDisplayName()), true);
        }
        return spelers.size();
    }

    /**
     * stuur is true only when the literal stuur follows the position; the position is resolved
     * relative to the command source.
     */
    private static int vlieg(CommandContext<CommandSourceStack> c, boolean stuur) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Vec3 doel = Vec3Argument.getVec3(c, "plek");
        return antwoord(c, Appa.vlieg(p, doel, stuur), "vlieg", p);
    }

    /**
     * Failure returns 0 with the mislukt message; success returns 1 with the key commando.<wat>,
     * not broadcast to operators (false).
     */
    private static int antwoord(CommandContext<CommandSourceStack> c, boolean gelukt, String wat, ServerPlayer p) {
        if (!gelukt) {
            c.getSource().sendFailure(
                    Component.translatable("gui.guhs.einde2_appa.commando.mislukt", p.getDisplayName()));
            return 0;
        }
        c.getSource().sendSuccess(
                () -> Component.translatable("gui.guhs.einde2_appa.commando." + wat, p.getDisplayName()), false);
        return 1;
    }
}
