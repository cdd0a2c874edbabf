/*
 * Registers admin test commands under /guhs erfenis, each branch needing gamemaster permission.
 * brief delivers the Makelaarsbrief and reads or sets its state and clock in KoppelingData.
 * leverpost sends test stacks to the player's delivery post or reports its chests and waiting
 * count. dorpszender and decobon report one number each from their own systems. Every command acts
 * on the calling player through getPlayerOrException, so it fails when run without a player.
 */
package nl.qualero.guhs.feature.erfenis.koppeling;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.erfenis.ErfenisVadskracht;
import nl.qualero.guhs.feature.erfenis.LeverkistPost;
import nl.qualero.guhs.registry.ModItems;

/** Beheerderscommando's voor de koppeling onder `/guhs erfenis`: brief, leverpost,
 *  dorpszender en decobon. Allemaal op niveau GAMEMASTERS. */
final class KoppelingCommando {
    private KoppelingCommando() {}

    /**
     * The permission check sits on each branch literal, so all subcommands beneath it inherit it.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("erfenis")
                        .then(Commands.literal("brief")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(c -> {
                                    // Bezorgt de brief; stond die nog op 0, dan gaat de staat naar 1
                                    // en de klok naar minstens 30 minuten.
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    // Delivery happens before the state is read; setDirty runs
                                    // even when the state was already past 0.
                                    Makelaarsbrief.bezorg(p);
                                    KoppelingData d = KoppelingData.get(c.getSource().getServer());
                                    var s = d.speler(p.getUUID());
                                    if (s.briefStaat == 0) {
                                        s.briefStaat = 1;
                                        // 36000 ticks is 30 minutes at 1200 ticks per minute;
                                        // Math.max keeps a clock that is already longer.
                                        s.briefTicks = Math.max(s.briefTicks, 36000);
                                    }
                                    d.setDirty();
                                    return 1;
                                })
                                .then(Commands.literal("status").executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    MinecraftServer server = c.getSource().getServer();
                                    // Shows the clock in whole minutes by integer division, e.g.
                                    // 36000 ticks as 30, alongside the fixed 30.
                                    c.getSource().sendSuccess(() -> Component.translatable(
                                            "erfenis.koppeling.cmd.brief_status",
                                            Makelaarsbrief.staat(server, p.getUUID()),
                                            Makelaarsbrief.ticks(server, p.getUUID()) / 1200, // minuten
                                            30), false);
                                    return 1;
                                }))
                                .then(Commands.literal("reset").executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    KoppelingData d = KoppelingData.get(c.getSource().getServer());
                                    var s = d.speler(p.getUUID());
                                    // Puts state and clock back to zero together.
                                    s.briefStaat = 0;
                                    s.briefTicks = 0;
                                    d.setDirty();
                                    c.getSource().sendSuccess(
                                            () -> Component.translatable("erfenis.koppeling.cmd.brief_reset"), false);
                                    return 1;
                                }))
                                // Klok verzetten, in minuten.
                                .then(Commands.literal("klok")
                                        .then(Commands.argument("minuten", IntegerArgumentType.integer(0, 600))
                                                .executes(c -> {
                                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                                    KoppelingData d = KoppelingData.get(c.getSource().getServer());
                                                    int min = IntegerArgumentType.getInteger(c, "minuten");
                                                    // Replaces the clock outright, with no Math.max; the
                                                    // 600-minute cap gives at most 720000 ticks, well
                                                    // within int.
                                                    d.speler(p.getUUID()).briefTicks = min * 1200;
                                                    d.setDirty();
                                                    c.getSource().sendSuccess(
                                                            () -> Component.translatable("erfenis.koppeling.cmd.brief_klok", min), false);
                                                    return 1;
                                                }))))
                        .then(Commands.literal("leverpost")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(c -> leverpost(c.getSource(), 3))
                                .then(Commands.argument("n", IntegerArgumentType.integer(1, 200))
                                        .executes(c -> leverpost(c.getSource(), IntegerArgumentType.getInteger(c, "n"))))
                                .then(Commands.literal("info").executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    MinecraftServer server = c.getSource().getServer();
                                    // Reports how many chests Leverkisten gives for the player,
                                    // together with the number LeverkistPost.wacht returns.
                                    var kisten = Leverkisten.kisten(server, p.getUUID());
                                    c.getSource().sendSuccess(() -> Component.translatable(
                                            "erfenis.koppeling.cmd.leverpost_info",
                                            kisten.size(), LeverkistPost.wacht(server, p.getUUID())), false);
                                    return 1;
                                })))
                        // Dorpszender: toont de beschikbare vadskracht.
                        .then(Commands.literal("dorpszender")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    // Reads the value through ErfenisVadskracht.huidig() for the
                                    // calling player.
                                    int vk = ErfenisVadskracht.huidig().beschikbaar(c.getSource().getServer(), p.getUUID());
                                    c.getSource().sendSuccess(() -> Component.translatable(
                                            "erfenis.koppeling.cmd.dorpszender", vk), false);
                                    return 1;
                                }))
                        // Decobon: verwerkt de decobonnen van de speler en toont het resultaat.
                        .then(Commands.literal("decobon")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    // The count returned by Dorpsbeloningen.decobonnen is shown as
                                    // the result.
                                    int n = Dorpsbeloningen.decobonnen(c.getSource().getServer(), p.getUUID());
                                    c.getSource().sendSuccess(() -> Component.translatable(
                                            "erfenis.koppeling.cmd.decobon", n), false);
                                    return 1;
                                }))));
    }

    /** Stuurt `n` stapels testspul (kaasknabbels, witte wol en eikenhout om en om)
     *  naar de leverpost van de speler. */
    private static int leverpost(CommandSourceStack src, int n) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        UUID id = p.getUUID();
        List<ItemStack> spul = new ArrayList<>();
        // Stack types repeat every three, e.g. n = 4 gives cheese snacks, wool, oak, cheese
        // snacks.
        for (int i = 0; i < n; i++) {
            spul.add(switch (i % 3) {
                case 0 -> new ItemStack(ModItems.KAAS_KNABBELS.get(), 3);
                case 1 -> new ItemStack(Items.WHITE_WOOL, 16);
                default -> new ItemStack(Items.OAK_LOG, 8);
            });
        }
        // The whole list goes in one call; the reply then shows n and the waiting count as it is
        // after sending.
        LeverkistPost.verstuur(src.getServer(), id, spul);
        src.sendSuccess(() -> Component.translatable("erfenis.koppeling.cmd.leverpost",
                n, LeverkistPost.wacht(src.getServer(), id)), false);
        return 1;
    }
}
