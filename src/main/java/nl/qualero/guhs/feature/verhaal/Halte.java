package nl.qualero.guhs.feature.verhaal;

import javax.annotation.Nullable;

/** Een halte op een lijn met xy-positie op de kaart en optionele structuur. */
public record Halte(String lijn, int nr, int kaartX, int kaartY, @Nullable String structuur) {}
