/*
 * Fills defaults and keeps field values consistent for sales bills edited on a mobile client,
 * always changing and returning the same bill object it was given. createNewData sets currency,
 * exchange-rate table, business type, department and dates; propChanged routes each changed field
 * to a branch or to the private helpers that clear or recompute row and header values; addRow and
 * deleteRow handle rows of the "billentry" entry. Rows are found by comparing their primary key
 * with the entryId or row ids passed in, and a key of null or 0 never matches. A customer change
 * must set the settlement currency before the exchange rate, and the exchange rate before row
 * amounts are recomputed. The public logging methods write header totals and the affected rows
 * before and after each change.
 */
package kd.scmc.sm.mservice.mobile;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.scmc.sm.business.helper.AmountCalcHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.CurrencyHelper;
import kd.scmc.sm.business.helper.CustomerHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.ExChangeTypeEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * @description :销售移动端 基础服务实现，供销售类单据模板服务调用
 */
public class BaseSalService implements ISalService {

    /**
     * Logger shared by every method and passed to the logging helpers, so before and after records
     * go to the same log.
     */
    private static final Log log = LogFactory.getLog(BaseSalService.class);

    /**
     * Currency defaults run first and the business date is set last, because the exchange-rate
     * date is copied from the business date only after that date has been written.
     */
    @Override
    public DynamicObject createNewData(DynamicObject bill) {

        // 设置币别信息、交易类型、部门、业务日期默认值
        initCurrencyDefaultValue(bill);
        DynamicObject billType = bill.getDynamicObject("billtype");
        // With no bill type the business type is cleared; otherwise the default is read from the
        // "sm_billtypeparam" parameter for this entity and bill type, and a null result leaves the
        // current business type unchanged.
        if (billType == null) {
            bill.set("biztype", null);
        } else {
            BillEntityType entityType = (BillEntityType) bill.getDataEntityType();
            if (entityType != null) {
                // 单据类型参数
                Long biztype = BizTypeHelper.getDefaultBizType(entityType.getName(),
                        (Long) billType.getPkValue(), "sm_billtypeparam");
                if (biztype != null) {
                    DynamicObject bd_biztype = BusinessDataServiceHelper
                            .loadSingleFromCache(biztype, "bd_biztype");
                    bill.set("biztype", bd_biztype);
                }
            }
        }

        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject dept = bill.getDynamicObject("dept");
        // The department is filled only when an org exists and no department is set yet, so a
        // department the user already chose is never replaced.
        if (org != null && dept == null) {
            // 部门默认值
            Long deptId = OrgHelper.getDefaultOrgRelation("03", "01",
                    (Long) org.getPkValue(), "toorg");
            DynamicObject deptOrg = BusinessDataServiceHelper
                    .loadSingleFromCache(deptId, "bos_org");
            bill.set("dept", deptOrg);
        }

        // 业务日期
        bill.set("bizdate", new Date());
        // 汇率日期同业务日期
        bill.set("exratedate", bill.getDate("bizdate"));

        return bill;

    }

