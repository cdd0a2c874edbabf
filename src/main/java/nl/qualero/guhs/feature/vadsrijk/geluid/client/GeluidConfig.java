/*
 * Builds a client config of volume percentages for each sound kind, plus a silence range in
 * seconds, once in the static block. The getters read it through procent, which turns a stored
 * percentage into a 0 to 1 factor, and pause picks a random silence in ticks. Until the config is
 * loaded, every getter falls back to a hard-coded default.
 */
package nl.qualero.guhs.feature.vadsrijk.geluid.client;

import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.common.ModConfigSpec;

/** De volumes per geluidssoort (0 = uit), aanpasbaar zonder herbouw. */
public final class GeluidConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue GEBIEDSMUZIEK;
    public static final ModConfigSpec.IntValue BAZENMUZIEK;
    public static final ModConfigSpec.IntValue STINGERS;
    public static final ModConfigSpec.IntValue OMGEVING;
    public static final ModConfigSpec.IntValue PAUZE_MIN;
    public static final ModConfigSpec.IntValue PAUZE_MAX;
    public static final ModConfigSpec.IntValue WERELDGELUIDEN;
    public static final ModConfigSpec.IntValue STEMMEN;
    public static final ModConfigSpec.IntValue GEROEZEMOES;

    static {
        // Every value must be defined on this one builder before build is called, because the spec
        // only covers what was defined on it.
        var b = new ModConfigSpec.Builder();
        GEBIEDSMUZIEK = b.comment("Het Vadsrijk: zachte gebiedsmuziek buiten de steden (procent; 0 = uit, dan speelt er buiten de steden niets).",
                        "Volgt ook de schuif Muziek van Minecraft.")
                .defineInRange("gebiedsmuziek", 70, 0, 100);
        BAZENMUZIEK = b.comment("Het Vadsrijk: het thema van elke baas tijdens het gevecht (procent; 0 = uit).")
                .defineInRange("bazenmuziek", 85, 0, 100);
        STINGERS = b.comment("Het Vadsrijk: korte muzikale 'ta-daa's: nieuw gebied, quest klaar, level omhoog, baas verslagen, geheim gevonden",
                        "(procent; 0 = uit).")
                .defineInRange("stingers", 80, 0, 100);
        OMGEVING = b.comment("Het Vadsrijk: omgevingsgeluid buiten de steden: vogels, water, belletjes, krekels 's nachts, druppels in grotten,",
                        "bijen in Honingtak, golven en meeuwen aan de kust (procent; 0 = uit). Volgt ook de schuif Omgeving.")
                .defineInRange("omgeving", 70, 0, 100);
        // Both pause bounds range independently from 0 to 240, so the file can hold a minimum
        // above the maximum; pause handles that case by swapping.
        PAUZE_MIN = b.comment("Stilte tussen twee gebiedsstukken: minstens zoveel seconden (alleen omgevingsgeluid).")
                .defineInRange("pauze_min", 60, 0, 240);
        PAUZE_MAX = b.comment("Stilte tussen twee gebiedsstukken: hoogstens zoveel seconden.")
                .defineInRange("pauze_max", 180, 0, 240);
        WERELDGELUIDEN = b.comment("Het Vadsrijk: zachte geluiden van plekken dichtbij: fonteintjes, bijenkorven, de smidshamer, marktgeroezemoes,",
                        "windgongen, kampvuren, krakende liften, echo van je voetstappen in grotten (procent; 0 = uit). Volgt ook de schuif Omgeving.")
                .defineInRange("wereldgeluiden", 60, 0, 100);
        STEMMEN = b.comment("Het Vadsrijk: de guh-stemmetjes van NPC's (een 'guh!' als je ze aanspreekt, een vraagje, een bedankje) (procent; 0 = uit).",
                        "Volgt ook de schuif Vriendelijke wezens.")
                .defineInRange("stemmen", 70, 0, 100);
        GEROEZEMOES = b.comment("Het Vadsrijk: zacht guh-geroezemoes op drukke plekken (Hoogvads, de bazaar van Saffraanpoort, de markt van Kandijkom, ...),",
                        "met af en toe een 'njeg', een giechel, een piepje of een blub (procent; 0 = uit). Volgt ook de schuif Omgeving.")
                .defineInRange("geroezemoes", 60, 0, 100);
        // SPEC is assigned last, so any code that reads it sees every value already defined.
        SPEC = b.build();
    }

    private GeluidConfig() { }

    /**
     * For example, a stored 70 gives 0.7f. Before loading, the standaard argument is used instead;
     * each caller passes the same number as that value's defineInRange default.
     */
    private static float procent(ModConfigSpec.IntValue v, int standaard) {
        // Zolang de config niet geladen is, geldt de standaard.
        return (SPEC.isLoaded() ? v.get() : standaard) / 100f;
    }

    public static float gebied() {
        return procent(GEBIEDSMUZIEK, 70);
    }

    public static float bazen() {
        return procent(BAZENMUZIEK, 85);
    }

    public static float stingers() {
        return procent(STINGERS, 80);
    }

    public static float omgeving() {
        return procent(OMGEVING, 70);
    }

    public static float wereld() {
        return procent(WERELDGELUIDEN, 60);
    }

    public static float geroezemoes() {
        return procent(GEROEZEMOES, 60);
    }

    public static float stemmen() {
        return procent(STEMMEN, 70);
    }

    /** Een toevallige stilte, in ticks. */
    public static int pauze(RandomSource r) {
        // These fallbacks repeat the defaults of pauze_min and pauze_max.
        int a = SPEC.isLoaded() ? PAUZE_MIN.get() : 60;
        int b = SPEC.isLoaded() ? PAUZE_MAX.get() : 180;
        // Swapping keeps nextInt's bound positive when the configured minimum exceeds the maximum.
        if (b < a) {
            int t = a;
            a = b;
            b = t;
        }
        // The range is inclusive of both bounds. With a=60 and b=180, nextInt(121) yields 0 to
        // 120, so 60 to 180 seconds, which times 20 gives 1200 to 3600 ticks. When a equals b, the
        // result is simply a*20, and 0 for both gives no pause.
        return (a + (b > a ? r.nextInt(b - a + 1) : 0)) * 20;
    }
}
