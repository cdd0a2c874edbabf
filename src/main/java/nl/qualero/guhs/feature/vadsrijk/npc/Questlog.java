package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.opslag.Materiaaltas;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;

/**
 * De questlog van één speler: status, voortgang en beloning. Alles staat in de
 * Vadsrijk-spelersdata onder "npc".
 */
public final class Questlog {

    private Questlog() {}

    // ---------- persistentie -------------------------------------------

    public static final String SLICE = "npc";
    /**
     * Status 0 means the quest has no entry or was never taken; 1 and 2 are the only values this
     * class writes.
     */
    public static final int ACTIEF = 1;
    public static final int KLAAR = 2;
    /**
     * The 'bron' value whose collect goals keep their items when the quest is handed in.
     */
    public static final String HOUD = "houd";

    public static CompoundTag data(ServerPlayer p) {
        return Spelers.data(p).extra(SLICE);
    }

    /**
     * Creates and stores an empty "q" tag when it is missing, so even a plain status check writes
     * to the player data. statusLees avoids this.
     */
    static CompoundTag quests(ServerPlayer p) {
        CompoundTag d = data(p);
        if (d.get("q") instanceof CompoundTag q) return q;
        CompoundTag n = new CompoundTag();
        d.put("q", n);
        return n;
    }

    /** Generieke tellerbakken (zoals knuffels, aanwijzingen, schatten). */
    public static CompoundTag map(ServerPlayer p, String naam) {
        CompoundTag d = data(p);
        if (d.get(naam) instanceof CompoundTag t) return t;
        CompoundTag n = new CompoundTag();
        d.put(naam, n);
        return n;
    }

    /**
     * De status van een quest. Een ingevoegde quest zonder eigen status telt
     * als klaar zodra de quest waarna hij is ingevoegd al een status heeft.
     */
    public static int status(ServerPlayer p, String quest) {
        // A nonzero status on the predecessor counts, so an active predecessor already makes the
        // inserted quest count as done.
        int s = quests(p).getCompoundOrEmpty(quest).getIntOr("s", 0);
        if (s == 0) {
            String na = INGEVOEGD.get(quest);
            if (na != null && quests(p).getCompoundOrEmpty(na).getIntOr("s", 0) != 0) {
                return KLAAR;
            }
        }
        return s;
    }

    /** Ingevoegde quests en de quest waarna ze zijn ingevoegd. */
    public static final java.util.Map<String, String> INGEVOEGD = java.util.Map.of(
        "hq03c_opruimen", "hq04_kampvuur");

    public static boolean klaar(ServerPlayer p, String quest) {
        return status(p, quest) == KLAAR;
    }

    /** Als {@link #status}, maar alleen lezend: er wordt geen opslag aangemaakt. */
    public static int statusLees(ServerPlayer p, String quest) {
        // Reads the slice with get instead of extra(SLICE), so a missing slice or "q" tag returns
        // 0 without creating anything.
        net.minecraft.nbt.CompoundTag d = nl.qualero.guhs.feature.vadsrijk.kern.Spelers
            .data(p).extra.get(SLICE);
        if (!(d != null && d.get("q") instanceof net.minecraft.nbt.CompoundTag q)) return 0;
        int s = q.getCompoundOrEmpty(quest).getIntOr("s", 0);
        if (s == 0) {
            String na = INGEVOEGD.get(quest);
            if (na != null && q.getCompoundOrEmpty(na).getIntOr("s", 0) != 0) return KLAAR;
        }
        return s;
    }

    public static boolean klaarLees(ServerPlayer p, String quest) {
        return statusLees(p, quest) == KLAAR;
    }

    public static boolean actief(ServerPlayer p, String quest) {
        return status(p, quest) == ACTIEF;
    }

    /** De voortgang per doel; oude opgeslagen lijsten worden stilzwijgend aangevuld. */
    static int[] v(ServerPlayer p, Quest q) {
        // The stored list is padded with zeros or cut to the goal count. With 3 goals, [3, 1]
        // becomes [3, 1, 0]; with 1 goal it becomes [3].
        int[] voort = quests(p).getCompoundOrEmpty(q.id()).getIntArray("v").orElse(new int[0]);
        if (voort.length != q.doelen().size()) {
            int[] nieuw = new int[q.doelen().size()];
            System.arraycopy(voort, 0, nieuw, 0, Math.min(voort.length, nieuw.length));
            voort = nieuw;
        }
        return voort;
    }

