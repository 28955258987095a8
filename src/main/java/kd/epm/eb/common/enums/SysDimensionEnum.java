package kd.epm.eb.common.enums;

/** The system dimensions that rules are matched on; the number is the name. */
public enum SysDimensionEnum {
    Account, BudgetPeriod;

    public String getNumber() {
        return name();
    }
}
