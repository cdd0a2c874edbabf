package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.economie.Post;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De ambachts-NPC's in Vadsrijk: ze neerzetten bij hun hub, het gesprek met hen, en het ambacht-verhaal
 * met z'n beloningen.
 */
public final class AmbachtNpcs {
    private AmbachtNpcs() {}

    /** Sleutel van de gesprek-scènes van de ambachts-NPC's. */
    public static final String SLEUTEL = "vr_amb";

    /** Het ambacht-level dat elke verhaal-stap vraagt. */
    public static final int[] VERHAAL_LEVELS = {1, 6, 12, 22, 32};

    /** De optie-nummers van het gesprek. */
    static final int WERK = 1, BOEK = 2, VERHAAL = 3, DAG = 4, WAAR = 5, BESTEL = 6, RANG = 7, OPDRACHT = 8, WINKEL = 9;

    /** npc-id → de positie waar hij is neergezet. */
    private static final Map<String, BlockPos> GEZET = new ConcurrentHashMap<>();
    /** speler → de npc-id waarmee hij het laatst praatte. */
    private static final Map<UUID, String> PRAAT = new ConcurrentHashMap<>();

    /** Het rol-woord van een ambacht voor de vertaal-sleutels; zonder ambacht is het het bord. */
    public static String rol(@Nullable Ambacht a) {
        if (a == null) return "bord";
        return switch (a) {
            case SMEDEN -> "smid";
            case KOKEN -> "kok";
            case VERZAMELEN -> "verzamel";
            case VISSEN -> "vis";
        };
    }

    /** De variant van de NPC — vast per npc-id: zelfde NPC, zelfde variant. */
    static GuhVariant variant(AmbachtPlekken.Werkplaats w) {
        GuhVariant[] v = {GuhVariant.CHOCO, GuhVariant.MINT, GuhVariant.NORMAL, GuhVariant.SNOW, GuhVariant.GOLDEN};
        // floorMod keeps the index non-negative for negative hashes.
        return v[Math.floorMod(w.npc().hashCode(), v.length)];
    }

    /** De kleren per ambacht; zonder ambacht die van het bord. */
    static List<GuhClothes> kleren(@Nullable Ambacht a) {
        if (a == null) return List.of(GuhClothes.BIEB_LEESBRIL, GuhClothes.BIEB_VEST);
        return switch (a) {
            case SMEDEN -> List.of(GuhClothes.BUILDER_HELMET, GuhClothes.GRILL_SCHORT);
            case KOKEN -> List.of(GuhClothes.CHEF_HAT, GuhClothes.CHEF_JACKET);
            case VERZAMELEN -> List.of(GuhClothes.KAASMIJN_HELM, GuhClothes.TUINSCHORTJE);
            case VISSEN -> List.of(GuhClothes.VISSERSHOEDJE, GuhClothes.VISVEST);
        };
    }

    /** Om de twee seconden: zet de ambachts-NPC's neer bij hubs waar een speler in de buurt is. */
    static void tick(MinecraftServer server) {
        // Only tick counts with remainder 13 pass, so this runs once every 40 server ticks; the 13
        // picks which tick of each 40-tick cycle it lands on.
        if (server.getTickCount() % 40 != 13) return;
        ServerLevel sl = Vadsrijk.level(server);
        // Geen level of geen spelers: niets te doen.
        if (sl == null || sl.players().isEmpty()) return;

        // Per hub-postje: wie is daar nog niet neergezet?
        Map<String, List<AmbachtPlekken.Werkplaats>> perHub = new HashMap<>();
        for (AmbachtPlekken.Werkplaats w : AmbachtPlekken.WERKPLAATSEN) {
            // Once placed, an npc is skipped until vergeet clears the map.
            if (GEZET.containsKey(w.npc())) continue;
            perHub.computeIfAbsent(w.zone() + ":" + w.poi(), k -> new ArrayList<>()).add(w);
        }
        for (List<AmbachtPlekken.Werkplaats> hub : perHub.values()) {
            // Every werkplaats with the same zone and poi shares the first one's anchor.
            BlockPos a = hub.get(0).anker();
            if (a == null || !PlekWereld.geladen(sl, a, 20) || !spelerBij(sl, a)) continue;
            plaats(sl, a, hub);
        }
    }

    private static boolean spelerBij(ServerLevel sl, BlockPos a) {
        // 9216 is 96 squared, a 3D distance that includes height.
        for (ServerPlayer p : sl.players()) if (p.blockPosition().distSqr(a) < 9216.0) return true;
        return false;
    }

