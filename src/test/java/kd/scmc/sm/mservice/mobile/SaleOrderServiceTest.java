/*
 * Drives SaleOrderService through ISalService on SaleOrderExample's base data and checks the
 * fields each call is expected to fill. Every test starts from newOrder: base data saved again, a
 * new bill from createNewData, and two empty rows 1001 and 1002 given to addRow. The helpers
 * repeat the client's pattern of setting a value and then naming it in propChanged. The call order
 * inside a test is therefore part of what it checks, since later changes see values left by
 * earlier ones. Amounts are compared with their scale, and log text is read from captured
 * System.out.
 */
package kd.scmc.sm.mservice.mobile;

import static kd.scmc.sm.mservice.mobile.example.SaleOrderExample.addRows;
import static kd.scmc.sm.mservice.mobile.example.SaleOrderExample.change;
import static kd.scmc.sm.mservice.mobile.example.SaleOrderExample.load;
import static kd.scmc.sm.mservice.mobile.example.SaleOrderExample.row;
import static kd.scmc.sm.mservice.mobile.example.SaleOrderExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.sm.mservice.mobile.example.SaleOrderExample;

/** The service as the platform calls it, on the example's base data. */
class SaleOrderServiceTest {

    /**
     * JUnit makes a new test instance per test, so service and bill are fresh each time.
     */
    private final ISalService service = new SaleOrderService();

    private DynamicObject bill;

    @BeforeEach
    void newOrder() {
        // Saved again before every test because some tests change or add base records, such as the
        // rate table's isindirect flag or extra customers.
        SaleOrderExample.loadBaseData();
        bill = service.createNewData(SaleOrderExample.newBill());
        addRows(bill, 1001L, 1002L);
        service.addRow(bill, "billentry", Arrays.asList(1001L, 1002L));
    }

    private void chooseCustomer(Long customerId) {
        bill.set("customer", load(customerId, "bd_customer"));
        // Head field, so the entry id is null.
        service.propChanged(bill, change("customer", null));
    }

    private void chooseMaterial(int index, Long materialId) {
        row(bill, index).set("material", load(materialId, "bd_materialsalinfo"));
        // The row's own id becomes the entry id, so the change targets only that row.
        service.propChanged(bill, change("billentry.material", (Long) row(bill, index).getPkValue()));
    }

    private void enter(int index, String field, String value) {
        // Null clears the field; other text becomes a BigDecimal with the scale as written.
        row(bill, index).set(field, value == null ? null : new BigDecimal(value));
        service.propChanged(bill, change("billentry." + field, (Long) row(bill, index).getPkValue()));
    }

    /** Row 1: one box of the widget at 100 (13% tax); row 2: one piece of the gadget at 50 (6% tax). */
    private void twoPricedRows() {
        // Widget row 100.00 + 13% = 113.00 and gadget row 50.00 + the customer's 6% = 53.00, so
        // 166.00 in total.
        chooseCustomer(200L);
        chooseMaterial(0, 701L);
        enter(0, "qty", "1");
        enter(0, "price", "100");
        chooseMaterial(1, 711L);
        enter(1, "qty", "1");
        enter(1, "price", "50");
    }

    private static void assertAmount(String expected, DynamicObject obj, String field) {
        // BigDecimal.equals compares scale too: "226.00" passes only where the code rounds to two
        // places, and "60" needs scale 0; the field name is the failure message.
        assertEquals(new BigDecimal(expected), obj.getBigDecimal(field), field);
    }

    @Test
    void newOrderGetsDefaults() {
        // Currency 1 and rate table 10 come from company 100, the accounting org above sales org
        // 101; business type 900 comes through the bill type param.
        assertEquals(1L, bill.getDynamicObject("currency").getPkValue());
        assertEquals(10L, bill.getDynamicObject("exratetable").getPkValue());
        assertEquals(900L, bill.getDynamicObject("biztype").getPkValue());
        assertEquals(102L, bill.getDynamicObject("dept").getPkValue());
        assertNotNull(bill.getDate("bizdate"));
        assertEquals(bill.getDate("bizdate"), bill.getDate("exratedate"));
        assertEquals("0", bill.getString("billcretype"));
    }

