package de.milaro.core.base.gclass;

/**
 * Represents a one dimensional array of a generic data type, implemented by {@link GClass}
 *
 */
public class GArray extends GClass {

    private GClass componentType;

    /**
     * Creates a new instance of a one dimensional array of this type
     * 
     * @param componentType
     *            type of the array
     */
    public GArray(GClass componentType) {
        setComponentType(componentType);
    }

    /**
     * Sets array's component type
     * 
     * @param componentType
     *            component type
     */
    public void setComponentType(GClass componentType) {
        this.componentType = componentType;
    }

    /**
     * Returns array's component type
     * 
     * @return component type
     */
    public GClass getComponentType() {
        return componentType;
    }

    @Override
    protected void toStringInternal(StringBuilder sb) {
        // Appends one "[]" per nesting level after the component, e.g. java.lang.String[][] for an
        // array of arrays.
        componentType.toStringInternal(sb);
        sb.append("[]");
    }

    @Override
    public boolean equalsClass(Class<?> c) {
        // Arrays never match a plain class, since GArray has no base class.
        return false;
    }

    @Override
    public Class<?> getBaseClass() {
        return null;
    }

}
