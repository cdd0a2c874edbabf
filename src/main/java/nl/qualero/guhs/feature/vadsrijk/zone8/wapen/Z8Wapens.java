package nl.qualero.guhs.feature.vadsrijk.zone8.wapen;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.guhwinter.tekenen.TekenPixels;
import nl.qualero.guhs.feature.guhwinter.tekenen.Tekeningen;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kleding.Kledingkast;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

import org.slf4j.Logger;

/**
 * Een wapen per speler: de eigen schild-tekening en de kaap die erbij hoort. Alle wapens staan in
 * een gedeelde opslag en worden naar iedereen verspreid; bewerken mag alleen de maker zelf. Verder
 * de vaandels, poorten en groeten van de ordes in zone 8.
 */
public final class Z8Wapens {

    private static final Logger LOG = LogUtils.getLogger();

    /** Voorvoegsel van de eigen vertaalsleutels. */
    public static final String K = "vadsrijk.z8wapen.";

    /** De sleutel van de eigen extra-gegevens per speler. */
    public static final String DATA = "z8wapen";

    /** De kledingbron die het eigen wapen vrijgeeft. */
    public static final String BRON = "wapen:eigen";

    /** De quest waarin de vaandels geteld worden. */
    public static final String QUEST_VAANDEL = "z8_s06_vaandel";

    /** De npc die af en toe een roep laat horen. */
    public static final String TROMPETJE = "z8_trompetje";

    /** De kaap die bij het eigen wapen hoort. */
    public static final Cosmetica.Ding KAAP = Cosmetica.registreer(new Cosmetica.Ding(
            "kaap:wapen", Cosmetica.Soort.KAAP, BRON, null, 0, 8));

    /** De drie ridderordes, in bitvolgorde. */
    public static final List<String> ORDES = List.of("hert", "zwaan", "beer");

    /** Het poortbit voor de mol. */
    public static final int MOL = 8;

    /** De bits van alle drie de ordes samen. */
    public static final int ALLE_DRIE = 7;

    /** Het aantal verschillende roepen van het trompetje. */
    public static final int ROEPEN = 20;

    /** Minimale tijd tussen twee groeten, en tussen twee roepen van het trompetje. */
    private static final long GROET_PAUZE_MS = 300_000L;

    /** De lengte van het venster voor de vraag-teller. */
    private static final long VRAAG_VENSTER_MS = 10_000L;

    /** Maximaal aantal vragen per venster. */
    private static final int VRAAG_MAX = 120;

    /** Vaste orde per plek voor tests; gaat voor het dichtstbijzijnde vaandel. */
    static final Map<BlockPos, String> TEST_ORDE = new ConcurrentHashMap<>();

    /** Het token van de open teken-sessie per speler. */
    private static final Map<UUID, Integer> SESSIES = new HashMap<>();
    /** Vraag-teller per speler: {venster-start ms, aantal in dat venster}. */
    private static final Map<UUID, long[]> VRAGEN = new HashMap<>();
    /** Het laatst gestuurde staatje per speler; alleen een wijziging wordt opnieuw gestuurd. */
    private static final Map<UUID, Z8WapenPayloads.Staat> GESTUURD = new HashMap<>();

    /** Per speler: {laatste groet ms, laatste roep ms, al bij de poort gegroet 0/1}. */
    private static final Map<UUID, long[]> GROETEN = new HashMap<>();

    /** Het volgende sessietoken. */
    private static int volgende = 1;

    private Z8Wapens() {}

    /** Het wapen van dit account, of {@code null} als er geen is. */
    @Nullable
    public static Wapen van(MinecraftServer server, UUID account) {
        return Z8WapenData.van(server).get(account);
    }

    @Nullable
    public static Wapen van(ServerPlayer speler) {
        return van(speler.level().getServer(), speler.getUUID());
    }