    @Test
    void addRowFillsListedRowsOnly() {
        // Only 1003 is listed, so index 2 gets the defaults and 1004 at index 3 stays empty.
        addRows(bill, 1003L, 1004L);
        service.addRow(bill, "billentry", Collections.singletonList(1003L));
        DynamicObject entry = row(bill, 2);
        // Settlement org and owner 100 is the accounting company; discounttype is the enum name
        // "NULL" and ownertype the entity name bos_org.
        assertEquals(101L, entry.getDynamicObject("salesorg").getPkValue());
        assertEquals(910L, entry.getDynamicObject("linetype").getPkValue());
        assertEquals(103L, entry.getDynamicObject("e_stockorg").getPkValue());
        assertEquals(100L, entry.getDynamicObject("entrysettleorg").getPkValue());
        assertEquals(100L, entry.getDynamicObject("owner").getPkValue());
        assertEquals("NULL", entry.getString("discounttype"));
        assertEquals("bos_org", entry.getString("ownertype"));
        assertNotNull(entry.getDate("deliverydate"));
        assertEquals("A", entry.getString("rowclosestatus"));
        assertEquals("A", entry.getString("rowterminatestatus"));
        assertNull(row(bill, 3).get("salesorg"));
    }

    @Test
    void customerChangeFillsCustomerDataRateAndAmounts() {
        // Material, quantity and price come before the customer, so the customer change must redo
        // the amounts once a settlement currency and rate exist.
        chooseMaterial(0, 701L);
        enter(0, "qty", "2");
        enter(0, "price", "100");
        chooseCustomer(200L);

        assertEquals(210L, bill.getDynamicObject("linkman").getPkValue());
        assertEquals(220L, ((DynamicObject) bill.get("address")).getPkValue());
        assertEquals(200L, bill.getDynamicObject("reccustomer").getPkValue());
        assertEquals(210L, bill.getDynamicObject("reclinkman").getPkValue());
        assertEquals(200L, bill.getDynamicObject("payingcustomer").getPkValue());
        assertEquals(200L, bill.getDynamicObject("settlecustomer").getPkValue());
        assertEquals(300L, bill.getDynamicObject("settletype").getPkValue());
        assertEquals(2L, bill.getDynamicObject("settlecurrency").getPkValue());
        // the rate in force at the date: not the older one, nor the one still to come
        assertAmount("7.1", bill, "exchangerate");
        assertEquals("A", bill.getString("exchangetype"));
        // 2 box × 100 = 200.00, 226.00 with 13% tax. Locally, 200.00 × 7.1 = 1420.00 and 226.00 ×
        // 7.1 = 1604.60, the only priced row making up the head total.
        assertAmount("226.00", row(bill, 0), "amountandtax");
        assertAmount("1420.00", row(bill, 0), "curamount");
        assertAmount("1604.60", bill, "curtotalallamount");
        // The 30/70 condition splits 226.00 into 67.80 and 158.20.
        assertEquals(2, bill.getDynamicObjectCollection("recplanentry").size());
        assertAmount("67.80", bill.getDynamicObjectCollection("recplanentry").get(0), "r_amount");
        assertAmount("158.20", bill.getDynamicObjectCollection("recplanentry").get(1), "r_amount");

        // Clearing the customer is expected to clear what it brought, including the settlement
        // currency and the receipt plan.
        bill.set("customer", null);
        service.propChanged(bill, change("customer", null));
        assertNull(bill.get("reclinkman"));
        assertNull(bill.get("settlecurrency"));
        assertTrue(bill.getDynamicObjectCollection("recplanentry").isEmpty());
    }

