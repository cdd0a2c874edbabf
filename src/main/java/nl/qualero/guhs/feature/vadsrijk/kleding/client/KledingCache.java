package nl.qualero.guhs.feature.vadsrijk.kleding.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kleding.KledingPayloads;

/** Client-kant: wie draagt wat, en wat de gebruiker effecten van anderen/zichzelf leuk vindt. */
public final class KledingCache {

    /** Hoeveel effecten getoond worden: Alles · Minder · Uit. */
    public enum Niveau {
        ALLES, MINDER, UIT;

        public Niveau volgende() {
            // This wraps around, so after UIT comes ALLES again.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    private static final Map<UUID, CompoundTag> UITERLIJK = new ConcurrentHashMap<>();
    static volatile KledingPayloads.Staat staat = new KledingPayloads.Staat(false, false, "", false);
    static volatile Niveau anderen = Niveau.ALLES, eigen = Niveau.ALLES;
    /**
     * This is read and written only inside the synchronized laad.
     */
    private static boolean geladen;

    private KledingCache() {
    }

    /** Het uiterlijk van een speler; een lege tag als er niets bekend is. */
    public static CompoundTag uiterlijk(UUID u) {
        CompoundTag t = UITERLIJK.get(u);
        // When no entry exists, a fresh empty tag is returned each time. Changes to it are not
        // kept.
        return t == null ? new CompoundTag() : t;
    }

    static void zet(UUID u, CompoundTag t) {
        UITERLIJK.put(u, t);
    }

    static void wis() {
        UITERLIJK.clear();
        // The ALLES/MINDER/UIT choices are deliberately left alone. They are user settings stored
        // on disk.
        staat = new KledingPayloads.Staat(false, false, "", false);
    }

    /** De gekozen kledingsoort in een slot; lege tekst bij ongekozen of onbekend. */
    public static String keuze(UUID u, String sleutel) {
        return uiterlijk(u).getStringOr(sleutel, "");
    }

    /** De keuze op de rug als dat een vleugel is, anders null. */
    @Nullable
    public static Cosmetica.Ding vleugel(UUID u) {
        Cosmetica.Ding d = Cosmetica.van(keuze(u, "rug"));
        return d != null && d.soort() == Cosmetica.Soort.VLEUGEL ? d : null;
    }

    /** De keuze op de rug als dat een kaap is, anders null. */
    @Nullable
    public static Cosmetica.Ding kaap(UUID u) {
        Cosmetica.Ding d = Cosmetica.van(keuze(u, "rug"));
        return d != null && d.soort() == Cosmetica.Soort.KAAP ? d : null;
    }

    public static int verf(UUID u) {
        // 0xFFFFFFFF as an int is -1, which is the "nothing chosen" value.
        return uiterlijk(u).getIntOr("verf", 0xFFFFFFFF);
    }

    /** Kleur van de naam; -1 als er geen gekozen is. */
    public static int naamkleur(UUID u) {
        // 0xFFFFFFFF is -1 as an int, matching the documented default.
        return uiterlijk(u).getIntOr("naamkleur", 0xFFFFFFFF);
    }

    public static KledingPayloads.Staat staat() {
        return staat;
    }

    public static Niveau anderen() {
        // The file is read on first use, not at class load, so the game directory is known by
        // then.
        laad();
        return anderen;
    }

    public static Niveau eigen() {
        laad();
        return eigen;
    }

    static void zetAnderen(Niveau n) {
        anderen = n;
        bewaar();
    }

    static void zetEigen(Niveau n) {
        eigen = n;
        bewaar();
    }

    private static Path pad() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("guhs_kleding.properties");
    }

    private static synchronized void laad() {
        if (geladen) return;
        // The flag is set before reading, so a missing or broken file is never retried during the
        // session.
        geladen = true;
        Path p = pad();
        if (!Files.exists(p)) return;
        Properties pr = new Properties();
        try (Reader r = Files.newBufferedReader(p)) {
            pr.load(r);
            anderen = Niveau.valueOf(pr.getProperty("anderen", "ALLES"));
            eigen = Niveau.valueOf(pr.getProperty("eigen", "ALLES"));
        } catch (IOException | IllegalArgumentException ignored) {
            // Kapotte of onbekende stand: wat nog niet gelezen is, blijft op de standaard.
        }
    }

    private static synchronized void bewaar() {
        Properties pr = new Properties();
        pr.setProperty("anderen", anderen.name());
        pr.setProperty("eigen", eigen.name());
        try {
            // This creates the config directory on the first save if it does not exist yet.
            Files.createDirectories(pad().getParent());
            // Both values are rewritten on every save, replacing the whole file.
            try (Writer w = Files.newBufferedWriter(pad())) {
                pr.store(w, "Guhs Vadsrijk: effecten (ALLES / MINDER / UIT)");
            }
        } catch (IOException ignored) {
            // Niet op te slaan: de keuze geldt dan alleen voor deze sessie.
        }
    }
}