    /** Opent het tekenscherm met het eigen wapen, of anders een voorbeeldtekening. */
    public static void open(ServerPlayer speler) {
        Wapen wapen = van(speler);
        // Tokens start at 1 because 0 means "no session" in token. A new open replaces the
        // previous token, so saving from an older screen is refused.
        int token = volgende++;
        SESSIES.put(speler.getUUID(), token);
        Z8WapenPayloads.stuur(speler, new Z8WapenPayloads.Open(
                token,
                (wapen == null ? WapenVorm.SCHILD : wapen.vorm()).ordinal(),
                TekenPixels.pak(wapen == null ? Boterham.teken() : wapen.pixels()),
                wapen == null || wapen.armschild()));
    }

    /** De open teken-sessie van deze speler, of {@code 0} als er geen is. */
    static int token(ServerPlayer speler) {
        return SESSIES.getOrDefault(speler.getUUID(), 0);
    }

    /**
     * Bewaart een tekening. Geeft terug of het gelukt is; bij een weigering krijgt de speler de
     * reden terug.
     */
    static boolean opslaan(ServerPlayer speler, int token, int vorm, byte[] pak) {
        // A token of 0 never matches an open session.
        if (token == 0 || token(speler) != token) return weiger(speler, token, "guhwinter.tekenen.fout.sessie");
        int[] pixels = Wapen.pakUit(pak);
        if (pixels == null || vorm < 0 || vorm >= WapenVorm.values().length)
            return weiger(speler, token, "guhwinter.tekenen.fout.kapot");
        if (TekenPixels.isLeeg(pixels)) return weiger(speler, token, K + "fout.leeg");
        if (!Tekeningen.magOpslaan(speler.getUUID())) return weiger(speler, token, "guhwinter.tekenen.fout.rustig");

        // The session is only removed after every check passes, so a refused drawing can be saved
        // again from the same screen.
        SESSIES.remove(speler.getUUID());
        MinecraftServer server = speler.level().getServer();
        Z8WapenData data = Z8WapenData.van(server);
        long nu = System.currentTimeMillis();
        Wapen oud = data.get(speler.getUUID());
        String naam = speler.getGameProfile().name();
        data.zet(oud == null
                ? new Wapen(speler.getUUID(), naam, 1, nu, nu, WapenVorm.van(vorm), pixels, true, 0)
                : oud.opnieuw(naam, WapenVorm.van(vorm), pixels, nu));
        LOG.info("z8 wapen: {} ({}) drew version {}", naam, speler.getUUID(), data.get(speler.getUUID()).versie());
        // Called after zet so the new wapen counts. Only the three order bits matter here, not
        // MOL.
        ridder(speler);

        // Reads the stored wapen back so the broadcast row matches what zet kept.
        verspreid(server, data.get(speler.getUUID()).rij());
        Z8WapenPayloads.stuur(speler, new Z8WapenPayloads.Antwoord(token, true, ""));
        speler.level().playSound(null, speler.blockPosition(), SoundEvents.VILLAGER_WORK_CARTOGRAPHER,
                SoundSource.PLAYERS, 0.8F, 1.2F);
        speler.sendSystemMessage(
                Component.translatable(K + (oud == null ? "gemaakt" : "veranderd")).withStyle(ChatFormatting.LIGHT_PURPLE));
        // De kaap hoort bij het wapen.
        Kledingkast.geefBron(speler, BRON);
        NpcApi.meld(speler, "z8spel", "wapen:gemaakt");
        return true;
    }

    private static boolean weiger(ServerPlayer speler, int token, String sleutel) {
        Z8WapenPayloads.stuur(speler, new Z8WapenPayloads.Antwoord(token, false, sleutel));
        return false;
    }

    /** Het tekenscherm ging dicht zonder iets te bewaren: de open sessie vervalt. */
    static void annuleer(ServerPlayer speler, int token) {
        // Only the matching token closes the session, so a late cancel from an older screen leaves
        // a newer one open.
        if (token(speler) == token) SESSIES.remove(speler.getUUID());
    }

    /** De knoppen van het tekenscherm. */
    static void doe(ServerPlayer speler, String wat) {
        // The buttons do nothing until a first drawing is stored.
        if (van(speler) == null) return;
        switch (wat) {
            case "teken" -> open(speler);
            case "aan", "uit" -> zetArmschild(speler, wat.equals("aan"));
            default -> { }
        }
    }