    @Test
    void customerRolesFollowTheRoleRules() {
        // Used only to copy settlement currency USD onto the new customer.
        DynamicObject base = load(200L, "bd_customer");
        DynamicObject deliver = save("bd_customer", 202L, "name", "Acme Depot", "status", "C", "enable", "1",
                "bizfunction", "1", "blockedshipment", false);
        DynamicObject payer = save("bd_customer", 203L, "name", "Acme Bank", "status", "C", "enable", "1",
                "bizfunction", "1");
        save("bd_customerlinkman", 212L, "name", "Mr. Wu", "customer", deliver, "isdefault", true);
        DynamicObject disabled = save("bd_settlementtype", 302L, "name", "Old", "enable", "0");
        DynamicObject customer = save("bd_customer", 201L, "name", "Acme Trading", "status", "C", "enable", "1",
                "bizfunction", "1,2,3", "invoicehold", true, "delivercustomerid", deliver, "paymentcustomerid",
                payer, "settlementtypeid", disabled, "settlementcyid", base.get("settlementcyid"));
        customer.set("invoicecustomerid", customer);

        chooseCustomer(201L);
        // a distinct delivery customer brings its own contact
        assertEquals(202L, bill.getDynamicObject("reccustomer").getPkValue());
        assertEquals(212L, bill.getDynamicObject("reclinkman").getPkValue());
        // the payer lacks the paying function, so the customer pays itself
        assertEquals(201L, bill.getDynamicObject("payingcustomer").getPkValue());
        // the customer is its own invoice customer but on invoice hold
        assertNull(bill.get("settlecustomer"));
        // a disabled settlement type falls back to the default one
        assertEquals(301L, bill.getDynamicObject("settletype").getPkValue());
    }

    @Test
    void indirectRateDividesAndTaxIncludedPriceDrivesAmounts() {
        // The rate in force, 7.1, is switched to indirect on the loaded table before the customer
        // is chosen, so the exchange type read then is "B".
        load(10L, "bd_exratetable").getDynamicObjectCollection("entryentity").get(1).set("isindirect", true);
        // Tax-included entry, so priceandtax drives the price and amounts.
        bill.set("istax", true);
        chooseCustomer(200L);
        chooseMaterial(0, 701L);
        enter(0, "qty", "3");
        enter(0, "priceandtax", "10.01");

        assertEquals("B", bill.getString("exchangetype"));
        DynamicObject entry = row(bill, 0);
        // 10.01 ÷ 1.13 = 8.858407… gives 8.8584; 3 × 10.01 = 30.03; 30.03 ÷ 1.13 = 26.575… gives
        // 26.58; tax 3.45.
        assertAmount("8.8584", entry, "price");
        assertAmount("30.03", entry, "amountandtax");
        assertAmount("26.58", entry, "amount");
        assertAmount("3.45", entry, "taxamount");
        // Indirect quote divides: 26.58 ÷ 7.1 = 3.7437 gives 3.74, and 30.03 ÷ 7.1 = 4.2296 gives
        // 4.23.
        assertAmount("3.74", entry, "curamount");
        assertAmount("4.23", entry, "curamountandtax");
        assertAmount("30.03", bill, "totalallamount");
    }

    @Test
    void quantityChangeConvertsUnitsAndRecalculates() {
        chooseCustomer(200L);
        chooseMaterial(0, 701L);
        // Price is entered first, so the quantity change alone must bring the amounts.
        enter(0, "price", "100");
        enter(0, "qty", "5");
        DynamicObject entry = row(bill, 0);
        // 5 box × 12 = 60 pcs; 60 ÷ 4 = 15.000 kg; minimum 2 box is 24 pcs. Limits are 5 × 1.1 =
        // 5.50 and 5 × 0.95 = 4.75 box, and 66 and 57 pcs.
        assertAmount("60", entry, "baseqty");
        assertAmount("15.000", entry, "auxqty");
        assertAmount("24", entry, "minorderbaseqty");
        assertAmount("5.50", entry, "deliverqtyup");
        assertAmount("4.75", entry, "deliverqtydown");
        assertAmount("66", entry, "deliverbaseqtyup");
        assertAmount("57", entry, "deliverbaseqtydown");
        // 500.00 × 1.13 = 565.00; the 30% plan row is 169.50.
        assertAmount("565.00", entry, "amountandtax");
        assertAmount("565.00", bill, "totalallamount");
        assertAmount("169.50", bill.getDynamicObjectCollection("recplanentry").get(0), "r_amount");

        // 7 kg × 4 = 28 pcs; 28 ÷ 12 = 2.33 box; amount 2.33 × 100 = 233.00, taken from the
        // rounded quantity.
        enter(0, "auxqty", "7");
        assertAmount("28", entry, "baseqty");
        assertAmount("2.33", entry, "qty");
        assertAmount("233.00", entry, "amount");
    }

