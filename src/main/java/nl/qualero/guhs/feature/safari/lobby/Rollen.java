package nl.qualero.guhs.feature.safari.lobby;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.guhpixel.Klok;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;

/** De NPC-rollen van de safarilobby: hoofdranger, fotograaf, verzorger, verkoper, ijsverkoper,
 * lodgebeheerder, het Kriebelhuis en de zone-experts die de zone-badges uitgeven. */
public final class Rollen {

    /** Een haak die gedrag van buitenaf aan een NPC koppelt; geeft de haak true, dan is het gesprek afgehandeld. */
    private record Haak(String npc, BiPredicate<GuhNpcEntity, ServerPlayer> haak) {}

    /**
     * A copy-on-write list, so hooks can be added while a conversation is iterating over them.
     * Each loop sees a fixed snapshot, and hooks are tried in the order they were added.
     */
    private static final List<Haak> HAKEN = new CopyOnWriteArrayList<>();

    /** Koppel [haak] aan de NPC met id [npc]; komt VÓÓR het eigen praatgedrag. */
    public static void haak(String npc, BiPredicate<GuhNpcEntity, ServerPlayer> haak) {
        HAKEN.add(new Haak(npc, haak));
    }

    private static boolean haken(String npc, GuhNpcEntity e, ServerPlayer p) {
        // The first hook for this id that returns true ends the conversation. Later hooks for the
        // same id are not tested. Ids are matched exactly.
        for (Haak h : HAKEN) if (h.npc().equals(npc) && h.haak().test(e, p)) return true;
        return false;
    }