    /**
     * 属性值改变服务,一般用属性标识与API接口传进来的值进行判断，进行相关业务操作
     *
     * @param bill           要操作的单据数据包
     * @param changedFields, map里包含field、entryId等key
     */
    @Override
    public DynamicObject propChanged(DynamicObject bill, List<Map<String, Object>> changedFields) {
        // A null bill, or a null or empty change list, is logged as an error and returned
        // unchanged without the before and after log entries.
        if (bill == null || changedFields == null || changedFields.size() <= 0) {
            log.error(ResManager.loadKDString("移动端调用PC值改变服务条件不成立，直接返回", "BaseSalService_0",
                    "scmc-sm-mservice", new Object[0]));
            return bill;
        }

        // 记录值改变前的日志数据
        doPropChangeLog(log, bill, changedFields, "before");

        String fieldKey;
        // Changes are applied in list order on the same bill, so a later entry sees what earlier
        // entries set, for example rows already recalculated by a customer change; unknown field
        // keys fall to the default branch and do nothing.
        for (Map<String, Object> changedField : changedFields) {
            // 属性标识字段名为 field
            fieldKey = (String) changedField.get("field");
            switch (fieldKey) {
                // 客户
                case "customer": {
                    customerChanged(bill);
                }
                break;

                // 业务员
                case "operator":
                    // A selected operator gets the group named by its operatorgrpid; an id of null
                    // or 0 leaves the group null, which also clears any group set for an earlier
                    // operator.
                    DynamicObject operator = bill.getDynamicObject("operator");

                    // 设置业务员时，设置业务员小组
                    if (!CommonUtils.isNull(operator)) {
                        bill.set("operator", operator);
                        Long operatorgrpid = operator.getLong("operatorgrpid");
                        DynamicObject group = null;
                        if (!(operatorgrpid == null || Long.compare(operatorgrpid, 0) == 0)) {
                            group = BusinessDataServiceHelper.loadSingleFromCache(operatorgrpid, "bd_operatorgroup");
                        }
                        bill.set("operatorgroup", group);
                    }

                    // 业务员为空时，清空业务员及业务员小组
                    else {
                        bill.set("operator", null);
                        bill.set("operatorgroup", null);
                    }
                    break;
                // 明细 更改辅助数量时
                case "billentry.auxqty": {
                    // 更改辅助数量时,修改基本单位数量和计价数量
                    DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                    // The row is found by primary key: an entryId of null or 0 matches no row, so
                    // nothing is recalculated, and only the first matching row is handled before
                    // the loop ends.
                    Long entryId = (Long) changedField.get("entryId");
                    for (int i = 0; i < billentry.size(); i++) {
                        Long pkValue = (Long) billentry.get(i).getPkValue();
                        if (entryId == null || entryId.compareTo(0L) == 0 || entryId.compareTo(pkValue) != 0) {
                            // 不做处理 或者是新增行，但是还没有数据
                            continue;
                        }
                        // Quantities are derived from the auxiliary quantity first, because the
                        // amount calculation that follows reads the new quantities.
                        BillTplHelper.calcBaseQtyAndQty(bill, i);
                        BillTplHelper.calculateBillAmount(bill, i);
                        // 找到对应行，即退出循环
                        break;
                    }
                }
                break;
                // 明细 更改计价数量
                case "billentry.qty": {
                    // 更改计价数量时,修改基本单位数量和辅助数量
                    DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                    Long entryId = (Long) changedField.get("entryId");
                    for (int i = 0; i < billentry.size(); i++) {
                        Long pkValue = (Long) billentry.get(i).getPkValue();
                        if (entryId == null || entryId.compareTo(0L) == 0 || entryId.compareTo(pkValue) != 0) {
                            // 不做处理 或者是新增行，但是还没有数据
                            continue;
                        }
                        // Same order as the auxiliary-quantity branch, but base and auxiliary
                        // quantities are derived from the pricing quantity before amounts are
                        // recomputed.
                        BillTplHelper.calcBaseQtyAndAuxQty(bill, i);
                        BillTplHelper.calculateBillAmount(bill, i);
                        // 找到对应行，即退出循环
                        break;
                    }
                }
                break;
                // 明细 物料改变
                case "billentry.material": {
                    DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                    Long entryId = (Long) changedField.get("entryId");
                    for (int i = 0; i < billentry.size(); i++) {
                        Long pkValue = (Long) billentry.get(i).getPkValue();
                        if (entryId == null || entryId.compareTo(0L) == 0 || entryId.compareTo(pkValue) != 0) {
                            // 不做处理 或者是新增行，但是还没有数据
                            continue;
                        }
                        materialChanged(bill, i);

                        // 找到对应行，即退出循环
                        break;
                    }
                }
                break;
                // 明细 单价或含税单价改变，重算金额
                case "billentry.price":
                // Price and tax-inclusive price share one branch; only the row amounts are
                // recomputed and the quantities stay as they are.
                case "billentry.priceandtax": {
                    DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                    Long entryId = (Long) changedField.get("entryId");
                    for (int i = 0; i < billentry.size(); i++) {
                        Long pkValue = (Long) billentry.get(i).getPkValue();
                        if (entryId == null || entryId.compareTo(0L) == 0 || entryId.compareTo(pkValue) != 0) {
                            // 不做处理 或者是新增行，但是还没有数据
                            continue;
                        }
                        BillTplHelper.calculateBillAmount(bill, i);
                        // 找到对应行，即退出循环
                        break;
                    }
                }
                break;
                // 明细 税率改变
                case "billentry.taxrateid": {
                    DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                    Long entryId = (Long) changedField.get("entryId");
                    for (int i = 0; i < billentry.size(); i++) {
                        DynamicObject entry = billentry.get(i);
                        Long pkValue = (Long) entry.getPkValue();
                        if (entryId == null || entryId.compareTo(0L) == 0
                                || entryId.compareTo(pkValue) != 0) {
                            // 不做处理 或者是新增行，但是还没有数据
                            continue;
                        }
                        // 税率id改变时，同步税率并重算金额
                        DynamicObject taxRateId = entry.getDynamicObject("taxrateid");
                        // The numeric tax rate is copied from the chosen tax-rate record; when the
                        // record is cleared the rate becomes 0 rather than null, so the amount
                        // calculation then works with a zero rate.
                        if (taxRateId != null) {
                            entry.set("taxrate", taxRateId.get("taxrate"));
                        } else {
                            entry.set("taxrate", 0);
                        }
                        BillTplHelper.calculateBillAmount(bill, i);
                        break;
                    }
                }
                break;
                // 仓库改变，清空对应行的仓位
                case "warehouse": {
                    // The key here is "warehouse" without the entry prefix, yet the branch still
                    // uses entryId to find one row, and it clears only that row's location so it
                    // must be picked again for the new warehouse.
                    DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                    Long entryId = (Long) changedField.get("entryId");

                    for (int i = 0; i < billentry.size(); i++) {
                        DynamicObject entry = billentry.get(i);
                        Long pkValue = (Long) entry.getPkValue();
                        if (entryId == null || entryId.compareTo(0L) == 0
                                || entryId.compareTo(pkValue) != 0) {
                            // 不做处理 或者是新增行，但是还没有数据
                            continue;
                        }
                        entry.set("location", null);
                        break;
                    }
                }
                break;
                default:
                    break;
            }
        }

        // 记录值改变后的日志数据
        doPropChangeLog(log, bill, changedFields, "after");
        return bill;
    }

