package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for another module's helper (outside code, not that module itself): business types
 * from base data. A bill type's parameter ({@code billtype}, {@code biztype}) names its default
 * business type; a business type ({@code bd_biztype}) names its default line type
 * ({@code defaultlinetype}).
 */
public class BizTypeHelper {

    /**
     * The default business type id of the bill type, null when its parameter names none. A bill
     * type belongs to one entity, so the entity name does not narrow the lookup here.
     */
    public static Long getDefaultBizType(String entityName, Long billTypeId, String paramEntity) {
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache(paramEntity,
                new QFilter[] { new QFilter("billtype", "=", billTypeId) });
        DynamicObject bizType = param == null ? null : param.getDynamicObject("biztype");
        return bizType == null ? null : (Long) bizType.getPkValue();
    }

    /** The business type's default line type, null when none. */
    public static DynamicObject getDefaultLineTypeObject(Long bizTypeId) {
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
        return bizType == null ? null : bizType.getDynamicObject("defaultlinetype");
    }
}