    static void zetV(ServerPlayer p, Quest q, int[] voort) {
        // Works on a copy of the entry and puts it back, so a quest without an entry gets one.
        CompoundTag t = quests(p).getCompoundOrEmpty(q.id()).copy();
        t.putIntArray("v", voort);
        quests(p).put(q.id(), t);
    }

    // ---------- vlaggen ------------------------------------------------

    /** Een vlag van de speler in de npc-data. */
    public static boolean vlag(ServerPlayer p, String naam) {
        return data(p).getBooleanOr(naam, false);
    }

    public static void zetVlag(ServerPlayer p, String naam, boolean aan) {
        data(p).putBoolean(naam, aan);
    }

    // ---------- toegang en voortgang -----------------------------------

    /** De actieve quests, in de volgorde van de questlijst. */
    public static List<Quest> actieve(ServerPlayer p) {
        List<Quest> l = new ArrayList<>();
        for (Quest q : Quests.alle().values()) {
            if (actief(p, q.id())) l.add(q);
        }
        return l;
    }

    /** Kan deze speler deze quest nu aannemen? */
    public static boolean beschikbaar(ServerPlayer p, Quest q) {
        // Any status, active or done, closes the quest. Only an unstored or forgotten quest can be
        // taken.
        if (status(p, q.id()) != 0) return false;
        if (!levelVrij(q) && lvVoor(p, q) < q.lv()) return false;
        if (nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort.questDicht(p, q)) return false;
        for (String na : q.na()) {
            // '@rijdier' is geen quest maar de rijdier-poort.
            if (na.equals("@rijdier")) {
                if (!nl.qualero.guhs.feature.vadsrijk.npc.RijdierQuests.poortOpen(p)) return false;
                continue;
            }
            if (!klaar(p, na)) return false;
        }
        // Een quest met een onbekende klasse blijft dicht.
        return q.klasse() == null
            || nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen.van(q.klasse()) != null;
    }

    /** Quests zonder klasse vanaf zone 6 hebben geen levelgrens. */
    public static boolean levelVrij(Quest q) {
        // Class quests always keep their level limit, whatever zone they are in.
        return q.klasse() == null && ZoneBoeken.zoneVan(q.id()) >= 6;
    }

    public static int lvVoor(ServerPlayer p, Quest q) {
        return q.klasse() != null ? Spelers.level(p, q.klasse()) : Spelers.level(p);
    }

    /** De huidige voortgang op een doel, begrensd op het doel. */
    public static int waarde(ServerPlayer p, Quest q, int i) {
        Quest.Doel d = q.doelen().get(i);
        return switch (d.type()) {
            // Collect and level goals are read live, so dropping items or losing levels lowers the
            // value again. Stored progress is not used for them.
            case VERZAMEL -> Math.min(d.n(), telItems(p, item(d.doel())));
            case LEVEL -> Math.min(d.n(), lvVoor(p, q));
            // Geheime doelen tellen hun eigen bakje in de npc-data.
            case GEHEIM -> switch (d.doel()) {
                // A bucket counts its distinct keys, not the values stored under them.
                case "knuffel" -> Math.min(d.n(), map(p, "knuffels").size());
                case "aanwijzing" -> Math.min(d.n(), map(p, "aanwijzingen").size());
                case "schat" -> Math.min(d.n(), map(p, "schatten").size());
                // 'teller:<naam>' telt een benoemd bakje; anders geldt de opgeslagen voortgang.
                default -> d.doel().startsWith("teller:")
                    ? Math.min(d.n(), map(p, d.doel().substring(7)).size())
                    : Math.min(d.n(), v(p, q)[i]);
            };
            default -> Math.min(d.n(), v(p, q)[i]);
        };
    }

    public static boolean doelKlaar(ServerPlayer p, Quest q, int i) {
        return waarde(p, q, i) >= q.doelen().get(i).n();
    }

    public static boolean allesKlaar(ServerPlayer p, Quest q) {
        for (int i = 0; i < q.doelen().size(); i++) {
            if (!doelKlaar(p, q, i)) return false;
        }
        return true;
    }

