package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonBord;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcVolg;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalApi;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalPlekken;

/**
 * Zone-6 toren-raid · de HERAUT bij de poort en de WACHTZAALWACHTER in de
 * wachtzaal, de volg-regel naar de raid en de drie text-display-borden.
 */
public final class Z6RaidHeraut {

    /** De rol en de NPC-ids van beide wachters. */
    public static final String ROL = "z6raid_heraut";
    /**
     * Same string as ROL, so the gate herald's NPC id and the shared role key have one value.
     */
    public static final String BUITEN = "z6raid_heraut";
    public static final String ZAAL = "z6raid_zaalwachter";

    /** Titelkleuren van de borden. */
    static final int KLEUR_TOREN = 0xD9B8FF;
    static final int KLEUR_CIRKEL = 0xFFD86B;
    static final int KLEUR_UITGANG = 0xC9A8FF;

    private Z6RaidHeraut() {}

    /** De herautplek: naast de poort. */
    public static BlockPos herautBuiten() {
        BlockPos poort = Z6RaidPlekken.poort();
        // Example: a gate at (100, 64, 200) puts the herald at (96, 64, 202), four blocks west and
        // two south, on the gate's level.
        return poort.offset(-4, 0, 2);
    }

    /** De wachtzaalwachter: naast het midden van de wachtzaal. */
    public static BlockPos zaalwachter() {
        BlockPos zaal = Z6RaidPlekken.midden(0);
        // Floor 0 is the waiting hall; the keeper stands one block east and four south of its
        // middle.
        return zaal.offset(1, 0, 4);
    }

    /** Registreert beide NPC's, hun rol en de volg-regel (eenmalig). */
    private static boolean klaar;
    public static synchronized void init() {
        // Runs only once per class load. The flag is set before anything is registered, so a later
        // call never adds the NPCs or the follow rule twice.
        if (klaar) return;
        klaar = true;
        BlockPos buiten = herautBuiten();
        BlockPos zaal = zaalwachter();
        // Places are stored before the NpcDefs are added, under the same ids.
        NpcPlekken.NPC.put(BUITEN, buiten);
        NpcPlekken.NPC.put(ZAAL, zaal);

        // De heraut: goud, met ridderhelm en koningscape; hij staat stil.
        Npcs.voegToe(new NpcDef(BUITEN, buiten, 90f, GuhVariant.GOLDEN,
            List.of(GuhClothes.KNIGHT_HELMET, GuhClothes.ROYAL_CAPE),
            NpcDef.Gedrag.STAAN, ROL, 1.1f));
        // De wachtzaalwachter: een ijspluisje met de sterrenkijkersmuts en -cape.
        Npcs.voegToe(new NpcDef(ZAAL, zaal, 180f, GuhVariant.SNOW,
            List.of(GuhClothes.STERRENKIJKERSMUTS, GuhClothes.STERRENCAPE),
            NpcDef.Gedrag.STAAN, ROL, 1.0f));

        // Both NPCs carry ROL, so clicking either one runs leg.
        NpcRollen.koppel(ROL, Z6RaidHeraut::leg);
        // Volg-regel naar de raid voor wie er nog niet in zit.
        NpcVolg.EXTRA.add((Function<ServerPlayer, NpcPayloads.VolgRegel>) Z6RaidHeraut::volgRegel);
    }

