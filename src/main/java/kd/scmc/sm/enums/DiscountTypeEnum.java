package kd.scmc.sm.enums;

/**
 * @description :折扣方式，文本即取值（如 "NULL"）
 */
public enum DiscountTypeEnum {
    /** 空 */
    NULL
}
