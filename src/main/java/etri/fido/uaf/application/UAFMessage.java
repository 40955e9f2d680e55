/*
 * Holds a UAF protocol message string and free-form additional data, and turns the whole object
 * into JSON text and back through the shared GJson.gson serializer.
 */
package etri.fido.uaf.application;

/**
 * UAFMessage 구조
 */
public class UAFMessage {
    private String uafProtocolMessage;

    /// JSON
    private Object additionalData;

    public String getUafProtocolMessage() {
        return uafProtocolMessage;
    }

    public void setUafProtocolMessage(String uafProtocolMessage) {
        this.uafProtocolMessage = uafProtocolMessage;
    }

    public Object getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Object additionalData) {
        this.additionalData = additionalData;
    }

    public String toJSON() {
        return GJson.gson.toJson(this);
    }

    /**
     * Gson cannot know what type additionalData had when it was written, so after parsing it holds
     * generic JSON values such as maps, lists, strings or numbers.
     */
    public static UAFMessage fromJSON(String val) throws Exception {
        UAFMessage u = GJson.gson.fromJson(val, UAFMessage.class);
        return u;
    }
}
