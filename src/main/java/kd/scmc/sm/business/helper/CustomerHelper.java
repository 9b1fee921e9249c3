/*
 * Finds a customer's default contact and default address as the one record of each entity whose
 * customer is this customer and whose isdefault is true. getLinkman returns just that record's id
 * and getAddress the record itself. When nothing matches, both return null.
 */
package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description :客户相关帮助类
 */
public class CustomerHelper {

    /**
     * 获取客户的默认联系人
     *
     * @param customer 客户
     * @return 联系人 id，无则为 null
     */
    public static Long getLinkman(DynamicObject customer) {
        DynamicObject linkman = getDefault("bd_customerlinkman", customer);
        return linkman == null ? null : (Long) linkman.getPkValue();
    }

    /**
     * 获取客户的默认地址
     *
     * @param customer 客户
     * @return 地址，无则为 null
     */
    public static DynamicObject getAddress(DynamicObject customer) {
        return getDefault("bd_address", customer);
    }

    private static DynamicObject getDefault(String entityName, DynamicObject customer) {
        QFilter filter = new QFilter("customer", "=", customer.getPkValue())
                .and(new QFilter("isdefault", "=", Boolean.TRUE));
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, new QFilter[] { filter });
    }
}
