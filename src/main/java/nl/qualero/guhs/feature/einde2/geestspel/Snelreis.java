package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.network.ModNetworking;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Snelreis in het geestenspel: via de meditatiesteen, de spiegelvijvers en het
 * meditatiekussen.
 */
public final class Snelreis {

    private static final String SLEUTEL = "einde2_geest_spel_reis";
    static final String KUSSEN = "guhs_einde2_geest_spel_kussen";
    static final String TIP = "guhs_einde2_geest_spel_reistip";

    private Snelreis() {}

    /** Aangeboden gebouwen per speler, in de volgorde van de knoppen. */
    private static final Map<UUID, List<String>> LIJST = new ConcurrentHashMap<>();
    /** Wie zich aan een vijver vergapt → sinds wanneer (aftellen naar de spiegeling). */
    private static final Map<UUID, Long> KIJKT = new ConcurrentHashMap<>();
    /** Tot wanneer de spiegel per speler rust. */
    private static final Map<UUID, Long> SPIEGEL_RUST = new ConcurrentHashMap<>();

    static void register() {
        Geestenwereld.MEDITATIESTEEN.add(Snelreis::meditatiesteen);
        Praat.luister(SLEUTEL, (p, spreker, optie) -> {
            // The list is taken out before the answer is checked, so each list serves one answer
            // only. A repeated or late answer finds nothing, and "later" (99) falls outside
            // 1..size and does nothing.
            List<String> l = LIJST.remove(p.getUUID());
            if (l != null && optie >= 1 && optie <= l.size()) reis(p, l.get(optie - 1));
        });
    }

    /** Snelreis mag pas na de finale. */
    static boolean mag(ServerPlayer p) {
        return E2Verhaal.finaleKlaar(p);
    }

    /** De meditatiesteen: sluipend opent de reislijst, anders eenmalig een tip. */
    private static Boolean meditatiesteen(ServerPlayer p, BlockPos pos) {
        if (!mag(p)) return false;
        if (!p.isShiftKeyDown()) {
            // The tip is shown once per player. The flag is stored in the saved quest data.
            if (!GuhQuests.saved(p).getBooleanOr(TIP, false)) {
                GuhQuests.saved(p).putBoolean(TIP, true);
                GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.reis.tip");
            }
            // The method returns true only when the travel list was opened.
            return false;
        }
        lijst(p, null);
        return true;
    }

    /** De bekende gebouwen (hoogstens tien) als keuzemenu, met een knop voor later. */
    static void lijst(ServerPlayer p, @Nullable String eerst) {
        List<String> gebouwen = new ArrayList<>(E2Verhaal.bekendeGebouwen(p, true));
        if (gebouwen.isEmpty()) {
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.reis.niets");
            return;
        }
        // The list is capped at ten so the buttons are numbered 1..10. The "later" button is 99,
        // which can never match a building.
        if (gebouwen.size() > 10) gebouwen = gebouwen.subList(0, 10);
        // An immutable copy is stored so the answer index maps to the same order as the buttons
        // that were shown.
        LIJST.put(p.getUUID(), List.copyOf(gebouwen));
        Praat.Optie[] opties = new Praat.Optie[gebouwen.size() + 1];
        for (int i = 0; i < gebouwen.size(); i++) {
            opties[i] = new Praat.Optie(i + 1, "structure.guhs." + gebouwen.get(i));
        }
        opties[gebouwen.size()] = new Praat.Optie(99, "gui.guhs.einde2_geest_spel.optie.straks");
        List<Praat.Regel> regels = new ArrayList<>();
        if (eerst != null) regels.add(GeestSpel.verteller(eerst));
        regels.add(GeestSpel.verteller("gui.guhs.einde2_geest_spel.reis.kies"));
        GeestSpel.praat(p, SLEUTEL, regels, opties);
    }

