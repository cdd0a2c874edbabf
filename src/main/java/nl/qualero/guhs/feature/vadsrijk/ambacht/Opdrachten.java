/*
 * Keeps one server-wide board of craft orders, saved with the overworld's data so it lasts across
 * restarts. Placing an order takes the reward from the requester at once. Delivering takes
 * matching items from another player's material bag, stores them serialized inside the order and
 * pays that player. The requester later collects the stored items with haalOp. verloop moves the
 * reward of any order left undelivered too long into tegoed, which betaalTegoed pays out when the
 * requester collects or opens the screen. lijst, tegoed and volgende are the shared state, and
 * every change marks the data dirty.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Het opdrachtenbord: een speler betaalt vooraf een beloning en vraagt een
 * aantal stuks van een recept; een andere speler die het recept kent levert
 * uit zijn materiaaltas en krijgt de beloning.
 *
 * Niet geleverd na [VERLOOP_MS]: de opdracht verdwijnt en de beloning komt op
 * het tegoed van de vrager, dat uitbetaald wordt zodra hij het bord opent of
 * ophaalt.
 *
 * Geleverde stukken worden bewaard in de opdracht tot de vrager ze ophaalt.
 */
public final class Opdrachten extends SavedData {
    /**
     * Binds the save and load methods below to this storage key; get uses it to find or create the
     * instance.
     */
    public static final SavedDataType<Opdrachten> TYPE = GuhSavedData.tagType("vr_ambacht_opdrachten",
            Opdrachten::new, Opdrachten::load, Opdrachten::save);

    /** Hoeveel open opdrachten iemand tegelijk uit mag hebben staan. */
    public static final int MAX_OPEN = 5;
    /** Hoeveel opdrachten het scherm hoogstens toont. */
    public static final int MAX_TONEN = 40;
    /** Niet geleverd na zoveel tijd: het geld gaat terug naar de vrager. */
    public static final long VERLOOP_MS = 7L * 24 * 60 * 60 * 1000;
    /** Minimale beloning per gevraagd stuk. */
    public static final long MIN_PER_STUK = 25;
    /** Plafond voor de beloning per opdracht. */
    public static final long MAX_BELONING = 10_000_000;

