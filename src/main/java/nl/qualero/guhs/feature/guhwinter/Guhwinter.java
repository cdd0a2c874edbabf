package nl.qualero.guhs.feature.guhwinter;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;

import nl.qualero.guhs.feature.guhwinter.kern.KernRegistry;
import nl.qualero.guhs.feature.guhwinter.kern.Momenten;

/**
 * Kern van de winter: de vaste data, de (verschuifbare) klok, de momenten,
 * de einde-haken en de pepernoten.
 */
public final class Guhwinter {

    private Guhwinter() {}

    /** Alle data van de winter gelden in deze tijdzone. */
    public static final ZoneId ZONE = ZoneId.of("Europe/Amsterdam");

    private static ZonedDateTime op(int jaar, int maand, int dag, int uur, int minuut) {
        return ZonedDateTime.of(jaar, maand, dag, uur, minuut, 0, 0, ZONE);
    }

    /** Begin van de winter. */
    public static final ZonedDateTime START = op(2026, 11, 24, 0, 0);

    /** Tot dan is inschrijven open. */
    public static final ZonedDateTime INSCHRIJVEN_TOT = op(2026, 12, 1, 0, 0);

    /** De trekking; vanaf dan is bouwen open. */
    public static final ZonedDateTime TREKKING = op(2026, 12, 1, 0, 0);

    /** Tot dan is bouwen open. */
    public static final ZonedDateTime BOUWEN_TOT = op(2026, 12, 5, 18, 0);

    /** Pakjesavond. */
    public static final ZonedDateTime PAKJESAVOND = op(2026, 12, 5, 19, 0);

    /** Kerst. */
    public static final ZonedDateTime KERST = op(2026, 12, 6, 0, 0);

    /** Tot dan is de kerstboom open. */
    public static final ZonedDateTime KERSTBOOM_TOT = op(2026, 12, 26, 0, 0);

    /** Oudjaar. */
    public static final ZonedDateTime OUDJAAR = op(2026, 12, 26, 0, 0);

    /** Vanaf dan is het album open. */
    public static final ZonedDateTime ALBUM_VAN = OUDJAAR;

    /** Einde van de winter. */
    public static final ZonedDateTime EINDE = op(2027, 1, 3, 0, 0);

    /** Tot dan is het album open. */
    public static final ZonedDateTime ALBUM_TOT = EINDE;

    /** De benoemde momenten, in volgorde. */
    public static final Map<String, ZonedDateTime> MOMENTEN;

    static {
        // LinkedHashMap keeps insertion order, and the entries are entered in time order. The
        // status command relies on that order to show the next five moments. Several keys share an
        // instant: inschrijven_dicht and trekking, and kerstboom_dicht, album and oudjaar.
        Map<String, ZonedDateTime> m = new LinkedHashMap<>();
        m.put("start", START);
        m.put("inschrijven_dicht", INSCHRIJVEN_TOT);
        m.put("trekking", TREKKING);
        m.put("bouwen_dicht", BOUWEN_TOT);
        m.put("pakjesavond", PAKJESAVOND);
        m.put("kerst", KERST);
        m.put("kerstboom_dicht", KERSTBOOM_TOT);
        m.put("album", ALBUM_VAN);
        m.put("oudjaar", OUDJAAR);
        m.put("afgelopen", EINDE);
        MOMENTEN = Collections.unmodifiableMap(m);
    }

    /* Items */
    public static final DeferredItem<Item> PEPERNOOT = KernRegistry.PEPERNOOT;

    /**
     * Used both for display and for parsing, so suggested dates feed straight back into leesDatum.
     */
    public static final DateTimeFormatter DATUM = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /* Klok */
    /** Huidige tijd in milliseconden, inclusief een eventuele verschuiving. */
    public static long nuMs(MinecraftServer server) {
        Long verschuivingWaarde = GuhwinterData.get(server).verschuiving;
        // A null shift means the real clock.
        long verschuiving = verschuivingWaarde == null ? 0 : verschuivingWaarde;
        return System.currentTimeMillis() + verschuiving;
    }

