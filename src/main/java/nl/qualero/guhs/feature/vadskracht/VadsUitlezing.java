package nl.qualero.guhs.feature.vadskracht;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * De uitlezing van een blok, uit zijn eigen net gelezen: het net als geheel
 * en wat {@link VadsKnoop}, {@link VadsBron}, {@link VadsVerbruiker} en
 * {@link VadsOpslag} zelf te melden hebben.
 */
public final class VadsUitlezing {

    /**
     * Prefix of every translation key; each line uses K plus its own suffix.
     */
    private static final String K = "gui.guhs.vadskracht.";

    /** Regels over het net waar {@code pos} aan hangt; leeg als er geen net
     *  is. */
    public static List<Component> regels(ServerLevel level, BlockPos pos) {
        VadsNet netwerk = VadsKracht.net(level, pos);
        List<Component> uit = new ArrayList<>();
        // EMPTY is compared by identity. With no net, the result is an empty list and no node is
        // looked up.
        if (netwerk == VadsNet.EMPTY) return uit;
        // May be null. The instanceof checks are false for null, and the last call checks null
        // explicitly.
        VadsKnoop knoop = VadsKracht.knoop(level, pos);

        // Gebruik: wit als het net draait, anders rood.
        uit.add(Component.translatable(K + "gebruik", netwerk.vraag(), netwerk.aanbod())
                .withStyle(netwerk.draait() ? ChatFormatting.WHITE : ChatFormatting.RED));

        // Waarom het net stilstaat
        switch (netwerk.status()) {
            case TE_ZWAAR -> uit.add(Component.translatable(K + "stil.te_zwaar", netwerk.tekort())
                    .withStyle(ChatFormatting.GOLD));
            case GEEN_BRON -> uit.add(Component.translatable(K + "stil.geen_bron")
                    .withStyle(ChatFormatting.GOLD));
            case TE_GROOT -> uit.add(Component.translatable(K + "stil.te_groot", 8192)
                    .withStyle(ChatFormatting.GOLD));
            default -> {}
        }
        // Afnemende opbrengst
        if (netwerk.aantal(BronSoort.GUHRAD) > BronSoort.GUHRAD.vol())
            uit.add(Component.translatable(K + "afnemend",
                    netwerk.aantal(BronSoort.GUHRAD), netwerk.effectief(BronSoort.GUHRAD))
                    .withStyle(ChatFormatting.GOLD));

        // Buffer en hoe lang de batterij het nog houdt (opgeslagen / tekort).
        if (netwerk.bufferMax() > 0) {
            // Only while running on the buffer with a deficit. tekort > 0 also keeps the division
            // safe. For example, 6000 / 50 = 120, which tijd shows as 2 minutes.
            if (netwerk.draait() && netwerk.tekort() > 0) {
                long seconden = netwerk.buffer() / netwerk.tekort();
                uit.add(Component.translatable(K + "op_batterij", netwerk.tekort(), tijd(seconden))
                        .withStyle(ChatFormatting.YELLOW));
            }
            if (!(knoop instanceof VadsOpslag))
                // Geen bufferregel op de opslag zelf: die toont hieronder
                // zijn eigen vulling.
                uit.add(Component.translatable(K + "buffer", netwerk.buffer(), netwerk.bufferMax())
                        .withStyle(ChatFormatting.AQUA));
        }

        // De eigen knoop: wat hij geeft, of hij meetelt, wat hij verbruikt
        if (knoop instanceof VadsBron bron) {
            uit.add(Component.translatable(K + "geeft", bron.vadsAanbod())
                    .withStyle(ChatFormatting.GREEN));
            // A source that does not count at all names its type's max. A partial one shows deel,
            // which runs up to 1000, as a percentage: 755 / 10.0 rounds to 76. A null type adds
            // neither line.
            if (!netwerk.teltMee(bron) && bron.vadsSoort() != null)
                uit.add(Component.translatable(K + "telt_niet_mee", bron.vadsSoort().max, bron.vadsSoort().naam(bron.vadsSoort().max))
                        .withStyle(ChatFormatting.GOLD));
            else if (netwerk.deel(bron) < 1000 && bron.vadsSoort() != null) {
                BronSoort s = bron.vadsSoort();
                uit.add(Component.translatable(K + "telt_deels",
                                Math.round(netwerk.deel(bron) / 10.0), s.vol(), s.naam(s.vol()))
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        if (knoop instanceof VadsVerbruiker verbruiker) {
            int vraag = verbruiker.vadsVraag();
            uit.add(vraag > 0
                    ? Component.translatable(K + "verbruikt", vraag).withStyle(ChatFormatting.LIGHT_PURPLE)
                    : Component.translatable(K + "staat_uit").withStyle(ChatFormatting.GRAY));
        }
        if (knoop instanceof VadsOpslag opslag)
            uit.add(Component.translatable(K + "batterij", opslag.vadsInhoud(), opslag.vadsMax())
                    .withStyle(ChatFormatting.AQUA));

        // Wat de knoop zelf nog te melden heeft
        if (knoop != null) knoop.vadsRegels(uit::add);
        return uit;
    }

    /**
     * Below 120 it shows seconds, below 7200 whole minutes (7199 gives 119), and from 7200 whole
     * hours (7200 gives 2).
     */
    private static Component tijd(long s) {
        if (s < 120) return Component.translatable(K + "tijd.s", s);
        if (s < 7200) return Component.translatable(K + "tijd.min", s / 60);
        return Component.translatable(K + "tijd.uur", s / 3600);
    }

    /**
     * Only static methods, so there are no instances.
     */
    private VadsUitlezing() {}
}
