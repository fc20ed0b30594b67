/*
 * Mutable bag of per-field metadata: name, accessor method, field, item and owner types, JSON name
 * and aliases, date format and locale, creation hooks, processors, and read and write feature
 * bits. Every member is public, and nothing is validated when it is set.
 */
package jsoninfo;

import com.alibaba.fastjson2.JSONReader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

import processor.FieldProcessor;

public class FieldInfo {
    public String fieldName;
    public Method method;

    public Class fieldClass;
    public Class itemClass;

    public Class ownerClass;

    public String format;
    public String dateFormat;
    public Locale locale;

    public String jsonName;

    public boolean isOptional;

    public String[] alternateNames;
    public Class[] parameterTypes;
    public String[] parameterNames;
    public Constructor constructor;

    public String defaultValue;
    public boolean isRaw;
    /**
     * The only member with a non-default starting value.
     */
    public boolean isWritable = true;
    public String[] ignoreNames;
    public String[] keyNames;
    public boolean isCompact;

    public Class valueClass;

    public Method factoryMethod;
    public Constructor creatorConstructor;
    public Class<? extends JSONReader.AutoTypeBeforeHandler> readerClass;
    public Class<? extends FieldProcessor>[] processors;

    /**
     * Separate feature bit sets for reading and writing; both start at 0.
     */
    public long readFeatures, writeFeatures;

    public String[] aliases;
}
