/*
 * Groups the callback interfaces the SDK uses to hand back results, most of them pairing a result
 * with an Error. ResultContainer is a mutable holder whose setters return the same object, so a
 * result, its type and an error can be set in one chained expression.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;
import java.util.List;

final class AICallbacks {
    public interface WithError {
        void call(Error error);
    }

    public interface WithStringError {
        void call(String uuid, Error error);
    }

    public interface WithHashMapError {
        void call(HashMap<String, Object> results, Error error);
    }

    public interface WithObjectError {
        void call(Object results, Error error);
    }

    public interface WithListError {
        void call(List<Object> results, Error error);
    }

    public interface WithAPIResponse {
        void call(AIAPIResponse response);
    }

    public interface WithString {
        void call(String param);
    }

    public interface WithObject {
        void call(Object param);
    }

    public interface WithBoolean {
        void call(Boolean param);
    }

    public interface Callable {
        void call();
    }

    private AICallbacks() {

    }

    /**
     * resultType records the declared type of results and is never null, because the setters fall
     * back to Object.class.
     */
    public static class ResultContainer {
        Class resultType = Object.class;
        Object results = null;
        Error error = null;

        public ResultContainer setResults(Object results) {
            return setResults(results, null);
        }

        /**
         * Passing null as resultType resets it to Object.class rather than storing null.
         */
        public ResultContainer setResults(Object results, Class resultType) {
            this.results = results;
            this.resultType = resultType != null ? resultType : Object.class;
            return this;
        }

        public ResultContainer setError(Error error) {
            this.error = error;
            return this;
        }
    }
}