    /**
     * Een doeltypegebeurtenis voor alle actieve quests van deze speler: elk
     * passend, nog niet vol doel gaat n omhoog. Geeft terug hoeveel doelen bewogen.
     */
    public static int tel(ServerPlayer p, Quest.Doel.Type type, java.util.function.Predicate<Quest.Doel> past, int n) {
        int bewogen = 0;
        for (Quest q : actieve(p)) {
            // Taken before the update so the done message only comes on the step from not done to
            // done.
            boolean wasKlaar = allesKlaar(p, q);
            int[] voort = v(p, q);
            boolean anders = false;
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                // Goals that are already full are skipped and do not count as moved.
                if (d.type() == type && voort[i] < d.n() && past.test(d)) {
                    // Progress is capped at the goal. With 4 of 5 and n = 3, it becomes 5.
                    voort[i] = Math.min(d.n(), voort[i] + n);
                    anders = true;
                    bewogen++;
                    p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                            "vadsrijk.npc.voortgang",
                            net.minecraft.network.chat.Component.translatable(q.doelKey(i)),
                            voort[i], d.n()).withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
                }
            }
            if (anders) {
                zetV(p, q, voort);
                if (!wasKlaar && allesKlaar(p, q)) meldKlaar(p, q);
            }
        }
        return bewogen;
    }

    /**
     * Meldt actieve quests die nu klaar zijn, één keer. Zakt de voortgang weer
     * weg, dan wordt de melding teruggezet zodat hij opnieuw kan komen.
     */
    public static void kijkLive(ServerPlayer p) {
        for (Quest q : actieve(p)) {
            CompoundTag t = quests(p).getCompoundOrEmpty(q.id());
            boolean nu = allesKlaar(p, q);
            // The "gemeld" flag makes the message come once per completion and not on every check.
            if (nu && !t.getBooleanOr("gemeld", false)) {
                meldKlaar(p, q);
            } else if (!nu && t.getBooleanOr("gemeld", false)) {
                CompoundTag c = t.copy();
                c.putBoolean("gemeld", false);
                quests(p).put(q.id(), c);
            }
        }
    }

    private static void meldKlaar(ServerPlayer p, Quest q) {
        // Sets "gemeld" so kijkLive does not report the same completion again.
        CompoundTag t = quests(p).getCompoundOrEmpty(q.id()).copy();
        t.putBoolean("gemeld", true);
        quests(p).put(q.id(), t);
        NpcDef d = Npcs.van(q.inleveren());
        // An unknown hand-in NPC is shown as "?" instead of failing.
        Component wie = d == null ? Component.literal("?") : Component.translatable(d.naamKey());
        p.sendSystemMessage(Component.translatable("vadsrijk.npc.quest_klaar",
                Component.translatable(q.titelKey()), wie).withStyle(ChatFormatting.GOLD));
        p.level().playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.PLAYERS, 0.8f, 1.4f);
        NpcMarkers.vies(p);
    }

    // ---------- acties -------------------------------------------------

    /** Neemt de quest aan en geeft de startitems. */
    public static void neemAan(ServerPlayer p, Quest q) {
        // A fresh tag replaces any earlier entry, so progress starts at zero and "gemeld" is
        // cleared.
        CompoundTag t = new CompoundTag();
        t.putInt("s", ACTIEF);
        t.putIntArray("v", new int[q.doelen().size()]);
        // The entry must be stored before the tel calls below, because tel only walks active
        // quests.
        quests(p).put(q.id(), t);
        for (Quest.Beloning.Ding d : q.startItems()) geef(p, new ItemStack(item(d.item()), d.n()));
        p.sendSystemMessage(Component.translatable("vadsrijk.npc.quest_nieuw",
                Component.translatable(q.titelKey())).withStyle(q.hoofd() ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
        p.level().playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 1.1f);
        nl.qualero.guhs.feature.vadsrijk.kern.Tips.toon(p, "vadsrijk.npc.tip.quests");
        // Ligt het checkpoint al in een gebied, dan telt dat kampvuur meteen.
        net.minecraft.core.BlockPos cp = nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).checkpoint;
        nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.Gebied g = cp == null ? null
                : nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.op(cp.getX(), cp.getY(), cp.getZ());
        if (g != null) {
            tel(p, Quest.Doel.Type.KAMPVUUR, d -> d.doel().equals(g.id()), 1);
        }
        // Staat de speler al in een gebied, dan telt dat gebied-doel meteen.
        nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.Gebied hier =
            nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.op(p.getX(), p.getY(), p.getZ());
        if (hier != null && Vadsrijk.in(p)) {
            // A goal may list several area ids separated by '|'. Goals starting with "poi:" are
            // not matched by area.
            tel(p, Quest.Doel.Type.GEBIED,
                d -> !d.doel().startsWith("poi:")
                    && java.util.List.of(d.doel().split("\\|")).contains(hier.id()), 1);
        }
        NpcFtb.aangenomen(p, q);
        NpcMarkers.vies(p);
        kijkLive(p); // een doel kan op dit moment al vervuld zijn
    }

    /** Beloont de voltooide quest en neemt de verzamelde items in, behalve 'houd'-doelen. */
    public static void voltooi(ServerPlayer p, Quest q) {
        // Wat eerder al is uitgekeerd, gaat mee naar de beloning.
        CompoundTag oud = quests(p).getCompoundOrEmpty(q.id());
        // These are read before the entry is replaced below, because the new tag holds only the
        // status.
        long alXp = oud.getLongOr("al_xp", 0L);
        long alMunten = oud.getLongOr("al_munten", 0L);
        boolean alLoot = oud.getBooleanOr("al_loot", false);
        for (int i = 0; i < q.doelen().size(); i++) {
            Quest.Doel d = q.doelen().get(i);
            // Exactly d.n items are taken, even when the player holds more.
            if (d.type() == Quest.Doel.Type.VERZAMEL && !"houd".equals(d.bron())) neemItems(p, item(d.doel()), d.n());
        }
        CompoundTag t = new CompoundTag();
        t.putInt("s", KLAAR);
        quests(p).put(q.id(), t);
        nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort.questKlaar(p, q.id());
        Beloningen.geef(p, q, alXp, alMunten, alLoot);
        p.sendSystemMessage(Component.translatable("vadsrijk.npc.quest_af",
                Component.translatable(q.titelKey())).withStyle(ChatFormatting.GOLD));
        NpcFtb.klaar(p, q);
        NpcMarkers.vies(p);
    }

    /** Wis een quest uit het logboek. */
    public static void vergeet(ServerPlayer p, String quest) {
        // Without an entry the status is 0 again, so the quest can be offered again if its other
        // conditions hold.
        quests(p).remove(quest);
        NpcMarkers.vies(p);
    }

    /** Wist alle npc-gegevens van de speler. */
    public static void wisAlles(ServerPlayer p) {
        Spelers.data(p).extra.remove(SLICE);
        NpcMarkers.vies(p);
    }

    // ---------- items --------------------------------------------------

    public static Item item(String id) {
        // An id without a namespace gets "guhs:". An unparseable or unknown id gives AIR, which
        // telItems counts as 0.
        Identifier r = Identifier.tryParse(id.contains(":") ? id : "guhs:" + id);
        Item i = r == null ? null : BuiltInRegistries.ITEM.getValue(r);
        return i == null ? Items.AIR : i;
    }

    /** Hoeveel van dit item de speler bezit: inventaris en materiaaltas samen. */
    static int telItems(ServerPlayer p, Item item) {
        if (item == Items.AIR) return 0;
        int n = 0;
        for (int s = 0; s < p.getInventory().getContainerSize(); s++) {
            ItemStack st = p.getInventory().getItem(s);
            if (st.is(item)) n += st.getCount();
        }
        // The total of inventory and bag is capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, n + Materiaaltas.tel(p, item));
    }

    /** Neemt n stuks van een item weg, eerst uit de inventaris, dan uit de materiaaltas. */
    static void neemItems(ServerPlayer p, Item item, int n) {
        // Stacks are shrunk in place, inventory slots first. Only the rest is taken from the bag.
        for (int s = 0; s < p.getInventory().getContainerSize() && n > 0; s++) {
            ItemStack st = p.getInventory().getItem(s);
            if (st.is(item)) {
                int weg = Math.min(n, st.getCount());
                st.shrink(weg);
                n -= weg;
            }
        }
        if (n > 0) Materiaaltas.neem(p, item, n);
    }

    public static void geef(ServerPlayer p, ItemStack st) {
        if (st.isEmpty()) return;
        // What does not fit in the inventory is dropped at the player.
        if (!p.getInventory().add(st)) p.drop(st, false);
    }

    /** De klasse-id die voor beloningen geldt (quest-klasse, anders de gekozen klasse). */
    static String klasseVan(ServerPlayer p, @Nullable Quest q) {
        String k = q != null && q.klasse() != null ? q.klasse() : Spelers.data(p).klasse;
        // A class id that Klassen does not know falls back to "knuffelridder".
        return Klassen.van(k) == null ? "knuffelridder" : k;
    }

}
