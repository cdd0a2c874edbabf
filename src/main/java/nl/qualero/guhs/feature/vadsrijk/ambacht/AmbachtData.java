package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.function.LongSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Ambachtgegevens van een speler: xp, verhaalstappen, uitgerust-tijd en lijsten, bewaard onder de
 * {@code "ambacht"}-slice van de spelergegevens.
 */
public final class AmbachtData {

    public static final String SLICE = "ambacht";

    /** De klok; vervangbaar. */
    public static volatile LongSupplier KLOK = System::currentTimeMillis;

    /** Hooks die afgaan wanneer een ambacht een niveau stijgt. */
    @FunctionalInterface
    public interface LevelOp {
        void op(ServerPlayer p, Ambacht a, int niveau);
    }

    public static final java.util.List<LevelOp> LEVEL_OP = new java.util.concurrent.CopyOnWriteArrayList<>();

    private AmbachtData() {
    }

    /** De ambachtstak van een speler, aangemaakt waar nodig en zo nodig eerst gemigreerd (zie {@link #migreer}). */
    public static CompoundTag tag(Player p) {
        CompoundTag t = Spelers.data(p).extra(SLICE);
        // Migration runs lazily on the first access below VERSIE. migreer sets the version last,
        // so it runs once per tag.
        if (t.getIntOr("versie", 0) < VERSIE) migreer(t);
        return t;
    }

    /** Huidige versie van de ambachtstak. */
    public static final int VERSIE = 2;

    /** Voegt de oude spellingen samen onder de nieuwe id's: per ambacht telt de hoogste xp en verhaalstap,
     *  meesterstukken krijgen de nieuwe id en de dag van de bestelling vervalt. */
    public static void migreer(CompoundTag t) {
        CompoundTag oudXp = t.getCompoundOrEmpty("xp");
        CompoundTag oudVerhaal = t.getCompoundOrEmpty("verhaal");
        CompoundTag xp = new CompoundTag();
        CompoundTag verhaal = new CompoundTag();
        for (Ambacht a : Ambacht.values()) {
            // The highest value across the current id and all old ids wins, e.g. mijnen 500 and
            // houthakken 1200 give verzamelen 1200. Old keys are dropped because fresh compounds
            // replace the old ones.
            long beste = oudXp.getLongOr(a.id, 0L);
            int stap = oudVerhaal.getIntOr(a.id, 0);
            for (String o : a.oud) {
                beste = Math.max(beste, oudXp.getLongOr(o, 0L));
                stap = Math.max(stap, oudVerhaal.getIntOr(o, 0));
            }
            // Zero values are not written, so empty trades leave no key.
            if (beste > 0) xp.putLong(a.id, beste);
            if (stap > 0) verhaal.putInt(a.id, Math.min(stap,
                    AmbachtNpcs.VERHAAL_LEVELS.length + HoogvadsGilde.LEVELS.length));
        }
        t.put("xp", xp);
        t.put("verhaal", verhaal);

        // Meesterstukken op de nieuwe ambacht-id's zetten; onbekende en dubbele vallen weg.
        ListTag meester = t.getListOrEmpty("meester");
        if (!meester.isEmpty()) {
            ListTag nieuw = new ListTag();
            java.util.Set<String> gezien = new java.util.LinkedHashSet<>();
            for (int i = 0; i < meester.size(); i++) {
                String s = meester.getString(i).orElse("");
                int at = s.indexOf('@');
                // Entries look like an id, optionally followed by "@" and a suffix. Only the id
                // part is mapped and the suffix is kept, so "mijnen@x" becomes "verzamelen@x".
                Ambacht a = Ambacht.van(at < 0 ? s : s.substring(0, at));
                if (a == null) continue;
                // Duplicates are detected after mapping, so "mijnen@x" and "houthakken@x" collapse
                // into one entry.
                if (!gezien.add(a.id + (at < 0 ? "" : s.substring(at)))) continue;
                nieuw.add(net.minecraft.nbt.StringTag.valueOf(a.id + (at < 0 ? "" : s.substring(at))));
            }
            t.put("meester", nieuw);
        }

        // De dag van de lopende bestelling vervalt.
        if (t.contains("bestel")) {
            CompoundTag b = t.getCompoundOrEmpty("bestel").copy();
            b.remove("dag");
            t.put("bestel", b);
        }
        t.putInt("versie", VERSIE);
    }

