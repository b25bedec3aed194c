/*
 * Stand-in of the host platform's entity property: its name and, for a reference, the entity it
 * points to.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The referenced entity's name, or null when the property is no reference. */
    String getRefEntityName();
}
