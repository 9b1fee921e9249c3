/*
 * Converts row quantities between units through the material's conversion records and derives a
 * row's prices, amounts, local amounts and delivery limits. Each result is rounded to its unit's
 * or currency's precision. The quantity methods and calculateBillAmount read and write one row
 * picked by index in billentry. calculateBillAmount then re-sums every row into the head totals of
 * AmountCalcHelper.HEAD_TOTALS, so those totals match the rows only when it runs after a row
 * changes. The rounding rule sits in round, which SalOrderRecPlanHelper also uses.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.enums.ExChangeTypeEnum;

/**
 * @description :单据模板帮助类，数量换算及金额计算
 */
public class BillTplHelper {

    /**
     * Percent rates are divided by this; dividing by 100 always terminates, so no MathContext is
     * needed there.
     */
    static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 按物料的单位换算关系(bd_measureunitconv)换算数量，按目标单位精度舍入
     *
     * @param masterMaterial 物料
     * @param srcUnit        原单位
     * @param srcQty         原数量
     * @param desUnit        目标单位
     * @return 目标单位数量；单位为空或无换算关系时为0
     */
    public static BigDecimal getDesQtyConv(DynamicObject masterMaterial, DynamicObject srcUnit, BigDecimal srcQty,
            DynamicObject desUnit) {
        // A missing unit gives zero, not the source quantity.
        if (srcUnit == null || desUnit == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal desQty = srcQty;
        // With the same unit the quantity is only rescaled, for example 5 pcs stays 5.
        if (!srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            // A record from source to target multiplies: 5 box × 12 = 60 pcs.
            DynamicObject conv = getUnitConv(masterMaterial, srcUnit, desUnit);
            if (conv != null) {
                desQty = srcQty.multiply(conv.getBigDecimal("convrate"));
            } else {
                // Otherwise the reverse record divides: 60 pcs ÷ 4 (the kg to pcs rate) = 15 kg;
                // with neither record the result is 0. DECIMAL64 bounds quotients that don't end,
                // such as 28 ÷ 12.
                conv = getUnitConv(masterMaterial, desUnit, srcUnit);
                desQty = conv == null ? BigDecimal.ZERO
                        : srcQty.divide(conv.getBigDecimal("convrate"), MathContext.DECIMAL64);
            }
        }
        // Half-up to the target unit's precision: 15 becomes 15.000 for kg, 2.333… becomes 2.33
        // for box.
        return desQty.setScale(desUnit.getInt("precision"), RoundingMode.HALF_UP);
    }

    /** 1 原单位 = convrate 目标单位 */
    private static DynamicObject getUnitConv(DynamicObject masterMaterial, DynamicObject srcUnit,
            DynamicObject desUnit) {
        // The material is matched as the object itself, the units by primary key.
        QFilter filter = new QFilter("material", "=", masterMaterial)
                .and(new QFilter("srcunit", "=", srcUnit.getPkValue()))
                .and(new QFilter("desunit", "=", desUnit.getPkValue()));
        return BusinessDataServiceHelper.loadSingleFromCache("bd_measureunitconv", new QFilter[] { filter });
    }

    /**
     * 根据辅助数量计算基本数量和计价数量
     *
     * @param bill  单据
     * @param index 明细行号
     */
    public static void calcBaseQtyAndQty(DynamicObject bill, int index) {
        // Auxiliary to base first, then base to pricing unit: 7 kg × 4 = 28 pcs, 28 ÷ 12 = 2.33
        // box, so the pricing quantity comes from the rounded base quantity.
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(index);
        DynamicObject material = entry.getDynamicObject("materialmasterid");
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        BigDecimal baseQty = getDesQtyConv(material, entry.getDynamicObject("auxunit"),
                entry.getBigDecimal("auxqty"), baseUnit);
        entry.set("baseqty", baseQty);
        entry.set("qty", getDesQtyConv(material, baseUnit, baseQty, entry.getDynamicObject("unit")));
    }

    /**
     * 根据计价数量计算基本数量，有辅助单位时计算辅助数量
     *
     * @param bill  单据
     * @param index 明细行号
     */
    public static void calcBaseQtyAndAuxQty(DynamicObject bill, int index) {
        // 5 box gives 60 pcs, then 15.000 kg; with no auxiliary unit, auxqty keeps its old value.
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(index);
        DynamicObject material = entry.getDynamicObject("materialmasterid");
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        BigDecimal baseQty = getDesQtyConv(material, entry.getDynamicObject("unit"), entry.getBigDecimal("qty"),
                baseUnit);
        entry.set("baseqty", baseQty);
        DynamicObject auxUnit = entry.getDynamicObject("auxunit");
        if (auxUnit != null) {
            entry.set("auxqty", getDesQtyConv(material, baseUnit, baseQty, auxUnit));
        }
    }

    /**
     * 计算第 index 行的单价/含税单价、金额、税额、价税合计及本位币金额，再汇总单头合计。
     * 单头 istax 为含税录入时以含税单价计算，否则以单价计算。
     *
     * @param bill  单据
     * @param index 明细行号
     */
    public static void calculateBillAmount(DynamicObject bill, int index) {
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(index);
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        BigDecimal qty = entry.getBigDecimal("qty");
        // The tax rate is a percent: 13 gives factor 1.13.
        BigDecimal taxFactor = BigDecimal.ONE.add(entry.getBigDecimal("taxrate").divide(HUNDRED));
        BigDecimal amount;
        BigDecimal amountAndTax;
        // Tax-included entry: 10.01 gives price 8.8584 at price precision 4. 3 × 10.01 = 30.03
        // with tax, and 30.03 ÷ 1.13 gives amount 26.58.
        if (bill.getBoolean("istax")) {
            BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
            entry.set("price", round(priceAndTax.divide(taxFactor, MathContext.DECIMAL64), settleCurrency,
                    "priceprecision"));
            amountAndTax = round(qty.multiply(priceAndTax), settleCurrency, "amtprecision");
            amount = round(amountAndTax.divide(taxFactor, MathContext.DECIMAL64), settleCurrency, "amtprecision");
        } else {
            // Entry without tax: 2 × 100 = 200.00, × 1.13 = 226.00, and priceandtax is 113.0000.
            BigDecimal price = entry.getBigDecimal("price");
            entry.set("priceandtax", round(price.multiply(taxFactor), settleCurrency, "priceprecision"));
            amount = round(qty.multiply(price), settleCurrency, "amtprecision");
            amountAndTax = round(amount.multiply(taxFactor), settleCurrency, "amtprecision");
        }
        // Tax is the difference of two rounded values, so amount plus tax equals the amount with
        // tax exactly: 30.03 − 26.58 = 3.45.
        BigDecimal taxAmount = amountAndTax.subtract(amount);
        entry.set("amount", amount);
        entry.set("taxamount", taxAmount);
        entry.set("amountandtax", amountAndTax);
        // Each local amount is converted on its own from a rounded settlement amount, for example
        // 200.00 × 7.1 = 1420.00, so local tax need not equal local total minus local amount.
        entry.set("curamount", toLocal(bill, amount));
        entry.set("curtaxamount", toLocal(bill, taxAmount));
        entry.set("curamountandtax", toLocal(bill, amountAndTax));

        // 单头合计
        for (String[] total : AmountCalcHelper.HEAD_TOTALS) {
            // Totals are re-summed over every row rather than adjusted by this row's change, so
            // any row not recalculated still counts with what it holds.
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                sum = sum.add(row.getBigDecimal(total[1]));
            }
            bill.set(total[0], sum);
        }
    }

