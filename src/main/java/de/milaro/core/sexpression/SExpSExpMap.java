package de.milaro.core.sexpression;

import java.util.HashMap;

/**
 * special hash map for SExpression -> SExpression mappings
 * 
 */
public class SExpSExpMap extends HashMap<SExpression, SExpression> {
    /**
     * Adds no behaviour. It exists to name the mapping type for HashMap serialisation.
     */
    private static final long serialVersionUID = 1L;
}