    /** Levert de safaricamera; standaard het eerste bestaande item uit een vaste lijst ids, anders leeg. */
    public static volatile Supplier<ItemStack> camera = () -> {
        // Ids are tried in order, and the first one present in the item registry wins. A malformed
        // id parses to null and is skipped.
        for (String id : List.of("guhs:safari_camera", "guhs:safaricamera", "guhs:camera")) {
            net.minecraft.resources.Identifier rl = net.minecraft.resources.Identifier.tryParse(id);
            if (rl != null && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(rl))
                return new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(rl));
        }
        return ItemStack.EMPTY;
    };

    /** Haak voor het schilderij dat bij een geclaimde zone-badge hoort. Standaard leeg. */
    public static volatile BiFunction<MinecraftServer, String, ItemStack> zoneSchilderij =
            (s, z) -> ItemStack.EMPTY;

    /** Prijs van een ijsje in safarimunten - een vast bedrag voor elke smaak. */
    static final int IJSJE_PRIJS = 3;

    private static boolean heeftCamera(ServerPlayer p) {
        ItemStack c = camera.get();
        // An empty camera counts as "already has one", so callers never try to give an empty
        // stack.
        if (c.isEmpty()) return true; // geen camera bekend - niks om uit te geven
        Item item = c.getItem();
        // Checks every inventory slot, comparing only the item type.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(item)) return true;
        return false;
    }

    /** Geeft de camera als de speler er nog geen bij zich heeft. Geeft "of hij 'm net kreeg". */
    static boolean geefCamera(ServerPlayer p) {
        ItemStack c = camera.get();
        if (c.isEmpty() || heeftCamera(p)) return false;
        // The player gets a copy, never the stack the supplier returned.
        Minigames.give(p, c.copy());
        return true;
    }

    static void register() {
        NpcRollen.zet(GuhNpcEntity.Kind.SAFARI_HOOFDRANGER, HOOFDRANGER);
        NpcRollen.zet(GuhNpcEntity.Kind.SAFARI_FOTOGRAAF, FOTOGRAAF);
        NpcRollen.zet(GuhNpcEntity.Kind.SAFARI_VERZORGER, VERZORGER);
        NpcRollen.zet(GuhNpcEntity.Kind.SAFARI_VERKOPER, VERKOPER);
        NpcRollen.zet(GuhNpcEntity.Kind.SAFARI_LODGEBEHEERDER, LODGE);
        NpcRollen.zet(GuhNpcEntity.Kind.SAFARI_IJSVERKOPER, IJSVERKOPER);
        NpcRollen.zet(GuhNpcEntity.Kind.SAFARI_VERTELLER, Kampvuur.VERTELLER);
        NpcRollen.zet(GuhNpcEntity.Kind.SAFARI_KRIEBELHUIS_BALIE, KRIEBEL_BALIE);
        NpcRollen.zet(GuhNpcEntity.Kind.SAFARI_KRIEBELHUIS_WINKEL, KRIEBEL_WINKEL);
        // Every badge key needs an enum constant SAFARI_EXPERT_<ZONE>. Otherwise valueOf throws
        // and registration stops. Locale.ROOT keeps the uppercasing independent of the server
        // locale.
        for (String zone : LobbyItems.BADGES.keySet())
            NpcRollen.zet(GuhNpcEntity.Kind.valueOf("SAFARI_EXPERT_" + zone.toUpperCase(Locale.ROOT)),
                    new Expert(zone));
    }

    /** De ijsverkoper: één optie per smaak uit {@link LobbyItems#IJSJES}, te koop voor safarimunten. */
    static final NpcRole IJSVERKOPER = new NpcRole() {
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            if (haken("ijsverkoper", npc, p)) return;
            List<Praat.Optie> opties = new ArrayList<>();
            for (int i = 0; i < LobbyItems.IJSJES.size(); i++)
                opties.add(new Praat.Optie(10 + i, LobbyItems.IJSJES.get(i).get().getDescriptionId()));
            opties.add(new Praat.Optie(3, "gui.guhs.safari.optie.doei"));
            Praat.open(p, npc, null, "gui.guhs.safari.ijsverkoper.hallo",
                    new Object[]{IJSJE_PRIJS, SafariMunten.saldo(p)}, opties.toArray(Praat.Optie[]::new));
        }

        public void antwoord(GuhNpcEntity npc, ServerPlayer p, int optie) {
            // Option 4 reopens the menu, which also shows the updated balance.
            if (optie == 4) {
                talk(npc, p);
                return;
            }
            int i = optie - 10;
            // Any id outside the flavour range, including 3 for goodbye, ends the exchange without
            // a purchase.
            if (i < 0 || i >= LobbyItems.IJSJES.size()) return;
            var ijsje = LobbyItems.IJSJES.get(i);
            // The ice cream is handed out only after the payment succeeds. A failed payment shows
            // the "too poor" text instead.
            if (!SafariMunten.neem(p, IJSJE_PRIJS)) {
                Praat.open(p, npc, null, "gui.guhs.safari.ijsverkoper.arm", new Object[]{IJSJE_PRIJS},
                        new Praat.Optie(3, "gui.guhs.safari.optie.doei"));
                return;
            }
            Minigames.give(p, new ItemStack(ijsje.get()));
            // The thank-you text is keyed per flavour index, so a language key must exist for each
            // index.
            Praat.open(p, npc, null, "gui.guhs.safari.ijsverkoper.alsjeblieft." + i, new Object[]{},
                    new Praat.Optie(4, "gui.guhs.safari.ijsverkoper.optie.nog"),
                    new Praat.Optie(3, "gui.guhs.safari.optie.dank"));
        }
    };

    /** De hoofdranger: geeft een tip waar een nog niet gefotografeerde soort te vinden is, of uitleg. */
    static final NpcRole HOOFDRANGER = new NpcRole() {
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            if (haken("hoofdranger", npc, p)) return;
            Praat.open(p, npc, null, "gui.guhs.safari.ranger.hallo", new Object[]{},
                    new Praat.Optie(1, "gui.guhs.safari.ranger.optie.tip"),
                    new Praat.Optie(2, "gui.guhs.safari.ranger.optie.uitleg"),
                    new Praat.Optie(3, "gui.guhs.safari.optie.doei"));
        }

        public void antwoord(GuhNpcEntity npc, ServerPlayer p, int optie) {
            if (optie == 1) {
                Praat.open(p, npc, null, "gui.guhs.safari.ranger.tip",
                        tip(p.level().getServer(), p.getUUID()),
                        new Praat.Optie(3, "gui.guhs.safari.optie.dank"));
            } else if (optie == 2) {
                Praat.open(p, npc, null, "gui.guhs.safari.ranger.uitleg", new Object[]{},
                        new Praat.Optie(3, "gui.guhs.safari.optie.dank"));
            }
        }
    };

    /** [soort, zone, x, z] voor de tip; niks te tippen → args met de "niks"-tekst.
     * De locatie is naar 5 blokken afgerond. */
    static Object[] tip(MinecraftServer s, UUID speler) {
        ParkData d = ParkData.get();
        Set<String> dex = SafariSpeler.gefotografeerd(s, speler);
        // Alleen plekken met een soort die nog niet gefotografeerd is; verstoppers/territoriumdieren eerst.
        List<ParkData.Plek> kandidaten = new ArrayList<>();
        List<ParkData.Plek> verstoppers = new ArrayList<>();
        for (var p : d.plekken) {
            if (!SafariSpeler.telt(p.soort()) || dex.contains(p.soort())) continue;
            kandidaten.add(p);
            var soort = d.soort(p.soort());
            if (soort != null && (soort.heeft("verstopper") || soort.heeft("territorium")))
                verstoppers.add(p);
        }
        // Fallback order: hiders and territorial species, then any unphotographed species, then
        // every place. Once a player has photographed everything, the ranger still names some
        // spot.
        List<ParkData.Plek> uit = !verstoppers.isEmpty() ? verstoppers
                : !kandidaten.isEmpty() ? kandidaten : d.plekken;
        // Only reached when the park has no places at all. It keeps the four-argument shape so the
        // translation arguments still line up.
        if (uit.isEmpty()) return new Object[]{Component.translatable("gui.guhs.safari.ranger.niks"), "", 0, 0};
        // Dag-deterministisch per speler: dezelfde dag geeft dezelfde tip
        int i = Math.floorMod(Long.hashCode(Klok.dag() * 7919L + speler.getLeastSignificantBits()), uit.size());
        var p = uit.get(i);
        return new Object[]{Component.translatable("entity.guhs.safari." + p.soort()),
                Component.translatable("biome.guhs.safari_" + p.zone()),
                Math.round(p.centrum().getX() / 5f) * 5, Math.round(p.centrum().getZ() / 5f) * 5};
    }

    /** De fotograaf: geeft de camera aan wie er geen heeft, anders alleen een groet. */
    static final NpcRole FOTOGRAAF = new NpcRole() {
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            if (haken("fotograaf", npc, p)) return;
            if (geefCamera(p)) {
                Praat.open(p, npc, null, "gui.guhs.safari.fotograaf.camera", new Object[]{},
                        new Praat.Optie(3, "gui.guhs.safari.optie.dank"));
            } else {
                Praat.open(p, npc, null, "gui.guhs.safari.fotograaf.hallo", new Object[]{},
                        new Praat.Optie(3, "gui.guhs.safari.optie.doei"));
            }
        }
    };

    /** De verzorger bij de Aaihoek: de dagelijkse voeruitdeling. */
    static final NpcRole VERZORGER = new NpcRole() {
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            if (haken("verzorger", npc, p)) return;
            Praat.open(p, npc, null, "gui.guhs.safari.verzorger.hallo",
                    new Object[]{Aaihoek.hint()}, new Praat.Optie(1, "gui.guhs.safari.verzorger.optie.voer"),
                    new Praat.Optie(3, "gui.guhs.safari.optie.doei"));
        }

        public void antwoord(GuhNpcEntity npc, ServerPlayer p, int optie) {
            if (optie != 1) return;
            MinecraftServer s = p.level().getServer();
            // Eén voerzak per speler per dag
            if (SafariSpeler.telDag(s, p.getUUID(), "aaihoek:voerzak", 1, 1) == 0) {
                Praat.open(p, npc, null, "gui.guhs.safari.verzorger.voer.al", new Object[]{},
                        new Praat.Optie(3, "gui.guhs.safari.optie.dank"));
                return;
            }
            // Two of each of the six feed types per bag.
            for (String voer : List.of("wortel", "hooi", "appel", "komkommer", "paprika", "suikerklontje"))
                Minigames.give(p, new ItemStack(Aaihoek.item(voer), 2));
            // The brush and lead are only added when missing, so daily bags do not pile them up.
            if (!p.getInventory().contains(new ItemStack(Items.BRUSH)))
                Minigames.give(p, new ItemStack(Items.BRUSH)); // borstel voor wie er geen heeft
            if (!p.getInventory().contains(new ItemStack(Items.LEAD)))
                Minigames.give(p, new ItemStack(Items.LEAD)); // riem voor wie er geen heeft
            Praat.open(p, npc, null, "gui.guhs.safari.verzorger.voer", new Object[]{},
                    new Praat.Optie(3, "gui.guhs.safari.optie.dank"));
        }
    };

    /** De verkoper: groet en opent de safariwinkel. */
    static final NpcRole VERKOPER = new NpcRole() {
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            if (haken("verkoper", npc, p)) return;
            p.sendSystemMessage(Component.translatable("gui.guhs.safari.verkoper.hallo")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            SafariWinkel.open(p);
        }
    };

    /** De balie bij de ingang van het Kriebelhuis: alleen een groet. */
    static final NpcRole KRIEBEL_BALIE = new NpcRole() {
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            if (haken("kriebelhuis_balie", npc, p)) return;
            Praat.open(p, npc, null, "gui.guhs.safari.kriebelhuis.balie.hallo", new Object[]{},
                    new Praat.Optie(3, "gui.guhs.safari.optie.dank"));
        }
    };

    /** De winkel in het Kriebelhuis: groet en opent de safariwinkel. */
    static final NpcRole KRIEBEL_WINKEL = new NpcRole() {
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            if (haken("kriebelhuis_winkel", npc, p)) return;
            p.sendSystemMessage(Component.translatable("gui.guhs.safari.kriebelhuis.winkel.hallo")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            SafariWinkel.open(p);
        }
    };

    /** De lodgebeheerder: alleen een groet. */
    static final NpcRole LODGE = new NpcRole() {
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            if (haken("lodgebeheerder", npc, p)) return;
            Praat.open(p, npc, null, "gui.guhs.safari.lodge.hallo", new Object[]{},
                    new Praat.Optie(3, "gui.guhs.safari.optie.dank"));
        }
    };

    /** Zone compleet gefotografeerd en de badge nog niet gekregen. */
    public static boolean claimbaar(MinecraftServer s, UUID speler, String zone) {
        return SafariSpeler.zoneCompleet(s, speler, zone) && !SafariSpeler.heeftBadge(s, speler, zone);
    }

    /** [gefotografeerd, totaal] voor een zone. */
    static int[] voortgang(MinecraftServer s, UUID speler, String zone) {
        Set<String> dex = SafariSpeler.gefotografeerd(s, speler);
        // n counts the zone's species that count, and al counts those already photographed. The
        // result order is {al, n}.
        int n = 0, al = 0;
        for (var sr : ParkData.get().soorten.values())
            if (zone.equals(sr.zone()) && SafariSpeler.telt(sr.naam())) {
                n++;
                if (dex.contains(sr.naam())) al++;
            }
        return new int[]{al, n};
    }

    /** Claim de badge van de zone; true → net gegeven. Geeft ook het schilderij van {@link #zoneSchilderij}
     * mee en een eenmalige muntbeloning. */
    public static boolean claim(MinecraftServer s, UUID speler, ServerPlayer p, String zone) {
        // claimBadge is only called when the badge is claimable. If it refuses, nothing is given
        // and no coins are paid.
        if (!claimbaar(s, speler, zone) || !SafariSpeler.claimBadge(s, speler, zone)) return false;
        // Without a player, the badge is still recorded and the coins are paid, but no items are
        // handed out. They are not given again later, because the badge now counts as claimed.
        if (p != null) {
            // With a player present, the zone must be a BADGES key.
            Minigames.give(p, new ItemStack(LobbyItems.BADGES.get(zone).get()));
            ItemStack schilderij = zoneSchilderij.apply(s, zone);
            if (!schilderij.isEmpty()) Minigames.give(p, schilderij);
        }
        // The earn key is per zone, so each zone's 100-coin reward is paid only once.
        SafariMunten.verdienEens(s, speler, "zone_compleet:" + zone, 100, "zone");
        return true;
    }

    /** De zone-expert: geeft de badge zodra de zone compleet is, en meldt anders de voortgang.
     * Elke zone heeft een eigen NPC-soort SAFARI_EXPERT_&lt;zone&gt; met deze rol. */
    record Expert(String zone) implements NpcRole {
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            if (haken("expert_" + zone, npc, p)) return;
            var s = p.level().getServer();
            String sleutel = "gui.guhs.safari.expert." + zone;
            // claim checks and hands out in one call. The else branch covers both "not complete
            // yet" and "badge already claimed".
            if (claim(s, p.getUUID(), p, zone)) { // net gelukt (compleet + nog geen badge)
                Praat.open(p, npc, null, sleutel + ".beloning",
                        new Object[]{Component.translatable("biome.guhs.safari_" + zone)},
                        new Praat.Optie(3, "gui.guhs.safari.optie.dank"));
            } else {
                int[] v = voortgang(s, p.getUUID(), zone);
                String tekst = SafariSpeler.heeftBadge(s, p.getUUID(), zone)
                        ? sleutel + ".al" : sleutel + ".nog";
                Praat.open(p, npc, null, tekst,
                        new Object[]{v[0], v[1], Math.max(0, v[1] - v[0])},
                        new Praat.Optie(3, "gui.guhs.safari.optie.doei"));
            }
        }
    }

    private Rollen() {}
}
