package dev.app.virtualizer.example;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: runs a file of lines (-Dexample.file, default example/calls.txt) against both
 * plug-ins as Flutter would, and prints every reply and every activity the code starts. A line is
 * either "CHANNEL METHOD {json arguments}", CHANNEL being blackbox, installer or a full channel
 * name, or "device ACTION [ARG]": installApk PATH, download PATH, grant PERMISSION, answerPermissions,
 * return RESULT_CODE, allowUnknownSources.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterExample {
    @Test
    public void run() throws Exception {
        FlutterHost host = new FlutterHost();
        File file = new File(System.getProperty("example.file", "example/calls.txt"));
        // Insertion order keeps late replies printed in the order of their calls. Reply has no
        // equals, so each reply is a key of its own.
        Map<FlutterHost.Reply, String> waiting = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // At most three parts, so the third, the JSON arguments or the device argument, keeps
            // its spaces.
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("device")) {
                System.out.println("  " + device(host, parts[1], parts.length > 2 ? parts[2] : ""));
            } else {
                String channel = parts[0].equals("blackbox") ? FlutterHost.BLACKBOX
                        : parts[0].equals("installer") ? FlutterHost.INSTALLER : parts[0];
                if (!host.hasHandler(channel)) {
                    System.out.println("  no handler on channel " + channel);
                    continue;
                }
                // A call without arguments sends an empty map. JSON becomes plain maps, lists and
                // null before it reaches the handler.
                Object arguments = toJava(new JSONObject(parts.length > 2 ? parts[2] : "{}"));
                @SuppressWarnings("unchecked")
                FlutterHost.Reply reply = host.call(channel, parts[1], (Map<String, Object>) arguments);
                System.out.println("  " + reply);
                // A reply still pending when call() stops waiting is kept with its line, so it can
                // be printed later against the call that caused it.
                if (reply.kind == null) {
                    waiting.put(reply, line);
                }
            }
            // Checked after every line, device actions included, since a device action may be what
            // lets an earlier call reply.
            for (Iterator<Map.Entry<FlutterHost.Reply, String>> it = waiting.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<FlutterHost.Reply, String> entry = it.next();
                if (entry.getKey().kind != null) {
                    System.out.println("  reply to \"" + entry.getValue() + "\": " + entry.getKey());
                    it.remove();
                }
            }
            // startedActivities() empties the queue, so each activity prints once, after the line
            // that started it.
            for (Intent intent : host.startedActivities()) {
                System.out.println("  started activity: action=" + intent.getAction() + ", data=" + intent.getData()
                        + ", type=" + intent.getType() + ", component="
                        + (intent.getComponent() != null ? intent.getComponent().flattenToShortString() : null));
            }
        }
    }

    private static String device(FlutterHost host, String action, String argument) throws Exception {
        switch (action) {
            case "installApk":
                return "installed on the device: " + host.installOnDevice(new File(argument));
            case "download":
                return "downloaded to " + host.download(new File(argument));
            case "grant":
                host.grant(argument);
                return "granted " + argument;
            case "answerPermissions":
                return host.answerPermissionRequest() ? "permission request answered" : "no permission request to answer";
            case "return":
                return host.returnFromScreen(Integer.parseInt(argument)) ? "returned " + argument : "no screen to return from";
            case "allowUnknownSources":
                host.allowUnknownSources();
                return "installs from unknown sources allowed";
            default:
                return "unknown device action " + action;
        }
    }

    /**
     * Recursive: objects become maps in key iteration order, arrays become lists, JSONObject.NULL
     * becomes null, and strings, numbers and booleans pass through as they are.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
