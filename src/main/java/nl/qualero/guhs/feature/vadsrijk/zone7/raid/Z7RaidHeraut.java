/*
 * Sets up the raid's two standing NPCs (a herald by the gate and a warden in the waiting hall),
 * ties their shared role to a spoken explanation and adds a follow-line provider, all once through
 * init. The follow line appears only for Vadsrijk players who have seen the raid open, have not
 * cleared it and are not in a group. A separate tick path keeps three floating text boards at the
 * gate, the start circle and the exit. Each board line is a TextDisplay found by a fixed key and
 * replaced when it is missing or has moved.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcVolg;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;

/**
 * De heraut bij de poort en de zaalwachter in de wachtzaal van de raid,
 * plus de volgregel en de zwevende borden rond de raid.
 */
public final class Z7RaidHeraut {
    /**
     * Both NPC definitions use this role, so talking to either NPC runs leg; the string equals
     * BUITEN's id.
     */
    public static final String ROL = "z7raid_heraut";
    public static final String BUITEN = "z7raid_heraut";
    public static final String ZAAL = "z7raid_zaalwachter";

    /**
     * Guards init so the NPCs, role link and follow rule are registered only once.
     */
    private static boolean klaar;

    private Z7RaidHeraut() {}

    /**
     * Five blocks east, two up and two north (negative z) of the gate block.
     */
    public static BlockPos herautBuiten() { return Z7RaidPlekken.poort().offset(5, 2, -2); }
    public static BlockPos zaalwachter() {
        return Z7RaidPlekken.midden(0).offset(1, 0, 4);
    }

    /**
     * Positions are read here once and stored in NpcPlekken and NpcDef, so later changes in
     * Z7RaidPlekken do not move the NPCs.
     */
    public static synchronized void init() {
        if (klaar) return;
        klaar = true;
        BlockPos b = herautBuiten();
        BlockPos z = zaalwachter();
        NpcPlekken.NPC.put(BUITEN, b);
        NpcPlekken.NPC.put(ZAAL, z);
        // The herald uses the NORMAL variant at scale 1.05; the warden below uses SNOW at 1.0;
        // both stand still.
        Npcs.voegToe(new NpcDef(BUITEN, b, 180f, GuhVariant.NORMAL,
                List.of(GuhClothes.KERMIS_HOED, GuhClothes.MONOCLE, GuhClothes.KERMIS_JASJE),
                NpcDef.Gedrag.STAAN, ROL, 1.05f));
        Npcs.voegToe(new NpcDef(ZAAL, z, 180f, GuhVariant.SNOW,
                List.of(GuhClothes.POLICE_CAP, GuhClothes.BLACK_BOWTIE),
                NpcDef.Gedrag.STAAN, ROL, 1.0f));
        NpcRollen.koppel(ROL, Z7RaidHeraut::leg);
        NpcVolg.EXTRA.add(Z7RaidHeraut::volgRegel);
    }

    /**
     * Volgregel voor spelers die de raid open hebben maar nog niet gehaald
     * hebben en niet in een groep zitten: in de wachtzaal wijst hij naar de
     * startcirkel, op de tegels naar de poort.
     */
    @Nullable
    static NpcPayloads.VolgRegel volgRegel(ServerPlayer p) {
        // Returns null when any condition fails, which leaves this rule silent for that player.
        if (!Vadsrijk.in(p) || !Spelers.data(p).gezien.contains("z7raid:open")
                || Spelers.data(p).extra("z7raid").getBooleanOr("clear", false)
                || Z7Raid.inGroep(p)) return null;
        // Floor 0 of the raid is the waiting hall; anywhere else the player must be on the tiles
        // to get the gate rule.
        boolean zaal = Z7RaidPlekken.verdieping(p.getX(), p.getY(), p.getZ()) == 0;
        if (!zaal && !Z7WereldPlekken.inTegels(p.getX(), p.getZ())) return null;
        return volgRegel(zaal);
    }

    /** De volgregel voor de wachtzaal of voor de poort. */
    static NpcPayloads.VolgRegel volgRegel(boolean zaal) {
        String k = "vadsrijk.z7raid.volg.";
        // start() is a Vec3, so containing floors it to its block; the gate target lies three
        // blocks north of the gate.
        BlockPos doel = zaal
                ? BlockPos.containing(Z7RaidPlekken.start())
                : Z7RaidPlekken.poort().north(3);
        // Keys are built from the prefix, so for the hall "wat" becomes
        // "vadsrijk.z7raid.volg.wat.zaal".
        return new NpcPayloads.VolgRegel("z7raid",
                false,
                Component.translatable(k + "titel"),
                Component.translatable(k + (zaal ? "wat.zaal" : "wat.poort")),
                Component.translatable(k + (zaal ? "waar.zaal" : "waar.poort")),
                Optional.of(Component.translatable(k + "extra")),
                Optional.of(doel));
    }

