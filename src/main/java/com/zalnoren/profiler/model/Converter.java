/*
 * Converts values to text and back, and supplies a prefix, suffix, label and default value.
 */
package com.zalnoren.profiler.model;

public interface Converter {

    public String getPrefix();

    public String getSuffix();

    public String getLabel();

    public String formatValue(Object object);

    public Object parseValue(Object object);

    public Object getDefaultValue();

}
