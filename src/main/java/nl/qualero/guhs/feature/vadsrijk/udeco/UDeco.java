/*
 * Wires the Vadsrijk decoration: it hooks the spawn veto of Aankomstvrij into the spawners, runs
 * the Honingtak bees and the floor boards from a shared tick callback, cancels damage from tagged
 * bees, and registers the udeco command. The subcommands vrij and bijen report the state near the
 * calling player, and borden clears the boards.
 */
package nl.qualero.guhs.feature.vadsrijk.udeco;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registreert de aankleding van het Vadsrijk: aankomstvrije plekken, de Honingtak-bijen,
 * de verdiepingborden en het commando udeco.
 */
public final class UDeco {
    private UDeco() {}

    public static void register(IEventBus modBus) {
        Aankomstvrij.registreer();
        // Looks up the Vadsrijk level on every call; if that level isn't loaded both ticks are
        // skipped.
        TikWacht.post("UDeco:40", e -> {
            ServerLevel sl = e.getServer().getLevel(Vadsrijk.DIM);
            if (sl != null) {
                HoningtakBijen.tick(sl);
                Verdiepingborden.tick(sl);
            }
        });
        NeoForge.EVENT_BUS.addListener(HoningtakBijen::geenSteek);
        NeoForge.EVENT_BUS.addListener(UDeco::commando);
    }

    static void commando(RegisterCommandsEvent event) {
        // Limited to gamemaster permission level and attached through VadsrijkCommando.wortel.
        event.getDispatcher().register(VadsrijkCommando.wortel(Commands.literal("udeco")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("vrij").executes(UDeco::vrij))
                .then(Commands.literal("bijen").executes(UDeco::bijen))
                .then(Commands.literal("borden").executes(c -> {
                    // Clears the boards; the reply states they reappear once a player comes near.
                    Verdiepingborden.weg();
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Verdiepingborden opnieuw: ze komen terug zodra je in de buurt bent (6 stuks, trap_bordes_1..6)."), false);
                    return 1;
                }))));
    }

    private static int vrij(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Throws for a source without a player, such as the console, since the report is relative
        // to the player's position.
        ServerPlayer p = c.getSource().getPlayerOrException();
        BlockPos b = p.blockPosition();
        // Sorts all points by squared distance to the player and keeps the four nearest.
        var dicht = Aankomstvrij.punten().stream()
                .sorted(Comparator.comparingDouble(q -> q.pos().distSqr(b)))
                .limit(4).toList();
        c.getSource().sendSuccess(() -> Component.literal("Aankomstvrij (" + Aankomstvrij.STRAAL
                + " blokken): " + Aankomstvrij.punten().size() + " plekken; stadsrand hier: "
                + Aankomstvrij.stadsrand(b)), false);
        for (var q : dicht) {
            // Squared distance is converted to blocks and rounded for display only.
            long d = Math.round(Math.sqrt(q.pos().distSqr(b)));
            c.getSource().sendSuccess(() -> Component.literal(" - " + q.id()
                    + (q.strikt() ? " (aankomst)" : " (kampvuur)") + ": " + d + " blokken"
                    + (Aankomstvrij.binnen(b, q.pos(), Aankomstvrij.STRAAL) ? "  -> hier spawnt niets" : "")),
                    false);
        }
        return 1;
    }

    private static int bijen(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // A box 81 blocks wide around the player, counting tagged bees whether or not the player
        // is on the deck.
        List<Bee> l = p.level().getEntitiesOfClass(Bee.class, new AABB(p.blockPosition()).inflate(40),
                b -> b.entityTags().contains(HoningtakBijen.TAG));
        // Normal bees are the total minus the guhbijtjes.
        long guh = l.stream().filter(b -> b.getType() == ModEntities.GUH_BEE.get()).count();
        c.getSource().sendSuccess(() -> Component.literal("Honingtak-bijen binnen 40 blokken: "
                + (l.size() - guh) + " gewone bijen, " + guh + " guhbijtjes (op het dek: "
                + HoningtakBijen.opHoningtak(p.getX(), p.getY(), p.getZ()) + "; alleen overdag, niet bij regen)."), false);
        return 1;
    }
}
