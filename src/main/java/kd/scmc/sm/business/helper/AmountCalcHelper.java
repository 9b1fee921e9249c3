/*
 * Takes one row's amounts off the head totals, pairing each total with its row field through
 * HEAD_TOTALS, the same pairs BillTplHelper sums. The row is read by index, so call it while the
 * row is still in billentry: a 166.00 total less a 113.00 row leaves 53.00.
 */
package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description :单头金额计算帮助类
 */
public class AmountCalcHelper {

    /** 单头合计字段及其对应的明细金额字段 */
    static final String[][] HEAD_TOTALS = { { "totalamount", "amount" }, { "totaltaxamount", "taxamount" },
            { "totalallamount", "amountandtax" }, { "curtotalamount", "curamount" },
            { "curtotalallamount", "curamountandtax" } };

    /**
     * 单头合计减去第 index 行的金额（删行前调用）
     *
     * @param bill  单据
     * @param index 明细行号
     */
    public static void recalHeadAmount(DynamicObject bill, int index) {
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(index);
        for (String[] total : HEAD_TOTALS) {
            bill.set(total[0], bill.getBigDecimal(total[0]).subtract(entry.getBigDecimal(total[1])));
        }
    }
}
