package kd.scmc.sm.util;

/**
 * @description :通用工具
 */
public class CommonUtils {

    /**
     * 对象是否为空
     *
     * @param obj 对象
     * @return obj 为 null 时返回 true
     */
    public static boolean isNull(Object obj) {
        return obj == null;
    }
}
