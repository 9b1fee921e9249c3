/*
 * Seeds the base records a sales order needs, then drives one order through ISalService the way a
 * mobile client would, printing what each step filled in. main must call loadBaseData first,
 * because newBill, load and every service call find their records by id through
 * BusinessDataServiceHelper. Each later step follows one pattern: set a value on the head or on a
 * row, then call propChanged with a change list naming that field. Row fields carry the
 * "billentry." prefix and the row id, and head fields a null id. SaleOrderServiceTest imports the
 * public helpers, so changing their ids or values changes what the tests expect.
 */
package kd.scmc.sm.mservice.mobile.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.mservice.mobile.ISalService;
import kd.scmc.sm.mservice.mobile.SaleOrderService;

/**
 * The platform's part, for trying the service (not project code): puts base data into the
 * platform stand-in's store, makes a new sales order and calls {@link SaleOrderService} through
 * {@link ISalService} as a mobile user's actions would, printing the fields each call changed.
 */
public class SaleOrderExample {

    public static void main(String[] args) {
        // Must run before newBill, whose loads of org 101 and bill type 920 read these records.
        loadBaseData();
        ISalService service = new SaleOrderService();
        DynamicObject bill = newBill();

        // Called before any row exists; the tests expect it to fill the head, for example currency
        // 1 and rate table 10 from company 100 above sales org 101.
        service.createNewData(bill);
        print("new order", bill, "currency", "exratetable", "exratedate", "biztype", "dept", "bizdate", "billcretype");

        // The rows go into the collection first and addRow then gets their ids; since addRow
        // receives only ids, it can fill only rows already present.
        addRows(bill, 1001L, 1002L);
        service.addRow(bill, "billentry", Arrays.asList(1001L, 1002L));
        print("add rows", row(bill, 0), "salesorg", "linetype", "e_stockorg", "entrysettleorg", "owner",
                "discounttype", "ownertype", "deliverydate", "rowclosestatus", "rowterminatestatus");

        bill.set("customer", load(200L, "bd_customer"));
        // Head field, so the entry id is null; customer 200 is its own delivery, paying and
        // invoice customer, so the receiving and settlement fields print Acme.
        service.propChanged(bill, change("customer", null));
        print("customer", bill, "linkman", "address", "reccustomer", "reclinkman", "receiveaddress",
                "payingcustomer", "settlecustomer", "settletype", "settlecurrency", "exchangerate", "exchangetype",
                "reccondition");

        // Row 0 gets the widget's sales info 701 (sales unit box, auxiliary unit kg, 13% tax); row
        // 1 gets the gadget's 711, which has no tax rate, so the tests expect the customer's 6%.
        row(bill, 0).set("material", load(701L, "bd_materialsalinfo"));
        service.propChanged(bill, change("billentry.material", 1001L));
        row(bill, 1).set("material", load(711L, "bd_materialsalinfo"));
        service.propChanged(bill, change("billentry.material", 1002L));
        for (int i = 0; i < 2; i++) {
            print("material", row(bill, i), "materialname", "unit", "baseunit", "auxunit", "taxrateid", "taxrate",
                    "iscontrolday", "deliveradvdays", "deliverdelaydays", "iscontrolqty", "deliverrateup",
                    "deliverratedown");
        }

        // Printed after each quantity change to show the converted quantities and delivery limits
        // together.
        String[] quantities = { "qty", "baseqty", "auxqty", "minorderbaseqty", "deliverqtyup", "deliverqtydown",
                "deliverbaseqtyup", "deliverbaseqtydown" };
        // 5 boxes with 1 box = 12 pcs and 1 kg = 4 pcs: base quantity 60, auxiliary 15.000,
        // delivery limits 5 × 1.1 = 5.50 and 5 × 0.95 = 4.75 boxes.
        row(bill, 0).set("qty", new BigDecimal("5"));
        service.propChanged(bill, change("billentry.qty", 1001L));
        print("quantity", row(bill, 0), quantities);
        // Going back from 30 kg: 30 × 4 = 120 pcs, then 120 ÷ 12 = 10.00 boxes at box precision 2,
        // the same rule the test with 7 kg checks.
        row(bill, 0).set("auxqty", new BigDecimal("30"));
        service.propChanged(bill, change("billentry.auxqty", 1001L));
        print("auxiliary quantity", row(bill, 0), quantities);

        // With istax false on the bill, price drives priceandtax and every amount.
        String[] amounts = { "price", "priceandtax", "taxrate", "amount", "taxamount", "amountandtax", "curamount",
                "curtaxamount", "curamountandtax" };
        // 10.00 boxes at 100 give amount 1000.00 and, at 13%, 1130.00 with tax.
        row(bill, 0).set("price", new BigDecimal("100"));
        service.propChanged(bill, change("billentry.price", 1001L));
        print("price", row(bill, 0), amounts);
        // Row 1 is priced first at the customer's 6% (8 × 50 = 400.00, 424.00 with tax); tax rate
        // 501 then makes it 400.00 + 52.00 = 452.00.
        row(bill, 1).set("qty", new BigDecimal("8"));
        service.propChanged(bill, change("billentry.qty", 1002L));
        row(bill, 1).set("price", new BigDecimal("50"));
        service.propChanged(bill, change("billentry.price", 1002L));
        row(bill, 1).set("taxrateid", load(501L, "bd_taxrate"));
        service.propChanged(bill, change("billentry.taxrateid", 1002L));
        print("tax rate", row(bill, 1), amounts);
        // Head total with tax becomes 1130.00 + 452.00 = 1582.00, and the 30/70 receipt condition
        // splits it into 474.60 and 1107.40.
        printTotals(bill);

        // The location is set before the warehouse change so the print shows its effect: the tests
        // expect the location of the row named by the entry id to be cleared. The field is sent
        // without the row prefix, as the tests also send it.
        row(bill, 0).set("location", load(980L, "bd_location"));
        row(bill, 0).set("warehouse", load(971L, "bd_warehouse"));
        service.propChanged(bill, change("warehouse", 1001L));
        print("warehouse", row(bill, 0), "warehouse", "location");

        // Operator 950 carries group id 960, which the tests expect to come back as operatorgroup.
        bill.set("operator", load(950L, "bd_operator"));
        service.propChanged(bill, change("operator", null));
        print("operator", bill, "operator", "operatorgroup");

        // Removing row 1002 should leave one row and, per the tests, take its 452.00 off the
        // totals, leaving 1130.00 with tax.
        service.deleteRow(bill, "billentry", Collections.singletonList(1002L));
        System.out.println("delete row: rows left " + bill.getDynamicObjectCollection("billentry").size());
        printTotals(bill);
    }

