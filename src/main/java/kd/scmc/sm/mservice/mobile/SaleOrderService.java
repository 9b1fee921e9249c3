/*
 * Mobile-side sales order service that extends BaseSalService and fills in or recomputes order
 * values when a bill is created, a field changes, or entry rows are added or deleted. Each
 * override calls the base implementation first and then works on the same bill object, which it
 * returns. Quantity, material, price and customer changes end in receipt-plan recalculation
 * through SalOrderRecPlanHelper. New billentry rows get default stock org, settlement org and
 * owner. The public static helpers resolve these through organization-relation queries, where 0L
 * means nothing was found.
 */
package kd.scmc.sm.mservice.mobile;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.util.CommonUtils;

/**
 * 销售订单移动端服务
 * <p>
 * 处理销售订单的新建、属性变化事件、增删行事件等
 * </p>
 *
 */
public class SaleOrderService extends BaseSalService {

  /** 日志对象 */
  private static final Log log = LogFactory.getLog(SaleOrderService.class);


	/**
	 * 创建新数据<br>
	 * <br>
	 * 1.触发时间：创建新单据时<br>
	 * 2.开发说明：设置单据的初始值<br>
	 * 
	 * @param bill
	 * @return
	 */
  @Override
  public DynamicObject createNewData(DynamicObject bill) {
    // Base-class defaults are applied first, so setting billcretype to "0" afterwards overrides
    // any value the base set for it.
    super.createNewData(bill);
    
    bill.set("billcretype", "0");
    return bill;
  }

  /**
   * 属性值改变事件<br>
   * <br>
   * 1. 属性改变时触发<br>
   * 
   * 2. 根据改变的字段重新计算分录及收款计划相关的值。<br>
   */
  @Override
  public DynamicObject propChanged(DynamicObject bill, List<Map<String, Object>> changedFields) {
    // The base handler runs before the null/empty guard, so the guard only stops this class's own
    // recalculation and returns the bill unchanged.
    super.propChanged(bill, changedFields);
    if (bill == null || changedFields == null || changedFields.isEmpty()) {
      log.error(ResManager.loadKDString("移动端调用PC值改变服务条件不成立，直接返回",
          "SaleOrderService_0", "scmc-sm-mservice", new Object[0]));
      return bill;
    }
    // The "before" and "after" log calls bracket the whole loop, so every listed change is applied
    // between the two snapshots.
    doPropChangeLog(log, bill, changedFields, "before");
    for (Map<String, Object> changedField : changedFields) {
      // Each change map names the changed property under "field"; entry-level changes also carry
      // the row's key under "entryId". Field keys with no matching case are skipped.
      String fieldKey = (String) changedField.get("field");
      switch (fieldKey) {
        // A customer change uses the condition-based recalculation, not the per-bill one used by
        // the entry cases below.
        case "customer":// 客户被修改
          // 重新计算收款计划金额
          SalOrderRecPlanHelper.reCalcuRecPlanAmountByContion(bill);
          break;
        case "billentry.qty":
        case "billentry.auxqty":// 销售数量修改
          DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
          // Example: {field: "billentry.qty", entryId: 1001}: the row whose pk is 1001 is found at
          // index i, its minimum-order base quantity and delivery limits are set, and the loop
          // stops.
          Long entryId = (Long) changedField.get("entryId");
          for (int i = 0; i < billentry.size(); i++) {
            DynamicObject entry = billentry.get(i);
            Long pkValue = (Long) entry.getPkValue();// 返回一个L类型的long数据
            // The key is checked inside the loop, so a null or 0 entryId skips every row; the plan
            // recalculation after the loop still runs.
            if (entryId == null || entryId.compareTo(0L) == 0)
              continue;
            if (entryId.compareTo(pkValue) == 0) {
              // 计算最小订货量基本单位数量
              this.calcMinOrderBaseQty(entry);
              // The row index i, not the key, is what the helper needs to locate the row.
              BillTplHelper.calculateDeliverUpAndDownQty(bill, i); // 计算发货上下限
              break;
            }
          }
          // 重新计算收款计划金额
          SalOrderRecPlanHelper.reCalcuRecPlanAmountByBill(bill);
          SalOrderRecPlanHelper.changeUnRemainAmount(bill);
          break;
        case "billentry.material":
          // billentry and entryId are declared in the quantity case; switch cases share one scope,
          // so they are reassigned here.
          entryId = (Long) changedField.get("entryId");
          billentry = bill.getDynamicObjectCollection("billentry");
          for (int i = 0; i < billentry.size(); i++) {
            DynamicObject entry = billentry.get(i);
            Long pkValue = (Long) entry.getPkValue();// 返回一个L类型的long数据
            if (entryId == null || entryId.compareTo(0L) == 0)
              continue;
            if (entryId.compareTo(pkValue) == 0) {
              this.materialChange(bill, i);
              break;
            }
          }
          // 重新计算收款计划金额
          SalOrderRecPlanHelper.reCalcuRecPlanAmountByBill(bill);
          SalOrderRecPlanHelper.changeUnRemainAmount(bill);
          break;
        // Price and tax-rate changes touch no row fields here; only the receipt-plan amounts are
        // recalculated.
        case "billentry.price":
        case "billentry.priceandtax":
        case "billentry.taxrateid":
          // 重新计算收款计划金额
          SalOrderRecPlanHelper.reCalcuRecPlanAmountByBill(bill);
          SalOrderRecPlanHelper.changeUnRemainAmount(bill);
          break;
      }
    }

    doPropChangeLog(log, bill, changedFields, "after");
    return bill;
  }


