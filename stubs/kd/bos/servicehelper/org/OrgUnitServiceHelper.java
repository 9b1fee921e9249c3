package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the business platform (not the platform itself): organisation relations, kept as
 * base data of entity {@code bos_orgrelation} (fromorg, fromviewtype, toorg, toviewtype,
 * isdefault).
 */
public class OrgUnitServiceHelper {

    /**
     * The orgs related to the param's org: direction {@code fromorg} gives the orgs on its from
     * side, any other the orgs on its to side. The map holds {@code orgId} (the ids) and
     * {@code data} (maps of {@code orgId} and {@code isDefault}).
     */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean fromSide = "fromorg".equals(param.getDirectViewType());
        String given = fromSide ? "toorg" : "fromorg";
        String related = fromSide ? "fromorg" : "toorg";
        QFilter filter = new QFilter(given, "=", param.getOrgId())
                .and(new QFilter("fromviewtype", "=", param.getFromViewType()))
                .and(new QFilter("toviewtype", "=", param.getToViewType()));

        List<Long> orgIds = new ArrayList<>();
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject relation : BusinessDataServiceHelper.query("bos_orgrelation", new QFilter[] { filter })) {
            Long orgId = (Long) relation.getDynamicObject(related).getPkValue();
            orgIds.add(orgId);
            Map<String, Object> detail = new HashMap<>();
            detail.put("orgId", orgId);
            detail.put("isDefault", relation.getBoolean("isdefault"));
            data.add(detail);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("orgId", orgIds);
        result.put("data", data);
        return result;
    }
}
