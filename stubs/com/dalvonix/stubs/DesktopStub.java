/*
 * Handles desktop routes from one lock-guarded state: each POST mouse/click point becomes a 5x5
 * black square centred on it in a PNG redrawn on every screenshot request and returned
 * Base64-encoded, and typed text accumulates into the single window's title; any other route
 * raises a 404 StubError.
 */
package com.dalvonix.stubs;

import com.dalvonix.stubs.StubServer.Call;
import com.dalvonix.stubs.StubServer.StubError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * Plain stand-in for a sandbox's desktop, a device that can't be had here: a 1024x768 screen that
 * is blank but for a dot at each click, and one window covering it, titled with the text typed so
 * far. No VNC server listens at the URL it gives.
 */
class DesktopStub {
    private static final int WIDTH = 1024;
    private static final int HEIGHT = 768;

    private final String password = UUID.randomUUID().toString().substring(0, 8);
    private final List<int[]> clicks = new ArrayList<>();
    private final StringBuilder typed = new StringBuilder();

    synchronized Object handle(Call call) throws IOException {
        JsonObject reply = new JsonObject();
        switch (call.method + " " + call.path) {
            case "GET /desktop/vnc":
                reply.addProperty("url", "vnc://127.0.0.1:5900");
                reply.addProperty("password", password);
                reply.addProperty("port", 5900);
                return reply;
            case "GET /desktop/screenshot":
                reply.addProperty("image", screenshot());
                return reply;
            case "POST /desktop/mouse/click":
                JsonObject click = call.json();
                clicks.add(new int[] {click.get("x").getAsInt(), click.get("y").getAsInt()});
                return null;
            case "POST /desktop/keyboard/type":
                typed.append(StubServer.text(call.json(), "text"));
                return null;
            case "GET /desktop/windows":
                JsonObject window = new JsonObject();
                window.addProperty("window_id", "1");
                window.addProperty("title", typed.toString());
                window.addProperty("x", 0);
                window.addProperty("y", 0);
                window.addProperty("width", WIDTH);
                window.addProperty("height", HEIGHT);
                JsonArray windows = new JsonArray();
                windows.add(window);
                reply.add("windows", windows);
                return reply;
            default:
                throw new StubError(404, "No route for " + call.method + " " + call.path);
        }
    }

    private String screenshot() throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.setColor(Color.BLACK);
        for (int[] click : clicks) {
            graphics.fillRect(click[0] - 2, click[1] - 2, 5, 5);
        }
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
