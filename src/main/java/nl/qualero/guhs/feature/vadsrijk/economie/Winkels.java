package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.taal.Tekst;

/** De winkels en hun voorraden: <b>winkel → waren</b>. */
public final class Winkels {
    public static final String DRANKJES = "drankjes";
    public static final String UITRUSTING = "uitrusting";
    public static final String SMIDWAREN = "smidwaren";
    public static final String COSMETICA = "cosmetica";
    public static final String ALGEMEEN = "algemeen";
    /** De kleine winkel met het eerste drankje en de eerste smidware. */
    public static final String KAMPWINKEL = "kampwinkel";
    /** De niveaus waarop uitrusting te koop is. */
    public static final int[] NIVEAUS = {1, 5, 10, 15};

    /** Wat voor ware een winkel te bieden heeft. */
    public enum Soort {
        /** Een gewoon stapeltje, gaat de tas in. */
        ITEM,
        /** Uitrusting voor een vast {@linkplain #NIVEAUS niveau}; elke koop is een <b>nieuwe
         *  rol</b>. */
        GEAR,
        /** Een voorwerp dat <b>per post</b> komt. */
        POST,
        /** Een titel voor de speler. */
        TITEL
    }

    /** Eén ware in een voorraad. Bij ITEM maakt {@code toon} de stapel; bij GEAR is {@code extra}
     *  het basistype en toont {@code toon} een voorbeeld (de echte stapel rolt pas bij de koop).
     *  Bij TITEL is {@code extra} de titel-id. */
    public record Waar(String id, Soort soort, long prijs, Supplier<ItemStack> toon, String extra) {}

    /** Een winkel. {@code koopt}: de winkel koopt ook spullen van de speler. */
    public record Winkel(String id, boolean koopt, List<Waar> waren) {
        /** De taalsleutel van de naam, bv. {@code vadsrijk.economie.winkel.uitrusting}. */
        public String titelKey() {
            return "vadsrijk.economie.winkel." + id;
        }

        public @Nullable Waar waar(String id) {
            for (Waar w : waren) if (w.id().equals(id)) return w;
            return null;
        }
    }

    /**
     * LinkedHashMap keeps registration order, which ids() and koopPrijs rely on. Replacing a shop
     * under an existing id keeps its original position.
     */
    private static final Map<String, Winkel> WINKELS = new LinkedHashMap<>();

    private Winkels() {}

    // ------------------------------------------------------------------------
    // De voorraden
    // ------------------------------------------------------------------------

    /** Vult alle standaardwinkels. */
    static void registreer() {
        // De drank-winkel.
        List<Waar> drank = List.of(
                item("klein_vadsdrankje", 8, () -> new ItemStack(EcoSpul.KLEIN_VADSDRANKJE.get()))
        );

        // De smid.
        List<Waar> smid = List.of(
                item("verbetersteentje", 50, () -> new ItemStack(EcoSpul.VERBETERSTEENTJE.get())),
                item("pluisdraad",       30, () -> new ItemStack(EcoSpul.PLUISDRAAD.get())),
                item("herrolknabbel",   600, () -> new ItemStack(EcoSpul.HERROLKNABBEL.get())),
                item("rijfluitje",       25, () -> new ItemStack(EcoSpul.RIJFLUITJE.get()))
        );

        // De uitrusting: één ware per basistype.
        List<Waar> disc = new ArrayList<>();

        for (String t : new String[]{"kussenzwaard", "pluisboog", "rozenstaf", "pluishelm", "knuffelharnas", "steelbroek", "plakpantoffels", "klodderkapje", "zwamhoed"}) {
            // Every gear ware starts at 30; gearPrijs adds the level part. The preview is built
            // anew on each toon().get().
            disc.add(new Waar(t, Soort.GEAR, 30, () -> toonGear(t), t));
        }

        // De cosmetica: kleding per post.
        List<Waar> cos = new ArrayList<>();
        
        // These prices are matched by position to Cosmetica.KLEDING, so this array needs at least
        // as many entries as that list.
        long[] kledingPrijs = {300, 300, 2500, 500, 200};
        for (int i = 0; i < Cosmetica.KLEDING.size(); i++) {
            GuhClothes c = Cosmetica.KLEDING.get(i);
            cos.add(new Waar(c.id(), Soort.POST, kledingPrijs[i], () -> Cosmetica.kledingItem(c), ""));
        }
        // Decoraties, ook per post
        long[] decoPrijs = {800, 800, 500, 200};
        // Indexed by position in EcoSpul.DECO, so decoPrijs needs at least as many entries as that
        // list.
        for (int i = 0; i < EcoSpul.DECO.size(); i++) {
            DeferredBlock<DecoBlock> b = EcoSpul.DECO.get(i);
            cos.add(new Waar(b.getId().getPath(), Soort.POST, decoPrijs[i], () -> new ItemStack(b.get()), ""));
        }
        // Twee titels, te koop met munten

        cos.add(new Waar("vr_ridder_van_zwamzoet", Soort.TITEL, 1000, () -> new ItemStack(EcoSpul.MUNT_ZILVER.get()), "vr_ridder_van_zwamzoet"));
        cos.add(new Waar("vr_vadsmuntenbaron", Soort.TITEL, 10000, () -> new ItemStack(EcoSpul.MUNT_GOUD.get()), "vr_vadsmuntenbaron"));

        // de algemene winkel: drank + smid

        List<Waar> alg = new ArrayList<>(drank); 
        alg.addAll(smid);

        zet(new Winkel(DRANKJES,    true,  drank));
        zet(new Winkel(SMIDWAREN,   true,  smid));
        zet(new Winkel(UITRUSTING,  true,  disc));
        zet(new Winkel(COSMETICA,   false, cos));
        zet(new Winkel(ALGEMEEN,    true,  alg));
        // The camp shop reuses the first ware of each list, so it sells exactly the same wares at
        // the same prices.
        zet(new Winkel(KAMPWINKEL, true, List.of(drank.get(0), smid.get(0))));
    }

