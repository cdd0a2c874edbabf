/*
 * Grants the safari rewards: titles through Titels, advancements through GuhAdvancements, and one
 * set of prizes for a full dex. register adds the titles and hooks listeners onto new dex entries
 * and completed zones. Each new entry recounts the player's stored photos, grants the threshold
 * advancements and, on a full dex, calls dexVolBeloning. inhalen runs the same checks over a
 * player's whole stored state. The KONING flag does two jobs: it unlocks the title and keeps the
 * prizes from being handed out twice.
 */
package nl.qualero.guhs.feature.safari.quests;

import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.kern.SafariEvents;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Beloningen voor de safari: titels, advancements en de prijzen voor een volle dex.
 */
public final class Beloningen {

    public static final String KONING = "safarikoning";
    public static final String GOUDEN_CAMERA = "gouden_camera";
    public static final String BEVERDAMMEN = "beverdammen";

    /** Zoveel beverdammen maakt 'Beverbaas'. */
    public static final int BEVERBAAS = 5;

    /** De soorten die het spoorzoeker-kruisje opleveren. */
    public static final Set<String> SPOOR = Set.of("okapi", "das", "bever", "quokka", "vuursalamander", "sabeltandtijger");

    /**
     * Each title carries a predicate over the player. Safarikoning also passes on dexVol alone, so
     * it holds even when the flag was never set.
     */
    static void register() {
        // Speurneus: alle geheimpjes gevonden.
        Titels.registreer(new Titels.Titel("speurneus", "gui.guhs.titels.naam.speurneus",
                ChatFormatting.YELLOW, "guhs:geheimpjes_trofee", Geheimpjes::allemaal));
        Titels.registreer(new Titels.Titel("beverbaas", "gui.guhs.titels.naam.beverbaas",
                ChatFormatting.GOLD, "guhs:olifantenloopband", p -> beverdammen(p) >= BEVERBAAS));
        // Safarikoning: de vlag staat al, of de dex is vol.
        Titels.registreer(new Titels.Titel(KONING, "gui.guhs.titels.naam.safarikoning",
                ChatFormatting.GOLD, "guhs:gouden_safaricamera",
                p -> SafariSpeler.vlag(p, KONING) || dexVol(p.level().getServer(), p.getUUID())));

        // Luisteraars op nieuwe dex-inschrijvingen en volle zones.
        SafariEvents.opDexNieuw((server, id, soort, sterren, was) -> {
            // The event carries only a UUID; a player who is not online gives null and nothing is
            // granted here.
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) dex(p, soort, sterren);
        });
        SafariEvents.opZoneCompleet((server, id, zone) -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) adv(p, "safari_zone_vol");
        });
    }

    // ---------- de luisteraars ----------

    static void dex(ServerPlayer p, String soort, int sterren) {
        // n is recounted from all stored photos, not taken from this one entry, so the thresholds
        // are cumulative. For example, the tenth counting species gives n = 10, which calls adv
        // for both eerste_foto and dex_10.
        int n = aantal(p.level().getServer(), p.getUUID());
        if (n >= 1) adv(p, "safari_eerste_foto");
        if (n >= 10) adv(p, "safari_dex_10");
        if (n >= 25) adv(p, "safari_dex_25");
        // Only the stars of this entry are checked; inhalen checks every species.
        if (sterren >= 3) adv(p, "safari_drie_sterren");
        if (SPOOR.contains(soort)) adv(p, "safari_spoorzoeker");
        if (dexVol(p.level().getServer(), p.getUUID())) dexVolBeloning(p);
    }

    /** Dex vol: het kruisje altijd, de prijzen maar één keer. */
    static void dexVolBeloning(ServerPlayer p) {
        // The advancement call runs every time, but the KONING flag lets the prizes through only
        // once. The flag is set before the items are given, so a second call returns at the check
        // above.
        adv(p, "safari_dex_vol");
        if (SafariSpeler.vlag(p, KONING)) return;
        SafariSpeler.zetVlag(p, KONING, true);
        SafariSpeler.zetVlag(p, GOUDEN_CAMERA, true);
        SafariQuests.zeg(p, "gui.guhs.safari.dexvol");
        SafariQuests.geef(p, new ItemStack(SafariQuests.GOUDEN_SAFARICAMERA.get()));
        SafariQuests.geef(p, new ItemStack(SafariQuests.GOUDEN_DIERENBEELD_ITEM.get()));
        SafariQuests.geef(p, new ItemStack(SafariQuests.BORDBON_GOUDEN_DIKDIK.get()));
    }

    /** Hoeveel meetellende soorten de speler gefotografeerd heeft. */
    public static int aantal(MinecraftServer server, UUID id) {
        // Only species for which telt holds are counted, so photos of other species never bring
        // the dex closer to full.
        int n = 0;
        for (String s : SafariSpeler.gefotografeerd(server, id)) if (SafariSpeler.telt(s)) n++;
        return n;
    }

    public static int totaal() {
        int n = 0;
        // Uses the same telt filter as aantal, so the two counts can be compared in dexVol.
        for (String s : ParkData.get().soorten.keySet()) if (SafariSpeler.telt(s)) n++;
        return n;
    }

    public static boolean dexVol(MinecraftServer server, UUID id) {
        int t = totaal();
        // The t > 0 guard matters when no counting species are loaded. Without it, 0 >= 0 would
        // mark every player's dex as full.
        return t > 0 && aantal(server, id) >= t;
    }

    /**
     * Kent alsnog toe wat de speler met zijn huidige stand al verdiend had.
     */
    static void inhalen(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        int n = aantal(server, p.getUUID());
        if (n >= 1) adv(p, "safari_eerste_foto");
        if (n >= 10) adv(p, "safari_dex_10");
        if (n >= 25) adv(p, "safari_dex_25");
        // Spoorzoeker and drie_sterren depend on single species, so every photographed species is
        // checked here.
        for (String s : SafariSpeler.gefotografeerd(server, p.getUUID())) {
            if (SPOOR.contains(s)) adv(p, "safari_spoorzoeker");
            if (SafariSpeler.dex(server, p.getUUID(), s).sterren() >= 3) adv(p, "safari_drie_sterren");
        }
        if (Geheimpjes.gevonden(p) > 0) adv(p, "safari_geheimpje");
        if (Geheimpjes.allemaal(p)) Geheimpjes.allesGevonden(p);
        if (SafariSpeler.quest(server, p.getUUID(), "vermomde_guh").equals("klaar")) adv(p, "safari_vermomde_guh");
        if (SafariSpeler.quest(server, p.getUUID(), "vahe_olifant").equals("klaar")) adv(p, "safari_vahe_olifant");
        if (dexVol(server, p.getUUID())) dexVolBeloning(p);
    }

    // ---------- beverdammen ----------

    /** Telt een beverdam erbij. Geeft het totaal terug. */
    static int beverdam(ServerPlayer p) {
        // Adds one to the stored count and writes it back as text. The count has no cap, so from
        // five dams on, every new dam calls the beverbaas advancement again.
        int n = beverdammen(p) + 1;
        SafariSpeler.zetQuest(p.level().getServer(), p.getUUID(), BEVERDAMMEN, String.valueOf(n));
        SafariQuests.zeg(p, "gui.guhs.safari.beverdam", n);
        if (n >= BEVERBAAS) adv(p, "bouwhulp_beverbaas");
        return n;
    }

    public static int beverdammen(ServerPlayer p) {
        try {
            // The count is stored as quest text and parsed on every read. A non-numeric value,
            // such as an empty string, counts as zero.
            return Integer.parseInt(SafariSpeler.quest(p.level().getServer(), p.getUUID(), BEVERDAMMEN));
        } catch (NumberFormatException e) {
            return 0;   // geen geldige telling
        }
    }

    // ---------- achievements ----------

    /** Geeft een advancement. */
    public static void adv(ServerPlayer p, String naam) {
        GuhAdvancements.grant(p, naam);
    }

    private Beloningen() {}
}
