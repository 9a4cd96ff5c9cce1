/*
 * Loads an upload job from a JSON file into public fields. The file name without its extension
 * becomes name. String, number and boolean settings are read by key through getHasObject, and the
 * "files" array fills images in order. An IO, JSON or null-unboxing error is logged and stops
 * parsing, leaving the later fields at their defaults, so callers can get a partly filled Task
 * instead of an exception.
 */
package com.beldeza.upload;

import com.beldeza.Utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task {

    public String name;
    public String email;
    public String hash;
    public String videoName;
    public String lang;
    public String guid;
    public String musicName;
    public String waitId;

    /**
     * Entries of the "files" array in order. It is empty when the key is absent, and null if
     * parsing failed before that point.
     */
    public ArrayList<String> images;

    public String musicFilePath;
    public int seconds;
    public int timeType;
    public int transitionType;
    public String logoHoliday;

    public String chargedlogo;

    public int videoWidth;
    public int videoHeight;
    public String youTubeToken;
    public String youTubeChannel;
    public String youTubeRefreshToken;
    public boolean musicFromDevice;
    public boolean addToYouTube;

    /**
     * Created empty here and never filled by this class.
     */
    public ArrayList<String> imagesPrepare;


    public Task(File fileTask) {

        try {
            BufferedReader reader = new BufferedReader(new FileReader(fileTask));

            String s = "", line = "";
            while ((line = reader.readLine()) != null) {
                s += line;
            }
            reader.close();

            Logger.i(s);
            // Takes the text between the last '/' and the last '.', so "job42.json" gives "job42".
            // getName holds no '/', so the start is 0. A name with no '.' throws
            // StringIndexOutOfBoundsException, which is not among the caught types and leaves the
            // constructor.
            name = fileTask.getName().substring(fileTask.getName().lastIndexOf('/') + 1, fileTask.getName().lastIndexOf('.'));
            Logger.i("task name " + name);
            JSONObject json = new JSONObject(s);

            // missing keys and JSON nulls give null; such a boolean or number key ends in a NullPointerException
            email = (String) getHasObject(json, "email");
            hash = (String) getHasObject(json, "hash");
            videoName = (String) getHasObject(json, "videoName");
            lang = (String) getHasObject(json, "lang");
            guid = (String) getHasObject(json, "guid");

            musicName = (String) getHasObject(json, "audioOnline");
            // The casts need JSON true/false and whole-number values. A number sent as 5.0, or a
            // string "5", throws ClassCastException, which is not caught here.
            addToYouTube = (Boolean) getHasObject(json, "addToYouTube");
            youTubeChannel = (String) getHasObject(json, "youTubeChannel");
            youTubeToken = (String) getHasObject(json, "youTubeToken");
            youTubeRefreshToken = (String) getHasObject(json, "youTubeRefreshToken");
            videoWidth = (Integer) getHasObject(json, "videoWidth");
            videoHeight = (Integer) getHasObject(json, "videoHeight");
            musicFromDevice = (Boolean) getHasObject(json, "musicFromDevice");
            musicFilePath = (String) getHasObject(json, "audio");

            seconds = (Integer) getHasObject(json, "seconds");
            timeType = (Integer) getHasObject(json, "timeType");
            transitionType = (Integer) getHasObject(json, "transitionType");

            logoHoliday = (String) getHasObject(json, "logoHoliday");

            chargedlogo = (String) getHasObject(json, "chargedlogo");

            images = new ArrayList<>();
            // Starts as an empty array, so a missing "files" key runs the loop zero times.
            JSONArray list = new JSONArray();
            Logger.i("files " + list.toString());
            if (json.has("files")) {
                list = json.getJSONArray("files");
            }
            Logger.i("files " + list.toString());
            for (int j = 0; j < list.length(); j++) {
                Logger.i("==" + list.getString(j));
                images.add(list.getString(j));
            }

            Logger.i("==" + musicFilePath);
            imagesPrepare = new ArrayList<>();

            // Read last and from the lowercase key "waitid", so any earlier failure leaves waitId
            // null.
            waitId = (String) getHasObject(json, "waitid");

        } catch (IOException | JSONException | NullPointerException e) {
            e.printStackTrace();
            Logger.i("task error " + e.toString());
            Logger.i("task error " + e.getStackTrace());
        }
    }


    /**
     * A missing key and a JSON null (JSONObject.NULL) both give null.
     */
    private static Object getHasObject(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.get(name);
    }
}
