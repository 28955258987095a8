package kd.epm.eb.common.cache.impl;

/** A dimension of a model, known by its number. */
public class Dimension {

    private final String number;

    public Dimension(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
