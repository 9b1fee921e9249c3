package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the business platform (not the platform itself): the rows of an entry of a
 * {@link DynamicObject}.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
