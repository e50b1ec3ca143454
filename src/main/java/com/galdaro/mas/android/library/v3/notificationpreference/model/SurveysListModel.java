package com.galdaro.mas.android.library.v3.notificationpreference.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista de encuestas de la app: {"surveys": [SurveysModel...]}.
 */
public class SurveysListModel {

    private final List<SurveysModel> mSurveys = new ArrayList<>();

    public SurveysListModel(String json) throws JSONException {
        JSONArray surveys = new JSONObject(json).optJSONArray("surveys");
        if (surveys != null) {
            for (int i = 0; i < surveys.length(); i++) {
                mSurveys.add(new SurveysModel(surveys.getJSONObject(i)));
            }
        }
    }

    /**
     * @return the published notification preference survey, or null if there is none
     */
    public SurveysModel getNotificationPrefPublished() {
        for (SurveysModel survey : mSurveys) {
            if (survey.isPublishedNotificationPreference()) {
                return survey;
            }
        }
        return null;
    }
}