    /** Huidige (eventueel verschoven) tijd in {@link #ZONE}. */
    public static ZonedDateTime nu(MinecraftServer server) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(nuMs(server)), ZONE);
    }

    public static GuhwinterFase fase(MinecraftServer server) {
        return GuhwinterFase.op(nu(server));
    }

    /** Of de huidige fase als bezig geldt. */
    public static boolean bezig(MinecraftServer server) {
        return fase(server).bezig();
    }

    /* Poorten */

    /** Inschrijven mag tot {@link #INSCHRIJVEN_TOT}. */
    public static boolean inschrijvenOpen(MinecraftServer server) {
        return inschrijvenOpen(nu(server));
    }

    public static boolean inschrijvenOpen(ZonedDateTime tijdstip) {
        // Strict isBefore: at exactly INSCHRIJVEN_TOT signing up is closed. Since TREKKING is the
        // same instant, signing up and building never overlap and leave no gap.
        return tijdstip.isBefore(INSCHRIJVEN_TOT);
    }

    /** Bouwen mag van {@link #TREKKING} tot {@link #BOUWEN_TOT}. */
    public static boolean bouwenOpen(MinecraftServer server) {
        return bouwenOpen(nu(server));
    }

    public static boolean bouwenOpen(ZonedDateTime tijdstip) {
        // Half-open interval [TREKKING, BOUWEN_TOT).
        return !tijdstip.isBefore(TREKKING) && tijdstip.isBefore(BOUWEN_TOT);
    }

    /** De kerstboom is open tot {@link #KERSTBOOM_TOT}. */
    public static boolean kerstboomOpen(MinecraftServer server) {
        return kerstboomOpen(nu(server));
    }

    public static boolean kerstboomOpen(ZonedDateTime tijdstip) {
        // There is no lower bound, so this is also true before KERST and before START.
        return tijdstip.isBefore(KERSTBOOM_TOT);
    }

    /** Het album is open van {@link #ALBUM_VAN} tot {@link #ALBUM_TOT}. */
    public static boolean albumOpen(MinecraftServer server) {
        return albumOpen(nu(server));
    }

    public static boolean albumOpen(ZonedDateTime tijdstip) {
        // Half-open interval [ALBUM_VAN, ALBUM_TOT). It opens at the same instant the kerstboom
        // closes.
        return !tijdstip.isBefore(ALBUM_VAN) && tijdstip.isBefore(ALBUM_TOT);
    }

    /* Verschuiving van de klok */

    /** Verschuift de klok zodat het nu {@code datum} is. */
    public static void zetDatum(MinecraftServer server, java.time.LocalDateTime datum) {
        GuhwinterData data = GuhwinterData.get(server);
        // The shift is the target minus the real time now. Because it is a fixed offset, the
        // shifted clock keeps running: setting 2026-12-01 00:00 at a real 2026-11-20 12:00 stores
        // 907,200,000 ms (10.5 days). An earlier date stores a negative shift.
        data.verschuiving = datum.atZone(ZONE).toInstant().toEpochMilli() - System.currentTimeMillis();
        data.setDirty();
    }

    /** Haalt de verschuiving weg; de klok loopt weer echt. */
    public static void zetEcht(MinecraftServer server) {
        GuhwinterData data = GuhwinterData.get(server);
        data.verschuiving = null;
        data.setDirty();
    }

    /** Of de klok verschoven is. */
    public static boolean nepDatum(MinecraftServer server) {
        return GuhwinterData.get(server).verschuiving != null;
    }

    /**
     * Leest een datum als {@code yyyy-MM-dd HH:mm} (of met 'T'); zonder tijd geldt 00:00.
     * Geeft {@code null} als de tekst niet te lezen is.
     */
    @Nullable
    public static LocalDateTime leesDatum(String tekst) {
        // Every 'T' becomes a space, so ISO input like 2026-12-05T18:00 also reads. Text of ten
        // characters or fewer is treated as a bare date and gets 00:00 appended. Shorter junk then
        // simply fails to parse and yields null.
        String s = tekst.strip().replace('T', ' ');
        try {
            return LocalDateTime.parse(s.length() <= 10 ? s + " 00:00" : s, DATUM);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static final Momenten MOMENT_LUISTERAARS = new Momenten();

    /**
     * Registreert een actie op een benoemd moment. Het deel van {@code id} vóór een ':'
     * moet een sleutel uit {@link #MOMENTEN} zijn.
     */
    public static void opMoment(String id, Consumer<MinecraftServer> actie) {
        // Only the part before the first ':' picks the moment, so "kerst:a" and "kerst:b" are
        // separate actions on kerst. The full id is kept as the listener id, and an unknown key
        // fails at registration rather than at firing time.
        String moment = id.indexOf(':') < 0 ? id : id.substring(0, id.indexOf(':'));
        ZonedDateTime t = MOMENTEN.get(moment);
        if (t == null) {
            throw new IllegalArgumentException("Guhwinter: unknown moment '" + moment + "' (one of " + MOMENTEN.keySet()
                    + ")");
        }
        opMoment(id, t, actie);
    }

    /**
     * Takes any instant, without checking it against MOMENTEN.
     */
    public static void opMoment(String id, ZonedDateTime wanneer, Consumer<MinecraftServer> actie) {
        MOMENT_LUISTERAARS.voegToe(id, wanneer, actie);
    }

    /** Vuurt de momenten die aan de beurt zijn. */
    public static List<String> vuurMomenten(MinecraftServer server) {
        GuhwinterData data = GuhwinterData.get(server);
        // Passes the shifted time, so moving the clock also fires due moments. The fired ids live
        // in the saved data, and setDirty is handed on so that marks get persisted.
        return MOMENT_LUISTERAARS.vuur(server, nuMs(server), data.gevuurd, data::setDirty);
    }

    public static List<Momenten.Luisteraar> momenten() {
        return MOMENT_LUISTERAARS.alle();
    }

    public static boolean vergeetMoment(MinecraftServer server, String id) {
        GuhwinterData data = GuhwinterData.get(server);
        // Clears the fired mark for id and reports whether it was set. Data is marked dirty even
        // when nothing was removed.
        boolean was = data.gevuurd.remove(id);
        data.setDirty();
        return was;
    }

    /* Einde-haken */
    public static void bijEinde(Consumer<ServerLevel> haak) {
        EINDE_HAKEN.add(haak);
    }

    public static List<Consumer<ServerLevel>> eindeHaken() {
        // Callers get a snapshot, so adding a haak later does not change a list already handed
        // out.
        return List.copyOf(EINDE_HAKEN);
    }

    private static final List<Consumer<ServerLevel>> EINDE_HAKEN = new CopyOnWriteArrayList<>();

    /* Pepernoten */

    /** Geeft pepernoten; wat niet in de inventaris past, wordt gedropt. */
    public static void geefPepernoten(ServerPlayer who, int aantal) {
        // Splits into full stacks. With a max of 64, 150 gives 64, 64 and 22. Zero or a negative
        // amount gives nothing.
        int max = PEPERNOOT.get().getDefaultMaxStackSize();
        while (aantal > 0) {
            int stack = Math.min(aantal, max);
            ItemStack nieuweCompagnie = new ItemStack(PEPERNOOT.get(), stack);
            // Each stack is offered to the inventory first and dropped at the player only when add
            // reports failure.
            if (!who.getInventory().add(nieuweCompagnie)) who.drop(nieuweCompagnie, false);
            aantal -= stack;
        }
    }

    /** Telt de pepernoten in de inventaris. */
    public static int telPepernoten(ServerPlayer who) {
        int n = 0;
        Inventory inv = who.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(PEPERNOOT.get())) n += stack.getCount();
        }
        return n;
    }

    /** Neemt pepernoten weg; alleen als er genoeg zijn. */
    public static boolean neemPepernoten(ServerPlayer who, int aantal) {
        // Zero or a negative amount removes nothing and counts as success.
        if (aantal <= 0) return true;
        // The total is checked first, so the removal is all or nothing and never partial.
        if (telPepernoten(who) < aantal) return false;
        Inventory inv = who.getInventory();
        // Takes from the lowest slot index upward and stops as soon as enough is taken.
        for (int i = 0; i < inv.getContainerSize() && aantal > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(PEPERNOOT.get())) {
                int reepjesafgebroken = Math.min(aantal, stack.getCount());
                stack.shrink(reepjesafgebroken);
                aantal -= reepjesafgebroken;
            }
        }
        inv.setChanged();
        return true;
    }

    /** Klikbare tekst die {@code /guhs winter waar} uitvoert. */
    public static MutableComponent hoeKomIkDaar() {
        // The command text must match the path registered in GuhwinterCommando: guhs, winter,
        // waar.
        return Component.translatable("guhwinter.kern.klik").withStyle(stijl -> stijl.withColor(ChatFormatting.AQUA).withUnderlined(true).withClickEvent(new ClickEvent.RunCommand("/guhs winter waar")).withHoverEvent(new HoverEvent.ShowText(Component.translatable("guhwinter.kern.klik.hover"))));
    }
}