    /** Uitleg van de heraut, daarna of de raid dicht, vrij of bezet is. */
    public static void leg(ServerPlayer p) {
        for (int i = 1; i <= 4; i++)
            p.sendSystemMessage(Component.translatable("vadsrijk.z7raid.heraut." + i)
                    .withStyle(i == 1 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        // A closed raid ends the talk here, without group status.
        if (!Z7Raid.open(p)) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z7raid.heraut.dicht")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        Z7Raid.Groep g = Z7Raid.groep();
        // With a group, the message shows its size, its floor capped at 3 (floor 4 is shown as 3)
        // and the queue length.
        p.sendSystemMessage(g == null
                ? Component.translatable("vadsrijk.z7raid.wachtzaal.vrij").withStyle(ChatFormatting.GREEN)
                : Component.translatable("vadsrijk.z7raid.wachtzaal.bezet",
                g.n, Math.min(3, g.verdieping), Z7Raid.RIJ.size()).withStyle(ChatFormatting.GOLD));
    }

    // --- De borden ---------------------------------------------------------

    static final String TAG = "guhs_z7raid_bord";
    /**
     * Plain RGB colours for the board titles.
     */
    static final int KLEUR_TOREN = 0xC8C8D8;
    static final int KLEUR_CIRKEL = 0xF2A65A;
    static final int KLEUR_UITGANG = 0xFF9AD8;

    private record Bord(String id, Vec3 plek, Component naam, @Nullable Component onder) {}

    /**
     * Boards are rebuilt from the current positions on every call; the gate board floats 7.3
     * blocks up, centred on the block and 3.5 blocks north.
     */
    private static List<Bord> borden() {
        BlockPos d = Z7RaidPlekken.poort();
        Vec3 c = Z7RaidPlekken.start();
        BlockPos u = Z7RaidPlekken.uitgang();
        String k = "vadsrijk.z7raid.bord.";
        return List.of(
                new Bord("poort", new Vec3(d.getX() + 0.5, d.getY() + 7.3, d.getZ() - 3.5),
                        naam(k + "poort.titel", KLEUR_TOREN),
                        Component.translatable(k + "poort.1").append(" · ")
                                .append(Component.translatable(k + "poort.2"))
                                .withStyle(ChatFormatting.WHITE)),
                new Bord("cirkel", c.add(0, 3.0, 0),
                        naam(k + "cirkel.titel", KLEUR_CIRKEL),
                        Component.translatable(k + "cirkel.1").withStyle(ChatFormatting.WHITE)),
                new Bord("uitgang", Vec3.atBottomCenterOf(u).add(0, 3.0, 0),
                        naam(k + "uitgang.titel", KLEUR_UITGANG), null));
    }

    private static Component naam(String key, int kleur) {
        return Component.translatable(key).withStyle(s -> s.withBold(true).withColor(kleur));
    }

    /**
     * Runs only on ticks that are a multiple of 100, so nu 200 runs and nu 250 does not.
     */
    static void tick(ServerLevel sl, long nu) {
        // Eens per 100 ticks.
        if ((nu % 100L) != 0L) return;
        for (Bord b : borden()) houd(sl, b, true);
    }

    /**
     * Returns 1 when the board was checked and kept or placed, 0 when skipped for an unloaded
     * chunk, Dubbel.klaar failing while wacht is set, or no player within 48 blocks (squared
     * 2304).
     */
    static int houd(ServerLevel sl, Bord b, boolean wacht) {
        BlockPos bp = BlockPos.containing(b.plek());
        if (!sl.hasChunkAt(bp)) return 0;
        if (wacht && !Dubbel.klaar(sl, bp)) return 0;
        // Alleen als er een speler binnen 48 blokken is.
        if (sl.players().stream().noneMatch(sp -> sp.position().distanceToSqr(b.plek()) < 48 * 48)) return 0;

        // A board has one line, or two when it has a subtitle.
        Component[] regels = b.onder() == null
                ? new Component[]{b.naam()} : new Component[]{b.naam(), b.onder()};
        for (int i = 0; i < regels.length; i++) {
            // With a subtitle, the title is lifted 0.32 so it sits above the second line.
            Vec3 p = (b.onder() != null && i == 0) ? b.plek().add(0, 0.32, 0) : b.plek();
            // One key per board and line, for example "z7raidbord:cirkel:0".
            String sleutel = "z7raidbord:" + b.id() + ":" + i;
            Entity e = Dubbel.zoek(sl, sleutel);
            // A squared distance under 0.04 means within 0.2 blocks, so the existing display is
            // kept.
            if (e != null && e.position().distanceToSqr(p) < 0.04) continue;
            // A display that has drifted is removed and a new one made; titles use scale 1.7,
            // subtitles 0.95.
            if (e != null) e.discard();
            Display.TextDisplay kop = DungeonBord.maak(sl, p, regels[i], i == 0 ? 1.7f : 0.95f, sleutel);
            // maak can return null; the tag is what telBorden searches for.
            if (kop != null) kop.addTag(TAG);
        }
        return 1;
    }

    /** Zet alle borden neer zonder op Dubbel te wachten; geeft het aantal geplaatste borden. */
    static int houdAlles(ServerLevel sl) {
        // Counts boards, not lines; a board still needs a loaded chunk and a nearby player.
        int n = 0;
        for (Bord b : borden()) n += houd(sl, b, false);
        return n;
    }

    static int telBorden(ServerLevel sl) {
        int n = 0;
        // A board counts once if at least one TextDisplay with both tags lies within two blocks of
        // its block, so the result is 0 to 3.
        for (Bord b : borden()) n += sl.getEntitiesOfClass(Display.TextDisplay.class,
                new AABB(BlockPos.containing(b.plek())).inflate(2),
                e -> e.entityTags().contains(TAG) && e.entityTags().contains("guhs_vr_dungeonbord")).isEmpty() ? 0 : 1;
        return n;
    }
}