    /** Zet het armschild aan of uit; alleen als het echt verandert. */
    public static void zetArmschild(ServerPlayer speler, boolean aan) {
        MinecraftServer server = speler.level().getServer();
        Wapen wapen = van(speler);
        // No write or broadcast when nothing changes.
        if (wapen == null || wapen.armschild() == aan) return;
        Wapen bijgewerkt = wapen.metArmschild(aan);
        Z8WapenData.van(server).zet(bijgewerkt);
        verspreid(server, bijgewerkt.rij());
    }

    /** Stuurt de tekening van een maker, hoogstens {@link #VRAAG_MAX} keer per venster. */
    static void vraag(ServerPlayer speler, UUID maker) {
        long nu = System.currentTimeMillis();
        // The window starts at the first request and restarts once more than 10_000 ms have
        // passed. Requests over 120 in one window are dropped but still counted.
        long[] teller = VRAGEN.computeIfAbsent(speler.getUUID(), sleutel -> new long[] {nu, 0});
        if (nu - teller[0] > VRAAG_VENSTER_MS) {
            teller[0] = nu;
            teller[1] = 0;
        }
        if (++teller[1] <= VRAAG_MAX)
            Z8WapenPayloads.stuur(speler, data(speler.level().getServer(), maker));
    }

    static Z8WapenPayloads.Data data(MinecraftServer server, UUID maker) {
        Wapen wapen = van(server, maker);
        // No wapen gives version 0 and an empty drawing.
        return wapen == null
                ? new Z8WapenPayloads.Data(maker, 0, 0, new byte[0])
                : new Z8WapenPayloads.Data(maker, wapen.versie(), wapen.vorm().ordinal(), TekenPixels.pak(wapen.pixels()));
    }

    static Z8WapenPayloads.Lijst lijst(MinecraftServer server) {
        return new Z8WapenPayloads.Lijst(true, Z8WapenData.van(server).alle().stream().map(Wapen::rij).toList());
    }

    /** Stuurt een gewijzigde rij naar alle spelers. */
    private static void verspreid(MinecraftServer server, Z8WapenPayloads.Rij rij) {
        // This list carries false, unlike the full list from lijst, which carries true.
        Z8WapenPayloads.Lijst lijstBericht = new Z8WapenPayloads.Lijst(false, List.of(rij));
        server.getPlayerList().getPlayers().forEach(speler -> Z8WapenPayloads.stuur(speler, lijstBericht));
    }

    /** Wist het wapen van een account, ook als die speler niet online is. */
    static boolean wis(MinecraftServer server, UUID account) {
        Wapen wapen = van(server, account);
        if (wapen == null) return false;
        Z8WapenData.van(server).wis(account);
        // Clients get a zeroed row for this account in place of the wapen's row.
        verspreid(server, new Z8WapenPayloads.Rij(account, wapen.naam(), 0, false, 0));
        ServerPlayer speler = server.getPlayerList().getPlayer(account);
        // The kaap is only taken from a player who is online.
        if (speler != null) Kledingkast.vergeet(speler, KAAP.id());
        return true;
    }

    /** Stuurt de lijst en de staat, en geeft de kaap-bron aan wie een wapen heeft. */
    static void login(ServerPlayer speler) {
        Z8WapenPayloads.stuur(speler, lijst(speler.level().getServer()));
        // Forgets the last sent state so the login always sends it.
        GESTUURD.remove(speler.getUUID());
        stuurStaat(speler);
        // The kaap source is given again on every login.
        if (van(speler) != null) Kledingkast.geefBron(speler, BRON);
    }

    static void uitgelogd(UUID u) {
        SESSIES.remove(u);
        VRAGEN.remove(u);
        GESTUURD.remove(u);
        GROETEN.remove(u);
    }

    static void wisAlles() {
        SESSIES.clear();
        VRAGEN.clear();
        GESTUURD.clear();
        GROETEN.clear();
    }

    private static CompoundTag extra(ServerPlayer speler) {
        return Spelers.data(speler).extra(DATA);
    }

