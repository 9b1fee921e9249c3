package kd.bos.entity;

/**
 * Stand-in for the business platform (not the platform itself): the entity type of a bill, such
 * as {@code sm_salorder}.
 */
public class BillEntityType extends EntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