    /** Puts the base data the example and the tests use into the platform stand-in's store. */
    public static void loadBaseData() {
        // 币别、汇率表（美元对人民币直接汇率，取业务日期已生效的最新一条）
        DynamicObject cny = save("bd_currency", 1L, "name", "CNY", "amtprecision", 2, "priceprecision", 4);
        // Both currencies use amount precision 2 and price precision 4, which fixes the scale of
        // every amount (226.00) and unit price (113.0000) the tests compare.
        DynamicObject usd = save("bd_currency", 2L, "name", "USD", "amtprecision", 2, "priceprecision", 4);
        DynamicObject rateTable = save("bd_exratetable", 10L, "name", "Base rate table");
        // Three direct USD to CNY rates with rising effective dates; the lookup takes the latest
        // one not after the rate date, so the tests expect the middle rate 7.1. The first rate is
        // older and the last is not yet in effect.
        for (Object[] rate : new Object[][] { { "6.9", "2025-01-01" }, { "7.1", "2026-01-01" },
                { "7.5", "2099-01-01" } }) {
            rateTable.getDynamicObjectCollection("entryentity").add(newObject("bd_exrate", "srccurrency", usd,
                    "descurrency", cny, "rate", new BigDecimal((String) rate[0]), "effectdate",
                    date((String) rate[1]), "isindirect", false));
        }

        // 组织及组织关系
        DynamicObject company = save("bos_org", 100L, "name", "Sales Co.", "isaccounting", true, "basecurrency",
                cny, "exratetable", rateTable);
        // Sales org, dept and stock org all reach company 100 through parent links, and it is the
        // only accounting org, so it supplies base currency CNY and rate table 10 to each of them.
        DynamicObject salesOrg = save("bos_org", 101L, "name", "East Sales", "parent", company);
        DynamicObject dept = save("bos_org", 102L, "name", "Sales Dept.", "parent", salesOrg);
        DynamicObject stockOrg = save("bos_org", 103L, "name", "East Stock", "parent", company);
        // Each relation is saved as default; the tests expect dept 102, row stock org 103 and
        // settlement org 100 to be derived from these links of sales org 101.
        relation(1L, salesOrg, "03", dept, "01");
        relation(2L, salesOrg, "03", stockOrg, "05");
        relation(3L, salesOrg, "03", company, "10");
        // The owner test adds a relation of this same shape for another company and expects that
        // company as owner.
        relation(4L, company, "10", stockOrg, "05");

        // 税率、收款条件、结算方式
        save("bd_taxrate", 501L, "name", "13%", "taxrate", new BigDecimal("13"));
        DynamicObject tax6 = save("bd_taxrate", 502L, "name", "6%", "taxrate", new BigDecimal("6"));
        DynamicObject recCondition = save("bd_reccondition", 400L, "name", "30% advance, 70% on delivery");
        // One receipt plan row is made per condition row: 30% and 70% of the total with tax.
        for (String rate : new String[] { "30", "70" }) {
            recCondition.getDynamicObjectCollection("entryentity")
                    .add(newObject("bd_recconditionentry", "rate", new BigDecimal(rate)));
        }
        // Monthly is the customer's own settlement type; Cash is the default, which one test
        // expects when a customer's type is disabled.
        DynamicObject monthly = save("bd_settlementtype", 300L, "name", "Monthly", "enable", "1", "isdefault", false);
        save("bd_settlementtype", 301L, "name", "Cash", "enable", "1", "isdefault", true);

        // 客户（自身即收货、付款、开票客户）、联系人、地址
        DynamicObject customer = save("bd_customer", 200L, "name", "Acme", "status", "C", "enable", "1",
                "bizfunction", "1,2,3", "invoicehold", false, "blockedshipment", false, "settlementtypeid", monthly,
                "settlementcyid", usd, "receivingcondid", recCondition, "taxrate", tax6);
        // The customer names itself for delivery, payment and invoicing, so those head fields all
        // resolve to Acme.
        customer.set("delivercustomerid", customer);
        customer.set("paymentcustomerid", customer);
        customer.set("invoicecustomerid", customer);
        // CustomerHelper finds these through the customer id together with isdefault true.
        save("bd_customerlinkman", 210L, "name", "Ms. Li", "customer", customer, "isdefault", true);
        save("bd_address", 220L, "name", "1 Harbour Road", "customer", customer, "isdefault", true);

        // 计量单位、物料、单位换算
        DynamicObject pcs = save("bd_measureunits", 601L, "name", "pcs", "precision", 0);
        // Precisions drive rounding: pcs to whole numbers, box to 2 places and kg to 3, so 5 boxes
        // give 60 pcs and 15.000 kg.
        DynamicObject box = save("bd_measureunits", 602L, "name", "box", "precision", 2);
        DynamicObject kg = save("bd_measureunits", 603L, "name", "kg", "precision", 3);
        // Base unit pcs, auxiliary unit kg and 13% tax, so widget rows need both conversion
        // records below.
        DynamicObject widget = save("bd_material", 700L, "name", "Widget", "baseunit", pcs, "auxptyunit", kg,
                "taxrate", load(501L, "bd_taxrate"));
        // The minimum order of 2 boxes is expected as 24 pcs in the base unit; the ceiling 10 and
        // floor 5 are expected as the row's delivery rates.
        save("bd_materialsalinfo", 701L, "masterid", widget, "salesunit", box, "minorderqty", new BigDecimal("2"),
                "iscontrolday", true, "deliveradvdays", 3, "deliverdelaydays", 5, "iscontrolqty", true,
                "dlivrateceiling", new BigDecimal("10"), "dlivratefloor", new BigDecimal("5"));
        // No auxiliary unit and no tax rate: its rows keep auxqty empty and take the customer's
        // 6%.
        DynamicObject gadget = save("bd_material", 710L, "name", "Gadget", "baseunit", pcs);
        save("bd_materialsalinfo", 711L, "masterid", gadget, "salesunit", pcs);
        // Stored one way only, 1 box = 12 pcs and 1 kg = 4 pcs; getDesQtyConv divides by the same
        // records for pcs to box or kg.
        save("bd_measureunitconv", 800L, "material", widget, "srcunit", box, "desunit", pcs, "convrate",
                new BigDecimal("12"));
        save("bd_measureunitconv", 801L, "material", widget, "srcunit", kg, "desunit", pcs, "convrate",
                new BigDecimal("4"));

        // 单据类型参数、业务类型、行类型
        DynamicObject lineType = save("bd_linetype", 910L, "name", "Physical goods");
        // The bill type param ties bill type 920 to this business type, whose default line type
        // 910 the tests expect on each new row.
        DynamicObject bizType = save("bd_biztype", 900L, "name", "Standard sales", "defaultlinetype", lineType);
        DynamicObject billType = save("bos_billtype", 920L, "name", "Standard sales order");
        save("sm_billtypeparam", 930L, "billtype", billType, "biztype", bizType);

        // 业务员及其小组、仓库、仓位
        save("bd_operatorgroup", 960L, "name", "East team");
        // The group is given as the bare id 960 rather than an object.
        save("bd_operator", 950L, "name", "Zhang", "operatorgrpid", 960L);
        save("bd_warehouse", 971L, "name", "Main warehouse");
        save("bd_location", 980L, "name", "A-01");
    }

