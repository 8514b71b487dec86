/*
 * Base for models filled from org.json objects. Subclasses implement fromJson and may override
 * jsonObject to support toJson. The helpers turn JSON arrays into lists of strings or of model
 * instances.
 */
package com.zalsano.joburg2c.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonModel {
    private static final String TAG = "JsonModel";

    public JsonModel(){

    }

    public JsonModel(JSONObject jsonObj){
        // fromJson runs before the subclass's field initializers, so any field with an initializer
        // is reset after this call returns.
        fromJson(jsonObj);
    }

    public abstract void fromJson(JSONObject jsonObj);

    public JSONObject jsonObject(){
        // Returns null unless a subclass overrides it, which makes toJson return null too.
        return null;
    }

    public String toJson(){
        JSONObject jsonObj = jsonObject();
        if (jsonObj != null){
            return jsonObj.toString();
        }

        return null;
    }

    public List vectorFromJsonArray(JSONArray array) throws JSONException {
        List<String> vector = new ArrayList<String>();
        int position=0;

        try {
            // isNull is true both for a JSON null and for an index past the end, so reading stops
            // at whichever comes first. For example, ["a", null, "b"] yields only ["a"].
            while (!array.isNull(position)) {
                String oneObject = array.getString(position);
                vector.add(oneObject);
                position++;
            }
        }catch (Exception ex){
            Log.d(TAG, "error parsing json "+ex);
        }
        return vector;
    }

    public List listFromJsonArray(JSONArray array, Class model) throws JSONException {

        List<JsonModel> vector = new ArrayList<JsonModel>();
        int position=0;

        try {
            while (!array.isNull(position)) {
                JSONObject oneObject = array.getJSONObject(position);
                // Each element needs a public no-argument constructor on the model class. If
                // instantiation or parsing fails, the error is logged and the items gathered so
                // far are returned.
                JsonModel jModel = (JsonModel) model.newInstance();
                jModel.fromJson(oneObject);
                vector.add(jModel);
                position++;
            }
        }catch (Exception ex){
            Log.d(TAG, "error parsing json "+ex);
        }

        return vector;
    }
}
