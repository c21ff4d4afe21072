/*
 * Gson type token for deserializing JSON into a HashMap of strings.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class StringMapTypeToken extends TypeToken<HashMap<String, String>> {
}
