package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the business platform (not the platform itself): an in-memory store of base data
 * by entity name and id. {@link #save} puts base data in; the selected fields of a load are not
 * narrowed, the whole object is returned.
 */
public class BusinessDataServiceHelper {

    private static final Map<String, Map<String, DynamicObject>> STORE = new LinkedHashMap<>();

    /** Puts base data in, each object under its entity type's name and its id. */
    public static void save(DynamicObject... objects) {
        for (DynamicObject obj : objects) {
            STORE.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(String.valueOf(obj.getPkValue()), obj);
        }
    }

    /** The objects of the entity that pass every filter, in the order they were put in. */
    public static List<DynamicObject> query(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : STORE.getOrDefault(entityName, new LinkedHashMap<>()).values()) {
            boolean passed = true;
            for (QFilter filter : filters) {
                passed = passed && filter.test(obj);
            }
            if (passed) {
                found.add(obj);
            }
        }
        return found;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        if (pk == null || "0".equals(pk.toString())) {
            return null;
        }
        return STORE.getOrDefault(entityName, new LinkedHashMap<>()).get(pk.toString());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> found = query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }
}
