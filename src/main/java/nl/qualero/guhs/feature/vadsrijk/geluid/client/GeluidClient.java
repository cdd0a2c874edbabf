package nl.qualero.guhs.feature.vadsrijk.geluid.client;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;

import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.client.PiepSfeerClient;
import nl.qualero.guhs.feature.vadsrijk.stadsmuziek.client.StadsMuziekSpeler;

/**
 * Alle client-wiring van het geluidssysteem, op één plek.
 *
 * <p>De pakketten van de server komen binnen via
 * {@link nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPayloads} en worden hier
 * naar de juiste speler doorgestuurd.
 */
public final class GeluidClient {
    private GeluidClient() { }

    public static void init(IEventBus modBus) {
        // De geluidsconfig is een client-config.
        ModList.get().getModContainerById("guhs").ifPresent(c ->
                c.registerConfig(ModConfig.Type.CLIENT, GeluidConfig.SPEC,
                        "guhs-vadsrijk-geluid.toml"));
        // Eerst de motoren, dan pas ontvangen.
        GeluidSpeler.init();
        GebiedSfeerSpeler.init();
        WereldGeluiden.init();
        StemSpeler.init();
        GeroezemoesSpeler.init();
        PiepGeluiden.init();
        // Packets are handed to the client thread with execute before any player is touched.
        GeluidPayloads.speel = s -> Minecraft.getInstance().execute(
                () -> ontvang(s.soort(), s.naam()));
        // Bij een schat-titel ook de geheim-stinger.
        Consumer<KernPayloads.Titel> oud = KernPayloads.titelOntvanger;
        KernPayloads.titelOntvanger = t -> {
            oud.accept(t);
            if (isSchat(t.titel()))
                Minecraft.getInstance().execute(() -> GeluidSpeler.stinger("geheim"));
        };
    }

    /** Elke titel met een vertaalsleutel op {@code schat.titel}, geen lijst nodig. */
    static boolean isSchat(Component titel) {
        // Matches on the end of the key, e.g. "x.schat.titel". A title with literal text never
        // counts.
        return titel.getContents() instanceof TranslatableContents tc
                && tc.getKey().endsWith("schat.titel");
    }

    private static void ontvang(String soort, String naam) {
        // Unknown kinds are ignored.
        switch (soort) {
            case "stinger" -> GeluidSpeler.stinger(naam);
            case "gebied", "baas", "stad" -> GeluidSpeler.voorbeeld(soort, naam);
            case "bed" -> GebiedSfeerSpeler.voorbeeld(naam);
            case "stop" -> {
                GeluidSpeler.stopAlles();
                GebiedSfeerSpeler.stop();
            }
            case "nu" -> GeluidSpeler.nu();
            case "z7licht" -> { // ongeldig getal: negeren
                try { StadsMuziekSpeler.vadswattLicht = Integer.parseInt(naam); }
                catch (NumberFormatException ignored) { }
            }
            case "info" -> GeluidSpeler.info();
            case "fase" -> {
                // naam = "a:b:c" -> drie getallen; anders een voorbeeld op naam.
                String[] d = naam.split(":");
                if (d.length == 3) {
                    try {
                        GeluidSpeler.fase(Integer.parseInt(d[0]), Integer.parseInt(d[1]),
                                Integer.parseInt(d[2]));
                    } catch (NumberFormatException ignored) { }
                } else {
                    GeluidSpeler.faseVoorbeeld(naam);
                }
            }
            case "fanfare" -> GeluidSpeler.fanfare(naam);
            case "stem" -> StemSpeler.voorbeeld(naam);
            case "wereld" -> WereldGeluiden.voorbeeld(naam);
            case "wereldinfo" -> WereldGeluiden.info();
            case "piep" -> {
                // naam = "geluid:<id>" -> het bliepje zelf; anders de kale
                // thema-id -> de piepsfeer, en de geluid-info in de chat.
                if (naam.startsWith("geluid:")) PiepGeluiden.voorbeeld(naam.substring(7));
                else { PiepSfeerClient.dev(naam); PiepGeluiden.info(); }
            }
            case "geroezemoes" -> GeroezemoesSpeler.dev(naam);
            default -> { }
        }
    }
}