    /** A new sales order of the sales org and bill type above, prices entered without tax. */
    public static DynamicObject newBill() {
        // The number appears in the delete log one test checks; istax false makes the price
        // without tax drive the amounts.
        DynamicObject bill = new DynamicObject(new BillEntityType("sm_salorder"));
        bill.set("id", 1L);
        bill.set("billno", "SO-0001");
        bill.set("org", load(101L, "bos_org"));
        bill.set("billtype", load(920L, "bos_billtype"));
        bill.set("istax", false);
        return bill;
    }

    /** Adds empty rows with the given keys, as the platform does before it calls addRow. */
    public static void addRows(DynamicObject bill, Long... rowIds) {
        // Each row gets only its id, and rows keep the order of the ids, so row(bill, 0) is 1001
        // after addRows(bill, 1001L, 1002L).
        for (Long rowId : rowIds) {
            bill.getDynamicObjectCollection("billentry").add(newObject("billentry", "id", rowId));
        }
    }

    /** The change list of one field; entryId is null for a head field. */
    public static List<Map<String, Object>> change(String field, Long entryId) {
        // Each call describes one field, wrapped in a mutable ArrayList.
        Map<String, Object> changedField = new HashMap<>();
        changedField.put("field", field);
        changedField.put("entryId", entryId);
        return new ArrayList<>(Collections.singletonList(changedField));
    }