    /**
     * 删行服务，一般用于删除行时，对相关字段进行处理
     *
     * @param bill
     *         要操作的单据
     * @param entity
     *         操作行所在实体标识
     * @param rowIds
     *         删除行对应的行标识集合
     */
    @Override
    public DynamicObject deleteRow(DynamicObject bill, String entity, List<Long> rowIds) {
        // Only the "billentry" entity, compared ignoring case, is handled; a null bill or any
        // other entity is logged and returned unchanged.
        if (bill == null || StringUtils.isEmpty(entity) || !"billentry"
                .equalsIgnoreCase(entity)) {
            log.error(ResManager.loadKDString("移动端调用PC删行服务条件不成立，直接返回", "BaseSalService_1",
                    "scmc-sm-mservice", new Object[0]));
            return bill;
        }

        // 删行前日志
        doDeleteRowLog(log, bill, rowIds, "before");

        Long pkValue;

        // The collection is read with the caller's spelling of the entity name, which passed the
        // case-insensitive check above.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entity);

        RowLoop:
        for (int i = 0; i < entrys.size(); i++) {

            DynamicObject entry = entrys.get(i);
            pkValue = (Long) entry.getPkValue();

            // Rows without a saved key are never deleted, even if a 0 appears in rowIds.
            if (pkValue == null || pkValue.compareTo(0L) == 0) {
                continue;
            }

            for (Long row : rowIds) {
                if (row != null && row.compareTo(pkValue) == 0) {

                    // Header amounts are adjusted while index i still points at the row being
                    // removed; after the remove, i refers to the next row.
                    AmountCalcHelper.recalHeadAmount(bill, i);

                    entrys.remove(i);
                    // 删除后下一行移到当前位置，需重新检查当前位置
                    i--;
                    continue RowLoop;
                }
            }

        }

        // 删除行后日志
        doDeleteRowLog(log, bill, rowIds, "after");

        return bill;

    }

