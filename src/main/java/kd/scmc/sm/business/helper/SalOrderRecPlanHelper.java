/*
 * Keeps an order's receipt plan rows in step with its head total with tax.
 * reCalcuRecPlanAmountByContion rebuilds the rows from the receipt condition's percentages and
 * then calls reCalcuRecPlanAmountByBill, which sets each amount from the total as it stands.
 * changeUnRemainAmount then derives what is left to receive. Run these after the head totals are
 * updated.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;

/**
 * @description :销售订单收款计划帮助类，收款计划分录 recplanentry：
 *              r_rate 比例%、r_amount 金额、r_receivedamount 已收金额、r_unremainamount 未收金额
 */
public class SalOrderRecPlanHelper {

    /**
     * 按单头价税合计重算收款计划金额
     *
     * @param bill 单据
     */
    public static void reCalcuRecPlanAmountByBill(DynamicObject bill) {
        BigDecimal totalAllAmount = bill.getBigDecimal("totalallamount");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        for (DynamicObject plan : bill.getDynamicObjectCollection("recplanentry")) {
            // 30% of 226.00 gives 67.80; each row is rounded to the settlement currency on its
            // own, so rows need not add back to the total exactly.
            plan.set("r_amount", BillTplHelper.round(
                    totalAllAmount.multiply(plan.getBigDecimal("r_rate")).divide(BillTplHelper.HUNDRED), settleCurrency,
                    "amtprecision"));
        }
    }

    /**
     * 按收款条件重新生成收款计划，再按单据重算金额；无收款条件时无收款计划
     *
     * @param bill 单据
     */
    public static void reCalcuRecPlanAmountByContion(DynamicObject bill) {
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("recplanentry");
        // Old rows, with any received amounts, are dropped; without a receipt condition the plan
        // stays empty.
        plans.clear();
        DynamicObject recCondition = bill.getDynamicObject("reccondition");
        if (recCondition != null) {
            for (DynamicObject conditionRow : recCondition.getDynamicObjectCollection("entryentity")) {
                DynamicObject plan = new DynamicObject(new EntityType("recplanentry"));
                plan.set("r_rate", conditionRow.get("rate"));
                plans.add(plan);
            }
        }
        reCalcuRecPlanAmountByBill(bill);
    }

    /**
     * 未收金额 = 金额 - 已收金额
     *
     * @param bill 单据
     */
    public static void changeUnRemainAmount(DynamicObject bill) {
        for (DynamicObject plan : bill.getDynamicObjectCollection("recplanentry")) {
            // 70% of 53.00 = 37.10 with nothing received leaves 37.10.
            plan.set("r_unremainamount", plan.getBigDecimal("r_amount").subtract(plan.getBigDecimal("r_receivedamount")));
        }
    }
}