    /**
     * Zet de NPC's van één hub neer: vaste NPC's op het anker, de rest op een vrij plekje in een ring eromheen,
     * op stevige grond en niet te dicht op elkaar.
     */
    static void plaats(ServerLevel sl, BlockPos a, List<AmbachtPlekken.Werkplaats> hub) {
        // Starts from every position placed so far, including other hubs, so the 3-block spacing
        // also holds across hubs.
        List<BlockPos> gekozen = new ArrayList<>(GEZET.values());
        int i = 0;
        for (AmbachtPlekken.Werkplaats w : hub) {
            // Fixed NPCs stand on the anchor without any spacing check, but still count for the
            // spacing of later ones.
            BlockPos plek = AmbachtPlekken.VAST.contains(w.npc()) ? Npcs.staanPlek(sl, a) : null;
            for (int poging = 0; poging < 48 && plek == null; poging++) {
                // Verdeel de hoeken per npc, en laat de straal per poging meegroeien.
                double hoek = (Math.floorMod(w.npc().hashCode(), 360) + poging * 37) * Math.PI / 180.0;
                // The radius cycles from 7 to 16: try 0 gives 7, try 9 gives 16, try 10 gives 7
                // again.
                double r = 7 + poging % 10;
                BlockPos c = a.offset((int) Math.round(Math.cos(hoek) * r), 0, (int) Math.round(Math.sin(hoek) * r));
                BlockPos s = Npcs.staanPlek(sl, c);
                // Niet te ver boven of onder het anker, niet in water, op een volle blok en zelf vrij.
                if (Math.abs(s.getY() - a.getY()) > 6) continue;
                if (!sl.getFluidState(s).isEmpty()) continue;
                if (!sl.getBlockState(s.below()).isCollisionShapeFullBlock(sl, s.below())) continue;
                if (!sl.getBlockState(s).getCollisionShape(sl, s).isEmpty()) continue;
                boolean vrij = true;
                // At least 3 blocks apart, since a squared distance of 9 is 3 squared.
                for (BlockPos g : gekozen) vrij &= g.distSqr(s) >= 9.0;
                if (vrij) plek = s;
            }
            // Used after 48 failed tries with no checks at all; i is the npc's index in this hub,
            // so fallbacks land on different columns.
            if (plek == null) plek = Npcs.staanPlek(sl, a.offset(3 + i, 0, 3));   // laatste redmiddel
            gekozen.add(plek);
            // Recorded before the NPC is added, so the next tick skips it even if no entity
            // spawns.
            GEZET.put(w.npc(), plek);
            AmbachtVerhaal.geplaatst(w.npc(), plek);
            BlockPos kijk = AmbachtPlekken.kijkNaar(w);
            float yaw = yaw(plek, kijk == null ? a : kijk);
            Npcs.voegToe(new NpcDef(w.npc(), plek, yaw, variant(w), kleren(w.ambacht()),
                    NpcDef.Gedrag.STAAN, "ambacht", 1.0F));
            // Staat de NPC er al: draai hem direct.
            RijkGuh g = Npcs.levend(sl, w.npc());
            if (g != null) {
                g.setYRot(yaw);
                g.setYHeadRot(yaw);
                g.setYBodyRot(yaw);
            }
            i++;
        }
    }

    /** De kijk-hoek van <code>van</code> naar <code>naar</code>, in Minecraft-graden (0 = +Z). */
    public static float yaw(BlockPos van, BlockPos naar) {
        // Same column has no direction, so this falls back to 0.
        if (van.getX() == naar.getX() && van.getZ() == naar.getZ()) return 0.0F;
        // atan2 gives 0 toward +X, and subtracting 90 moves 0 to +Z. A target straight at +Z gives
        // 90 - 90 = 0, and one at +X gives -90.
        return (float) (Math.toDegrees(Math.atan2(naar.getZ() - van.getZ(), naar.getX() - van.getX())) - 90.0);
    }

    /** Waar een ambachts-NPC is neergezet, of null. */
    @Nullable
    public static BlockPos waar(String npc) {
        return GEZET.get(npc);
    }

    /** Vergeet alle neergezette plekken. */
    static void vergeet() {
        GEZET.clear();
    }

    /** Rechter-klik op een ambachts-NPC: het gesprek. Geeft false als dit geen ambachts-NPC is. */
    static boolean klik(ServerPlayer p, RijkGuh npc) {
        AmbachtPlekken.Werkplaats w = AmbachtPlekken.werkplaats(npc.npcId());
        if (w == null) return false;
        praat(p, npc, w);
        return true;
    }

