package com.ralverio.companionutil;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Class of parameter
 * </p>
 *
 */
public class RequestParams {

    /**
     * <p>Enumeration of key type
     * </p>
     *
     */
    public enum Key {
        SCOPE(ValueType.STRING),
        ADDITIONAL_REDIRECT_URI_PARAMS(ValueType.STRING),
        SERVICE_ENTITY(ValueType.STRING),
        EXTRA_QUERIES(ValueType.BUNDLE);

        Key(ValueType valueType) {
            this.valueType = valueType;
        }

        private ValueType valueType;
    }

    /**
     * <p>Enumeration of value type
     * </p>
     *
     */
    enum ValueType {
        STRING,
        BUNDLE
    }

    /**
     * <p>Constructs a RequestParams
     * </p>
     *
     */
    public RequestParams() {
        reset();
    }

    /**
     * <p>Gets String by key
     * </p>
     *
     * @param key The key
     */
    public String getString(Key key) {
        // Asking for a Bundle key as a String throws rather than returning null; a String key that
        // was never set returns null.
        if (ValueType.STRING != key.valueType) {
            throw new UnsupportedOperationException("Can not get String:" + key.name());
        }

        return (String) values.get(key);
    }

    /**
     * <p>Resets values
     * </p>
     *
     */
    void reset() {
        values = new HashMap<>();
    }

    /**
     * <p>Puts Bundle by key
     * </p>
     *
     * @param key       The key
     * @param arg_value The value
     */
    public void putBundle(Key key, Bundle arg_value) {
        // No String setter exists, so only EXTRA_QUERIES can be stored through this class.
        if (ValueType.BUNDLE != key.valueType) {
            throw new IllegalArgumentException("Value type invalid");
        }

        values.put(key, arg_value);
    }

    /**
     * <p>Copies values
     * </p>
     *
     * @param arg_params The RequestParams
     */
    void copyFrom(RequestParams arg_params) {
        if (arg_params == null) {
            return;
        }

        // The map is taken by reference, not copied, so later puts on either object show up in
        // both.
        reset();
        values = arg_params.values;
    }

    /**
     * <p>Gets a Bundle by key
     * </p>
     *
     * @param key The key
     */
    public Bundle getBundle(Key key) {
        if (ValueType.BUNDLE != key.valueType) {
            throw new UnsupportedOperationException("Can not get Bundle:" + key.name());
        }

        return (Bundle) values.get(key);
    }

    private Map<RequestParams.Key, Object> values = null;
}