    @Test
    void materialChangeRefillsRowAndTakesOldRowOffTotals() {
        twoPricedRows();
        assertAmount("166.00", bill, "totalallamount");

        // Switching row 0 to the gadget is expected to reset its quantity to 0 and take the old
        // widget amounts off the totals.
        chooseMaterial(0, 711L);
        DynamicObject entry = row(bill, 0);
        assertEquals("Gadget", entry.getString("materialname"));
        assertEquals(601L, entry.getDynamicObject("unit").getPkValue());
        assertNull(entry.get("auxunit"));
        // the material has no tax rate, so the customer's is taken
        assertEquals(502L, entry.getDynamicObject("taxrateid").getPkValue());
        assertAmount("0", entry, "qty");
        assertEquals("NULL", entry.getString("discounttype"));
        assertFalse(entry.getBoolean("iscontrolday"));
        assertFalse(entry.getBoolean("iscontrolqty"));
        assertNull(entry.get("deliverqtyup"));
        // Only row 1 is priced now: 50.00 and 53.00, local 53.00 × 7.1 = 376.30, plan 30% of 53.00
        // = 15.90.
        assertAmount("50.00", bill, "totalamount");
        assertAmount("53.00", bill, "totalallamount");
        assertAmount("376.30", bill, "curtotalallamount");
        assertAmount("15.90", bill.getDynamicObjectCollection("recplanentry").get(0), "r_amount");

        // Row 1 back on the widget gets its sales info again (advance days 3, upper rate 10).
        chooseMaterial(1, 701L);
        assertEquals(3, row(bill, 1).getInt("deliveradvdays"));
        assertAmount("10", row(bill, 1), "deliverrateup");
    }

    @Test
    void taxRateChangeTakesRateOfRecord() {
        chooseCustomer(200L);
        chooseMaterial(1, 711L);
        // The gadget takes the customer's 6%: 8 × 50 = 400.00, 424.00 with tax.
        enter(1, "qty", "8");
        enter(1, "price", "50");
        assertAmount("424.00", row(bill, 1), "amountandtax");

        row(bill, 1).set("taxrateid", load(501L, "bd_taxrate"));
        service.propChanged(bill, change("billentry.taxrateid", 1002L));
        // Rate record 501 is 13: tax 52.00, total 452.00, 30% plan row 135.60.
        assertAmount("13", row(bill, 1), "taxrate");
        assertAmount("52.00", row(bill, 1), "taxamount");
        assertAmount("135.60", bill.getDynamicObjectCollection("recplanentry").get(0), "r_amount");

        // No rate record gives rate 0, so the total with tax falls back to 400.00.
        row(bill, 1).set("taxrateid", null);
        service.propChanged(bill, change("billentry.taxrateid", 1002L));
        assertAmount("0", row(bill, 1), "taxrate");
        assertAmount("400.00", bill, "totalallamount");
    }

    @Test
    void warehouseChangeClearsThatRowsLocation() {
        DynamicObject location = load(980L, "bd_location");
        row(bill, 0).set("location", location);
        row(bill, 1).set("location", location);
        // Only row 1002's location should clear; assertSame shows row 0 still holds the very same
        // object.
        service.propChanged(bill, change("warehouse", 1002L));
        assertSame(location, row(bill, 0).get("location"));
        assertNull(row(bill, 1).get("location"));
    }

    @Test
    void operatorChangeSetsOrClearsGroup() {
        // 950 carries group id 960; 951 has none, and a null operator also leaves the group empty.
        bill.set("operator", load(950L, "bd_operator"));
        service.propChanged(bill, change("operator", null));
        assertEquals(960L, bill.getDynamicObject("operatorgroup").getPkValue());

        bill.set("operator", save("bd_operator", 951L, "name", "Wang"));
        service.propChanged(bill, change("operator", null));
        assertNull(bill.get("operatorgroup"));

        bill.set("operator", null);
        service.propChanged(bill, change("operator", null));
        assertNull(bill.get("operatorgroup"));
    }

