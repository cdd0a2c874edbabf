package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.feature.vadsrijk.economie.DecoBlock;
import nl.qualero.guhs.feature.vadsrijk.economie.Post;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kleding.Kledingkast;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.Z8SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De lintjeskraam: waren die met lintjes gekocht worden — cosmetica, vachten
 * en versieringen. Versieringen gaan via {@link Post#stuur}.
 *
 * <p>Open via de extra optie bij de NPC {@link #NPC}.
 */
public final class Kraam {
    /**
     * Holds only static members and is never instantiated.
     */
    private Kraam() {
    }

    public static final String NPC = "z8_lint";
    public static final String SLEUTEL = "vr_z8_kraam";

    /** Opties per blad. */
    public static final int PER_BLAD = 5;
    /**
     * Option ids for the "more" and "close" buttons. Ware options use their index in WAREN as id,
     * so these two must stay above the number of waren.
     */
    private static final int MEER = 900;
    private static final int DICHT = 901;

    /** Sleutels van de cosmetica die de kraam zelf registreert. */
    public static final String PLOF = "plof:slagroom";
    public static final String SPOOR = "spoor:lintjes";

    /**
     * Eén winkelitem. {@code tekstKey} is de vertaalsleutel. {@code heeft} = al
     * in bezit (null = altijd te koop), {@code geef} = uitgeven.
     */
    public record Waar(String id, int prijs, @Nullable Predicate<ServerPlayer> heeft, Consumer<ServerPlayer> geef) {
        /**
         * Translation key of the ware, e.g. id "deco_x" gives "vadsrijk.z8spelen.kraam.deco_x".
         */
        public String tekstKey() {
            return "vadsrijk.z8spelen.kraam." + id;
        }
    }

    /** Alle waren, op volgorde van toevoegen. */
    private static final List<Waar> WAREN = new CopyOnWriteArrayList<>();

    /** Laatst getoonde blad per speler. */
    private static final Map<UUID, Integer> BLAD = new ConcurrentHashMap<>();

    /** Zet een ding in de kraam. */
    public static void voegToe(Waar w) {
        WAREN.add(w);
    }

    public static List<Waar> waren() {
        // Returns a copy, so callers cannot add to or remove from the kraam through it.
        return List.copyOf(WAREN);
    }

    /**
     * Registreert de cosmetica van de kraam, zet de cosmetica, vachten en
     * versieringen als waren in de kraam en koppelt de kraam aan de NPC.
     */
    public static void init() {
        // (1) Cosmetica.
        Cosmetica.registreer(new Cosmetica.Ding(PLOF, Cosmetica.Soort.PLOF, "geheim:z8_lintjes", null, 0, 90));
        Cosmetica.registreer(new Cosmetica.Ding(SPOOR, Cosmetica.Soort.SPOOR, "geheim:z8_lintjes", null, 0, 90));
        cosmetisch("plof_slagroom", 40, PLOF);
        cosmetisch("spoor_lintjes", 60, SPOOR);

        // (2) Vachten.
        vacht("vacht_moorkop", 80, "vacht:ridderpaard:moorkop");
        vacht("vacht_goudvos", 80, "vacht:ridderpaard:goudvos");
        vacht("vacht_zuurstok", 60, "vacht:zeepkist:zuurstok");

        // (3) Versieringen uit de DECO-lijst.
        for (int i = 0; i < Z8SpelenRegistry.DECO.size(); i++) {
            DeferredBlock<DecoBlock> blok = Z8SpelenRegistry.DECO.get(i);
            // The id is the block path with its prefix shortened, e.g. "vr_z8_deco_x" becomes
            // "deco_x". DECO_PRIJS is read at the same index, so it needs at least as many entries
            // as DECO.
            voegToe(new Waar(blok.getId().getPath().replace("vr_z8_deco_", "deco_"),
                    Z8SpelenRegistry.DECO_PRIJS[i], null,
                    p -> {
                        // Decorations have no ownership check (heeft is null), so they stay for
                        // sale and can be bought repeatedly. The block is resolved at purchase
                        // time, not during init.
                        Post.stuur(p, new ItemStack(blok.get().asItem()));
                        p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.kraam.post")
                                .withStyle(ChatFormatting.LIGHT_PURPLE));
                    }));
        }

        // Joins any extra options already listed for this NPC instead of replacing them.
        QuestMotor.EXTRA.computeIfAbsent(NPC, k -> new CopyOnWriteArrayList<>())
                .add(new QuestMotor.ExtraOptie("vadsrijk.z8spelen.optie.kraam", p -> true, p -> open(p, 0)));
        // Answers to scenes opened under SLEUTEL come back in antwoord.
        Praat.luister(SLEUTEL, Kraam::antwoord);
    }

    /** Een cosmetisch ding uit de kledingkast als waar. */
    private static void cosmetisch(String id, int prijs, String ding) {
        voegToe(new Waar(id, prijs, p -> Kledingkast.heeft(p, ding),
                p -> Kledingkast.ontgrendel(p, ding, true)));
    }

    /** Een vacht als waar; een onbekende sleutel telt als al in bezit. */
    private static void vacht(String id, int prijs, String sleutel) {
        voegToe(new Waar(id, prijs,
                p -> {
                    Uiterlijk.Variant v = Uiterlijk.vanSleutel(sleutel);
                    // An unknown key counts as owned, so the ware is never shown and koop refuses
                    // it.
                    return v == null || Aankleden.heeft(p, v);
                },
                p -> Aankleden.geef(p, sleutel)));
    }

    /** Wat deze speler nog niet heeft, op volgorde van {@link #voegToe}. */
    static List<Waar> voor(ServerPlayer p) {
        List<Waar> l = new ArrayList<>();
        for (Waar w : WAREN) {
            if (w.heeft() == null || !w.heeft().test(p)) {
                l.add(w);
            }
        }
        return l;
    }

    /** Opent blad {@code blad} van de kraam (rondgaand over het aantal bladen). */
    public static void open(ServerPlayer p, int blad) {
        List<Waar> l = voor(p);
        // Ceiling division: 11 waren give 3 pages. With nothing left there is still 1 page,
        // showing only the close option.
        int bladen = Math.max(1, (l.size() + PER_BLAD - 1) / PER_BLAD);
        // Wraps the page number, so -1 opens the last page and "more" on the last page returns to
        // page 0.
        blad = Math.floorMod(blad, bladen);
        BLAD.put(p.getUUID(), blad);
        List<Praat.Optie> o = new ArrayList<>();
        for (int i = blad * PER_BLAD; i < Math.min(l.size(), (blad + 1) * PER_BLAD); i++) {
            // The option id is the index in WAREN, not in the filtered list, so antwoord can look
            // the ware up directly. A ware added twice resolves to its first position.
            o.add(new Praat.Optie(WAREN.indexOf(l.get(i)), l.get(i).tekstKey()));
        }
        // The "more" option only appears when there is more than one page.
        if (bladen > 1) {
            o.add(new Praat.Optie(MEER, "vadsrijk.z8spelen.kraam.meer"));
        }
        o.add(new Praat.Optie(DICHT, "vadsrijk.z8spelen.kraam.dicht"));
        Praat.scene(p, SLEUTEL, List.of(BekerNpcs.regel(p, NPC, "kraam.open", Lintjes.aantal(p))), o.toArray(new Praat.Optie[0]));
    }

    private static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        if (optie == MEER) {
            open(p, BLAD.getOrDefault(p.getUUID(), 0) + 1);
        } else if (optie == DICHT) {
            Praat.sluit(p);
        } else if (optie >= 0 && optie < WAREN.size()) {
            koop(p, WAREN.get(optie));
            // Reopens the same page. The bought ware usually drops out of the list, and if the
            // page no longer exists the wrap in open picks a valid one.
            open(p, BLAD.getOrDefault(p.getUUID(), 0));
        }
    }

    /** Koopt: rekent lintjes af, geeft het ding en speelt een geluid. */
    public static boolean koop(ServerPlayer p, Waar w) {
        // Checks ownership again, because the shown options may be stale by the time the player
        // answers.
        if (w.heeft() != null && w.heeft().test(p)) {
            return false;
        }
        // Nothing is given when the lintjes cannot be taken. The message shows the price and the
        // player's current count.
        if (!Lintjes.neem(p, w.prijs())) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.kraam.tekort",
                    w.prijs(), Lintjes.aantal(p)).withStyle(ChatFormatting.RED));
            return false;
        }
        w.geef().accept(p);
        Potje.geluid(p, Holder.direct(SoundEvents.PLAYER_LEVELUP), 0.6F, 1.6F);
        return true;
    }
}
