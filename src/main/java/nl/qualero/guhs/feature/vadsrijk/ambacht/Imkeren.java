package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;

/**
 * Imkeren: korven op verzamelplekken die met de tijd raten vullen, tot een
 * maximum, met een beperkt aantal korven per zone. Een volle zone biedt een
 * wissel aan.
 */
public final class Imkeren {

    /** Minuten per raat bij vol bloementempo. */
    public static final int RAAT_MINUTEN = 10;
    /** Maximaal aantal raten per korf. */
    public static final int MAX_RATEN = 8;
    /** Maximaal aantal eigen korven per zone. */
    public static final int PER_ZONE = 4;

    private Imkeren() {
    }

    /** Hoeveel korven een speler in een zone heeft. */
    public static int inZone(ServerPlayer p, int zone) {
        int n = 0;
        CompoundTag alle = korven(p);
        for (String id : alle.keySet()) {
            if (zoneVan(alle, id) == zone) {
                n++;
            }
        }
        return n;
    }

    /**
     * De zone van een korf-id: uit de plekgroep, anders uit de bij het
     * plaatsen opgeslagen "zone" ({@code -1} als die ontbreekt).
     */
    static int zoneVan(CompoundTag alle, String id) {
        AmbachtPlekken.Groep g = groepVan(id);
        // -1 means neither a known group nor a stored zone. Such korven fall outside every zone 0
        // and up.
        return g != null ? g.zone() : alle.getCompoundOrEmpty(id).getIntOr("zone", -1);
    }

    /** De plekgroep bij een korf-id (deel voor de laatste '_'), of {@code null}. */
    @Nullable
    private static AmbachtPlekken.Groep groepVan(String id) {
        int i = id.lastIndexOf('_');
        // The check i > 0 gives null for ids with no '_' or only a leading '_'. For example,
        // "z3_korf_bloesemdal_1" maps to group "z3_korf_bloesemdal".
        return i > 0 ? AmbachtPlekken.groep(id.substring(0, i)) : null;
    }

    /** Het vereiste Verzamelen-level voor een korf van deze tier; tot en met tier 3 vrij. */
    public static int korfLevel(int tier) {
        // Up to tier 3 the level is 1. Tier 4 needs tierLevel(2).
        return tier <= 3 ? 1 : AmbachtXp.tierLevel(tier - 2);
    }

    static CompoundTag korven(ServerPlayer p) {
        return AmbachtData.tag(p).getCompoundOrEmpty("korven");
    }

    /** Heb je hier al een korf? */
    public static boolean eigen(ServerPlayer p, PlekWereld.Spot s) {
        return korven(p).contains(s.id());
    }

    /** Hoeveel raten er nu op de korf staan. */
    public static int raten(ServerPlayer p, PlekWereld.Spot s) {
        return raten(korven(p).getCompoundOrEmpty(s.id()), s.bloemen().size());
    }

    private static int raten(CompoundTag k, int bloemen) {
        if (k.isEmpty()) {
            return 0;
        }
        // Zonder bloemen rijpt de korf half zo snel; vanaf zes bloemen op vol tempo.
        double factor = 0.5 + 0.5 * Math.min(1.0, bloemen / 6.0);
        long ms = (long) (RAAT_MINUTEN * 60_000.0 / factor);
        // Integer division drops a partly grown raat. Math.max keeps a clock that runs backwards
        // from giving a negative count. A missing "laatst" counts as now, so it adds 0.
        long erbij = Math.max(0, (AmbachtData.nu() - k.getLongOr("laatst", AmbachtData.nu())) / ms);
        // Growth stops at MAX_RATEN, so no more time builds up past 8.
        return (int) Math.min(MAX_RATEN, k.getIntOr("raten", 0) + erbij);
    }

    /** Zet een volle korf neer. */
    public static void vul(ServerPlayer p, PlekWereld.Spot s) {
        zet(p, s, MAX_RATEN);
    }