    /** Klik op de heraut: vier regels uitleg, daarna of de wachtzaal vrij of
     *  bezet is (met groepsgrootte, verdieping en wachtrij). */
    public static void leg(ServerPlayer p) {
        // Keys .1 to .4 in order; only the first is gold.
        for (int i = 1; i <= 4; i++) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z6raid.heraut." + i)
                .withStyle(i == 1 ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE));
        }
        Z6Raid.Groep g = Z6Raid.groep();
        if (g == null) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z6raid.wachtzaal.vrij")
                .withStyle(ChatFormatting.GREEN));
        } else {
            // The floor is shown as at most 4, so a group past floor 4 still reads 4. The third
            // argument is the queue length.
            p.sendSystemMessage(Component.translatable("vadsrijk.z6raid.wachtzaal.bezet",
                g.n, Math.min(4, g.verdieping), Z6Raid.RIJ.size())
                .withStyle(ChatFormatting.GOLD));
        }
    }

    /** De volg-regel voor een speler in Vadsrijk met open toren: in de wachtzaal
     *  naar de startcirkel, elders in zone 6 naar de poort. */
    @Nullable
    static NpcPayloads.VolgRegel volgRegel(ServerPlayer speler) {
        // A null result means no follow rule. The order of checks only decides which cheap test
        // exits first.
        if (!Vadsrijk.in(speler) || !Z6VerhaalApi.torenOpen(speler)) return null;
        if (Z6VerhaalApi.ringelingVriend(speler)) return null;
        // Wie al in een groep zit, krijgt geen volg-regel.
        if (Z6Raid.inGroep(speler)) return null;
        // Floor 0 counts as the hall even if the zone-6 box check below would fail.
        boolean inZaal = Z6RaidPlekken.verdieping(speler.getX(), speler.getY(), speler.getZ()) == 0;
        if (!inZaal && !Z6VerhaalPlekken.zone6(speler.getX(), speler.getY(), speler.getZ())) return null;
        return volgRegel(inZaal);
    }

    /** De volg-regel zelf: in de zaal naar de startcirkel, anders naar de poort. */
    static NpcPayloads.VolgRegel volgRegel(boolean inZaal) {
        String k = "vadsrijk.z6raid.volg.";
        // start() is a Vec3, so it is turned into the block that contains it.
        BlockPos doel = inZaal ? BlockPos.containing(Z6RaidPlekken.start())
            : Z6RaidPlekken.poort();
        return new NpcPayloads.VolgRegel("z6raid", false,
            Component.translatable(k + "titel"),
            Component.translatable(k + (inZaal ? "wat.zaal" : "wat.poort")),
            Component.translatable(k + (inZaal ? "waar.zaal" : "waar.poort")),
            Optional.of(Component.translatable(k + "extra")), Optional.of(doel));
    }

    /** Een bord: titel en een optionele regel eronder. */
    private record Bord(String id, Vec3 plek, Component naam, Component onder) {}

    /** Drie borden — bij de poort, op de cirkel en bij de uitgang — dus poort.1+2
     *  samen op één bord. */
    private static List<Bord> borden() {
        BlockPos poort = Z6RaidPlekken.poort();
        Vec3 cirkel = Z6RaidPlekken.start();
        BlockPos wijzer = Z6RaidPlekken.uitgang();
        String k = "vadsrijk.z6raid.bord.";
        return List.of(
            new Bord("poort",
                new Vec3(poort.getX() + 2.5, poort.getY() + 6.3, poort.getZ() + 0.5),
                naam(k + "poort.titel", KLEUR_TOREN),
                Component.translatable(k + "poort.1").append(" · ")
                    .append(Component.translatable(k + "poort.2")).withStyle(ChatFormatting.WHITE)),
            new Bord("cirkel", cirkel.add(0, 3.0, 0),
                naam(k + "cirkel.titel", KLEUR_CIRKEL),
                Component.translatable(k + "cirkel.1").withStyle(ChatFormatting.WHITE)),
            new Bord("uitgang", Vec3.atBottomCenterOf(wijzer).add(0, 3.0, 0),
                naam(k + "uitgang.titel", KLEUR_UITGANG),
                null));
    }

    private static Component naam(String key, int kleur) {
        return Component.translatable(key).withStyle(
            (UnaryOperator<Style>)
                s -> s.withBold(true).withColor(kleur));
    }

    static void tick(ServerLevel level, long tijd) {
        // Runs only on ticks that are a multiple of 100; all other ticks return at once.
        if (tijd % 100L != 0L) return;
        for (Bord b : borden()) houd(level, b, true);
    }

    /** Zet een bord neer of houdt het op zijn plek: alleen bij geladen chunk, (met
     *  {@code wacht}) een klare Dubbel-kast, en een speler binnen 48 blokken. */
    /** @return 1 als het bord er nu IS (toen dit geteld werd). */
    static int houd(ServerLevel level, Bord bord, boolean wacht) {
        // Returns 0 and leaves nothing changed when the chunk is unloaded, when wacht is set and
        // the Dubbel cabinet is not ready, or when no player is near.
        BlockPos rond = BlockPos.containing(bord.plek());
        if (!level.hasChunkAt(rond)) return 0;
        if (wacht && !Dubbel.klaar(level, rond)) return 0;
        // Niemand in de buurt: niets doen.
        if (level.players().stream().noneMatch(
                sp -> sp.position().distanceToSqr(bord.plek()) < 48 * 48)) return 0;
        // Oude displays met de plek-tag van dit bord eruit.
        for (Display.TextDisplay oud : level.getEntitiesOfClass(
                Display.TextDisplay.class,
                new AABB(rond).inflate(3.0),
                e -> e.entityTags().contains(TAG + "_" + bord.id()))) {
            // Only displays within 3 blocks that carry the per-sign tag TAG_id, such as
            // guhs_z6raid_bord_poort, are removed.
            oud.discard();
        }
        Component[] regels = bord.onder() == null ? new Component[]{bord.naam()}
            : new Component[]{bord.naam(), bord.onder()};
        for (int i = 0; i < regels.length; i++) {
            // Met een regel eronder komt de titel iets hoger te staan.
            double hoogte = bord.onder() != null && i == 0
                ? bord.plek().y + 0.32 : bord.plek().y;
            Vec3 positie = new Vec3(bord.plek().x, hoogte, bord.plek().z);
            // One slot per line, such as z6raidbord:poort:0 for the title and :1 for the subline.
            String slot = "z6raidbord:" + bord.id() + ":" + i;
            Entity bestaand = Dubbel.zoek(level, slot);
            // 0.04 is 0.2 squared. A display within 0.2 blocks is kept; one farther off is
            // discarded and made again.
            if (bestaand != null && bestaand.position().distanceToSqr(positie) < 0.04) continue;
            if (bestaand != null) bestaand.discard();
            Display.TextDisplay bord2 = DungeonBord.maak(
                level, positie, regels[i], i == 0 ? 1.7f : 0.95f, slot);
            if (bord2 != null) {
                bord2.addTag(TAG);
            }
        }
        return 1;
    }

    /** Zet alle borden neer zonder op de Dubbel-kast te wachten. Geeft het aantal
     *  dat er nu staat terug. */
    static int houdAlles(ServerLevel level) {
        int staan = 0;
        // Each sign adds 0 or 1, so the total is 0 to 3.
        for (Bord b : borden()) staan += houd(level, b, false);
        return staan;
    }

    /** Het aantal borden dat er nu hangt (voor de verificatie). */
    static int telBorden(ServerLevel level) {
        int n = 0;
        for (Bord b : borden()) {
            // A sign counts once if any display within 2 blocks has both TAG and the dungeon-sign
            // tag; the total is 0 to 3.
            List<Display.TextDisplay> tekst = level.getEntitiesOfClass(
                Display.TextDisplay.class,
                new AABB(BlockPos.containing(b.plek())).inflate(2.0),
                e -> e.entityTags().contains(TAG) && e.entityTags().contains("guhs_vr_dungeonbord"));
            if (!tekst.isEmpty()) n++;
        }
        return n;
    }

    /** De tag op alle raidborden. */
    static final String TAG = "guhs_z6raid_bord";

}