    /** Voegt een winkel toe of vervangt die met dezelfde id. */
    public static void registreerExtra(Winkel w) {
        zet(w);
    }

    private static void zet(Winkel w) {
        WINKELS.put(w.id(), w);
    }

    /** Een eigen winkel erbij, of vervangt die met dezelfde id. */
    public static void registreer(Winkel w) {
        zet(w);
    }

    /** Een handelswaar voor een bestaand voorwerp+prijs. */
    public static Waar itemWaar(String id, long prijs, Supplier<ItemStack> s) {
        return item(id, prijs, s);
    }

    private static Waar item(String id, long prijs, Supplier<ItemStack> s) {
        return new Waar(id, Soort.ITEM, prijs, s, "");
    }

    public static @Nullable Winkel winkel(String id) {
        return WINKELS.get(id);
    }

    /** Alle winkel-id's, in volgorde van registratie. */
    public static Set<String> ids() {
        return WINKELS.keySet();
    }

    /** Wat een voorwerp kost bij de eerste winkel die het als gewone ware verkoopt. 0 als geen. */
    public static long koopPrijs(Item i) {
        // Every ITEM ware's stack is built for this lookup. The first shop in registration order
        // that lists the item sets the price.
        for (Winkel w : WINKELS.values())
            for (Waar x : w.waren())
                if (x.soort() == Soort.ITEM && x.toon().get().is(i)) return x.prijs();
        return 0;
    }

    // ------------------------------------------------------------------------
    // Uitrusting
    // ------------------------------------------------------------------------

    /** Wat een gear-ware van een bepaald niveau kost: het vaste bedrag plus 25 per niveau. */
    public static long gearPrijs(Waar w, int level) {
        // Example: a base price of 30 at level 10 gives 30 + 250 = 280.
        return w.prijs() + 25L * level;
    }

    /** Het voorbeeld bij een gear-ware: het basistype, gewoon, op niveau 1. Leeg als het type
     *  onbekend is. */
    private static ItemStack toonGear(String type) {
        BasisType t = BasisTypes.van(type);
        if (t == null) return ItemStack.EMPTY;
        return Rollen.stack(new Uitrusting(
                t.id(), Zeldzaamheid.GEWOON, 1, List.of(),
                t.element(), 0, 0, false, false, 0));
    }

    // ------------------------------------------------------------------------
    // De opening en de handel
    // ------------------------------------------------------------------------

    /** Opent een winkel voor de speler, als die winkel bestaat en de speler in Vadsrijk is. */
    public static void open(ServerPlayer p, String winkelId) {
        Winkel w = WINKELS.get(winkelId);
        // Opens nothing for an unknown shop or a player outside Vadsrijk.
        if (w == null || !Vadsrijk.in(p)) return;
        stuur(p, w, "", "");
    }

