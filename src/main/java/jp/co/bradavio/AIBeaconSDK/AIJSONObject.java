package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;
import java.util.List;

/**
 * A parsed JSON answer: an object as a HashMap, an array as a List, or null when there was none.
 */
class AIJSONObject {
    final Object value;

    public AIJSONObject() {
        value = null;
    }

    public AIJSONObject(List list) {
        value = list;
    }

    public AIJSONObject(HashMap map) {
        value = map;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
