/*
 * Drives a remote desktop through the agent. It reads VNC connection details and a screenshot,
 * sends mouse clicks and typed text, and lists open windows. Reads are GETs copied from JSON with
 * defaults for missing keys. Input actions are POSTs with small bodies whose replies are read as
 * Void. The class keeps no state besides the shared client and imposes no order between calls.
 */
package com.dalvonix.sdk.resources;

import com.dalvonix.sdk.exceptions.DalvonixException;
import com.dalvonix.sdk.http.AgentHttpClient;
import com.dalvonix.sdk.models.VNCInfo;
import com.dalvonix.sdk.models.WindowInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Desktop resource of the SDK for GUI automation.
 */
public class Desktop {
    private final AgentHttpClient client;

    public Desktop(AgentHttpClient client) {
        this.client = client;
    }

    public VNCInfo getVNCInfo() throws DalvonixException {
        JsonObject response = client.getJson("/desktop/vnc", JsonObject.class);
        // The port defaults to 5900 when absent, and url and password default to empty strings.
        return new VNCInfo(
                response.has("url") ? response.get("url").getAsString() : "",
                response.has("password") ? response.get("password").getAsString() : "",
                response.has("port") ? response.get("port").getAsInt() : 5900
        );
    }

    public String screenshot() throws DalvonixException {
        JsonObject response = client.getJson("/desktop/screenshot", JsonObject.class);
        // Returns the image field exactly as the agent sent it, without decoding, or "" when the
        // field is missing.
        return response.has("image") ? response.get("image").getAsString() : "";
    }

    /**
     * The coordinates and the button name are sent unchecked. For example, x=100 and y=200 post
     * {"x":100,"y":200,"button":<button>}.
     */
    public void mouseClick(int x, int y, String button) throws DalvonixException {
        Map<String, Object> body = new HashMap<>();
        body.put("x", x);
        body.put("y", y);
        body.put("button", button);
        client.postJson("/desktop/mouse/click", body, Void.class);
    }

    public void keyboardType(String text) throws DalvonixException {
        Map<String, Object> body = new HashMap<>();
        body.put("text", text);
        client.postJson("/desktop/keyboard/type", body, Void.class);
    }

    public List<WindowInfo> listWindows() throws DalvonixException {
        JsonObject response = client.getJson("/desktop/windows", JsonObject.class);
        List<WindowInfo> result = new ArrayList<>();
        // A missing or non-array "windows" entry gives an empty list.
        if (response.has("windows") && response.get("windows").isJsonArray()) {
            JsonArray windowsArray = response.getAsJsonArray("windows");
            for (int i = 0; i < windowsArray.size(); i++) {
                JsonObject win = windowsArray.get(i).getAsJsonObject();
                // Each geometry field defaults to 0, and id and title default to "". A window with
                // no reported geometry therefore appears as a zero-sized box at the origin.
                result.add(new WindowInfo(
                        win.has("window_id") ? win.get("window_id").getAsString() : "",
                        win.has("title") ? win.get("title").getAsString() : "",
                        win.has("x") ? win.get("x").getAsInt() : 0,
                        win.has("y") ? win.get("y").getAsInt() : 0,
                        win.has("width") ? win.get("width").getAsInt() : 0,
                        win.has("height") ? win.get("height").getAsInt() : 0
                ));
            }
        }
        return result;
    }
}
