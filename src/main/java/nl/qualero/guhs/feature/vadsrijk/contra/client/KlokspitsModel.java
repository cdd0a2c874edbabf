/*
 * Builds the voxel meshes of the parade figures once in bouw, which must run before teken uses
 * them. Each frame, teken draws the gold track and then six figures. While the parade time lies in
 * [0, DUUR) and the state is not stil, the figures circle the track with bobbing bodies, turning
 * heads, swinging props and a halo. At any other time they stand in a row with dark eyes. On each
 * tick, tik plays a chime melody and spawns note particles, and it does so only inside the same
 * time window.
 */
package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone7.stad.client.StadClient;

/** De klokspits: musici die tijdens de parade in een kring over een spoor lopen. */
final class KlokspitsModel extends Model {

  /**
   * Radius, in model units, of the circle the walking figures follow.
   */
  static final float SPOOR_R = 4F;
  /**
   * Length of the walking window in parade time; teken also eases in over its first 2 units and
   * out over its last 2.
   */
  static final float DUUR = 22F;
  /** Aantal musici. */
  private static final int POPJES = 6;

  private Mesh spoor;
  private Mesh lijf;
  private Mesh kop;
  private Mesh ogen;
  private Mesh ogenUit;
  private Mesh trom;
  private Mesh bel;
  private Mesh vlag;

  @Override
  void bouw() {
    // Spoor: ring van goudblokken die de kring van de opstelling aangeeft.
    var sp = vox();
    sp.ringY(0, 0, 0.0, 0.0, 6.8, 9.2, GOUD);
    spoor = Mesh.bouwer().voxels(sp, 0.5F, 0, 1, 0).klaar();

    // Musikant: romp en kop.
    var l = vox();
    l.blok(-1, 0, -1, 1, 2, 1, CUB).blok(-1, 0, -1, 1, 0, 1, CU).zet(0, 1, 2, GOUD);
    // Scale 0.5·0.5 = 0.25; the half-voxel pivot on x and z centres a voxel at 0 on the origin (0
    // to 1 becomes -0.125 to 0.125).
    lijf = Mesh.bouwer().voxels(l, 0.5F * 0.5F, 0.5F, 0, 0.5F).klaar();
    var k = vox();
    k.blok(-2, 0, -2, 2, 3, 2, ROZE)
        .zet(-2, 4, 0, ROZE)
        .zet(2, 4, 0, ROZE); // staande oortjes
    kop = Mesh.bouwer().voxels(k, 0.5F * 0.5F, 0.5F, 0, 0.5F).klaar();
    // Twee varianten van de ogen: tijdens de parade lichten ze vol op, stilstaand zijn ze zwart.
    // `teken` kiest welke getekend wordt.
    var o = vox();
    o.zet(-1, 2, 3, OOG).zet(1, 2, 3, OOG);
    ogen = Mesh.bouwer().voxels(o, 0.5F * 0.5F, 0.5F, 0, 0.5F).klaar();
    var ou = vox();
    ou.zet(-1, 2, 3, ZWART).zet(1, 2, 3, ZWART);
    ogenUit = Mesh.bouwer().voxels(ou, 0.5F * 0.5F, 0.5F, 0, 0.5F).klaar();
    var tr = vox();
    tr.ringZ(0, 1, 0.0, 0.0, 0.0, 1.6, ROZE_BETON);
    trom = Mesh.bouwer().voxels(tr, 0.5F * 0.5F, 0.5F, 0.5F, 0.5F).klaar();
    var b = vox();
    b.blok(-1, 0, -1, 1, 1, 1, GOUD)
        .zet(0, 2, 0, GOUD); // klepel-knopje bovenop
    bel = Mesh.bouwer().voxels(b, 0.5F * 0.5F, 0.5F, 0, 0.5F).klaar();
    var v = vox();
    v.blok(0, 0, 0, 0, 6, 0, DONKER).blok(1, 4, 0, 3, 6, 0, MAGENTA); // spandoekje
    vlag = Mesh.bouwer().voxels(v, 0.5F * 0.5F, 0.5F, 0, 0.5F).klaar();
  }