    public static Opdrachten get(MinecraftServer s) {
        // Returns the server's single instance: load rebuilds it when stored data exists, and the
        // no-argument constructor creates it empty when none does.
        return s.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private static Opdrachten van(ServerPlayer p) {
        return get(p.level().getServer());
    }

    // --- vraagbaarheid ---
    // Alleen deze soorten recepten kunnen als opdracht gevraagd worden.
    public static boolean vraagbaar(@Nullable Recepten.Recept r) {
        // Returning false on null lets plaats and nep pass the result of Recepten.van in directly
        // without a separate null check.
        if (r == null) return false;
        return switch (r.soort()) {
            case "eten", "drank", "gear", "sieraad", "kern", "item" -> true;
            default -> false;
        };
    }

    /** Alle recepten die als opdracht gevraagd kunnen worden. */
    public static List<Recepten.Recept> vraagbaar() {
        // Keeps the iteration order of Recepten.ALLE; scherm builds its kiesbaar list in this
        // order.
        List<Recepten.Recept> l = new ArrayList<>();
        for (Recepten.Recept r : Recepten.ALLE.values()) if (vraagbaar(r)) l.add(r);
        return l;
    }

    /** Hoeveel stuks er per opdracht gevraagd mogen worden. */
    public static int maxAantal(Recepten.Recept r) {
        // For example, a kern recipe allows 1 to 5 pieces and a drank recipe 1 to 64; plaats calls
        // this only after vraagbaar has passed.
        return switch (r.soort()) {
            case "gear", "sieraad" -> 1;
            case "kern" -> 5;
            default -> 64;
        };
    }

    // --- wat telt als levering ---
    // Welke stukken in de tas passen bij dit recept.
    static Predicate<ItemStack> past(Recepten.Recept r) {
        // The same predicate both counts (tel) and takes (neem) in lever, so the two cannot
        // disagree about which stacks count.
        String doel = r.doel();
        return switch (r.soort()) {
            case "eten" -> s -> {
                Item i = s.getItem();
                return i instanceof Eten.EtenItem e && e.gerecht.id().equals(doel);
            };
            case "drank" -> s -> {
                Item i = s.getItem();
                return i instanceof Brouwsels.DrankItem d && d.drank.id().equals(doel);
            };
            // The containsKey check comes first so an unknown doel gives false instead of a lookup
            // on a missing entry.
            case "kern" -> s -> Materialen.KERN.containsKey(doel) && s.is(Materialen.KERN.get(doel).get());
            case "item" -> s -> Recepten.WAREN.containsKey(doel)
                    && s.is(Recepten.WAREN.get(doel).get().getItem());
            case "gear", "sieraad" -> s -> {
                // Matches only pieces that are not masterworks and whose base type equals the base
                // id for the recipe's tier; if the soort, the info or the gear role is missing,
                // the stack does not count.
                Maatwerk.Soort so = Maatwerk.SOORTEN.get(doel);
                Maatwerk.Info i = Maatwerk.info(s);
                Uitrusting u = Rollen.van(s);
                return so != null && i != null && !i.meesterwerk()
                        && u != null && u.type().equals(so.basisId(r.tier()));
            };
            default -> s -> false;
        };
    }

    // --- plaatsen ---
    public static String plaats(ServerPlayer p, String receptId, int aantal, long beloning) {
        Recepten.Recept r = Recepten.van(receptId);
        if (!vraagbaar(r)) return "vadsrijk.ambacht.opdracht.onbekend";
        Opdrachten o = van(p);
        // Expiring first keeps orders that are already overdue from counting toward MAX_OPEN.
        o.verloop(p.level().getServer());
        if (o.open(p.getUUID()) >= MAX_OPEN) return "vadsrijk.ambacht.opdracht.te_veel";
        if (aantal < 1 || aantal > maxAantal(r)) return "vadsrijk.ambacht.opdracht.aantal";
        // The minimum scales with the count: 10 pieces need at least 250, and 64 pieces need 1600.
        // The ceiling is 10,000,000 whatever the count.
        if (beloning < MIN_PER_STUK * aantal || beloning > MAX_BELONING)
            return "vadsrijk.ambacht.opdracht.beloning";
        // Coins are taken only after every check passes, so a rejected order costs nothing; if the
        // payment fails, no order is added.
        if (!Spelers.neemMunten(p, beloning)) return "vadsrijk.ambacht.opdracht.geen_geld";
        Opdracht x = new Opdracht();
        // The current counter becomes the id, then the counter moves on, so ids are not reused.
        x.id = o.volgende++;
        x.vrager = p.getUUID();
        x.vragerNaam = p.getGameProfile().name();
        x.recept = r.id();
        x.aantal = aantal;
        x.beloning = beloning;
        x.sinds = AmbachtData.nu();
        o.lijst.add(x);
        o.setDirty();
        EcoUtil.geluid(p, SoundEvents.BOOK_PAGE_TURN, 0.8F, 1.2F);
        return "vadsrijk.ambacht.opdracht.geplaatst";
    }

    // --- leveren (door een ander dan de vrager) ---
    public static String lever(ServerPlayer p, long id) {
        Opdrachten o = van(p);
        Opdracht x = o.zoek(id);
        // A delivered order stays in lijst until it is collected, but for delivery it counts as
        // gone.
        if (x == null || x.geleverd) return "vadsrijk.ambacht.opdracht.weg";
        if (x.vrager.equals(p.getUUID())) return "vadsrijk.ambacht.opdracht.eigen";
        Recepten.Recept r = Recepten.van(x.recept);
        if (r == null) return "vadsrijk.ambacht.opdracht.weg";
        if (!Werkplaats.kent(p, r)) return "vadsrijk.ambacht.opdracht.kent_niet";
        Predicate<ItemStack> past = past(r);
        // Counting first means neem is never called when the bag holds too few pieces.
        if (MateriaalTas.tel(p, past) < x.aantal) return "vadsrijk.ambacht.opdracht.niet_genoeg";
        // Neem het gevraagde aantal uit de tas en bewaar de stukken voor de vrager.
        List<ItemStack> genomen = MateriaalTas.neem(p, past, x.aantal);
        // n counts only pieces whose stack serialized into a tag; a stack that gives no tag is not
        // stored.
        int n = 0;
        ListTag spullen = new ListTag();
        for (ItemStack s : genomen) {
            CompoundTag t = EcoUtil.tag(p.registryAccess(), s);
            if (t != null) { spullen.add(t); n += s.getCount(); }
        }
        // For example, 3 pieces are asked and taken, but one stack fails to serialize: n is 2, all
        // 3 are given back and the order stays open. The partly filled spullen list is dropped.
        if (n < x.aantal) {
            // Niet genoeg bewaard: geef alles wat genomen is terug.
            for (ItemStack s : genomen) EcoUtil.geefOfBewaar(p, s);
            return "vadsrijk.ambacht.opdracht.niet_genoeg";
        }
        // The reward is paid out of the amount already taken at placing; no money comes from the
        // requester here.
        x.geleverd = true;
        x.makerNaam = p.getGameProfile().name();
        x.spullen = spullen;
        o.setDirty();
        Spelers.geefMunten(p, x.beloning);
        Knutselwinkel.geef(p, 3);
        EcoUtil.geluid(p, SoundEvents.VILLAGER_YES, 0.6F, 1.4F);
        // Only an online requester gets a message; otherwise the delivery shows up later in the
        // ophalen count on the screen.
        ServerPlayer vrager = p.level().getServer().getPlayerList().getPlayer(x.vrager);
        if (vrager != null) {
            vrager.sendSystemMessage(Component.translatable(
                            "vadsrijk.ambacht.opdracht.klaar_melding", x.makerNaam,
                            Component.translatable(r.naamKey()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return "vadsrijk.ambacht.opdracht.geleverd";
    }

    // --- intrekken (eigen, nog open) ---
    public static String trekIn(ServerPlayer p, long id) {
        Opdrachten o = van(p);
        Opdracht x = o.zoek(id);
        // Only the requester's own open orders can be withdrawn; delivered ones have to go through
        // haalOp.
        if (x == null || x.geleverd || !x.vrager.equals(p.getUUID()))
            return "vadsrijk.ambacht.opdracht.weg";
        o.lijst.remove(x);
        o.setDirty();
        // The full reward is refunded, since nothing has been paid out yet.
        Spelers.geefMunten(p, x.beloning);
        return "vadsrijk.ambacht.opdracht.ingetrokken";
    }

    // --- ophalen: geleverde stukken en tegoed ---
    public static String haalOp(ServerPlayer p) {
        Opdrachten o = van(p);
        // Expiring first means tegoed already holds any reward that has just expired, so
        // betaalTegoed below pays it in the same call.
        o.verloop(p.level().getServer());
        int n = 0;
        // Iterates a copy because entries are removed from lijst inside the loop.
        for (Opdracht x : List.copyOf(o.lijst)) {
            if (!x.geleverd || !x.vrager.equals(p.getUUID())) continue;
            o.lijst.remove(x);
            o.setDirty();
            for (int i = 0; i < x.spullen.size(); i++) {
                ItemStack s = EcoUtil.stack(p.registryAccess(), x.spullen.getCompoundOrEmpty(i));
                // Entries that come back as an empty stack are skipped.
                if (!s.isEmpty()) EcoUtil.geefOfBewaar(p, s);
            }
            n++;
        }
        long terug = o.betaalTegoed(p);
        // Refunds are paid even when no orders were collected; the nothing-to-collect result needs
        // both counts to be zero.
        if (n == 0 && terug == 0) return "vadsrijk.ambacht.opdracht.niks_op_te_halen";
        return "vadsrijk.ambacht.opdracht.opgehaald";
    }

    // --- nep (testopdracht) ---
    public static String nep(MinecraftServer server, String receptId) {
        Recepten.Recept r = Recepten.van(receptId);
        // Creates a test order without taking coins and without the MAX_OPEN or reward checks that
        // plaats applies.
        if (!vraagbaar(r)) return "Onbekend recept: " + receptId;
        Opdrachten o = get(server);
        Opdracht x = new Opdracht();
        x.id = o.volgende++;
        // A fixed name-based UUID, so every test order has the same requester.
        x.vrager = UUID.nameUUIDFromBytes("guhs:testguh".getBytes(StandardCharsets.UTF_8));
        x.vragerNaam = "Testguh Tobias";
        x.recept = r.id();
        // Gives 1 piece for gear and sieraad recipes, whose maximum is 1, and 2 for the rest.
        x.aantal = Math.min(2, maxAantal(r));
        x.beloning = 500;
        x.sinds = AmbachtData.nu();
        o.lijst.add(x);
        o.setDirty();
        return "Testopdracht #" + x.id + ": " + x.aantal + "x " + r.id();
    }

    // --- gegevens ---
    static final class Opdracht {
        long id;
        UUID vrager;
        String vragerNaam = "";
        String recept = "";
        int aantal;
        long beloning;
        long sinds;
        boolean geleverd;
        String makerNaam = "";
        ListTag spullen = new ListTag(); // de geleverde stukken tot ze opgehaald zijn
    }

    /**
     * Kept in placement order; scherm lists orders in this order.
     */
    final List<Opdracht> lijst = new ArrayList<>();
    /** Beloningen van verlopen opdrachten, nog niet terugbetaald aan de vrager. */
    final Map<UUID, Long> tegoed = new HashMap<>();
    /**
     * The next id to hand out; load raises it above every stored id.
     */
    long volgende = 1;

    @Nullable
    Opdracht zoek(long id) {
        for (Opdracht x : lijst) if (x.id == id) return x;
        return null;
    }

    int open(UUID u) {
        int n = 0;
        // Counts only undelivered orders, so delivered orders waiting for pickup do not block new
        // ones.
        for (Opdracht x : lijst) if (!x.geleverd && x.vrager.equals(u)) n++;
        return n;
    }

    /** Ouder dan een week en nog niet geleverd: het geld gaat naar het tegoed van de vrager. */
    void verloop(MinecraftServer server) {
        long nu = AmbachtData.nu();
        for (Opdracht x : List.copyOf(lijst)) {
            // The test is strictly greater than: an order exactly 604,800,000 ms (7 days) old
            // stays open.
            if (x.geleverd || nu - x.sinds <= VERLOOP_MS) continue;
            lijst.remove(x);
            // Sums per requester: two expired orders of 500 and 300 leave a credit of 800.
            tegoed.merge(x.vrager, x.beloning, Long::sum);
            setDirty();
        }
    }

    /** Betaalt het tegoed van verlopen opdrachten uit; geeft het uitbetaalde bedrag terug. */
    long betaalTegoed(ServerPlayer p) {
        // The entry is removed before paying, so a second call pays nothing.
        Long t = tegoed.remove(p.getUUID());
        if (t == null || t <= 0) return 0;
        setDirty();
        Spelers.geefMunten(p, t);
        p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.opdracht.tegoed",
                Spelers.munten(t)).withStyle(ChatFormatting.YELLOW));
        return t;
    }

    // --- schermdata: jouw opdrachten, de rest van het bord, en wat kiesbaar is ---
    static void scherm(ServerPlayer p, CompoundTag d, List<ItemStack> items) {
        Opdrachten o = van(p);
        o.verloop(p.level().getServer());
        // Pays any credit before the list is built, so refunds arrive just by opening the board.
        o.betaalTegoed(p);
        ListTag l = new ListTag();
        int ophalen = 0;
        // Eerst je eigen opdrachten, dan de open opdrachten van anderen.
        List<Opdracht> volgorde = new ArrayList<>();
        // ophalen counts the player's own delivered orders, which wait for haalOp.
        for (Opdracht x : o.lijst) if (x.vrager.equals(p.getUUID())) { volgorde.add(x); if (x.geleverd) ophalen++; }
        for (Opdracht x : o.lijst) if (!x.geleverd && !x.vrager.equals(p.getUUID())) volgorde.add(x);
        for (Opdracht x : volgorde) {
            // Own orders come first in volgorde, so they fill the MAX_TONEN limit before orders
            // from others do.
            if (l.size() >= MAX_TONEN) break;
            Recepten.Recept r = Recepten.van(x.recept);
            if (r == null) continue;
            boolean eigen = x.vrager.equals(p.getUUID());
            CompoundTag e = new CompoundTag();
            e.putLong("id", x.id);
            e.putString("naam", r.naamKey());
            e.putString("ambacht", r.ambacht().id);
            e.putInt("aantal", x.aantal);
            e.putLong("beloning", x.beloning);
            e.putString("vrager", x.vragerNaam);
            e.putString("maker", x.makerNaam);
            e.putBoolean("eigen", eigen);
            e.putBoolean("geleverd", x.geleverd);
            // Own orders report 0 held pieces, since the requester cannot deliver them.
            int heeft = eigen ? 0 : MateriaalTas.tel(p, past(r));
            e.putInt("heeft", heeft);
            e.putBoolean("kent", Werkplaats.kent(p, r));
            // Stores the icon's index in items, which gets exactly one icon per entry. items.size
            // is used because the list is shared with the kiesbaar loop and may already hold
            // entries.
            e.putInt("item", items.size());
            // Copied before setCount so the stack returned by Recepten.toon is not altered.
            ItemStack icoon = Recepten.toon(r).copy();
            icoon.setCount(1);
            items.add(icoon);
            l.add(e);
        }
        d.put("opdrachten", l);
        d.putInt("ophalen", ophalen);
        d.putInt("mijnOpen", o.open(p.getUUID()));
        d.putInt("maxOpen", MAX_OPEN);
        d.putLong("minPerStuk", MIN_PER_STUK);
        // Kiesbaar: wat er te vragen valt.
        ListTag k = new ListTag();
        // The kiesbaar list is not capped by MAX_TONEN.
        for (Recepten.Recept r : vraagbaar()) {
            CompoundTag c = new CompoundTag();
            c.putString("id", r.id());
            c.putString("naam", r.naamKey());
            c.putInt("max", maxAantal(r));
            c.putInt("level", r.level());
            c.putString("ambacht", r.ambacht().id);
            c.putInt("item", items.size());
            ItemStack icoon = Recepten.toon(r).copy();
            icoon.setCount(1);
            items.add(icoon);
            k.add(c);
        }
        d.put("kiesbaar", k);
    }

    // --- opslag ---
    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putLong("volgende", volgende);
        ListTag l = new ListTag();
        for (Opdracht x : lijst) {
            CompoundTag c = new CompoundTag();
            c.putLong("id", x.id);
            c.store("vrager", UUIDUtil.CODEC, x.vrager);
            c.putString("vragerNaam", x.vragerNaam);
            c.putString("recept", x.recept);
            c.putInt("aantal", x.aantal);
            c.putLong("beloning", x.beloning);
            c.putLong("sinds", x.sinds);
            c.putBoolean("geleverd", x.geleverd);
            c.putString("makerNaam", x.makerNaam);
            // A copy is stored, so later changes to the order's list do not reach the saved tag.
            c.put("spullen", x.spullen.copy());
            l.add(c);
        }
        t.put("lijst", l);
        CompoundTag g = new CompoundTag();
        // Keys are UUID strings; load parses them back and skips any key that does not parse.
        tegoed.forEach((u, n) -> g.putLong(u.toString(), n));
        t.put("tegoed", g);
        return t;
    }

    private static Opdrachten load(CompoundTag t) {
        Opdrachten o = new Opdrachten();
        o.volgende = t.getLongOr("volgende", 1L);
        ListTag l = t.getListOrEmpty("lijst");
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompoundOrEmpty(i);
            Opdracht x = new Opdracht();
            x.id = c.getLongOr("id", 0L);
            x.vrager = c.read("vrager", UUIDUtil.CODEC).orElse(null);
            // Entries without a readable requester UUID are dropped.
            if (x.vrager == null) continue;
            x.vragerNaam = c.getStringOr("vragerNaam", "");
            x.recept = c.getStringOr("recept", "");
            x.aantal = c.getIntOr("aantal", 1);
            x.beloning = c.getLongOr("beloning", 0L);
            x.sinds = c.getLongOr("sinds", 0L);
            x.geleverd = c.getBooleanOr("geleverd", false);
            x.makerNaam = c.getStringOr("makerNaam", "");
            x.spullen = c.getListOrEmpty("spullen").copy();
            o.lijst.add(x);
            // Guards against reused ids: with stored volgende 3 and an entry with id 7, volgende
            // becomes 8.
            o.volgende = Math.max(o.volgende, x.id + 1);
        }
        CompoundTag g = t.getCompoundOrEmpty("tegoed");
        for (String s : g.keySet()) {
            try { o.tegoed.put(UUID.fromString(s), g.getLongOr(s, 0L)); } catch (IllegalArgumentException ignored) {}
        }
        return o;
    }
}