    /**
     * Zet de gekozen titel en de bekende titels om naar de nieuwe ambacht-id's; de oude id's in de bekende lijst
     * blijven staan.
     */
    public static void migreerTitel(ServerPlayer p) {
        CompoundTag saved = GuhQuests.saved(p);
        String keuze = saved.getStringOr("guhs_titel", "");
        String nieuw = titelNaarNieuw(keuze);
        if (!nieuw.equals(keuze)) saved.putString("guhs_titel", nieuw);
        String bekend = saved.getStringOr("guhs_titels_bekend", "");
        if (!bekend.isEmpty()) {
            java.util.Set<String> s = new java.util.LinkedHashSet<>(java.util.Arrays.asList(bekend.split(",")));
            // This iterates over a copy because the set grows in the loop. Old ids stay and new
            // ones are appended after them.
            for (String id : java.util.List.copyOf(s)) s.add(titelNaarNieuw(id));
            String uit = String.join(",", s);
            if (!uit.equals(bekend)) saved.putString("guhs_titels_bekend", uit);
        }
    }

    /** Zet een oude vr_amb_-titel-id om naar de nieuwe ambacht-id; andere id's blijven zoals ze zijn. */
    public static String titelNaarNieuw(String id) {
        if (!id.startsWith("vr_amb_")) return id;
        String rest = id.substring("vr_amb_".length());
        // The last underscore splits off the title kind, so "vr_amb_mijnen_gezel" becomes
        // "vr_amb_verzamelen_gezel". With no underscore, or one at the start, the id is returned
        // unchanged.
        int u = rest.lastIndexOf('_');
        if (u <= 0) return id;
        Ambacht a = Ambacht.van(rest.substring(0, u));
        return a == null ? id : "vr_amb_" + a.id + rest.substring(u);
    }

    public static long nu() {
        return KLOK.getAsLong();
    }

    // ------------------------------------------------------------------ xp & niveaus

    public static long xp(Player p, Ambacht a) {
        return tag(p).getCompoundOrEmpty("xp").getLongOr(a.id, 0L);
    }

    public static int level(Player p, Ambacht a) {
        return AmbachtXp.levelVan(xp(p, a));
    }

    /** Als {@link #xp}, maar geeft 0 als de speler nog geen ambachtstak heeft, zonder er een aan te maken. */
    public static long xpLees(Player p, Ambacht a) {
        // This reads the map directly so no slice is created. The tag is not migrated either,
        // which is why old ids are merged here the same way migreer does.
        net.minecraft.nbt.CompoundTag t = Spelers.data(p).extra.get(AmbachtData.SLICE);
        if (t == null) return 0;
        CompoundTag tx = t.getCompoundOrEmpty("xp");
        long xp = tx.getLongOr(a.id, 0L);
        // Oude ids meetellen zolang de tak nog niet gemigreerd is.
        if (t.getIntOr("versie", 0) < VERSIE)
            for (String o : a.oud) xp = Math.max(xp, tx.getLongOr(o, 0L));
        return xp;
    }

    /** Zet de xp van een ambacht, tussen 0 en het totaal voor de cap (of de huidige xp als die hoger is). */
    public static void zetXp(Player p, Ambacht a, long xp) {
        CompoundTag t = tag(p);
        CompoundTag x = t.getCompoundOrEmpty("xp").copy();
        // Xp already above the cap total may be kept, but not raised further. Negative values
        // become 0.
        long grens = Math.max(AmbachtXp.totaalVoor(AmbachtXp.CAP), x.getLongOr(a.id, 0L));
        x.putLong(a.id, Math.max(0, Math.min(grens, xp)));
        t.put("xp", x);
    }

    /** Zet de xp op het begin van een niveau tussen 1 en de cap. */
    public static void zetLevel(Player p, Ambacht a, int level) {
        // Levels outside 1 to CAP are clamped first, so level 0 sets the xp of level 1.
        zetXp(p, a, AmbachtXp.totaalVoor(Math.max(1, Math.min(AmbachtXp.CAP, level))));
    }

    /** De som van alle ambachtniveaus van een speler. */
    public static int totaalLevel(Player p) {
        int n = 0;
        for (Ambacht a : Ambacht.values()) n += level(p, a);
        return n;
    }