  /**
   * 删行服务<br>
   * <br>
   * 1.触发时间：删行时触发<br>
   * 2.开发说明：删除物料分录行后重新计算收款计划金额<br>
   */
  @Override
  public DynamicObject deleteRow(DynamicObject bill, String entity, List<Long> rowIds) {
    super.deleteRow(bill, entity, rowIds);
    // Only a billentry deletion (case-insensitive) leads to recalculation; any other entity, or a
    // null bill, logs an error and returns the bill.
    if (bill == null || StringUtils.isEmpty(entity) || !"billentry".equalsIgnoreCase(entity)) {
      log.error(ResManager.loadKDString("移动端调用PC删行服务条件不成立，直接返回",
          "SaleOrderService_1", "scmc-sm-mservice", new Object[0]));
      return bill;
    }
    doDeleteRowLog(log, bill, rowIds, "before");
    // 重新计算收款计划金额
    SalOrderRecPlanHelper.reCalcuRecPlanAmountByBill(bill);
    SalOrderRecPlanHelper.changeUnRemainAmount(bill);
    doDeleteRowLog(log, bill, rowIds, "after");
    return bill;
  }
  
  
  /**
   * 新增行
   * 
   * 1 触发类型
   *   (1) 在新增行时触发。
   * 
   * 2 开发说明
   *   (1) 为新增的物料分录行赋初始值。
   */
  @Override
  public DynamicObject addRow(DynamicObject bill, String entity, List<Long> rowIds) {
	  super.addRow(bill, entity, rowIds);
	  // Only billentry additions get defaults here; any other entity has only the base handling.
	  switch(entity) {
		  case "billentry" :
			  DynamicObject org = bill.getDynamicObject("org");
			  DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
			  // Every entry is checked against every id in rowIds; rows with a null or 0 key are
			  // skipped.
			  for (DynamicObject entry : billentry) {	
				  Long rowId = (Long) entry.getPkValue();// 返回一个L类型的long数据
				  if (rowId == null || rowId.compareTo(0L) == 0)
				  continue;
				  for (Long id : rowIds) {
					  if (rowId.compareTo(id) == 0) {
						  // Org-based defaults need the bill's org; the fixed field values below
						  // are set on matching rows either way.
						  if (org != null) {
							  	//获取默认的库存组织
								Long stockOrgId = OrgHelper.getDefaultOrgRelation("03","05",(Long) org.getPkValue(),"toorg");
								    if(stockOrgId != null && Long.compare(stockOrgId, 0) != 0){
								    	 DynamicObject stockOrg = BusinessDataServiceHelper.loadSingleFromCache(stockOrgId, "bos_org");
								        entry.set("e_stockorg", stockOrg);
								    }
								    // The same lookup with view types "03" to "10" fills
								    // entrysettleorg.
								    Long settleOrgId = OrgHelper.getDefaultOrgRelation("03","10",(Long) org.getPkValue(),"toorg");
								    if(settleOrgId != null && Long.compare(settleOrgId, 0) != 0){
								    	DynamicObject settleOrg = BusinessDataServiceHelper.loadSingleFromCache(settleOrgId, "bos_org");
								        entry.set("entrysettleorg", settleOrg);
								    }
								    // setOwner reads e_stockorg, so it must come after the stock
								    // org is set; when none was found, owner is left unchanged.
								    SaleOrderService.setOwner((Long) org.getPkValue(),entry);
						    }
						  	entry.set("discounttype", "NULL");//扣率类型
						  	entry.set("ownertype", "bos_org");//货主类型
						  	// The required delivery date defaults to the current moment.
						  	entry.set("deliverydate", new Date());//要求发货日期
						  	entry.set("rowclosestatus", "A");//行关闭状态
						  	entry.set("rowterminatestatus", "A");//行终止状态	                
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
   * 计算最小订货基本量
   * 
   * @param entry
   */
  private void calcMinOrderBaseQty(DynamicObject entry) {
    // The result stays zero unless the material, both units and a non-zero minorderqty are all
    // present.
    BigDecimal minOrderBaseQty = BigDecimal.ZERO;
    // 物料
    DynamicObject material = entry.getDynamicObject("material");
    if (material != null) {
      // 最小订货量 销售单位
      BigDecimal minOrderQty = material.getBigDecimal("minorderqty");
      DynamicObject salesUnit = material.getDynamicObject("salesunit");
      // 基本单位
      DynamicObject baseUnit = entry.getDynamicObject("baseunit");
      // 单位不为空且数量不为0
      if ((baseUnit != null) && (salesUnit != null) && (minOrderQty != null)
          && (BigDecimal.ZERO.compareTo(minOrderQty) != 0)) {
        // 物料 销售单位 基本单位
        minOrderBaseQty = BillTplHelper.getDesQtyConv(material.getDynamicObject("masterid"),
            salesUnit, minOrderQty, baseUnit);
      }
    }
    entry.set("minorderbaseqty", minOrderBaseQty);// 最小订货量的基本量
  }

  /**
   * 物料改变
   * 
   * @param bill
   * @param index
   */
  private void materialChange(DynamicObject bill, int index) {
    // index must be a valid position in billentry; callers pass the index found by matching the
    // entry key.
    DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
    DynamicObject entry = billentry.get(index);
    // 物料
    DynamicObject material = entry.getDynamicObject("material");
    if (material != null) {
      boolean iscontrolday = material.getBoolean("iscontrolday");// 按提前/延迟交货控制
      // When day control is on, the material's advance and delay days are copied; otherwise both
      // are reset to 0.
      if (iscontrolday) {
        int deliveradvanceddays = material.getInt("deliveradvdays");// 允许提前交货天数
        int deliverdelaydays = material.getInt("deliverdelaydays");// 允许延迟交货天数
        entry.set("iscontrolday", true); // 是否控制天数
        entry.set("deliveradvdays", deliveradvanceddays);// 允许提前交货天数
        entry.set("deliverdelaydays", deliverdelaydays);// 允许延迟交货天数
      } else {
        entry.set("iscontrolday", false);
        entry.set("deliveradvdays", 0);
        entry.set("deliverdelaydays", 0);
      }
    }
    DynamicObjectCollection salOrderEntryDeliver =
        entry.getDynamicObjectCollection("orderdeliverentry");
    // Each delivery sub-row takes the entry's current unit as its plan unit.
    if (salOrderEntryDeliver != null) {
      for (DynamicObject deliverEntry : salOrderEntryDeliver) {
        deliverEntry.set("d_planunit", entry.getDynamicObject("unit"));// 计划单位
      }
    }

    // 清空发货上限、发货下限
    entry.set("deliverqtydown", null);
    entry.set("deliverqtyup", null);
    entry.set("deliverbaseqtydown", null);
    entry.set("deliverbaseqtyup", null);
    // 加入发货和收货比例
    if (material != null) {
      boolean isControlQty = material.getBoolean("iscontrolqty");
      entry.set("iscontrolqty", isControlQty);// 是否启用发货和收货比例
      if (isControlQty) {
        BigDecimal deliverRateUp = material.getBigDecimal("dlivrateceiling");// 发货上限
        BigDecimal deliverRateDown = material.getBigDecimal("dlivratefloor");// 发货下限
        entry.set("deliverrateup", deliverRateUp);// 发货上限
        entry.set("deliverratedown", deliverRateDown);// 发货下限
        // Runs only after the rate ceiling and floor are written to the row.
        BillTplHelper.calculateDeliverUpAndDownQty(bill, index); // 计算上下限
      }
    }
    // Minimum-order base quantity is reset to zero on every material change.
    entry.set("minorderbaseqty", BigDecimal.ZERO);
  }
  

  /**
   * 设置货主默认值:根据会计主体和库存组织-组织货主关系取组织货主
   * 
   * @param orgId
   * @param entry
   */
  public static void setOwner(Long orgId, DynamicObject entry) {
    // With no stock org on the row, owner is left as it was.
    DynamicObject stockOrg = entry.getDynamicObject("e_stockorg");// 库存组织
    if (stockOrg != null) {
      Long ownerId = SaleOrderService.getOwnerDefaultValue(orgId, (Long) stockOrg.getPkValue());
      // An id of 0 means no owner was found, so owner is cleared.
      if (ownerId != 0L) {
        DynamicObject owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org");
        entry.set("owner", owner);
      } else {
        entry.set("owner", null);
      }
    }
  }


  /**
   * 货主取值 根据会计主体和库存组织-组织货主关系取组织货主
   * 
   * @param OrgId
   * @param stockOrgId
   * @return
   */
  public static Long getOwnerDefaultValue(Long OrgId, Long stockOrgId) {
    // 获取会计组织
    Long accountingOrg = SaleOrderService.getAcccountOrg4Org(OrgId);

    // 取库存组织的组织货主
    Map<String, Object> allToOrg =
        SaleOrderService.getOrgRelationMap(stockOrgId, "10", "05", "fromorg");
    // Example: if the company for the org is 100 and the stock org's related orgs are [100, 200],
    // 100 is returned. If 100 is not in the list, the stock org's default relation is used.
    if ((allToOrg != null) && !allToOrg.isEmpty()) {
      @SuppressWarnings("unchecked")
      List<Long> orgIds = (List<Long>) allToOrg.get("orgId");
      // The relation map holds its related ids as a list under "orgId".
      if (orgIds.contains(accountingOrg)) {
        return accountingOrg;// 库存组织的组织货主包含会计组织则返回会计组织
      }
    }
    // Also reached when the relation map is null or empty.
    return SaleOrderService.getOwnerDefaultValue(stockOrgId);// 否则取库存组织的默认货主
  }


  /**
   * 获取组织的会计主体
   * 
   * @param OrgId
   * @return
   */
  public static Long getAcccountOrg4Org(Long OrgId) {
    // A null org gives 0L, the same value as an org with no company found.
    if (OrgId == null) {
      return 0L;
    }
    Long accountOrgPK = 0L;// 会计主体
    // 通过组织获取组织到会计主体的默认值
    Map<String, Object> orgMap = OrgHelper.getCompanyByOrg(OrgId, Boolean.FALSE, Boolean.TRUE);
    // When the lookup returns a non-empty map, its "id" value is the company id; otherwise 0L is
    // kept.
    if (!CommonUtils.isNull(orgMap)) {
      accountOrgPK = (Long) orgMap.get("id");
    }
    return accountOrgPK;
  }


  /**
   * 根据“库存组织”取货主默认值(组织到组织货主的默认值)，库存组织-组织货主
   * 
   * @param stockOrgId 库存组织
   * @return
   */
  public static Long getOwnerDefaultValue(Long stockOrgId) {
    // A null stock org gives 0L without a relation query.
    if (stockOrgId == null) {
      return 0L;
    }

    // 取组织货主取默认组织货主
    return SaleOrderService.getOrgRelationDefaultValue(stockOrgId, "10", "05", "fromorg");
  }


  /**
   * 根据指定视图类型取关联的组织默认值
   * 
   * @param org 组织
   * @param fromViewType 来源视图类型
   * @param toViewType 目标视图类型
   * @param directViewType 取值方向类型(fromorg/toorg)
   * @return
   */
  public static Long getOrgRelationDefaultValue(Long org, String fromViewType, String toViewType,
      String directViewType) {
    // 取组织关系信息
    Map<String, Object> allToOrg = getOrgRelationMap(org, fromViewType, toViewType, directViewType);

    // "data" holds one map per related org. The first one whose isDefault is true supplies the
    // result, and 0L is returned if none is marked default.
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> detailList = (List<Map<String, Object>>) allToOrg.get("data");
    for (Map<String, Object> detailMap : detailList) {
      Boolean isDefault = (Boolean) detailMap.get("isDefault");
      if (isDefault) {
        return (Long) detailMap.get("orgId");
      }
    }
    return 0L;
  }

  /**
   * 获取组织关联组织关系信息
   * 
   * @param org 组织
   * @param fromViewType 来源视图
   * @param toViewType 目标视图
   * @param directViewType 取值方向类型
   * @return
   */
  public static Map<String, Object> getOrgRelationMap(Long org, String fromViewType,
      String toViewType, String directViewType) {
    // Builds the query parameters and passes them to the org service unchanged.
    OrgRelationParam param = getOrgRelationParam(org, fromViewType, toViewType, directViewType);
    return OrgUnitServiceHelper.getOrgRelation(param);
  }


  /**
   * 获取组织关联关系查询参数
   * 
   * @param org 组织
   * @param fromViewType 来源视图类型
   * @param toViewType 目标视图类型
   * @param directViewType 取值方向类型(fromorg/toorg)
   * @return
   */
  public static OrgRelationParam getOrgRelationParam(Long org, String fromViewType,
      String toViewType, String directViewType) {
    OrgRelationParam param = new OrgRelationParam();
    param.setOrgId(org);
    param.setFromViewType(fromViewType);
    param.setToViewType(toViewType);
    // Any direction other than "fromorg" or "toorg" leaves the direction unset on the parameter.
    if ("fromorg".equals(directViewType)) {
      param.setDirectViewType("fromorg");
    } else if ("toorg".equals(directViewType)) {
      param.setDirectViewType("toorg");
    }
    return param;
  }
  
  
    /**
     * 获取每行日志信息
     * 
     * @param entry 行记录
     * @return
     */
    @Override
    public String getEntryLogMsg(DynamicObject entry) {
      // The base row message comes first, and the four delivery-limit quantities are appended
      // after it.
      String entryLogMsg = super.getEntryLogMsg(entry);
      // 发货下限数量
      String deliverqtydown = entry.getBigDecimal("deliverqtydown").toPlainString();

      // 发货下限基本数量
      String deliverbaseqtydown = entry.getBigDecimal("deliverbaseqtydown").toPlainString();

      // 发货上限数量
      String deliverqtyup = entry.getBigDecimal("deliverqtyup").toPlainString();

      // 发货上限基本数量
      String deliverbaseqtyup = entry.getBigDecimal("deliverbaseqtyup").toPlainString();

      // A full-width comma separates the appended text from the base message.
      String logStr = "，";
      
      logStr += ResManager.loadKDString("发货下限数量：%1$s，发货下限基本数量：%2$s，发货上限数量：%3$s，发货上限基本数量：%4$s", 
          "SaleOrderService_2", "scmc-sm-mservice", new Object[0]);
      // The localized template's four positional placeholders are filled in order: lower-limit
      // quantity, lower-limit base quantity, upper-limit quantity, upper-limit base quantity.
      String logMsg = String.format(logStr, deliverqtydown, deliverbaseqtydown, deliverqtyup, deliverbaseqtyup);
      return entryLogMsg + logMsg;
    }

}
