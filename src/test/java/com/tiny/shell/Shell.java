/*
 * Shared by the tests. startMain builds MainActivity through create, start and resume, and plugins
 * reaches Cordova's plug-in manager through the SystemWebView with id 100. exec calls a plug-in's
 * execute with the options as its one argument and returns an Answer that keeps every result sent.
 */
package com.tiny.shell;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Starts the shell and calls its plug-ins as the page does, keeping what they answer. */
public final class Shell {

    private Shell() {
    }

    public static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static PluginManager plugins(Activity activity) {
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager();
    }

    public static Answer exec(Activity activity, String service, String action, String options) throws JSONException {
        Answer answer = new Answer();
        // The options text becomes the single element of the argument array, so "{}" gives [{}].
        // Malformed text throws JSONException before the plug-in is called.
        plugins(activity).getPlugin(service).execute(action, new JSONArray("[" + options + "]"), answer);
        return answer;
    }

    /** The page's side of a cordova.exec call. */
    public static final class Answer extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        Answer() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // Results are kept in this list instead of going to a web view, which this context
            // does not have.
            results.add(pluginResult);
        }

        public PluginResult last() {
            // The latest result; this throws IndexOutOfBoundsException if the plug-in has sent
            // none yet.
            return results.get(results.size() - 1);
        }

        public JSONObject json() throws JSONException {
            // Parses the latest result's message, throwing JSONException if that message is not a
            // JSON object.
            return new JSONObject(last().getMessage());
        }
    }
}