    /** 结算币金额按汇率及换算方式折为本位币，无汇率时为0 */
    private static BigDecimal toLocal(DynamicObject bill, BigDecimal value) {
        // A zero rate gives zero local amounts instead of a division by zero.
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        if (rate.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Type "A" multiplies (200.00 × 7.1 = 1420.00); any other type divides (26.58 ÷ 7.1 =
        // 3.74).
        BigDecimal local = ExChangeTypeEnum.DIRECTRATE.getValue().equals(bill.getString("exchangetype"))
                ? value.multiply(rate) : value.divide(rate, MathContext.DECIMAL64);
        // Rounded to the bill's own currency, not the settlement currency.
        return round(local, bill.getDynamicObject("currency"), "amtprecision");
    }

    /**
     * 计算发货上下限数量：数量 ×（1 ± 发货上/下限比例%）
     *
     * @param bill  单据
     * @param index 明细行号
     */
    public static void calculateDeliverUpAndDownQty(DynamicObject bill, int index) {
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(index);
        // Rates 10 and 5 give factors 1.1 and 0.95: 5 box gives 5.50 and 4.75, and 60 pcs gives 66
        // and 57.
        BigDecimal up = BigDecimal.ONE.add(entry.getBigDecimal("deliverrateup").divide(HUNDRED));
        BigDecimal down = BigDecimal.ONE.subtract(entry.getBigDecimal("deliverratedown").divide(HUNDRED));
        DynamicObject unit = entry.getDynamicObject("unit");
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        entry.set("deliverqtyup", round(entry.getBigDecimal("qty").multiply(up), unit, "precision"));
        entry.set("deliverqtydown", round(entry.getBigDecimal("qty").multiply(down), unit, "precision"));
        entry.set("deliverbaseqtyup", round(entry.getBigDecimal("baseqty").multiply(up), baseUnit, "precision"));
        entry.set("deliverbaseqtydown", round(entry.getBigDecimal("baseqty").multiply(down), baseUnit, "precision"));
    }

    /** 按币别或单位的精度字段舍入，无币别或单位时不舍入 */
    static BigDecimal round(BigDecimal value, DynamicObject precisionOwner, String precisionField) {
        // With no owner the value keeps its computed scale, so a DECIMAL64 quotient stays
        // unrounded.
        return precisionOwner == null ? value
                : value.setScale(precisionOwner.getInt(precisionField), RoundingMode.HALF_UP);
    }
}
