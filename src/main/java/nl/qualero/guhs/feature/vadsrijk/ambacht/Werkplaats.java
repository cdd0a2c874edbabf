package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.economie.Post;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;

/**
 * De werkplaats voor alle ambachten. De grondstoffen komen uit de
 * materiaaltas; wat er wordt gemaakt gaat via {@link EcoUtil#geefOfBewaar}
 * naar de speler.
 */
public final class Werkplaats {
    private Werkplaats() {}

    /** Massa: vaste vads-score en aantal stuks per keer. */
    public static final int MASSA = 60;
    public static final int MASSA_AANTAL = 10;

    /**
     * Mag dit recept bij deze bewoner gemaakt worden?
     *
     * @param npc de bewoner-ID van de plek (null = alles mag).
     */
    public static boolean magHier(@Nullable String npc, Recepten.Recept r) {
        // Up to tier 3 anything can be made anywhere, and a null bewoner allows every tier.
        if (r.tier() <= 3 || npc == null) return true;
        // The leermeesters of zones 7, 8 and 9 allow every tier, including 7 and up.
        if (Zone7Haken.werkplaats(npc)) return true;
        if (Zone6Haken.werkplaats(npc)) return r.tier() <= 6;   // zone 6: alles tot en met tier 6
        // This cut-off must come after the zone 6 check, or zone 6 could no longer make tier 6.
        if (r.tier() >= 6) return false;                        // iedereen anders hoogstens tier 5
        // Zone 5 leermeesters and the gildemeester reach this point only for tiers 4 and 5.
        if (npc.startsWith("z5_leermeester") || npc.equals("z5_gildemeester")) return true;
        // A LAMPIONHAVEN bewoner allows tier 4 only.
        return r.tier() == 4 && HoogvadsGilde.LAMPIONHAVEN.containsKey(npc);
    }

    /** Waar je dit wel vindt, voor wie 't aanvraagt. */
    public static String nietHier(int tier) {
        // The key names the place that does allow the tier: 7 and up, 6, 5, and otherwise 4.
        return tier >= 7 ? "vadsrijk.ambacht.werk.vadswatt"
                : tier >= 6 ? "vadsrijk.ambacht.werk.zijdeland"
                : tier >= 5 ? "vadsrijk.ambacht.werk.gilde"
                : "vadsrijk.ambacht.werk.gilde4";
    }

    /** Heeft de speler het ambachtslevel voor dit recept? */
    public static boolean kent(ServerPlayer p, Recepten.Recept r) {
        return AmbachtData.level(p, r.ambacht()) >= r.level();
    }

    /** Hoeveel keer kan hij dit nu maken? Ingrediënten, en voor slijpwerk
     *  óók nog genoeg bijpassende kristallen (drie per keer). */
    public static int kan(ServerPlayer p, Recepten.Recept r, @Nullable String kristal) {
        // This starts at MAX_VALUE so the first ingredient sets the limit. A recipe with no
        // ingredients that is not slijpwerk therefore returns 0.
        int n = Integer.MAX_VALUE;
        // Integer division rounds down: 7 in the bag at 3 per make gives 2.
        for (var i : r.in()) n = Math.min(n, MateriaalTas.tel(p, i.past()) / i.aantal());
        if (r.soort().equals("slijp")) {
            int q = Integer.parseInt(r.doel());
            // Each make needs three crystals of the chosen soort at the recipe's quality. With no
            // kristal the answer is 0.
            n = Math.min(n, kristal == null ? 0 : MateriaalTas.tel(p, kristalVan(kristal, q)) / 3);
        }
        return n == Integer.MAX_VALUE ? 0 : n;
    }

    /** Past-test voor kristallen: zelfde soort én dezelfde kwaliteit. */
    static Predicate<ItemStack> kristalVan(String soort, int q) {
        // A stack without KWALITEIT counts as quality 0.
        return s -> s.getItem() instanceof Kristallen.KristalItem k
                && k.soort.equals(soort) && s.getOrDefault(Kristallen.KWALITEIT.get(), 0) == q;
    }

