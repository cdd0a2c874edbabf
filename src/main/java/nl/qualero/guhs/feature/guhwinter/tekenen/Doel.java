package nl.qualero.guhs.feature.guhwinter.tekenen;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * Waar een tekening voor bestemd is.
 *
 * <p>Andere features koppelen hier hun eigen regels en reacties aan, via {@link #magOpslaan}
 * en {@link #opOpslaan}.</p>
 */
public enum Doel {
    LOOTJE("lootje"),
    KERSTBOOM("kerstboom"),
    /**
     * WAPEN has size 32, and the other targets get 64 from the one-argument constructor.
     */
    WAPEN("wapen", 32);

    private final String id;
    private final int maat;
    /**
     * Copy-on-write lists let features register rules and listeners while a check or notification
     * is looping over them.
     */
    private final List<BiConsumer<ServerPlayer, Tekening>> luisteraars = new CopyOnWriteArrayList<>();
    private final List<Regel> regels = new CopyOnWriteArrayList<>();

    Doel(String id) { this(id, 64); }
    Doel(String id, int maat) { this.id = id; this.maat = maat; }

    public int maat() { return maat; }
    public String id() { return id; }

    /** Laat dit doel weigeren wanneer er niet aan een voorwaarde voldaan wordt. */
    public void magOpslaan(Regel regel) { regels.add(regel); }

    /** Laat dit doel reageren wanneer iemand er iets heeft opgeleverd. */
    public void opOpslaan(BiConsumer<ServerPlayer, Tekening> luisteraar) { luisteraars.add(luisteraar); }

    @Nullable
    String weiger(ServerPlayer speler, @Nullable UUID bestaande) {
        // Rules run in registration order, and the first non-null reason is returned without
        // consulting later rules.
        for (Regel r : regels) {
            String w = r.weiger(speler, bestaande);
            if (w != null) return w;
        }
        return null;
    }

    void opgeslagen(ServerPlayer speler, Tekening t) {
        for (BiConsumer<ServerPlayer, Tekening> l : luisteraars) l.accept(speler, t);
    }

    /** Het doel met deze id, of {@link #LOOTJE} als er geen past. */
    public static Doel van(String id) {
        // An unknown id, including null, falls back to LOOTJE instead of failing.
        for (Doel d : values()) if (d.id.equals(id)) return d;
        return LOOTJE;
    }

    /**
     * <p>Een voorwaarde voor opslaan. {@code null} = mag, anders de taalsleutel van de reden
     * die aan de speler wordt gemeld.</p>
     *
     * <p>{@code bestaande} is de al opgeleverde tekening van deze speler, of {@code null} wanneer
     * hij nog niets heeft voor dit doel.</p>
     */
    @FunctionalInterface
    public interface Regel {
        @Nullable String weiger(ServerPlayer speler, @Nullable UUID bestaande);
    }
}
