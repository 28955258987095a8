package kd.epm.eb.common.enums;

/** The types of a model's control parameters; the code is the name. */
public enum ParamTreeTypeEnum {
    BGMD_RULE;

    public String getCode() {
        return name();
    }
}
