/*
 * Gson model of a websocket result message; for the dashboard config, result.view holds the views,
 * each with its cards and badges.
 */
package com.client.smarthomeassistant.services;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A websocket "result" message; for lovelace/config the result holds the views.
 */
public class ResultResponse {
    public int Back_Result;
    public Result result;

    public static class Result {
        @SerializedName("views")
        public ArrayList<Views> view;
    }

    public static class Views {
        @SerializedName("title")
        public String tittle;
        @SerializedName("cards")
        public ArrayList<Cards> card = new ArrayList<>();
        @SerializedName("badges")
        public ArrayList<Badges> badge = new ArrayList<>();
    }

    public static class Cards {
        public String type;
        public String entity;
        public String name;
        public String title;
        public String content;
        public String max;
        public String min;
        public String show_icon;
        public String show_name;
        @SerializedName("tap_action")
        public Action TA;
        @SerializedName("hold_action")
        public Action HA;
        public String hours_to_show;
        public String detail;
        public String camera_image;
        public ArrayList<Entities> entities = new ArrayList<>();
        /**
         * A card can nest child cards under the same cards key, so walking a view's cards is
         * recursive.
         */
        @SerializedName("cards")
        public ArrayList<Cards> card = new ArrayList<>();
    }

    public static class Action {
        public String action;
    }

    public static class Entities {
        public String entity;
    }

    public static class Badges {
        public String entity;
    }
}
