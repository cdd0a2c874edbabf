package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.taart;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;

/**
 * Het taartspel: registreert de spelsoort, koppelt hem aan de NPC en voegt de extra
 * opties (team en slagroom) aan die NPC toe.
 */
public final class Taart {
    /** De NPC die het spel doet beginnen. */
    public static final String NPC = "z8_bavarois";
    /** Titel voor wie honderd keer ingetaart is. */
    public static final String BAKGEWONDE = "vr_z8_bakgewonde";
    /**
     * The title is given once the count reaches this value and again on every count after it.
     */
    public static final int VOOR_TITEL = 100;

    private Taart() {
    }

    public static void init() {
        Z8SpelKern.registreer(new SpelSoort("taart", TaartPotje::new, 12,
                SpelPlekken::taart, 36,
                // De plek van de NPC, of anders een vaste plek naast de taart.
                () -> {
                    Vec3 b = SpelPlekken.vind(NPC);
                    return b != null ? b : SpelPlekken.taart().add(2, 0, -25.5);
                }, new int[] {12, 20, 28}, false, 600, 400, 2));
        Z8SpelKern.bijNpc(NPC, "taart");

        // Extra opties bij de NPC: een team kiezen (niet tijdens een potje) en de slagroom.
        List<QuestMotor.ExtraOptie> l = QuestMotor.EXTRA.computeIfAbsent(NPC,
                k -> new CopyOnWriteArrayList<>());
        // The team option is only offered while the player is not in a running game. The slagroom
        // option is always offered.
        l.add(new QuestMotor.ExtraOptie("vadsrijk.z8spelen.optie.team",
                p -> !Z8SpelKern.bezig(p), Taart::volgendTeam));
        l.add(new QuestMotor.ExtraOptie("vadsrijk.z8spelen.optie.slagroom",
                p -> true, Taart::slagroom));
    }

    /**
     * Het team dat de speler wil; {@code -1} als het hem niet uitmaakt. Elke keer kiezen
     * gaat naar het volgende team, en na het laatste terug naar {@code -1}.
     */
    static final String TEAM = "team";

    static void volgendTeam(ServerPlayer p) {
        // Cycles -1, 0, 1, 2, -1. With nothing stored the first pick gives 0. A stored 2 becomes 3
        // and wraps to -1. TaartPotje.TEAMS must have at least three entries.
        int nu = Lintjes.tag(p).getIntOr(TEAM, -1) + 1;
        nu = nu > 2 ? -1 : nu;
        Lintjes.tag(p).putInt(TEAM, nu);
        p.sendSystemMessage((nu < 0
                ? Component.translatable("vadsrijk.z8spelen.taart.team.maaktniet")
                : Component.translatable("vadsrijk.z8spelen.taart.team.wens",
                        Component.translatable("vadsrijk.z8spelen.orde." + TaartPotje.TEAMS.get(nu))))
                .withStyle(ChatFormatting.GOLD));
    }

    /** De gekozen slagroom, een van drie; elke keer kiezen gaat er een terug. */
    static final String SLAGROOM = "slagroom";

    static void slagroom(ServerPlayer p) {
        // Stays in 0..2 and steps down. With nothing stored the default 2 gives 1. A stored 0
        // gives floorMod(-1, 3) = 2.
        int nu = Math.floorMod(Lintjes.tag(p).getIntOr(SLAGROOM, 2) - 1, 3);
        Lintjes.tag(p).putInt(SLAGROOM, nu);
        p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.taart.slagroom." + nu)
                .withStyle(ChatFormatting.GOLD));
    }

    /** Telt een keer ingetaart; bij honderd krijgt de speler de titel. */
    static void telIngetaart(ServerPlayer p) {
        // The count keeps rising past the threshold, so geefTitel runs on every count from the
        // hundredth on.
        int n = Lintjes.tag(p).getIntOr("ingetaart", 0) + 1;
        Lintjes.tag(p).putInt("ingetaart", n);
        if (n >= VOOR_TITEL) {
            Cosmetica.geefTitel(p, BAKGEWONDE);
        }
    }
}