    /** Uitsturen: wat er te koop is, wat zijn tas opbrengt, en zijn munten. Ook na elke actie. */
    private static void stuur(ServerPlayer p, Winkel w, String melding, String meldingArg) {
        CompoundTag d = new CompoundTag();
        List<ItemStack> items = new ArrayList<>();
        d.putString("winkel", w.id());
        d.putBoolean("koopt", w.koopt());
        d.putLong("munten", Spelers.data(p).munten);
        d.putString("melding", melding);
        d.putString("meldingArg", meldingArg);
        ListTag waren = new ListTag();
        for (Waar x : w.waren()) {
            CompoundTag t = new CompoundTag();
            t.putString("id", x.id());
            t.putString("soort", x.soort().name());
            t.putLong("prijs", x.prijs());
            t.putBoolean("al", x.soort() == Soort.TITEL && Cosmetica.heeftTitel(p, x.extra()));
            // De titel komt als taalsleutel mee — de speler ziet de titel, niet zijn code.
            if (x.soort() == Soort.TITEL) t.putString("titel", "gui.guhs.titels.naam." + x.extra());
            // An index into the stack list sent along with the tag. Ware stacks come first, then
            // the bag stacks.
            t.putInt("item", items.size());
            items.add(x.toon().get());
            waren.add(t);
        }
        d.put("waren", waren);

        if (w.koopt()) {
            ListTag tas = new ListTag();
            // Only the 36 main and hotbar slots; armour and offhand are not offered.
            for (int i = 0; i < 36; i++) {
                ItemStack s = p.getInventory().getItem(i);
                long v = Waarde.verkoop(s);
                // Slots worth nothing, such as coins or unsold items, are left out.
                if (v <= 0) continue;
                CompoundTag t = new CompoundTag();
                t.putInt("slot", i);
                t.putLong("waarde", v);
                t.putInt("item", items.size());
                // A copy, so the sent stack is separate from the live slot.
                items.add(s.copy());
                t.putBoolean("slot_op", Opruimen.vergrendeld(s));
                t.putBoolean("hand", i == p.getInventory().getSelectedSlot() && Rollen.van(s) != null);
                tas.add(t);
            }
            d.put("tas", tas);
            // Samenvatting van de slechtere spullen, voor de opruim-knoppen
            d.put("slechter", Opruimen.samenvatting(p, Opruimen.slechtere(p)));
        }
        // Hoeveel er per post klaarligt
        d.putInt("post", Post.aantal(p));
        EcoPayloads.open(p, "winkel", w.id(), d, items);
    }

    /** Een knop in de winkel. */
    static void doe(ServerPlayer p, String winkelId, String actie, CompoundTag a) {
        Winkel w = WINKELS.get(winkelId);
        // Every action checks the shop and Vadsrijk again, not only at opening.
        if (w == null || !Vadsrijk.in(p)) return;
        // Unknown actions do nothing but still resend the screen with an empty message.
        String[] uit = switch (actie) {
            case "koop" -> koop(p, w, a.getStringOr("waar", ""), a.getIntOr("aantal", 1), a.getIntOr("level", 1));
            case "verkoop" -> verkoop(p, w, a.getIntOr("slot", -1));
            case "verkoopgrijs" -> verkoopGrijs(p, w);
            // Bulk selling and dismantling only work in shops that buy.
            case "verkoopslechter" -> w.koopt() ? Opruimen.verkoopSlechtere(p) : new String[]{"", ""};
            case "ontmantelslechter" -> w.koopt() ? Opruimen.ontmantelSlechtere(p) : new String[]{"", ""};
            default -> new String[]{"", ""};
        };
        stuur(p, w, uit[0], uit[1]);
    }