    /**
     * Maak NU. {@code keuzes} zijn de gekozen stats (alleen kies-recepten),
     * {@code eigenschap} de eigenschap (alleen meesterstuk), {@code score}
     * de werkscore 0..2 — die bepaalt, samen met de kwaliteit van de
     * grondstoffen, de vads-score van dit stuk.
     *
     * @return een msg-sleutel die vertelt hoe het ging.
     */
    public static String maak(ServerPlayer p, String receptId, List<Stat> keuzes,
                              @Nullable String eigenschap, @Nullable String kristal, int score, int aantal) {
        var r = Recepten.van(receptId);
        if (r == null) return "vadsrijk.ambacht.werk.onbekend";
        if (r.soort().equals("verhaal")) {
            if (!AmbachtVerhaal.magMaken(p, r.id())) {
                return "vadsrijk.ambacht.werk.verhaal_niet";
            }
        }
        if (!kent(p, r)) return "vadsrijk.ambacht.werk.te_laag";
        /* Massa (tien stuks): kies-recepten en verhalen blijven handwerk. */
        boolean massa = aantal > 1;
        if (massa && (r.kiest() || r.soort().equals("verhaal"))) {
            return "vadsrijk.ambacht.werk.geen_massa";
        }
        aantal = massa ? MASSA_AANTAL : 1;
        // Too few choices are refused here; extra choices are passed on to Maatwerk.
        if (r.kiest() && keuzes.size() < r.keuzes()) return "vadsrijk.ambacht.werk.kies";
        Maatwerk.Eigenschap e = null;
        if (r.soort().equals("meester")) {
            e = eigenschap == null ? null : Maatwerk.Eigenschap.van(eigenschap);
            if (e == null) return "vadsrijk.ambacht.werk.eigenschap";
        }
        /* Slijpwerk: er moet een bekende kristalsoort gekozen zijn. */
        if (r.soort().equals("slijp") && (kristal == null || Kristallen.SOORTEN.get(kristal) == null)) {
            return "vadsrijk.ambacht.werk.kristal";
        }
        // All checks run before anything is taken, so a refusal never costs grondstoffen.
        if (kan(p, r, kristal) < aantal) return "vadsrijk.ambacht.werk.te_weinig";
        /* Kies-recepten en verhalen vragen een vrij vak in de inventaris;
         * posten lopen niet via de tas. */
        if ((r.soort().equals("post") || r.kiest() || r.soort().equals("verhaal"))
                && !r.soort().equals("post") && EcoUtil.vrij(p.getInventory()) == 0) {
            return "vadsrijk.economie.markt.tas_vol";
        }

        /* Neem de grondstoffen en weeg hun kwaliteit. */
        int qSom = 0, qN = 0;
        for (var i : r.in()) {
            // Each ingredient is taken per piece times aantal. Its quality is weighted by stack
            // size.
            for (ItemStack s : MateriaalTas.neem(p, i.past(), i.aantal() * aantal)) {
                qSom += Materialen.kwaliteit(s) * s.getCount();
                qN += s.getCount();
            }
        }
        if (r.soort().equals("slijp")) {
            /* Slijpen verbruikt drie kristallen per stuk. */
            MateriaalTas.neem(p, kristalVan(kristal, Integer.parseInt(r.doel())), 3 * aantal);
        }

        int lv = AmbachtData.level(p, r.ambacht());
        // The werkscore is clamped to 0..2 whatever the caller sends.
        int q = Math.max(0, Math.min(2, score));
        // With no ingredients the average quality is 0. Example: 5 levels above the recipe, gemQ
        // 1.5 and score 2 give 30+10+22.5+24 = 86.5, which rounds to 87. Massa always scores 60,
        // the same value as MASSA.
        double gemQ = qN == 0 ? 0 : (double) qSom / qN;
        /* vads tussen 0 en 100: vakkunde, grondstof, werkscore. Massa
         * krijgt een vaste score. */
        int vads = massa ? 60 : (int) Math.max(0, Math.min(100,
                Math.round(30 + 2 * (lv - r.level()) + 15 * gemQ + 12 * q)));
        String maker = p.getGameProfile().name();

        /* Het resultaat, soort per soort. */
        List<ItemStack> uit = new ArrayList<>();
        switch (r.soort()) {
            // Food and drink give r.aantal() per piece, times aantal.
            case "eten" -> uit.add(gemaakt(new ItemStack(Eten.ITEM.get(r.doel()).get(), r.aantal() * aantal),
                    vads, maker));
            case "drank" -> uit.add(gemaakt(new ItemStack(Brouwsels.ITEM.get(r.doel()).get(), r.aantal() * aantal),
                    vads, maker));
            case "gear", "sieraad", "meester" -> {
                for (int k = 0; k < aantal; k++)
                    uit.add(Maatwerk.maak(Maatwerk.SOORTEN.get(r.doel()), r.tier(), keuzes, vads, maker, e, p.getRandom()));
            }
            // A verhaal is always a single item, because massa is refused for verhalen.
            case "verhaal" -> uit.add(Recepten.VERHAAL.get(r.doel()).get());
            case "item" -> uit.add(Recepten.WAREN.get(r.doel()).get().copyWithCount(r.aantal() * aantal));
            // Slijpwerk raises the quality by one: aantal stones of quality q+1 for 3 per stone of
            // quality q.
            case "slijp" -> uit.add(Kristallen.stack(kristal, Integer.parseInt(r.doel()) + 1, aantal));
            case "kern" -> uit.add(new ItemStack(Materialen.KERN.get(r.doel()).get(), aantal));
            case "post" -> {
                // Posten are sent one by one and leave uit empty, so nothing goes through
                // geefOfBewaar.
                for (int k = 0; k < aantal; k++) Post.stuur(p, Recepten.POST.get(r.doel()).get());
                p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.werk.post",
                        Component.translatable(r.naamKey())).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            default -> {}
        }
        for (ItemStack s : uit) EcoUtil.geefOfBewaar(p, s);

        /* XP per eenheid grondstof, op de schaal van het verzamelen.
         * Een recept dat te laag is voor je level brengt de helft op;
         * de werkscore geeft +10% per punt. */
        int basis = r.tier() >= 7
                ? AmbachtXp.plekXp(Math.max(AmbachtXp.tierLevel(7), r.level()))
                : AmbachtXp.VERZAMEL[Math.max(1, Math.min(AmbachtXp.VERZAMEL.length - 1, r.tier()))];
        // VERZAMEL is indexed by tier clamped to 1..length-1. Example: 4 eenheden, basis 10, one
        // piece and score 2 give 0.7*4*10*1.2 = 33.6, which rounds to 34.
        double xp = 0.7 * r.eenheden() * basis * aantal * (1 + 0.10 * q);
        // A recipe that is too low for the level yields half.
        if (AmbachtXp.teHoog(r.tier(), lv)) xp /= 2;
        AmbachtData.geefXp(p, r.ambacht(), Math.round(xp), true);
        AmbachtData.voegToe(p, "gemaakt", r.id());
        Bestelbord.gemaakt(p, r, r.aantal() * aantal);
        AmbachtVerhaal.gemaakt(p, r);
        // Massa passes werkscore 0, so its fixed score is not rewarded.
        Meesterproeven.gemaakt(p, r, vads, massa ? 0 : q);

        /* Klaar — een korte werkplaatsklank. */
        p.level().playSound(null, p.blockPosition(),
                r.soort().equals("post") && r.ambacht() == Ambacht.SMEDEN
                        ? SoundEvents.WOOL_PLACE : r.ambacht() == Ambacht.SMEDEN
                        ? SoundEvents.ANVIL_USE : (r.soort().equals("drank") || r.soort().equals("slijp"))
                        ? SoundEvents.BREWING_STAND_BREW : SoundEvents.FURNACE_FIRE_CRACKLE,
                SoundSource.PLAYERS, 0.6f, 1.2f);

        // Only handwork can reach 100, because massa stays at 60.
        return vads >= 100 ? "vadsrijk.ambacht.werk.vadsig" : "vadsrijk.ambacht.werk.klaar";
    }

    /** Stempel de vads-score en de maker op dit ene stuk. */
    private static ItemStack gemaakt(ItemStack s, int vads, String maker) {
        Gemaakt.zet(s, vads, maker);
        return s;
    }
}