    /** Welke poorten de speler heeft en welke vaandels er al hangen. */
    public static Z8WapenPayloads.Staat staat(ServerPlayer speler) {
        int poorten = 0;
        for (int i = 0; i < ORDES.size(); i++) {
            // Bit i follows the ORDES order: hert 1, zwaan 2, beer 4. MOL is 8, outside ALLE_DRIE
            // (7).
            if (Questlog.vlag(speler, "z8_" + ORDES.get(i))) poorten |= 1 << i;
        }
        if (Questlog.vlag(speler, "z8_mol_boven")) poorten |= MOL;
        return new Z8WapenPayloads.Staat(poorten, extra(speler).getIntOr("zalen", 0));
    }

    /** Stuurt het staatje alleen als het veranderd is. */
    static void stuurStaat(ServerPlayer speler) {
        Z8WapenPayloads.Staat huidig = staat(speler);
        // Map.put returns the previous value, so one call both stores and compares. With no
        // earlier entry the previous value is null and equals gives false, so the first call
        // always sends.
        if (!huidig.equals(GESTUURD.put(speler.getUUID(), huidig))) {
            Z8WapenPayloads.stuur(speler, huidig);
        }
    }

    /** Maakt de speler ridder zodra hij een wapen heeft en minstens een poort van een orde. */
    static void ridder(ServerPlayer speler) {
        Wapen wapen = van(speler);
        // Only once: a non-zero ridder() means this already happened.
        if (wapen == null || wapen.ridder() != 0 || (staat(speler).poorten() & ALLE_DRIE) == 0) return;
        Wapen bijgewerkt = wapen.metRidder(System.currentTimeMillis());
        Z8WapenData.van(speler.level().getServer()).zet(bijgewerkt);
        verspreid(speler.level().getServer(), bijgewerkt.rij());
    }

    /** De orde van het vaandel dat het dichtst bij de plek staat, tenzij een test er een vastzet. */
    public static String orde(BlockPos pos) {
        String test = TEST_ORDE.get(pos);
        if (test != null) return test;
        // Without any matching vaandel the first order is used.
        String beste = ORDES.get(0);
        double dichtst = Double.MAX_VALUE;
        for (var entry : Z8WereldPlekken.ALLE.entrySet()) {
            // Only keys of four parts like z8_vaandel_<orde>_<x> count. The distance is squared
            // and horizontal only; a tie keeps the earlier entry.
            String[] delen = entry.getKey().split("_");
            if (delen.length != 4 || !delen[1].equals("vaandel") || !ORDES.contains(delen[2])) continue;
            double dx = entry.getValue().getX() - pos.getX();
            double dz = entry.getValue().getZ() - pos.getZ();
            if (dx * dx + dz * dz < dichtst) {
                dichtst = dx * dx + dz * dz;
                beste = delen[2];
            }
        }
        return beste;
    }