    /** Een ware kopen. Geeft de meldingssleutel en haar argument terug. Bij uitrusting wordt het
     *  stuk <b>vers gerold</b>. */
    static String[] koop(ServerPlayer p, Winkel w, String waarId, int aantal, int level) {
        Waar x = w.waar(waarId);
        if (x == null) return new String[]{"", ""};
        // ITEM quantities are clamped to 1..16 (40 becomes 16, 0 becomes 1). Every other kind
        // always counts as 1.
        aantal = x.soort() == Soort.ITEM ? Math.max(1, Math.min(16, aantal)) : 1;
        ItemStack krijg;
        long prijs;
        switch (x.soort()) {
            case ITEM -> {
                krijg = x.toon().get().copyWithCount(aantal);
                prijs = x.prijs() * aantal;
                // Alléén als er geen vrij vak is én de stapel niet bij bestaande stapels past.
                if (EcoUtil.vrij(p.getInventory()) == 0 && !past(p, krijg))
                    return new String[]{"vadsrijk.economie.winkel.tas_vol", ""};
            }
            case GEAR -> {
                // Alleen de vaste niveaus.
                boolean geldig = false;
                // The level must equal one of NIVEAUS exactly; 7, for example, is refused.
                for (int n : NIVEAUS) geldig |= n == level;
                BasisType t = BasisTypes.van(x.extra());
                if (!geldig || t == null) return new String[]{"", ""};
                // Gear needs an empty slot; room in existing stacks is not considered.
                if (EcoUtil.vrij(p.getInventory()) == 0)
                    return new String[]{"vadsrijk.economie.winkel.tas_vol", ""};
                prijs = gearPrijs(x, level);
                // The piece is rolled before payment; if the coins fall short, this roll is
                // dropped.
                krijg = Rollen.stack(Rollen.rol(t, level,
                        Zeldzaamheid.GEWOON, p.getRandom()));
            }
            case POST -> {
                krijg = x.toon().get();
                prijs = x.prijs();
                // per post: geen controle op ruimte in de tas
            }
            case TITEL -> {
                // Checked before charging, so an owned title is never paid for twice.
                if (Cosmetica.heeftTitel(p, x.extra()))
                    return new String[]{"vadsrijk.economie.winkel.al_titel", ""};
                krijg = ItemStack.EMPTY;
                prijs = x.prijs();
            }
            default -> { return new String[]{"", ""}; }
        }
        // Every check comes before this point. Nothing is given unless the coins are taken.
        if (!Spelers.neemMunten(p, prijs)) {
            EcoUtil.geluid(p, SoundEvents.VILLAGER_NO, 0.6f, 1.4f);
            return new String[]{"vadsrijk.economie.winkel.te_weinig", Spelers.munten(prijs)};
        }
        switch (x.soort()) {
            case POST -> {
                Post.stuur(p, krijg);
                EcoUtil.geluid(p, SoundEvents.UI_TOAST_IN, 0.8f, 1.3f);
                return new String[]{"vadsrijk.economie.winkel.per_post", Tekst.alsString(krijg.getHoverName())};
            }
            case TITEL -> {
                Cosmetica.geefTitel(p, x.extra());
                return new String[]{"vadsrijk.economie.winkel.titel_gekocht", ""};
            }
            default -> {
                // Covers ITEM and GEAR.
                EcoUtil.geefOfBewaar(p, krijg);
                EcoUtil.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.5f);
                return new String[]{"vadsrijk.economie.winkel.gekocht", Spelers.munten(prijs)};
            }
        }
    }

    /** Past {@code s} helemaal in de stapels die de speler al heeft? */
    private static boolean past(ServerPlayer p, ItemStack s) {
        int nodig = s.getCount();
        for (int i = 0; i < 36; i++) {
            ItemStack x = p.getInventory().getItem(i);
            // Empty slots add no room here, only matching stacks do. Example: 10 needed, stacks of
            // 60 and 58 out of 64 leave 4 + 6 = 10, so it fits.
            if (ItemStack.isSameItemSameComponents(x, s))
                nodig -= x.getMaxStackSize() - x.getCount();
        }
        return nodig <= 0;
    }

    /** Eén vak uit de tas verkopen. */
    static String[] verkoop(ServerPlayer p, Winkel w, int slot) {
        // Valid slots are 0..35, and only in shops that buy.
        if (!w.koopt() || slot < 0 || slot >= 36) return new String[]{"", ""};
        return Opruimen.verkoop(p, slot);
    }

    /** Verkoopt in één klap alle gewone, ongesterde, niet-verpluisde gear-stukken uit de tas die
     *  weg mogen, tegen hun waarde. */
    static String[] verkoopGrijs(ServerPlayer p, Winkel w) {
        if (!w.koopt()) return new String[]{"", ""};
        long totaal = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = p.getInventory().getItem(i);
            Uitrusting u = Rollen.van(s);
            // Only common gear with no stars that is not verpluisd counts.
            if (u == null || u.zeldzaamheid() != Zeldzaamheid.GEWOON
                    || u.sterren() != 0 || u.verpluisd()) continue;
            // Wat niet weg mag, blijft liggen
            if (!Opruimen.magWeg(p, i).isEmpty()) continue;
            totaal += Waarde.gear(u);
            // Each slot is cleared as its value is added; the coins are paid once after the loop.
            p.getInventory().setItem(i, ItemStack.EMPTY);
        }
        // Waarde.gear is always at least 1, so a total of 0 means nothing was sold. Then no coins,
        // sound or NPC notice follow.
        if (totaal == 0) return new String[]{"vadsrijk.economie.winkel.geen_grijs", ""};
        Spelers.geefMunten(p, totaal);
        EcoUtil.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.8f);
        NpcApi.meld(p, "opruimen", "verkocht");
        return new String[]{"vadsrijk.economie.winkel.verkocht", Spelers.munten(totaal)};
    }

}
