package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn;

/** Of de rijder nu mag afstappen. */
public interface Vastzittend {
    boolean magAf();
}
