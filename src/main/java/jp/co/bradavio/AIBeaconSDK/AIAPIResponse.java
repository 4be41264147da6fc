/*
 * Carries the outcome of one API call: a success flag, an optional error, the raw response text
 * and a parsed JSON wrapper. The defaults describe a failed, empty reply. The setters return this,
 * so an error or JSON object can be chained onto construction.
 */
package jp.co.bradavio.AIBeaconSDK;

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
     * A null text keeps the empty-string default, so responseText is never null after this
     * constructor.
     */
    public AIAPIResponse(boolean result, String responseText)
    {
        this.result = result;

        if (responseText != null) {
            this.responseText = responseText;
        }
    }

    @Override
    public String toString()
    {
        return
            "{"
                    + "result=" + result
                    + "," + "error=" + error
                    + "," + "responseText=" + responseText
                    + "," + "jsonObject=" + jsonObject
                    + "}";
    }

    public AIAPIResponse setError(Error error)
    {
        this.error = error;

        return this;
    }

    public AIAPIResponse setError(String text)
    {
        // result is not touched, so a response built with the no-arg constructor and given an
        // error still reports false.
        error = new Error(text);

        return this;
    }

    public AIAPIResponse setJsonObject(AIJSONObject jsonObject)
    {
        if (jsonObject != null) {
            this.jsonObject = jsonObject;
        }

        return this;
    }
}
