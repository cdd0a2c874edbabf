/*
 * Registers the jousting game with the shared game core once and links it to its NPC, which also
 * gets an extra option for riding again against an earlier ladder rider. That option is shown only
 * to a player who is not already in a game and has at least one ladder entry. Choosing it stores
 * the old rider for that player, announces it, and starts the game.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel;

import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/**
 * Het Steekspel: registreert de spelsoort bij de spelkern en koppelt hem aan de NPC.
 */
public final class Steekspel {

    public static final String ID = "steek";
    public static final String NPC = "z8_trompetje";

    public static final SpelSoort SOORT = new SpelSoort(
            ID,
            SteekPotje::new,
            8,
            () -> SteekVeld.nu().midden(),
            90.0,
            () -> net.minecraft.world.phys.Vec3.atBottomCenterOf(Z8WereldPlekken.plek("z8_lijst")),
            new int[]{5, 9, 12},
            false,
            60,
            15,
            0);

    private static boolean klaar;

    private Steekspel() {}

    public static synchronized void register() {
        // Together with synchronized, the flag makes repeated calls harmless, so nothing is
        // registered twice.
        if (klaar) return;
        klaar = true;

        Z8SpelKern.registreer(SOORT);
        Z8SpelKern.bijNpc(NPC, ID);

        // Extra optie bij de NPC: opnieuw rijden tegen een eerdere ladder-ruiter.
        QuestMotor.EXTRA.computeIfAbsent(NPC, k -> new java.util.concurrent.CopyOnWriteArrayList<>())
                .add(new QuestMotor.ExtraOptie(
                        "vadsrijk.z8spelen.steek.optie.oud",
                        p -> !Z8SpelKern.bezig(p) && SteekLadder.aantal(p) > 0,
                        p -> {
                            SteekLadder.Ruiter r = SteekLadder.oude(p);
                            if (r != null) {
                                // Stored under the player's UUID before the game is started on the
                                // next line.
                                SteekPotje.GEVRAAGD.put(p.getUUID(), r);
                                p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                                        "vadsrijk.z8spelen.steek.ladder.oud", r.naam(p)));
                            }
                            // Runs even when no old rider was found, starting an ordinary game.
                            Z8SpelKern.start(p, ID, false);
                        }));
    }
}
