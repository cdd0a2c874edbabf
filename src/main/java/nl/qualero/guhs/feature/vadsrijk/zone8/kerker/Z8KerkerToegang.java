/*
 * Decides who may enter the dungeon. Creative players and gamemasters always may; others may when
 * the `OPEN` flag is set, the round table quest is active or finished, or `zone8_klaar` is
 * flagged. Both flags live in the player's `gezien` set, and `zet` adds or removes `OPEN`.
 * `registreer` exposes `zet` to quests as the `z8_kerker` action.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.kerker;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * Wie mag de kerker in.
 */
public final class Z8KerkerToegang {

    /** Vlag in {@code gezien}: toegang gegeven. */
    public static final String OPEN = "z8kerker:open";
    /** Vlag in {@code gezien}: kerker gehaald. */
    public static final String KLAAR = "z8kerker:klaar";

    private Z8KerkerToegang() {
    }

    public static boolean beheerder(ServerPlayer p) {
        return p.isCreative() || p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Beheerders mogen altijd, anderen als de toegang open is. */
    public static boolean mag(ServerPlayer p) {
        return beheerder(p) || open(p);
    }

    /** Open via de vlag, de ronde-tafelquest of een afgeronde zone 8. */
    public static boolean open(ServerPlayer p) {
        return Spelers.data(p).gezien.contains(OPEN)
                || Questlog.actief(p, "z8_hq05_ronde_tafel") || Questlog.klaar(p, "z8_hq05_ronde_tafel")
                || Questlog.vlag(p, "zone8_klaar");
    }

    /**
     * True after the `KLAAR` flag or a finished zone 8; this does not depend on `OPEN`.
     */
    public static boolean geweest(ServerPlayer p) {
        return Spelers.data(p).gezien.contains(KLAAR)
                || Questlog.vlag(p, "zone8_klaar");
    }

    /**
     * Closing removes only the `OPEN` flag, so access that comes from the quest or from
     * `zone8_klaar` stays. The message is sent only when `add` returns true, so repeated opens
     * stay silent.
     */
    public static void zet(ServerPlayer p, boolean open) {
        if (!open) {
            Spelers.data(p).gezien.remove(OPEN);
            return;
        }
        if (Spelers.data(p).gezien.add(OPEN)) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z8kerker.toegang.open")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    static void registreer() {
        // Any argument other than exactly "dicht", null included, opens access.
        QuestMotor.ACTIES.put("z8_kerker", (p, arg) -> zet(p, !"dicht".equals(arg)));
    }
}