    /**
     * 新增行服务，一般用于新增行时，对默认值进行处理
     *
     * @param bill
     *         要操作的单据
     * @param entity
     *         操作行所在实体标识
     * @param rowIds
     *         新增行对应的行标识集合
     */
    @Override
    public DynamicObject addRow(DynamicObject bill, String entity, List<Long> rowIds) {
        // Only "billentry" gets defaults; any other entity returns the bill untouched. Each row
        // whose key is in rowIds gets the header sales org and, when a business type is set, that
        // type's default line type; without a business type the line type is left as it was.
        switch (entity) {
            case "billentry":
                // '销售组织'，设置为'销售组织'的值
                DynamicObject org = bill.getDynamicObject("org");
                DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billentry) {
                    Long rowId = (Long) entry.getPkValue();
                    if (rowId == null || rowId.compareTo(0L) == 0) {
                        // 不做处理 或者是新增行，但是还没有数据
                        continue;
                    }
                    for (Long id : rowIds) {
                        if (rowId.compareTo(id) == 0) {
                            // 找到本次新增的行，设置默认值
                            entry.set("salesorg", org);
                            // 销售类型 从交易类型的行类型带出
                            DynamicObject bizType = bill.getDynamicObject("biztype");
                            if (bizType != null) {
                                DynamicObject lineType = BizTypeHelper
                                        .getDefaultLineTypeObject((Long) bizType.getPkValue());
                                entry.set("linetype", lineType);
                            }

                        }
                    }

                }
                break;

            default:
                break;
        }
        return bill;
    }

    /**
     * 功能：币别信息默认值设置，根据组织获取本位币及汇率表
     *
     * @param bill
     */
    private void initCurrencyDefaultValue(DynamicObject bill) {
        // Currency and exchange-rate table are filled only when empty and only from the org's map
        // entries "baseCurrencyID" and "exchangeRateTableID"; with no org or a null map nothing
        // changes.
        DynamicObject org = bill.getDynamicObject("org");
        if (org != null) {
            Map<String, Long> map = CurrencyHelper
                    .getCurrencyAndExRateTable((Long) org.getPkValue());
            if (map == null) {
                return;
            }
            DynamicObject currency = bill.getDynamicObject("currency");
            if (currency == null) {
                Long baseCurrencyID = map.get("baseCurrencyID");
                if (baseCurrencyID != null) {
                    currency = BusinessDataServiceHelper.loadSingleFromCache(baseCurrencyID, "bd_currency");
                    bill.set("currency", currency);
                }
            }

            DynamicObject exRateTable = bill.getDynamicObject("exratetable");
            if (exRateTable == null) {
                Long exchangeRateTableID = map.get("exchangeRateTableID");
                if (exchangeRateTableID != null) {
                    exRateTable = BusinessDataServiceHelper.loadSingleFromCache(exchangeRateTableID,
                            "bd_exratetable");
                    bill.set("exratetable", exRateTable);
                }
            }

        }

    }

    /**
     * 功能：处理物料改变时服务，对应相关字段进行处理
     *
     * @param bill
     * @param index
     */
    private void materialChanged(DynamicObject bill, int index) {
        // The row's old amounts are subtracted from the header totals before the row is cleared,
        // so the totals no longer include this row; for example totalamount 500 with a row amount
        // of 120 becomes 380.
        DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
        DynamicObject entry = billentry.get(index);
        DynamicObject material = entry.getDynamicObject("material");

        // The tax-inclusive amount is saved here because the row value is set to null below, and
        // it is subtracted from totalallamount at the end of the method.
        BigDecimal amountChange = BigDecimal.ZERO;
        entry.set("materialname", null);
        entry.set("materialmasterid", null);
        entry.set("materialversion", null);
        entry.set("unit", null);
        entry.set("baseunit", null);
        entry.set("auxunit", null);
        entry.set("ispresent", null);

        // Only positive values are subtracted, so a zero or negative row amount leaves the
        // matching header total unchanged.
        if (entry.getBigDecimal("amountandtax").compareTo(BigDecimal.ZERO) > 0) {
            amountChange = entry.getBigDecimal("amountandtax");
        }

        if (entry.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0) {
            bill.set("totalamount",
                    bill.getBigDecimal("totalamount").subtract(entry.getBigDecimal("amount")));
        }

        if (entry.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0) {
            bill.set("totaltaxamount", bill.getBigDecimal("totaltaxamount")
                    .subtract(entry.getBigDecimal("taxamount")));
        }

        if (entry.getBigDecimal("curamountandtax").compareTo(BigDecimal.ZERO) > 0) {
            bill.set("curtotalallamount", bill.getBigDecimal("curtotalallamount")
                    .subtract(entry.getBigDecimal("curamountandtax")));
        }

        if (entry.getBigDecimal("curamount").compareTo(BigDecimal.ZERO) > 0) {
            bill.set("curtotalamount", bill.getBigDecimal("curtotalamount")
                    .subtract(entry.getBigDecimal("curamount")));
        }

        // Every quantity, price, tax and discount value is reset, so the user re-enters them for
        // the new material; the discount type is set to the enum's NULL value rather than to null.
        entry.set("taxamount", null);
        entry.set("amount", null);
        entry.set("amountandtax", null);
        entry.set("curtaxamount", null);
        entry.set("curamount", null);
        entry.set("curamountandtax", null);
        entry.set("qty", null);
        entry.set("baseqty", null);
        entry.set("auxqty", null);
        entry.set("price", null);
        entry.set("priceandtax", null);
        entry.set("taxrateid", null);
        entry.set("taxrate", null);
        entry.set("discounttype", DiscountTypeEnum.NULL);
        entry.set("discountrate", null);
        entry.set("discountamount", null);
        entry.set("lotnumber", null);

        // Values are taken from the new material only when it and its master record exist;
        // otherwise the row stays cleared.
        if (material != null) {
            DynamicObject masterMaterial = material.getDynamicObject("masterid");
            if (masterMaterial != null) {
                entry.set("materialmasterid", masterMaterial);
                masterMaterial = entry.getDynamicObject("materialmasterid");
                entry.set("materialname", masterMaterial.getString("name"));

                // Tax rate priority: the master material's tax rate, else the customer's tax rate,
                // else the row keeps the null set above.
                if (masterMaterial.getDynamicObject("taxrate") != null) {

                    DynamicObject taxrate = BusinessDataServiceHelper.loadSingleFromCache(
                            "bd_taxrate",
                            "taxrate",
                            new QFilter[] { new QFilter("id", "=",
                                    masterMaterial.getDynamicObject("taxrate").getPkValue()) });

                    entry.set("taxrateid", taxrate);
                    entry.set("taxrate", taxrate.getBigDecimal("taxrate"));
                } else {
                    DynamicObject customer = bill.getDynamicObject("customer");
                    if (customer != null && customer.getDynamicObject("taxrate") != null) {
                        DynamicObject customerTaxrate = BusinessDataServiceHelper.loadSingleFromCache(
                                "bd_taxrate",
                                "taxrate",
                                new QFilter[] { new QFilter("id", "=",
                                        customer.getDynamicObject("taxrate").getPkValue()) });

                        entry.set("taxrateid", customerTaxrate);
                        entry.set("taxrate", customerTaxrate.getBigDecimal("taxrate"));
                    }
                }

                // Base and auxiliary units come from the master material, while the pricing unit
                // comes from the material's sales unit; each is set only when present.
                if (masterMaterial.getDynamicObject("baseunit") != null) {
                    entry.set("baseunit", masterMaterial.getDynamicObject("baseunit"));
                }

                if (material.getDynamicObject("salesunit") != null) {
                    entry.set("unit", material.getDynamicObject("salesunit"));
                }

                if (masterMaterial.getDynamicObject("auxptyunit") != null) {
                    entry.set("auxunit", masterMaterial.getDynamicObject("auxptyunit"));
                }
            }
        }

        // The configured code is cleared whether or not a new material was chosen.
        entry.set("configuredcode", null);
        // Example: totalallamount 300 and a saved row amount of 100 gives 200; when the row had no
        // positive amount the total stays as it was.
        if (amountChange.compareTo(BigDecimal.ZERO) > 0) {
            bill.set("totalallamount",
                    bill.getBigDecimal("totalallamount").subtract(amountChange));
        }
    }

    /**
     * 功能：处理客户改变时服务，对应相关字段进行处理
     *
     * @param bill
     */
    private void customerChanged(DynamicObject bill) {
        DynamicObject customer = bill.getDynamicObject("customer");

        // A cleared customer empties every customer-derived header field and leaves the row
        // amounts as they are, since no recalculation runs in this branch.
        if (customer == null) {

            bill.set("linkman", null);
            bill.set("address", null);
            bill.set("reccustomer", null);
            bill.set("reclinkman", null);
            bill.set("receiveaddress", null);
            bill.set("settlecustomer", null);
            bill.set("payingcustomer", null);
            bill.set("settlecurrency", null);
            bill.set("exchangerate", null);
            bill.set("settletype", null);

            bill.set("reccondition", null);

        } else {

            DynamicObject reccondition = customer.getDynamicObject("receivingcondid");
            if (reccondition != null) {
                bill.set("reccondition", reccondition);
            } else {
                bill.set("reccondition", null);
            }

            Long linkman = CustomerHelper.getLinkman(customer);
            DynamicObject linkManObj = null;
            if (linkman != null) {
                linkManObj = BusinessDataServiceHelper.loadSingleFromCache(linkman,
                        "bd_customerlinkman");
            }
            bill.set("linkman", linkManObj);
            bill.set("address", CustomerHelper.getAddress(customer));

            // A separate delivery customer is looked up through getCustomerValue; when it passes,
            // its own contact and address are loaded, and when it does not, the same lookup result
            // is stored and the receiving contact and address are cleared.
            if (customer.getDynamicObject("delivercustomerid") != null
                    && customer.getLong("id") != customer.getDynamicObject("delivercustomerid")
                    .getLong("id")) {

                DynamicObject customerValue = getCustomerValue(customer, "delivercustomerid");

                if (customerValue == null) {
                    bill.set("reccustomer",
                            getCustomerValue(customer, "delivercustomerid"));
                    bill.set("reclinkman", null);
                    bill.set("receiveaddress", null);
                } else {
                    bill.set("reccustomer", customerValue);
                    DynamicObject recCustomer = BusinessDataServiceHelper
                            .loadSingleFromCache(customerValue.getPkValue(), "bd_customer");
                    Long recLinkman = CustomerHelper.getLinkman(recCustomer);

                    DynamicObject recLinkManObj = BusinessDataServiceHelper
                            .loadSingleFromCache(recLinkman, "bd_customerlinkman");
                    bill.set("reclinkman", recLinkManObj);
                    bill.set("receiveaddress", CustomerHelper.getAddress(recCustomer));
                }

            } else if (getCustomerValue(customer, "delivercustomerid") == null) {
                bill.set("reccustomer", null);
                bill.set("reclinkman", null);
                bill.set("receiveaddress", null);
            } else {
                bill.set("reccustomer",
                        getCustomerValue(customer, "delivercustomerid"));
                bill.set("reclinkman", linkManObj);
                bill.set("receiveaddress", CustomerHelper.getAddress(customer));
            }

            bill.set("payingcustomer", getCustomerValue(customer, "paymentcustomerid"));
            bill.set("settlecustomer", getCustomerValue(customer, "invoicecustomerid"));

            DynamicObject settlementType = customer.getDynamicObject("settlementtypeid");
            if (settlementType != null) {
                Long settlementTypeId = (Long) settlementType.getPkValue();
                // The customer's settlement type is kept only if an enabled record with that id
                // exists; otherwise the enabled default settlement type is used.
                QFilter isenable = new QFilter("enable", "=", "1");
                QFilter id = new QFilter("id", "=", settlementTypeId);

                DynamicObject object = BusinessDataServiceHelper.loadSingle("bd_settlementtype",
                        "id,",
                        new QFilter[] { id.and(isenable) });

                if (object == null) {
                    initSettleType(bill);
                } else {
                    bill.set("settletype", settlementType);
                }
            } else {
                initSettleType(bill);
            }

            // The settlement currency comes from the customer with the listed fields loaded, and
            // falls back to the bill currency, so the exchange-rate step then has both currencies.
            if (customer.getDynamicObject("settlementcyid") != null) {
                bill.set("settlecurrency",
                        BusinessDataServiceHelper
                                .loadSingleFromCache(
                                        customer.getDynamicObject("settlementcyid")
                                                .getPkValue(),
                                        "bd_currency",
                                        "id, number, name, amtprecision,priceprecision,sign,isshowsign"));
            } else {
                bill.set("settlecurrency", bill.getDynamicObject("currency"));
            }

            setExChangeRate(bill);

            // Every row is recalculated, because the new exchange rate and settlement data affect
            // each row's amounts.
            int size = bill.getDynamicObjectCollection("billentry").size();
            for (int i = 0; i < size; i++) {
                BillTplHelper.calculateBillAmount(bill, i);
            }

        }
    }

    /**
     * 功能：设置汇率相关信息，对汇率进行处理
     *
     * @param bill
     */
    private void setExChangeRate(DynamicObject bill) {
        // The rate is read from the settlement currency to the bill currency, in the bill's
        // exchange-rate table, on the exchange-rate date.
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");

        DynamicObject exRateTable = bill.getDynamicObject("exratetable");
        Date bizTime = bill.getDate("exratedate");

        // If any of the four inputs is missing, the rate is cleared and the exchange type keeps
        // its previous value.
        if (currency == null || settleCurrency == null || exRateTable == null || bizTime == null) {
            bill.set("exchangerate", null);
        } else {
            bill.set("exchangerate",
                    CurrencyHelper.getExChangeRate((Long) settleCurrency.getPkValue(),
                            (Long) currency.getPkValue(), (Long) exRateTable.getPkValue(), bizTime));

            Map<String, Object> exRateMap = CurrencyHelper.getExchangeRateMap(
                    (Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(),
                    (Long) exRateTable.getPkValue(), bizTime);

            Boolean quoteType = (Boolean) exRateMap.get("quoteType");
            String exchangeType;
            // A missing quote type is treated as true, so the exchange type defaults to indirect
            // and becomes direct only when the rate map reports false.
            if (quoteType == null || quoteType) {
                exchangeType = ExChangeTypeEnum.INDIRECTRATE.getValue();
            } else {
                exchangeType = ExChangeTypeEnum.DIRECTRATE.getValue();
            }

            bill.set("exchangetype", exchangeType);
        }
    }

    /**
     * 功能：设置结算方式为默认值，无默认值时为空
     *
     * @param bill
     */
    private void initSettleType(DynamicObject bill) {

        // Looks up an enabled settlement type marked as default; when none exists the field is
        // cleared rather than left at its old value.
        QFilter isdefault = new QFilter("isdefault", "=", Boolean.TRUE);
        QFilter isenable = new QFilter("enable", "=", "1");
        QFilter filter = isdefault.and(isenable);

        DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingle("bd_settlementtype",
                "id,",
                new QFilter[] { filter });
        if (defaultSettlementType != null) {
            bill.set("settletype", defaultSettlementType);
        } else {
            bill.set("settletype", null);
        }
    }

    /**
     * @param customer
     *         客户
     * @param otherCustomer
     *         客户关联的其他客户标识(开票客户，收货客户，付款客户)
     * @return DynamicObject
     * @功能描述: 根据客户获取相关客户
     */
    private DynamicObject getCustomerValue(DynamicObject customer, String otherCustomer) {
        // Returns the related customer for one role, or the customer itself as fallback, or null.
        // The linked customer must have status "C", be enabled and pass the role check: invoice
        // needs no invoice hold and "2" in bizfunction, delivery needs no blocked shipment and
        // "1", payment needs "3".
        if (customer == null) {
            return null;
        }
        {
            DynamicObject otherValue = customer.getDynamicObject(otherCustomer);
            if (otherValue != null) {
                QFilter id = new QFilter("id", "=", otherValue.getPkValue());
                QFilter status = new QFilter("status", "=", "C");
                QFilter enable = new QFilter("enable", "=", "1");
                id = id.and(status.and(enable));
                switch (otherCustomer) {
                    case "invoicecustomerid":
                        QFilter invoicehold = new QFilter("invoicehold", "=", "0");
                        QFilter bizfunctionFilter = new QFilter("bizfunction", "like", "%2%");
                        id = id.and(invoicehold).and(bizfunctionFilter);
                        break;
                    case "delivercustomerid":
                        QFilter blockedshipmentFilter = new QFilter("blockedshipment", "=", "0");
                        bizfunctionFilter = new QFilter("bizfunction", "like", "%1%");
                        id = id.and(blockedshipmentFilter).and(bizfunctionFilter);
                        break;
                    case "paymentcustomerid":
                        bizfunctionFilter = new QFilter("bizfunction", "like", "%3%");
                        id = id.and(bizfunctionFilter);
                        break;
                    default:
                        break;
                }
                // A linked customer that passes all filters is returned at once.
                DynamicObject otCustomer = BusinessDataServiceHelper.loadSingleFromCache("bd_customer", new QFilter[] { id });
                if (otCustomer != null) {
                    return otCustomer;
                }
                // When the failed link points at the customer itself, the fallback below is
                // skipped and null is returned.
                if (customer.getPkValue().equals(otherValue.getPkValue())) {
                    return null;
                }
            }
        }
        // Fallback: the customer itself is returned if its own bizfunction and flags pass the same
        // role check. For example, a customer whose bizfunction contains "3" is returned as paying
        // customer when its link fails and points elsewhere; a blank bizfunction always gives
        // null.
        String bizfunction = customer.getString("bizfunction");
        if (StringUtils.isBlank(bizfunction)) {
            return null;
        }
        switch (otherCustomer) {
            case "invoicecustomerid":
                if (customer.getBoolean("invoicehold") || !bizfunction.contains("2")) {
                    return null;
                }
                break;
            case "delivercustomerid":
                if (customer.getBoolean("blockedshipment") || !bizfunction.contains("1")) {
                    return null;
                }
                break;
            case "paymentcustomerid":
                if (!bizfunction.contains("3")) {
                    return null;
                }
                break;
            default:
                break;
        }
        return customer;
    }

    /**
     * @param log
     *         日志记录对象
     * @param bill
     *         服务要处理的单据数据包
     * @param changedFields
     *         属性值改变服务传进来的changedFields
     * @param opportunity
     *         执行时机：执行之前before , 执行之后after
     * @功能描述: 属性值改变日志记录，包含单头金额及改变所在明细行
     */
    public void doPropChangeLog(Log log, DynamicObject bill,
            List<Map<String, Object>> changedFields, String opportunity) {

        // Writes the bill number, the before/after tag and five header totals as plain decimal
        // strings, so the before and after records can be compared to see how a change moved the
        // totals.
        log.info(ResManager.loadKDString(String.format("移动端调用PC值改变服务，单据编号：%1$s ,执行时机：%2$s。"
                        + "单头.价税合计：%3$s ,单头.价税合计本位币：%4$s,单头.税额：%5$s ,单头.金额：%6$s ,单头.金额本位币：%7$s",
                bill.getString("billno"),
                opportunity,
                bill.getBigDecimal("totalallamount").toPlainString(),
                bill.getBigDecimal("curtotalallamount").toPlainString(),
                bill.getBigDecimal("totaltaxamount").toPlainString(),
                bill.getBigDecimal("totalamount").toPlainString(),
                bill.getBigDecimal("curtotalamount").toPlainString()),
                "BaseSalService_2", "scmc-sm-mservice", new Object[0]));

        DynamicObjectCollection billentry = bill
                .getDynamicObjectCollection("billentry");// 单据分录

        for (Map<String, Object> changedField : changedFields) {
            Long entryId; // 变化行id
            String fieldKey; // 发生改变的字段标识

            entryId = (Long) changedField.get("entryId");
            fieldKey = (String) changedField.get("field");
            String logMsg = String.format(
                    ResManager.loadKDString("移动端调用PC值改变服务，单据编号：%1$s，执行时机：%2$s，本次调用改变属性为：%3$s",
                            "BaseSalService_3",
                            "scmc-sm-mservice",
                            new Object[0]),
                    bill.getString("billno"),
                    opportunity,
                    fieldKey);
            // Header-level changes, with entryId null or 0, produce no row record; for row changes
            // only the first row with a matching key is logged.
            if (entryId == null || entryId.longValue() == 0) {
                // 修改单头
                continue;
            }
            for (int i = 0; i < billentry.size(); i++) {
                DynamicObject entry = billentry.get(i);
                Long pkValue = (Long) entry.getPkValue();
                if (entryId.compareTo(pkValue) == 0) {
                    // 本次调用获取影响到的行的id,根据id找到该行
                    log.info(logMsg + getEntryLogMsg(entry));
                    break;
                }
            }

        }

    }

    /**
     * @param log
     *         日志记录对象
     * @param bill
     *         服务要处理的单据数据包
     * @param rows
     *         删行服务传进来的rows
     * @param opportunity
     *         执行时机：执行之前before , 执行之后after
     * @功能描述: 删行日志记录
     */
    public void doDeleteRowLog(Log log, DynamicObject bill, List<Long> rows, String opportunity) {

        log.info(ResManager.loadKDString(String.format("移动端调用PC删行服务，单据编号：%1$s ,执行时机：%2$s。"
                        + "单头.价税合计：%3$s ,单头.价税合计本位币：%4$s,单头.税额：%5$s ,单头.金额：%6$s ,单头.金额本位币：%7$s",
                bill.getString("billno"),
                opportunity,
                bill.getBigDecimal("totalallamount").toPlainString(),
                bill.getBigDecimal("curtotalallamount").toPlainString(),
                bill.getBigDecimal("totaltaxamount").toPlainString(),
                bill.getBigDecimal("totalamount").toPlainString(),
                bill.getBigDecimal("curtotalamount").toPlainString()),
                "BaseSalService_4", "scmc-sm-mservice", new Object[0]));

        DynamicObjectCollection billentry = bill
                .getDynamicObjectCollection("billentry");// 单据分录

        // Each requested row is logged with its values when it is still in the entry; in the call
        // made after deletion the removed rows are gone, so only rows that were not deleted
        // appear.
        for (Long rowId : rows) {
            String logMsg = String.format(
                    ResManager.loadKDString("移动端调用PC删行服务，单据编号：%1$s，执行时机：%2$s，本次删除的行id为%3$s",
                            "BaseSalService_5", "scmc-sm-mservice",
                            new Object[0]),
                    bill.getString("billno"),
                    opportunity,
                    rowId);
            for (int i = 0; i < billentry.size(); i++) {
                DynamicObject entry = billentry.get(i);
                Long pkValue = (Long) entry.getPkValue();
                if (rowId.compareTo(pkValue) == 0) {
                    // 本次调用获取影响到的行的id,根据id找到该行
                    log.info(logMsg + getEntryLogMsg(entry));
                    break;
                }
            }

        }

    }

    /**
     * @param entry
     *         行对象
     * @功能描述: 明细行日志信息
     */
    public String getEntryLogMsg(DynamicObject entry) {
        // Nineteen row values are formatted into one localized template by position; the leading
        // "，" separates them from the caller's message, and the gift flag is written as yes or no.
        String qty = entry.getBigDecimal("qty").toPlainString(); // 数量
        String baseunit = entry.getString("baseunit.name"); // 基本单位
        String baseqty = entry.getBigDecimal("baseqty").toPlainString(); // 基本数量
        String unit = entry.getString("unit.name");// 计量单位
        String auxunit = entry.getString("auxunit.name"); // 辅助单位
        String auxqty = entry.getBigDecimal("auxqty").toPlainString(); // 辅助数量
        String price = entry.getBigDecimal("price").toPlainString(); // 单价
        String priceandtax = entry.getBigDecimal("priceandtax").toPlainString(); // 含税单价
        String taxrate = entry.getBigDecimal("taxrate").toPlainString(); // 税率%
        String discounttype = entry.getString("discounttype"); // 折扣方式
        String discountrate = entry.getBigDecimal("discountrate").toPlainString(); // 折扣率
        String amount = entry.getBigDecimal("amount").toPlainString(); // 金额
        String curamount = entry.getBigDecimal("curamount").toPlainString(); // 金额本位币
        String taxamount = entry.getBigDecimal("taxamount").toPlainString(); // 税额
        String curtaxamount = entry.getBigDecimal("curtaxamount").toPlainString(); // 税额本位币
        String discountamount = entry.getBigDecimal("discountamount").toPlainString(); // 折扣额
        String amountandtax = entry.getBigDecimal("amountandtax").toPlainString(); // 价税合计
        String curamountandtax = entry.getBigDecimal("curamountandtax").toPlainString(); // 价税合计本位币
        boolean ispresent = entry.getBoolean("ispresent"); // 是否赠品
        String logStr = "，";

        logStr += ResManager.loadKDString("本行重点字段属性值记录如下：数量：%1$s，基本单位：%2$s，基本数量：%3$s，计量单位：%4$s，"
                        + "辅助单位：%5$s，辅助数量：%6$s，单价：%7$s，含税单价：%8$s，税率百分比：%9$s，金额：%10$s，"
                        + "金额本位币：%11$s，税额：%12$s，税额本位币：%13$s，折扣方式：%14$s，折扣率：%15$s，折扣额：%16$s，"
                        + "价税合计：%17$s，价税合计本位币：%18$s，是否赠品：%19$s",
                "BaseSalService_6",
                "scmc-sm-mservice",
                new Object[0]);

        String logMsg = String.format(logStr, qty, baseunit, baseqty, unit, auxunit, auxqty,
                price, priceandtax, taxrate, amount, curamount, taxamount, curtaxamount,
                discounttype, discountrate, discountamount, amountandtax, curamountandtax,
                ispresent ? "yes" : "no");
        return logMsg;
    }
}
