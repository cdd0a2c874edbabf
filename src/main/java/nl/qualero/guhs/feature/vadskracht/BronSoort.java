/*
 * Lists the source kinds of the vadskracht net, each with how many count fully and how many count
 * at all in one net. It also builds the translated display name for a given count.
 */
package nl.qualero.guhs.feature.vadskracht;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * De soorten bronnen. Van elke soort telt een net er {@link #vol()} helemaal mee, daarna tot
 * {@link #max} nog voor de helft (afnemende opbrengst); wat erboven zit telt niet mee.
 */
public enum BronSoort {
    /**
     * The arguments are (vol, max) in that order, the reverse of the field order, so GUHRAD has
     * vol 4 and max 8, while MEGA_KNUFFELCENTRALE and KOMEETKERN have 1 for both.
     */
    GUHRAD(4, 8),
    MEGA_KNUFFELCENTRALE(1, 1),
    KOMEETKERN(1, 1),
    KNABBELKETEL(4, 8),
    ENDERGUHRAD(4, 8);

    /** Hoeveel van deze soort er in één net hooguit meetellen. */
    public final int max;
    private final int vol;

    BronSoort(int vol, int max) {
        this.vol = vol;
        this.max = max;
    }

    /** Hoeveel er helemaal meetellen voor de opbrengst afneemt. */
    public int vol() {
        return vol;
    }

    /** De naam van de soort, enkelvoud bij 1 en anders meervoud. */
    public Component naam(int aantal) {
        // Builds the key from the lowercased constant name and adds .meer for every count except
        // 1, so 0 and 2 both give gui.guhs.vadskracht.bron.guhrad.meer for GUHRAD.
        return Component.translatable("gui.guhs.vadskracht.bron." + name().toLowerCase(Locale.ROOT)
                + (aantal == 1 ? "" : ".meer"));
    }
}
