/*
 * Finds an org's base currency and rate table through its accounting org, and looks up a rate
 * between two currencies in a rate table. getCurrencyAndExRateTable relies on
 * OrgHelper.getCompanyByOrg to climb parent links. The rate lookup reads the table's entries
 * itself and needs nothing from that first method.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description :币别及汇率帮助类
 */
public class CurrencyHelper {

    /**
     * 根据组织的会计主体获取本位币及汇率表
     *
     * @param orgId 组织
     * @return baseCurrencyID、exchangeRateTableID，无会计主体时为 null
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Map<String, Object> company = OrgHelper.getCompanyByOrg(orgId);
        if (company == null) {
            return null;
        }
        // The company map holds only the id, so the org is loaded again to read its currency and
        // table; org 101 yields currency 1 and table 10.
        DynamicObject acctOrg = BusinessDataServiceHelper.loadSingleFromCache(company.get("id"), "bos_org");
        Map<String, Long> map = new HashMap<>();
        map.put("baseCurrencyID", (Long) acctOrg.get("basecurrency.id"));
        map.put("exchangeRateTableID", (Long) acctOrg.get("exratetable.id"));
        return map;
    }

    /**
     * 获取汇率
     *
     * @see #getExchangeRateMap(Long, Long, Long, Date)
     */
    public static BigDecimal getExChangeRate(Long srcCurrencyId, Long desCurrencyId, Long exRateTableId,
            Date date) {
        return (BigDecimal) getExchangeRateMap(srcCurrencyId, desCurrencyId, exRateTableId, date)
                .get("exchangeRate");
    }

    /**
     * 获取汇率及其报价方式：同币别汇率为1，否则取汇率表中该日期已生效的最新汇率
     *
     * @param srcCurrencyId 原币
     * @param desCurrencyId 目标币
     * @param exRateTableId 汇率表
     * @param date          汇率日期
     * @return exchangeRate（无汇率时为 null）、quoteType（true 为间接报价）
     */
    public static Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long desCurrencyId,
            Long exRateTableId, Date date) {
        Map<String, Object> map = new HashMap<>();
        // Same currency gives rate 1 and a direct quote without reading any table; srcCurrencyId
        // must not be null.
        if (srcCurrencyId.equals(desCurrencyId)) {
            map.put("exchangeRate", BigDecimal.ONE);
            map.put("quoteType", Boolean.FALSE);
            return map;
        }
        DynamicObject latest = null;
        DynamicObject exRateTable = BusinessDataServiceHelper.loadSingleFromCache(exRateTableId, "bd_exratetable");
        if (exRateTable != null) {
            for (DynamicObject rate : exRateTable.getDynamicObjectCollection("entryentity")) {
                Date effectDate = rate.getDate("effectdate");
                // Keeps the latest effective date not after date: with rates 6.9, 7.1 and 7.5
                // dated in that order, a date between the second and third picks 7.1. On equal
                // dates the first entry found stays, since after is strict.
                if (srcCurrencyId.equals(rate.get("srccurrency.id")) && desCurrencyId.equals(rate.get("descurrency.id"))
                        && !effectDate.after(date)
                        && (latest == null || effectDate.after(latest.getDate("effectdate")))) {
                    latest = rate;
                }
            }
        }
        // With no table or no matching entry the rate is null and quoteType false, so
        // getExChangeRate returns null.
        map.put("exchangeRate", latest == null ? null : latest.getBigDecimal("rate"));
        map.put("quoteType", latest != null && latest.getBoolean("isindirect"));
        return map;
    }
}
