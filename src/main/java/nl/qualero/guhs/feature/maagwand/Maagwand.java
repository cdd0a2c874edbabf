package nl.qualero.guhs.feature.maagwand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De Vadskracht-Maagwand: vijf maaglagen.
 *
 * <p>Elke laag heeft trainvoer. Eet genoeg ervan (100/64/48/32) en je maag
 * stijgt een laag; elke laag geeft zwaarder voedsel vrij dat je daarvoor niet
 * op krijgt ({@link #MIN}..{@link #MAX}). Ook te zetten met
 * {@code /guhs maagwand laag <1..5>}.
 */
public final class Maagwand {

    // 1..5.
    public static final int MIN = 1;
    public static final int MAX = 5;
    // Savedata-sleutels.
    static final String KEY = "guhs_maagwand";
    static final String LAAG = "laag";
    static final String TELLER = "teller";

    // Eén stap: `doel` keer trainvoer eten brengt je naar `laag`, die `opent` vrijgeeft.
    public record Stap(int laag, int doel,
                       List<String> trainvoer, List<String> opent) {}

    /**
     * Ordered by target layer, so index i holds the step to layer i + 2. stapNaar depends on this
     * order and on there being no gaps. A trainvoer list may reuse food unlocked one or more
     * layers earlier.
     */
    public static final List<Stap> STAPPEN = List.of(
            new Stap(2, 100,
                    List.of("kaas_knabbels", "kaasknabbelsate", "kaasbrok"),
                    List.of("gefrituurde_kaasknabbels", "gebakken_guh_vis",
                            "kaasbolletje", "knabbeltompouce", "moeraskaas",
                            "patatje_kaassaus", "patatje_vads",
                            "patatje_oorlog", "patatje_guhspeciaal")),
            new Stap(3, 64,
                    List.of("gefrituurde_kaasknabbels", "gebakken_guh_vis",
                            "kaasbolletje"),
                    List.of("dubbel_gefrituurde_kaasknabbels",
                            "gegrilde_kaasknabbelsate", "guhbraadworst",
                            "knabbelburger", "kaasfondue", "ring_stoofpotje",
                            "kaaskroket", "frikandel_guhspeciaal")),
            new Stap(4, 48,
                    List.of("dubbel_gefrituurde_kaasknabbels",
                            "gegrilde_kaasknabbelsate", "patatje_kaassaus",
                            "patatje_vads", "patatje_oorlog",
                            "patatje_guhspeciaal"),
                    List.of("driedubbel_gefrituurde_kaasknabbels", "goudkaas",
                            "gouden_kaasknabbel", "ringh6_stukje_knabbelring",
                            "bitterguhllen", "kaassoufflguh")),
            new Stap(5, 32,
                    List.of("driedubbel_gefrituurde_kaasknabbels", "kaaskroket",
                            "frikandel_guhspeciaal"),
                    List.of("perfecte_knabbel", "safari_reuzen_omelet",
                            "einde2_zij_spijtsoep", "gouden_smulknabbel",
                            "vetste_hap"))
    );

    // Clientkant: laatst bekende laag en teller van de eigen speler.
    public static volatile int klantLaag = MIN;
    public static volatile int klantTeller = 0;

    private Maagwand() {}

    /** Item op naam; leeg als het niet geregistreerd is. */
    static Optional<Item> item(String id) {
        return BuiltInRegistries.ITEM.getOptional(
                Identifier.fromNamespaceAndPath("guhs", id));
    }

    /** Alle benoemde items die bestaan; ontbrekende overgeslagen. */
    public static List<Item> items(List<String> ids) {
        List<Item> uit = new ArrayList<>();
        for (String id : ids) item(id).ifPresent(uit::add);
        return uit;
    }

    /** Stap die naar deze laag leidt, of null buiten 2..5. */
    public static Stap stapNaar(int laag) {
        // Index is laag - 2. For example, laag 2 gives STAPPEN[0] and laag 5 gives STAPPEN[3].
        // Layer 1 and anything outside 2..5 give null.
        return laag > MIN && laag <= MAX ? STAPPEN.get(laag - MIN - 1) : null;
    }

    // Laag vanaf waar een item eetbaar is; wat in geen opent-lijst staat mag altijd.
    private static Map<Item, Integer> nodig;
    public static int nodigeLaag(Item item) {
        // Built once, on first use. An item not registered at that moment stays at MIN for the
        // rest of the run.
        if (nodig == null) {
            Map<Item, Integer> m = new HashMap<>();
            for (Stap s : STAPPEN)
                for (Item i : items(s.opent())) m.put(i, s.laag());
            nodig = m;
        }
        // Items in no opent list default to MIN, so every layer may eat them.
        return nodig.getOrDefault(item, MIN);
    }

    /** Alles wat op deze laag nog op slot zit: de opent-sets van hogere lagen. */
    public static List<ItemStack> opSlot(int laag) {
        // Only strictly higher layers count, so at MAX this returns an empty list.
        List<ItemStack> uit = new ArrayList<>();
        for (Stap s : STAPPEN)
            if (s.laag() > laag) items(s.opent())
                    .forEach(i -> uit.add(new ItemStack(i)));
        return uit;
    }

    /** Namen van het trainvoer, gescheiden door "of"; null als er geen bestaat. */
    public static Component trainvoerNamen(Stap stap) {
        // Stays null if no trainvoer item is registered. Callers must check for that, as boer
        // does.
        MutableComponent uit = null;
        for (Item i : items(stap.trainvoer()))
            uit = uit == null
                    ? Component.empty().append(i.getName(new ItemStack(i)))
                    : uit.append(Component.translatable("gui.guhs.maagwand.of"))
                            .append(i.getName(new ItemStack(i)));
        return uit;
    }

    private static CompoundTag tag(ServerPlayer p) {
        CompoundTag saved = GuhQuests.saved(p);
        CompoundTag t = saved.getCompoundOrEmpty(KEY);
        // Put back so that later writes to t reach the saved data, even when KEY was missing
        // before.
        saved.put(KEY, t);
        return t;
    }

    public static int laag(ServerPlayer p) {
        // A missing value reads as MIN. Stored values outside 1..5 are clamped on every read.
        return Math.clamp(tag(p).getIntOr(LAAG, MIN), MIN, MAX);
    }

    public static int teller(ServerPlayer p) {
        // Not clamped here. zet only keeps it from going below 0.
        return tag(p).getIntOr(TELLER, 0);
    }

    public static boolean magEten(ServerPlayer p, ItemStack stack) {
        // Players with infinite materials, such as creative, may eat anything regardless of layer.
        return p.hasInfiniteMaterials()
                || laag(p) >= nodigeLaag(stack.getItem());
    }

    /** Telt trainvoer op; genoeg = laag omhoog, teller terug. Tel tot `doel`. */
    public static void telTrainvoer(ServerPlayer p, Item item) {
        int laag = laag(p);
        // At MAX there is no next step, so null.
        Stap stap = stapNaar(laag + 1);
        if (stap == null) return;                       // top: niks te halen
        if (!items(stap.trainvoer()).contains(item)) return;
        int teller = teller(p) + 1;
        // Rises when the count reaches doel. For example, with doel 100, a stored 99 plus this
        // bite gives 100 and the layer goes up with the count reset to 0.
        if (teller < stap.doel()) { zet(p, laag, teller); return; }
        zet(p, stap.laag(), 0);
        MaagwandEten.gestegen(p, stap.laag());
    }

    /** Zet laag en teller, stuurt ze naar de client en geeft de advancements tot en met de laag. */
    public static void zet(ServerPlayer p, int laag, int teller) {
        CompoundTag t = tag(p);
        // Clamped and floored here, so the command can pass any count without producing bad saved
        // data.
        t.putInt(LAAG, Math.clamp(laag, MIN, MAX));
        t.putInt(TELLER, Math.max(0, teller));
        stuur(p);
        // Reads the clamped layer back and grants every layer from 2 up to it. Jumping straight to
        // 4 therefore also grants the advancements for layers 2 and 3. Lowering the layer takes
        // nothing back.
        for (int l = MIN + 1; l <= laag(p); l++)
            GuhAdvancements.grant(p, "maagwand_laag" + l);
    }

    public static void stuur(ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, new MaagwandPayloads.Sync(laag(p), teller(p)));
    }
}
