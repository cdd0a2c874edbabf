package nl.qualero.guhs.feature.beverbeek;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.feature.safari.SafariFeature;
import nl.qualero.guhs.feature.safari.bus.Busstation;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De ranger van de Beverbeek: vertelt weetjes over bevers, legt het aaien uit, wijst de weg naar
 * het dichtstbijzijnde busstation en houdt een aaibever bij zijn post.
 */
public final class BeverbeekRanger implements NpcRole {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final BeverbeekRanger ROL = new BeverbeekRanger();

    /** Hoeveel weetjes de ranger paraat heeft (en hoeveel vertaalsleutels erbij horen). */
    public static final int FEITJES = 8;
    /** Hoe ver de bever blijft rondscharrelen van de post. */
    public static final int STRAAL = 7;
    /** Elke hoeveel ticks de ranger naar zijn bever kijkt. */
    private static final int ELKE = 100;

    private static final String T = "gui.guhs.beverbeek.ranger.";

    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer speler) {
        Praat.open(speler, npc, null, T + "hallo", new Object[0], opties());
    }

    /**
     * The option numbers come back as the optie argument to antwoord: 1 facts, 2 petting, 3 bus, 4
     * back to the greeting, 9 close.
     */
    private static Praat.Optie[] opties() {
        return new Praat.Optie[] {
            new Praat.Optie(1, T + "optie.bevers"),
            new Praat.Optie(2, T + "optie.aaien"),
            new Praat.Optie(3, T + "optie.bus"),
            new Praat.Optie(9, T + "optie.doei") };
    }

    @Override
    public void antwoord(GuhNpcEntity npc, ServerPlayer speler, int optie) {
        switch (optie) {
            // This picks one of the keys feit.0 to feit.(FEITJES-1). Choosing option 1 again draws
            // a new random fact.
            case 1 -> Praat.open(speler, npc, null, T + "feit." + npc.getRandom().nextInt(FEITJES),
                    new Object[0], new Praat.Optie(1, T + "optie.nog"),
                    new Praat.Optie(4, T + "optie.terug"),
                    new Praat.Optie(9, T + "optie.doei"));
            case 2 -> Praat.open(speler, npc, null, T + "aaien", new Object[0],
                    new Praat.Optie(4, T + "optie.terug"),
                    new Praat.Optie(9, T + "optie.doei"));
            case 3 -> bus(npc, speler);
            case 4 -> talk(npc, speler);
            case 9 -> Praat.sluit(speler);
            // Unknown option numbers do nothing.
            default -> { }
        }
    }

    private static void bus(GuhNpcEntity npc, ServerPlayer speler) {
        // Outside a ServerLevel no station is looked up, so the player gets the generic bus text.
        BlockPos halte = npc.level() instanceof ServerLevel server
                ? Busstation.dichtstbij(server, npc.blockPosition()) : null;
        Praat.Optie terug = new Praat.Optie(4, T + "optie.terug");
        Praat.Optie doei = new Praat.Optie(9, T + "optie.doei");
        if (halte == null) {
            Praat.open(speler, npc, null, T + "bus", new Object[0], terug, doei);
            return;
        }
        double dx = halte.getX() - npc.getX();
        double dz = halte.getZ() - npc.getZ();
        // Rounded to the nearest 100 blocks: 230 becomes 200 and 260 becomes 300. The max below
        // makes a station 40 blocks away read as 100, not 0.
        long afstand = Math.round(Math.hypot(dx, dz) / 100.0) * 100;
        Praat.open(speler, npc, null, T + "bus.richting",
                new Object[] {
                        Math.max(100, afstand),
                        Component.translatable(T + "richting." + richting(dx, dz)) },
                terug, doei);
    }

    /**
     * De vertaalsleutel-naam van de windrichting van {@code (dx, dz)} vanaf de ranger. In
     * Minecraft ligt het noorden in -z, dus zuid is +z.
     */
    public static String richting(double dx, double dz) {
        String[] acht = {
                "zuid", "zuidwest", "west", "noordwest", "noord", "noordoost", "oost", "zuidoost" };
        // The angle is 0 for +z (south) and 90 for -x (west). For example dx = -1, dz = 0 gives
        // atan2(1, 0) = 90°, which is index 2, "west".
        double hoek = Math.toDegrees(Math.atan2(-dx, dz));
        // floorMod folds negative angles into 0..7. For example -90° (east) gives -2, which
        // becomes 6, "oost". Both +180° and -180° map to 4, "noord".
        return acht[Math.floorMod((int) Math.round(hoek / 45.0), 8)];
    }

    /** Zorgt elke 5 seconden dat er een bever bij de ranger is. */
    @Override
    public void tick(GuhNpcEntity npc) {
        // Adding the entity id spreads rangers over different ticks. ELKE of 100 ticks is 5
        // seconds at 20 ticks per second.
        if (npc.level() instanceof ServerLevel server
                && (server.getGameTime() + npc.getId()) % ELKE == 0) {
            zorgVoorBever(server, npc.blockPosition());
        }
    }

    /**
     * Zorgt dat er precies één aaibever bij de post is: extra bevers verdwijnen, en is er geen,
     * dan komt er een nieuwe.
     */
    public static SafariDier zorgVoorBever(ServerLevel server, BlockPos post) {
        // The search box reaches 16 blocks sideways and 8 up or down from the post, and finds only
        // tagged beavers. The lookup's order decides which beaver is kept.
        List<SafariDier> hier = server.getEntitiesOfClass(SafariDier.class,
                new AABB(post).inflate(16.0, 8.0, 16.0), Aaibever::is);
        for (int i = 1; i < hier.size(); i++) {
            hier.get(i).discard();
        }
        if (!hier.isEmpty()) {
            return hier.get(0);
        }

        SafariDier bever = SafariFeature.DIER.get().create(server, EntitySpawnReason.STRUCTURE);
        // Returns null when the entity can't be created; callers must allow for that.
        if (bever == null) {
            return null;
        }
        // The beaver spawns 2 blocks off the post on both axes, on the surface, ignoring leaves.
        int x = post.getX() + 2;
        int z = post.getZ() + 2;
        int y = server.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        bever.zet("bever", "vrouw", post, STRAAL, -1, -1, 0);
        bever.snapTo(x + 0.5, y, z + 0.5, server.getRandom().nextFloat() * 360, 0);
        // de tag waaraan Aaibever deze bever herkent
        bever.addTag("guhs_aaibever");
        server.addFreshEntity(bever);
        return bever;
    }

    private BeverbeekRanger() {
    }
}
