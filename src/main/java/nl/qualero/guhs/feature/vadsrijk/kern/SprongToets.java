package nl.qualero.guhs.feature.vadsrijk.kern;

/**

  Bepaalt uit de toetsstand wanneer er gesprongen wordt: bij een nieuwe druk, en nog eens
  als de toets lang genoeg vastgehouden wordt. */
public final class SprongToets {

  /** Ticks ingedrukt voordat een vastgehouden toets nog een sprong geeft. */
  public static final int LANG = 14;

  /** Minimum aantal ticks tussen twee sprongen bij losse drukken. */
  public static final int TUSSEN = 30 / 10;

  private boolean vast, lang;
  private long start;
  /**
   * Half of MIN_VALUE keeps tijd - laatst from overflowing, so the first press always passes
   * TUSSEN.
   */
  private long laatst = Long.MIN_VALUE / 2;

  /** true als er deze tick gesprongen moet worden. */
  public boolean tik(boolean ingedrukt, int klikken, long tijd) {
    boolean spring = false;
    // A press only counts when the key was not held on the previous tick. Presses closer than
    // TUSSEN (3 ticks) give no jump.
    if (klikken > 0 && !vast) {
      start = tijd;
      lang = false;
      spring = tijd - laatst >= TUSSEN;
    } else if (ingedrukt && vast && !lang && tijd - start >= LANG) {
      lang = true;
      spring = true;
    }
    vast = ingedrukt;
    if (spring) laatst = tijd;
    return spring;
  }

  /** Neemt de toetsstand over zonder dat vasthouden nog een sprong geeft. */
  public void los(boolean ingedrukt) {
    vast = ingedrukt;
    // Marking lang true keeps the current hold from giving the extra jump.
    lang = true;
  }
}