    /** Schrijft de korf met dit aantal raten, het tijdstip van nu en de zone van de plek. */
    private static void zet(ServerPlayer p, PlekWereld.Spot s, int raten) {
        CompoundTag t = AmbachtData.tag(p);
        // The edited copy is put back under "korven". Changes to the copy alone are not kept.
        CompoundTag alle = korven(p).copy();
        CompoundTag k = new CompoundTag();
        k.putLong("laatst", AmbachtData.nu());
        k.putInt("raten", raten);
        k.putInt("zone", s.groep().zone());
        alle.put(s.id(), k);
        t.put("korven", alle);
    }

    /** Vult de klantinfo van een korf. */
    static void syncInfo(ServerPlayer p, PlekWereld.Spot s, CompoundTag e) {
        e.putBoolean("eigen", eigen(p, s));
        e.putInt("raten", raten(p, s));
        e.putString("honing", s.groep().honing());
        ListTag b = new ListTag();
        for (BlockPos q : s.bloemen()) {
            // Flower positions are sent packed as BlockPos longs.
            b.add(LongTag.valueOf(q.asLong()));
        }
        e.put("bloemen", b);
    }

    /**
     * Neerzetten of oogsten bij een klik. Geeft een melding-sleutel terug,
     * leeg bij succes.
     */
    static String klik(ServerPlayer p, PlekWereld.Spot s, int score) {
        int lv = AmbachtData.level(p, Ambacht.VERZAMELEN);
        // The level check applies only to placing. A korf the player already owns can always be
        // harvested.
        if (!eigen(p, s) && lv < s.groep().level()) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.ambacht.oogst.te_laag",
                    Component.translatable(Ambacht.VERZAMELEN.naamKey()),
                    s.groep().level()).withStyle(ChatFormatting.RED));
            return "vadsrijk.ambacht.oogst.te_laag";
        }
        if (!eigen(p, s)) {
            // Neerzetten: alleen als de zone nog plek heeft.
            int zone = s.groep().zone();
            if (inZone(p, zone) >= PER_ZONE) {
                p.sendOverlayMessage(Component.translatable("vadsrijk.ambacht.korf.vol",
                        PER_ZONE).withStyle(ChatFormatting.RED));
                // Zone vol: bied een wissel aan, anders wijs de bestaande korven aan.
                if (!stuurWissel(p, s)) {
                    Component waar = waarZijnKorven(p, zone);
                    if (waar != null) {
                        p.sendSystemMessage(Component.translatable(
                                "vadsrijk.ambacht.korf.vol.waar", waar).withStyle(ChatFormatting.GOLD));
                    }
                }
                return "vadsrijk.ambacht.korf.vol";
            }
            plaats(p, s);
            return "";
        }
        int raten = raten(p, s);
        if (raten <= 0) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.ambacht.korf.leeg")
                    .withStyle(ChatFormatting.GRAY));
            return "vadsrijk.ambacht.korf.leeg";
        }

        // Oogsten: bij score 0 worden de bijen boos.
        int q = Math.max(0, Math.min(2, score));
        if (q == 0) {
            Statussen.geef(p, Status.PLAKKERIG, 60, 0.30, null);
            p.sendOverlayMessage(Component.translatable("vadsrijk.ambacht.korf.boos")
                    .withStyle(ChatFormatting.YELLOW));
        }

        String honing = s.groep().honing();
        MateriaalTas.geef(p, Materialen.stack(honing, q, raten));
        // Wax is half the raten, at least 1. 1 raat gives 1, 5 give 2 and 8 give 4.
        int was = Math.max(1, raten / 2);
        MateriaalTas.geef(p, Materialen.stack("bijenwas", q, was));
        // Kans op koninginnengelei groeit met het aantal raten.
        if (p.getRandom().nextDouble() < 0.06 * raten) {
            MateriaalTas.geef(p, Materialen.stack("koninginnengelei", q, 1));
            p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.oogst.zeldzaam",
                    Component.translatable("item.guhs.vr_amb_koninginnengelei")).withStyle(ChatFormatting.GOLD));
        }
        // Melding bij de eerste oogst van een honingsoort.
        if (AmbachtData.voegToe(p, "honing", honing)) {
            p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.korf.nieuwe_honing",
                    Component.translatable("item.guhs.vr_amb_" + honing)).withStyle(ChatFormatting.AQUA));
        }
        // The korf is reset to 0 raten with "laatst" set to now, so time toward the next raat is
        // not carried over. Every reward below uses the raten read before this reset.
        zet(p, s, 0);
        PiepHaken.korf(p, s.groep());
        Meesterproeven.korf(p, s.groep(), raten);

        // The tier comes from the level read before this harvest's xp is added.
        double xp = AmbachtXp.verzamel(AmbachtXp.tierVoor(lv), lv) * raten * (1.0 + 0.1 * q);
        AmbachtData.geefXp(p, Ambacht.VERZAMELEN, Math.round(xp), true);
        AmbachtData.voegToe(p, "plekken", s.groep().id());
        PlekGids.geoogst(p, s.groep());
        Bestelbord.verzameld(p, Ambacht.VERZAMELEN, raten);
        if (p.level() instanceof ServerLevel sl) {
            Verzamelen.effect(p, sl, Verzamelen.positie(p, s), NodeSoort.KORF, q, false);
        }

        Verzamelen.sync(p, true);
        return "";
    }

    private static void plaats(ServerPlayer p, PlekWereld.Spot s) {
        zet(p, s, 0);
        p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.korf.neergezet",
                Component.translatable("item.guhs.vr_amb_" + s.groep().honing())).withStyle(ChatFormatting.GOLD));
        Tips.toon(p, "vadsrijk.ambacht.tip.korf");
        Verzamelen.sync(p, true);
    }

    // --- Wissel: bij een volle zone een eigen korf inruilen voor de nieuwe plek ---

    /** De schermnaam van het wisselscherm. */
    public static final String WISSEL_SCHERM = "korfwissel";

    /** Sleutelvoorvoegsel van de wisselmeldingen. */
    public static final String K_WISSEL = "vadsrijk.ambacht.korf.wissel.";

    /** Spot per speler waarvoor een wissel openstaat. */
    private static final Map<UUID, String> WISSEL = new ConcurrentHashMap<>();

    static void vergeet(UUID id) {
        WISSEL.remove(id);
    }

    @Nullable
    static String wisselOpen(ServerPlayer p) {
        return WISSEL.get(p.getUUID());
    }

    /**
     * Stuurt het wisselscherm met de eigen korven in de zone van {@code nieuw}.
     * Geeft {@code false} als er in die zone geen korven zijn.
     */
    static boolean stuurWissel(ServerPlayer p, PlekWereld.Spot nieuw) {
        int zone = nieuw.groep().zone();
        MinecraftServer server = p.level().getServer();
        CompoundTag alle = korven(p);
        ListTag l = new ListTag();
        List<ItemStack> items = new ArrayList<>();
        // The TreeSet gives a fixed, sorted row order.
        for (String id : new TreeSet<>(alle.keySet())) {
            if (zoneVan(alle, id) != zone) {
                continue;
            }
            PlekWereld.Spot s = server == null ? null : Verzamelen.spot(server, id);
            // When the spot is not loaded, this falls back to the group from the id. The row then
            // has no position.
            AmbachtPlekken.Groep g = s != null ? s.groep() : groepVan(id);
            BlockPos q = s != null && !s.posities().isEmpty() ? Verzamelen.positie(p, s) : null;
            l.add(wisselRij(id, g, q, ratenVan(p, id), items));
        }
        if (l.isEmpty()) {
            return false;
        }
        WISSEL.put(p.getUUID(), nieuw.id());
        AmbachtPayloads.stuur(p, wisselData(nieuw.id(), zone, nieuw.groep().honing(), l), items);
        return true;
    }

    /** De schermdata van het wisselscherm. */
    private static CompoundTag wisselData(String spot, int zone, String honing, ListTag korven) {
        CompoundTag d = new CompoundTag();
        d.putString("scherm", WISSEL_SCHERM);
        d.putString("spot", spot);
        d.putInt("zone", zone);
        d.putInt("max", PER_ZONE);
        d.putString("honing", honing);
        d.put("korven", korven);
        return d;
    }

    /** Eén rij van het wisselscherm; het icoon gaat naar {@code items}. */
    private static CompoundTag wisselRij(String id, @Nullable AmbachtPlekken.Groep g, @Nullable BlockPos q,
            int raten, List<ItemStack> items) {
        CompoundTag e = new CompoundTag();
        e.putString("id", id);
        e.putString("groep", g == null ? "" : g.id());
        e.putString("honing", g == null ? "" : g.honing());
        e.putInt("raten", raten);
        if (q != null) {
            e.putBoolean("waar", true);
            e.putInt("x", q.getX());
            e.putInt("z", q.getZ());
        }
        // The row stores its icon's index. It must be read before the add so that row and icon
        // match.
        e.putInt("item", items.size());
        // Icoon: het honingitem van de groep, of leeg als dat onbekend is.
        items.add(g != null && Materialen.ALLE.containsKey(g.honing())
                ? Materialen.stack(g.honing(), 0, Math.max(1, raten))
                : ItemStack.EMPTY);
        return e;
    }

    /** Opent het wisselscherm met voorbeeldkorven. */
    public static void demoWissel(ServerPlayer p) {
        ListTag l = new ListTag();
        List<ItemStack> items = new ArrayList<>();
        String[] groepen = {
            "z3_korf_bloesemdal", "z3_korf_bloesemdal",
            "z3_korf_raatweide", "z4_korf_bloemeneiland",
        };
        int[] raten = {8, 3, 0, 5};
        for (int i = 0; i < groepen.length; i++) {
            // The ids get "_" + i so that groepVan resolves them back to their group.
            l.add(wisselRij(groepen[i] + "_" + i, AmbachtPlekken.groep(groepen[i]),
                    new BlockPos(-1480 + i * 37, 70, 2210 - i * 53), raten[i], items));
        }
        AmbachtPayloads.stuur(p, wisselData("demo", 3, "bloesemhoning", l), items);
    }

    /** Raten op de korf met dit id; 0 als er geen korf is. */
    public static int ratenVan(ServerPlayer p, String id) {
        MinecraftServer server = p.level().getServer();
        PlekWereld.Spot s = server == null ? null : Verzamelen.spot(server, id);
        return raten(korven(p).getCompoundOrEmpty(id), s == null ? 0 : s.bloemen().size());
    }

    /**
     * Verwerkt een wisselkeuze: de nieuwe plek moet bekend zijn en binnen zes
     * blokken van de speler liggen, anders vervalt de openstaande wissel.
     */
    static String wissel(ServerPlayer p, String wegId, String nieuwId) {
        MinecraftServer server = p.level().getServer();
        PlekWereld.Spot nieuw = server == null ? null : Verzamelen.spot(server, nieuwId);
        String m;
        if (nieuw == null || nieuw.posities().isEmpty()) {
            m = K_WISSEL + "kan_niet";
        } else if (p.getEyePosition().distanceToSqr(Vec3.atCenterOf(Verzamelen.positie(p, nieuw))) > 36) {
            m = "vadsrijk.ambacht.oogst.te_ver";
        } else {
            return doeWissel(p, wegId, nieuw);
        }
        // Every failure here cancels the open offer. On success, doeWissel removes it itself.
        WISSEL.remove(p.getUUID());
        p.sendOverlayMessage(Component.translatable(m).withStyle(ChatFormatting.RED));
        return m;
    }

    /**
     * Ruilt de korf {@code wegId} in voor de plek {@code nieuw}, als die plek
     * aangeboden was en alle voorwaarden nog kloppen.
     */
    public static String doeWissel(ServerPlayer p, String wegId, PlekWereld.Spot nieuw) {
        // The open offer is taken out before any check. A choice works at most once, whether it
        // succeeds or fails.
        boolean aangeboden = nieuw.id().equals(WISSEL.remove(p.getUUID()));
        CompoundTag alle = korven(p);
        int zone = nieuw.groep().zone();
        if (!aangeboden
                || nieuw.groep().soort() != NodeSoort.KORF || eigen(p, nieuw)
                || !alle.contains(wegId) || zoneVan(alle, wegId) != zone
                || inZone(p, zone) < PER_ZONE
                || AmbachtData.level(p, Ambacht.VERZAMELEN) < nieuw.groep().level()) {
            p.sendOverlayMessage(Component.translatable(K_WISSEL + "kan_niet").withStyle(ChatFormatting.RED));
            return K_WISSEL + "kan_niet";
        }
        // The raten and group are read before removal, so the message can show what was given up.
        int weg = ratenVan(p, wegId);
        AmbachtPlekken.Groep g = groepVan(wegId);
        CompoundTag over = alle.copy();
        over.remove(wegId);
        AmbachtData.tag(p).put("korven", over);
        p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.korf.wissel.weg",
                g == null ? Component.literal(wegId)
                        : Component.translatable("vadsrijk.ambacht.groep." + g.id()),
                weg).withStyle(ChatFormatting.GOLD));
        // The zone can still be full when more than PER_ZONE korven share it. In that case the
        // wissel is offered again and no korf is placed.
        if (inZone(p, zone) < PER_ZONE) {
            plaats(p, nieuw);
        } else {
            // Zone nog steeds vol: wissel opnieuw aanbieden.
            Verzamelen.sync(p, true);
            stuurWissel(p, nieuw);
        }
        return "";
    }

    /** Waar je korven staan, of {@code null} als er geen bekende plek is. */
    @Nullable
    public static Component waarZijnKorven(ServerPlayer p) {
        return waarZijnKorven(p, -1);
    }

    /** Waar je korven staan, gefilterd op een zone (of {@code -1}: alle korven). */
    @Nullable
    public static Component waarZijnKorven(ServerPlayer p, int zone) {
        MinecraftServer server = p.level().getServer();
        if (server == null) {
            return null;
        }
        MutableComponent uit = null;
        for (String id : new TreeSet<>(korven(p).keySet())) {
            PlekWereld.Spot s = Verzamelen.spot(server, id);
            // A zone of -1 skips the zone filter.
            if (s == null || s.posities().isEmpty() || (zone >= 0 && s.groep().zone() != zone)) {
                continue;
            }
            BlockPos q = Verzamelen.positie(p, s);
            Component een = Component.translatable("vadsrijk.ambacht.korf.plek",
                    Component.translatable("vadsrijk.ambacht.groep." + s.groep().id()), q.getX(), q.getZ());
            uit = uit == null ? Component.empty().append(een) : uit.append(", ").append(een);
        }
        return uit;
    }

    /** Verwijdert alle korven van de speler; geeft terug hoeveel het er waren. */
    public static int allesWeg(ServerPlayer p) {
        // The count is taken before the korven tag is replaced.
        int n = korven(p).keySet().size();
        AmbachtData.tag(p).put("korven", new CompoundTag());
        Verzamelen.sync(p, true);
        return n;
    }

    /** Haalt je korf van een plek weg. */
    public static void weg(ServerPlayer p, PlekWereld.Spot s) {
        CompoundTag alle = korven(p).copy();
        alle.remove(s.id());
        AmbachtData.tag(p).put("korven", alle);
    }

    /** Haalt één korf weg bij id; {@code false} als de speler die korf niet heeft. */
    public static boolean eenWeg(ServerPlayer p, String id) {
        CompoundTag alle = korven(p).copy();
        if (!alle.contains(id)) {
            return false;
        }
        alle.remove(id);
        AmbachtData.tag(p).put("korven", alle);
        Verzamelen.sync(p, true);
        return true;
    }

    /** De korf-ids van de speler, gesorteerd. */
    public static List<String> ids(ServerPlayer p) {
        return new ArrayList<>(new TreeSet<>(korven(p).keySet()));
    }

    /** Leesbare regels per korf. */
    public static List<String> lijst(ServerPlayer p) {
        List<String> uit = new ArrayList<>();
        MinecraftServer server = p.level().getServer();
        for (String id : ids(p)) {
            PlekWereld.Spot s = server == null ? null : Verzamelen.spot(server, id);
            if (s == null || s.posities().isEmpty()) {
                uit.add(id + " (plek niet geladen/bekend)");
            } else {
                BlockPos q = Verzamelen.positie(p, s);
                uit.add(id + ": " + s.groep().id() + " bij " + q.getX() + ", " + q.getY() + ", " + q.getZ()
                        + " (zone " + s.groep().zone() + ", " + raten(p, s) + " raten)");
            }
        }
        return uit;
    }
}
