/*
 * Keeps the zone 7 door flags for each player as the strings KERKER and GROT in that player's
 * gezien set. zetKerker and zetGrot add or remove a flag, and they send a coloured translated
 * message only when the flag was newly added. kerker() lets creative players and gamemaster-level
 * players in whether or not they have the flag, while grot() returns true without reading any
 * flag. registreer() puts two actions into QuestMotor.ACTIES, and meld passes zone id "z7" to
 * NpcApi.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker;

import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;

/** Z7 deuren: de Kerker en de Grot. Beheerders komen altijd in de Kerker. */
public final class Z7Toegang {

    public static final String KERKER = "z7kerker:open";
    public static final String GROT = "z7grot:open";
    public static final int MIJN_LV = 66;

    private Z7Toegang() {}

    public static boolean beheerder(ServerPlayer p) {
        // Counts as beheerder if the player is in creative mode or has gamemaster command
        // permission.
        return p.isCreative() || p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public static boolean kerker(ServerPlayer p) {
        return beheerder(p) || Spelers.data(p).gezien.contains(KERKER);
    }

    public static boolean grot(ServerPlayer p) {
        // De Grot is altijd te betreden.
        return true;
    }

    public static void zetKerker(ServerPlayer p, boolean open) {
        if (open) {
            // Set.add returns false when the flag is already present, so opening a door twice
            // sends the message only once.
            if (Spelers.data(p).gezien.add(KERKER))
                p.sendSystemMessage(Component.translatable("vadsrijk.z7kerker.toegang.open")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            Spelers.data(p).gezien.remove(KERKER);
        }
    }

    public static void zetGrot(ServerPlayer p, boolean open) {
        if (open) {
            if (Spelers.data(p).gezien.add(GROT))
                p.sendSystemMessage(Component.translatable("vadsrijk.z7grot.toegang.open")
                        .withStyle(ChatFormatting.GOLD));
        } else {
            Spelers.data(p).gezien.remove(GROT);
        }
    }

    /** Registreert de acties zodat quests Z7-deuren kunnen openen/dichten. */
    public static void registreer() {
        // Only the exact argument "dicht" closes the door; any other argument, including null,
        // opens it.
        QuestMotor.ACTIES.put("z7_kerker",
                (BiConsumer<ServerPlayer, String>) (p, arg) -> zetKerker(p, !"dicht".equals(arg)));
        QuestMotor.ACTIES.put("z7_grot",
                (BiConsumer<ServerPlayer, String>) (p, arg) -> zetGrot(p, !"dicht".equals(arg)));
    }

    /** Geeft een melding voor zone z7 door aan de NPC-laag. */
    public static void meld(ServerPlayer p, String waarde) {
        NpcApi.meld(p, "z7", waarde);
    }
}
