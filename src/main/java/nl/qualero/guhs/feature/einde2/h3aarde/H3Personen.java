/*
 * Each call of tik brings one player's city people in line with the story step: two followers at
 * step 9, Miroh on the hill at step 12, Miroh at tea once the finale is done and the player is
 * within 48 blocks of the miroh marker, and the camp actor is removed every time. All actors are
 * created and looked up by name through H3Acteurs, so a person that already exists is not spawned
 * again. Followers are moved on every call toward points behind the player.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/** Plaatst en verwijdert de personen in de stad, afhankelijk van de stap. */
public final class H3Personen {

    /** Afstand waarop de volgers achter de speler lopen. */
    public static final double VOLG_AFSTAND = 7.5;

    private H3Personen() {}

    static void tik(ServerPlayer p, E2H3Aarde.Stad stad, int stap) {
        // Outside step 9 the followers are removed.
        if (stap == 9) volgers(p, stad);
        else H3Acteurs.wegAlle(p, "volger");
        zet(p, stad, "miroh_heuvel", stap == 12,
                GuhNpcEntity.Kind.OOM_MIROH, "lu_ten_miroh", 90);
        H3Acteurs.weg(p, "toph_kamp");
        // Thee met Miroh na de finale, als de speler in de buurt is
        boolean thee = E2Verhaal.finaleKlaar(p) && stad.bij(p, "miroh", 48.0);
        // Placed at the miroh marker but with the miroh_thee role and actor name.
        zetOp(p, stad, "miroh_thee", thee, GuhNpcEntity.Kind.OOM_MIROH, "miroh", "miroh_thee", 180);
    }

    private static void zet(ServerPlayer p, E2H3Aarde.Stad stad, String naam, boolean wil,
                            GuhNpcEntity.Kind kind, String plek, float yaw) {
        // The marker name doubles as the role.
        zetOp(p, stad, naam, wil, kind, plek, plek, yaw);
    }

    private static void zetOp(ServerPlayer p, E2H3Aarde.Stad stad, String naam, boolean wil,
                              GuhNpcEntity.Kind kind, String plek, String rol, float yaw) {
        // Unwanted people are removed; wanted ones spawn only if their marker exists and no actor
        // of that name is present, so repeated calls never move them.
        if (!wil) {
            H3Acteurs.weg(p, naam);
            return;
        }
        Vec3 waar = stad.voet(plek);
        if (waar == null || H3Acteurs.van(p, naam) != null) return;
        H3Acteurs.npc(p, naam, kind, stad.level(), waar, yaw, "ba_sing_guh/" + rol, false);
    }

    /**
     * A spot is free when its block and the one above have no collision shape and the block below
     * has one: two blocks of room over solid floor.
     */
    private static boolean vrij(E2H3Aarde.Stad stad, Vec3 waar) {
        BlockPos b = BlockPos.containing(waar);
        ServerLevel level = stad.level();
        return level.getBlockState(b).getCollisionShape(level, b).isEmpty()
                && level.getBlockState(b.above()).getCollisionShape(level, b.above()).isEmpty()
                && !level.getBlockState(b.below()).getCollisionShape(level, b.below()).isEmpty();
    }

    /**
     * Twee volgers lopen achter de speler aan zolang die in de stad is;
     * daarbuiten verdwijnen ze.
     */
    private static void volgers(ServerPlayer p, E2H3Aarde.Stad stad) {
        if (!stad.doos(0.0).contains(p.position())) {
            H3Acteurs.wegAlle(p, "volger");
            return;
        }
        // "Achter ons" is tegen de kijkrichting in; zijwaarts alternerend
        Vec3 achter = Vec3.directionFromRotation(0, p.getYRot()).scale(-1);
        // Rotating achter 90 degrees in the horizontal plane gives the side direction.
        Vec3 zij = new Vec3(-achter.z, 0, achter.x);
        for (int i = 0; i < 2; i++) {
            String naam = "volger_" + i;
            // Follower 0 aims 7.5 blocks back and 1.5 to one side, follower 1 aims 9.0 back and
            // 1.5 to the other.
            Vec3 doel = p.position().add(achter.scale(VOLG_AFSTAND + i * 1.5))
                    .add(zij.scale(i == 0 ? 1.5 : -1.5));
            // Targets use the player's feet height.
            doel = new Vec3(doel.x, p.getY(), doel.z);
            Entity e = H3Acteurs.van(p, naam);
            if (e == null) {
                GuhNpcEntity npc = H3Acteurs.npc(p, naam, GuhNpcEntity.Kind.DAI_LI_MIKA,
                        stad.level(), doel, p.getYRot(), "ba_sing_guh/volger", true);
                // A new follower plays its appearance and is not moved until the next call.
                if (npc != null) npc.speel("verschijn");
                continue;
            }
            Vec3 nu = e.position();
            double ver = nu.distanceTo(p.position());
            // Heel ver: direct naar het doel; wat verder: een stuk ernaartoe
            Vec3 naar = ver > 30 ? doel : ver > 8 ? nu.add(doel.subtract(nu).scale(0.35)) : null;
            // Freedom is checked at naar, but the follower is placed at the player's height.
            if (naar != null && vrij(stad, naar)) {
                e.teleportTo(naar.x, doel.y, naar.z);
            }
            // Kijk naar de speler
            float yaw = Cutscene.yawVan(p.position().subtract(e.position()));
            e.setYRot(yaw);
            e.setYHeadRot(yaw);
            if (e instanceof GuhNpcEntity npc) npc.setYBodyRot(yaw);
        }
    }
}