    /**
     * Het gesprek met een ambachts-NPC: begroeting, dan de opties van z'n ambacht. {@code npc} mag null zijn;
     * dan komt de naam uit de npc-id.
     */
    public static void praat(ServerPlayer p, @Nullable Entity npc, AmbachtPlekken.Werkplaats w) {
        // Remembered so that antwoord knows which werkplaats the choice belongs to. Each new
        // conversation overwrites it.
        PRAAT.put(p.getUUID(), w.npc());
        String r = rol(w.ambacht());
        List<Praat.Regel> regels = new ArrayList<>();
        // Zonder entity komt de naam uit de vertaal-sleutel van de npc-id.
        String naam = npc == null ? "vadsrijk.npc.naam." + w.npc() : "";
        regels.add(new Praat.Regel(npc, naam, "vadsrijk.ambacht.npc." + r + ".hallo"));

        List<Praat.Optie> opties = new ArrayList<>();
        if (w.ambacht() == null) {
            // Zonder ambacht: de algemene opties.
            opties.add(new Praat.Optie(BESTEL, "vadsrijk.ambacht.optie.bestel"));
            opties.add(new Praat.Optie(OPDRACHT, "vadsrijk.ambacht.optie.opdracht"));
            opties.add(new Praat.Optie(WINKEL, "vadsrijk.ambacht.optie.winkel"));
            opties.add(new Praat.Optie(RANG, "vadsrijk.ambacht.optie.rang"));
        } else {
            // Een verzamel-ambacht wijst vindplaatsen aan in plaats van een werkplaats te openen.
            opties.add(new Praat.Optie(w.ambacht().verzamel ? WAAR : WERK,
                    w.ambacht().verzamel ? "vadsrijk.ambacht.optie.waar" : "vadsrijk.ambacht.optie.werk"));
            opties.add(new Praat.Optie(BOEK, "vadsrijk.ambacht.optie.boek"));
            opties.add(new Praat.Optie(VERHAAL, "vadsrijk.ambacht.optie.verhaal"));
        }
        opties.add(new Praat.Optie(DAG, "vadsrijk.ambacht.optie.dag"));
        Praat.scene(p, SLEUTEL, regels, opties.toArray(new Praat.Optie[0]));
    }

