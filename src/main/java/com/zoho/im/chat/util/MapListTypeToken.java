/*
 * Gives Gson the full generic type for a list of string-keyed maps.
 */
package com.zoho.im.chat.util;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclassing keeps the type argument readable at runtime despite erasure.
 */
public final class MapListTypeToken extends TypeToken<ArrayList<HashMap<String, Object>>> {
}