    /**
     * Geeft xp aan een ambacht; {@code actie} betekent een echte handeling: dan gelden boost, uitgerust en eten,
     * en krijgt de speler ook generieke xp. Geeft het toegekende bedrag terug.
     */
    public static long geefXp(ServerPlayer p, Ambacht a, long n, boolean actie) {
        // Zero or negative amounts return immediately, with no message, level check or ranking
        // update.
        if (n <= 0) return 0;
        boolean rust = false;
        CompoundTag t = tag(p);
        if (actie) {
            // The boost uses the level before this gain and never drops below 1 xp. For example,
            // 10 xp at a boost of 1.5 gives 15. If rested, that becomes 30 and uitgerust drops by
            // 7, e.g. 100 to 93. The food factor is applied last.
            n = Math.max(1, Math.round(n * AmbachtXp.boost(level(p, a))));
            long u = t.getLongOr("uitgerust", 0);
            if (u > 0) {
                rust = true;
                n *= 2L;
                t.putLong("uitgerust", Math.max(0, u - 7L));
            }
            n = Math.round(n * Eten.xpFactor(p));
        }
        int voor = level(p, a);
        zetXp(p, a, xp(p, a) + n);
        int na = level(p, a);
        if (actie) {
            // Generieke xp bij elke echte handeling.
            Spelers.geefXp(p, AmbachtXp.generiek(p), "ambacht", null);
        }
        p.sendOverlayMessage(Component.translatable(
                        rust ? "vadsrijk.ambacht.xp_rust" : "vadsrijk.ambacht.xp", n, Component.translatable(a.naamKey()))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (na > voor) {
            p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.level_op", Component.translatable(a.naamKey()), na)
                    .withStyle(ChatFormatting.GOLD));
            p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.3f);
            // Melding van wat de nieuwe niveaus ontgrendelen.
            Component nieuw = Ontgrendel.regel(p, a, voor, na);
            if (nieuw != null) p.sendSystemMessage(nieuw);
            // Hooks run only when the level actually rose, and receive the new level. The
            // copy-on-write list lets hooks be added while this loop runs.
            for (LevelOp l : LEVEL_OP) l.op(p, a, na);
        }
        // Ranglijst bijwerken.
        Ranglijst.bij(p);
        // This is the amount after modifiers, which can exceed what was stored when zetXp clamps
        // at the cap.
        return n;
    }

    // ------------------------------------------------------------------ uitgerust

    public static long uitgerust(Player p) {
        return tag(p).getLongOr("uitgerust", 0);
    }

    /** Zet de uitgerust-tijd direct, begrensd tussen 0 en 7200. */
    public static void zetUitgerust(Player p, long s) {
        tag(p).putLong("uitgerust", Math.max(0, Math.min(7200L, s)));
    }

    public static void ingelogd(ServerPlayer p) {
        CompoundTag t = tag(p);
        long laatst = t.getLongOr("laatst", 0);
        if (laatst > 0) {
            // KLOK is in milliseconds, so this gives seconds away. A clock that went back yields
            // 0. Every 6 seconds offline add 1, e.g. one hour adds 600, and zetUitgerust caps the
            // total at 7200.
            long weg = Math.max(0, (nu() - laatst) / 1000L);
            zetUitgerust(p, uitgerust(p) + weg / 6L);
        }
        // Clearing laatst stops a second login without a logout from crediting the same absence
        // again.
        t.putLong("laatst", 0);
    }

    public static void uitgelogd(ServerPlayer p) {
        tag(p).putLong("laatst", nu());
    }

    // ------------------------------------------------------------------ herkomst & verhaal

    /** Staat deze id al in de gegeven lijst van de speler? */
    public static boolean heeft(Player p, String lijst, String id) {
        ListTag l = tag(p).getListOrEmpty(lijst);
        for (int i = 0; i < l.size(); i++) if (l.getString(i).orElse("").equals(id)) return true;
        return false;
    }

    public static boolean voegToe(Player p, String lijst, String id) {
        // Adding a duplicate leaves the list unchanged and returns false.
        if (heeft(p, lijst, id)) return false;
        CompoundTag t = tag(p);
        ListTag l = t.getListOrEmpty(lijst).copy();
        l.add(net.minecraft.nbt.StringTag.valueOf(id));
        t.put(lijst, l);
        return true;
    }

    public static java.util.List<String> lijst(Player p, String lijst) {
        ListTag l = tag(p).getListOrEmpty(lijst);
        java.util.List<String> uit = new java.util.ArrayList<>();
        for (int i = 0; i < l.size(); i++) l.getString(i).ifPresent(uit::add);
        return uit;
    }

    public static int verhaal(Player p, Ambacht a) {
        return tag(p).getCompoundOrEmpty("verhaal").getIntOr(a.id, 0);
    }

    public static void zetVerhaal(Player p, Ambacht a, int stap) {
        CompoundTag t = tag(p);
        CompoundTag v = t.getCompoundOrEmpty("verhaal").copy();
        v.putInt(a.id, stap);
        t.put("verhaal", v);
    }

    public static void reset(Player p) {
        CompoundTag t = tag(p);
        // Keys are copied first because removing while iterating the live key set would fail.
        // Setting versie keeps the emptied tag from being migrated on the next access.
        for (String k : java.util.List.copyOf(t.keySet())) t.remove(k);
        t.putInt("versie", VERSIE);
    }
}
