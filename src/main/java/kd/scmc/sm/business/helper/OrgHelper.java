package kd.scmc.sm.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.mservice.mobile.SaleOrderService;

/**
 * @description :组织相关帮助类
 */
public class OrgHelper {

    /**
     * 根据指定视图类型取关联的组织默认值
     *
     * @param fromViewType   来源视图类型
     * @param toViewType     目标视图类型
     * @param orgId          组织
     * @param directViewType 取值方向类型(fromorg/toorg)
     * @return 默认关联组织，无则为0
     */
    public static Long getDefaultOrgRelation(String fromViewType, String toViewType, Long orgId,
            String directViewType) {
        return SaleOrderService.getOrgRelationDefaultValue(orgId, fromViewType, toViewType, directViewType);
    }

    /**
     * 获取组织的会计主体：组织本身或最近的上级组织中核算组织(isaccounting)
     *
     * @param orgId   组织
     * @param options 平台的查询选项；每个组织只有一个会计主体，不影响结果
     * @return 含会计主体 id 的 map，无会计主体时为 null
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean... options) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        while (org != null && !org.getBoolean("isaccounting")) {
            org = org.getDynamicObject("parent");
        }
        if (org == null) {
            return null;
        }
        Map<String, Object> company = new HashMap<>();
        company.put("id", org.getPkValue());
        return company;
    }
}
