package jp.co.bradavio.AIBeaconSDK;

/**
 * A default-constructed response has result false, no error, empty text and an empty AIJSONObject,
 * so it reads as a failure.
 */
class AIAPIResponse
{
    public enum Format {
        Plain,
        Json
    }

    boolean result = false;
    Error error = null;
    String responseText = "";
    AIJSONObject jsonObject = new AIJSONObject();

    public AIAPIResponse()
    {
    }

    /**
     * A null text keeps "", so responseText is never null.
     */
    public AIAPIResponse(boolean arg1, String arg2)
    {
        result = arg1;

        if (arg2 != null) {
            responseText = arg2;
        }
    }

    @Override
    public String toString()
    {
        String obj =
            "{"
                    + "result=" + result
                    + "," + "error=" + error
                    + "," + "responseText=" + responseText
                    + "," + "jsonObject=" + jsonObject
                    + "}";

        return obj;
    }

    public AIAPIResponse setError(Error arg)
    {
        error = arg;

        return this;
    }

    /**
     * The text is wrapped in a new Error and stored; nothing is thrown.
     */
    public AIAPIResponse setError(String text)
    {
        error = new Error(text);

        return this;
    }

    /**
     * Null keeps the current object, so jsonObject is never null.
     */
    public AIAPIResponse setJsonObject(AIJSONObject arg)
    {
        if (arg != null) {
            jsonObject = arg;
        }

        return this;
    }
}
