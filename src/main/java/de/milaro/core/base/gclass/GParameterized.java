package de.milaro.core.base.gclass;

/**
 * Implements a class with generic parameters not just quoted by wildcards, implement {@link GClass}
 * 
 */
public class GParameterized extends GClass {

    private Class<?> clazz;
    private GClass[] typeParameters;

    /**
     * Creates a new parameterized representation of the class clazz
     * 
     * @param clazz
     *            base class
     * @param typeParameters
     *            list of type parameters
     */
    public GParameterized(Class<?> clazz, GClass[] typeParameters) {
        // The array is stored by reference, not copied.
        this.clazz = clazz;
        this.typeParameters = typeParameters;
    }

    /**
     * Sets GParameterized's base class
     * 
     * @param clazz
     *            base class
     */
    public void setBaseClass(Class<?> clazz) {
        this.clazz = clazz;
    }

    /**
     * Returns array of parameter classes
     * 
     * @return parameter classes
     */
    public GClass[] getTypeParameterClass() {
        return typeParameters;
    }

    /**
     * Sets array of parameter classes
     * 
     * @param typeParameters
     *            parameter classes
     */
    public void setTypeParameterClass(GClass[] typeParameters) {
        this.typeParameters = typeParameters;
    }

    @Override
    protected void toStringInternal(StringBuilder sb) {
        // The canonical name is used, so fromString can only read this back for top-level classes.
        sb.append(clazz.getCanonicalName());
        // A class without parameters prints its name alone, with no empty "<>".
        if (this.typeParameters.length > 0) {
            sb.append("<");
            for (int j = 0; j < typeParameters.length; j++) {
                if (j > 0)
                    sb.append(",");
                typeParameters[j].toStringInternal(sb);
            }
            sb.append(">");
        }
    }

    @Override
    public boolean equalsClass(Class<?> c) {
        // Only the top-level class is compared; type parameters are ignored.
        if (c == clazz)
            return true;
        else
            return false;
    }

    @Override
    public Class<?> getBaseClass() {
        // Never null for this subtype, which getGenericsOf relies on to tell it apart from GArray.
        return clazz;
    }
}