    /** Reist naar de aankomstplek bij het gekozen gebouw in Guheinde. */
    static boolean reis(ServerPlayer p, String gebouw) {
        MinecraftServer server = p.level().getServer();
        // This handles a missing server, an unloaded Guheinde level or no arrival spot for the
        // building. Each case ends in the "unknown" message and no teleport.
        ServerLevel guheinde = server == null ? null : server.getLevel(GuheindeFeature.GUHEINDE);
        Vec3 naar = guheinde == null ? null : Plekken.aankomst(guheinde, gebouw);
        if (naar == null) {
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.reis.onbekend",
                    Component.translatable("structure.guhs." + gebouw));
            return false;
        }
        p.level().sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 1, p.getZ(), 40, 0.4, 0.8, 0.4, 0.05);
        GuhQuests.saved(p).remove("guhs_einde2_geestenwereld_terug");
        // The teleport keeps the player's yaw and resets the pitch to level.
        p.teleportTo(guheinde, naar.x, naar.y, naar.z, Set.of(), p.getYRot(), 0, true);
        // Fall distance built up before the teleport must not cause damage on arrival.
        p.resetFallDistance();
        GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.reis.aangekomen",
                Component.translatable("structure.guhs." + gebouw));
        GuhAdvancements.grant(p, "einde2_geest_spel_snelreis");
        return true;
    }

    // --- De vijvers: kijken ----------------------------------------

    /**
     * Wie bij een spiegelvijver omlaag kijkt zonder te sprinten: na 10 ticks lichtjes,
     * na 30 ticks de spiegeling, daarna 400 ticks rust.
     */
    static void tick(ServerPlayer p) {
        String vijver = null;
        for (String id : GeestPlek.reeks("spiegelvijver_")) {
            AABB d = GeestPlek.doos(id);
            // The pond box is widened by 2.5 horizontally and 2 vertically. The first matching
            // pond in the sequence wins.
            if (d != null && d.inflate(2.5, 2.0, 2.5).contains(p.position())) {
                vijver = id;
                break;
            }
        }
        long nu = p.level().getGameTime();
        // A pitch of 50 or more means looking steeply down. Any break in the conditions restarts
        // the 30-tick countdown.
        if (vijver == null || p.getXRot() < 50 || p.isSprinting()) {
            KIJKT.remove(p.getUUID()); // weg gejaagd, weggekeken, zelf geroerd: opnieuw beginnen
            return;
        }
        Long rust = SPIEGEL_RUST.get(p.getUUID());
        // The rest check comes before the countdown starts, so no countdown builds up while
        // resting. With a reflection at tick 1000, counting resumes at 1400 and the next
        // reflection comes at 1430 at the earliest.
        if (rust != null && nu < rust) return; // na een spiegeling rust de vijver even
        // computeIfAbsent keeps the first tick of looking, so the countdown runs from when the
        // player first looked. Any tick spent away from the pond has already removed this entry.
        long sinds = KIJKT.computeIfAbsent(p.getUUID(), u -> nu);
        if (nu - sinds < 30) {
            if (nu - sinds >= 10) { // de geest voelt de ogen: lichtjes rond de voeten
                p.level().sendParticles(p, ParticleTypes.GLOW, false, false,
                        p.getX(), p.getY() - 0.4, p.getZ(), 4, 1.2, 0.05, 1.2, 0);
            }
            return;
        }
        KIJKT.remove(p.getUUID());
        SPIEGEL_RUST.put(p.getUUID(), nu + 400);
        spiegel(p);
    }

    /**
     * De spiegeling: in een op vier gevallen (of zonder bekende gebouwen) ziet de speler
     * zichzelf, anders een willekeurig gebouw; staat dat op de reislijst, dan kan de
     * speler er meteen heen.
     */
    static void spiegel(ServerPlayer p) {
        GuhAdvancements.grant(p, "einde2_geest_spel_spiegel");
        List<String> gebouwen = E2Verhaal.bekendeGebouwen(p, false);
        // With no known buildings the player always sees themselves. Otherwise that happens with
        // odds of 1 in 4.
        boolean zelf = gebouwen.isEmpty() || p.getRandom().nextInt(4) == 0;
        GeestSpel.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 0.6f);
        if (zelf) {
            ModNetworking.sendTo(p, new GeestSpelPayloads.Spiegel("", true));
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.spiegel.zelf");
            return;
        }
        String g = gebouwen.get(p.getRandom().nextInt(gebouwen.size()));
        ModNetworking.sendTo(p, new GeestSpelPayloads.Spiegel(g, false));
        // The shown building comes from bekendeGebouwen(p, false). Travel is only offered if it is
        // also in the true list and the finale is done.
        if (mag(p) && E2Verhaal.bekendeGebouwen(p, true).contains(g)) {
            // This replaces any open list. Option 1 then travels to this single building.
            LIJST.put(p.getUUID(), List.of(g));
            GeestSpel.praat(p, SLEUTEL, List.of(GeestSpel.verteller("gui.guhs.einde2_geest_spel.spiegel.gebouw",
                    Component.translatable("structure.guhs." + g))),
                    new Praat.Optie(1, "gui.guhs.einde2_geest_spel.spiegel.stap"),
                    new Praat.Optie(99, "gui.guhs.einde2_geest_spel.optie.straks"));
        } else {
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.spiegel.gebouw",
                    Component.translatable("structure.guhs." + g));
        }
    }

    // --- De meditatiekussens ----------------------------------------

    /** Geeft na de finale eenmalig een meditatiekussen. */
    static void buitenTick(ServerPlayer p) {
        if (mag(p) && !GuhQuests.saved(p).getBooleanOr(KUSSEN, false)) {
            // The flag is set before the item is given, so a player never gets a second cushion
            // from this method.
            GuhQuests.saved(p).putBoolean(KUSSEN, true); // een kussen per speler, ooit
            GeestSpel.geef(p, E2GeestSpelFeature.MEDITEERKUSSEN_ITEM.get(), 1);
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.kussen.cadeau");
        }
    }

    /** Stuurt de speler via het kussen naar de geestenwereld. */
    static void mediteer(ServerPlayer p) {
        if (Geestenwereld.in(p)) {
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.kussen.al_hier");
            return;
        }
        if (!mag(p)) {
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.kussen.nog_niet");
            return;
        }
        if (!GeestToegang.stuur(p, "aankomst_speler")) {
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.kussen.mislukt");
            return;
        }
        GuhAdvancements.grant(p, "einde2_geest_spel_kussen");
    }

    // --- Het kussen als werktuig: zitten en mediteren ----------------

    private record Zit(long sinds, Vec3 plek) {}

    /** Wie op een kussen zit: sinds wanneer en waar. */
    private static final Map<UUID, Zit> MEDITEERT = new ConcurrentHashMap<>();
    /** Ticks zitten voordat het mediteren lukt. */
    static final int KUSSEN_TICKS = 50;

    /** Begint het mediteren op een kussen: gaan zitten en de ogen sluiten. */
    static void zitOpKussen(ServerPlayer p) {
        if (Geestenwereld.in(p)) {
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.kussen.al_hier");
            return;
        }
        if (!mag(p)) {
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.kussen.nog_niet");
            return;
        }
        // Sitting down again restarts the timer at the new position.
        MEDITEERT.put(p.getUUID(), new Zit(p.level().getGameTime(), p.position()));
        GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.kussen.ogen_dicht");
    }

    /** Elke tik van wie zit: wegstappen maakt wakker; na KUSSEN_TICKS volgt het mediteren. */
    static void kussenTick(PlayerTickEvent.Post event) {
        // The empty check skips the lookup on every tick while nobody is sitting.
        if (!(event.getEntity() instanceof ServerPlayer p) || MEDITEERT.isEmpty()) return;
        Zit z = MEDITEERT.get(p.getUUID());
        if (z == null) return;
        // Moving more than 1.5 blocks from the sitting spot wakes the player. The squared distance
        // is compared against 2.25.
        if (p.position().distanceToSqr(z.plek()) > 1.5 * 1.5) {
            MEDITEERT.remove(p.getUUID());
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.kussen.wakker");
            return;
        }
        long t = p.level().getGameTime() - z.sinds();
        if (t % 5 == 0) { // elke vijf ticks lichtjes
            p.level().sendParticles(ParticleTypes.GLOW, p.getX(), p.getY() + 0.8, p.getZ(),
                    3, 0.4, 0.5, 0.4, 0.01);
        }
        // The entry is removed before mediteer runs, so a refused or failed send is not retried
        // every tick.
        if (t >= KUSSEN_TICKS) {
            MEDITEERT.remove(p.getUUID());
            mediteer(p);
        }
    }

    /** Vergeet de tijdelijke toestand van een speler. */
    static void vergeet(ServerPlayer p) {
        LIJST.remove(p.getUUID());
        KIJKT.remove(p.getUUID());
        MEDITEERT.remove(p.getUUID());
    }
}