    @Test
    void deleteRowRemovesEachRowOnceAndTakesItOffTotals() {
        twoPricedRows();

        // Entity given as "BillEntry" with row 1001 listed twice; exactly one row is expected to
        // go.
        service.deleteRow(bill, "BillEntry", Arrays.asList(1001L, 1001L));
        assertEquals(1, bill.getDynamicObjectCollection("billentry").size());
        assertEquals(1002L, row(bill, 0).getPkValue());
        // Row 1002 remains: 50.00 + 3.00 = 53.00, local 355.00 and 376.30 at 7.1, plan row 2 at
        // 70% = 37.10 still to receive.
        assertAmount("50.00", bill, "totalamount");
        assertAmount("3.00", bill, "totaltaxamount");
        assertAmount("53.00", bill, "totalallamount");
        assertAmount("355.00", bill, "curtotalamount");
        assertAmount("376.30", bill, "curtotalallamount");
        assertAmount("37.10", bill.getDynamicObjectCollection("recplanentry").get(1), "r_unremainamount");
    }

    @Test
    void changesAndDeletionsAreLoggedBeforeAndAfter() {
        chooseMaterial(0, 701L);
        // A log line is expected before and after the change, the after line showing base quantity
        // 60 and upper delivery quantity 5.50.
        String log = captureOutput(() -> enter(0, "qty", "5"));
        assertTrue(log.contains("执行时机：before，本次调用改变属性为：billentry.qty"), log);
        assertTrue(log.contains("执行时机：after，本次调用改变属性为：billentry.qty"), log);
        assertTrue(log.contains("基本数量：60"), log);
        assertTrue(log.contains("发货上限数量：5.50"), log);

        // The delete log is expected to carry bill number SO-0001 and the deleted row id.
        log = captureOutput(() -> service.deleteRow(bill, "billentry", Collections.singletonList(1001L)));
        assertTrue(log.contains("移动端调用PC删行服务，单据编号：SO-0001 ,执行时机：after"), log);
        assertTrue(log.contains("本次删除的行id为1001，本行重点字段"), log);
    }

    @Test
    void ownerIsAccountingEntityElseStockOrgsDefaultOwnerElseNone() {
        // Sales org 101 and stock org 103 share accounting org 100, which is expected as owner.
        assertEquals(100L, SaleOrderService.getOwnerDefaultValue(101L, 103L));

        // Company 105 is not above sales org 101, so the expected owner 105 must come from its
        // default relation to stock org 104.
        DynamicObject otherCompany = save("bos_org", 105L, "name", "Other Co.", "isaccounting", true);
        DynamicObject otherStock = save("bos_org", 104L, "name", "West Stock", "parent", otherCompany);
        save("bos_orgrelation", 5L, "fromorg", otherCompany, "fromviewtype", "10", "toorg", otherStock,
                "toviewtype", "05", "isdefault", true);
        assertEquals(105L, SaleOrderService.getOwnerDefaultValue(101L, 104L));

        DynamicObject entry = row(bill, 0);
        // Org 106 has no parent and no relation, so setOwner is expected to leave the owner empty.
        entry.set("e_stockorg", save("bos_org", 106L, "name", "Lone Stock"));
        SaleOrderService.setOwner(101L, entry);
        assertNull(entry.get("owner"));
    }

    @Test
    void invalidCallsAreLoggedAndLeaveBillUnchanged() {
        String log = captureOutput(() -> {
            // An empty change list and an entity other than billentry are each expected to return
            // the same bill and log only ERROR lines.
            assertSame(bill, service.propChanged(bill, new ArrayList<>()));
            assertSame(bill, service.deleteRow(bill, "recplanentry", Collections.singletonList(1001L)));
        });
        assertEquals(2, bill.getDynamicObjectCollection("billentry").size());
        assertTrue(log.contains("ERROR SaleOrderService - 移动端调用PC值改变服务条件不成立"), log);
        assertTrue(log.contains("ERROR SaleOrderService - 移动端调用PC删行服务条件不成立"), log);
        assertFalse(log.contains("INFO"), log);
    }

    private static String captureOutput(Runnable action) {
        // System.out is swapped for a UTF-8 buffer so the Chinese log text reads back intact, and
        // finally restores it even when the action throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(buffer, true, "UTF-8"));
            action.run();
            return buffer.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(out);
        }
    }
}
