/*
 * Gson type token that keeps the generic Map<String, ?> type available at runtime despite erasure.
 */
package com.telnotra.rypeilian.ryNetwork;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Gson 类型标记：Map&lt;String, ?&gt;
 */
public final class MapTypeToken extends TypeToken<Map<String, ? extends Object>> {
    MapTypeToken() {}
}
