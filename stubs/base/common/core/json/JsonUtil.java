/*
 * Stand-in for the outside JSON-to-model helper (served by no registry). The first commit used it
 * as base.common.core.json.JsonUtil, lib.core.common.data.JsonUtil and
 * lib.core.common.utils.JsonUtils; this is the one helper. It hands the text on to Gson.
 */
package base.common.core.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONObject;

public final class JsonUtil {

    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    /**
     * The model read from json, or null when json is empty or does not fit the model.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The model read from the object's JSON text, as {@link #fromJson(String, Class)}.
     */
    public static <T> T fromJson(JSONObject jsonObject, Class<T> clazz) {
        return fromJson(jsonObject.toString(), clazz);
    }
}
