package kd.scmc.sm.mservice.mobile;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description :销售移动端服务接口，平台按此调用销售类单据的服务
 */
public interface ISalService {

    /**
     * 新建单据时设置默认值
     *
     * @param bill 要操作的单据数据包
     */
    DynamicObject createNewData(DynamicObject bill);

    /**
     * 属性值改变服务
     *
     * @param bill          要操作的单据数据包
     * @param changedFields map里包含field、entryId等key
     */
    DynamicObject propChanged(DynamicObject bill, List<Map<String, Object>> changedFields);

    /**
     * 删行服务
     *
     * @param bill   要操作的单据
     * @param entity 操作行所在实体标识
     * @param rowIds 删除行对应的行标识集合
     */
    DynamicObject deleteRow(DynamicObject bill, String entity, List<Long> rowIds);

    /**
     * 新增行服务
     *
     * @param bill   要操作的单据
     * @param entity 操作行所在实体标识
     * @param rowIds 新增行对应的行标识集合
     */
    DynamicObject addRow(DynamicObject bill, String entity, List<Long> rowIds);
}