    /**
     * Zero-based position in billentry, not the row id.
     */
    public static DynamicObject row(DynamicObject bill, int index) {
        return bill.getDynamicObjectCollection("billentry").get(index);
    }

    public static DynamicObject load(Long id, String entityName) {
        // Arguments are the id first and the entity name second.
        return BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
    }

    private static void relation(Long id, DynamicObject fromOrg, String fromViewType, DynamicObject toOrg,
            String toViewType) {
        // Every relation is saved as the default one for its pair.
        save("bos_orgrelation", id, "fromorg", fromOrg, "fromviewtype", fromViewType, "toorg", toOrg, "toviewtype",
                toViewType, "isdefault", true);
    }

    /** Puts one base data object in, with its id and field values. */
    public static DynamicObject save(String entityName, Long id, Object... fieldValues) {
        // The id is set after the field values, so an "id" among fieldValues is overwritten.
        DynamicObject obj = newObject(entityName, fieldValues);
        obj.set("id", id);
        BusinessDataServiceHelper.save(obj);
        return obj;
    }

    private static DynamicObject newObject(String entityName, Object... fieldValues) {
        DynamicObject obj = new DynamicObject(new EntityType(entityName));
        // fieldValues must come as name, value pairs with String names; an odd count makes
        // fieldValues[i + 1] run past the end.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    private static Date date(String text) {
        try {
            // A ParseException becomes an IllegalArgumentException carrying the text.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static void printTotals(DynamicObject bill) {
        // Head totals first, then each receipt plan row's rate, amount and amount still to
        // receive.
        print("head totals", bill, "totalamount", "totaltaxamount", "totalallamount", "curtotalamount",
                "curtotalallamount");
        for (DynamicObject plan : bill.getDynamicObjectCollection("recplanentry")) {
            print("receipt plan", plan, "r_rate", "r_amount", "r_unremainamount");
        }
    }

    private static void print(String step, DynamicObject obj, String... fields) {
        StringBuilder line = new StringBuilder(">> ").append(step).append(':');
        for (String field : fields) {
            // A reference prints its name and a date prints as yyyy-MM-dd. A BigDecimal prints in
            // plain notation keeping its scale (226.00, not 226), and anything else by string
            // conversion, so an empty field prints "null".
            Object value = obj.get(field);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getString("name");
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd").format(value);
            } else if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).toPlainString();
            }
            line.append(' ').append(field).append('=').append(value);
        }
        System.out.println(line);
    }
}