    /**
     * Hangt het eigen vaandel in de zaal van een orde. Vereist een wapen en de poort van die orde;
     * telt tijdens de vaandel-quest elke zaal een keer mee.
     */
    public static boolean hang(ServerPlayer speler, String orde) {
        int i = ORDES.indexOf(orde);
        // An unknown order fails without a message.
        if (i < 0) return false;
        int bit = 1 << i;
        Component burcht = Component.translatable("vadsrijk.kern.gebied.z8_"
                + (i == 0 ? "hertenburcht" : i == 1 ? "zwanenburcht" : "berenburcht"));
        if (van(speler) == null) {
            speler.sendOverlayMessage(Component.translatable(K + "vaandel.geen_wapen").withStyle(ChatFormatting.GOLD));
            return false;
        }
        if ((staat(speler).poorten() & bit) == 0) {
            // Eerst de poort van deze orde.
            speler.sendOverlayMessage(Component.translatable(K + "vaandel.geen_ridder", burcht).withStyle(ChatFormatting.GOLD));
            return false;
        }
        CompoundTag tag = extra(speler);
        // The bit, the sound and the state update only happen the first time in this hall.
        boolean nieuw = (tag.getIntOr("zalen", 0) & bit) == 0;
        if (nieuw) {
            tag.putInt("zalen", tag.getIntOr("zalen", 0) | bit);
            speler.level().playSound(null, speler.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 1.0F, 0.8F);
            stuurStaat(speler);
        }
        speler.sendOverlayMessage(Component.translatable(K + (nieuw ? "vaandel.hangt" : "vaandel.hangt_al"), burcht)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (NpcApi.questActief(speler, "z8_s06_vaandel")) {
            int geteld = tag.getIntOr("geteld", 0);
            // Once all three bits (7) are counted, the count starts over, so a new run of the
            // quest can count every hall again.
            if (geteld == ALLE_DRIE) {
                // Alle drie al geteld: een nieuwe ronde.
                geteld = 0;
            }
            if ((geteld & bit) == 0) {
                tag.putInt("geteld", geteld | bit);
                NpcApi.meld(speler, "z8spel", "wapen:vaandel");
            }
        } else {
            // Buiten de quest telt er niets, zodat een oude telling niet meetelt.
            tag.remove("geteld");
        }
        return true;
    }

    /** Een vaandelblok is aangeklikt. */
    static void klik(ServerPlayer speler, BlockPos pos, WapenVaandelBlok.Soort soort, int nummer) {
        switch (soort) {
            case ZAAL -> hang(speler, orde(pos));
            case EER -> {
                List<Wapen> ridders = Z8WapenData.van(speler.level().getServer()).ridders();
                // A number beyond the ridders list shows the empty plaque.
                speler.sendOverlayMessage(nummer < ridders.size()
                        ? Component.translatable(K + "eer.van", ridders.get(nummer).naam())
                        : Component.translatable(K + "eer.leeg"));
            }
            case POORT -> {
                boolean jij = van(speler) != null && (staat(speler).poorten() & 1 << ORDES.indexOf(orde(pos))) != 0;
                int bit = 1 << ORDES.indexOf(orde(pos));
                // During the quest the gate points to the hall until that order's vaandel is
                // counted.
                if (jij && NpcApi.questActief(speler, "z8_s06_vaandel")
                        && (extra(speler).getIntOr("geteld", 0) & bit) == 0) {
                    speler.sendOverlayMessage(Component.translatable(K + "poort.naar_zaal").withStyle(ChatFormatting.GOLD));
                    return;
                }
                speler.sendOverlayMessage(Component.translatable(K + (jij ? "poort.jij" : "poort.leeg")));
            }
            case MOL -> speler.sendOverlayMessage(Component.translatable(K
                    + (van(speler) != null && (staat(speler).poorten() & MOL) != 0 ? "mol.jij" : "mol.leeg")));
        }
    }

    /**
     * Hurkt de speler bij een zaalvaandel, dan hangt hij het daar, als het er nog niet hangt of
     * nog voor de quest telt.
     */
    private static void hurk(ServerPlayer speler) {
        for (var entry : Z8WereldPlekken.ALLE.entrySet()) {
            BlockPos plek = entry.getValue();
            // Only keys starting with z8_vaandel_, within 4 blocks of the block centre
            // horizontally and 10 vertically. The first ZAAL block found ends the search, even if
            // nothing is hung.
            if (!entry.getKey().startsWith("z8_vaandel_")
                    || Math.abs(plek.getX() + 0.5 - speler.getX()) > 4
                    || Math.abs(plek.getZ() + 0.5 - speler.getZ()) > 4
                    || Math.abs(plek.getY() - speler.getY()) > 10) continue;
            BlockState state = speler.level().getBlockState(plek);
            if (state.getBlock() instanceof WapenVaandelBlok && state.getValue(WapenVaandelBlok.SOORT) == WapenVaandelBlok.Soort.ZAAL) {
                String ordeNaam = orde(plek);
                int bit = 1 << ORDES.indexOf(ordeNaam);
                boolean telt = NpcApi.questActief(speler, "z8_s06_vaandel") && (extra(speler).getIntOr("geteld", 0) & bit) == 0;
                // Without this check, crouching by a hung vaandel outside the quest would repeat
                // the "hangt_al" message every second.
                if ((staat(speler).zalen() & bit) == 0 || telt) hang(speler, ordeNaam);
                return;
            }
        }
    }

    /** Roep nummer {@code n} van het trompetje. */
    public static Component roep(int n) {
        return Component.translatable(K + "roep",
                Component.translatable(K + "roep." + n));
    }

    private static void roepOm(ServerPlayer speler) {
        // nextInt gives 0 to 19, so the roep number is 1 to 20.
        speler.sendSystemMessage(Component.translatable(K + "trompetje",
                roep(1 + speler.getRandom().nextInt(ROEPEN))).withStyle(ChatFormatting.GOLD));
    }

    /**
     * Beslist of de speler bij de poort gegroet wordt: alleen met alle drie de poorten, een keer per
     * bezoek aan de poort en hoogstens eens per {@link #GROET_PAUZE_MS}.
     */
    static boolean groet(ServerPlayer speler, boolean bijPoort, long nu) {
        long[] tijden = GROETEN.computeIfAbsent(speler.getUUID(), id -> new long[3]);
        if (!bijPoort) {
            tijden[2] = 0;
            return false;
        }
        // The flag is not set while a poort is missing, so getting the last one while standing at
        // the gate can still give a greeting.
        if (tijden[2] == 1 || (staat(speler).poorten() & ALLE_DRIE) != ALLE_DRIE) {
            return false;
        }
        // The flag is set on the first second at the gate, even while the pause still runs.
        // Example: greeted at 0, back at 200_000 ms: no greeting, and staying past 300_000 does
        // not help. The player must leave and return.
        tijden[2] = 1;
        if (nu - tijden[0] < GROET_PAUZE_MS) return false;
        tijden[0] = nu;
        return true;
    }

    private static void tickSpeler(ServerPlayer speler) {
        // These run in all of the Vadsrijk, before the zone 8 check, so knighthood is also granted
        // outside zone 8.
        stuurStaat(speler);
        ridder(speler);
        if (VadsrijkZones.zoneVan(speler.getX(), speler.getY(), speler.getZ()) != VadsrijkZones.Zone.Z8) return;
        if (speler.isShiftKeyDown()) hurk(speler);

        long[] tijden = GROETEN.computeIfAbsent(speler.getUUID(), id -> new long[3]);
        // Na een groet geldt een ruimere straal, zodat de speler pas na echt weggaan weer telt.
        double straal = tijden[2] == 1 ? 60 : 14;

        boolean poort = false;
        for (String orde : ORDES) {
            BlockPos plek = Z8WereldPlekken.plek("z8_" + orde + "_poort");
            // A poort without a known plek is skipped.
            poort |= plek != null && plek.closerToCenterThan(speler.position(), straal);
        }
        long nu = System.currentTimeMillis();
        if (groet(speler, poort, nu)) {
            speler.level().playSound(null, speler.blockPosition(),
                    SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(1).value(), SoundSource.NEUTRAL, 0.7F, 1.3F);
            speler.sendSystemMessage(Component.translatable(K + "groet").withStyle(ChatFormatting.LIGHT_PURPLE));
            roepOm(speler);
            // After a greeting the trompetje waits at least another second; groet does not touch
            // its own time.
            return;
        }
        // In de buurt van het trompetje roept hij af en toe iets naar wie een wapen heeft.
        if (nu - tijden[1] <= GROET_PAUZE_MS || van(speler) == null
                || speler.level().getEntitiesOfClass(RijkGuh.class, speler.getBoundingBox().inflate(9),
                        npc -> npc.npcId().equals(TROMPETJE)).isEmpty()) return;
        tijden[1] = nu;
        roepOm(speler);
    }

    /** Werkt elke seconde de spelers in het Vadsrijk bij. */
    static void tick(MinecraftServer server) {
        // At 20 ticks per second this runs once a second.
        if (server.getTickCount() % 20 != 0) return;
        for (ServerPlayer speler : server.getPlayerList().getPlayers()) {
            if (Vadsrijk.in(speler)) tickSpeler(speler);
        }
    }
}
