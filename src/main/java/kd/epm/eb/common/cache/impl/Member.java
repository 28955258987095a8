package kd.epm.eb.common.cache.impl;

/** A member of a model, known by its number. */
public class Member {

    private final String number;

    public Member(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