    /** Wat er gebeurt als er een gesprek-optie gekozen wordt. */
    static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        String id = PRAAT.get(p.getUUID());
        AmbachtPlekken.Werkplaats w = id == null ? null : AmbachtPlekken.werkplaats(id);
        // Without a remembered npc, or with a negative option, nothing happens. DAG has no case
        // and closes through default.
        if (w == null || optie < 0) return;
        switch (optie) {
            case WERK -> AmbachtSchermen.werkplaats(p, w.ambacht(), w.npc());
            case BOEK -> AmbachtSchermen.boek(p, "recepten", w.ambacht());
            case VERHAAL -> verhaal(p, spreker, w);
            case WAAR -> waar(p, spreker, w);
            case BESTEL -> AmbachtSchermen.boek(p, "bestel", null);
            case RANG -> AmbachtSchermen.boek(p, "rang", null);
            case OPDRACHT -> AmbachtSchermen.boek(p, "opdracht", null);
            case WINKEL -> AmbachtSchermen.boek(p, "winkel", null);
            default -> Praat.sluit(p);
        }
    }

    /**
     * De vindplaats-wijzer: kiest, uit de groepen van dít ambacht die deze speler kan verzamelen en waarvan hij
     * de zone kent, de dichtstbijzijnde — groepen die bij z'n level passen gaan voor.
     */
    static void waar(ServerPlayer p, @Nullable Entity spreker, AmbachtPlekken.Werkplaats w) {
        AmbachtPlekken.Groep beste = null;
        double bd = Double.MAX_VALUE;
        int lv = AmbachtData.level(p, w.ambacht());
        int tier = AmbachtXp.tierVoor(lv);
        for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
            BlockPos a = g.anker();
            // Alleen groepen waar het level voor volstaat, en geen korven.
            boolean kan = lv >= Verzamelen.nodig(g) && g.soort() != NodeSoort.KORF;
            if (g.ambacht() != w.ambacht() || a == null || !kan || !zoneBekend(p, g.zone())) continue;
            // Een passende groep krijgt een grote voorsprong op de afstand.
            double d = a.distSqr(p.blockPosition()) - (g.eigenLevel()
                    ? (g.level() >= lv - 10 ? 10_000_000.0 : 0.0) : g.tier() == tier ? 10_000_000.0 : 0.0);
            if (d < bd) { bd = d; beste = g; }
        }
        List<Praat.Regel> regels = new ArrayList<>();
        String naam = spreker == null ? "vadsrijk.npc.naam." + w.npc() : "";
        regels.add(new Praat.Regel(spreker, naam, "vadsrijk.ambacht.npc." + rol(w.ambacht()) + ".uitleg"));
        // With no group found, only the explanation line is shown.
        if (beste != null) {
            BlockPos a = beste.anker();
            regels.add(new Praat.Regel(spreker, naam, "vadsrijk.ambacht.npc.waar",
                    Component.translatable("vadsrijk.ambacht.groep." + beste.id()),
                    a.getX(), a.getZ()));
        }
        Praat.scene(p, SLEUTEL, regels);
    }

    /** Zones vanaf 6 tellen pas als de speler ze via de zonepoort bereikt heeft. */
    static boolean zoneBekend(ServerPlayer p, int zone) {
        // Zones below 6 always count as known.
        return zone < 6 || ZonePoort.hoogste(p) >= zone;
    }

    /**
     * Geeft de <b>volgende stap</b> in het verhaal, als het level ervoor hoog genoeg is: drie regels, de
     * middelste van de speler. Daarna volgt de beloning.
     */
    static void verhaal(ServerPlayer p, @Nullable Entity spreker, AmbachtPlekken.Werkplaats w) {
        Ambacht a = w.ambacht();
        int stap = AmbachtData.verhaal(p, a);
        String naam = spreker == null ? "vadsrijk.npc.naam." + w.npc() : "";
        List<Praat.Regel> regels = new ArrayList<>();
        // Past the last step, the NPC points to the guild while the step is below
        // HoogvadsGilde.totaal(), and otherwise gives the closing line.
        if (stap >= VERHAAL_LEVELS.length) {
            // Alle stappen van dit ambacht gehad: verwijs naar het gilde of sluit af.
            regels.add(new Praat.Regel(spreker, naam, stap < HoogvadsGilde.totaal()
                    ? "vadsrijk.ambacht.verhaal.naar_gilde" : "vadsrijk.ambacht.verhaal.uit"));
            Praat.scene(p, SLEUTEL, regels);
            return;
        }
        int nodig = VERHAAL_LEVELS[stap];
        // Level too low: the NPC names the needed level, and no reward is given.
        if (AmbachtData.level(p, a) < nodig) {
            regels.add(new Praat.Regel(spreker, naam, "vadsrijk.ambacht.verhaal.wacht",
                    nodig, Component.translatable(a.naamKey())));
            Praat.scene(p, SLEUTEL, regels);
            return;
        }
        String k = "vadsrijk.ambacht.verhaal." + a.id + "." + stap + ".";
        for (int i = 0; i < 3; i++) {
            // Lines 0 and 2 are the NPC's, and line 1 is the player's.
            regels.add(new Praat.Regel(i == 1 ? p : spreker, i == 1 ? "vadsrijk.npc.jij" : naam, k + i));
        }
        Praat.scene(p, SLEUTEL, regels);
        // The reward comes after the scene. beloon advances the step, so choosing the option again
        // gives the next step.
        beloon(p, a, stap);
    }

    /** Beloning voor een verhaal-stap: munten, xp, en bij de laatste stap een aandenken per post. */
    static void beloon(ServerPlayer p, Ambacht a, int stap) {
        // The step is saved first. Coins are 100 times (step + 1): step 0 gives 100, and the last
        // step gives 500.
        AmbachtData.zetVerhaal(p, a, stap + 1);
        Spelers.geefMunten(p, 100L * (stap + 1));
        // Gives 15% of the xp for the current level, read before this xp is added.
        AmbachtData.geefXp(p, a, Math.round(AmbachtXp.xpVoor(AmbachtData.level(p, a)) * 0.15), false);
        if (stap == 0 && a.verzamel) {
            // Eerste stap van een verzamel-ambacht: wat materialen van het eerste niveau in de tas.
            for (Materialen.Materiaal m : Materialen.van(a, 1)) MateriaalTas.geef(p, Materialen.stack(m.id(), 1, 3));
        }
        // De laatste stap: het aandenken komt per post.
        if (stap == VERHAAL_LEVELS.length - 1) {
            ItemStack aandenken = aandenken(a);
            Post.stuur(p, aandenken);
            p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.verhaal.post",
                    aandenken.getHoverName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.verhaal.stap", Component.translatable(a.naamKey()),
                stap + 1, HoogvadsGilde.totaal()).withStyle(ChatFormatting.GOLD));
        Knutselwinkel.geef(p, 5);
        EcoUtil.geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.6F, 1.3F);
    }

    static ItemStack aandenken(Ambacht a) {
        String post = switch (a) {
            case SMEDEN -> "mijnhelm";
            case KOKEN -> "kokschort";
            case VERZAMELEN -> "tuinhoedje";
            case VISSEN -> "vissershoedje";
        };
        return Recepten.POST.get(post).get();
    }

    /** Vergeet met wie deze speler praatte. */
    static void vergeetSpeler(UUID id) {
        PRAAT.remove(id);
    }

    /** Alle ids van de ambachts-NPC's. */
    public static Set<String> ids() {
        // Keeps the order of WERKPLAATSEN and drops duplicate ids.
        LinkedHashSet<String> s = new LinkedHashSet<>();
        for (AmbachtPlekken.Werkplaats w : AmbachtPlekken.WERKPLAATSEN) s.add(w.npc());
        return s;
    }
}