  @Override
  void teken(Tekenaar r, Staat s) {
    r.push().zet(0, -0.5F, 0).deel(spoor).pop();
    // A stil state forces p to -1, so loopt is false and the figures stand in their row.
    float p = s.stil ? -1 : StadClient.paradeTijd(0);
    boolean loopt = p >= 0 && p < DUUR;
    for (int i = 0; i < POPJES; i++) {
      float bob = 0;
      float x;
      float z;
      float yaw;
      if (loopt) {
        // Easing factor: at p = 1 it is min(1, 0.5)·min(1, 10.5) = 0.5, and at p = 11 it is 1.
        float f = Math.min(1, p / 2) * Math.min(1, (DUUR - p) / 2);
        // Figures sit 60 degrees apart (2π/6), and π/2 puts figure 0 at x = 0, z = 4 when p = 0.
        // The turning term is scaled by f, so at p = 1 the ring has turned 0.225 rad instead of
        // 0.45.
        double a = 2 * Math.PI * i / POPJES + p * 0.45 * f + Math.PI / 2;
        x = SPOOR_R * (float) Math.cos(a);
        z = SPOOR_R * (float) Math.sin(a);
        yaw = (float) Math.toDegrees(a);
        // Bob stays between 0 and 0.25; adding i keeps the figures out of step with each other.
        bob = (float) Math.abs(Math.sin(p * 6 + i)) * 0.25F;
      } else {
        // Standing row: x runs from -2.5 to 2.5 for i = 0..5, all at z = -3.7.
        x = -2.5F + i;
        z = -3.7F;
        yaw = 0;
      }
      r.push().zet(x, bob, z).draaiY(-yaw);
      r.deel(lijf);
      // Head transform nests inside the figure's, so it inherits position and yaw and adds a swing
      // of up to ±25 degrees.
      r.push()
          .zet(0, 0.75F, 0)
          .draaiY(loopt ? (float) Math.sin(p * 3 + i) * 25 : 0); // hoofd kijkt rond
      r.deel(kop);
      // 0xF000F0 unpacks in Mesh.teken to block light 15 and sky light 15, so the lit eyes are
      // fully bright; the dark eyes take r.licht instead.
      r.deel(loopt ? ogen : ogenUit, loopt ? 0xF000F0 : r.licht, -1);
      r.pop();
      // Arm swing runs up to ±40 degrees; the drum uses 0.3 of it (±12) and the flags use 0.5
      // (±20).
      float arm = loopt ? (float) Math.sin(p * 9 + i) * 40 : 0;
      // Only figures 0, 2, 4 and 5 carry a prop; figures 1 and 3 carry none.
      switch (i) {
        case 0 -> r.push().zet(0, 0.4F, 0.55F).draaiX(arm * 0.3F).deel(trom).pop();
        case 2 ->
            r
                .push()
                .zet(0.45F, 0.5F + (loopt ? Math.abs((float) Math.sin(p * 4)) * 0.2F : 0), 0)
                .deel(bel)
                .pop();
        case 4, 5 -> r.push().zet(0.4F, 0.2F, 0).draaiZ(arm * 0.5F).deel(vlag).pop();
      }
      // Closes the push at the start of the figure; every inner push pops itself, so the stack is
      // balanced again for the next figure.
      r.pop(); // musikant
      // Halo is placed at the unrotated x, z, raised above the head together with the bob.
      if (loopt && r.dichtbij(64)) {
        r.halo(x, 1.4F + bob, z, 0.5F, alfa(0xFFFF5FC8, 0.4F));
      }
    }
  }

  @Override
  void tik(Staat s, ClientLevel w) {
    // Unlike teken, tik does not consult s.stil here.
    float p = StadClient.paradeTijd(0);
    if (p < 0 || p >= DUUR) {
      return;
    }
    // Een korte wijs op de klokkenspel-noot.
    if (w.getRandom().nextFloat() < 0.25F) {
      var noten = new int[] {0, 4, 7, 12, 7, 4, 5, 9};
      // A new note comes every 0.4 units of parade time. For example, p = 1 gives index 2, note 7
      // and pitch 2^(-5/12) ≈ 0.75; note 12 plays at pitch 1 and note 0 at 0.5.
      int n = noten[(int) (p * 2.5F) % noten.length];
      Vec3 c = s.wereld(0, 1.5F, 0);
      w.playLocalSound(
          c.x,
          c.y,
          c.z,
          SoundEvents.NOTE_BLOCK_CHIME.value(),
          SoundSource.AMBIENT,
          1.2F,
          (float) Math.pow(2, (n - 12) / 12.0),
          false);
    }
    // Muzieknoten boven de kring.
    if (w.getRandom().nextFloat() < 0.1F) {
      // Random offsets span ±4 on x and z, 2.5 above the model origin.
      Vec3 c =
          s.wereld(
              (w.getRandom().nextFloat() - 0.5F) * 8, 2.5F, (w.getRandom().nextFloat() - 0.5F) * 8);
      // Vanilla note particles read their x speed as a colour, so each note gets a random hue.
      w.addParticle(ParticleTypes.NOTE, c.x, c.y, c.z, w.getRandom().nextFloat(), 0, 0);
    }
  }
}
