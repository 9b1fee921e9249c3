package kd.scmc.sm.enums;

/**
 * @description :换算方式，直接汇率：原币 × 汇率 = 本位币；间接汇率：原币 ÷ 汇率 = 本位币
 */
public enum ExChangeTypeEnum {
    /** 直接汇率 */
    DIRECTRATE("A"),
    /** 间接汇率 */
    INDIRECTRATE("B");

    private final String value;

    ExChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
