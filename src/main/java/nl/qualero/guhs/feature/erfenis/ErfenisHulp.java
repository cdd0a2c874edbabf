package nl.qualero.guhs.feature.erfenis;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Hulp bij een base: wachttijd verkorten of een grondstofbuffer bijvullen.
 */
public final class ErfenisHulp {

    private ErfenisHulp() {}

    /**
     * Versnelt de eerstvolgende bouw, of vult bij geen lopende bouw de
     * buffer van een vrije grondstofmolen bij. Geeft de gewonnen minuten terug.
     */
    public static int versnel(MinecraftServer server, UUID eigenaar, int minuten) {
        ErfenisData data = ErfenisData.get(server);
        Base b = data.van(eigenaar);
        // NPC bases and non-positive minutes return 0 without changing anything.
        if (b == null || b.npc || minuten <= 0) return 0;
        // Eerst bijwerken wat al klaar is.
        Erfenis.bijwerken(server, b, false);
        long nu = System.currentTimeMillis();

        // De bouw die het eerst klaar is.
        Base.Bouw eerst = null;
        for (Base.Bouw x : b.bouwen) {
            // Only builds still running count; on equal end times the first in the list wins.
            if (x.eind() > nu && (eerst == null || x.eind() < eerst.eind())) eerst = x;
        }
        int gewonnen = 0;
        if (eerst == null) {
            // Niets te bouwen: de eerste vrije grondstofmolen produceert door.
            outer:
            for (Gebouw g : b.gebouwen) {
                Recept r = Productie.recept(g);
                // Only producers without inputs, built, and with room in their buffer qualify.
                if (r == null || g.level <= 0 || !r.in().isEmpty() || g.vol()) continue;
                double rate = Productie.nuPerUur(b, g);
                double cap = Productie.bufferCap(g);
                // Hooguit een kwart van de buffer, en niet boven de capaciteit.
                double erbij = Math.min(Math.min(rate * minuten / 60.0, cap * 0.25), cap - g.inBuffer(r.uit()));
                // A rate of 0 gives 0 here, so the division below never sees a zero rate.
                if (erbij > 1e-6) {
                    g.bijBuffer(r.uit(), erbij);
                    // Minutes are credited from what was actually added: 5 at 12 per hour is 25
                    // minutes. The epsilon keeps 25.0000001 from becoming 26.
                    gewonnen = (int) Math.ceil(erbij / rate * 60.0 - 1e-6);
                    break outer;
                }
            }
        } else {
            // Hooguit een kwart van de hele bouwduur, en niet voorbij het eind.
            long scheelt = Math.min(minuten * 60_000L, (eerst.eind() - eerst.start()) / 4);
            scheelt = Math.min(scheelt, eerst.eind() - nu);
            if (scheelt > 0) {
                // Bouw is replaced whole; soort, ref, naar and start are carried over.
                b.bouwen.set(b.bouwen.indexOf(eerst), new Base.Bouw(
                        eerst.soort(), eerst.ref(), eerst.naar(),
                        eerst.start(), eerst.eind() - scheelt));
                // Rounds up to whole minutes: 90,001 ms gives 2.
                gewonnen = (int) ((scheelt + 59_999) / 60_000);
            }
        }
        // Save and sync only when something changed.
        if (gewonnen > 0) {
            data.setDirty();
            Erfenis.bijwerken(server, b, true);
            Erfenis.syncKijkers(server, b);
        }
        return gewonnen;
    }
}
