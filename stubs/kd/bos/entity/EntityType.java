package kd.bos.entity;

/**
 * Stand-in for the business platform (not the platform itself): the entity type of a
 * {@code DynamicObject}, known by its name.
 */
public class EntityType {

    private final String name;

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
