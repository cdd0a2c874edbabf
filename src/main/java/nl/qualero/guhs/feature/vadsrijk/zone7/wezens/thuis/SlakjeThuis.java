/*
 * Keeps the per-player state for the snail in a compound tag under TAG. The "sleutel" flag marks
 * that a key was handed out, "gen" is a generation counter, and "uuid" holds the last placed
 * snail. register hooks a periodic server tick that gives eligible players the key once, and a
 * /guhs slakje command that hands out a replacement. The key item calls nieuw and then zetUuid,
 * and Tandwielslakje compares its stored generation with generatie to decide when it has been
 * replaced.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.thuis;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensRegistry;

/**
 * Thuis-kant van het tandwielslakje: sleutels uitdelen, generaties bijhouden
 * en het commando om een sleutel opnieuw te krijgen.
 */
public final class SlakjeThuis {

    /**
     * This pet id is checked through Huisdieren.heeft by the periodic handout, the command and the
     * key item.
     */
    public static final String PET = "tandwielslakje";

    /**
     * Every value this class reads or writes lives in the tag that Spelers.data(p).extra returns
     * for this key.
     */
    static final String TAG = "z7_slakje";

    private SlakjeThuis() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Elke 100 ticks: ontbrekende sleutels uitdelen.
            if (e.getServer().getTickCount() % 100 == 37) tick(e.getServer());
        });
        NeoForge.EVENT_BUS.addListener(SlakjeThuis::commando);
    }

    static CompoundTag tag(ServerPlayer p) {
        return Spelers.data(p).extra(TAG);
    }

    /**
     * The result is true only when the player is outside Vadsrijk and the binnen flag in
     * SpelerData is false.
     */
    public static boolean thuis(ServerPlayer p) {
        SpelerData d = Spelers.data(p);
        return !Vadsrijk.in(p) && !d.binnen;
    }

    /**
     * Geeft spelers die thuis zijn en het slakje als huisdier hebben eenmalig
     * de sleutel.
     */
    static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!thuis(p)) continue;
            if (!Huisdieren.heeft(p, PET)) continue;
            // Once the flag is set, the tick never gives another key, even if the player loses it.
            // After that, the command is the only way to get a new one.
            if (tag(p).getBooleanOr("sleutel", false)) continue;
            geefSleutel(p);
        }
    }

    public static boolean geefSleutel(ServerPlayer p) {
        // The home check is repeated here, so any caller gets false outside home and no key.
        if (!thuis(p)) return false;
        ItemStack s = new ItemStack(Z7WezensRegistry.SLAKJE_SLEUTEL.get());
        // If the inventory has no room, the key is dropped as an item instead.
        if (!p.getInventory().add(s)) p.drop(s, false);
        // The command path also sets this flag, so the periodic tick will not add a second key
        // afterwards.
        tag(p).putBoolean("sleutel", true);
        p.sendSystemMessage(Component.translatable("vadsrijk.z7wezens.slakje.sleutel")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * De huidige generatie van het slakje van deze speler.
     */
    public static int generatie(ServerPlayer p) {
        // A value of 0 means no snail has been placed yet, so the first placement returns 1.
        return tag(p).getIntOr("gen", 0);
    }

    /**
     * Start een nieuwe generatie en haalt het vorige slakje van deze speler
     * uit alle werelden weg.
     */
    static int nieuw(ServerPlayer p, ServerLevel waar) {
        CompoundTag t = tag(p);
        // The counter is raised before the old snail is removed. For example, a stored value of 2
        // becomes 3, and 3 is returned to the caller.
        int gen = t.getIntOr("gen", 0) + 1;
        t.putInt("gen", gen);
        UUID oud = oud(p);
        if (oud != null) {
            // Every level is searched because the previous snail may stand in another dimension. A
            // snail that is not loaded is not found here, but it discards itself on its next check
            // once the owner is online, because its generation no longer matches.
            for (ServerLevel sl : waar.getServer().getAllLevels()) {
                if (sl.getEntity(oud) instanceof Tandwielslakje s) s.naarHuis(false);
            }
        }
        return gen;
    }

    static @Nullable UUID oud(ServerPlayer p) {
        // An empty value or a malformed UUID string gives null, and then nieuw skips the removal
        // step.
        String s = tag(p).getStringOr("uuid", "");
        try {
            return s.isEmpty() ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static void zetUuid(ServerPlayer p, UUID u) {
        tag(p).putString("uuid", u.toString());
    }

    private static void commando(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("slakje").executes(c -> {
                    // This throws for a source that is not a player, so only players can run the
                    // command.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    if (!Huisdieren.heeft(p, PET)) {
                        p.sendSystemMessage(Component.translatable("vadsrijk.z7wezens.slakje.geen")
                                .withStyle(ChatFormatting.GRAY));
                        return 0;
                    }
                    if (!thuis(p)) {
                        p.sendSystemMessage(Component.translatable(
                                "vadsrijk.z7wezens.slakje.alleen_thuis").withStyle(ChatFormatting.GRAY));
                        return 0;
                    }
                    // The command refuses and returns 0 when a key is already in the inventory.
                    if (p.getInventory().contains(new ItemStack(Z7WezensRegistry.SLAKJE_SLEUTEL.get()))) {
                        p.sendSystemMessage(Component.translatable(
                                "vadsrijk.z7wezens.slakje.heb_al").withStyle(ChatFormatting.GRAY));
                        return 0;
                    }
                    // The command reports 1 only when geefSleutel handed out a key.
                    return geefSleutel(p) ? 1 : 0;
                })));
    }
}
